package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contacts: U 254 starts reading the contacts provider, G 255 hands the engine the JSON. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	/** The device's contacts: one person with a phone number and an email address, one with a name only. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			String path = uri.getPath();
			if (path.startsWith("/data/phones"))
				return rows(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, "1".equals(args[0]) ? "+1 555 0100" : null);
			if (path.startsWith("/data/emails"))
				return rows(new String[]{ContactsContract.CommonDataKinds.Email.DATA}, "1".equals(args[0]) ? "ann@example.org" : null);
			MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
			c.addRow(new Object[]{"1", "Ann \"Nan\" Lee", 1});
			c.addRow(new Object[]{"2", "Bob", 0});
			return c;
		}

		private static Cursor rows(String[] columns, String value)
		{
			MatrixCursor c = new MatrixCursor(columns);
			if (value != null) c.addRow(new Object[]{value});
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void engineGetsTheDevicesContactsAsJson() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

		assertEquals(0, JavaCallbacks.uploadStrings(null, 0, 254, new int[]{0, 28, 12, 255}, null, null));
		byte[] json = null;
		// the contacts are read in the background; a forced read starts again and answers null until done
		for (int i = 0; i < 200 && json == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			json = JavaCallbacks.getString(null, i == 0 ? 1 : 0, 255, null, null, null);
			if (i == 0) assertNull(json);
			if (json == null) Thread.sleep(25);
		}
		assertEquals("[{\"id\":\"1\",\"name\":\"Ann \\\"Nan\\\" Lee\",\"phone\":\"+1 555 0100\",\"email\":\"ann@example.org\","
				+ "\"image_uri\":\"content://com.android.contacts/contacts/1\"},"
				+ "{\"id\":\"2\",\"name\":\"Bob\",\"image_uri\":\"content://com.android.contacts/contacts/2\"},]",
				FileIoTest.text(json));
	}
}
