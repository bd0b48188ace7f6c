/*
 * Checks under Robolectric that location fixes and motion-sensor readings reach the engine only
 * while the engine has asked for them. For location, the app must also hold the permission, and
 * the activity must be resumed unless background mode was chosen. Also covers the shake report and
 * the request for every declared permission. Commands go in through JavaCallbacks.handleCommand,
 * and what reaches native code is read back as text from the EngineOutput rule. The main looper is
 * idled after each command or simulated event, so anything posted to it has run before the
 * asserts.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LocationSensorTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	/**
	 * Every fix has accuracy 5, speed 2 and altitude 100, so the expected engine line is those
	 * three values, then longitude, then latitude: fix(48.5, 11.25) shows up as
	 * "nativeSetLocation2 5 2 100 11.25 48.5".
	 */
	private static Location fix(double lat, double lon)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(100);
		l.setAccuracy(5);
		l.setSpeed(2);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Hands the fix to the shadow location manager's listeners, then idles the main looper so
	 * their callbacks have run before the caller checks the output.
	 */
	private void send(LocationManager lm, double lat, double lon)
	{
		shadowOf(lm).simulateLocation(fix(lat, lon));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends an engine command with an empty string argument and idles the looper, so whatever the
	 * command posts has run before the next simulated event.
	 */
	private static void command(int command, int value)
	{
		JavaCallbacks.handleCommand(command, "", value);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void locationFixReachesTheEngineWithPermissionWhileWanted()
	{
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<CitrusAndroidActivity> controller = Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched on first, so in the first block only the missing permission keeps fixes
		// away.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// without a location permission nothing is asked for or sent
		command(13, 0);
		send(lm, 1, 2);
		// Checks for any location line at all; later checks match exact strings because the output
		// is never cleared in this test and earlier fixes stay in it.
		assertFalse(engine.has("nativeSetLocation2"));
		// Stops the first request, so the next command 13 starts over now that the permission is
		// granted.
		command(14, 0);

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		command(13, 0);
		send(lm, 48.5, 11.25);
		assertTrue(engine.text(), engine.has("nativeSetLocation2 5 2 100 11.25 48.5"));

		// paused in the foreground mode: nothing; resumed: fixes again
		controller.pause();
		send(lm, 3, 4);
		assertFalse(engine.has("nativeSetLocation2 5 2 100 4 3"));
		controller.resume();
		send(lm, 5, 6);
		assertTrue(engine.has("nativeSetLocation2 5 2 100 6 5"));

		// in the background mode fixes keep coming while paused
		command(13, 1);
		controller.pause();
		send(lm, 7, 8);
		assertTrue(engine.has("nativeSetLocation2 5 2 100 8 7"));
		controller.resume();

		// Command 14 ends updates after background mode too: the fix at (9, 10) must not arrive.
		command(14, 0);
		send(lm, 9, 10);
		assertFalse(engine.has("nativeSetLocation2 5 2 100 10 9"));
	}

	@Test
	public void newestLastFixFirstAndFixesOnceLocationIsSwitchedOn()
	{
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fresh = fix(1, 2), old = fix(3, 4);
		old.setProvider(LocationManager.NETWORK_PROVIDER);
		// The network fix is one hour (3 600 000 ms) older than the GPS one, so when command 13
		// arrives only the GPS fix, lat 1 lon 2, may be sent as the last known location.
		old.setTime(fresh.getTime() - 3600000);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fresh);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
		command(13, 0);
		assertTrue(engine.text(), engine.has("nativeSetLocation2 5 2 100 2 1"));
		assertFalse(engine.has("nativeSetLocation2 5 2 100 4 3"));
		command(14, 0);

		// location off when asked for, switched on later
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Asked for while both providers are off; enabling GPS afterwards must be enough for the
		// fix at (5, 6) to arrive without another command.
		command(13, 0);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		send(lm, 5, 6);
		assertTrue(engine.has("nativeSetLocation2 5 2 100 6 5"));
	}

	@Test
	public void sensorReadingsReachTheEngineWhileEnabledAndNotWhilePaused()
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Three sensors are added to the shadow sensor manager before the activity is built, and
		// each event below is sent to the listeners of its own sensor only.
		int[] types = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR };
		Sensor[] sensors = new Sensor[3];
		for (int s = 0; s < 3; s++)
			shadowOf(sm).addSensor(sensors[s] = ShadowSensor.newInstance(types[s]));
		ActivityController<CitrusAndroidActivity> controller = Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		// Command 75 is sent with 0 and then with 1, and commands 167 and 168 with 1 must each
		// return 1 before any reading is expected.
		JavaCallbacks.handleCommand(75, "", 0);
		JavaCallbacks.handleCommand(75, "", 1);
		assertEquals(1, JavaCallbacks.handleCommand(167, "", 1));
		assertEquals(1, JavaCallbacks.handleCommand(168, "", 1));
		// The first value is s + 0.5 (0.5, 1.5, 2.5), so each expected line tells which sensor
		// sent it; keys is 1 for the accelerometer, 2 for the gyroscope and 4 for the rotation
		// vector.
		for (int s = 0; s < 3; s++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors[s])
				.setValues(new float[] { s + 0.5f, 2, 3 }).build(), sensors[s]);
		assertTrue(engine.text(), engine.has("nativeSetTilt 0.5 2 3 keys=1"));
		assertTrue(engine.has("nativeSetTilt 1.5 2 3 keys=2"));
		assertTrue(engine.has("nativeSetTilt 2.5 2 3 keys=4"));

		// paused: nothing; resumed: readings again; disabled: nothing
		controller.pause();
		// Cleared so the readings from before the pause can't satisfy the check below.
		engine.clear();
		for (int s = 0; s < 3; s++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors[s])
				.setValues(new float[] { 7, 8, 9 }).build(), sensors[s]);
		assertFalse(engine.has("nativeSetTilt"));
		controller.resume();
		// Only the gyroscope is fed after resuming, and its line must carry keys=2.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors[1])
			.setValues(new float[] { 7, 8, 9 }).build(), sensors[1]);
		assertTrue(engine.has("nativeSetTilt 7 8 9 keys=2"));
		engine.clear();
		// Turned off again: 167 and 168 with 0 now return 0, and no reading may reach the engine.
		JavaCallbacks.handleCommand(75, "", 0);
		assertEquals(0, JavaCallbacks.handleCommand(167, "", 0));
		assertEquals(0, JavaCallbacks.handleCommand(168, "", 0));
		for (int s = 0; s < 3; s++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors[s])
				.setValues(new float[] { 7, 8, 9 }).build(), sensors[s]);
		assertFalse(engine.has("nativeSetTilt"));
	}

	@Test
	public void shakeIsReportedAs233()
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accel);
		Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		// Command 232 comes before any reading; a resting reading of (0, 0, 9.8) must not count,
		// while one with 30 on the x axis must produce command 233 with value 0.
		JavaCallbacks.handleCommand(232, "", 0);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
			.setValues(new float[] { 0, 0, 9.8f }).build(), accel);
		assertFalse("resting is no shake", engine.has("nativeHandleCommand 233"));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
			.setValues(new float[] { 30, 0, 9.8f }).build(), accel);
		assertTrue(engine.has("nativeHandleCommand 233 0"));
	}

	@Test
	public void askForAllPermissionsAsksForTheDeclaredTablePermissions()
	{
		CitrusAndroidActivity activity = Robolectric.buildActivity(CitrusAndroidActivity.class).setup().get();
		// Camera is granted beforehand and is absent from the expected set: the request holds
		// exactly the 13 permissions listed, and command 268 with 1 returns 4.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertEquals(4, JavaCallbacks.handleCommand(268, "", 1));
		HashSet<String> asked = new HashSet<String>(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		assertEquals(new HashSet<String>(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BODY_SENSORS,
			Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
			Manifest.permission.READ_CONTACTS)), asked); // background location: asked alone (270), else ignored
	}
}
