/*
 * Exercises the engine's file calls in JavaCallbacks. These cover root paths by index, saving and
 * appending, loading, existence, size and time queries, wildcard listings, making and removing
 * folders, copies and moves between roots, content URIs, free and total space, and cache cleaning.
 * Before each test, the root paths cached in JavaCallbacks and in FileProvider are reset by
 * reflection, because those caches outlive each test's data folders. Results are checked both
 * through return values and through the real files the calls leave behind.
 */
package com.galbetra.androidengine;

import static com.galbetra.androidengine.JavaCallbacks.handleCommand;
import static com.galbetra.androidengine.JavaCallbacks.uploadStrings;
import static com.galbetra.androidengine.JavaCallbacks.saveFile;
import static com.galbetra.androidengine.JavaCallbacks.loadFile;
import static com.galbetra.androidengine.JavaCallbacks.testFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/** File IO for the engine: root paths, load/save/test, listing, folders, copies, sizes and cache cleaning. */
@RunWith(RobolectricTestRunner.class)
public class FileIoTest
{
	private Application app;

	@Before
	public void freshRoots() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		freshPaths();
	}

	/**
	 * Root paths (JavaCallbacks) and FileProvider roots are cached for the process, while each
	 * Robolectric test has its own data folders: forget the cached ones.
	 */
	static void freshPaths() throws Exception
	{
		Field paths = JavaCallbacks.class.getDeclaredField("_paths");
		paths.setAccessible(true);
		// Sized 10, so root indexes 0 to 9 can be looked up again; the tests use 1, 2, 3, 5 and 6.
		paths.set(null, new String[10]);
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** The engine's strings come back NUL-terminated. */
	static String text(byte[] b)
	{
		if (b == null) return null;
		int n = b.length;
		// Only one trailing zero byte is dropped, so {'a', 'b', 0} becomes "ab", and an array
		// without a terminator is kept whole.
		if (n > 0 && b[n - 1] == 0) n--;
		return new String(b, 0, n, StandardCharsets.UTF_8);
	}

	static String getString(String[] s, int flags, int id)
	{
		return text(JavaCallbacks.getString(s, flags, id, null, null, null));
	}

	@Test
	public void engineSavesAppendsLoadsListsAndDeletesFilesUnderItsRoots()
	{
		// Root 3 is the app's files folder and root 6 a download folder under external files; both
		// end with a slash, so names are appended directly.
		String root = getString(null, 3, 159);
		assertEquals(app.getFilesDir().getAbsolutePath() + "/", root);
		assertEquals(app.getExternalFilesDir(null).getAbsolutePath() + "/download/", getString(null, 6, 159));
		assertEquals(root, getString(null, 42, 159)); // out of range -> files root

		// Command 186 makes the folder notes and returns 0, after which 188 answers 1 for it; 187
		// further down removes it once it is empty.
		assertEquals(0, uploadStrings(new String[]{"notes"}, 3, 186, null, null, null));
		assertEquals(1, uploadStrings(new String[]{"notes"}, 3, 188, null, null, null));
		// Asking for 99 bytes of the 5-byte "hello" still writes and returns 5. A last argument of
		// 1 appends, so adding 6 bytes gives "hello world".
		assertEquals(5, saveFile("notes/a.txt", "hello".getBytes(), 99, 3, 0));
		assertEquals(6, saveFile("notes/a.txt", " world".getBytes(), 6, 3, 1));
		assertEquals(3, saveFile("notes/b.bin", "abc".getBytes(), 3, 3, 0));
		assertEquals("hello world", new String(loadFile("notes/a.txt", 3)));
		assertEquals(1, handleCommand(397, "notes/a.txt", 3));
		// The size after the append is 11 bytes; the time from 281 is in seconds and is only
		// checked to be within an hour of now.
		assertEquals(11, handleCommand(307, "notes/a.txt", 3));
		long created = handleCommand(281, "notes/a.txt", 3);
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - created) < 3600);

		// listing: "folder*ending..." ; folders are marked with '?'
		assertEquals("a.txt", text(loadFile("notes/*.txt", 3)));
		// Names in a listing are separated by '*' in no fixed order, hence the sort before
		// comparing.
		String[] both = text(loadFile("notes/*", 3)).split("\\*");
		Arrays.sort(both);
		assertEquals("[a.txt, b.bin]", Arrays.toString(both));
		assertTrue(Arrays.asList(text(loadFile("*", 3)).split("\\*")).contains("?notes"));

		// copy to the download root, then move within the files root
		assertEquals(0, uploadStrings(new String[]{"notes/a.txt", "a.txt"}, 0, 190, new int[]{3, 6}, null, null));
		assertEquals("hello world", new String(loadFile("a.txt", 6)));
		assertEquals(1, testFile("notes/a.txt", 3));
		// Command 189 within root 3 moves: b.bin is gone and c.bin holds its bytes.
		assertEquals(0, uploadStrings(new String[]{"notes/b.bin", "notes/c.bin"}, 0, 189, new int[]{3, 3}, null, null));
		assertEquals(0, testFile("notes/b.bin", 3));
		assertEquals("abc", new String(loadFile("notes/c.bin", 3)));

		// delete files, then the emptied folder
		assertEquals(1, saveFile("notes/a.txt", null, -1, 3, 0));
		assertEquals(1, saveFile("notes/c.bin", null, -1, 3, 0));
		assertEquals(0, uploadStrings(new String[]{"notes"}, 3, 187, null, null, null));
		assertFalse(new File(root, "notes").exists());
	}

	@Test
	public void contentUrisAreReadSizedAndCopied()
	{
		Uri uri = Uri.parse("content://com.example.docs/doc/1");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream("from another app".getBytes()));
		assertEquals("from another app", new String(loadFile(uri.toString(), 3)));
		assertEquals(16, handleCommand(307, uri.toString(), 3));
		assertEquals(0, uploadStrings(new String[]{uri.toString(), "doc.txt"}, 0, 190, new int[]{3, 3}, null, null));
		assertEquals("from another app", new String(loadFile("doc.txt", 3)));
	}

	@Test
	public void contentStreamsThatReportLessThanTheyHoldAreReadAndCopiedWhole()
	{
		Uri uri = Uri.parse("content://com.example.docs/doc/2");
		// in two parts, it reports only the first as available, as a pipe from a provider may
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new SequenceInputStream(
				new ByteArrayInputStream("first ".getBytes()), new ByteArrayInputStream("second".getBytes())));
		// Reading continues past the part the stream first reports as available, so both parts
		// arrive in the load, the copy and CopyUriToFile.
		assertEquals("first second", new String(loadFile(uri.toString(), 3)));
		assertEquals(0, uploadStrings(new String[]{uri.toString(), "doc.txt"}, 0, 190, new int[]{3, 3}, null, null));
		assertEquals("first second", new String(loadFile("doc.txt", 3)));
		// CopyUriToFile takes a full path, built here from root 3 plus a name.
		assertTrue(JavaCallbacks.CopyUriToFile(uri, JavaCallbacks.getRootPath(3) + "picked.txt"));
		assertEquals("first second", new String(loadFile("picked.txt", 3)));
	}

	@Test
	public void missingFilesAndFoldersGiveTheEngineItsErrorAnswers()
	{
		// Missing files and listings of missing folders give null, and the 397, 307 and 281
		// queries answer 0.
		assertNull(loadFile("none.txt", 3));
		assertNull(loadFile("none/*.txt", 3));
		assertEquals(0, handleCommand(397, "none.txt", 3));
		assertEquals(0, handleCommand(307, "none.txt", 3));
		assertEquals(0, handleCommand(281, "none.txt", 3));
		// Null data with a positive length fails with -1, as does writing into a folder that does
		// not exist.
		assertEquals(-1, saveFile("x.txt", null, 3, 3, 0));
		assertEquals(-1, saveFile("no/such/folder/x.txt", "x".getBytes(), 1, 3, 0));
		// A failed copy returns -1 and leaves no target file.
		assertEquals(-1, uploadStrings(new String[]{"none.txt", "copy.txt"}, 0, 190, new int[]{3, 3}, null, null));
		assertFalse(new File(app.getFilesDir(), "copy.txt").exists());
	}

	@Test
	public void spaceAndCacheCleaningWorkOnTheRootTheEngineNames() throws Exception
	{
		// Here root 2 answers "0" for free space and root 1 "0" for total space. Root 5 instead
		// matches its folder's own usable and total space.
		assertEquals("0", getString(null, 2, 185));
		assertEquals("0", getString(null, 1, 191));
		File root = new File(getString(null, 5, 159));
		assertEquals(root.getUsableSpace(), Long.parseLong(getString(null, 5, 185)));
		assertEquals(root.getTotalSpace(), Long.parseLong(getString(null, 5, 191)));

		File old = new File(root, "old.tmp"), fresh = new File(root, "fresh.tmp");
		new FileOutputStream(old).close();
		new FileOutputStream(fresh).close();
		long now = System.currentTimeMillis();
		// old is dated one hour back, while fresh keeps the current time.
		assertTrue(old.setLastModified(now - 3600_000L));
		// The cut-off is a minute ago, in seconds, and 5 names the root: old, an hour old, is
		// removed, while fresh, newer than the cut-off, stays.
		uploadStrings(null, 0, 242, new int[]{(int) (now / 1000 - 60), 5}, null, null);
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}
}
