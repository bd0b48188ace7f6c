package com.galbetra.androidengine;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the engine from the GL thread: the surface size on each change, one nativeRender a
 * frame, nativePause when the view pauses, and a screenshot of the next frame when asked.
 */
public class CitrusRenderer implements GLSurfaceView.Renderer
{
	public static int width = 0;
	public static int height = 0;
	// Screens this large load the @2x images.
	public static boolean BIG = false;
	static final int BIG_SIZE = 1200;

	private static volatile boolean needScreenshot = false;

	public static void setNeedScreenshot()
	{
		needScreenshot = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.v("CitrusRenderer", "onSurfaceCreated");
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		width = w;
		height = h;
		BIG = Math.max(w, h) >= BIG_SIZE;
		JavaCallbacks.instance.nativeResize(w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		JavaCallbacks.instance.nativeRender();
		if (needScreenshot)
		{
			needScreenshot = false;
			JavaCallbacks.instance.takeScreenshot(gl, width, height);
		}
	}

	public void onPause()
	{
		JavaCallbacks.instance.nativePause();
	}
}
