/*
 * Tests PerfBoost against the session target and work durations that ShadowPerformanceHintManager
 * records. With boost set to 2, the running game opens a hint session with a tightened target and
 * reports a duration for each presented frame. cpuTicks reads a stat-format line.
 */
package com.elvodor.l4d1;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

import static com.elvodor.l4d1.GameActivityTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp")
public class PerfBoostTest {

    @Test
    public void maxBoostReportsFrameTimesAgainstATighterTarget() throws Exception {
        PowerSettings p = PowerSettings.load(ctx());
        p.boost = 2;
        p.save(ctx());
        game();
        for (int i = 0; i < 5; i++) idle(16);
        // 1,000,000,000 / 30 = 33,333,333 ns; times 8, divided by 10, gives 26,666,666 ns, which
        // is 80% of a 30 fps frame.
        assertEquals(1_000_000_000L / 30 * 8 / 10, ShadowPerformanceHintManager.target);
        // Each presented frame reports the vsync time it took, a few ms of the test's clock.
        long last = ShadowPerformanceHintManager.frames.get(ShadowPerformanceHintManager.frames.size() - 1);
        assertTrue(last >= 1_000_000L && last <= 50_000_000L);
        // A boost of 0 opens no session, so start returns null.
        assertNull(PerfBoost.start(ctx(), 0, 30));
    }

    @Test
    public void cpuTicksAddsUserAndSystemTimeCountedAfterTheName() throws Exception {
        File f = new File(ctx().getFilesDir(), "stat");
        // The name holds spaces and its own parentheses, so counting must start after the whole
        // name. The 14th and 15th fields are then 150 and 25, which sum to 175.
        Files.writeString(f.toPath(), "812 (Game (main) 1) S 1 2 3 4 5 6 7 8 9 10 150 25 0 0");
        assertEquals(175, PerfBoost.cpuTicks(f));
        // A file that doesn't exist gives -1.
        assertEquals(-1, PerfBoost.cpuTicks(new File(ctx().getFilesDir(), "none")));
    }
}
