package com.syvaria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Waits for a result that worker threads hand on through the main looper (service connections, listeners). */
public final class Await {
    private Await() {
    }

    /** Runs the main looper until results holds an element (10 s at most) and returns it. */
    public static <T> T onMainLooper(BlockingQueue<T> results) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = results.poll(5, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no result within 10 s");
    }
}
