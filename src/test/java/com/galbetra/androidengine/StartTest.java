/*
 * Checks a launcher start end to end: the manifest's launcher intent resolves to
 * CitrusAndroidActivity, and setup brings up the custom application, the JavaCallbacks instance
 * and a nativeInit call with the package name. The GL surface view must be the first child of the
 * content layout, and pausing and stopping must reach the engine as nativePause.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	@Test
	public void launcherStartsTheEngineAndShowsTheGLView()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbera.SemaSV");
		assertEquals(CitrusAndroidActivity.class.getName(), launch.getComponent().getClassName());

		ActivityController<CitrusAndroidActivity> controller = Robolectric.buildActivity(CitrusAndroidActivity.class, launch).setup();
		assertTrue(RuntimeEnvironment.getApplication() instanceof CitrusAndroidApplication);
		assertNotNull(JavaCallbacks.instance);
		assertTrue(engine.has("nativeInit com.pelbera.SemaSV"));

		// The layout set as the content view is its first child, and the GL view must come first
		// inside it.
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof CitrusGLSurfaceView);

		controller.pause().stop();
		assertTrue(engine.has("nativePause"));
	}
}
