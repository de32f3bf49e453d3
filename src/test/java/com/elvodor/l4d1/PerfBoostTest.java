package com.elvodor.l4d1;

import android.os.PerformanceHintManager;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

import static com.elvodor.l4d1.GameActivityTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp", shadows = PerfBoostTest.Hints.class)
public class PerfBoostTest {

    // Robolectric has no hint service.
    @Implements(PerformanceHintManager.class)
    public static class Hints {
        static long target;
        static final List<Long> frames = new ArrayList<>();

        @Implementation protected static PerformanceHintManager create() throws Exception {
            var c = PerformanceHintManager.class.getDeclaredConstructor(long.class);
            c.setAccessible(true);
            return c.newInstance(1L);
        }

        @Implementation protected static long nativeCreateSession(long m, int[] tids, long nanos) {
            target = nanos;
            return 1;
        }

        @Implementation protected static void nativeReportActualWorkDuration(long s, long nanos) {
            frames.add(nanos);
        }
    }

    @Test
    public void maxBoostReportsFrameTimesAgainstATighterTarget() throws Exception {
        PowerSettings p = PowerSettings.load(ctx());
        p.boost = 2;
        p.save(ctx());
        game();
        for (int i = 0; i < 5; i++) idle(16);
        assertEquals(1_000_000_000L / 30 * 8 / 10, Hints.target);
        assertEquals(16_000_000L, (long) Hints.frames.get(3));
        assertNull(PerfBoost.start(ctx(), 0, 30));
    }

    @Test
    public void cpuTicksAddsUserAndSystemTimeCountedAfterTheName() throws Exception {
        File f = new File(ctx().getFilesDir(), "stat");
        Files.writeString(f.toPath(), "812 (Game (main) 1) S 1 2 3 4 5 6 7 8 9 10 150 25 0 0");
        assertEquals(175, PerfBoost.cpuTicks(f));
        assertEquals(-1, PerfBoost.cpuTicks(new File(ctx().getFilesDir(), "none")));
    }
}
