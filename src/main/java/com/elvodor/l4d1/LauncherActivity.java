/*
 * Builds and runs the launcher screen entirely in code. It has a layered backdrop that crossfades
 * and zooms through game art, a left pane with logo, status chips and the play button, and a
 * tabbed right pane whose tab content is rebuilt from scratch on each selectTab call. Most
 * settings controls write straight to ConfigToml, PowerSettings or ControlsConfig as they change,
 * so nothing waits for a later save. Slow work (importing a copy, preparing art, removing data,
 * backup and restore) runs on one single-thread worker, and results come back through a
 * main-looper Handler that updates views and clears the busy flag. Animations run between onResume
 * and onPause, and onResume also picks up relaunch requests and failure reports left by the last
 * game session.
 */
package com.elvodor.l4d1;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.avm.r7.s;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Launcher: animated backdrop, logo and survivors art, a PLAY button and a tabbed
 * settings panel.
 */
public class LauncherActivity extends Activity {

    /**
     * Views created once by buildLeftPane and refilled by loadArt and refreshArtAndState; onCreate
     * builds both panes before calling either of those, so these fields are set by then.
     */
    private ImageView logo;
    private ImageView survivors;
    private View logoGlow;
    private TextView title;
    private LinearLayout chips;
    private TextView play;
    private TextView playHint;
    /**
     * These two exist only while the Home tab is built: selectTab nulls them before every rebuild
     * and buildHomeTab recreates them, so setImportStatus null-checks both and silently drops
     * updates that arrive while another tab is open.
     */
    private TextView importStatus;
    private ProgressBar importProgress;

    /**
     * A single thread, so art preparation, import, removal and backup or restore tasks run
     * strictly in submission order and never overlap; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that carries worker results back to the views and schedules each step of
     * the backdrop reel.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True while an import or game removal runs; it disables Play and the import button, and stops
     * onResume from rebuilding the current tab under a running progress bar.
     */
    private boolean busy;

    // art reel: full-bleed backdrops behind both panes, crossfading with a
    // slow continuous zoom on the incoming layer
    private final ImageView[] backdropLayers = new ImageView[2];
    /**
     * Index, 0 or 1, of the layer that receives the next image; flipped with XOR after each
     * crossfade.
     */
    private int backdropLayer;
    /**
     * Replaced as a whole by loadArt; an empty list makes showNextBackdrop return at its first
     * check, so the reel stays idle.
     */
    private List<Bitmap> backdrops = new ArrayList<>();
    /**
     * Counts reel steps: modulo the list size it picks the next image, and with a single image its
     * parity picks the zoom direction.
     */
    private int backdropIndex;
    /**
     * Created lazily on the first start and kept; cancel leaves it ready to be started again on
     * the next resume.
     */
    private ObjectAnimator glowPulse;
    /**
     * Interval between crossfades when there are two or more images; the single-image path uses
     * its own 14000 ms period.
     */
    private static final long BACKDROP_MS = 7000;

    private static final String DISCORD_URL = "https://discord.gg/EXAMPLE";
    private static final boolean HAS_DLC = false;

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, checking
     * REQ_DLC before the generic null-data test.
     */
    private static final int REQ_PACKAGE = 1;
    private static final int REQ_SETTINGS = 2;
    private static final int REQ_DRIVER = 3;
    private static final int REQ_DLC = 4;
    private static final int REQ_BACKUP = 5;
    private static final int REQ_RESTORE = 6;
    private static final int REQ_ISO = 7;

    /**
     * These match the positions of the Advanced and About tabs in the names array of
     * buildRightPane; indexes 0 to 2 are used as plain literals elsewhere, for example
     * selectTab(2) to redraw the Video tab.
     */
    private static final int TAB_ABOUT = 4;
    private static final int TAB_ADVANCED = 3;
    /**
     * Written to the instance-state bundle under "tab" and read back in onCreate, so a recreated
     * activity reopens the same tab.
     */
    private int currentTab;
    /**
     * Filled in buildRightPane in display order, so a list position equals the tab index that
     * selectTab takes.
     */
    private final List<TextView> tabs = new ArrayList<>();
    /**
     * Container that selectTab empties and refills; addCard appends every card here.
     */
    private LinearLayout content;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context passes through L10n.wrap before the activity uses it; the About tab's
        // language picker reads and writes the same L10n store.
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows a short toast on every creation, ahead of all other setup.
        Toast.makeText(this, "DOWNLOADS.EXAMPLE", Toast.LENGTH_SHORT).show();
        s.g(this);
        super.onCreate(savedInstanceState);
        // Config repair, one-time edition defaults and safety seeding happen here, before
        // refreshArtAndState and the tab builders further down read those values.
        CrashLog.install(this);
        GameImporter.repairConfig(this);
        Edition.applyDefaultsOnce(this);
        GpuSafety.seedFromPastCrashes(this);
        // install and pick bundled drivers off the main thread
        new Thread(() -> {
            // A plain thread rather than the worker, so driver setup never waits behind art
            // preparation or an import queued there.
            BundledDrivers.installIfMissing(this);
            BundledDrivers.autoSelectOnce(this);
        }, "l4d1-bundled-drivers").start();

        // A transparent status bar lets the root gradient run under it; the navigation bar colour
        // equals the gradient's bottom stop.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(0xFF020603);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0C1F11, 0xFF020603}));

        // backdrop layers sit behind both panes, with a shade so text stays readable
        for (int i = 0; i < 2; i++) {
            // Two stacked layers let one fade out while the other fades in; both start at alpha 0
            // and are filled only by showNextBackdrop.
            ImageView layer = new ImageView(this);
            layer.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layer.setAlpha(0f);
            root.addView(layer, match());
            backdropLayers[i] = layer;
        }
        View shade = new View(this);
        // Left-to-right shade whose alpha is highest on the right edge, under the settings pane.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x8C050602, 0x66090A04, 0xE6040502}));
        root.addView(shade, match());
        // vignette over the backdrop
        View vignette = new View(this);
        GradientDrawable vignetteFade = new GradientDrawable();
        vignetteFade.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Clear for the first two stops, darkening towards mostly opaque black at the 620 dp
        // radius, so the screen edges go dark.
        vignetteFade.setColors(new int[]{0x00000000, 0x00000000, 0xCC000000});
        vignetteFade.setGradientRadius(UiKit.dp(this, 620));
        vignette.setBackground(vignetteFade);
        root.addView(vignette, match());

        // In a FrameLayout later children draw on top, so the body added here sits above the
        // backdrop, shade and vignette.
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        int pad = UiKit.dp(this, 20);
        body.setPadding(pad, pad, pad, pad);
        root.addView(body, match());

