package com.elvodor.l4d1;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The device's GPU, by the name OpenGL ES gives it (GL_RENDERER). */
final class GpuInfo {

    private GpuInfo() {}

    // The name is kept per Application object: that is once per process on a device (the launcher
    // and ":game" each read it once), and once per test under Robolectric, which makes a new
    // Application for every test, so a test that names another GPU is read again.
    private static Context readFor;
    private static String renderer;

    /** The GL_RENDERER text, e.g. "Adreno (TM) 650"; the gpu_unknown text when it can't be read. */
    static synchronized String renderer(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (readFor != app) {
            renderer = readRenderer();
            readFor = app;
        }
        return renderer != null ? renderer : ctx.getString(R.string.gpu_unknown);
    }

    static boolean isAdreno(Context ctx) {
        return renderer(ctx).toLowerCase(Locale.ROOT).contains("adreno");
    }

    static boolean isMali(Context ctx) {
        return renderer(ctx).toLowerCase(Locale.ROOT).contains("mali");
    }

    /** The Bifrost models; the \b keeps "Mali-G510" and "Mali-G710" (Valhall) out. */
    static boolean isMaliBifrost(Context ctx) {
        return renderer(ctx).matches("(?i).*Mali-G(31|51|52|71|72|76)\\b.*");
    }

    /** "Adreno (TM) 650" gives 650; 0 for any other GPU. */
    static int adrenoModel(Context ctx) {
        Matcher m = Pattern.compile("(?i)adreno\\D*(\\d+)").matcher(renderer(ctx));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * Reads GL_RENDERER on a 1×1 offscreen context, since GL strings can only be read with a
     * current context; null when there is none to be had. The display is left initialized, as the
     * app's own drawing uses it too.
     */
    private static String readRenderer() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(display, new int[1], 0, new int[1], 0)) return null;
        int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
                || count[0] == 0) return null;
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        String name = null;
        if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
            name = GLES20.glGetString(GLES20.GL_RENDERER);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
        }
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        return name == null || name.isEmpty() ? null : name;
    }
}
