package com.galbetra.androidengine;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application: loads the engine library, owns the JavaCallbacks instance, and holds the
 * orientation, picker, location and sensor state that the activity and JavaCallbacks share.
 */
public class CitrusAndroidApplication extends Application implements LocationListener
{
	public static CitrusAndroidApplication i = null;
	public static String packageName = "";
	public static boolean debug = com.pelbera.SemaSV.BuildConfig.DEBUG;
	public static boolean camera_available = false;

	// Keys passed with nativeSetTilt, telling the engine which sensor the values come from.
	static final int TILT_KEY_ACCELEROMETER = 1;
	static final int TILT_KEY_GYRO = 2;
	static final int TILT_KEY_ROTATION = 4;

	public static boolean tiltSensorActive = false;
	public static boolean gyroSensorActive = false;
	public static boolean rotationSensorActive = false;

	private static SensorManager sensorManager = null;
	private static SensorEventListener tiltListener = null;
	private static SensorEventListener gyroListener = null;
	private static SensorEventListener rotationListener = null;
	private static SensorEventListener shakeListener = null;

	// A shake is an acceleration this far above gravity; shakes closer together than the gap count once.
	static final float SHAKE_THRESHOLD = 2.5f * SensorManager.GRAVITY_EARTH;
	static final long SHAKE_GAP_MS = 1000;
	private static long lastShake = 0;

	private JavaCallbacks javaCallbacks = null;

	public int targetorientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	// Date/time picker slots, sized by handleCommand 139.
	public View[] dateTimeViews = null;
	public long[][] dateTimeParams = null;
	public String[][] pickerStrings = null;

	// Location: each user is a bit; updates run while any user wants them, and keep running while
	// paused for the users in locationBackgroundUsers.
	public boolean locationActive = false;
	public int locationBackgroundUsers = 0;
	private int locationUsers = 0;
	private boolean locationRequested = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		i = this;
		packageName = getPackageName();
		System.loadLibrary("citrusengine");
		javaCallbacks = new JavaCallbacks(this);
		camera_available = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	public JavaCallbacks getJavaCallbacks()
	{
		return javaCallbacks;
	}

	public static int getIdentifier(String name, String type)
	{
		return i.getResources().getIdentifier(name, type, packageName);
	}

