package com.syvaria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waits for the work that the program queued on the loopers and pools of its own threads (PAUSED looper mode). */
public final class WorkLoopers {
    private WorkLoopers() {
    }

    /**
     * Waits until the newest thread of that name (the current program's; threads of earlier tests may still be
     * alive) has run all the work that is due on its looper, also what that work queues, running the main looper
     * meanwhile, since that work may wait for the main thread; 20 s at most.
     */
    public static void idle(String threadName) {
        Looper newest = newest(threadName);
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

    private static Looper newest(String threadName) {
        Looper newest = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            if (thread.getName().equals(threadName) && thread.isAlive()
                    && (newest == null || thread.getId() > newest.getThread().getId())) {
                newest = looper;
            }
        }
        return newest;
    }

    /** Whether the newest thread of that name holds work on its looper, due now or later. */
    public static boolean holdsWork(String threadName) {
        Looper looper = newest(threadName);
        return looper != null && !shadowOf(looper).getNextScheduledTaskTime().isZero();
    }

    /**
     * Until the condition holds, the clock goes on by 100 ms on the main looper, then those of the named threads
     * that run end the work that is due on theirs; 100 steps at most.
     */
    public static void until(BooleanSupplier condition, String... threadNames) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (String threadName : threadNames) {
                if (newest(threadName) != null) {
                    idle(threadName);
                }
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not within 100 steps of the clock");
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

    /**
     * Waits until the pool has run all the work that is due on it, also what that work queues, running the main
     * looper meanwhile; 20 s at most. Each of the pool's threads takes a mark behind that work, and they wait for
     * one another: once all hold one, no thread runs earlier work any more.
     */
    public static void drain(ScheduledThreadPoolExecutor pool) {
        int threads = pool.getCorePoolSize();
        int waits = 0;
        boolean due = true;
        try {
            while (due) {
                final CountDownLatch marked = new CountDownLatch(threads);
                final CountDownLatch release = new CountDownLatch(1);
                for (int i = 0; i < threads; i++) {
                    pool.execute(() -> {
                        marked.countDown();
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    });
                }
                try {
                    while (!marked.await(10, TimeUnit.MILLISECONDS)) {
                        if (++waits == 2000) {
                            throw new AssertionError("the pool's threads did not end their work within 20 s");
                        }
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    due = false;
                    for (Runnable queued : pool.getQueue()) {
                        due |= ((Delayed) queued).getDelay(TimeUnit.NANOSECONDS) <= 0;
                    }
                } finally {
                    release.countDown();
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
