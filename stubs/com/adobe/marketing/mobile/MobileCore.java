// Stand-in for the Adobe Experience Platform SDK (com.adobe.marketing.mobile), written for this
// project: the SDK is not served here. It has only the members the app calls.
// MobileCore records every call it is sent in "events" (name and values, in order) and logs it;
// nothing is sent anywhere.
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileCore
{
	private static final String TAG = "MobileCore";

	/**
	 * One recorded call: its name ("trackAction", "registerExtension"...) and the values it got.
	 * A map is copied as it was at the call.
	 */
	public static class Event
	{
		public final String name;
		public final List<Object> values;

		Event(String name, Object[] values)
		{
			this.name = name;
			this.values = Collections.unmodifiableList(Arrays.asList(values));
		}

		@Override
		public String toString()
		{
			return name + values;
		}
	}

	/** Every call, oldest first. A test may read it and clear it. */
	public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

	static void record(String name, Object... values)
	{
		Event e = new Event(name, values);
		events.add(e);
		Log.v(TAG, e.toString());
	}

	private static Map<String, String> copy(Map<String, String> data)
	{
		return (data == null) ? null : new HashMap<String, String>(data);
	}

	public static void setApplication(Application app)
	{
		record("setApplication", app);
	}

	public static void setLogLevel(LoggingMode mode)
	{
		record("setLogLevel", mode);
	}

	public static void setPrivacyStatus(MobilePrivacyStatus status)
	{
		record("setPrivacyStatus", status);
	}

	/** Runs the callback (with null, as the SDK does) once started; here at once, on this thread. */
	public static void start(AdobeCallback<?> callback)
	{
		record("start");
		if (callback != null)
			callback.call(null);
	}

	public static void configureWithAppID(String appId)
	{
		record("configureWithAppID", appId);
	}

	/** Accepted at any time, also before start; data may be null. */
	public static void lifecycleStart(Map<String, String> data)
	{
		record("lifecycleStart", copy(data));
	}

	public static void lifecyclePause()
	{
		record("lifecyclePause");
	}

	public static void trackAction(String action, Map<String, String> data)
	{
		record("trackAction", action, copy(data));
	}

	public static void trackState(String state, Map<String, String> data)
	{
		record("trackState", state, copy(data));
	}
}
