/*
 * Checks sound effects, music and speech through the same JavaCallbacks entry points the engine
 * calls: LoadSound puts a file into a numbered slot, uploadStrings with numeric codes plays, seeks
 * and sets volume, and handleCommand codes query state. Real WAV files are written so the
 * SoundPool and MediaPlayer shadows have something to load, and each file's duration is registered
 * with ShadowMediaPlayer. The sound in slot 0 plays through the shared SoundPool, while the one in
 * slot 2 is played by a MediaPlayer whose shadow is caught with a create listener.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

/** Sound effects, music and speech, driven the way the engine drives them (JavaCallbacks). */
@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	/** Writes a real mono 16-bit PCM WAV of ms milliseconds into the files dir and registers its length. */
	private static String wav(String name, int ms) throws Exception
	{
		// At 8000 samples a second, 300 ms gives 2400 samples, 4800 data bytes and, with the
		// 44-byte header, a 4844-byte buffer.
		int rate = 8000, samples = rate * ms / 1000;
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		// A RIFF header for PCM format 1, one channel and 16 bits: the RIFF size is 36 plus the
		// data bytes (4840 for 300 ms), and the byte rate is rate times 2 because each sample
		// takes two bytes.
		b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(samples * 2);
		for (int n = 0; n < samples; n++)
			b.putShort((short) (8000 * Math.sin(n * 0.3)));
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream os = new FileOutputStream(f))
		{
			os.write(b.array());
		}
		// ShadowMediaPlayer needs a duration registered for the path; ms becomes the length the
		// player reports.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return f.getPath();
	}

	private static int command(int code, int value)
	{
		return JavaCallbacks.handleCommand(code, null, value);
	}

	private static int numbers(int code, int[] ints, float... floats)
	{
		// Only ints and floats are passed; the strings and the last argument stay null.
		return JavaCallbacks.uploadStrings(null, 0, code, ints, floats, null);
	}

	@Test
	public void soundEffectPlaysFromThePoolOnceLoadedAndStops() throws Exception
	{
		String path = wav("click.wav", 300);
		// Each test sends 391 with 4 and 4 before loading sounds, and it returns 1.
		assertEquals(1, numbers(391, new int[] { 4, 4 }));
		// LoadSound puts the file in slot 0 with volume 1 and returns 1 while the pool is still
		// loading it.
		assertEquals(1, JavaCallbacks.LoadSound(path, 0, 0, 0, 0, 1f, "", "", "", 0, ""));
		ShadowSoundPool pool = shadowOf(JavaCallbacks.mSoundPool);

		// played while the pool still loads it: it plays when the pool reports it loaded
		assertEquals(0, numbers(390, new int[] { 0, 1 }, 0.5f));
		assertEquals(1, command(83, 0));
		pool.notifyPathLoaded(path, true);
		List<ShadowSoundPool.Playback> played = pool.getPathPlaybacks(path);
		assertEquals(1, played.size());
		// The deferred play keeps its volume: left volume 0.5.
		assertEquals(0.5f, played.get(0).leftVolume, 0.001f);

		int handle = numbers(390, new int[] { 0, 1 }, 0.7f);
		// Once the sound is loaded, play returns a positive stream handle.
		assertTrue("stream " + handle, handle > 0);
		assertEquals(1, command(83, 0));
		// 278 returns the length in milliseconds: 300, as the file was written.
		assertEquals(300, command(278, 0));
		// 389 stops by handle, after which 83 reports 0 for slot 0.
		command(389, handle);
		assertEquals(0, command(83, 0));
	}

	@Test
	public void musicPlaysPausesWithTheAppAndStops() throws Exception
	{
		String path = wav("music.wav", 60000);
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The create listener keeps the shadow of the MediaPlayer that the code makes, so the test
		// can inspect its state.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		ActivityController<CitrusAndroidActivity> app = Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		numbers(391, new int[] { 4, 4 });
		// Slot 2 takes 1000 here, which is what 279 later reports for the handle.
		assertEquals(1, JavaCallbacks.LoadSound(path, 2, 1000, 0, 0, 0.5f, "", "", "", 0, ""));
		assertEquals(60000, command(278, 2));

		int handle = numbers(390, new int[] { 2, 0 }, 0f);
		assertEquals("sound 2 of 4 encoded", -3, handle);
		// Idling lets the player's queued callbacks run, after which 83 reports slot 2 playing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, command(83, 2));
		assertEquals(1000, command(279, handle));
		assertTrue(player[0].isReallyPlaying());
		// 392 sets the volume by handle, seen on the player as 0.25.
		numbers(392, new int[] { handle }, 0.25f);
		assertEquals(0.25f, player[0].getLeftVolume(), 0.001f);

		// 299 with slot 2 and 1 pauses it, read back through 297 as 1; 0 resumes it.
		numbers(299, new int[] { 2, 1 });
		assertEquals(1, command(297, 2));
		numbers(299, new int[] { 2, 0 });
		assertEquals(0, command(297, 2));

		// Pausing the activity pauses the player and 297 reads 1; resuming plays it again and 297
		// reads 0.
		app.pause();
		assertEquals(1, command(297, 2));
		assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
		app.resume();
		assertEquals(0, command(297, 2));
		assertTrue(player[0].isReallyPlaying());

		// 280 seeks the handle to 3000 ms; once the looper has run the seek, 298 reads the
		// position back.
		numbers(280, new int[] { handle, 3000 });
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3000, command(298, 2));

		// Stopping leaves the MediaPlayer paused rather than released; 388 then releases it,
		// emptying slot 2, so its length reads 0 and play returns 0.
		command(389, handle);
		assertEquals(0, command(83, 2));
		assertEquals(0, command(297, 2));
		assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
		command(388, 2);
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		assertEquals(0, command(278, 2));
		assertEquals(0, numbers(390, new int[] { 2, 0 }, 0f));
	}

	@Test
	public void aSoundThatDoesNotLoadIsReportedAndItsAlternativeIsTried() throws Exception
	{
		numbers(391, new int[] { 4, 4 });
		String missing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.ogg").getPath();
		// Neither an absolute path nor a sounds/ path that does not exist loads: LoadSound returns
		// 0 and the slot stays empty.
		assertEquals(0, JavaCallbacks.LoadSound(missing, 1, 0, 0, 0, 1f, "", "", "", 0, ""));
		assertEquals(0, JavaCallbacks.LoadSound("sounds/none.ogg", 1, 0, 0, 0, 1f, "", "", "", 0, ""));
		assertEquals(0, command(278, 1));
		assertEquals(0, numbers(390, new int[] { 1, 0 }, 1f));

		String alternative = wav("alt.wav", 10000);
		// The eighth argument names an alternative file, tried when the first path fails; it
		// loads, and its 10000 ms length is reported.
		assertEquals(1, JavaCallbacks.LoadSound(missing, 1, 0, 0, 0, 1f, "", alternative, "", 0, ""));
		assertEquals(10000, command(278, 1));
	}

	@Test
	public void textIsSpokenOnceTheSpeechEngineIsReady()
	{
		CitrusSoundObject.clean(); // as when the activity stops: no speech engine yet
		Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		// The request is accepted with 1 even though the speech engine has not finished starting;
		// the text waits.
		assertEquals(1, JavaCallbacks.uploadStrings(new String[] { "hello there" }, 0, 150, null, null, null));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNull(shadowOf(tts).getLastSpokenText());
		// Reporting success from the init listener speaks the waiting text.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("hello there", shadowOf(tts).getLastSpokenText());

		ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
		// The second string gives the locale, available here because France was added; the text is
		// queued after earlier speech with QUEUE_ADD.
		assertEquals(1, JavaCallbacks.uploadStrings(new String[] { "bonjour", "fr_FR" }, 1, 150, null, null, null));
		assertEquals("bonjour", shadowOf(tts).getLastSpokenText());
		assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
		// A locale the speech engine lacks makes the request return 0.
		assertEquals(0, JavaCallbacks.uploadStrings(new String[] { "x", "xx-YY" }, 0, 150, null, null, null));
	}
}
