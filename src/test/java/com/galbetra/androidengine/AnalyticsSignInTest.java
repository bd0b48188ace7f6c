package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsSignInTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	/** Each recorded call as [name, values...]. */
	private static List<List<Object>> events()
	{
		List<List<Object>> out = new ArrayList<List<Object>>();
		synchronized (MobileCore.events)
		{
			for (MobileCore.Event e : MobileCore.events)
			{
				List<Object> call = new ArrayList<Object>(e.values);
				call.add(0, e.name);
				out.add(call);
			}
		}
		return out;
	}

	private static List<Object> call(Object... nameAndValues)
	{
		return Arrays.asList(nameAndValues);
	}

	private static Map<String, String> map(String... kv)
	{
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void analyticsCommandsReachTheServiceWithTheEnginesNamesAndValues()
	{
		Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		MobileCore.events.clear();
		assertEquals(1, JavaCallbacks.handleCommand(8, "app-id-1", 1));
		assertTrue(events().toString(), events().contains(call("configureWithAppID", "app-id-1")));
		assertTrue(events().contains(call("setLogLevel", LoggingMode.DEBUG)));
		assertTrue(events().contains(call("registerExtension", "Analytics")));
		assertEquals(1, JavaCallbacks.handleCommand(229, "", 0));

		MobileCore.events.clear();
		assertEquals(1, JavaCallbacks.handleCommand(10, "level\u0001\u0002hard", 0));
		assertEquals(-2, JavaCallbacks.handleCommand(10, "no separator", 0));
		assertEquals(1, JavaCallbacks.handleCommand(21, "Home", 0));
		JavaCallbacks.uploadStrings(new String[] { "Buy", "item", "sword", "", "skipped", "odd" }, 7, 9, null, null, null);
		JavaCallbacks.uploadStrings(new String[] { "Shop" }, 2146160041, 21, null, null, null);
		JavaCallbacks.handleCommand(11, "", 0);
		assertEquals(Arrays.asList(call("trackAction", "level", map("VALUE", "hard")), call("trackState", "Home", null),
			call("trackAction", "Buy", map("item", "sword", "VALUE", "7")), call("trackState", "Shop", null),
			call("lifecyclePause")), events());
	}

	@Test
	public void googleSignInCancelledIsReportedToTheEngine()
	{
		CitrusAndroidActivity activity = Robolectric.buildActivity(CitrusAndroidActivity.class).setup().get();
		assertEquals(1, JavaCallbacks.handleCommand(287, "client-id.apps.googleusercontent.com", 0));
		assertEquals(1, JavaCallbacks.handleCommand(286, "", 0));
		ShadowActivity.IntentForResult started = null;
		for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; )
		{
			ShadowLooper.idleMainLooper();
			started = shadowOf(activity).getNextStartedActivityForResult();
			if (started == null)
				Thread.yield();
		}
		assertNotNull("the sign-in screen is opened", started);
		assertEquals(CitrusGoogleSignIn.RC_SIGN_IN, started.requestCode);
		engine.clear();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
		assertTrue(engine.text(), engine.text().matches("(?s).*engine: nativeHandleStringsCommand 285 [1-9][0-9]*\\R.*"));
		assertEquals(1, JavaCallbacks.handleCommand(288, "", 0));
	}
}
