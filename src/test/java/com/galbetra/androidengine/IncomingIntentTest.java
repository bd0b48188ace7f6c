/*
 * Checks how the activity reports intents to the engine, read from the EngineOutput rule's log of
 * "nativeHandleStringsCommand" lines. A content URI is reported with its display name, MIME type
 * and byte size, and a file URI as a plain path with 0. A url extra is reported as given, and an
 * intent with only a type is reported under command 192. ActivityController drives the lifecycle,
 * so each test can check that every intent is reported once, whether it arrives at launch, while
 * paused, or after start.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IncomingIntentTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	@Before
	public void freshFileProvider()
	{
		// FileProvider keeps the folders of the first application it met, in this JVM an earlier test's
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	private static File file(String name, String content) throws Exception
	{
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(content.getBytes()); }
		return f;
	}

	private int count(String call)
	{
		// Splitting with limit -1 keeps empty trailing pieces, so a match at the very end still
		// counts. quote makes dots and slashes in URIs match literally.
		return engine.text().split("engine: " + java.util.regex.Pattern.quote(call), -1).length - 1;
	}

	@Test
	public void openedWithADocumentThenAFile() throws Exception
	{
		Uri doc = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.pelbera.SemaSV.fileprovider", file("doc.pdf", "%PDF-1.4"));
		Intent open = new Intent(Intent.ACTION_VIEW, doc);
		ActivityController<CitrusAndroidActivity> controller = Robolectric.buildActivity(CitrusAndroidActivity.class, open).setup();
		// URL, display name, type; the size as the value
		String reported = "nativeHandleStringsCommand 155 8 | " + doc + " | doc.pdf | application/pdf";
		assertTrue(engine.text(), engine.has(reported));

		// back from another app with the same intent: not reported again
		controller.pause().stop().restart().start().resume();
		assertEquals(1, count(reported));

		// opened with another document while paused: reported as the app comes back
		Uri ticket = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.pelbera.SemaSV.fileprovider", file("ticket.pdf", "%PDF-1.5"));
		controller.pause();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, ticket));
		controller.resume();
		String ticketReported = "nativeHandleStringsCommand 155 8 | " + ticket + " | ticket.pdf | application/pdf";
		assertEquals(engine.text(), 1, count(ticketReported));

		// opened again with a file, delivered before or (Android 10 and later) after onStart:
		// the path without "file://", once, and the document before it not again
		File notes = file("notes.txt", "hello");
		controller.pause().stop();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes)));
		controller.restart().start().resume();
		// File URIs are reported as absolute paths with null name and type and value 0. The
		// earlier ticket document stays at one report.
		assertEquals(engine.text(), 1, count("nativeHandleStringsCommand 155 0 | " + notes.getAbsolutePath() + " | null | null"));
		File later = file("later.txt", "hi");
		controller.pause().stop().restart().start();
		// This intent arrives after start but before resume, and is still reported once on resume.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(later)));
		controller.resume();
		assertEquals(engine.text(), 1, count("nativeHandleStringsCommand 155 0 | " + later.getAbsolutePath() + " | null | null"));
		assertEquals(1, count(ticketReported));
	}

	@Test
	public void aUrlExtraOrOnlyAType()
	{
		// The url extra is reported as given, with null name and type.
		Intent withUrl = new Intent(Intent.ACTION_VIEW).putExtra("url", "https://example.com/page");
		Robolectric.buildActivity(CitrusAndroidActivity.class, withUrl).setup();
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 155 0 | https://example.com/page | null | null"));

		Intent typed = new Intent(Intent.ACTION_SEND).setType("text/plain");
		Robolectric.buildActivity(CitrusAndroidActivity.class, typed).setup();
		// An intent with only a MIME type is reported under command 192 with the type alone.
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 192 0 | text/plain"));
	}
}
