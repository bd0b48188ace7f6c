/*
 * Drives the GL surface view and its renderer under Robolectric and checks what reaches the
 * engine, whose calls the EngineOutput rule captures as text lines. Touch events are built by hand
 * and dispatched to the view. Screenshot requests are checked against the PNG files that the
 * following frames write. A layer-mode request is checked to become current only once the view is
 * rebuilt.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	/**
	 * Each row is {pointer id, x, y}. Down time and event time are both now; meta, button, device,
	 * edge, source and flag values are 0 and precision is 1.
	 */
	private static MotionEvent event(int action, float[][] points)
	{
		int n = points.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int p = 0; p < n; p++)
		{
			props[p] = new MotionEvent.PointerProperties();
			props[p].id = (int) points[p][0];
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = points[p][1];
			coords[p].y = points[p][2];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithOnePointerIdPerFinger()
	{
		CitrusAndroidActivity activity = Robolectric.buildActivity(CitrusAndroidActivity.class).setup().get();
		CitrusGLSurfaceView view = activity.mGLView;
		// Drops the lines that setup produced, so only the touch lines are compared.
		engine.clear();
		float[][] one = { { 0, 10, 20 } };
		float[][] two = { { 0, 11, 21 }, { 5, 30, 40 } };
		// Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
		// below refer to the second row, the finger with id 5.
		int pointer2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		assertTrue(view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, one)));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | pointer2, two));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, two));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | pointer2, two));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, one));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, one));
		// Each line is x, y, a phase, the pointer id and its index in the event. The phase is 1 on
		// down, 0 on move (one line per pointer), -1 on up and 69 on cancel. A pointer action
		// reports only the indexed finger, so POINTER_DOWN gives 30 40 1 5 1.
		String expected = "engine: nativeTouch 10 20 1 0 0\n"
			+ "engine: nativeTouch 30 40 1 5 1\n"
			+ "engine: nativeTouch 11 21 0 0 0\n"
			+ "engine: nativeTouch 30 40 0 5 1\n"
			+ "engine: nativeTouch 30 40 -1 5 1\n"
			+ "engine: nativeTouch 10 20 -1 0 0\n"
			+ "engine: nativeTouch 10 20 69 0 0\n";
		assertEquals(expected, engine.text().replace("\r", ""));
	}

	@Test
	public void screenshotRequestWritesPngsOfTheNextFramesWithoutOverwriting() throws Exception
	{
		CitrusAndroidActivity activity = Robolectric.buildActivity(CitrusAndroidActivity.class).setup().get();
		// A fresh name on every run, so files left by an earlier run cannot satisfy or break the
		// existence checks.
		String name = "shot" + System.nanoTime();
		// The first request writes the bare name. A repeat of the same name gets "1.png" appended
		// instead of replacing the first file.
		File first = new File(activity.getPhotoPath() + "/" + name);
		File second = new File(activity.getPhotoPath() + "/" + name + "1.png");
		// Every GL call does nothing except glReadPixels, which fills its buffer argument, index
		// 6. On the 4 x 3 surface that buffer is 12 ints.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels"))
			{
				// GL's bottom row blue, the rest red (RGBA bytes, read as little-endian ints)
				IntBuffer b = (IntBuffer) args[6];
				while (b.hasRemaining())
					b.put(b.position() < 4 ? 0xFFFF0000 : 0xFF0000FF);
			}
			return null;
		});
		CitrusRenderer renderer = activity.mGLView.renderer;
		renderer.onSurfaceChanged(gl, 4, 3);
		assertTrue(engine.has("nativeResize 4 3"));
		renderer.onDrawFrame(gl);
		assertFalse("no screenshot before it is asked for", first.exists());

		JavaCallbacks.handleCommand(401, name, 0);
		// Two frames follow one request, yet the last assertion finds no "2.png", so a request is
		// used by the first frame only.
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		JavaCallbacks.handleCommand(401, name, 0);
		renderer.onDrawFrame(gl);
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(first.toPath()), 4));
		assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(second.toPath()), 4));
		Bitmap shot = BitmapFactory.decodeFile(first.getPath());
		assertEquals(Color.RED, shot.getPixel(0, 0));
		// The blue ints are GL row 0, the bottom row, and they land in bitmap row 2, the last of
		// 3. The rows are therefore flipped when written.
		assertEquals(Color.BLUE, shot.getPixel(3, 2));
		assertFalse("one file per request", new File(activity.getPhotoPath() + "/" + name + "2.png").exists());
	}

	@Test
	public void layerModeRequestIsCurrentAfterTheViewIsRebuilt()
	{
		ActivityController<CitrusAndroidActivity> controller = Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		try
		{
			CitrusGLSurfaceView before = controller.get().mGLView;
			// Picks a mode other than the current one, so the change can be seen.
			int mode = (CitrusGLSurfaceView.currentLayerMode == 2) ? 3 : 2;
			// Gives 0 while the requested mode is not yet current; after the rebuild the same
			// request gives 1.
			assertEquals(0, JavaCallbacks.handleCommand(73, "", mode));
			controller.get().EndView();
			controller.get().ShowView();
			assertNotSame(before, controller.get().mGLView);
			assertEquals(mode, CitrusGLSurfaceView.currentLayerMode);
			assertEquals(1, JavaCallbacks.handleCommand(73, "", mode));
		}
		finally
		{
			// The modes are static, so they are reset for later tests in the same process.
			CitrusGLSurfaceView.requiredLayerMode = 0;
			CitrusGLSurfaceView.currentLayerMode = 0;
		}
	}
}
