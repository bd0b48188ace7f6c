/*
 * Exercises the camera preview that sits behind the GL view, together with photo snapshots and
 * barcode scanning, by calling the same command entry points the engine uses under Robolectric.
 * Setup registers a back camera mounted at 90 degrees and a front camera at 270 before the
 * activity starts. show() asks for the preview, fires the surface callback with the requested size
 * and reads the open Camera from CitrusCamera by reflection. Each test hides the preview again
 * with command 161.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The camera preview behind the GL view, its snapshot and barcodes, run as the engine runs them. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	private CitrusAndroidActivity activity;

	@Before
	public void startWithTwoCameras()
	{
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		activity = Robolectric.buildActivity(CitrusAndroidActivity.class).setup().get();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ViewGroup layout()
	{
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Shows the preview (U 160), lets the surface appear and returns the open camera. */
	private Camera show(int... placement)
	{
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 160, placement, null, null));
		idle();
		SurfaceView preview = (SurfaceView) layout().getChildAt(0);
		((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, placement[2], placement[3]);
		// The camera is only opened once the surface exists, so this read comes after
		// emitSurfaceChanged.
		return ReflectionHelpers.getStaticField(CitrusCamera.class, "camera");
	}

	@Test
	public void previewShowsBehindTheGLViewAndHides()
	{
		// Expected to be 2 with the two cameras registered in setup.
		assertEquals(2, JavaCallbacks.handleCommand(166, null, 0));
		Camera camera = show(10, 20, 300, 400);
		ViewGroup layout = layout();
		assertEquals(2, layout.getChildCount());
		assertFalse(layout.getChildAt(0) instanceof CitrusGLSurfaceView);
		// The preview is child 0 and the GL view child 1, so the preview is drawn behind the GL
		// view.
		assertTrue(layout.getChildAt(1) instanceof CitrusGLSurfaceView);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(lp.x, lp.y, lp.width, lp.height));
		// Camera 0, the back camera, is the one opened.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isPreviewing());
		// Matches the 90 degree orientation given to the back camera, as the display rotation is
		// not changed here.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());

		Camera.Parameters p = camera.getParameters();
		p.set("focal-length", "4.25");
		camera.setParameters(p);
		// The reply depends on the focal-length parameter set just before.
		assertEquals(4352, JavaCallbacks.handleCommand(310, null, 0));

		JavaCallbacks.handleCommand(161, null, 0);
		idle();
		assertEquals(1, layout().getChildCount());
		assertTrue(layout().getChildAt(0) instanceof CitrusGLSurfaceView);
		// Hiding removes the preview view and releases the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void snappedPhotoReachesTheEngine() throws Exception
	{
		Camera camera = show(0, 0, 320, 240);
		JavaCallbacks.handleCommand(163, null, 1);
		idle();
		// the stand-in camera hands over an empty picture: none is reported
		assertTrue(engine.has("nativeUserImage 0 0 0"));
		assertTrue(shadowOf(camera).isPreviewing());

		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff0000);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		Object citrusCamera = ReflectionHelpers.getField(activity, "citrusCamera");
		// The callback is taken from the activity's camera helper so a real JPEG can be fed
		// through the same path.
		Camera.PictureCallback picture = ReflectionHelpers.getField(citrusCamera, "pictureCallback");
		engine.clear();
		picture.onPictureTaken(jpeg.toByteArray(), camera);
		Matcher m = Pattern.compile("nativeUserImage (\\d+) 0 0").matcher(engine.text());
		assertTrue(engine.text(), m.find());
		int id = Integer.parseInt(m.group(1));
		assertTrue("photo id " + id, id > 0);
		// A positive id means the photo was written to the file named for that id.
		assertTrue(new File(activity.getPhotoName(id, activity.bJpegPhoto)).length() > 0);
		JavaCallbacks.handleCommand(161, null, 0);
		idle();
	}

	@Test
	public void barcodeInAPreviewFrameReachesTheEngine() throws Exception
	{
		Camera camera = show(0, 0, 640, 480);
		int w = 640, h = 480;
		// An NV21 frame is a full-size Y plane plus half as many bytes of chroma: 640*480*3/2 =
		// 460800 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 235);
		BitMatrix qr = new QRCodeWriter().encode("citrus-42", BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				if (qr.get(x, y))
					nv21[(y + 90) * w + x + 170] = 16;
		// Chroma bytes set to 128 leave the frame grey, so only luminance carries the code.
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);

		shadowOf(camera).invokePreviewCallback(nv21);
		// The frame is only stored by the callback; decoding happens when checkBarcode runs, which
		// sends command 223 with the decoded text.
		CitrusAndroidActivity.checkBarcode();
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 223 1 | citrus-42"));
		JavaCallbacks.handleCommand(161, null, 0);
		idle();
	}
}
