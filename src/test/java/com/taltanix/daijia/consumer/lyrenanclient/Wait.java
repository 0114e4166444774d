/*
 * Advances the Robolectric main looper in small slices while real time passes, so replies that
 * other threads post after network calls get handled.
 */
package com.taltanix.daijia.consumer.lyrenanclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the app waits on the network, as the device would. */
public class Wait {
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The loop runs at least once, so idleFor(0) still does one 20 ms slice of looper time and
        // one 20 ms sleep.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until done holds, for five seconds at most. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Each try sleeps at least 20 ms, so 250 tries take about five seconds. The final assert
        // fails if done still does not hold.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idleFor(0);
        }
        assertTrue(done.getAsBoolean());
    }
}
