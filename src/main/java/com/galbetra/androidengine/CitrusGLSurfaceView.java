package com.galbetra.androidengine;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The engine's drawing surface. The layer mode it is made in decides how it stacks with the
 * views around it: 0 an opaque surface, 1 a translucent surface on top of the views behind it
 * (web view, PDF or camera preview behind), 2 and 3 a translucent surface over media.
 * Touches go to the engine, one pointer id per finger.
 */
public class CitrusGLSurfaceView extends GLSurfaceView
{
	public static int currentLayerMode = 0;
	public static int requiredLayerMode = 0;
	public static boolean needStencil = false;

	final CitrusRenderer renderer;
	private boolean valid = true;

	public CitrusGLSurfaceView(CitrusAndroidActivity activity)
	{
		super(activity);
		// The mode asked for since the last view becomes the mode of this one.
		currentLayerMode = requiredLayerMode;
		Log.v("CitrusGLSurfaceView", "layer mode " + currentLayerMode);
		setEGLConfigChooser(8, 8, 8, 8, 16, needStencil ? 8 : 0);
		if (currentLayerMode != 0)
		{
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			if (currentLayerMode == 1)
				setZOrderOnTop(true);
			else
				setZOrderMediaOverlay(true);
		}
		renderer = new CitrusRenderer();
		setRenderer(renderer);
	}

	/** False once the surface is gone and until it is created again. */
	public boolean VALID()
	{
		return valid;
	}

	public void setDrawContinuous()
	{
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	public void setDrawDirty()
	{
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		valid = true;
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		valid = false;
		JavaCallbacks.instance.nativeDone();
		super.surfaceDestroyed(holder);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		renderer.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				touch(event, index, CitrusAndroidActivity.TYPE_BEGAN);
				break;
			case MotionEvent.ACTION_MOVE:
				for (int p = 0; p < event.getPointerCount(); p++)
					touch(event, p, CitrusAndroidActivity.TYPE_MOVED);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				touch(event, index, CitrusAndroidActivity.TYPE_ENDED);
				break;
			case MotionEvent.ACTION_CANCEL:
				for (int p = 0; p < event.getPointerCount(); p++)
					touch(event, p, CitrusAndroidActivity.TYPE_CANCELLED);
				break;
			default:
				return super.onTouchEvent(event);
		}
		return true;
	}

	private static void touch(MotionEvent event, int index, int type)
	{
		JavaCallbacks.instance.nativeTouch((int) event.getX(index), (int) event.getY(index), type, event.getPointerId(index), index);
	}
}