        // Zero base width with weights 0.38 and 0.62: after the fixed 20 dp gap, the two panes
        // split the remaining width in that ratio.
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.38f);
        body.addView(buildLeftPane(), leftLp);
        View gap = new View(this);
        body.addView(gap, new LinearLayout.LayoutParams(UiKit.dp(this, 20), 1));
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.62f);
        body.addView(buildRightPane(), rightLp);

        // refreshArtAndState touches play, chips and playHint, so it can only run after both panes
        // exist.
        setContentView(root);
        refreshArtAndState();
        // Restores the tab saved in onSaveInstanceState, or Home on a fresh start.
        selectTab(savedInstanceState != null ? savedInstanceState.getInt("tab", 0) : 0);
        // With art ready it loads at once and onResume starts the reel; otherwise prepareArt loads
        // it later and starts the reel itself.
        if (GameArt.isReady(this)) {
            loadArt();
        } else {
            prepareArt();
        }
    }

    // ---------- art (prepared off-thread when missing) ----------
    private void prepareArt() {
        // GameArt.prepare runs on the worker. The post checks isDestroyed because the activity may
        // close while it runs, and it restarts the reel because onResume's earlier start found an
        // empty list and scheduled nothing.
        worker.execute(() -> {
            GameArt.prepare(this);
            ui.post(() -> {
                if (isDestroyed()) return;
                loadArt();
                startAmbientAnimations(); // start the reel once art is loaded
            });
        });
    }

    private void loadArt() {
        // Both layers are cleared so the reel begins afresh with the new list. Cancelling first
        // stops a running fade from continuing on a layer that is being emptied.
        backdrops = GameArt.backdrops(this, 1);
        for (ImageView layer : backdropLayers) {
            layer.animate().cancel(); // stop running animations before clearing the layer
            layer.setImageDrawable(null);
            layer.setAlpha(0f);
        }
        Bitmap lg = GameArt.logo(this);
        logo.setImageBitmap(lg);
        title.setVisibility(lg != null ? View.GONE : View.VISIBLE); // text wordmark if no logo art
        Bitmap horde = GameArt.survivors(this);
        // fadeEdges draws into a new bitmap, so the bitmap from GameArt is left unchanged.
        survivors.setImageBitmap(horde != null ? fadeEdges(horde) : null);
    }

    /** Fades the image's edges into transparency. */
    private static Bitmap fadeEdges(Bitmap src) {
        // DST_IN keeps the destination pixels (the copied image) and scales their alpha by the
        // paint's alpha, so each full-size rect acts as a mask. A fresh ARGB_8888 bitmap is needed
        // so there is an alpha channel to fade.
        int w = src.getWidth(), h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, 0, 0, null);
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Horizontal mask: opaque from 20% to 80% of the width, fading to zero at both sides.
        // Example: in a 1000 px wide image, x = 100 sits halfway up the left ramp, so its alpha
        // drops to about half.
        p.setShader(new LinearGradient(0, 0, w, 0,
                new int[]{0x00000000, 0xFF000000, 0xFF000000, 0x00000000},
                new float[]{0f, 0.20f, 0.80f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);
        // Vertical mask applied over the horizontal one: fades in across the top 24%, stays opaque
        // to 62%, then fades out over the lower 38%. The two passes multiply, so the corners fade
        // fastest.
        p.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0x00000000, 0xFF000000, 0xFF000000, 0x00000000},
                new float[]{0f, 0.24f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);
        return out;
    }

    // ---------- animated backdrop ----------
    private void showNextBackdrop() {
        // Returns without posting, so the reel stops until startAmbientAnimations runs again.
        if (backdrops.isEmpty()) return;
        // One image gets no crossfade; the same layer is reused for each step.
        if (backdrops.size() == 1) {
            // single image: fade it in once, then zoom slowly back and forth
            ImageView view = backdropLayers[0];
            // Set and faded in only once, while the layer is still empty; later steps only reverse
            // the zoom.
            if (view.getDrawable() == null) {
                view.setImageBitmap(backdrops.get(0));
                view.animate().alpha(0.70f).setDuration(1400).start();
            }
            // Even steps zoom to 1.08, odd steps back to 1.0. Each zoom lasts 14000 ms and the
            // next step is posted after the same 14000 ms, so the drift runs without pauses.
            float targetZoom = backdropIndex % 2 == 0 ? 1.08f : 1.0f; // slow ping-pong drift
            view.animate().scaleX(targetZoom).scaleY(targetZoom).setDuration(14000)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
            backdropIndex++;
            ui.postDelayed(nextBackdrop, 14000);
            return;
        }
        // The incoming layer is at backdropLayer and its partner (index XOR 1) fades out. Example
        // with three images: steps 0, 1, 2, 3 show images 0, 1, 2, 0 on layers 0, 1, 0, 1.
        ImageView incoming = backdropLayers[backdropLayer];
        ImageView outgoing = backdropLayers[backdropLayer ^ 1];
        incoming.setImageBitmap(backdrops.get(backdropIndex % backdrops.size()));
        // Scale goes back to 1 so each image starts from its unzoomed framing.
        incoming.setScaleX(1f); incoming.setScaleY(1f);
        // Fades to 0.62 over 1400 ms. The zoom that follows lasts 8500 ms, longer than the 7000 ms
        // interval, so it is still running when this layer becomes the outgoing one.
        incoming.animate().alpha(0.62f).setDuration(1400).start();
        // Ken Burns: only the incoming layer zooms
        incoming.animate().scaleX(1.09f).scaleY(1.09f).setDuration(8500)
                .setInterpolator(new LinearInterpolator()).start();
        outgoing.animate().alpha(0f).setDuration(1400).start();
        // Flipped after the animations start, so the next step writes into the layer that just
        // faded out.
        backdropLayer ^= 1;
        backdropIndex++;
        // Each step schedules the next one, which forms the reel loop that removeCallbacks breaks.
        ui.postDelayed(nextBackdrop, BACKDROP_MS);
    }

    /**
     * A single Runnable instance, so removeCallbacks can find and cancel exactly the pending reel
     * step.
     */
    private final Runnable nextBackdrop = this::showNextBackdrop;

    // ---------- externally requested relaunch ----------
    private static long relaunchHandled; // request-file mtime already actioned (static: survives activity)

    /**
     * Acts on relaunch.bin in the user dir only if it is a file, its modification time differs
     * from the one last handled, and it is at most 60000 ms old.
     */
    private void relaunchIfRequested() {
        java.io.File req = new java.io.File(GameImporter.userDir(this), "relaunch.bin");
        long mtime = req.lastModified();
        if (!req.isFile() || mtime == relaunchHandled
                || System.currentTimeMillis() - mtime > 60_000) return;
        // Recorded before the thread starts, so another resume during the wait does not start a
        // second relaunch for the same request.
        relaunchHandled = mtime;
        new Thread(() -> {
            // wait up to ~4s for the game process to exit, killing it after ~1s
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            String gameProcess = getPackageName() + ":game";
            // Polls up to 40 times at 100 ms. Each pass scans running processes for this package's
            // ":game" process, and the loop ends as soon as none is found. On pass 10, about one
            // second in, that process is killed; if it still shows, waiting continues to the last
            // pass.
            for (int i = 0; i < 40; i++) {
                int pid = 0;
                List<android.app.ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                // A null process list leaves pid at 0, which the loop treats as the game having
                // exited.
                if (procs != null) for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
                    if (gameProcess.equals(p.processName)) pid = p.pid;
                }
                if (pid == 0) break;
                if (i == 10) android.os.Process.killProcess(pid);
                // An interrupt abandons the relaunch entirely, without starting the game activity.
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
            // Posted to the main thread; it also runs when all 40 passes end with the process
            // still listed.
            ui.post(() -> startActivity(new Intent(this, GameActivity.class)));
        }, "l4d1-relaunch").start();
    }

    // ---------- backdrop / animation lifecycle (only while visible) ----------
    private void startAmbientAnimations() {
        // Dropping any pending step first keeps a single reel chain; a second call (onResume after
        // prepareArt, for example) would otherwise double the crossfade rate.
        ui.removeCallbacks(nextBackdrop);
        showNextBackdrop();
        if (glowPulse == null && logoGlow != null) {
            // The glow's alpha swings between 0.55 and 1 over 1800 ms, reversing each time and
            // repeating until cancelled.
            glowPulse = ObjectAnimator.ofFloat(logoGlow, View.ALPHA, 0.55f, 1f);
            glowPulse.setDuration(1800);
            glowPulse.setRepeatMode(ValueAnimator.REVERSE);
            glowPulse.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (glowPulse != null) glowPulse.start();
    }

    private void stopAmbientAnimations() {
        // Stops the reel by dropping its pending step; fades already running on the layers still
        // finish.
        ui.removeCallbacks(nextBackdrop);
        if (glowPulse != null) glowPulse.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped on pause so the reel and the glow pulse do not run while the game or another
        // activity is in front.
        stopAmbientAnimations();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tab index saved here is what onCreate reads under "tab".
        outState.putInt("tab", currentTab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The relaunch check runs first on every return to the launcher, before dialogs for the
        // last session are shown.
        relaunchIfRequested();
        Benchmark.onResume(this, ui);
        startAmbientAnimations();
        refreshArtAndState();
        // Skipped while busy: a rebuild mid-import would replace the progress bar and status line
        // with fresh, empty ones.
        if (!busy) selectTab(currentTab);
        // a failure queued by the last launch, if any
        String launchErr = LaunchReport.takeFailure(this);
        // native crash text from the last game session, if any
        String nativeCrash = LaunchReport.takeNativeCrash(this);
        // Each branch puts one explanation ahead of the native crash text: raised safety settings,
        // with an extra hint when GpuInfo.isAdreno is true; otherwise device loss with a custom
        // driver, named from DriverManager; otherwise device loss on the stock driver when
        // isAdreno holds. When none applies the text passes through unchanged.
        if (nativeCrash != null) {
            boolean adreno = GpuInfo.isAdreno(this);
            // onNativeCrash is always called first and its result picks the branch; the
            // device-loss checks run only when it returns false.
            if (GpuSafety.onNativeCrash(this, nativeCrash)) {
                // GPU safety settings were raised because of this crash
                nativeCrash = getString(R.string.gpu_safety_raised)
                        + (adreno ? " " + getString(R.string.gpu_try_turnip) : "")
                        + "\n\n" + nativeCrash;
            } else if (GpuSafety.isDeviceLoss(nativeCrash) && GpuSafety.customDriver(this)) {
                // device loss with a custom driver: name the driver
                DriverManager.Driver cur = DriverManager.selected(this);
                nativeCrash = getString(R.string.gpu_custom_driver_lost,
                        cur != null ? cur.name : "?") + "\n\n" + nativeCrash;
            } else if (GpuSafety.isDeviceLoss(nativeCrash) && adreno) {
                // device loss on the stock Adreno driver
                nativeCrash = getString(R.string.gpu_stock_driver_lost) + "\n\n" + nativeCrash;
            }
            // Both reports end up in one dialog, joined by a blank line: a queued failure "A" and
            // crash text "B" give A, an empty line, then B.
            launchErr = launchErr == null ? nativeCrash : launchErr + "\n\n" + nativeCrash;
        }
        if (launchErr != null) showLaunchFailure(launchErr);
        // one summary dialog for pipeline-creation failures of the last session
        if (LaunchReport.takeRanSession(this) && !Edition.isCompatibilityMode(this)) {
            // Reached only when a session ran and compatibility mode is off; the failure count is
            // read off the main thread, and the dialog is posted back only for a count above zero.
            new Thread(() -> {
                int failures = LaunchReport.pipelineFailures(this);
                if (failures > 0) ui.post(() -> new AlertDialog.Builder(this)
                        .setTitle(R.string.shader_fail_title)
                        .setMessage(getString(R.string.shader_fail_text, failures))
                        .setPositiveButton(android.R.string.ok, null).show());
            }, "l4d1-shader-check").start();
        }
    }

    /** Scrollable, selectable failure dialog with a Share action. */
    private void showLaunchFailure(String text) {
        // Monospace, 12 sp and selectable so long reports can be read and copied; the ScrollView
        // keeps them inside the dialog.
        TextView body = UiKit.body(this, text);
        body.setTextSize(12f);
        body.setTypeface(android.graphics.Typeface.MONOSPACE);
        body.setTextIsSelectable(true);
        int p = UiKit.dp(this, 20);
        body.setPadding(p, UiKit.dp(this, 8), p, 0);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        new AlertDialog.Builder(this)
                .setTitle(R.string.launch_failed_title)
                .setMessage(R.string.launch_failed_text)
                .setView(scroll)
                .setPositiveButton(R.string.launch_failed_share, (d, w) -> {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // The shared text gets a fixed first line with the app name, then the full
                    // report.
                    share.putExtra(Intent.EXTRA_TEXT, "L4D1 Recomp\n" + text);
                    startActivity(Intent.createChooser(
                            share, getString(R.string.launch_failed_share)));
                })
                .setNegativeButton(R.string.ok, null)
                .show();
    }

    /**
     * Full-size params used to stack layers in the root and hero frames; a new object is built on
     * each call.
     */
    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // ---------- left pane ----------
    private View buildLeftPane() {
        // Children sit at the bottom; the hero frame has zero height and weight 1, so it takes
        // whatever height the subtitle, chips, button and hint leave.
        LinearLayout pane = new LinearLayout(this);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        FrameLayout hero = new FrameLayout(this);
        // Radial glow behind the logo; its alpha is the property glowPulse animates.
        logoGlow = new View(this);
        GradientDrawable glow = new GradientDrawable();
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setColors(new int[]{0x88D8C76C, 0x33605A20, 0x00000000});
        glow.setGradientRadius(UiKit.dp(this, 170));
        logoGlow.setBackground(glow);
        hero.addView(logoGlow, match());

        // Survivors art is pinned to the top of the hero and the logo to the bottom, so the logo
        // overlays the lower part of the art; adjustViewBounds keeps the image's aspect.
        survivors = new ImageView(this);
        survivors.setScaleType(ImageView.ScaleType.FIT_START);
        survivors.setAdjustViewBounds(true);
        hero.addView(survivors, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        int lp = UiKit.dp(this, 6);
        logo.setPadding(lp, 0, lp, 0);
        hero.addView(logo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // Text wordmark centred in the hero; loadArt hides it whenever logo art exists.
        title = UiKit.heading(this, "Left 4 Dead", 44);
        title.setGravity(Gravity.CENTER);
        hero.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout.LayoutParams heroLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        heroLp.bottomMargin = UiKit.dp(this, 4);
        pane.addView(hero, heroLp);

        TextView subtitle = UiKit.body(this, getString(R.string.app_subtitle));
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setAllCaps(true);
        subtitle.setLetterSpacing(0.07f);
        subtitle.setTextColor(0xFFD8C76C);
        subtitle.setTypeface(UiKit.display(this));
        subtitle.setTextSize(14f);
        subtitle.setMaxLines(1);
        pane.addView(subtitle);

        chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setGravity(Gravity.CENTER);
        chips.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 12));
        pane.addView(chips);

        play = UiKit.primaryButton(this, getString(R.string.play));
        // Starts the game activity directly; refreshArtAndState keeps the button disabled until a
        // copy is imported and while busy.
        play.setOnClickListener(v -> startActivity(new Intent(this, GameActivity.class)));
        LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pane.addView(play, playLp);

        playHint = UiKit.body(this, "");
        playHint.setGravity(Gravity.CENTER);
        playHint.setTextSize(12f);
        playHint.setPadding(0, UiKit.dp(this, 8), 0, 0);
        pane.addView(playHint);

        return pane;
    }

    private void refreshArtAndState() {
        boolean imported = GameImporter.isImported(this);
        // The chips are rebuilt from scratch on each call, so repeated refreshes never stack
        // duplicates.
        chips.removeAllViews();
        if (imported) {
            // sideloaded copies get their own chip
            chips.addView(GameImporter.isSideloaded(this)
                    ? UiKit.chip(this, getString(R.string.chip_sideloaded), 0xFFD8C76C)
                    : UiKit.chip(this, getString(R.string.chip_verified), 0xFF8CC63F));
        } else {
            chips.addView(UiKit.chip(this, getString(R.string.chip_not_imported), 0xFFE5483D));
        }
        if (Edition.isMali(this)) {
            // a small gap, then the Mali Edition chip
            chips.addView(UiKit.spacer(this, 1), new LinearLayout.LayoutParams(UiKit.dp(this, 6), 1));
            chips.addView(UiKit.chip(this, "Mali Edition", 0xFF7FB8FF));
        }
        // Enabled state and alpha share one condition, so a dimmed button is always a disabled
        // one.
        play.setEnabled(imported && !busy);
        play.setAlpha(imported && !busy ? 1f : 0.6f);

        // The import hint takes priority. Otherwise the hint depends on whether any physical
        // gamepad is connected at the moment of this refresh.
        String hint;
        if (!imported) {
            hint = getString(R.string.hint_import);
        } else if (physicalGamepads().isEmpty()) {
            hint = getString(R.string.hint_touch);
        } else {
            hint = getString(R.string.hint_gamepad);
        }
        String gpuWarn = gpuWarning();
        // A GPU warning, when present, follows the hint after a blank line.
        playHint.setText(gpuWarn != null ? hint + "\n\n" + gpuWarn : hint);
    }

    /** Warning text when the selected edition doesn't fit the GPU, or for GPUs with a
     *  dedicated warning; null otherwise. */
    private String gpuWarning() {
        // A renderer equal to the gpu_unknown string gives no warning at all. Checks then run in
        // order and the first match wins: edition mismatch in either direction, a renderer-family
        // substring, then the Bifrost test.
        String renderer = GpuInfo.renderer(this);
        if (renderer.equals(getString(R.string.gpu_unknown))) return null;
        boolean device = GpuInfo.isMali(this);
        boolean selected = Edition.isMali(this);
        // selected is the edition setting, device is what the GPU reports; a mismatch is reported
        // before any family-specific text.
        if (selected && GpuInfo.isAdreno(this)) return getString(R.string.warn_edition_mali_on_adreno);
        if (!selected && device) return getString(R.string.warn_edition_snapdragon_on_mali);
        // The lowercased copy serves the substring check; the G51 regex below uses the original
        // string with (?i) instead. There \b requires a non-word character or the end after 51, so
        // a name continuing with a space matches and one continuing with 0 does not.
        String r = renderer.toLowerCase(java.util.Locale.ROOT);
        if (r.contains("powervr")) return getString(R.string.warn_powervr);
        // Mali-G51 matched on the token boundary so other models (G510…) don't match.
        if (GpuInfo.isMaliBifrost(this)
                || renderer.matches("(?i).*Mali-G51\\b.*")) return getString(R.string.warn_bifrost);
        return null;
    }

    // ---------- right pane (tabs) ----------
    private View buildRightPane() {
        LinearLayout pane = new LinearLayout(this);
        pane.setOrientation(LinearLayout.VERTICAL);

        // The tab row sits in a horizontal scroller so all five tabs stay reachable on narrow
        // screens; the content below has weight 1 and scrolls vertically.
        HorizontalScrollView tabBar = new HorizontalScrollView(this);
        tabBar.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        int[] names = {R.string.tab_home, R.string.tab_controls, R.string.tab_video, R.string.tab_advanced,
                R.string.tab_about};
        for (int i = 0; i < names.length; i++) {
            TextView tab = UiKit.tab(this, getString(names[i]));
            // Copied into a final local so each listener keeps its own tab index.
            final int idx = i;
            tab.setOnClickListener(v -> selectTab(idx));
            tabs.add(tab);
            tabRow.addView(tab);
        }
        tabBar.addView(tabRow);
        pane.addView(tabBar);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 14));
        scroll.addView(content);
        LinearLayout.LayoutParams scrollLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        pane.addView(scroll, scrollLp);
        return pane;
    }

    /**
     * Tabs are rebuilt rather than toggled: every call clears content and builds the chosen tab
     * again, so each control is read fresh from the stored config. Several handlers call this
     * again simply to redraw the current tab.
     */
    private void selectTab(int index) {
        currentTab = index;
        for (int i = 0; i < tabs.size(); i++) {
            UiKit.setTabSelected(this, tabs.get(i), i == index);
        }
        content.removeAllViews();
        // Nulled before the rebuild because only the Home builder recreates them; other tabs leave
        // them null.
        importProgress = null;
        importStatus = null;
        switch (index) {
            case 0: buildHomeTab(); break;
            case 1: buildControlsTab(); break;
            case 2: buildVideoTab(); break;
            case TAB_ADVANCED: buildAdvancedTab(); break;
            // Any index other than 0 to 3 falls to About, which covers TAB_ABOUT (4).
            default: buildAboutTab(); break;
        }
    }

    /**
     * The card is appended to content at once and returned, so callers add their rows in display
     * order.
     */
    private LinearLayout addCard(int titleRes) {
        LinearLayout card = UiKit.cardLayout(this);
        TextView t = UiKit.heading(this, getString(titleRes), 20);
        t.setPadding(0, 0, 0, UiKit.dp(this, 6));
        card.addView(t);
        content.addView(card);
        return card;
    }

    private TextView body(int res) {
        return UiKit.body(this, getString(res));
    }

    private TextView button(int res) {
        return UiKit.secondaryButton(this, getString(res));
    }

    // ---------- Home ----------
    private void buildHomeTab() {
        boolean imported = GameImporter.isImported(this);
        LinearLayout copy = addCard(R.string.card_copy);
        // Three states: no copy, a sideloaded copy or a verified one; the same checks choose the
        // chip on the left pane.
        copy.addView(body(!imported ? R.string.copy_missing
                : GameImporter.isSideloaded(this) ? R.string.copy_sideloaded : R.string.copy_ready));

        // Recreated on every Home build and visible only while busy; runImport fills it through
        // setImportStatus.
        importProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        importProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFB3161C));
        importProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        copy.addView(importProgress);
        importStatus = UiKit.body(this, "");
        importStatus.setTextColor(0xFFEDEADC);
        copy.addView(importStatus);
        if (imported && GameImporter.storyVideosSkipped(this)) {
            copy.addView(body(R.string.copy_no_story_videos), topMargin(8));
        }

        TextView importBtn = button(imported ? R.string.btn_reimport : R.string.btn_import);
        importBtn.setEnabled(!busy);
        // Disabled while busy so a second import cannot be queued on the worker behind the running
        // one.
        importBtn.setOnClickListener(v -> showImportDialog());
        copy.addView(importBtn);

        // Game language override; "Auto" removes the override.
        if (imported) {
            // Entry i of the names array below must line up with GameLanguage.IDS[i] for i from 1;
            // entry 0 is Auto and has no ID.
            copy.addView(UiKit.label(this, getString(R.string.game_language)), topMargin(14));
            // language names stay in their own language
            String[] names = {getString(R.string.game_language_auto), "English", "Español", "Français",
                    "Deutsch", "Русский"};
            // sel stays 0 (Auto) when user_language is unset or matches no ID; the loop starts at
            // 1, so IDS[0] is never compared.
            int sel = 0;
            String cur = ConfigToml.get(this, "user_language");
            for (int i = 1; i < GameLanguage.IDS.length; i++) {
                if (String.valueOf(GameLanguage.IDS[i]).equals(cur)) sel = i;
            }
            // Auto removes the key; any other pick writes that ID as a string.
            copy.addView(UiKit.segmented(this, names, sel, pick -> {
                if (pick == 0) removeConfig("user_language");
                else setConfig("user_language", String.valueOf(GameLanguage.IDS[pick]));
            }), topMargin(6));
            copy.addView(body(R.string.game_language_hint), topMargin(4));
        }

        LinearLayout community = addCard(R.string.card_community);
        community.addView(body(R.string.community_text));
        TextView discord = button(R.string.community_button);
        discord.setOnClickListener(v -> openLink(DISCORD_URL));
        community.addView(discord);

        LinearLayout tips = addCard(R.string.card_tips);
        tips.addView(body(R.string.tips_text));
    }

    // ---------- Controls ----------
    private void buildControlsTab() {
        LinearLayout card = addCard(R.string.card_gamepads);
        List<String> pads = physicalGamepads();
        if (pads.isEmpty()) {
            card.addView(body(R.string.gamepads_none));
        } else {
            // One line per pad, numbered from 1 in the order Gamepads.connectedNames returns them.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pads.size(); i++) {
                sb.append(i == 0 ? "" : "\n").append(getString(R.string.player_n, i + 1, pads.get(i)));
            }
            card.addView(UiKit.body(this, sb.toString()));
        }

        LinearLayout coop = addCard(R.string.card_coop);
        coop.addView(body(R.string.coop_text));
        // Clamped to 1 or 2 so an out-of-range stored value still maps to a segment: stored 3
        // shows as 2, stored 0 as 1.
        int players = Math.max(1, Math.min(2, ConfigToml.getInt(this, "local_players", 1)));
        // The segment index is players minus one, and the pick plus one is written back.
        coop.addView(UiKit.segmented(this, new String[]{"1", "2"}, players - 1,
                pick -> setConfig("local_players", String.valueOf(pick + 1))), topMargin(8));
        coop.addView(body(R.string.coop_order), topMargin(6));

        // One ControlsConfig instance serves every control in this tab; each handler changes one
        // field and saves the whole object.
        ControlsConfig cfg = ControlsConfig.load(this);

        LinearLayout touch = addCard(R.string.card_touch);
        touch.addView(UiKit.label(this, getString(R.string.touch_style)));
        // Any pick other than 1 is stored as style 0.
        touch.addView(UiKit.segmented(this, new String[]{getString(R.string.style_xbox), getString(R.string.style_game)},
                cfg.style, pick -> cfg.setStyle(this, pick == 1 ? 1 : 0)), topMargin(6));
        touch.addView(body(R.string.touch_style_hint), topMargin(4));

        // camera: drag vs virtual thumbstick
        touch.addView(UiKit.label(this, getString(R.string.camera_label)), topMargin(14));
        // Segment 0 (drag) stores touchLook true, segment 1 (stick) stores false.
        touch.addView(UiKit.segmented(this, new String[]{getString(R.string.camera_drag), getString(R.string.camera_stick)},
                cfg.touchLook ? 0 : 1, pick -> { cfg.touchLook = (pick == 0); cfg.save(this); }), topMargin(6));
        touch.addView(body(R.string.camera_hint), topMargin(4));
        // The slider holds percent and the config holds a factor: 30 to 300 maps to 0.3 to 3.0,
        // and a stored 1.25 opens the slider at 125.
        touch.addView(UiKit.label(this, getString(R.string.camera_sensitivity)), topMargin(8));
        // look sensitivity, stored as a factor
        touch.addView(slider(30, 300, Math.round(cfg.lookSensitivity * 100),
                v -> { cfg.lookSensitivity = v / 100f; cfg.save(this); }));

        touch.addView(UiKit.label(this, getString(R.string.touch_when)), topMargin(14));
        touch.addView(UiKit.segmented(this,
                        new String[]{getString(R.string.mode_auto), getString(R.string.mode_always), getString(R.string.mode_never)},
                        cfg.mode, pick -> { cfg.mode = pick; cfg.save(this); }), topMargin(6));
        touch.addView(body(R.string.touch_auto_hint), topMargin(4));

        touch.addView(UiKit.label(this, getString(R.string.opacity)), topMargin(14));
        // Opacity slider 20 to 100 maps to 0.2 to 1.0 in the config.
        touch.addView(slider(20, 100, Math.round(cfg.opacity * 100),
                v -> { cfg.opacity = v / 100f; cfg.save(this); }));

        touch.addView(UiKit.label(this, getString(R.string.size)), topMargin(8));
        // Size slider 60 to 160 maps to a scale of 0.6 to 1.6.
        touch.addView(slider(60, 160, Math.round(cfg.scale * 100),
                v -> { cfg.scale = v / 100f; cfg.save(this); }));

        Switch haptics = UiKit.switchRow(this, getString(R.string.haptics), cfg.haptics);
        haptics.setOnCheckedChangeListener((b, v) -> { cfg.haptics = v; cfg.save(this); });
        touch.addView(haptics, topMargin(6));

        TextView editBtn = button(R.string.edit_layout);
        editBtn.setOnClickListener(v -> startActivity(new Intent(this, LayoutEditorActivity.class)));
        touch.addView(editBtn);
    }

    // ---------- Video ----------
    private void buildVideoTab() {
        // One PowerSettings instance serves this tab's controls; each handler changes one field
        // and saves the whole object.
        PowerSettings power = PowerSettings.load(this);

        LinearLayout image = addCard(R.string.card_image);

        // target framerate: 30 or 60
        image.addView(UiKit.label(this, getString(R.string.fps_label)));
        // Any stored value other than 30 counts as 60, and an unset key falls back to 30.
        boolean sixty = ConfigToml.getInt(this, "l4d1_fps", 30) != 30;
        image.addView(UiKit.segmented(this, new String[]{"30 FPS", "60 FPS"},
                sixty ? 1 : 0, pick -> setConfig("l4d1_fps", pick == 0 ? "30" : "60")), topMargin(6));
        image.addView(body(R.string.fps_hint), topMargin(4));

        // output resolution: screen / 540 / 486
        image.addView(UiKit.label(this, getString(R.string.output_res)), topMargin(14));
        int[] resValues = {PowerSettings.RES_720, PowerSettings.RES_540, PowerSettings.RES_486};
        // The stored value maps back to a segment; anything other than 540 or 486 selects the
        // first (screen) segment. resValues keeps the same order for the write.
        int resSel = power.resolution == PowerSettings.RES_486 ? 2
                : power.resolution == PowerSettings.RES_540 ? 1 : 0;
        image.addView(UiKit.segmented(this, new String[]{getString(R.string.output_screen),
                getString(R.string.output_540), getString(R.string.output_486)}, resSel, pick -> {
            power.resolution = resValues[pick];
            power.save(this);
        }), topMargin(6));
        image.addView(body(R.string.output_res_hint), topMargin(4));

        // texture quality: Auto removes the override, Full/Light pin it
        image.addView(UiKit.label(this, getString(R.string.textures)), topMargin(14));
        String texScale = ConfigToml.get(this, "gpu_texture_half_resolution");
        int texSel;
        // Unset means Auto (0), "true" means Light (2), and any other value such as "false" means
        // Full (1). The Auto label changes with GameActivity.isLowMemoryDevice.
        if (texScale == null) texSel = 0;
        else texSel = texScale.equalsIgnoreCase("true") ? 2 : 1;
        image.addView(UiKit.segmented(this, new String[]{getString(GameActivity.isLowMemoryDevice(this) ? R.string.textures_auto_light : R.string.textures_auto_full),
                        getString(R.string.textures_full), getString(R.string.textures_light)}, texSel, pick -> {
            if (pick == 0) removeConfig("gpu_texture_half_resolution");
            else {
                setConfig("gpu_texture_half_resolution", pick == 2 ? "true" : "false");
            }
        }), topMargin(6));
        image.addView(body(R.string.textures_hint), topMargin(4));

        // aspect: original (letterboxed, default) or fill
        image.addView(UiKit.label(this, getString(R.string.aspect)), topMargin(14));
        // An unset key counts as letterboxed, the first segment.
        boolean letterbox = ConfigToml.getBool(this, "present_letterbox", true);
        image.addView(UiKit.segmented(this, new String[]{getString(R.string.aspect_original), getString(R.string.aspect_fill)},
                letterbox ? 0 : 1,
                p -> setConfig("present_letterbox", p == 0 ? "true" : "false")),
        topMargin(6));

        // internal resolution: 0.50x/0.75x via draw_resolution_percent, 2x via resolution_scale
        image.addView(UiKit.label(this, getString(R.string.internal_res)), topMargin(14));
        // resolution_scale above 1 wins and selects 2x. Otherwise draw_resolution_percent of 50 or
        // less gives 0.50x, 51 to 99 gives 0.75x, and 100 or more gives 1x. Example: percent 60
        // with scale 1 shows 0.75x.
        int resScale = Math.max(1, Math.min(2, ConfigToml.getInt(this, "resolution_scale", 1)));
        int drawPct = ConfigToml.getInt(this, "draw_resolution_percent", 100);
        int irCode = resScale > 1 ? 3 : drawPct <= 50 ? 0 : drawPct < 100 ? 1 : 2;
        image.addView(UiKit.segmented(this, new String[]{"0.50x", "0.75x", "1x", "2x (1440p)"}, irCode,
                pick -> {
            // Each pick writes both keys so no stale value from another option survives: 2x sets
            // scale 2 and clears the percent, 0.50x or 0.75x clear the scale and set 50 or 75, and
            // 1x clears both.
            if (pick == 3) setConfig("resolution_scale", "2"); else removeConfig("resolution_scale");
            if (pick < 2) {
                setConfig("draw_resolution_percent", pick == 0 ? "50" : "75");
            } else {
                removeConfig("draw_resolution_percent");
            }
        }), topMargin(6));
        image.addView(body(R.string.res_hint), topMargin(4));

        // exposure: Auto clears both keys; the fixed presets pick a fallback scale
        image.addView(UiKit.label(this, getString(R.string.exposure)), topMargin(14));
        double expFb;
        // A missing or unparsable fallback scale becomes 0.0.
        try {
            String v = ConfigToml.get(this, "l4d1_exposure_fallback_scale");
            expFb = v != null ? Double.parseDouble(v.trim()) : 0.0;
        } catch (NumberFormatException e) {
            expFb = 0.0;
        }
        boolean expFixed = ConfigToml.getBool(this, "l4d1_exposure_fixed", false);
        // With fixed exposure on, a scale above 0 and below 3.5 is Dark, above 5.0 is Bright, and
        // anything else, including 0.0 for an absent key, is the plain fixed preset. The writes
        // below use 2.5 and 6.5, which fall inside those bands.
        int expSel = !expFixed ? 0
                : (expFb > 0 && expFb < 3.5) ? 1 : (expFb > 5.0 ? 3 : 2);
        image.addView(UiKit.segmented(this, new String[]{getString(R.string.exposure_auto),
                getString(R.string.exposure_fixed_dark), getString(R.string.exposure_fixed),
                getString(R.string.exposure_fixed_bright)}, expSel, pick -> {
            if (pick == 0) {
                removeConfig("l4d1_exposure_fixed");
                removeConfig("l4d1_exposure_fallback_scale");
            } else {
                setConfig("l4d1_exposure_fixed", "true");
                if (pick == 2) removeConfig("l4d1_exposure_fallback_scale");
                else setConfig("l4d1_exposure_fallback_scale", pick == 1 ? "2.5" : "6.5");
            }
        }), topMargin(6));
        image.addView(body(R.string.exposure_hint), topMargin(4));

        // the full settings list
        TextView allSettings = button(R.string.more_options);
        allSettings.setOnClickListener(v -> startActivity(new Intent(this, AllSettingsActivity.class)));
        image.addView(allSettings);

        LinearLayout audio = addCard(R.string.card_audio);
        Switch mute = UiKit.switchRow(this, getString(R.string.mute), ConfigToml.getBool(this, "audio_mute", false));
        mute.setOnCheckedChangeListener((b, v) -> setConfig("audio_mute", v ? "true" : "false"));
        audio.addView(mute);

        // The driver card is placed between the audio and performance cards.
        buildDriverCard();

        // graphics profile: one tap writes a set of config keys (see applyGraphicsProfile)
        LinearLayout gfx = addCard(R.string.card_performance);
        gfx.addView(UiKit.label(this, getString(R.string.gfx_profile)));
        // The highlighted segment is worked out from the stored keys by currentGraphicsProfile, so
        // values set elsewhere show as the profile they match.
        gfx.addView(UiKit.segmented(this, new String[]{
                        getString(R.string.gfx_max), getString(R.string.gfx_balanced), getString(R.string.gfx_performance),
                        getString(R.string.gfx_max_performance), getString(R.string.gfx_minimum)},
                currentGraphicsProfile(), this::applyGraphicsProfile), topMargin(6));
        gfx.addView(body(R.string.gfx_profile_hint), topMargin(4));
        // bloom / motion blur, off unless enabled
        Switch blurSw = UiKit.switchRow(this, getString(R.string.bloom_motion_blur),
                ConfigToml.getBool(this, "l4d1_bloom_motion_blur", false));
        // Turning it off removes the key instead of writing false.
        blurSw.setOnCheckedChangeListener((b, v) -> {
            if (v) setConfig("l4d1_bloom_motion_blur", "true");
            else removeConfig("l4d1_bloom_motion_blur");
        });
        gfx.addView(blurSw, topMargin(10));
        // shadows: Off / Auto / On
        gfx.addView(UiKit.label(this, getString(R.string.shadows)), topMargin(10));
        // l4d1_shadows false gives Off; otherwise l4d1_shadows_auto chooses Auto, and false there
        // gives On. Both keys count as true when unset.
        int shadowMode = !ConfigToml.getBool(this, "l4d1_shadows", true) ? 0
                : ConfigToml.getBool(this, "l4d1_shadows_auto", true) ? 1 : 2;
        gfx.addView(UiKit.segmented(this, new String[]{getString(R.string.off),
                getString(R.string.shadows_auto), getString(R.string.on)}, shadowMode, pick -> {
            // Off writes shadows false and clears auto; Auto clears both keys; On clears shadows
            // and writes auto false.
            if (pick == 0) { setConfig("l4d1_shadows", "false"); removeConfig("l4d1_shadows_auto"); }
            else {
                removeConfig("l4d1_shadows");
                if (pick == 1) removeConfig("l4d1_shadows_auto"); else setConfig("l4d1_shadows_auto", "false");
            } }), topMargin(6));
        gfx.addView(body(R.string.shadows_hint), topMargin(4));
        gfx.addView(UiKit.label(this, getString(R.string.cpu_boost)), topMargin(14));
        // The segment index is stored as the boost level as is.
        gfx.addView(UiKit.segmented(this,
                new String[]{getString(R.string.boost_battery), getString(R.string.boost_steady), getString(R.string.boost_max)},
                power.boost, pick -> { power.boost = pick; power.save(this); }), topMargin(6));
        gfx.addView(body(R.string.cpu_boost_hint), topMargin(4));

        // in-game performance overlay
        gfx.addView(UiKit.label(this, getString(R.string.overlay_label)), topMargin(14));
        gfx.addView(UiKit.segmented(this,
                new String[]{getString(R.string.overlay_off), getString(R.string.overlay_fps), getString(R.string.overlay_detailed)},
                power.overlay, pick -> { power.overlay = pick; power.save(this); }), topMargin(6));

        Switch sync = UiKit.switchRow(this, getString(R.string.sync_display), power.syncDisplay);
        sync.setOnCheckedChangeListener((b, v) -> { power.syncDisplay = v; power.save(this); });
        gfx.addView(sync, topMargin(8));
        gfx.addView(body(R.string.sync_display_hint));

        LinearLayout powerCard = addCard(R.string.card_power);
        Switch cap = UiKit.switchRow(this, getString(R.string.cap60), power.cap60Hz);
        cap.setOnCheckedChangeListener((b, v) -> { power.cap60Hz = v; power.save(this); });
        powerCard.addView(cap);
        Switch sustained = UiKit.switchRow(this, getString(R.string.sustained), power.sustained);
        sustained.setOnCheckedChangeListener((b, v) -> { power.sustained = v; power.save(this); });
        powerCard.addView(sustained);

        Switch cpuDiag = UiKit.switchRow(this, getString(R.string.cpu_diag), power.cpuDiagnostics);
        cpuDiag.setOnCheckedChangeListener((b, v) -> { power.cpuDiagnostics = v; power.save(this); });
        powerCard.addView(cpuDiag);

        // benchmark, started after a confirmation
        LinearLayout benchCard = addCard(R.string.card_benchmark);
        benchCard.addView(body(R.string.benchmark_text));
        TextView benchBtn = button(R.string.btn_benchmark);
        // The benchmark starts only from the dialog's positive button; the message includes
        // Benchmark.experimentLabel.
        benchBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.card_benchmark)
                .setMessage(getString(R.string.benchmark_confirm, Benchmark.experimentLabel(this)))
                .setPositiveButton(R.string.btn_benchmark, (d, w) -> Benchmark.start(this))
                .setNegativeButton(android.R.string.cancel, null)
                .show());
        benchCard.addView(benchBtn);
    }

    // ---------- GPU safety & driver selection ----------
    // Keys that compatibility mode turns off.
    static final String[] COMPAT_KEYS = {"gpu_pixel_shader_contraction", "vulkan_dynamic_rendering", "vulkan_compute_presentation",
            "gpu_direct_resolve_to_texture", "gpu_direct_resolve_texture_only", "gpu_spirv_implicit_lod_bias",
            "gpu_spirv_specialize_texture_state", "vulkan_shared_memory_device_address", "gpu_spirv_ieee_multiply",
            "gpu_spirv_specialize_output_state", "gpu_direct_resolve_depth_to_texture", "gpu_spirv_specialize_vfetch_endian",
            "gpu_spirv_specialize_vertex_index_endian"};

    // 0 Max / 1 Balanced / 2 Performance / 3 Max performance / 4 Minimum, derived from the config.
    private int currentGraphicsProfile() {
        // The most aggressive setting is checked first: effects 3 or more gives Minimum, 2 gives
        // Max performance, 1 gives Performance. With effects 0, a shading rate of 4 or more gives
        // Max performance and 2 or 3 gives Performance. Only then does anisotropic 5 mean Max;
        // anything else is Balanced. Example: effects 0 with rate 2 reads as Performance even when
        // anisotropic is 5.
        int e = ConfigToml.getInt(this, "l4d1_effects", 0);
        if (e >= 3) return 4;
        if (e >= 2) return 3;
        if (e == 1) return 2;
        int r = ConfigToml.getInt(this, "gpu_scene_shading_rate", 1);
        if (r >= 4) return 3;
        if (r >= 2) return 2;
        if (ConfigToml.getInt(this, "anisotropic_override", -1) == 5) return 0;
        return 1;
    }

    private void applyGraphicsProfile(int profile) {
        // Both keys are cleared first so switching profiles never leaves one set from the previous
        // profile.
        removeConfig("gpu_force_msaa_off");
        removeConfig("l4d1_effects"); // each profile sets its own effects level
        if (profile == 0) {
            // Max: anisotropic override 5, pixel shader contraction off.
            setConfig("anisotropic_override", "5");
            setConfig("gpu_pixel_shader_contraction", "false");
            removeConfig("gpu_scene_shading_rate");
        } else if (profile == 2) {
            // Performance: shading rate 2, effects level 1.
            setConfig("anisotropic_override", "0");
            removeConfig("gpu_pixel_shader_contraction");
            setConfig("gpu_scene_shading_rate", "2");
            setConfig("l4d1_effects", "1");
        } else if (profile == 3 || profile == 4) {
            // Max performance / Minimum: shading rate 4, effects level 2 or 3;
            // Minimum also turns shadows off.
            setConfig("anisotropic_override", "0");
            removeConfig("gpu_pixel_shader_contraction");
            setConfig("gpu_scene_shading_rate", "4");
            setConfig("l4d1_effects", profile == 3 ? "2" : "3");
            if (profile == 4) {
                // Only Minimum writes shadows off, and switching away leaves that key as it is.
                // The tab redraw is posted, so it runs after this pick handler returns.
                setConfig("l4d1_shadows", "false");
                // repaint the tab so the shadows picker shows the new state
                ui.post(() -> selectTab(currentTab));
            }
        } else {
            // Balanced: default filtering and shading rate.
            setConfig("anisotropic_override", "-1");
            // Balanced writes anisotropic -1, the same value currentGraphicsProfile assumes when
            // the key is unset.
            removeConfig("gpu_pixel_shader_contraction");
            removeConfig("gpu_scene_shading_rate");
        }
    }

    /** Compatibility mode: turns off the render features in COMPAT_KEYS; turning it off
     *  removes them again and restores the edition's defaults. */
    private void applyCompatibilityMode(boolean on) {
        // Turning on writes every key false and drops the shading rate. Turning off removes every
        // key, then applyFastPathDefaults writes the edition's values back, and the isMali edition
        // forces dynamic rendering off again after that. The redraw is posted so the switches show
        // the new state.
        for (String key : COMPAT_KEYS) {
            if (on) {
                setConfig(key, "false");
            } else {
                removeConfig(key);
            }
        }
        if (on) removeConfig("gpu_scene_shading_rate");
        else { Edition.applyFastPathDefaults(this); // restore the per-edition defaults
            // Mali keeps dynamic rendering off
            if (Edition.isMali(this)) setConfig("vulkan_dynamic_rendering", "false"); }
        ui.post(() -> selectTab(currentTab));
    }

    /** Removes a config key; failures are logged. */
    private void removeConfig(String key) {
        // Unlike setConfig, a failure here is only logged and no dialog is shown.
        try {
            ConfigToml.remove(this, key);
        } catch (Exception e) {
            CrashLog.write(this, "config-remove", e);
        }
    }

    private void buildDriverCard() {
        LinearLayout card = addCard(R.string.card_driver);
        card.addView(UiKit.body(this, getString(R.string.gpu_label, GpuInfo.renderer(this))));
        // When GpuInfo.isAdreno is false, the card gets one explanatory line and no driver list.
        if (!GpuInfo.isAdreno(this)) {
            card.addView(body(R.string.driver_non_adreno), topMargin(6));
            return;
        }
        card.addView(body(R.string.driver_intro), topMargin(6));
        List<DriverManager.Driver> available = DriverManager.installed(this);
        String selectedId = DriverManager.selectedId(this);
        // row 0 = stock system driver, then one row per installed driver
        String[] rows = new String[available.size() + 1];
        // Row 0 stands for the system driver and selects null; row i+1 maps to available.get(i).
        // selected stays 0 when the stored ID is null or matches no installed driver.
        rows[0] = getString(R.string.driver_system);
        int selected = 0;
        for (int i = 0; i < available.size(); i++) {
            DriverManager.Driver d = available.get(i);
            rows[i + 1] = d.name + " " + d.version;
            if (d.id.equals(selectedId)) selected = i + 1;
        }
        for (int i = 0; i < rows.length; i++) {
            final boolean current = i == selected;
            final int index = i;
            // A filled dot marks the current row and hollow dots the rest; a click redraws the
            // whole list through selectTab(2) rather than updating markers in place.
            TextView radio = UiKit.secondaryButton(this, (current ? "●  " : "○  ") + rows[i]);
            radio.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            radio.setTextColor(current ? 0xFFD8C76C : 0xFFEDEADC);
            radio.setOnClickListener(v -> {
                DriverManager.select(this, index == 0 ? null : available.get(index - 1).id);
                selectTab(2); // re-render the radio list
            });
            radio.setOnLongClickListener(v -> {
                // Returning false leaves the long press unhandled for row 0, so the system driver
                // offers no remove dialog.
                if (index == 0) return false;
                DriverManager.Driver driver = available.get(index - 1);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.driver_remove_title, driver.name))
                        .setMessage(driver.description)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.remove, (d, w) -> {
                            DriverManager.remove(this, driver);
                            selectTab(2);
                        })
                        .show();
                return true;
            });
            card.addView(radio);
        }
        TextView install = button(R.string.driver_install);
        install.setOnClickListener(v -> pick(REQ_DRIVER));
        card.addView(install);
        card.addView(body(R.string.driver_hint), topMargin(6));
    }

    /**
     * Catches any Throwable, logs it and shows the message in a dialog.
     */
    private void setConfig(String key, String value) {
        try {
            ConfigToml.set(this, key, value);
        } catch (Throwable t) {
            CrashLog.write(this, "config-set", t);
            showError(t);
        }
    }

    // ---------- Advanced ----------
    private void buildAdvancedTab() {
        LinearLayout all = addCard(R.string.card_all_settings);
        all.addView(body(R.string.all_settings_text));
        TextView openAll = button(R.string.open_all_settings);
        openAll.setOnClickListener(v -> startActivity(new Intent(this, AllSettingsActivity.class)));
        all.addView(openAll);

        // raw config file editor and settings import
        LinearLayout file = addCard(R.string.card_config_file);
        file.addView(body(R.string.config_file_text));
        TextView editor = button(R.string.text_editor);
        editor.setOnClickListener(v -> startActivity(new Intent(this, SettingsEditorActivity.class)));
        file.addView(editor);
        TextView importSettings = button(R.string.import_settings);
        importSettings.setOnClickListener(v -> pick(REQ_SETTINGS));
        file.addView(importSettings);

        // compatibility mode asks for confirmation before turning on
        LinearLayout compat = addCard(R.string.card_compat);
        // The switch starts from Edition.isCompatibilityMode, not from the individual key values.
        Switch compatSwitch = UiKit.switchRow(this, getString(R.string.compat_mode), Edition.isCompatibilityMode(this));
        compatSwitch.setOnCheckedChangeListener((b, v) -> {
            // Turning the mode off applies at once. Turning it on needs confirmation, and
            // dismissing the dialog either way unchecks the switch, which leaves a mode that
            // never came on untouched.
            if (!v) { if (Edition.isCompatibilityMode(this)) applyCompatibilityMode(false); return; }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.compat_confirm_title)
                    .setMessage(R.string.compat_confirm_text)
                    .setPositiveButton(R.string.compat_confirm_yes, (d, w) -> applyCompatibilityMode(true))
                    .setNegativeButton(android.R.string.cancel, (d, w) -> b.setChecked(false))
                    .setOnCancelListener(d -> b.setChecked(false))
                    .show();
        });
        compat.addView(compatSwitch);
        compat.addView(UiKit.body(this, getString(R.string.compat_mode_text)));

        compat.addView(body(R.string.compat_text), topMargin(10));
        // Both switches count as on when their keys are unset.
        Switch dyn = UiKit.switchRow(this, getString(R.string.compat_dynamic_rendering), ConfigToml.getBool(this, "vulkan_dynamic_rendering", true));
        dyn.setOnCheckedChangeListener((b, v) -> setConfig("vulkan_dynamic_rendering", v ? "true" : "false"));
        compat.addView(dyn, topMargin(6));
        Switch asyncShaders = UiKit.switchRow(this, getString(R.string.compat_async_shaders), ConfigToml.getBool(this, "async_shader_compilation", true));
        asyncShaders.setOnCheckedChangeListener((b, v) -> setConfig("async_shader_compilation", v ? "true" : "false"));
        compat.addView(asyncShaders);

        LinearLayout saves = addCard(R.string.card_saves);
        saves.addView(body(R.string.saves_text));
        TextView backup = button(R.string.saves_backup);
        backup.setOnClickListener(v -> {
            // CREATE_DOCUMENT: the user picks where the dated zip is written
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            create.addCategory(Intent.CATEGORY_OPENABLE);
            create.setType("application/zip");
            // The suggested name carries today's date as yyyy-MM-dd, formatted with Locale.ROOT so
            // its digits stay ASCII whatever the app language.
            create.putExtra(Intent.EXTRA_TITLE, "l4d1_saves_" + new java.text.SimpleDateFormat(
                    "yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date()) + ".zip");
            startActivityForResult(create, REQ_BACKUP);
        });
        saves.addView(backup);
        TextView restore = button(R.string.saves_restore);
        restore.setOnClickListener(v -> pick(REQ_RESTORE));
        saves.addView(restore);

        LinearLayout logs = addCard(R.string.card_logs);
        logs.addView(UiKit.body(this, getString(R.string.logs_text_pkg, getPackageName())));
        // one-tap perf report, shared as text
        logs.addView(body(R.string.perf_report_text), topMargin(8));
        TextView perfShare = button(R.string.perf_report_share);
        // The report is built on the main thread at the moment of the tap.
        perfShare.setOnClickListener(v -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, PerfReport.build(this)),
                getString(R.string.perf_report_share))));
        logs.addView(perfShare);
        TextView export = button(R.string.export_logs);
        // The button is disabled while the zip is built so a second export cannot start, and it is
        // enabled again on the main thread whether or not the build worked. An exception leaves
        // zip null, which leads to the failure toast.
        export.setOnClickListener(v -> {
            export.setEnabled(false);
            new Thread(() -> {
                java.io.File zip = null;
                try {
                    zip = LogExport.build(this);
                } catch (Exception e) {
                    CrashLog.write(this, "log-export", e);
                }
                final java.io.File built = zip;
                ui.post(() -> {
                    export.setEnabled(true);
                    if (built == null) {
                        Toast.makeText(this, R.string.export_logs_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The zip is handed out as a content URI from LogShareProvider; ClipData plus
                    // the read flag carries the read permission to the chosen app.
                    Uri uri = LogShareProvider.uriFor(this, built);
                    // share the zip with ClipData and a read grant
                    Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_TEXT, LogExport.summary(this));
                    send.setClipData(android.content.ClipData.newRawUri(built.getName(), uri));
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, getString(R.string.export_logs)));
                });
            }, "log-export").start();
        });
        logs.addView(export, topMargin(8));

        LinearLayout data = addCard(R.string.card_data);
        TextView remove = button(R.string.remove_game);
        remove.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.remove_game_title)
                .setMessage(R.string.remove_game_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.remove, (d, w) -> {
                    // After deletion, art is prepared again and fonts are forgotten, so the
                    // launcher stops showing assets from the removed copy. Both run on the worker
                    // thread, with Play disabled until the screen is updated.
                    busy = true;
                    refreshArtAndState();
                    worker.execute(() -> {
                        // Deletion, art preparation and font reset run in that order on the
                        // worker, so GameArt.prepare already sees the game folder gone.
                        GameImporter.deleteRecursive(GameImporter.gameDir(this));
                        GameArt.prepare(this);
                        GameArt.forgetFonts();
                        ui.post(() -> {
                            // busy is cleared before the isDestroyed check so the flag never stays
                            // set, even when the screen has closed.
                            busy = false;
                            if (isDestroyed()) return;
                            loadArt();
                            refreshArtAndState();
                            // Returns to the Advanced tab, where the remove button was.
                            selectTab(TAB_ADVANCED);
                        });
                    });
                })
                .show());
        data.addView(remove);
    }

    // ---------- About ----------
    private void buildAboutTab() {
        LinearLayout override = addCard(R.string.card_language);
        String ov = L10n.get(this);
        // Maps the stored code to a segment: en 1, pt 2, es 3; anything else, including no code at
        // all, selects System (0).
        int ovSel = "en".equals(ov) ? 1 : "pt".equals(ov) ? 2 : "es".equals(ov) ? 3 : 0;
        override.addView(UiKit.segmented(this,
                new String[]{getString(R.string.lang_system), getString(R.string.lang_en),
                        getString(R.string.lang_pt), getString(R.string.lang_es)}, ovSel,
                pick -> {
                    // System writes an empty code. A write happens only on a real change, and
                    // currentTab is pinned to About first so any later onSaveInstanceState stores
                    // this tab.
                    String want = pick == 1 ? "en" : pick == 2 ? "pt" : pick == 3 ? "es" : "";
                    if (!want.equals(L10n.get(this))) {
                        currentTab = TAB_ABOUT;
                        L10n.set(this, want);
                    }
                }));

        LinearLayout about = addCard(R.string.card_about_port);
        about.addView(body(R.string.about_text));

        LinearLayout credits = addCard(R.string.card_credits);
        credits.addView(body(R.string.credits_text));

        String ver = "?";
        try {
            // Any failure reading versionName leaves "?" in the version line.
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable ignored) {}
        about.addView(UiKit.body(this, getString(R.string.app_version, ver)), topMargin(8));
    }

    // ---------- helpers ----------
    private LinearLayout.LayoutParams topMargin(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full-width, wrap-height params with the margin converted from dp; a new object each
        // call, so one is never shared between views.
        lp.topMargin = UiKit.dp(this, dp);
        return lp;
    }

    /**
     * Callback for slider values, already converted to the slider's integer units.
     */
    private interface IntSetter { void set(int v); }

    /**
     * Only changes made by the user are forwarded, so setting the start value in UiKit.slider does
     * not trigger a save.
     */
    private SeekBar slider(int min, int max, int value, IntSetter setter) {
        SeekBar bar = UiKit.slider(this, min, max, value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                if (user) setter.set(p);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        return bar;
    }

    /** Names of the connected physical gamepads. */
    private static List<String> physicalGamepads() {
        return Gamepads.connectedNames();
    }

    // ---------- import (folder tree · ISO) ----------
    private void showImportDialog() {
        // story videos toggle, with their size
        LinearLayout form = new LinearLayout(this);
        // The video switch starts from the stored choice, and its hint shows the story videos'
        // size via Formatter.
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.dp(this, 20);
        form.setPadding(pad, UiKit.dp(this, 4), pad, 0);
        Switch videos = UiKit.switchRow(this, getString(R.string.import_story_videos),
                GameImporter.wantStoryVideos(this));
        form.addView(videos);
        form.addView(UiKit.body(this, getString(R.string.import_story_videos_hint,
                android.text.format.Formatter.formatShortFileSize(this,
                        GameImporter.storyVideoBytes(this)))));
        TextView iso = button(R.string.import_from_iso);
        TextView folder = button(R.string.import_from_folder);
        form.addView(iso, topMargin(14));
        form.addView(folder);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.import_choose)
                .setView(form)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // the switch is read when a source is picked
        View.OnClickListener go = clicked -> {
            // The switch is read at click time and stored before the picker opens; runImport reads
            // it back through wantStoryVideos.
            GameImporter.setWantStoryVideos(this, videos.isChecked());
            dialog.dismiss();
            // The clicked view picks the request code: the ISO button gives REQ_ISO, the folder
            // button REQ_PACKAGE.
            pick(clicked == iso ? REQ_ISO : REQ_PACKAGE);
        };
        iso.setOnClickListener(go);
        folder.setOnClickListener(go);
    }

    private void pick(int req) {
        // Folder imports use the tree picker; every other request (ISO, driver, settings, restore)
        // opens one document of any MIME type.
        if (req == REQ_PACKAGE) {
            // folder tree picker
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), req);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, req);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled before the getData check because a multi-select result may carry only ClipData,
        // with getData null.
        if (requestCode == REQ_DLC && resultCode == RESULT_OK && data != null) {
            installDlcs(data);
            return;
        }
        // For every other request, a cancelled picker or an empty result ends here.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQ_PACKAGE || requestCode == REQ_ISO) {
            // Switches to Home first so the progress controls exist; runImport selects Home again
            // as well.
            selectTab(0);
            runImport(uri, requestCode == REQ_ISO);
        } else if (requestCode == REQ_DRIVER) {
            try {
                DriverManager.Driver installed = DriverManager.install(this, uri);
                // Install, select and the confirmation run on the main thread; any Throwable is
                // logged and shown.
                DriverManager.select(this, installed.id); // installing selects it
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.driver_installed, installed.name + " " + installed.version))
                        .setPositiveButton(R.string.ok, null)
                        .show();
                selectTab(2);
            } catch (Throwable t) {
                CrashLog.write(this, "driver-install", t);
                showError(t);
            }
        } else if (requestCode == REQ_BACKUP || requestCode == REQ_RESTORE) {
            // backup/restore I/O runs on the worker thread; restore asks first
            boolean backup = requestCode == REQ_BACKUP;
            // The submission is wrapped so backup can run it at once and restore only after
            // confirmation; both share the same result dialog and error path, posted back to the
            // main thread.
            Runnable work = () -> worker.execute(() -> {
                try {
                    if (backup) SaveBackup.export(this, uri);
                    else SaveBackup.restore(this, uri);
                    ui.post(() -> new AlertDialog.Builder(this)
                            .setMessage(backup ? R.string.saves_backup_done : R.string.saves_restore_done)
                            .setPositiveButton(R.string.ok, null).show());
                } catch (Throwable t) {
                    CrashLog.write(this, backup ? "backup" : "restore", t);
                    ui.post(() -> showError(t));
                }
            });
            if (backup) {
                work.run();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.saves_restore)
                        .setMessage(R.string.saves_restore_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.saves_restore, (d, w) -> work.run())
                        .show();
            }
        } else if (requestCode == REQ_SETTINGS) {
            try {
                GameImporter.importSettings(this, uri);
                new AlertDialog.Builder(this)
                        .setMessage(R.string.settings_imported)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                // Redraws the current tab so its controls show the imported values.
                selectTab(currentTab);
            } catch (Throwable t) {
                CrashLog.write(this, "settings", t);
                showError(t);
            }
        }
    }

    /** Queues the picked DLC files and reports which were queued and which failed. */
    private void installDlcs(Intent data) {
        // ClipData takes precedence when present; otherwise the single getData URI is used. Each
        // URI is queued on its own, so one failure does not stop the rest.
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        StringBuilder names = new StringBuilder();
        StringBuilder failures = new StringBuilder();
        for (Uri uri : uris) {
            try {
                // The string returned by DlcManager.queue is listed as the queued entry.
                names.append("• " + DlcManager.queue(this, uri)).append('\n');
            } catch (Throwable t) {
                CrashLog.write(this, "dlc-queue", t);
                failures.append("• ").append(t.getMessage()).append('\n');
            }
        }
        // Queued entries come first and failures follow after a blank line; trim drops the
        // trailing newline. With no URIs at all, the dialog shows an empty message.
        StringBuilder message = new StringBuilder();
        if (names.length() > 0) {
            message.append(getString(R.string.dlc_ready)).append('\n').append(names);
        }
        if (failures.length() > 0) {
            if (message.length() > 0) message.append('\n');
            message.append(getString(R.string.dlc_failed)).append('\n').append(failures);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.card_dlc)
                .setMessage(message.toString().trim())
                .setPositiveButton(R.string.ok, null)
                .show();
        selectTab(0);
    }

    /**
     * busy is set and the screen refreshed before the work is submitted, so Play and the import
     * button turn off at once. Progress callbacks arrive on the worker and are posted to the main
     * thread.
     */
    private void runImport(Uri src, boolean iso) {
        busy = true;
        refreshArtAndState();
        selectTab(0);
        setImportStatus(getString(iso ? R.string.reading_iso : R.string.reading_package), 0, 1, true);
        // Read once on the main thread and captured, so flipping the switch during an import does
        // not affect it.
        boolean withVideos = GameImporter.wantStoryVideos(this);
        worker.execute(() -> {
            try {
                GameImporter.Progress progress = (done, total, file) ->
                        ui.post(() -> setImportStatus(
                                getString(R.string.extracting, done, total, file), done, total, true));
                GameImporter.Result result = iso
                        ? GameImporter.importIso(this, src, withVideos, progress)
                        : GameImporter.importFolder(this, src, withVideos, progress);
                // Art is prepared on the worker after a successful import, so loadArt on the main
                // thread finds it ready.
                GameArt.prepare(this);
                ui.post(() -> {
                    busy = false;
                    // Fonts are forgotten before loadArt, the same order the removal path uses.
                    GameArt.forgetFonts();
                    loadArt();
                    startAmbientAnimations();
                    refreshArtAndState();
                    selectTab(0);
                    // The final status shows the importer's message with the progress bar hidden.
                    setImportStatus(result.message, 1, 1, false);
                });
            } catch (Throwable t) {
                CrashLog.write(this, "import", t);
                ui.post(() -> {
                    // On failure busy is cleared and Home redrawn before the error dialog, so the
                    // controls are usable again.
                    busy = false;
                    refreshArtAndState();
                    selectTab(0);
                    showError(t);
                });
            }
        });
    }

    /**
     * max is raised to at least 1, so the first call (0 of 1) and a progress callback with total 0
     * never set a zero maximum.
     */
    private void setImportStatus(String message, int progress, int max, boolean busyProgress) {
        if (importStatus != null) importStatus.setText(message);
        if (importProgress != null) {
            importProgress.setVisibility(busyProgress ? View.VISIBLE : View.GONE);
            importProgress.setMax(Math.max(max, 1));
            importProgress.setProgress(progress);
        }
    }

    /**
     * When no app can open the link, the URL is shown in a dialog instead.
     */
    private void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            new AlertDialog.Builder(this)
                    .setMessage(url)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Falls back to toString when the throwable has no message, so the dialog always has text.
     */
    private void showError(Throwable t) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setMessage(t.getMessage() != null ? t.getMessage() : t.toString())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Interrupts the running worker task and discards queued ones before the activity is torn
        // down.
        worker.shutdownNow();
        super.onDestroy();
    }
}
