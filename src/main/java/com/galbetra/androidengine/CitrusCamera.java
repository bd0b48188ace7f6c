package com.galbetra.androidengine;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/**
 * The camera preview shown behind the GL view (layer mode 1), its snapshot and barcode check.
 * The placement from the engine is {x, y, width, height[, facing]}; facing 0 is the back camera
 * and 1 the front one. The device camera is one resource, so the camera and the placement are
 * static; the preview view belongs to the activity that shows it.
 */
public class CitrusCamera
{
	private static final String TAG = "CitrusCamera";
	
	private static final int PLACE_X = 0;
	private static final int PLACE_Y = 1;
	private static final int PLACE_WIDTH = 2;
	private static final int PLACE_HEIGHT = 3;
	private static final int PLACE_FACING = 4;
	
	// null while no preview is wanted
	private static volatile int[] aiPlacement = null;
	
	private static Camera camera = null;
	private static int cameraId = -1;
	private static boolean bFrontCamera = false;
	private static int iSensorOrientation = 0;
	// clockwise degrees that turn the sensor image upright on the current display
	private static int iRotation = 0;
	
	// last NV21 preview frame, read by checkBarcode from the engine's thread
	private static byte[] lastFrame = null;
	private static int frameWidth = 0;
	private static int frameHeight = 0;
	private static ByteBuffer frameBuffer = null;
	
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private volatile boolean bNoShutter = false;
	private CitrusAndroidActivity snapActivity = null;
	
