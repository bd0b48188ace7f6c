/*
 * Checks that uploadStrings saves an engine image array in several ways: to a file under the root
 * path, to the MediaStore photo roll, or to an in-memory buffer that loadFile hands out once.
 * Saves can be PNG or JPEG, shrunk to a byte limit, or encrypted with the cipher registered
 * through command 204. It also checks that resizeImageFile and socialUploadImage produce images
 * the loaders read back. image builds repeatable pixel arrays, save and imageCipher wrap the
 * uploadStrings calls, and assertSamePixels compares results. imageCipher must run before any
 * encrypted save.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Job 16: the engine saves its images to files, the photo roll or memory, plain or encrypted. */
@RunWith(RobolectricTestRunner.class)
public class ImageSaveTest
{
	/** The engine's image: width, height, texture width, texture height, ..., pixels from index 8. */
	static int[] image(int w, int h, boolean noisy)
	{
		// Rows are textureWidth long and padding stays 0, as in loaded images; indexes 4 to 7 stay
		// 0.
		int tw = JavaCallbacks.fixTextureSize(w);
		int[] a = new int[8 + tw * JavaCallbacks.fixTextureSize(h)];
		a[0] = w; a[1] = h; a[2] = tw; a[3] = JavaCallbacks.fixTextureSize(h);
		// A fixed seed makes noisy images identical on every call. Random colours compress poorly,
		// so a byte limit forces real shrinking.
		Random random = new Random(3);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				a[8 + y * tw + x] = noisy ? 0xff000000 | random.nextInt(0x1000000) : Color.rgb(x * 40, y * 50, 90);
		return a;
	}

	static String root()
	{
		String root = JavaCallbacks.getRootPath(3);
		new File(root).mkdirs();
		return root;
	}

	static int save(String name, int album, int custom, int encrypted)
	{
		// Saves a 5x4 image with command 63; album picks the destination, where 3 writes under the
		// root folder and 1 goes to the photo roll. The last array's third and fourth bytes are
		// the custom and encrypted values passed in.
		return JavaCallbacks.uploadStrings(new String[]{name}, album, 63, image(5, 4, false), null, new byte[]{0, 100, (byte) custom, (byte) encrypted});
	}

	static void imageCipher()
	{
		// The 16 ASCII bytes give an AES-128 key; the same string fills both slots of the array.
		String key = Base64.encodeToString("0123456789abcdef".getBytes(), Base64.NO_WRAP);
		// AES-128, CBC, zero padding, random IV stored with the image
		JavaCallbacks.uploadStrings(new String[]{key, key}, 1 | 2 | 8 | 16, 204, null, null, null);
	}

	static void assertSamePixels(int[] expected, int[] loaded)
	{
		// Skips indexes 4 to 7: an image loaded after decryption has 1 at index 4, while a built
		// image has 0.
		assertArrayEquals(Arrays.copyOf(expected, 4), Arrays.copyOf(loaded, 4));
		assertArrayEquals(Arrays.copyOfRange(expected, 8, expected.length), Arrays.copyOfRange(loaded, 8, loaded.length));
	}

	@Test
	public void saveImageWritesFilesUnderFreshNames() throws Exception
	{
		String root = root();
		// Removes shots from earlier runs so that exactly two files are found after two saves.
		for (String old : new File(root).list())
			if (old.startsWith("shot")) new File(root, old).delete();
		assertEquals(0, save("shot.png", 3, 1, 0));
		assertSamePixels(image(5, 4, false), JavaCallbacks.loadImage("shot.png", 0, 0, 0, 0, 3));
		byte[] first = Files.readAllBytes(new File(root, "shot.png").toPath());

		// Saving under a name already taken still returns 0, writes a second file under another
		// name, and leaves the first file's bytes as they were.
		assertEquals(0, save("shot.png", 3, 1, 0));
		String[] shots = new File(root).list((dir, name) -> name.startsWith("shot") && name.endsWith(".png"));
		assertEquals(2, shots.length);
		assertArrayEquals(first, Files.readAllBytes(new File(root, "shot.png").toPath()));

		// a known extension is taken off whatever its case and put back in lower case
		new File(root, "photo.jpg").delete();
		assertEquals(0, save("photo.JPG", 3, 1, 0));
		byte[] jpeg = Files.readAllBytes(new File(root, "photo.jpg").toPath());
		// 0xFF 0xD8 opens every JPEG, so the .jpg extension chose the format.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		// A null image array is refused with -3.
		assertEquals(-3, JavaCallbacks.uploadStrings(new String[]{"none.png"}, 3, 63, null, null, new byte[]{0, 100, 1, 0}));
	}

