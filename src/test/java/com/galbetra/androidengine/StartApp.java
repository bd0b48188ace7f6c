/*
 * Walks through a launcher start under Robolectric and prints what happened instead of asserting:
 * the application class and package, the launcher intent, the activity class it resolves to, then
 * the content view tree with each view's size. The activity class is loaded by name from the
 * intent's component, so it follows whatever the manifest declares. It is taken through setup,
 * printed, then paused and stopped.
 */
package com.galbetra.androidengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a launcher would: the launcher intent from the manifest, then the activity
 * created, started and resumed, then paused and stopped; prints what it showed.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("application: " + context.getClass().getName() + " (" + context.getPackageName() + ")");
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("launcher intent: " + launch);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
		Activity activity = controller.get();
		System.out.println("activity: " + activity.getClass().getName() + " resumed");
		// Printing starts at the android.R.id.content view, so only the app's own views are
		// listed, not the window decor.
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		controller.pause().stop();
		System.out.println("activity paused and stopped");
	}

	private static void print(View v, String indent)
	{
		// Each view shows its simple class name and size; a GL view also shows the static layer
		// mode, and children are printed two spaces deeper.
		System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
			+ (v instanceof CitrusGLSurfaceView ? " (GL view, layer mode " + CitrusGLSurfaceView.currentLayerMode + ")" : ""));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
