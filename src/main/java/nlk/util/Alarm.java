package nlk.util;

/**
 * A daemon thread that interrupts a target thread once an armed time has passed without a
 * cancelTimer.
 */
public class Alarm extends Thread
{
    private Thread _target;
    private long _deadline;

    public Alarm()
    {
        super("Alarm");
        setDaemon(true);
    }

    /** Arms (or re-arms) the alarm: target is interrupted after millis unless cancelled. */
    public synchronized void startTimer(Thread target, int millis)
    {
        _target = target;
        _deadline = System.currentTimeMillis() + millis;
        notifyAll();
    }

    /** Disarms the alarm; no interrupt is delivered after this returns. */
    public synchronized void cancelTimer()
    {
        _target = null;
        notifyAll();
    }

    public void run()
    {
        synchronized (this)
        {
            while (true)
            {
                try
                {
                    if (_target == null)
                        wait();
                    else
                    {
                        long left = _deadline - System.currentTimeMillis();
                        if (left > 0)
                            wait(left);
                        else
                        {
                            _target.interrupt();
                            _target = null;
                        }
                    }
                }
                catch (InterruptedException xcp)
                {
                    return;
                }
            }
        }
    }
}
