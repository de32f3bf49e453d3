package com.elvodor.l4d1;

import android.content.Context;
import android.os.Build;
import android.os.PerformanceHintManager;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The CPU boost: an Android performance-hint session for this process's threads, told each
 * frame's time, so the system raises the clocks when frames run late. Level 0 (battery) has none,
 * 1 (steady) targets one frame, 2 (max) a tighter 0.8 of a frame.
 */
final class PerfBoost {

    private final PerformanceHintManager.Session session;

    private PerfBoost(PerformanceHintManager.Session session) {
        this.session = session;
    }

    /** The boost for a level and frame rate; null for level 0 or where the system offers none. */
    static PerfBoost start(Context ctx, int level, int fps) {
        if (level == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        PerformanceHintManager m = ctx.getSystemService(PerformanceHintManager.class);
        if (m == null) return null;
        long frame = 1_000_000_000L / fps;
        PerformanceHintManager.Session s = m.createHintSession(threadIds(), level == 2 ? frame * 8 / 10 : frame);
        return s == null ? null : new PerfBoost(s);
    }

    // The calling thread and, where /proc can be read, every other thread of this process.
    private static int[] threadIds() {
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(Process.myTid());
        String[] tasks = new File("/proc/self/task").list();
        if (tasks != null) {
            for (String t : tasks) {
                try {
                    ids.add(Integer.parseInt(t));
                } catch (NumberFormatException e) {
                    // Not a thread's folder.
                }
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    void onFrame(long nanos) {
        session.reportActualWorkDuration(nanos);
    }

    void close() {
        session.close();
    }

    /**
     * utime plus stime, in clock ticks, of a /proc stat file; -1 where it can't be read. The
     * fields are counted after the last ')', since the thread's name may hold spaces and brackets.
     */
    static long cpuTicks(File statFile) {
        try {
            String s = new String(Files.readAllBytes(statFile.toPath()));
            String[] f = s.substring(s.lastIndexOf(')') + 1).trim().split("\\s+");
            // f[0] is field 3 (the state), so fields 14 and 15 are f[11] and f[12].
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        } catch (Exception e) {
            return -1;
        }
    }
}
