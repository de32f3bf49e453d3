package com.elvodor.l4d1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Every setting of config.toml, grouped by its table, with the comment lines above a key as its
 * description. true/false shows as a switch, any other value as a text field; changes go through
 * ConfigToml.
 */
public class AllSettingsActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.dp(this, 20);
        list.setPadding(pad, pad, pad, pad);
        list.addView(UiKit.heading(this, getString(R.string.card_all_settings), 24));

        File file = ConfigToml.file(this);
        List<String> lines = new ArrayList<>();
        try {
            if (file.isFile()) lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CrashLog.write(this, "all-settings", e);
        }
        // Comment lines gather until the key they describe; a blank line or a table header in
        // between means they belong to no key.
        StringBuilder about = new StringBuilder();
        LinearLayout group = null;
        int keys = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) {
                about.setLength(0);
            } else if (line.startsWith("#")) {
                if (about.length() > 0) about.append('\n');
                about.append(line.replaceFirst("^#+\\s?", ""));
            } else if (line.startsWith("[")) {
                group = UiKit.cardLayout(this);
                group.addView(UiKit.heading(this, value(line).replaceAll("[\\[\\]]", "").trim(), 20));
                list.addView(group);
                about.setLength(0);
            } else if (line.contains("=")) {
                if (group == null) {
                    group = UiKit.cardLayout(this);
                    list.addView(group);
                }
                int eq = line.indexOf('=');
                addSetting(group, line.substring(0, eq).trim(), value(line.substring(eq + 1)), about.toString());
                about.setLength(0);
                keys++;
            }
        }
        if (keys == 0) list.addView(UiKit.body(this, getString(R.string.all_settings_empty)));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    // The TOML literal without a trailing comment; a '#' inside a quoted string is not one.
    private static String value(String raw) {
        boolean quoted = false;
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch == '"') quoted = !quoted;
            else if (ch == '#' && !quoted) return raw.substring(0, i).trim();
        }
        return raw.trim();
    }

    private void addSetting(LinearLayout group, String key, String value, String about) {
        if (value.equals("true") || value.equals("false")) {
            Switch s = UiKit.switchRow(this, key, value.equals("true"));
            s.setOnCheckedChangeListener((b, on) -> write(key, on ? "true" : "false"));
            group.addView(s);
        } else {
            group.addView(UiKit.label(this, key));
            // A string shows without its quotes and is written back with them.
            boolean quoted = value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"");
            EditText field = new EditText(this);
            field.setSingleLine(true);
            field.setText(quoted ? value.substring(1, value.length() - 1) : value);
            field.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence t, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence t, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable t) {
                    // An empty number would leave the key without a value, so it is not written.
                    String v = t.toString().trim();
                    if (quoted) write(key, "\"" + v + "\"");
                    else if (!v.isEmpty()) write(key, v);
                }
            });
            group.addView(field);
        }
        if (!about.isEmpty()) group.addView(UiKit.body(this, about));
    }

    private void write(String key, String value) {
        try {
            ConfigToml.set(this, key, value);
        } catch (IOException e) {
            CrashLog.write(this, "all-settings", e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
