package com.prirotor.util.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ActorSystemTest {

    static class Recorder extends AbstractActor {
        final List<Object> received = new ArrayList<>();
        final AtomicInteger running = new AtomicInteger();
        volatile boolean overlapped;
        volatile Actor lastSender;
        volatile Thread thread;
        CountDownLatch latch;

        Recorder(int expected) {
            latch = new CountDownLatch(expected);
        }

        @Override
        public void onReceived(Object msg, Actor fromActor) {
            if (running.incrementAndGet() > 1) {
                overlapped = true;
            }
            received.add(msg);
            lastSender = fromActor;
            thread = Thread.currentThread();
            running.decrementAndGet();
            latch.countDown();
        }
    }

    @Test
    public void messagesAreHandledOneAtATimeInOrder() throws Exception {
        ActorSystem system = new ActorSystem();
        final Recorder actor = new Recorder(1000);
        Recorder sender = new Recorder(0);
        system.addActor(1L, actor);
        for (int i = 0; i < 1000; i++) {
            actor.tell(i, sender);
        }
        assertTrue(actor.latch.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 1000; i++) {
            assertEquals(i, actor.received.get(i));
        }
        assertTrue(!actor.overlapped);
        assertSame(sender, actor.lastSender);
        assertTrue(actor.thread != Thread.currentThread());
        assertSame(actor, system.getActor(1L));
        assertNull(system.getActor(2L));
        system.shutdownNow();
    }

    @Test
    public void nothingIsHandledAfterShutdown() throws Exception {
        ActorSystem system = new ActorSystem();
        Recorder actor = new Recorder(1);
        system.addActor(1L, actor);
        system.shutdownNow();
        actor.tell("late", null);
        assertTrue(!actor.latch.await(500, TimeUnit.MILLISECONDS));
        assertTrue(actor.received.isEmpty());
    }
}
