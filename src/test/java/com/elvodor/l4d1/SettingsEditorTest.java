/*
 * Opens the config text editor from the launcher with a starting text. Saving a text with an
 * unparsable line must show an error naming that line and leave the file unchanged. A valid edit
 * must be written to the file and close the editor.
 */
package com.elvodor.l4d1;

import android.app.Activity;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.elvodor.l4d1.AllSettingsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsEditorTest {

    @Test
    public void savesAnEditAndRefusesABrokenLine() throws Exception {
        EditText text = all(open(R.string.text_editor, SettingsEditorActivity.class, "[audio]\nmute = false\n"),
                EditText.class).get(0);
        // The editor activity is taken from the text field's context.
        Activity e = (Activity) text.getContext();
        var f = ConfigToml.file(e);
        assertEquals("[audio]\nmute = false\n", text.getText().toString());
        text.setText("[audio]\nmute = true\nbroken line\n");
        tap(e, R.string.editor_save);
        // broken line is the third line, so the error message carries 3.
        assertEquals(e.getString(R.string.err_config_line, 3), ShadowToast.getTextOfLatestToast());
        assertEquals("[audio]\nmute = false\n", read(f));
        text.setText("[audio]\nmute = true\n");
        tap(e, R.string.editor_save);
        assertEquals("[audio]\nmute = true\n", read(f));
        assertTrue(e.isFinishing());
    }
}
