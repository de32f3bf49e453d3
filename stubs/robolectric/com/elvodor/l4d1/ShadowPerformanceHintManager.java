package com.elvodor.l4d1;

import android.os.PerformanceHintManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's performance-hint service, which Robolectric doesn't publish: it opens
 * a session for any threads and keeps the session's target and the work durations reported to it
 * where a test can read them.
 */
@Implements(PerformanceHintManager.class)
public class ShadowPerformanceHintManager {

    public static long target;
    public static final List<Long> frames = new ArrayList<>();

    @Resetter
    public static void reset() {
        target = 0;
        frames.clear();
    }

    @Implementation
    protected static PerformanceHintManager create() throws Exception {
        Constructor<PerformanceHintManager> c =
                PerformanceHintManager.class.getDeclaredConstructor(long.class);
        c.setAccessible(true);
        return c.newInstance(1L);
    }

    @Implementation
    protected static long nativeCreateSession(long manager, int[] tids, long targetNanos) {
        target = targetNanos;
        return 1;
    }

    @Implementation
    protected static void nativeReportActualWorkDuration(long session, long nanos) {
        frames.add(nanos);
    }
}
