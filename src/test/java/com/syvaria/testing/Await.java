package com.syvaria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    /** Runs the main looper, letting worker threads go on, until the condition holds (10 s at most). */
    public static void onMainLooper(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not within 10 s");
        }
    }
}