	/**
	 * Asks for every permission of JavaCallbacks' permission table that the manifest declares,
	 * with the same answers as askForPermissions. Background location (code 14) is left out:
	 * from Android 11 a request that joins it to foreground location is ignored whole.
	 */
	public int askForAllPermissions(int context)
	{
		List<String> declared = new ArrayList<String>();
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null)
				declared = Arrays.asList(info.requestedPermissions);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.v("CitrusAndroidApplication", "askForAllPermissions: " + e);
		}
		byte[] codes = new byte[16];
		int n = 0;
		for (int c = 1; c < 16; c++)
		{
			String s = JavaCallbacks.permissionToString(c);
			if (s != null && declared.contains(s) && !s.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
				codes[n++] = (byte) c;
		}
		return JavaCallbacks.askForPermissions(Arrays.copyOf(codes, n), context);
	}

	//######################################################################
	//### Location
	//######################################################################

	public void startLocation(int user)
	{
		locationUsers |= user;
		locationActive = true;
		requestLocation();
	}

	public void stopLocation(int user)
	{
		locationUsers &= ~user;
		locationBackgroundUsers &= ~user;
		if (locationUsers == 0)
		{
			locationActive = false;
			removeLocation();
		}
	}

	public void pauseLocation()
	{
		if ((locationUsers & locationBackgroundUsers) == 0)
			removeLocation();
	}

	public void unpauseLocation()
	{
		if (locationActive)
			requestLocation();
	}

	private void requestLocation()
	{
		if (locationRequested)
			return;
		boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!fine && !coarse)
		{
			Log.v("CitrusAndroidApplication", "requestLocation: no location permission");
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try
		{
			// Every provider, enabled or not, so fixes come once location is switched on; of the
			// last known fixes only the newest is sent.
			Location newest = null;
			for (String provider : lm.getAllProviders())
			{
				if (provider.equals(LocationManager.PASSIVE_PROVIDER) || (provider.equals(LocationManager.GPS_PROVIDER) && !fine))
					continue;
				lm.requestLocationUpdates(provider, 1000, 0, this);
				locationRequested = true;
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime()))
					newest = last;
			}
			if (newest != null)
				onLocationChanged(newest);
		}
		catch (SecurityException e)
		{
			Log.v("CitrusAndroidApplication", "requestLocation: " + e);
		}
	}

	private void removeLocation()
	{
		if (!locationRequested)
			return;
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		locationRequested = false;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		javaCallbacks.setLocation(location.getAccuracy(), location.getSpeed(), (float) location.getAltitude(),
			(float) location.getLongitude(), (float) location.getLatitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	//######################################################################
	//### Sensors
	//######################################################################

	/** A listener that hands each reading of its sensor to the engine under the given key. */
	private static SensorEventListener tiltForwarder(final int key)
	{
		return new SensorEventListener()
		{
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				if (JavaCallbacks.instance != null)
					JavaCallbacks.instance.nativeSetTilt(event.values.clone(), key);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}
		};
	}

	/** Registers the listener on the default sensor of the type; false when there is none. */
	private static boolean register(SensorEventListener listener, int type)
	{
		if (sensorManager == null || listener == null)
			return false;
		Sensor sensor = sensorManager.getDefaultSensor(type);
		if (sensor == null)
			return false;
		return sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	private static void unregister(SensorEventListener listener)
	{
		if (sensorManager != null && listener != null)
			sensorManager.unregisterListener(listener);
	}

	public static void setTiltSensorEnabled(boolean enabled)
	{
		if (enabled == tiltSensorActive)
			return;
		if (tiltListener == null)
			tiltListener = tiltForwarder(TILT_KEY_ACCELEROMETER);
		if (enabled)
			tiltSensorActive = register(tiltListener, Sensor.TYPE_ACCELEROMETER);
		else
		{
			unregister(tiltListener);
			tiltSensorActive = false;
		}
	}

	/** Returns 1 when the gyroscope is now on, else 0. */
	public static int setGyroSensorEnabled(int enabled)
	{
		if (gyroListener == null)
			gyroListener = tiltForwarder(TILT_KEY_GYRO);
		unregister(gyroListener);
		gyroSensorActive = (enabled != 0) && register(gyroListener, Sensor.TYPE_GYROSCOPE);
		return gyroSensorActive ? 1 : 0;
	}

	/** Returns 1 when the rotation vector is now on, else 0. */
	public static int setRotationSensorEnabled(int enabled)
	{
		if (rotationListener == null)
			rotationListener = tiltForwarder(TILT_KEY_ROTATION);
		unregister(rotationListener);
		rotationSensorActive = (enabled != 0) && register(rotationListener, Sensor.TYPE_ROTATION_VECTOR);
		return rotationSensorActive ? 1 : 0;
	}

	public static void enableShakeSensor()
	{
		if (shakeListener != null)
			return;
		shakeListener = new SensorEventListener()
		{
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				float x = event.values[0], y = event.values[1], z = event.values[2];
				long now = System.currentTimeMillis();
				if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && now - lastShake > SHAKE_GAP_MS)
				{
					lastShake = now;
					JavaCallbacks.ShakeCallback();
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}
		};
		register(shakeListener, Sensor.TYPE_ACCELEROMETER);
	}

	public static void pauseTiltSensor()
	{
		if (tiltSensorActive)
			unregister(tiltListener);
	}

	public static void unpauseTiltSensor()
	{
		if (tiltSensorActive)
			register(tiltListener, Sensor.TYPE_ACCELEROMETER);
	}

	public static void pauseGyroSensor()
	{
		if (gyroSensorActive)
			unregister(gyroListener);
	}

	public static void unpauseGyroSensor()
	{
		if (gyroSensorActive)
			register(gyroListener, Sensor.TYPE_GYROSCOPE);
	}

	public static void pauseRotationSensor()
	{
		if (rotationSensorActive)
			unregister(rotationListener);
	}

	public static void unpauseRotationSensor()
	{
		if (rotationSensorActive)
			register(rotationListener, Sensor.TYPE_ROTATION_VECTOR);
	}
}
