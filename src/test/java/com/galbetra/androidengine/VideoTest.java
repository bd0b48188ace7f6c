/*
 * Plays videos through the engine's command entry points against Robolectric's media player,
 * surface view and metadata retriever shadows. Each playback test starts a video with
 * uploadStrings, then acts as the platform would: it creates the video view's surface and tells
 * the newest player its size. Later commands are checked against the player's state and the lines
 * that the EngineOutput rule captured. The main looper is idled after each call, so that work
 * posted to it has run before the checks. The last test opens, reads and closes a frame retriever
 * through commands and loads a thumbnail.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	private CitrusAndroidActivity activity;
	/**
	 * Every player created in a test, in creation order; surfaceCreated takes the last one.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void start()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbera.SemaSV");
		activity = Robolectric.buildActivity(CitrusAndroidActivity.class, launch).setup().get();
		// every data source is a 5 s video that prepares at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private static void idle()
	{
		// Runs the tasks already queued on the main looper without moving its clock on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine's PlayVideo (uploadStrings 393): box x, y, w, h, root, flags, scale, instance index. */
	private static int playVideo(String path, int root, int index)
	{
		int r = JavaCallbacks.uploadStrings(new String[]{path}, 0, 393, new int[]{10, 20, 320, 180, root, 0, 0, index}, null, null);
		// Lets the posted work run, so the video view exists when the caller looks for it.
		idle();
		return r;
	}

	private SurfaceView videoView()
	{
		// Returns the first SurfaceView child that is not the GL view, or null once the video view
		// has been removed.
		for (int i = 0; i < activity.mGLlayout.getChildCount(); i++)
		{
			View v = activity.mGLlayout.getChildAt(i);
			if (v instanceof SurfaceView && !(v instanceof CitrusGLSurfaceView))
				return (SurfaceView) v;
		}
		return null;
	}

	/** As the platform does: the video view's surface is created, then the player learns the video's size. */
	private MediaPlayer surfaceCreated(int width, int height)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(videoView())).getFakeSurfaceHolder();
		// The callback list is copied, so a callback that adds or removes callbacks cannot disturb
		// the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		idle();
		// A width of 0 means no size is reported, as for a file that fails to open.
		if (width == 0)
			return null;
		MediaPlayer player = players.get(players.size() - 1);
		// The listener is read from the player's private field and called directly to report the
		// size.
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
		listener.onVideoSizeChanged(player, width, height);
		return player;
	}

	@Test
	public void playsAFileWithTheEngineControlsAndReportsTheEnd()
	{
		assertEquals(1, playVideo("clip.mp4", 3, 41));
		// a 640x480 video fitted into the 320x180 box: 240x180, centred
		MediaPlayer player = surfaceCreated(640, 480);
		assertEquals(DataSource.toDataSource(JavaCallbacks.getRootPath(3) + "clip.mp4"), shadowOf(player).getDataSource());
		// The scale is min(320/640, 180/480) = 0.375, giving 240 x 180. x = 10 + (320 - 240) / 2 =
		// 50, and y stays 20.
		assertTrue(engine.has("nativeHandleStringsCommand 15 1 | 50 | 20 | 240 | 180"));
		assertEquals(State.STARTED, shadowOf(player).getState());

		// 113 returns the 5000 ms duration that start() gives every source.
		assertEquals(5000, JavaCallbacks.handleCommand(113, null, 0));
		JavaCallbacks.handleCommand(172, null, 1500);
		idle();
		// After the seek by 172, 74 reads back the 1500 ms position.
		assertEquals(1500, JavaCallbacks.handleCommand(74, null, 0));
		// 32768 comes out as a left volume of 0.5.
		assertEquals(2, JavaCallbacks.handleCommand(84, null, 32768));
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
		JavaCallbacks.handleCommand(133, null, 1);
		assertEquals(State.PAUSED, shadowOf(player).getState());
		JavaCallbacks.handleCommand(133, null, 0);
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertFalse(engine.has("nativeHandleCommand 15 -1"));

		// After the seek, 3500 ms of the clip remain, so four seconds of looper time reach the
		// end. The player is then released and the view removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(engine.has("nativeHandleCommand 15 -1"));
		assertEquals(State.END, shadowOf(player).getState());
		assertNull(videoView());
	}

	@Test
	public void stopByIndexAndAMissingAsset()
	{
		playVideo("stop.mp4", 3, 42);
		MediaPlayer player = surfaceCreated(320, 180);
		// a stale index stops nothing; the current one stops without a finish report
		JavaCallbacks.handleCommand(72, null, 7);
		idle();
		assertEquals(State.STARTED, shadowOf(player).getState());
		// 42 is the index that playVideo was given, so this call stops the video.
		JavaCallbacks.handleCommand(72, null, 42);
		idle();
		assertEquals(State.END, shadowOf(player).getState());
		assertNull(videoView());
		assertFalse(engine.has("nativeHandleCommand 15 -1"));

		// an asset that is not there ends the video at once, with its finish report
		playVideo("no_such_video.mp4", 0, 43);
		// No size is reported, because the asset is not there.
		surfaceCreated(0, 0);
		assertTrue(engine.has("nativeHandleCommand 15 -1"));
	}

	@Test
	public void aRebuildThatReattachesTheSurfaceLeavesOnePlayer()
	{
		playVideo("rebuild.mp4", 3, 44);
		MediaPlayer first = surfaceCreated(320, 180);
		// the view is rebuilt (as CheckView or a layer-mode change does) and the video view re-attached
		activity.EndView();
		activity.ShowView();
		MediaPlayer second = surfaceCreated(320, 180);
		// Re-attaching the view releases the player from before, and only the new one plays.
		assertEquals(State.END, shadowOf(first).getState());
		assertEquals(State.STARTED, shadowOf(second).getState());
	}

	@Test
	public void frameReaderAndThumbnail()
	{
		String path = JavaCallbacks.getRootPath(3) + "frames.mp4";
		// The shadow answers only for this exact path, root 3 plus the file name, so the engine
		// must build the same string.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "125");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addFrame(path, 2000, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));

		// 314 opens the file under root 3; 317 then returns its metadata as JSON text.
		assertEquals(1, JavaCallbacks.uploadStrings(new String[]{"frames.mp4"}, 0, 314, new int[]{3}, null, null));
		String info = new String(JavaCallbacks.getString(null, 0, 317, null, null, null));
		assertTrue(info, info.startsWith("{\"framecount\":\"125\","));
		assertTrue(info, info.contains(",\"width\":\"640\""));
		// 316 closes it; afterwards 315 gives 0 and 317 gives null.
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 316, null, null, null));
		// closed: no frame (Robolectric's retriever has no frames by index, so 315 is only checked closed)
		assertEquals(0, JavaCallbacks.uploadStrings(null, 0, 315, new int[]{3}, null, null));
		assertNull(JavaCallbacks.getString(null, 0, 317, null, null, null));

		// the thumbnail at 2 s; the engine takes the pixels through loadImageInternal(null)
		assertEquals(1, JavaCallbacks.uploadStrings(new String[]{"frames.mp4"}, 0, 293, new int[]{3, 2000}, null, null));
		int[] image = JavaCallbacks.loadImageInternal(null);
		assertEquals(20, image[0]);
		assertEquals(10, image[1]);
		// No frame was added for this file, so the call answers 0.
		assertEquals(0, JavaCallbacks.uploadStrings(new String[]{"other.mp4"}, 0, 293, new int[]{3, 2000}, null, null));
	}
}
