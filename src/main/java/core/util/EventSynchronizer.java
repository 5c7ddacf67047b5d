package core.util;

import java.util.Vector;

import core.base.Core;
import core.base.Module;
import core.base.ModuleEvt;

/**
 * Posts a module's events and waits for the replies that answer them. A reply is taken only when
 * it answers one of the events this synchronizer posted.
 */
public class EventSynchronizer
{
    private final Core _core;
    private final Module _module;
    private final Vector<ModuleEvt> _eventsToPost = new Vector<ModuleEvt>();
    private final Vector<ModuleEvt> _expectedReplies = new Vector<ModuleEvt>();
    private final Vector<ModuleEvt> _replies = new Vector<ModuleEvt>();
    private int _nrExpectedReplies = 1;
    private long _timeout = -1;

    public EventSynchronizer(Core core, Module module)
    {
        _core = core;
        _module = module;
    }

    public void addEventToPost(ModuleEvt evt)
    {
        _eventsToPost.add(evt);
    }

    /** A prototype of a reply to wait for; replies are matched by class. */
    public void addExpectedReplyEvent(ModuleEvt prototype)
    {
        _expectedReplies.add(prototype);
    }

    public void setNrExpectedReplies(int n)
    {
        _nrExpectedReplies = n;
    }

    /** The longest wait for the replies in ms; -1 waits without limit. */
    public void setTimeout(long timeout)
    {
        _timeout = timeout;
    }

    /**
     * After delay ms, posts the events and waits for the expected replies. Throws if no module
     * takes one of the events, or if the timeout passes first.
     */
    public void go(long delay, int flags) throws Exception
    {
        if (delay > 0)
            Thread.sleep(delay);
        for (ModuleEvt prototype : _expectedReplies)
            _core.registerForModuleEvt(_module, prototype, this, "replyReceived", Integer.MAX_VALUE);
        try
        {
            for (ModuleEvt evt : _eventsToPost)
                if (_core.postModuleEvt(evt) == 0)
                    throw new Exception("no module answers " + evt.getClass().getName());
            long end = System.currentTimeMillis() + _timeout;
            synchronized (this)
            {
                while (_replies.size() < _nrExpectedReplies)
                {
                    long left = end - System.currentTimeMillis();
                    if (_timeout < 0)
                        wait();
                    else if (left > 0)
                        wait(left);
                    else
                        throw new Exception("no reply within " + _timeout + " ms");
                }
            }
        }
        finally
        {
            _core.unregisterForModuleEvt(this);
        }
    }

    /** Called by the core for each posted reply of an expected class. */
    public synchronized void replyReceived(ModuleEvt reply)
    {
        if (_eventsToPost.contains(reply.getRequestEvt()))
        {
            _replies.add(reply);
            notifyAll();
        }
    }

    /** The first reply received, or null. */
    public ModuleEvt getReplyEvent()
    {
        return _replies.isEmpty() ? null : _replies.get(0);
    }
}
