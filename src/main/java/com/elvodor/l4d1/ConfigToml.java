package com.elvodor.l4d1;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The game runtime's settings file, config.toml, as the runtime writes it: [table] headers,
 * {@code key = value  # comment} lines. Keys are unique across tables, so callers name a key alone.
 */
final class ConfigToml {

    private ConfigToml() {}

    // The runtime reads config.toml from the storage root, beside game/ and user/.
    static File file(Context ctx) {
        File root = ctx.getExternalFilesDir(null);
        return new File(root != null ? root : ctx.getFilesDir(), "config.toml");
    }

    static String get(Context ctx, String key) {
        for (String line : lines(ctx)) {
            int eq = keyAt(line, key);
            if (eq < 0) continue;
            String v = line.substring(eq + 1, commentAt(line, eq + 1)).trim();
            return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")
                    ? v.substring(1, v.length() - 1) : v;
        }
        return null;
    }

    static boolean getBool(Context ctx, String key, boolean dflt) {
        String v = get(ctx, key);
        return "true".equals(v) || (!"false".equals(v) && dflt);
    }

    static int getInt(Context ctx, String key, int dflt) {
        String v = get(ctx, key);
        if (v == null) return dflt;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Sets a TOML literal ("true", "2", "\"en\""), keeping the line's place and its comment. */
    static void set(Context ctx, String key, String value) throws IOException {
        List<String> lines = lines(ctx);
        int top = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int eq = keyAt(line, key);
            if (eq >= 0) {
                int end = commentAt(line, eq + 1);
                String raw = line.substring(eq + 1, end);
                int from = eq + 1 + raw.length() - raw.stripLeading().length();
                int to = Math.max(from, eq + 1 + raw.stripTrailing().length());
                lines.set(i, line.substring(0, from) + value + line.substring(to));
                write(ctx, lines);
                return;
            }
            if (top == lines.size() && line.trim().startsWith("[")) top = i;
        }
        // A key added after a header would belong to that table, so new keys go above the first one.
        lines.add(top, key + " = " + value);
        write(ctx, lines);
    }

    static void remove(Context ctx, String key) throws IOException {
        List<String> lines = lines(ctx);
        if (lines.removeIf(line -> keyAt(line, key) >= 0)) write(ctx, lines);
    }

    private static List<String> lines(Context ctx) {
        try {
            return new ArrayList<>(Files.readAllLines(file(ctx).toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static void write(Context ctx, List<String> lines) throws IOException {
        File f = file(ctx);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
    }

    // The index of the '=' when the line sets this key, else -1.
    private static int keyAt(String line, String key) {
        int start = line.indexOf(key);
        if (start < 0 || !line.substring(0, start).isBlank()) return -1;
        int eq = line.indexOf('=', start + key.length());
        return eq >= 0 && line.substring(start + key.length(), eq).isBlank() ? eq : -1;
    }

    // Where a trailing comment starts; a '#' inside a quoted string (a path) is not one.
    private static int commentAt(String line, int from) {
        boolean quoted = false;
        for (int i = from; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') quoted = !quoted;
            else if (ch == '#' && !quoted) return i;
        }
        return line.length();
    }
}
