package com.elvodor.l4d1;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/**
 * The game screen: runs the native game through SDL and layers the touch
 * controls, the menu, the boot hint and the performance overlay on top.
 * Lifecycle and device state are pushed into native code through
 * NativeBridge.
 */
public class GameActivity extends SDLActivity implements GameMenu.Host {
  private TextView overlayText;
  private TextView bootHint;
  private TouchControlsView touchView;
  private GameMenu menu;
  private TextView menuButton;

  private boolean nativeReady;
  private PowerSettings power;
  private PerfBoost boost;
  private CpuMonitor cpuMonitor;
  private ControlsConfig controls;
  // Whether the virtual pad is currently reported to native code as
  // connected, see updateTouchVisibility.
  private boolean padAttached;
  private boolean touchRequested;
  private InputManager inputManager;

  private final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {
    @Override public void onInputDeviceAdded(int deviceId) { updateTouchVisibility(); }
    @Override public void onInputDeviceRemoved(int deviceId) { updateTouchVisibility(); }
    @Override public void onInputDeviceChanged(int deviceId) { updateTouchVisibility(); }
  };

  private final FrameLoop frameLoop = new FrameLoop();

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(L10n.wrap(base));
  }

  @Override
  protected String[] getLibraries() {
    // SDL loads these in the order listed.
    return new String[] {
        "c++_shared", "rexruntime", "main"
    };
  }

  // Always landscape, whatever orientation is requested.
  @Override
  public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    // The requested size, resizability and hint are ignored.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }

  @Override
  protected String getMainFunction() {
    return "main";
  }

  @Override
  protected String[] getArguments() {
    List<String> args = new ArrayList<>(Arrays.asList(
        "--game_data_root=" + GameImporter.gameDir(this).getAbsolutePath(),
        "--user_data_root=" + GameImporter.userDir(this).getAbsolutePath(),
        "--gpu_plugin=xenos",
        "--log_file=" + LaunchReport.gameLog(this).getAbsolutePath(),
        "--log_flush_interval=1"
    ));

    // Periodic diagnostics, unless the config sets them itself.
    if (ConfigToml.get(this, "guest_fps_log_seconds") == null)
      args.add("--guest_fps_log_seconds=5");
    if (ConfigToml.get(this, "memory_log_seconds") == null)
      args.add("--memory_log_seconds=15");
    if (ConfigToml.get(this, "thread_dump_interval_seconds") == null)
      args.add("--thread_dump_interval_seconds=60");

    final String benchPass = getIntent() != null
        ? getIntent().getStringExtra(Benchmark.EXTRA_PASS) : null;
    // 30 fps by default, except for benchmark passes and when the config sets a rate.
    if (ConfigToml.get(this, "l4d1_fps") == null && benchPass == null) {
      args.add("--l4d1_fps=30");
    }

    // Language from the Android locale, unless the config decides already.
    // 0 means no matching language: pass nothing.
    if (ConfigToml.get(this, "user_language") == null) {
      int lang = GameLanguage.autoLanguage(this);
      if (lang != 0) {
        args.add("--user_language=" + lang);
      }
    }

    PowerSettings ps = PowerSettings.load(this);
    // An explicit video mode, skipped when the config sets a resolution
    // scale above 1.
    if (ps.resolution != PowerSettings.RES_720
        && ConfigToml.getInt(this, "resolution_scale", 1) <= 1) {
      int[] mode = ps.videoMode();
      args.add("--video_mode_width=" + mode[0]);
      args.add("--video_mode_height=" + mode[1]);
    }

    // Memory/GPU defaults; each defers to an explicit config value.
    if (ConfigToml.get(this, "gpu_texture_half_resolution") == null
        && isLowMemoryDevice(this)) {
      args.add("--gpu_texture_half_resolution=true");
    }
    if (ConfigToml.get(this, "gpu_discard_overwritten_depth_load") == null
        && GpuInfo.isMali(this)) {
      args.add("--gpu_discard_overwritten_depth_load=true");
    }
    // No pipeline-storage preload on low-RAM devices.
    if (ConfigToml.get(this, "vulkan_pipeline_storage_preload") == null
        && isLowMemoryDevice(this)) {
      args.add("--vulkan_pipeline_storage_preload=false");
    }
    GpuSafety.addArguments(this, args);
    PipelineSeed.addArguments(this, ps, args);
    int[] limits = textureCacheLimitsMb(this);
    // Both limits must be absent from the config; setting either one leaves both at their
    // defaults.
    if (limits != null
        && ConfigToml.get(this, "texture_cache_memory_limit_soft") == null
        && ConfigToml.get(this, "texture_cache_memory_limit_hard") == null) {
      args.add("--texture_cache_memory_limit_soft=" + limits[0]);
      args.add("--texture_cache_memory_limit_hard=" + limits[1]);
    }

    // Diagnostics setting: frame stats always, pass timing only where it
    // is considered safe and not set by the config.
    if (ps.cpuDiagnostics && benchPass == null) {
      args.add("--gpu_frame_stats=true");
      if (ConfigToml.get(this, "gpu_pass_timing") == null
          && !GpuInfo.isMaliBifrost(this)
          && GpuSafety.level(this) == 0) {
        args.add("--gpu_pass_timing=60");
        args.add("--gpu_pass_timing_every=20");
      }
    }

    // Custom driver selection, Adreno only.
    DriverManager.Driver drv =
        GpuInfo.isAdreno(this) ? DriverManager.selected(this) : null;
    if (drv != null) {
      // Directory arguments end with a slash.
      args.add("--gpu_driver_dir=" + drv.dir.getAbsolutePath() + "/");
      args.add("--gpu_driver_lib=" + drv.libraryName);
      args.add("--gpu_hook_lib_dir=" + getApplicationInfo().nativeLibraryDir + "/");
      String turnip = BundledDrivers.turnipDebugFor(drv.id);
      if (turnip != null && ConfigToml.get(this, "gpu_turnip_debug") == null) {
        args.add("--gpu_turnip_debug=" + turnip);
      }
    }

    if (benchPass != null) {
      Benchmark.addArguments(this, benchPass, args);
    }

    return args.toArray(new String[0]);
  }

  // True when total RAM is at most 4.5 GiB.
  static boolean isLowMemoryDevice(Context context) {
    ActivityManager am =
        (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
    if (am == null) return false;
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    // 4831838208 bytes is 4.5 × 1024³, so devices reporting exactly 4.5 GiB count as low memory.
    return mi.totalMem <= 4831838208L;
  }

  // [soft, hard] MB texture cache limits by total RAM; null from 7 GiB up,
  // leaving the defaults.
  static int[] textureCacheLimitsMb(Context context) {
    ActivityManager am =
        (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
    if (am == null) return null;
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    // Bytes to MB. Example: a 6 GiB device reporting about 5800 MB falls in the 5–7 GiB band and
    // gets 256/512.
    long ramMb = mi.totalMem >> 20;
    if (ramMb < 5 * 1024) {
      return new int[] { 160, 320 };
    }
    if (ramMb < 7 * 1024) {
      return new int[] { 256, 512 };
    }
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Installed before super.onCreate so crashes during SDL setup are
    // caught as well.
    CrashLog.install(this);
    super.onCreate(savedInstanceState);
    // Keep the screen on while the game runs.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Draw into the display cutout area too.
    final WindowManager.LayoutParams params = getWindow().getAttributes();
    params.layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    getWindow().setAttributes(params);

    hideSystemBars();
    // Hide the bars again whenever they come back.
    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
        visibility -> {
          if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            hideSystemBars();
          }
        });

    power = PowerSettings.load(this);
    applyPowerSettings();

    // When this returns early, nativeReady stays false and touchView, menu and boost stay null.
    // Every later path checks one of these before use.
    if (mBrokenLibraries || mLayout == null) {
      return;
    }
    nativeReady = true;
    LaunchReport.markStarted(this);
    controls = ControlsConfig.load(this);
    touchView = new TouchControlsView(this, controls, false);
    touchView.setListener(new TouchControlsView.Listener() {
      @Override
      public void onState(int buttons, float lx, float ly, float rx, float ry,
          float lt, float rt) {
        // While the pad is reported as disconnected, touch state is dropped instead of being sent.
        if (padAttached) {
          NativeBridge.setVirtualPadState(buttons, lx, ly, rx, ry, lt, rt);
        }
      }

      @Override
      public void onOverlayKey(int key) {
        // Key 0 opens the menu; the others go to native code.
        if (key == 0) {
          openMenu();
          return;
        }
        NativeBridge.pressOverlayKey(key);
      }
    });
    mLayout.addView(touchView, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    addOverlayText();
    addBootHint();
    addMenuButton();
    menu = new GameMenu(this, mLayout, this);

    // Benchmark passes target 60 fps, otherwise the configured rate.
    boost = PerfBoost.start(this, power.boost,
        getIntent() != null && getIntent().getStringExtra(Benchmark.EXTRA_PASS) != null ? 60
            : ConfigToml.getInt(this, "l4d1_fps", 30));
    // Android 13+ back navigation; older systems use onBackPressed below.
    if (Build.VERSION.SDK_INT >= 33) {
      // onBack uses menu without a null check. That holds because the callback is registered only
      // after menu is set.
      registerBackCallback();
    }

    inputManager = (InputManager) getSystemService(INPUT_SERVICE);
    // With a null handler, the callbacks run on this thread's looper, the main thread, like the
    // other callers of updateTouchVisibility.
    inputManager.registerInputDeviceListener(deviceListener, null);
    // Initial sync. Later updates come from the device listener and from input dispatch.
    updateTouchVisibility();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (nativeReady) {
      frameLoop.start();
      NativeBridge.setAppVisible(true);
      sendDeviceStatus();
    }
  }

  @Override
  protected void onPause() {
    if (nativeReady) {
      NativeBridge.setAppVisible(false);
    }
    // Called outside the nativeReady check, since stop does nothing when the loop is not running.
    frameLoop.stop();
    if (touchView != null) {
      // Touches that ended while the activity was away would otherwise stay pressed.
      touchView.releaseAll();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (nativeReady) {
      NativeBridge.setAppVisible(true);
    }
    frameLoop.stop();
    if (boost != null) boost.close();
    if (cpuMonitor != null) cpuMonitor.interrupt();
    if (inputManager != null) {
      inputManager.unregisterInputDeviceListener(deviceListener);
    }
    super.onDestroy();
  }

  /**
   * Sends battery level, charging state, battery temperature and the
   * thermal status to native code, read from the sticky battery broadcast.
   */
  private void sendDeviceStatus() {
    Intent battery = registerReceiver(null, new IntentFilter(
        Intent.ACTION_BATTERY_CHANGED));
    int percent = -1;
    boolean charging = false;
    int temperatureC = -1;
    if (battery != null) {
      int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      // A missing scale counts as 100.
      int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
      if (level >= 0 && scale > 0) {
        // Integer percentage. Example: level 37 of scale 50 gives 74.
        percent = level * 100 / scale;
      }
      temperatureC = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
      charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
    // -1 is sent when the power service is unavailable.
    int thermal = -1;
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm != null) {
      thermal = pm.getCurrentThermalStatus();
    }
    NativeBridge.setDeviceStatus(percent, charging, temperatureC, thermal);
  }

  /** This process's resident set in MB, or -1 when it can't be read
   * (field 2 of /proc/self/statm is the resident page count). */
  private static long residentMb() {
    try (FileInputStream in = new FileInputStream("/proc/self/statm")) {
      byte[] buf = new byte[128];
      int n = in.read(buf);
      String line = new String(buf, 0, Math.max(0, n), StandardCharsets.US_ASCII);
      // At end of stream n is -1, which gives an empty string. Too few fields then throws and the
      // result is -1. Example: 51200 resident pages × 4096 / 1 MiB = 200 MB.
      return Long.parseLong(line.trim().split(" ")[1]) * 4096 / (1024 * 1024);
    } catch (Throwable t) {
      return -1;
    }
  }

  private void addOverlayText() {
    overlayText = new TextView(this);
    overlayText.setTextColor(0xFFFFFFFF);
    overlayText.setTextSize(14);
    overlayText.setTypeface(UiKit.display(this));
    overlayText.setShadowLayer(4, 0, 2, 0xCC000000);
    int p = UiKit.dp(this, 10);
    overlayText.setPadding(p, p / 2, p, p);
    overlayText.setVisibility(power.overlay == PowerSettings.OVERLAY_OFF
        ? View.GONE : View.VISIBLE);
    mLayout.addView(overlayText, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  private void addBootHint() {
    // Shown from boot until the first presented frame.
    bootHint = new TextView(this);
    bootHint.setText(R.string.boot_hint);
    bootHint.setTextColor(0xCCFFFFFF);
    bootHint.setTextSize(15);
    bootHint.setGravity(Gravity.CENTER);
    int p = UiKit.dp(this, 24);
    bootHint.setPadding(p, p, p, p);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
    mLayout.addView(bootHint, lp);
  }

  private void addMenuButton() {
    // Small, faint menu button in the top-right corner, shown while the
    // touch controls are hidden.
    menuButton = new TextView(this);
    menuButton.setText("\u2630"); // ☰
    menuButton.setTextSize(20);
    menuButton.setTextColor(0xFFFFFFFF);
    menuButton.setGravity(Gravity.CENTER);
    menuButton.setAlpha(0.55f);
    menuButton.setBackground(UiKit.rounded(0x66000000, UiKit.dp(this, 12)));
    int size = UiKit.dp(this, 40);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    int m = UiKit.dp(this, 10);
    lp.topMargin = m;
    lp.rightMargin = m;
    menuButton.setOnClickListener(v -> openMenu());
    mLayout.addView(menuButton, lp);
  }

  /**
   * Opens the menu with the controls released first, so no input stays
   * held while the menu is up.
   */
  private void openMenu() {
    if (menu == null) {
      return;
    }
    if (touchView != null) {
      touchView.releaseAll();
      if (padAttached) {
        // Native code is also sent an all-released state, so nothing stays held on its side while
        // the menu is open.
        NativeBridge.setVirtualPadState(0, 0, 0, 0, 0, 0, 0);
      }
    }
    menu.show();
  }

  /** Back steps within an open menu; otherwise opens it. */
  private void onBack() {
    if (menu.isShowing()) {
      menu.back();
    } else {
      openMenu();
    }
  }

  private void registerBackCallback() {
    getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBack);
  }

  @Override
  public void onBackPressed() {
    // Without a menu, as after the early return in onCreate, back keeps its default behaviour.
    if (menu == null) {
      super.onBackPressed();
      return;
    }
    onBack();
  }

  @Override
  public void openRuntimeSettings() {
    NativeBridge.pressOverlayKey(0);
  }

  @Override
  public int overlayMode() {
    return power.overlay;
  }

  @Override
  public int cycleOverlay() {
    // Cycles 0 → 1 → 2 → 0. Mode 0 hides the text, 1 shows FPS only, and 2 adds frame time and the
    // system line.
    power.overlay = (power.overlay + 1) % 3;
    power.save(this);
    // Cleared so no stale text shows until the next half-second update.
    overlayText.setText("");
    overlayText.setVisibility(power.overlay == PowerSettings.OVERLAY_OFF
        ? View.GONE : View.VISIBLE);
    return power.overlay;
  }

  @Override
  public void quitGame() {
    finish();
    // End the process shortly after finishing the activity.
    new Handler(Looper.getMainLooper()).postDelayed(() -> System.exit(0), 400);
  }

  /**
   * Applies the activity-owned power settings: a 60 Hz display mode, the
   * sustained performance mode and the CPU monitor.
   */
  private void applyPowerSettings() {
    // The config rate defaults to 30, so an unset rate also selects 60 Hz. Example: with modes of
    // 60, 90 and 120 Hz at the current resolution, 60 is chosen.
    if (power.cap60Hz || ConfigToml.getInt(this, "l4d1_fps", 30) == 30) {
      Display display = getWindowManager().getDefaultDisplay();
      Display.Mode current = display.getMode();
      Display.Mode best = null;
      // Lowest refresh rate of at least 59 Hz at the current resolution.
      for (Display.Mode m : display.getSupportedModes()) {
        if (m.getPhysicalWidth() == current.getPhysicalWidth()
            && m.getPhysicalHeight() == current.getPhysicalHeight()
            && !(m.getRefreshRate() < 59)
            && (best == null || m.getRefreshRate() < best.getRefreshRate())) {
          best = m;
        }
      }
      WindowManager.LayoutParams wlp = getWindow().getAttributes();
      if (best != null) {
        wlp.preferredDisplayModeId = best.getModeId();
      }
      // Set even when no mode matched, as a hint on its own.
      wlp.preferredRefreshRate = 60;
      getWindow().setAttributes(wlp);
    }
    if (power.sustained) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null && pm.isSustainedPerformanceModeSupported()) {
        getWindow().setSustainedPerformanceMode(true);
      }
    }
    if (power.cpuDiagnostics) {
      cpuMonitor = new CpuMonitor(this);
      cpuMonitor.start();
    }
  }

  private static boolean physicalGamepadConnected() {
    return Gamepads.anyConnected();
  }

  /**
   * Shows the touch controls in mode 1, hides them in mode 2, and in auto
   * mode (0) shows them unless a physical gamepad is connected and no touch
   * asked for them. The menu button is shown while they are hidden.
   */
  private void updateTouchVisibility() {
    if (touchView == null) {
      return;
    }
    // Mode 1 always shows the controls and mode 2 never does. Anything else acts as auto.
    boolean showPad = controls.mode == 1
        || (controls.mode != 2
            && (touchRequested || !physicalGamepadConnected()));
    touchView.setVisibility(showPad ? View.VISIBLE : View.GONE);
    if (menuButton != null) {
      menuButton.setVisibility(showPad ? View.GONE : View.VISIBLE);
    }
    // Tell native code only on a change; release held controls when the
    // pad goes away.
    if (showPad != padAttached) {
      if (!showPad) {
        touchView.releaseAll();
      }
      // Initially false, so the first call reports a shown pad to native code.
      padAttached = showPad;
      NativeBridge.setVirtualPadConnected(showPad);
    }
  }

  // In auto mode, a touch down while the controls are hidden (outside the
  // menu and its button) brings them back and is consumed.
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN
        && touchView != null
        && controls.mode == 0
        && touchView.getVisibility() != View.VISIBLE
        && (menu == null || !menu.isShowing())
        && !hits(menuButton, event)) {
      touchRequested = true;
      updateTouchVisibility();
      // The touch is consumed, so revealing the controls does not also press a control or reach
      // the game.
      return true;
    }
    return super.dispatchTouchEvent(event);
  }

  // Using a physical controller hands control back to it in auto mode.
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    padUsed(event.getDevice());
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    padUsed(event.getDevice());
    return super.dispatchGenericMotionEvent(event);
  }

  private void padUsed(InputDevice device) {
    // Only a controller clears the request, and only when touch had asked for the controls.
    if (touchRequested && Gamepads.isController(device)) {
      touchRequested = false;
      updateTouchVisibility();
    }
  }

  /** True when the raw screen point falls inside the visible view's box. */
  private static boolean hits(View view, MotionEvent event) {
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return false;
    }
    int[] loc = new int[2];
    view.getLocationOnScreen(loc);
    float x = event.getRawX();
    float y = event.getRawY();
    // The right and bottom edges are excluded.
    return x >= loc[0] && x < loc[0] + view.getWidth()
        && y >= loc[1] && y < loc[1] + view.getHeight();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      hideSystemBars();
    }
  }

  private void hideSystemBars() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(0
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /**
   * Per-vsync loop: counts guest presents for the boost and the overlay,
   * removes the boot hint on the first present, optionally forwards display
   * vsync to native code and refreshes the overlay every half second.
   */
  private final class FrameLoop implements Choreographer.FrameCallback {
    private boolean running;
    private long lastFrames = -1;
    private long lastFrameNanos;
    private long windowFrames;
    private long windowStart;
    private long worstFrameNanos;
    private boolean signalVsync;
    private boolean firstFrameSeen;
    private int halfSeconds;
    // State of the overlay's slower system line, refreshed about once a
    // second.
    private long cpuTicksBefore = -1;
    private long slowLineTime;
    private String slowLine = "";

    void start() {
      if (!running) {
        running = true;
        lastFrames = -1;
        // A zero windowStart makes the next frame open a fresh window after a resume.
        windowStart = 0;
        Choreographer.getInstance().postFrameCallback(this);
      }
    }

    void stop() {
      if (running) {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
      }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
      // Covers a callback already dispatched when stop ran.
      if (!running) {
        return;
      }
      if (signalVsync) {
        NativeBridge.onDisplayVsync();
      }
      long frames = NativeBridge.guestFramesPresented();
      // The first callback after start only records a baseline, so time spent paused is never
      // counted as one long frame.
      if (lastFrames < 0) {
        lastFrames = frames;
        lastFrameNanos = frameTimeNanos;
      } else if (frames != lastFrames) {
        // Frame time averaged over the frames presented since the last
        // change.
        long each = (frameTimeNanos - lastFrameNanos)
            / Math.max(1, frames - lastFrames);
        if (boost != null) boost.onFrame(each);
        worstFrameNanos = Math.max(worstFrameNanos, each);
        windowFrames += frames - lastFrames;
        lastFrames = frames;
        lastFrameNanos = frameTimeNanos;
        if (!firstFrameSeen) {
          firstFrameSeen = true;
          LaunchReport.markRunning(GameActivity.this);
          if (bootHint != null) {
            mLayout.removeView(bootHint);
            bootHint = null;
          }
        }
      }

      if (windowStart == 0) {
        windowStart = frameTimeNanos;
      } else if (frameTimeNanos - windowStart >= 500_000_000L) {
        onHalfSecond(frameTimeNanos - windowStart);
        windowStart = frameTimeNanos;
        windowFrames = 0;
        worstFrameNanos = 0;
      }
      // Frame callbacks fire once, so the loop reposts itself every vsync.
      Choreographer.getInstance().postFrameCallback(this);
    }

    private void onHalfSecond(long windowNanos) {
      // Device status every 10 s.
      if (++halfSeconds % 20 == 0) {
        sendDeviceStatus();
      }
      // Forward vsync only on about 60 Hz or 120 Hz displays.
      float hz = getWindowManager().getDefaultDisplay().getRefreshRate();
      // Only re-evaluated every half second and false until then, so changes take up to 0.5 s to
      // apply.
      signalVsync = power.syncDisplay
          && ((hz > 58 && hz < 62) || (hz > 117 && hz < 123));
      if (overlayText != null && power.overlay != PowerSettings.OVERLAY_OFF) {
        // windowNanos is always at least 0.5 s here, so there is no division by zero. Example: 15
        // presents in 0.5 s give 30 FPS.
        double fps = windowFrames * 1e9 / windowNanos;
        String s = String.format(Locale.ROOT, "%.0f FPS", fps);
        if (power.overlay == PowerSettings.OVERLAY_DETAILED) {
          long now = SystemClock.elapsedRealtime();
          // slowLineTime starts at 0, so the first call sees a very large interval and shows "CPU
          // …".
          if (now - slowLineTime >= 1000) {
            slowLine = systemLine(now - slowLineTime);
            slowLineTime = now;
          }
          String frame = String.format(Locale.ROOT,
              "%.1f ms (max %.0f)", fps > 0 ? 1000.0 / fps : 0,
              worstFrameNanos / 1e6);
          s += "  \u00B7  " + frame + "\n" + slowLine;
        }
        overlayText.setText(s);
      }
    }

    /**
     * Second overlay line: this process's CPU use since the last call,
     * its resident set and the battery temperature.
     */
    private String systemLine(long intervalMs) {
      StringBuilder sb = new StringBuilder();
      long ticks = PerfBoost.cpuTicks(new File("/proc/self/stat"));
      // Example: 120 ticks over 1000 ms shows "CPU 120%", so the value can pass 100. Intervals of
      // 5 s or more, such as after a pause, show "CPU …" instead of a stale average.
      if (cpuTicksBefore >= 0 && ticks >= 0 && intervalMs > 0 && intervalMs < 5000) {
        sb.append(String.format(Locale.ROOT, "CPU %d%%",
            (ticks - cpuTicksBefore) * 1000 / intervalMs));
      } else {
        sb.append("CPU \u2026");
      }
      // The baseline is stored even when the read failed, so the next call does not show a value
      // measured against an older baseline.
      cpuTicksBefore = ticks;
      long mb = GameActivity.residentMb();
      if (mb > 0) {
        sb.append("  \u00B7  RAM ").append(mb).append(" MB");
      }
      Intent bat = registerReceiver(null,
          new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (bat != null) {
        int t = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
            Integer.MIN_VALUE);
        if (t != Integer.MIN_VALUE) {
          // The extra is in tenths of a degree Celsius, so 365 is shown as 36.5°C.
          sb.append(String.format(Locale.ROOT, "  \u00B7  %.1f\u00B0C", t / 10.0));
        }
      }
      return sb.toString();
    }
  }
}
