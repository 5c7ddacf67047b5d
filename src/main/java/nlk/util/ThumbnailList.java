package nlk.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue of resources waiting for a thumbnail: the writers add to it, the ThumbnailGenerator's
 * thread takes from it.
 */
public class ThumbnailList
{
    private static final ThumbnailList _instance = new ThumbnailList();

    private final LinkedBlockingQueue<ThumbnailElement> _queue = new LinkedBlockingQueue<ThumbnailElement>();

    public static ThumbnailList getInstance()
    {
        return _instance;
    }

    public void addElement(ThumbnailElement element)
    {
        _queue.add(element);
    }

    /** Waits until an element is there; an interrupt (a late alarm) does not end the wait. */
    public ThumbnailElement nextElement()
    {
        while (true)
        {
            try
            {
                return _queue.take();
            }
            catch (InterruptedException xcp)
            {
                // a late alarm: keep waiting
            }
        }
    }

    public boolean stackEmpty()
    {
        return _queue.isEmpty();
    }
}
