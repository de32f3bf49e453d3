package com.elvodor.l4d1;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * CPU diagnostics while the game runs: samples this process's threads every few seconds and
 * appends a line with the process's CPU use and its busiest threads' shares to perf.log, which
 * the performance report shows. Ends when interrupted.
 */
final class CpuMonitor extends Thread {

    // Package-private so that a test can sample faster.
    static long intervalMs = 5000;
    // Clock ticks per second of the /proc times (USER_HZ, 100 on Android).
    private static final int TICKS_PER_SECOND = 100;
    private static final int BUSIEST = 6;
    // perf.log keeps about its last 64 KiB.
    private static final int MAX_BYTES = 64 * 1024;

    private final File log;

    CpuMonitor(Context ctx) {
        super("l4d1-cpu-monitor");
        log = new File(LaunchReport.dir(ctx), "perf.log");
    }

    @Override
    public void run() {
        Map<String, Long> before = null;
        long beforeMs = 0;
        while (!isInterrupted()) {
            Map<String, Long> now = sample();
            long nowMs = System.currentTimeMillis();
            // The first sample is only the baseline.
            if (before != null && nowMs > beforeMs) {
                try {
                    append(line(before, now, nowMs - beforeMs));
                } catch (IOException e) {
                    // A full or missing log folder only costs this line.
                }
            }
            before = now;
            beforeMs = nowMs;
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // Thread "name(tid)" to its CPU ticks so far.
    private static Map<String, Long> sample() {
        Map<String, Long> ticks = new HashMap<>();
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) return ticks;
        for (File t : tasks) {
            long n = PerfBoost.cpuTicks(new File(t, "stat"));
            if (n < 0) continue;
            String name;
            try {
                name = new String(Files.readAllBytes(new File(t, "comm").toPath()), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                name = "?";
            }
            ticks.put(name + "(" + t.getName() + ")", n);
        }
        return ticks;
    }

    // Example: "[2026-01-02 10:00:05.000] [i] [cpu] CPU 182% · GameMain(812) 61%, Render(815) 44%".
    private static String line(Map<String, Long> before, Map<String, Long> now, long ms) {
        Map<String, Long> used = new HashMap<>();
        long total = 0;
        for (Map.Entry<String, Long> e : now.entrySet()) {
            Long old = before.get(e.getKey());
            long d = e.getValue() - (old != null ? old : 0);
            total += d;
            used.put(e.getKey(), d);
        }
        List<String> busiest = new ArrayList<>(used.keySet());
        busiest.sort((a, b) -> Long.compare(used.get(b), used.get(a)));
        StringBuilder sb = new StringBuilder("[")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()))
                .append("] [i] [cpu] CPU ").append(percent(total, ms)).append("% \u00B7");
        for (int i = 0; i < Math.min(BUSIEST, busiest.size()); i++) {
            String name = busiest.get(i);
            sb.append(i == 0 ? " " : ", ").append(name).append(' ').append(percent(used.get(name), ms)).append('%');
        }
        return sb.append('\n').toString();
    }

    // Share of one core; 100% is one core busy all the time.
    private static long percent(long ticks, long ms) {
        return ticks * 1000 * 100 / TICKS_PER_SECOND / ms;
    }

    private void append(String line) throws IOException {
        log.getParentFile().mkdirs();
        String text = (log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "") + line;
        if (text.length() > MAX_BYTES) {
            // Cut at a line's start so the log still begins with a whole line.
            text = text.substring(text.indexOf('\n', text.length() - MAX_BYTES) + 1);
        }
        Files.write(log.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
