package com.elnolia.uploader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.service.MonitorService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helpers: a fresh database for each test, the monitor service bound or not, and waiting for
 * background work.
 */
public final class TestApp {
    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh database */
    public static void reset() throws Exception {
        Field instance = GeotagDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** No monitor service running for the activities to bind to */
    public static void noMonitor() {
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), MonitorService.class));
    }

    /** Runs the main looper until the condition holds, for at most 20 s */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
