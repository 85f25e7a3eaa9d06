package com.renvaren.tgv.lib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Forwards the GL surface callbacks to static native entry points.
 */
public class TGVGlRenderer implements TGVGLSurfaceView.Renderer
{
  private boolean nativeCreatedCalled = false;
  private TGVGlDisplay myGlSurfaceView;

  public TGVGlRenderer(TGVGLSurfaceView inGlSurfaceView)
  {
    // The view passed in must be a TGVGlDisplay, or this cast throws ClassCastException.
    myGlSurfaceView = (TGVGlDisplay)inGlSurfaceView;
    nativeInit();
  }

  /* Config specification */
  public int[] getConfigSpec()
  {
    /* We want RGB565 with 24 bit depth. */
    final int attemptedRequirements[] =
    { 
      12324,
      5,
      // EGL_RED_SIZE, 5
      12323,
      6,
      // EGL_GREEN_SIZE, 6
      12322,
      5,
      // EGL_BLUE_SIZE, 5
      12325,
      24,
      // EGL_DEPTH_SIZE, 24
      12344
         // EGL_NONE
    };
    // EGL reads this array as attribute/value pairs, and EGL_NONE must stay last.
    return attemptedRequirements;
  }

  // callback from Android 
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    // Repeated surface creation reaches native code only once for each renderer.
    if (!nativeCreatedCalled)
    {
      nativeCreated();
      nativeCreatedCalled = true;
    }
  }

  // callback from Android 
  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height)
  {
    nativeResize(width, height);
  }

  // callback from Android 
  @Override
  public void onDrawFrame(GL10 gl)
  {
    nativeRender();
  }

  // callback from Android 
  @Override
  public void onInvalidate()
  {
    nativeInvalidate();
  }

  /**
   * Rendering requests and buffer swaps are delegated to the view.
   */
  public void requestRender()
  {
    myGlSurfaceView.requestRender();
  }

  public void swapBuffers()
  {
    myGlSurfaceView.swapBuffers();
  }

  // Native-Java Interface //
  // Native code below will be called by Java above //
  native private void nativeInit();

  native private void nativeCreated();

  native private static void nativeResize(int width, int height);

  native private static void nativeRender();
  
  native private static void nativeInvalidate();
  
  native private static void nativeDone();
}
