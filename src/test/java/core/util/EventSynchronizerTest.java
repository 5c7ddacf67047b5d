/*
 * Checks the event rules of Core and EventSynchronizer. A reply reaches only the synchronizer that
 * posted the matching request. Listeners run by descending priority, with ties in registration
 * order. A request that no module is registered for fails instead of blocking. Each test gets a
 * fresh Core and asker, since JUnit Jupiter creates a new instance for every test method.
 */
package core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import core.base.Core;
import core.base.Module;
import core.base.ModuleEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndRepEvt;

/** The rules of the events: who gets a reply, in which order listeners run, and a request nobody takes. */
public class EventSynchronizerTest
{
    private final Core _core = new Core();
    private final Module _asker = new Module(_core);

    /** A module that answers each GetSelectedViewNodeEvt later, when the test says so. */
    public static class LateAnswerer extends Module
    {
        /**
         * The queue lets the test thread block on take() until the handler has received each
         * request, which fixes the order in which the two requests are posted.
         */
        final LinkedBlockingQueue<GetSelectedViewNodeEvt> _requests = new LinkedBlockingQueue<GetSelectedViewNodeEvt>();

        LateAnswerer(Core core)
        {
            super(core);
            // Registers the method named request at priority 0; the event passed here carries no
            // module and only selects the event type.
            core.registerForModuleEvt(this, new GetSelectedViewNodeEvt(null), this, "request", 0);
        }

        public void request(GetSelectedViewNodeEvt evt)
        {
            // Only queues the request without replying, so its synchronizer stays blocked until
            // answer is called.
            _requests.add(evt);
        }

        void answer(GetSelectedViewNodeEvt evt)
        {
            // postReply ties the reply to evt, which the test checks through getRequestEvt and
            // getOriginatingModule.
            postReply(evt, new GetSelectedViewNodeRepEvt());
        }
    }

    /**
     * go blocks until its reply arrives, so it runs on its own thread and stores the reply in
     * reply[0]; checked exceptions are rethrown unchecked.
     */
    private Thread waitFor(EventSynchronizer es, ModuleEvt[] reply)
    {
        Thread t = new Thread(() ->
        {
            try
            {
                es.go(0, 17);
                reply[0] = es.getReplyEvent();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    /**
     * Builds a synchronizer that posts evt and expects exactly one reply of the expected type.
     */
    private EventSynchronizer request(ModuleEvt evt, ModuleEvt expected)
    {
        EventSynchronizer es = new EventSynchronizer(_core, _asker);
        es.addEventToPost(evt);
        es.addExpectedReplyEvent(expected);
        es.setNrExpectedReplies(1);
        es.setTimeout(-1);
        return es;
    }

    @Test
    void aReplyReachesOnlyTheSynchronizerThatPostedTheRequest() throws Exception
    {
        LateAnswerer answerer = new LateAnswerer(_core);
        GetSelectedViewNodeEvt first = new GetSelectedViewNodeEvt(_asker);
        GetSelectedViewNodeEvt second = new GetSelectedViewNodeEvt(_asker);
        ModuleEvt[] firstReply = new ModuleEvt[1], secondReply = new ModuleEvt[1];
        Thread t1 = waitFor(request(first, new GetSelectedViewNodeRepEvt()), firstReply);
        // Waiting for the answerer to receive first before posting second guarantees both requests
        // are pending at once.
        assertSame(first, answerer._requests.take());
        Thread t2 = waitFor(request(second, new GetSelectedViewNodeRepEvt()), secondReply);
        assertSame(second, answerer._requests.take());

        // Answering the second request first shows that its reply does not release the first
        // synchronizer.
        answerer.answer(second);
        t2.join(5000);
        assertSame(second, secondReply[0].getRequestEvt());
        assertSame(answerer, secondReply[0].getOriginatingModule());
        t1.join(300);
        // After 300 ms t1 must still be blocked in WAITING, not finished with the wrong reply.
        assertEquals(Thread.State.WAITING, t1.getState());

        answerer.answer(first);
        t1.join(5000);
        assertSame(first, firstReply[0].getRequestEvt());
    }

    @Test
    void listenersRunByPriorityThenInTheOrderTheyRegistered()
    {
        List<String> calls = new Vector<String>();
        class Listener
        {
            final String _name;

            Listener(String name, int priority)
            {
                _name = name;
                _core.registerForModuleEvt(_asker, new GetSelectedViewNodeEvt(null), this, "handle", priority);
            }

            public void handle(GetSelectedViewNodeEvt evt)
            {
                calls.add(_name);
            }
        }
        new Listener("low", 1);
        new Listener("high", 10);
        new Listener("middle", 5);
        new Listener("middle2", 5);
        // The return value, 4 here, matches the four registered listeners.
        assertEquals(4, _core.postModuleEvt(new GetSelectedViewNodeEvt(_asker)));
        // high (10) runs first, middle and middle2 (both 5) follow in registration order, and low
        // (1) runs last.
        assertEquals(List.of("high", "middle", "middle2", "low"), calls);
    }

    @Test
    void aRequestNoModuleTakesFailsInsteadOfWaiting()
    {
        // This module takes only GetSelectedViewNodeEvt, so the NewFolderBrowserWndEvt below has
        // no taker.
        new LateAnswerer(_core);
        EventSynchronizer es = request(new NewFolderBrowserWndEvt(_asker, null, null, null), new NewFolderBrowserWndRepEvt());
        // The five-second preemptive limit turns a hang into a test failure instead of a stuck
        // run.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(Exception.class, () -> es.go(0, 17)));
    }
}
