/*
 * Checks the permission commands. 270 checks or asks for permissions named by one-character codes,
 * and the dialog's answer reaches the engine as command 271. 385 reports whether codes are
 * declared, 383 and 384 open system settings screens, and a separate activity shows the
 * permissions rationale. A fresh activity is started from the launch intent before each test.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	private CitrusAndroidActivity activity;

	@Before
	public void start()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbera.SemaSV");
		activity = Robolectric.buildActivity(CitrusAndroidActivity.class, launch).setup().get();
	}

	/** Permission codes travel as the bytes of the string: 1 camera, 4 fine location, 6 microphone... */
	private static String codes(int... c)
	{
		// Each code becomes one char, so codes(1, 4) is a two-char string with char values 1 and
		// 4.
		StringBuilder s = new StringBuilder();
		for (int i : c) s.append((char) i);
		return s.toString();
	}

	@Test
	public void askingAndTheAnswerReachingTheEngine()
	{
		// camera and fine location, asking (context 1): both missing, one dialog with request code 1
		assertEquals(2, JavaCallbacks.handleCommand(270, codes(1, 4), 1));
		// Both are missing, so the call returns 2 and a single dialog with request code 1 asks for
		// both, in code order.
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, asked.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);

		// Camera granted with fine location denied reaches the engine as 271 with 4; both denied
		// gives 271 with 2.
		activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertTrue(engine.has("nativeHandleCommand 271 4"));
		activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertTrue(engine.has("nativeHandleCommand 271 2"));
		// a cancelled dialog or another request code reports nothing
		engine.clear();
		activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		activity.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertFalse(engine.text().contains("271"));

		// everything the manifest declares but background location, in one request
		JavaCallbacks.handleCommand(268, null, 1);
		assertEquals(14, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
	}

	@Test
	public void checkingWithoutAsking()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Context 0 only checks and opens no dialog: camera alone, granted, returns 1.
		assertEquals(1, JavaCallbacks.handleCommand(270, codes(1), 0));
		// granted camera, missing microphone; code 20 is unknown and counts as granted
		assertEquals(4, JavaCallbacks.handleCommand(270, codes(1, 6, 20), 0));
		// Microphone alone returns 2 while not granted, and 3 once the system would show a
		// rationale for it.
		assertEquals(2, JavaCallbacks.handleCommand(270, codes(6), 0));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		assertEquals(3, JavaCallbacks.handleCommand(270, codes(6), 0));

		// declared in the manifest (1) and unknown (4)
		assertEquals(1 | 4, JavaCallbacks.handleCommand(385, codes(1, 20), 0));

		// 383 and 384 each return 1 and start the location settings and the app details settings
		// screens.
		assertEquals(1, JavaCallbacks.handleCommand(383, null, 0));
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(1, JavaCallbacks.handleCommand(384, null, 0));
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		// the settings screen is for one package: it needs package:<name>
		assertEquals("package:com.pelbera.SemaSV", String.valueOf(details.getData()));
	}

	@Test
	public void rationaleScreenShowsThePolicy() throws Exception
	{
		Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage("com.pelbera.SemaSV");
		ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(rationale, 0);
		// The rationale intent, limited to this package, must resolve to
		// PermissionsRationaleActivity.
		assertEquals(PermissionsRationaleActivity.class.getName(), found.activityInfo.name);

		PermissionsRationaleActivity screen = Robolectric.buildActivity(PermissionsRationaleActivity.class, rationale).setup().get();
		// Without a policy file, the web view gets built-in text starting "This app needs
		// permission".
		assertTrue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.startsWith("This app needs permission"));

		File policy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "health_connect_privacy_policy.html");
		// Once the file exists in the files directory, its HTML is loaded exactly as written.
		try (FileOutputStream out = new FileOutputStream(policy)) { out.write("<p>Our policy</p>".getBytes("UTF-8")); }
		screen = Robolectric.buildActivity(PermissionsRationaleActivity.class, rationale).setup().get();
		assertEquals("<p>Our policy</p>", shadowOf(screen.webView).getLastLoadDataWithBaseURL().data);
	}
}
