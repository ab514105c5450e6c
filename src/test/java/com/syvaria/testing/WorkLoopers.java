package com.syvaria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** Waits for the work that the program queued on the loopers of its own threads (PAUSED looper mode). */
public final class WorkLoopers {
    private WorkLoopers() {
    }

    /**
     * Waits until the newest thread of that name (the current program's; threads of earlier tests may still be
     * alive) has run all the work that is due on its looper, also what that work queues, running the main looper
     * meanwhile, since that work may wait for the main thread; 20 s at most.
     */
    public static void idle(String threadName) {
        Looper newest = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            if (thread.getName().equals(threadName) && thread.isAlive()
                    && (newest == null || thread.getId() > newest.getThread().getId())) {
                newest = looper;
            }
        }
        if (newest == null) {
            throw new AssertionError("no looper on the thread " + threadName);
        }
        final Looper looper = newest;
        int waits = 0;
        boolean idle = false;
        try {
            while (!idle) {
                // A mark behind the queued work tells, on the thread itself, whether that work queued more.
                final boolean[] queueIdle = new boolean[1];
                final CountDownLatch done = new CountDownLatch(1);
                new Handler(looper).post(() -> {
                    queueIdle[0] = looper.getQueue().isIdle();
                    done.countDown();
                });
                while (!done.await(10, TimeUnit.MILLISECONDS)) {
                    if (++waits == 2000) {
                        throw new AssertionError("the thread " + threadName + " did not end its work within 20 s");
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                }
                idle = queueIdle[0];
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands work back and forth until it ends: steps times, the clock goes on by step on the main looper, then the
     * named threads run what is due on theirs; last, the main looper runs what they handed on.
     */
    public static void settle(int steps, Duration step, String... threadNames) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            for (String threadName : threadNames) {
                idle(threadName);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
