/*
 * Stand-in for the device's GL driver under Robolectric, which can't load the native one: an EGL
 * context with no GL behind it. Compiled with the tests, so it comes before android-all.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
