/*
 * Tests per-GPU behaviour by faking the GPU renderer name through the gpu.renderer system
 * property, which the After hook clears so no name leaks into the next test. start() runs the
 * launcher so it applies its per-GPU defaults and warnings. gameArgs() builds GameActivity to read
 * the arguments it would hand the game. gpu() gives GpuInfo a fresh context, so the name rules can
 * be checked one name after another. GpuSafetyTest reuses start(), gpu() and gameArgs().
 */
package com.elvodor.l4d1;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpuInfoTest {

    @After
    public void noGpu() {
        System.clearProperty("gpu.renderer");
    }

    /**
     * Sets the GPU name before the activity is built, then drains the main looper so anything
     * posted during setup has run before the caller checks.
     */
    static LauncherActivity start(String gpu) {
        System.setProperty("gpu.renderer", gpu);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    // create() only: from onResume the game's frame loop keeps the paused looper busy for ever.
    static List<String> gameArgs() {
        Context app = RuntimeEnvironment.getApplication();
        return Arrays.asList(Robolectric.buildActivity(GameActivity.class,
                new Intent(app, GameActivity.class)).create().get().getArguments());
    }

    // A context of its own makes GpuInfo read the GPU name again.
    static Context gpu(String name) {
        System.setProperty("gpu.renderer", name);
        // Returning this from getApplicationContext keeps code that switches to the application
        // context on the wrapper rather than on the shared Robolectric application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /**
     * Joins the text of every visible launcher view into one string and checks that it holds the
     * given warning string.
     */
    private static boolean hintSays(String gpu, int warning) {
        LauncherActivity a = start(gpu);
        return String.join("\n", LauncherActivityTest.texts(a.getWindow().getDecorView(),
                new ArrayList<>())).contains(a.getString(warning));
    }

    @Test
    public void hintWarnsOfMaliOnThisEdition() {
        assertTrue(hintSays("Mali-G710 MC10", R.string.warn_edition_snapdragon_on_mali));
    }

    @Test
    public void hintWarnsOfPowerVr() {
        assertTrue(hintSays("PowerVR Rogue GE8320", R.string.warn_powervr));
    }

    @Test
    public void startAppliesPerGpuDefaults() {
        // A LauncherActivity is a Context, so it is used to read the saved settings. For this GPU
        // name it is expected to choose the 540 output, effects level 1 and a 75 percent draw
        // resolution.
        Context app = start("Adreno (TM) 610");
        assertEquals(PowerSettings.RES_540, PowerSettings.load(app).resolution);
        assertEquals("1", ConfigToml.get(app, "l4d1_effects"));
        assertEquals("75", ConfigToml.get(app, "draw_resolution_percent"));
    }

    @Test
    public void playPassesTheNearestSeedProfile() {
        start("Adreno (TM) 650");
        List<String> args = gameArgs();
        // The expected seed profile is the one named for this GPU name, and the seed directory
        // must equal PipelineSeed.dir for the application.
        assertTrue(args.contains("--vulkan_pipeline_seed_profile=qcom-540-e0-s1111"));
        assertTrue(args.contains("--vulkan_pipeline_seed_dir="
                + PipelineSeed.dir(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void rules() {
        // Names in the first list must be recognised by isMaliBifrost, and the second list, which
        // includes an unrelated GPU name, must not.
        for (String g : new String[] {"Mali-G31 MP2", "Mali-G52 MC2", "Mali-G76"}) {
            assertTrue(g, GpuInfo.isMaliBifrost(gpu(g)));
        }
        for (String g : new String[] {"Mali-G510 MC2", "Mali-G710", "Mali-G57 MC2", "Adreno (TM) 650"}) {
            assertFalse(g, GpuInfo.isMaliBifrost(gpu(g)));
        }
        // adrenoModel takes the model number from a matching name, 650 here, and returns 0 for a
        // name that does not match or is empty.
        assertEquals(650, GpuInfo.adrenoModel(gpu("Adreno (TM) 650")));
        assertEquals(0, GpuInfo.adrenoModel(gpu("Mali-G710")));
        assertEquals(0, GpuInfo.adrenoModel(gpu("")));
    }
}
