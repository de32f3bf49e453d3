package com.elvodor.l4d1;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class H5ScratchTest {
    @Test
    public void probe() throws Exception {
        LauncherActivity a = GameImporterTest.start();
        File src = GameImporterTest.iso(new File(a.getCacheDir(), "g.iso"), "MICROSOFT*XBOX*MEDIA");
        a.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        ShadowPausedLooper l = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 4; i++) {
            Thread.sleep(300);
            System.out.println("H5 " + i + " next=" + l.getNextScheduledTaskTime() + " now=" + SystemClock.uptimeMillis()
                + " idle=" + l.isIdle() + " imported=" + GameImporter.isImported(a));
            if (i == 2) l.idle(); else l.runOneTask();
            File cl = new File(LaunchReport.dir(a), "crash.log");
            if (cl.isFile()) System.out.println("H5 crash " + new String(java.nio.file.Files.readAllBytes(cl.toPath())));
            System.out.println("H5 texts " + LauncherActivityTest.texts(a.getWindow().getDecorView(), new ArrayList<>()).subList(0, 12));
        }
    }
}
