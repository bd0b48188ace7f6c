/*
 * Checks that the engine's image loaders turn encoded pictures into an int array: a header of
 * width, height, texture width, texture height and an encrypted flag, then ARGB pixels from index
 * 8 in rows as long as the texture width. png builds a small green bitmap with marked corners,
 * write stores bytes under the root path for location 3, and each test reads them back through
 * loadImage, loadImage2 or loadImageInternal. The tests then compare headers and chosen pixels.
 * Two tests change static state: CitrusRenderer.BIG, which is restored in a finally block, and
 * ShadowBitmapFactory's invalid-data setting, which makes undecodable bytes fail instead of
 * yielding a placeholder bitmap.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Job 15: the engine loads images into header-plus-pixel arrays (loadImage, loadImage2, loadImageInternal). */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadTest
{
	/**
	 * Paints the top-left pixel red, the bottom-right pixel blue and the rest green, so a test can
	 * find both corners after padding. PNG is lossless, so these colours come back exactly.
	 */
	static byte[] png(int w, int h)
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		b.setPixel(0, 0, Color.RED);
		b.setPixel(w - 1, h - 1, Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static String write(String name, byte[] data) throws Exception
	{
		// The file name is appended directly to this root, so the root serves as a folder prefix;
		// mkdirs creates the folder if it does not exist yet.
		String root = JavaCallbacks.getRootPath(3);
		new File(root).mkdirs();
		try (FileOutputStream out = new FileOutputStream(root + name)) { out.write(data); }
		return root + name;
	}

	/** width, height, texture width, texture height, encrypted flag */
	static int[] header(int[] image)
	{
		// Keeps only the five header values, so whatever sits in indexes 5 to 7 is never compared.
		return Arrays.copyOf(image, 5);
	}

	@Test
	public void fileLoadsIntoPixelsPaddedToTextureSize() throws Exception
	{
		byte[] data = png(3, 2);
		String path = write("load.png", data);

		int[] image = JavaCallbacks.loadImage("load.png", 0, 0, 0, 0, 3);
		// A 3x2 picture sits in an 8x8 texture. Across these tests, sizes map to the next power of
		// two with 8 as the smallest: 3 and 7 become 8, 10 and 12 become 16, 20 becomes 32.
		assertArrayEquals(new int[]{3, 2, 8, 8, 0}, header(image));
		// Pixel (x, y) is at 8 + y * textureWidth + x: red (0,0) is at 8, green (1,0) at 9, and
		// blue (2,1) at 8 + 8 + 2 = 18.
		assertEquals(Color.RED, image[8]);
		assertEquals(Color.GREEN, image[9]);
		assertEquals(Color.BLUE, image[8 + 8 + 2]);

		// loadImage2 takes the full path and loadImageInternal takes the raw bytes, and both must
		// give the identical array, padding included.
		int[] image2 = JavaCallbacks.loadImage2(path, 0, 0, 0, 0);
		assertArrayEquals(image, image2);
		assertArrayEquals(image, JavaCallbacks.loadImageInternal(data));
	}

	@Test
	public void flagsFitFillCropFrameAndHalveTheImage() throws Exception
	{
		write("wide.png", png(40, 20));
		// 0x1000 fits inside 10x10, 0x4000 fills it, 0x2000000 crops the fill to the request
		assertArrayEquals(new int[]{10, 5, 16, 8, 0}, header(JavaCallbacks.loadImage("wide.png", 0, 0x1000, 10, 10, 3)));
		assertArrayEquals(new int[]{20, 10, 32, 16, 0}, header(JavaCallbacks.loadImage("wide.png", 0, 0x4000, 10, 10, 3)));
		assertArrayEquals(new int[]{10, 10, 16, 16, 0}, header(JavaCallbacks.loadImage("wide.png", 0, 0x4000 | 0x2000000, 10, 10, 3)));
		// With no requested size, 0x10 halves 40x20 to 20x10.
		assertArrayEquals(new int[]{20, 10, 32, 16, 0}, header(JavaCallbacks.loadImage("wide.png", 0, 0x10, 0, 0, 3)));
		// 0x800000 keeps a one-pixel empty frame inside the requested size
		int[] framed = JavaCallbacks.loadImage("wide.png", 0, 0x1000 | 0x800000, 12, 12, 3);
		// Inside a 12x12 request the picture fits into 10x10 as 10x5. The frame adds one pixel on
		// each side, giving 12x7 in a 16x8 texture.
		assertArrayEquals(new int[]{12, 7, 16, 8, 0}, header(framed));
		// Index 9 is pixel (1,0) in the top frame row and index 24 is pixel (0,1) in the left
		// frame column, so both are 0. Index 25 is pixel (1,1), the first picture pixel.
		assertEquals(0, framed[8 + 1]);
		assertEquals(0, framed[8 + 16]);
		assertNotEquals(0, framed[8 + 16 + 1]);

		// loadImage2 samples by the larger ratio, or by the smaller one with 0x4000
		String path = JavaCallbacks.getRootPath(3) + "wide.png";
		assertArrayEquals(new int[]{10, 5, 16, 8, 0}, header(JavaCallbacks.loadImage2(path, 0, 0x1000, 10, 10)));
		assertArrayEquals(new int[]{20, 10, 32, 16, 0}, header(JavaCallbacks.loadImage2(path, 0, 0x4000, 10, 10)));
		// a nonzero offsets goes to loadImage2 with the path as given
		assertArrayEquals(new int[]{10, 5, 16, 8, 0}, header(JavaCallbacks.loadImage(path, 1, 0x1000, 10, 10, 3)));
	}

	@Test
	public void assetsTakeTheTwoXVariantOnBigScreens()
	{
		// BIG is static and shared with other tests, so its value is saved here and put back in
		// the finally block.
		boolean big = CitrusRenderer.BIG;
		try
		{
			CitrusRenderer.BIG = false;
			assertNull(JavaCallbacks.loadImage("test_icon.png", 0, 0, 0, 0, 2));
			CitrusRenderer.BIG = true;
			int[] image = JavaCallbacks.loadImage("test_icon.png", 0, 0, 0, 0, 2);
			assertArrayEquals(new int[]{4, 2, 8, 8, 0}, header(image));
			assertEquals(0xff336699, image[8]);
			assertArrayEquals(image, JavaCallbacks.loadImage("test_icon@2x.png", 0, 0, 0, 0, 1));
		}
		finally
		{
			CitrusRenderer.BIG = big;
		}
	}

	@Test
	public void encryptedFileIsDecryptedWithTheEngineCipher() throws Exception
	{
		byte[] key = new byte[16], iv = new byte[16];
		Arrays.fill(key, (byte) 7);
		Arrays.fill(iv, (byte) 9);
		byte[] data = png(3, 2);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// NoPadding needs whole 16-byte blocks, so the data is zero-filled up to the next multiple
		// of 16; a 70-byte PNG would become 80 bytes.
		byte[] sealed = cipher.doFinal(Arrays.copyOf(data, (data.length + 15) & ~15));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The four marker bytes go before the ciphertext, as the engine's encrypted image files
		// carry them.
		file.write(new byte[]{(byte) 0xC5, 0x45, 0x49, 0x0F});
		file.write(sealed);
		write("sealed.png", file.toByteArray());

		// AES-128, CBC, zero padding: the cipher the engine hands over for images
		JavaCallbacks.uploadStrings(new String[]{Base64.encodeToString(key, Base64.NO_WRAP), Base64.encodeToString(iv, Base64.NO_WRAP)}, 1 | 2 | 8, 204, null, null, null);
		int[] image = JavaCallbacks.loadImage("sealed.png", 0, 0x200000, 0, 0, 3);
		// The fifth header value is 1 because the image was decrypted on load; the pixels match
		// the plain PNG.
		assertArrayEquals(new int[]{3, 2, 8, 8, 1}, header(image));
		assertEquals(Color.RED, image[8]);

		// with another key it is refused
		JavaCallbacks.uploadStrings(new String[]{Base64.encodeToString(new byte[16], Base64.NO_WRAP), Base64.encodeToString(iv, Base64.NO_WRAP)}, 1 | 2 | 8, 204, null, null, null);
		// Strict decoding makes the garbage produced by the wrong key fail to decode, so loadImage
		// returns null instead of a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		assertNull(JavaCallbacks.loadImage("sealed.png", 0, 0x200000, 0, 0, 3));
	}

	@Test
	public void badOrMissingFilesAreRefused() throws Exception
	{
		// Without strict decoding, the shadow decoder would accept the junk bytes and none of
		// these calls would return null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		byte[] junk = "not an image".getBytes();
		String path = write("bad.png", junk);
		assertNull(JavaCallbacks.loadImage("bad.png", 0, 0, 0, 0, 3));
		assertNull(JavaCallbacks.loadImage("bad.png", 0, 0x1000, 10, 10, 3));
		assertNull(JavaCallbacks.loadImage2(path, 0, 0, 0, 0));
		assertNull(JavaCallbacks.loadImageInternal(junk));
		// A missing file gives null both from the root folder (location 3) and from assets
		// (location 2).
		assertNull(JavaCallbacks.loadImage("missing.png", 0, 0, 0, 0, 3));
		assertNull(JavaCallbacks.loadImage("missing.png", 0, 0, 0, 0, 2));
	}
}
