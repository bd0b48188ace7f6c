/*
 * Tests the photo, video and file pickers. An engine call starts an activity for result with a
 * fixed request code, and the test plays back the answer through receiveResult with content URIs
 * from FileProvider. It then checks what the engine hears and that the picked content was copied
 * into the app's own storage. Each test gets a fresh activity and an emptied FileProvider cache
 * first.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PickerTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	private CitrusAndroidActivity activity;

	@Before
	public void start()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbera.SemaSV");
		activity = Robolectric.buildActivity(CitrusAndroidActivity.class, launch).setup().get();
		// FileProvider keeps the folders of the first application it met, in this JVM an earlier test's
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file another app offers, as the content URI a picker hands back. */
	private static Uri offered(String name, byte[] content) throws Exception
	{
		// Written to the cache directory and turned into a content URI of the app's own provider,
		// so the activity receives a content URI rather than a file path.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(content); }
		return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.pelbera.SemaSV.fileprovider", f);
	}

	private IntentForResult started()
	{
		// Idles first because the start may be posted; null when nothing was started.
		idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private int reported(String call)
	{
		// Returns the first number after the call name in the output, and fails with the whole
		// output when there is none.
		Matcher m = Pattern.compile("engine: " + call + " (\\d+)").matcher(engine.text());
		assertTrue(engine.text(), m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void aPhotoFromTheGalleryReachesTheEngine() throws Exception
	{
		// source 0 (gallery), limits 200x200, PNG, quality 100, not encrypted
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 395, new int[]{0, 200, 200, 0, 100, 0}, null, null));
		IntentForResult pick = started();
		assertEquals(1, pick.requestCode);
		Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
		assertEquals("image/*", inner.getType());

		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// A real 40 x 30 PNG is offered, inside the 200 x 200 limits; the engine must be given a
		// positive image index whose file exists.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(offered("photo.png", png.toByteArray())));
		int index = reported("nativeUserImage");
		assertTrue(index > 0);
		assertTrue(new File(activity.getPhotoName(index, false)).exists());

		// a cancelled pick reports no image
		JavaCallbacks.uploadStrings(null, 0, 395, new int[]{0, 200, 200, 0, 100, 0}, null, null);
		engine.clear();
		// Cancelled: the engine still hears nativeUserImage, with three zeros.
		shadowOf(activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
		assertTrue(engine.has("nativeUserImage 0 0 0"));
	}

	@Test
	public void aVideoFromTheGalleryOrNoCameraApp() throws Exception
	{
		// 292 with "0" and 30 returns 1 and starts a video pick with request code 5.
		assertEquals(1, JavaCallbacks.handleCommand(292, "0", 30));
		IntentForResult pick = started();
		assertEquals(5, pick.requestCode);
		assertEquals("video/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		byte[] video = "not really a video".getBytes();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(offered("clip.mp4", video)));
		int index = reported("nativeHandleCommand 291");
		assertTrue(index > 0);
		// The copy under getVideoName(index) must hold the offered bytes unchanged.
		assertArrayEquals(video, Files.readAllBytes(new File(activity.getVideoName(index)).toPath()));

		// no app records video here: nothing starts and the engine hears "none"
		engine.clear();
		JavaCallbacks.handleCommand(292, "1", 30);
		assertNull(started());
		assertTrue(engine.has("nativeHandleCommand 291 0"));
	}

	@Test
	public void filesPickedTogetherAreCopiedAndNamed() throws Exception
	{
		// Earlier copies in root 6 are removed, so the names and content checked below come from
		// this pick.
		new File(JavaCallbacks.getRootPath(6), "a.pdf").delete();
		new File(JavaCallbacks.getRootPath(6), "b.txt").delete();
		// mime types, then (unused, unused, multiple, title, artist)
		assertEquals(1, JavaCallbacks.uploadStrings(new String[]{"application/pdf", "text/plain"}, 0, 326, new int[]{0, 0, 1, 0, 0}, null, null));
		IntentForResult pick = started();
		assertEquals(7, pick.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		assertEquals("*/*", pick.intent.getType());
		assertArrayEquals(new String[]{"application/pdf", "text/plain"}, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
		assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		// The two files come back as ClipData items, not as the intent's data URI.
		ClipData both = ClipData.newRawUri("", offered("a.pdf", "%PDF".getBytes()));
		both.addItem(new ClipData.Item(offered("b.txt", "hello".getBytes())));
		Intent result = new Intent();
		result.setClipData(both);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
		// each file is copied into root 6 under its own name: name, title, artist, document id
		assertTrue(engine.has("nativeHandleStringsCommand 327 0 | a.pdf | null | null | null | b.txt | null | null | null"));
		assertEquals("hello", new String(Files.readAllBytes(new File(JavaCallbacks.getRootPath(6), "b.txt").toPath())));
	}
}
