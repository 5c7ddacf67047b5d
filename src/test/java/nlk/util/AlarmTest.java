/*
 * Checks that a started Alarm interrupts the thread given to startTimer when the delay runs out,
 * which breaks a wait on a sleeping child process. It also checks that cancelTimer called before
 * the delay leaves the thread alone.
 */
package nlk.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AlarmTest
{
    @Test
    void interruptsARunThatHangsAndNotOneThatWasCancelled() throws Exception
    {
        Alarm alarm = new Alarm();
        alarm.start();
        Process hung = new ProcessBuilder("sleep", "30").start();
        try
        {
            long start = System.currentTimeMillis();
            alarm.startTimer(Thread.currentThread(), 300);
            assertThrows(InterruptedException.class, hung::waitFor);
            // The 5 s bound is well under the child's 30 s sleep, so the interrupt is what ended
            // the wait.
            assertTrue(System.currentTimeMillis() - start < 5000);

            alarm.startTimer(Thread.currentThread(), 200);
            alarm.cancelTimer();
            Thread.sleep(600);
            assertFalse(Thread.interrupted());
        }
        finally
        {
            hung.destroy();
        }
    }
}