	/**
	 * Stands in for the media provider under the "media" authority. It keeps copies of the last
	 * inserted and updated values, and insert returns the collection URI plus "7" so the test
	 * knows the item URI in advance.
	 */
	public static class Gallery extends ContentProvider
	{
		static ContentValues inserted, updated;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { inserted = new ContentValues(v); return Uri.withAppendedPath(u, "7"); }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { updated = new ContentValues(v); return 1; }
		/**
		 * Returns null because the written bytes are caught by the output stream registered on the
		 * resolver instead.
		 */
		@Override public ParcelFileDescriptor openFile(Uri u, String mode) { return null; }
	}

	@Test
	public void photoRollGoesToTheMediaStore()
	{
		Robolectric.setupContentProvider(Gallery.class, "media");
		Uri item = Uri.withAppendedPath(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "7");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Everything the save writes to the item URI lands in this buffer.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(item, written);

		// A name without an extension gets .png.
		assertEquals(0, save("roll", 1, 0, 0));
		assertEquals("roll.png", Gallery.inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		// The item is inserted as pending and updated to 0 after the bytes are written, so the
		// gallery never shows a half-written picture.
		assertEquals(1, (int) Gallery.inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		assertEquals(0, (int) Gallery.updated.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		assertSamePixels(image(5, 4, false), JavaCallbacks.loadImageInternal(written.toByteArray()));
	}

	@Test
	public void saveToMemoryHandsTheBytesOnceAndShrinksToTheLimit()
	{
		int[] noisy = image(60, 60, true);
		// A null name list with command 260 saves to memory and returns 1; the second argument of
		// 0 means no size limit.
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 260, noisy, null, new byte[]{0, 100, 0}));
		byte[] full = JavaCallbacks.loadFile(null, 0);
		assertSamePixels(noisy, JavaCallbacks.loadImageInternal(full));
		// The bytes are handed out once; a second loadFile gets null.
		assertNull(JavaCallbacks.loadFile(null, 0));

		int limit = full.length / 3;
		// With a limit of a third of the full size, the image is shrunk until it fits. It stays
		// square, with a side between 20 and 60.
		assertEquals(1, JavaCallbacks.uploadStrings(null, limit, 260, noisy, null, new byte[]{0, 100, 0}));
		byte[] small = JavaCallbacks.loadFile(null, 0);
		assertTrue(small.length <= limit);
		int[] shrunk = JavaCallbacks.loadImageInternal(small);
		assertTrue(shrunk[0] < 60 && shrunk[0] > 20 && shrunk[0] == shrunk[1]);

		// A first option byte of 1 gives JPEG output, starting with 0xFF.
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 260, noisy, null, new byte[]{1, 80, 0}));
		assertEquals((byte) 0xFF, JavaCallbacks.loadFile(null, 0)[0]);
		// no JPEG fits in 100 bytes
		assertEquals(-1, JavaCallbacks.uploadStrings(null, 100, 260, noisy, null, new byte[]{1, 80, 0}));
		assertNull(JavaCallbacks.loadFile(null, 0));
	}

	@Test
	public void encryptedSavesLoadBackThroughLoadImage() throws Exception
	{
		imageCipher();
		int[] picture = image(5, 4, false);
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 260, picture, null, new byte[]{0, 100, 1}));
		byte[] sealed = JavaCallbacks.loadFile(null, 0);
		// The sealed bytes start with the same four-byte marker the load test writes, followed by
		// the four bytes checked here.
		assertArrayEquals(new byte[]{(byte) 0xC5, 0x45, 0x49, 0x0F, 'I', 'V', 'I', 'V'}, Arrays.copyOf(sealed, 8));
		// Saves again because loadFile above used up the buffer. loadImage with a null name and
		// location 0 reads from that buffer.
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 260, picture, null, new byte[]{0, 100, 1}));
		int[] loaded = JavaCallbacks.loadImage(null, 0, 0x200000, 0, 0, 0);
		assertEquals(1, loaded[4]);
		assertSamePixels(picture, loaded);

		String root = root();
		new File(root, "secret.png").delete();
		assertEquals(0, save("secret.png", 3, 1, 1));
		assertEquals((byte) 0xC5, Files.readAllBytes(new File(root, "secret.png").toPath())[0]);
		loaded = JavaCallbacks.loadImage("secret.png", 0, 0x200000, 0, 0, 3);
		assertEquals(1, loaded[4]);
		assertSamePixels(picture, loaded);

		writePng(root + "plain.png", 40, 20);
		// The last argument true encrypts the resized output. 40x20 within 10x10 becomes 10x5 in a
		// 16x8 texture, and index 4 reports it decrypted.
		assertTrue(JavaCallbacks.resizeImageFile(root + "plain.png", root + "sealed.png", 10, 10, false, 100, true));
		loaded = JavaCallbacks.loadImage("sealed.png", 0, 0x200000, 0, 0, 3);
		assertArrayEquals(new int[]{10, 5, 16, 8, 1}, Arrays.copyOf(loaded, 5));
	}

	static void writePng(String path, int w, int h) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(path)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}

	@Test
	public void resizeImageFileHonoursLimitsExifAndUris() throws Exception
	{
		String root = root();
		writePng(root + "big.png", 40, 20);
		// 40x20 limited to 10x10 gives 10x5, and the .jpg destination gets JPEG bytes.
		assertTrue(JavaCallbacks.resizeImageFile(root + "big.png", root + "small.jpg", 10, 10, true, 80, false));
		byte[] jpeg = Files.readAllBytes(new File(root, "small.jpg").toPath());
		assertEquals((byte) 0xFF, jpeg[0]);
		assertArrayEquals(new int[]{10, 5}, Arrays.copyOf(JavaCallbacks.loadImage("small.jpg", 0, 0, 0, 0, 3), 2));

		// a photo taken sideways is turned upright
		ExifInterface exif = new ExifInterface(root + "small.jpg");
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// The source here is a file URI, and 0, 0 sets no size limit. The rotate-90 tag turns 10x5
		// into 5x10.
		assertTrue(JavaCallbacks.resizeImageFile(Uri.fromFile(new File(root + "small.jpg")), root + "upright.jpg", 0, 0, true, 90, false));
		assertArrayEquals(new int[]{5, 10}, Arrays.copyOf(JavaCallbacks.loadImage("upright.jpg", 0, 0, 0, 0, 3), 2));

		// nothing to do: same file, full quality, no limit
		String big = root + "big.png";
		// An old modification time would change if the call rewrote the file, so keeping it shows
		// nothing was written.
		assertTrue(new File(big).setLastModified(1000000L));
		assertTrue(JavaCallbacks.resizeImageFile(big, big, 0, 0, false, 100, false));
		assertEquals(1000000L, new File(big).lastModified());

		// A destination that is neither a path nor a URI gives false, as does a folder that does
		// not exist.
		assertFalse(JavaCallbacks.resizeImageFile(root + "big.png", Integer.valueOf(1), 10, 10, false, 80, false));
		assertFalse(JavaCallbacks.resizeImageFile(root + "big.png", root + "no/such/folder/small.jpg", 10, 10, false, 80, false));
	}

	@Test
	public void resizedImageAndPdfAttributeImage()
	{
		// Drains any result left by an earlier test, so the single fetch below sees this test's
		// result.
		JavaCallbacks.loadImageInternal(null);
		int[] picture = image(5, 4, false);
		// IMAGE_COMMAND_RESIZE: the engine takes the result once through loadImageInternal(null)
		assertEquals(1, JavaCallbacks.socialUploadImage(picture, null, 0, 109, 5, 4, null));
		assertSamePixels(picture, JavaCallbacks.loadImageInternal(null));
		assertNull(JavaCallbacks.loadImageInternal(null));

		// Command 359 accepts an image and returns 1; with no image it returns -1.
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 359, picture, null, null));
		assertEquals(-1, JavaCallbacks.uploadStrings(null, 0, 359, null, null, null));
	}
}
