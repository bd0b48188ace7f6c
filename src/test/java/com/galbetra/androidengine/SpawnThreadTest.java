/*
 * Checks that command 394 makes the app call the engine back with the value 7, on a thread other
 * than the main one.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** handleCommand 394: the engine asks for a thread and is called back on it. */
@RunWith(RobolectricTestRunner.class)
public class SpawnThreadTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	@Test
	public void spawnThreadCallsTheEngineOffTheMainThread() throws Exception
	{
		Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		JavaCallbacks.handleCommand(394, null, 7);
		// Polls for up to ten seconds, idling the main looper each round so any work posted there
		// can run, until the engine records the callback with its thread name.
		long end = System.currentTimeMillis() + 10000;
		while (!engine.has("nativeSpawnThread 7 on ")) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out; engine got:\n" + engine.text(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		String main = Looper.getMainLooper().getThread().getName();
		// The callback line must not name the main looper's thread; the trailing newline keeps a
		// longer name that begins the same way from matching.
		assertFalse(engine.text(), engine.has("nativeSpawnThread 7 on " + main + "\n"));
	}
}
