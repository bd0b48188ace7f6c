/*
 * Checks how engine commands turn into system intents. A request is begun with handleCommand 1
 * (value 0 for email, 1 for a share), filled with recipients, subject, body, type and files, and
 * sent with 2, which the activity launches through a chooser for a result. Attached files reach
 * receivers as content uris of the app's file provider, and nameAndSize queries that provider the
 * way a receiving app would. Dial, SMS and clipboard commands act at once and are checked on the
 * started activity or on the clipboard service.
 */
package com.galbetra.androidengine;

import static com.galbetra.androidengine.JavaCallbacks.handleCommand;
import static com.galbetra.androidengine.JavaCallbacks.getString;
import static com.galbetra.androidengine.JavaCallbacks.saveFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** Email, share, dial, SMS and clipboard, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentTest
{
	private Application app;
	private CitrusAndroidActivity activity;

	@Before
	public void start() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		FileIoTest.freshPaths();
		activity = Robolectric.buildActivity(CitrusAndroidActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	private Intent chosen()
	{
		// Takes the next activity started for result; it must be a chooser, and the intent the
		// engine built travels inside it as EXTRA_INTENT.
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, sent.intent.getAction());
		return sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Name and size of what a content uri names, asked of its provider as a receiving app would. */
	private String nameAndSize(Uri uri)
	{
		// Only uris from the app's own file provider pass; the query's first row gives the display
		// name and byte size.
		assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null))
		{
			assertTrue(c.moveToFirst());
			return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
		}
	}

	@Test
	public void emailCarriesRecipientsSubjectBodyAndAttachment() throws Exception
	{
		// Six bytes are saved, so the attachment must later report size 6.
		saveFile("report.txt", "report".getBytes(), 6, 3, 0);
		assertEquals(0, handleCommand(1, null, 0));
		// The value picks the field: 0 for To, 1 for Cc, 2 for Bcc; semicolons split one string
		// into several addresses.
		handleCommand(86, "a@x.org;b@y.org", 0);
		handleCommand(86, "c@z.org", 1);
		handleCommand(86, "d@z.org", 2);
		handleCommand(3, "Subject line", 0);
		handleCommand(4, "Body text", 0);
		// Attaching an existing file returns 0; sending then returns 0 and launches the chooser.
		assertEquals(0, handleCommand(6, "report.txt", 0));
		assertEquals(0, handleCommand(2, null, 0));

		Intent mail = chosen();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[]{"a@x.org", "b@y.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[]{"c@z.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertArrayEquals(new String[]{"d@z.org"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
		assertEquals("Subject line", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body text", mail.getStringExtra(Intent.EXTRA_TEXT));
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("report.txt 6", nameAndSize(attached));
		// The receiving app can read the attachment only if the read-uri grant flag is set.
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(-1, handleCommand(2, null, 0)); // already sent
		// Asking 321 for a content uri of a file that was never saved gives null.
		assertNull(getString(new String[]{"none.txt", "com.example.viewer"}, 3, 321, null, null, null));
	}

	@Test
	public void shareToAnyAppSendsSeveralFilesOrPlainText() throws Exception
	{
		saveFile("one.txt", "1".getBytes(), 1, 3, 0);
		saveFile("two.txt", "22".getBytes(), 2, 3, 0);
		// Value 1 begins a share to any app rather than an email.
		handleCommand(1, null, 1);
		handleCommand(5, "text/plain", 0);
		handleCommand(6, "one.txt", 0);
		handleCommand(6, "two.txt", 0);
		// A missing file returns -1 and is left out, so only two uris go with the intent.
		assertEquals(-1, handleCommand(6, "missing.txt", 0));
		handleCommand(2, null, 0);
		Intent share = chosen();
		// More than one file makes it ACTION_SEND_MULTIPLE, with a list of uris in EXTRA_STREAM.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals("text/plain", share.getType());
		ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		assertEquals("one.txt 1", nameAndSize(files.get(0)));
		assertEquals("two.txt 2", nameAndSize(files.get(1)));

		// nothing given: an empty plain-text share
		handleCommand(1, null, 1);
		// The earlier files do not carry over into this new request, so no stream is attached.
		handleCommand(2, null, 0);
		Intent empty = chosen();
		assertEquals("text/plain", empty.getType());
		assertEquals("", empty.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(empty.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void dialSmsAndClipboardReachTheSystem()
	{
		// Dial returns 1 and starts ACTION_DIAL with a tel: uri, which only fills in the number
		// without calling.
		assertEquals(1, handleCommand(87, "+15551234", 0));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:+15551234"), dial.getData());

		// 387 returns 1 and views an sms: uri.
		assertEquals(1, handleCommand(387, "5550000", 0));
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals(Uri.parse("sms:5550000"), sms.getData());

		// 386 returns 0 and puts the text into the first item of the primary clip.
		assertEquals(0, handleCommand(386, "copied text", 0));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void anotherAppGetsAContentUriForAnEngineFile()
	{
		saveFile("doc.txt", "shared".getBytes(), 6, 3, 0);
		// 321 takes the file name and another app's package name and returns the uri as bytes,
		// which FileIoTest.text turns back into a string.
		byte[] answer = getString(new String[]{"doc.txt", "com.example.viewer"}, 3, 321, null, null, null);
		assertEquals("doc.txt 6", nameAndSize(Uri.parse(FileIoTest.text(answer))));
	}
}
