/*
 * Checks the device facts the engine asks for through JavaCallbacks: battery state and level,
 * screen diagonal, dark mode, version strings, vibration, and language and keyboard locale. It
 * also checks that memory trimming on the activity is forwarded to the engine. Battery values come
 * from sticky broadcasts sent just before each query, and display settings come from Robolectric
 * qualifiers. Strings and commands sent to the engine are read back through the EngineOutput rule.
 */
package com.galbetra.androidengine;

import static com.galbetra.androidengine.JavaCallbacks.handleCommand;
import static com.galbetra.androidengine.JavaCallbacks.getString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** Device information the engine asks for, and the low-memory signal it is given. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	/**
	 * Captured per test instance so that restoreLocale can undo Locale.setDefault, since the
	 * default locale is shared by the whole JVM.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale()
	{
		Locale.setDefault(locale);
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static ActivityController<CitrusAndroidActivity> launch()
	{
		return Robolectric.buildActivity(CitrusAndroidActivity.class,
				app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
	}

	private static void battery(int status, int level, int scale)
	{
		// A sticky broadcast stays stored after sending, so a later query can read the most recent
		// battery intent without a receiver of its own.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale));
	}

	@Test
	public void batteryStateAndLevel()
	{
		battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, 200);
		// Charging answers 1, and the level is scaled to a percentage: 50 of 200 gives 25.
		assertEquals(1, handleCommand(218, null, 0));
		assertEquals(25, handleCommand(219, null, 0));
		battery(BatteryManager.BATTERY_STATUS_FULL, 99, 100);
		// Full answers 2 and a level of 100, even though only 99 of 100 was sent.
		assertEquals(2, handleCommand(218, null, 0));
		assertEquals(100, handleCommand(219, null, 0));
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50, 100);
		// Discharging answers 0; an unknown status answers -1 for both the state and the level.
		assertEquals(0, handleCommand(218, null, 0));
		battery(BatteryManager.BATTERY_STATUS_UNKNOWN, 50, 100);
		assertEquals(-1, handleCommand(218, null, 0));
		assertEquals(-1, handleCommand(219, null, 0));
	}

	@Test
	public void screenSizeDarkModeVersionAndVibration()
	{
		RuntimeEnvironment.setQualifiers("w400dp-h600dp-notnight-xxhdpi");
		launch();
		// 1200 x 1800 px at 480 dpi: a 4.51 inch, 114.5 mm diagonal
		assertEquals(114, handleCommand(118, null, 0));
		// For the diagonal above, sqrt(1200² + 1800²) is about 2163.3 px, and at 480 dpi that
		// gives about 4.507 in; the result is truncated to 114. Light mode answers 1 here, and
		// adding night to the qualifiers turns the same query into -1.
		assertEquals(1, handleCommand(295, null, 0));
		RuntimeEnvironment.setQualifiers("+night");
		assertEquals(-1, handleCommand(295, null, 0));

		assertEquals("1.2.1", new String(JavaCallbacks.GetVersion()));
		// getString returns NUL-terminated bytes, so FileIoTest.text drops the terminator before
		// comparing.
		assertEquals("48942", FileIoTest.text(getString(null, 0, 273, null, null, null)));

		// The argument 250 is the vibration length in milliseconds, which the shadow vibrator
		// reports back.
		assertEquals(0, handleCommand(277, null, 250));
		Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void languageAndKeyboardLocaleReachTheEngine()
	{
		Locale.setDefault(Locale.GERMANY);
		// The language code goes out as a separate string command, so the int result and the de
		// line are checked apart.
		assertEquals(1, handleCommand(120, null, 0));
		assertTrue(engine.has("nativeHandleStringsCommand 121 0 | de"));

		InputMethodManager imm = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
		assertEquals(-2, handleCommand(157, null, 0)); // no keyboard subtype known
		shadowOf(imm).setCurrentInputMethodSubtype(new InputMethodSubtype.InputMethodSubtypeBuilder()
				.setSubtypeLocale("fr_FR").build());
		// Once a subtype with a locale is set, the query answers 0 and sends that locale as a
		// string.
		assertEquals(0, handleCommand(157, null, 0));
		assertTrue(engine.has("nativeHandleStringsCommand 158 0 | fr_FR"));
	}

	@Test
	public void lowMemoryIsPassedToTheEngine()
	{
		CitrusAndroidActivity activity = launch().get();
		// Clears whatever the launch sent, so only output from the memory calls is checked.
		engine.clear();
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertTrue(engine.has("nativeHandleCommand 164 " + ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW));
		activity.onLowMemory();
		// onLowMemory carries no level of its own and arrives as -1, on the same command that
		// carries the trim level.
		assertTrue(engine.has("nativeHandleCommand 164 -1"));
	}
}
