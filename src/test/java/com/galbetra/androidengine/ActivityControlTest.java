/*
 * Drives the activity through the engine's command entry points and real key events under
 * Robolectric, then checks the window, orientation, content-observer and view state that results.
 * Each test starts from a fully set-up activity with no keyboard field and an empty engine log,
 * and afterwards command 112 runs and the main looper is drained. Commands post their work to the
 * main thread, so every call is followed by idle() before anything is asserted.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Orientation 18, keep awake 165, quit 81, a layout by name, back and menu keys. */
@RunWith(RobolectricTestRunner.class)
public class ActivityControlTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	private ActivityController<CitrusAndroidActivity> controller;
	private CitrusAndroidActivity activity;

	@Before
	public void start()
	{
		// Static field cleared first so a field left by an earlier test cannot change how this
		// activity starts.
		CitrusAndroidActivity.keyboardEditText = null;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbera.SemaSV");
		controller = Robolectric.buildActivity(CitrusAndroidActivity.class, launch).setup();
		activity = controller.get();
		// Setup itself produces engine calls; clearing here lets has() see only what the test
		// triggers.
		engine.clear();
	}

	@After
	public void closeField()
	{
		JavaCallbacks.handleCommand(112, null, 0);
		// Draining the looper here finishes any work command 112 posts before the next test builds
		// a new activity.
		idle();
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static void openField(int uid)
	{
		// The quit and back tests expect the closing report to carry the text, then 2, then this
		// uid, as in "nativeSetKeyboardText hi 2 3".
		JavaCallbacks.uploadStrings(new String[]{"hi"}, 0, 98, new int[]{511, 0x2, uid}, null, null);
		idle();
	}

	private static void press(CitrusAndroidActivity activity, int keyCode)
	{
		// Both halves of the press are dispatched because the activity may act on either; idle()
		// then runs whatever they post.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	@Test
	public void setPortraitRequestsTheOrientation()
	{
		// With both sizes 0 each orientation change rebuilds the view, so the requested
		// orientation can be read back right after idle().
		CitrusRenderer.width = CitrusRenderer.height = 0; // no surface yet: each change rebuilds the view

		// auto-rotate off: a fixed side
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		JavaCallbacks.handleCommand(18, null, 0);
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// The reply to 18 follows its argument here: 0 gives 0 and 1 gives 1, while the requested
		// orientation only changes after idle().
		assertEquals(0, JavaCallbacks.handleCommand(18, null, 0));
		assertEquals(1, JavaCallbacks.handleCommand(18, null, 1));
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// auto-rotate on: the sensor picks the side
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		JavaCallbacks.handleCommand(18, null, 1);
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		JavaCallbacks.handleCommand(18, null, -1);
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());

		// one observer of the auto-rotate setting while started, however often the app returns
		Uri autoRotate = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
		for (int r = 0; r < 3; r++)
			controller.pause().stop().restart().resume(); // Robolectric's restart() runs onStart too
		assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(autoRotate).size());
		controller.pause().stop();
		// Once stopped, no observer of the setting may stay.
		assertEquals(0, shadowOf(activity.getContentResolver()).getContentObservers(autoRotate).size());
	}

	@Test
	public void keepAwakeSetsAndClearsTheScreenFlag()
	{
		JavaCallbacks.handleCommand(165, null, 1);
		idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		JavaCallbacks.handleCommand(165, null, 0);
		idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void quitClosesAnOpenFieldFirstThenTheActivity()
	{
		openField(3);
		assertEquals(1, JavaCallbacks.handleCommand(81, null, 0));
		idle();
		// Quit with a field open closes the field and reports its text instead of ending the
		// activity.
		assertTrue(engine.has("nativeSetKeyboardText hi 2 3"));
		assertNull(CitrusAndroidActivity.keyboardEditText);
		assertFalse(activity.isFinishing());

		// A second quit, with no field left, finishes the activity.
		JavaCallbacks.handleCommand(81, null, 0);
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAndMenuKeysReachTheEngine()
	{
		press(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(engine.has("nativeButton 66"));
		assertFalse(activity.isFinishing());

		engine.clear();
		press(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(engine.has("nativeButton 77"));

		// with a field open, back closes the field instead
		openField(4);
		engine.clear();
		press(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(engine.has("nativeSetKeyboardText hi 2 4"));
		// The back press is used up by closing the field, so the engine never sees button 66.
		assertFalse(engine.has("nativeButton 66"));
	}

	@Test
	public void layoutByNameReplacesTheView()
	{
		// An unknown name returns 0 and the GL layout stays in place.
		assertEquals(0, activity.loadXMLView("no_such_layout"));
		assertNotNull(activity.mGLlayout);

		// custom_dialog is a layout the app's resources carry (from androidx.core)
		int layout = activity.loadXMLView("custom_dialog");
		assertEquals(CitrusAndroidApplication.getIdentifier("custom_dialog", "layout"), layout);
		assertTrue(layout != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertNotNull(content.findViewById(CitrusAndroidApplication.getIdentifier("dialog_button", "id")));
		// Loading a layout by name drops the GL layout reference.
		assertNull(activity.mGLlayout);
	}
}
