/*
 * Shows config.toml in an editable monospace field, filled once in onCreate from the file if it
 * exists. The Save button in the header row runs save(), which checks the text with
 * GameImporter.badLine, writes it only when no line is reported, and then closes the screen. Read
 * and write failures are logged through CrashLog; after a failed save the screen stays open.
 */
package com.elvodor.l4d1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * config.toml as plain monospace text. Save writes the file only when every line passes the
 * same check as an imported config file; leaving without Save changes nothing.
 */
public class SettingsEditorActivity extends Activity {

    /**
     * Set in onCreate before any click can reach save(), which reads the edited text from it.
     */
    private EditText text;

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the launcher's chosen language before any of this activity's strings are loaded.
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.dp(this, 20);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(UiKit.heading(this, getString(R.string.card_config_file), 24),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView save = UiKit.primaryButton(this, getString(R.string.editor_save));
        save.setOnClickListener(v -> save());
        top.addView(save);
        root.addView(top);

        text = new EditText(this);
        text.setTypeface(Typeface.MONOSPACE);
        text.setGravity(Gravity.TOP);
        // Long TOML lines stay on one visual line and scroll sideways instead of wrapping.
        text.setHorizontallyScrolling(true);
        File file = ConfigToml.file(this);
        try {
            // With no file, the field starts empty and Save creates the file.
            if (file.isFile()) text.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            CrashLog.write(this, "settings-editor", e);
        }
        // Zero height with weight 1 gives the field all the height left below the header row.
        root.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private void save() {
        String content = text.getText().toString();
        int bad = GameImporter.badLine(content);
        // A positive result is the offending line, shown in the toast; the file on disk stays as
        // it was.
        if (bad > 0) {
            Toast.makeText(this, getString(R.string.err_config_line, bad), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Files.write with default options truncates and replaces the whole file.
            Files.write(ConfigToml.file(this).toPath(), content.getBytes(StandardCharsets.UTF_8));
            Toast.makeText(this, R.string.editor_saved, Toast.LENGTH_SHORT).show();
            finish();
        } catch (IOException e) {
            CrashLog.write(this, "settings-editor", e);
            // The screen stays open, so the user's edits survive a failed write.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