	/**
	 * Keeps the placement and lets the main thread show the preview. Returns 1, or 0 when the
	 * device has no camera.
	 */
	public int showPhotoBehind (int ix[])
	{
		if (Camera.getNumberOfCameras() <= 0)
			return 0;
		aiPlacement = ix.clone();
		CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_PHOTOBEHIND_UPDATE);
		return 1;
	}
	
	/**
	 * Forgets the placement. The main thread then removes the preview and closes the camera.
	 */
	public void hidePhotoBehind ()
	{
		aiPlacement = null;
		CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_PHOTOBEHIND_UPDATE);
	}
	
	/**
	 * Closes the camera and removes the preview (pause, EndView). The placement is kept, so the
	 * next ShowView brings the preview back.
	 */
	public void endPhotoBehind (AbsoluteLayout layout)
	{
		closeCamera();
		if (preview != null)
		{
			if (layout != null)
				layout.removeView(preview);
			preview = null;
		}
		previewHolder = null;
	}
	
	/**
	 * A preview behind the GL view needs layer mode 1; without one the current mode stays.
	 */
	public static int getLayerMode (int current)
	{
		return (aiPlacement != null) ? 1 : current;
	}
	
	/**
	 * Main thread: opens the wanted camera and adds the preview view behind the GL view at the
	 * placement, or moves it there when it is already in the layout.
	 */
	public void showPhotoBehind2 (AbsoluteLayout layout, CitrusAndroidActivity activity)
	{
		int ix[] = aiPlacement;
		if (ix == null)
		{
			endPhotoBehind(layout);
			return;
		}
		if (layout == null)
			return;
		
		int id = findCamera((ix.length > PLACE_FACING) ? ix[PLACE_FACING] : Camera.CameraInfo.CAMERA_FACING_BACK);
		if (camera != null && cameraId != id)
			closeCamera();
		if (camera == null)
		{
			try
			{
				openCamera(id, activity);
				if (previewHolder != null)
					startPreview(previewHolder);
			}
			catch (Exception e)
			{
				Log.v(TAG, "open camera " + id + ": " + e.toString());
				closeCamera();
			}
		}
		
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(ix[PLACE_WIDTH], ix[PLACE_HEIGHT], ix[PLACE_X], ix[PLACE_Y]);
		if (preview == null)
		{
			preview = new SurfaceView(activity);
			preview.getHolder().addCallback(surfaceCallback);
		}
		ViewGroup v = (ViewGroup)preview.getParent();
		if (v == layout)
			preview.setLayoutParams(lp);
		else
		{
			if (v != null)
				v.removeView(preview);
			// index 0 puts it behind the GL view
			layout.addView(preview, 0, lp);
		}
	}
	
	/**
	 * Turns the preview to the current display rotation and restarts it.
	 */
	public void refreshCamera ()
	{
		if (camera == null)
			return;
		try
		{
			setOrientation(CitrusAndroidActivity.i);
			if (previewHolder != null)
				startPreview(previewHolder);
		}
		catch (Exception e)
		{
			Log.v(TAG, "refreshCamera: " + e.toString());
		}
	}
	
	public void snapPhotoBehind (boolean noShutter)
	{
		bNoShutter = noShutter;
		CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_PHOTOBEHIND_SNAP);
	}
	
	/**
	 * Main thread: takes a picture with the open camera. The JPEG is saved as a new user photo
	 * and its id goes to the engine through nativeUserImage (0 when there is no picture).
	 */
	public void snapPhotoBehind2 (CitrusAndroidActivity activity)
	{
		if (camera == null)
		{
			JavaCallbacks.instance.nativeUserImage(0, 0, 0);
			return;
		}
		snapActivity = activity;
		try
		{
			Camera.Parameters p = camera.getParameters();
			p.setRotation(iRotation);
			camera.setParameters(p);
			camera.enableShutterSound(!bNoShutter);
			camera.takePicture(bNoShutter ? null : shutterCallback, null, pictureCallback);
		}
		catch (Exception e)
		{
			Log.v(TAG, "takePicture: " + e.toString());
			JavaCallbacks.instance.nativeUserImage(0, 0, 0);
		}
	}
	
	/**
	 * Decodes the last preview frame. A found code goes to the engine as (text, 1), none as
	 * (null, 0).
	 */
	public void checkBarcode ()
	{
		byte[] data;
		int w, h;
		synchronized (CitrusCamera.class)
		{
			data = lastFrame;
			w = frameWidth;
			h = frameHeight;
		}
		String result = null;
		if (data != null)
		{
			Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
			try
			{
				result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
			}
			catch (ReaderException e)
			{
				Log.v(TAG, "no barcode");
			}
		}
		JavaCallbacks.barcodeResult(result, (result != null) ? 1 : 0);
	}
	
	public static int getNumberOfCameras ()
	{
		return Camera.getNumberOfCameras();
	}
	
	/**
	 * The focal length in millimetres of camera iCamera, 0 when it cannot be read.
	 */
	public static float getFocalLength (int iCamera)
	{
		if (camera != null && cameraId == iCamera)
			return camera.getParameters().getFocalLength();
		Camera c = null;
		try
		{
			c = Camera.open(iCamera);
			return c.getParameters().getFocalLength();
		}
		catch (Exception e)
		{
			Log.v(TAG, "getFocalLength: " + e.toString());
			return 0.0f;
		}
		finally
		{
			if (c != null)
				c.release();
		}
	}
	
	// the first camera with this facing, else camera 0
	private static int findCamera (int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int n = 0; n < Camera.getNumberOfCameras(); n++)
		{
			Camera.getCameraInfo(n, info);
			if (info.facing == facing)
				return n;
		}
		return 0;
	}
	
	private static void openCamera (int id, Activity activity)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(id, info);
		bFrontCamera = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		iSensorOrientation = info.orientation;
		camera = Camera.open(id);
		cameraId = id;
		setOrientation(activity);
		Camera.Size size = camera.getParameters().getPreviewSize();
		synchronized (CitrusCamera.class)
		{
			frameWidth = size.width;
			frameHeight = size.height;
			lastFrame = null;
		}
		camera.setPreviewCallback(previewCallback);
		Log.v(TAG, "camera " + id + " open, preview " + size.width + "x" + size.height);
	}
	
	private static void closeCamera ()
	{
		if (camera != null)
		{
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			cameraId = -1;
		}
		synchronized (CitrusCamera.class)
		{
			lastFrame = null;
		}
	}
	
	// The picture rotation follows the camera documentation: sensor orientation against the
	// display rotation, added for a front camera. The front preview is mirrored as well.
	private static void setOrientation (Activity activity)
	{
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		if (bFrontCamera)
			iRotation = (iSensorOrientation + degrees) % 360;
		else
			iRotation = (iSensorOrientation - degrees + 360) % 360;
		camera.setDisplayOrientation(bFrontCamera ? (360 - iRotation) % 360 : iRotation);
	}
	
	private static void startPreview (SurfaceHolder holder) throws Exception
	{
		camera.stopPreview();
		camera.setPreviewDisplay(holder);
		camera.startPreview();
	}
	
	/**
	 * Each NV21 frame is kept for checkBarcode. When the engine wants it, it is handed over as
	 * direct buffers: Y (row stride width), then V and U, which interleave in the VU rows (row
	 * stride width, pixel stride 2, passed as depth); transpose is 1 when the image is turned a
	 * quarter to stand upright.
	 */
	private static final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
	{
		@Override
		public void onPreviewFrame (byte[] data, Camera cam)
		{
			int w, h;
			synchronized (CitrusCamera.class)
			{
				lastFrame = data;
				w = frameWidth;
				h = frameHeight;
			}
			if (!JavaCallbacks.camera_test_image_wanted(cameraId))
				return;
			if (frameBuffer == null || frameBuffer.capacity() != data.length)
				frameBuffer = ByteBuffer.allocateDirect(data.length);
			frameBuffer.clear();
			frameBuffer.put(data);
			int ySize = w * h;
			frameBuffer.position(0);
			frameBuffer.limit(ySize);
			ByteBuffer y = frameBuffer.slice();
			frameBuffer.limit(data.length);
			frameBuffer.position(ySize);
			ByteBuffer v = frameBuffer.slice();
			frameBuffer.position(ySize + 1);
			ByteBuffer u = frameBuffer.slice();
			JavaCallbacks.camera_GetImageAndroid(y, ySize, w, u, u.capacity(), w, v, v.capacity(), w,
					w, h, 2, (iRotation % 180 != 0) ? 1 : 0);
		}
	};
	
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceCreated (SurfaceHolder holder)
		{
		}
		
		@Override
		public void surfaceChanged (SurfaceHolder holder, int format, int width, int height)
		{
			previewHolder = holder;
			if (camera == null)
				return;
			try
			{
				startPreview(holder);
			}
			catch (Exception e)
			{
				Log.v(TAG, "startPreview: " + e.toString());
			}
		}
		
		@Override
		public void surfaceDestroyed (SurfaceHolder holder)
		{
			previewHolder = null;
			if (camera != null)
				camera.stopPreview();
		}
	};
	
	// A shutter callback asks for the shutter sound.
	private static final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
		@Override
		public void onShutter ()
		{
		}
	};
	
	private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken (byte[] data, Camera cam)
		{
			CitrusAndroidActivity activity = snapActivity;
			int id = 0;
			if (data != null && data.length > 0)
			{
				String path = null;
				try
				{
					activity.getNewPhotoURI(activity.bJpegPhoto);
					id = activity.camera_index;
					path = activity.getPhotoName(id, activity.bJpegPhoto);
					File tmp = File.createTempFile("snap", ".jpg", activity.getCacheDir());
					FileOutputStream os = new FileOutputStream(tmp);
					os.write(data);
					os.close();
					// Turns the JPEG into the photo format, size limits and encryption in use.
					boolean ok = JavaCallbacks.resizeImageFile(tmp.getPath(), path, activity.iUserImageMaxWidth, activity.iUserImageMaxHeight, true, activity.iPhotoQuality, activity.bEncryptedPhoto);
					tmp.delete();
					if (!ok || !activity.testPhotoID(id, activity.bJpegPhoto))
						id = 0;
				}
				catch (Exception e)
				{
					Log.v(TAG, "save picture: " + e.toString());
					id = 0;
				}
				if (id == 0 && path != null)
					new File(path).delete();
			}
			JavaCallbacks.instance.nativeUserImage(id, 0, 0);
			// The preview stops for the picture.
			if (camera != null && previewHolder != null)
				camera.startPreview();
		}
	};
}
