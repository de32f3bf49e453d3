package com.elvodor.l4d1;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GPU under Robolectric, which has none: GL_RENDERER answers with the
 * system property gpu.renderer (e.g. "Adreno (TM) 650"); unset or empty means no GPU (null, as
 * GLES gives without a context). Robolectric's own EGL14 shadow makes the offscreen context, and
 * its GLES20 shadow keeps the other calls.
 */
@Implements(GLES20.class)
public class ShadowGpuRenderer extends ShadowGLES20 {

    @Implementation
    protected static String glGetString(int name) {
        String renderer = System.getProperty("gpu.renderer");
        return name == GLES20.GL_RENDERER && renderer != null && !renderer.isEmpty()
                ? renderer : null;
    }
}
