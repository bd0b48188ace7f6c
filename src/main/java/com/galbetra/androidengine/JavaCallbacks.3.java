package com.galbetra.androidengine;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.SoundPool;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;
import androidx.exifinterface.media.ExifInterface;

import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class JavaCallbacks
        extends android.content.BroadcastReceiver
        implements SoundPool.OnLoadCompleteListener, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener,FileFilter {
    /**
     * Holds one result that loadImageInternal(null) returns and then clears.
     */
    public static int[] aiResizedImage;
    private static int cipher_last_flags;
    private static String[] cipher_last_strings;
    private static final byte[] IMAGE_ENCRYPTED_HEADER = new byte[]{(byte) 0xC5, (byte) 0x45, (byte) 0x49, 0x0F};
    /**
     * Seeded from the clock, cast down to int.
     */
    static int iReminderUniqueID = (int) System.currentTimeMillis();
    public static Dialog reminderDialog = null;
    /**
     * The weak reference does not keep the task from being collected.
     */
    protected static WeakReference<WebPostTask> currentWebPostTask = null;
    int screenshot_index = 0;

    private static CitrusAndroidActivity mActivity;
    static private CitrusAndroidApplication mApp;

    private static AssetManager amgr;

    public static JavaCallbacks instance;

    public JavaCallbacks() {
    }


    /**
     * Sets the static instance, application and asset manager that the static loaders use. It must
     * run before any of them.
     */
    JavaCallbacks(CitrusAndroidApplication app) {

        instance = this;
        mApp = app;
        amgr = app.getAssets();
    }

    /**
     * Stores the activity in a static field shared by all instances.
     */
    public void init(CitrusAndroidActivity a) {

        mActivity = a;
    }
    public static AssetManager GetAssetManager() {

        return amgr;
    }

    /**
     * Any failure gives null, so callers test for null instead of catching.
     */
    public static InputStream getInputStream(String imageFile) {
        try {
            return amgr.open(imageFile);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Resizes src (Uri or path) into tgt (Uri or path), honouring the width and height limits,
     * EXIF rotation, quality and optional encryption. Returns false on unsupported argument types
     * or on a caught decode failure.
     */
    protected static boolean resizeImageFile(Object src, Object tgt, int width, int height, boolean useExif, int quality, boolean encrypt) {

        if (src == null) return false;

        if (tgt == null) return false;

        // Bitmap.compress accepts quality only in 0..100.
        if (quality < 0) quality = 0;

        if (quality > 100) quality = 100;

        try {
            android.net.Uri tgURI = null;
            String tgPath = null;
            // name of the target, used to pick the output format
            String tgName;
            if (tgt instanceof android.net.Uri) {
                tgURI = (android.net.Uri) tgt;
                tgName = tgURI.toString();
            } else if (tgt instanceof String) {
                tgPath = (String) tgt;
                tgName = tgPath;
            } else {
                return false;
            }
            int iOwidth = 0;
            int iOheight = 0;
            float fScaleFactor = 0.0f;
            android.graphics.BitmapFactory.Options bmpFactoryOptions = new android.graphics.BitmapFactory.Options();
            bmpFactoryOptions.inJustDecodeBounds = true;
            String filename = null;
            android.net.Uri soURI = null;

            if (src instanceof android.net.Uri) {
                soURI = (android.net.Uri) src;

                if (soURI != null) { // Read height and width before loading bitmap
                    InputStream istr = mApp.getContentResolver().openInputStream(soURI);
                    android.graphics.BitmapFactory.decodeStream(istr, null, bmpFactoryOptions);
                    istr = null;
                }

            } else if (src instanceof String) {
                filename = (String) src;
                android.graphics.BitmapFactory.decodeFile(filename, bmpFactoryOptions);
            } else {
                return false;
            }

            bmpFactoryOptions.inJustDecodeBounds = false;
            iOwidth = bmpFactoryOptions.outWidth;
            iOheight = bmpFactoryOptions.outHeight;

            // Takes the larger of the two ratios so that both sides fit. A 4000x3000 source with
            // limits 1000x1000 gives 4.0, then an inSampleSize of ceil(4.0) = 4.
            if ((width > 0) && (iOwidth > width)) fScaleFactor = (float) iOwidth / (float) width;

            if ((height > 0) && (iOheight > height)) {
                float fhScaleFactor = (float) iOheight / (float) height;
                if (fScaleFactor < fhScaleFactor) fScaleFactor = fhScaleFactor;

            }

            // 360 marks a known upright orientation; it is turned back into 0 further down
            int rotationDegrees = 0;
            if (useExif) {
                if (filename != null) {
                    try {
                        ExifInterface exif = new ExifInterface(filename);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                            rotationDegrees = 360;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            rotationDegrees = 180;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            rotationDegrees = 90;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            rotationDegrees = 270;
                        } else {
                            rotationDegrees = 0;
                        }
                    } catch (Exception e) {
                        rotationDegrees = 0;
                    }
                }
                if (soURI != null) {
                    try {
                        InputStream istrExif = mApp.getContentResolver().openInputStream(soURI);
                        if (istrExif != null) {
                            ExifInterface exif = new ExifInterface(istrExif);
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                                rotationDegrees = 360;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                rotationDegrees = 180;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                rotationDegrees = 90;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                rotationDegrees = 270;
                            } else {
                                rotationDegrees = 0;
                            }
                        }
                        istrExif = null;
                    } catch (Exception e) {
                        rotationDegrees = 0;
                    }
                    // The provider column is consulted only when no usable EXIF orientation was
                    // found. A NORMAL tag sets 360, so it is not overridden here.
                    if (rotationDegrees == 0) {
                        // fall back to the orientation column of the media provider
                        try {
                            String[] orientationColumn = {android.provider.MediaStore.Images.Media.ORIENTATION};
                            Cursor cur = mApp.getContentResolver().query(soURI, orientationColumn, null, null, null);
                            if (cur != null) {
                                if (cur.getCount() == 1) {
                                    cur.moveToFirst();
                                    int mOrientation = cur.getInt(0);
                                    rotationDegrees = mOrientation;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Turns the upright marker back into 0 before any rotation is applied.
            if (rotationDegrees == 360) rotationDegrees = 0;

            bmpFactoryOptions.inJustDecodeBounds = false;
            if (fScaleFactor > 1.0f) {
                if (quality >= 100)
                    bmpFactoryOptions.inSampleSize = (int) (Math.ceil(fScaleFactor));
                else
                    bmpFactoryOptions.inSampleSize = (int) (Math.ceil(fScaleFactor));
            } else if ((rotationDegrees == 0) && (quality >= 100) && (!encrypt)) {
                if (src == tgt) {
                    return true; //no further action necessary
                }
                if ((soURI != null) && (tgPath != null)) {
                    // copy the file
                    CopyUriToFile(soURI, tgPath);
                    return true;
                }
            }
            android.graphics.Bitmap bmp = null;
                if (soURI != null)
                    bmp = android.graphics.BitmapFactory.decodeStream(mApp.getContentResolver().openInputStream(soURI), null, bmpFactoryOptions);
                else
                    bmp = android.graphics.BitmapFactory.decodeFile(filename, bmpFactoryOptions);
                if (rotationDegrees != 0) {
                    android.graphics.Matrix matrix = new android.graphics.Matrix();
                    matrix.postRotate(rotationDegrees);
                    bmp = android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                OutputStream os;
                try {
                    if (tgURI != null) {
                        os = mApp.getContentResolver().openOutputStream(tgURI);
                    } else {
                        os = new FileOutputStream(tgPath);
                    }
                    if (encrypt) {
                        java.io.ByteArrayOutputStream byteArrayOutputStream;
                        // The format is picked by ".jpg" or ".jpeg" appearing anywhere in the
                        // target name. Every other name gets PNG, which ignores the quality value.
                        if (tgName.contains(".jpg") || tgName.contains(".jpeg")) {
                            byteArrayOutputStream = new java.io.ByteArrayOutputStream(1024);
                            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
                        } else {
                            byteArrayOutputStream = new java.io.ByteArrayOutputStream(1024);
                            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, quality, byteArrayOutputStream);
                        }
                        byte[] byteOut = byteArrayOutputStream.toByteArray();
                        SaveEncryptedImage(os, byteOut);
                    } else {
                        if (tgName.contains(".jpg") || tgName.contains(".jpeg")) {
                            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, os);
                        } else {
                            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, quality, os);
                        }
                    }
                    os.flush();
                    os.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            // Reached once decoding has been attempted. Errors while opening or writing the target
            // are only printed above.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Decodes a file with a sample size chosen from the flags and the requested size. Returns the
     * same header-plus-pixels layout as loadImage.
     */
    public static int[] loadImage2(String asset, int offsets, int flags, int width, int height) {
        try {
            android.graphics.BitmapFactory.Options bitmapOptions = new android.graphics.BitmapFactory.Options();
            int sample = 1;

            if ((flags & 0x10) != 0) sample = 2;

            if ((flags & 0x5000) != 0) {
                // read the dimensions first to choose a sample size
                bitmapOptions.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(asset, bitmapOptions);
                // A width below 1 after the bounds pass means the file could not be decoded.
                if (bitmapOptions.outWidth < 1) {
                    return null;
                }
                bitmapOptions.inJustDecodeBounds = false;

                if (((flags & 0x4000) != 0) && (width > 0) && (height > 0)) {
                    // With 0x4000 the smaller ratio is used, so neither side falls below the
                    // request. Otherwise the larger ratio wins. For 4000x3000 into 1000x1000 that
                    // is 3 versus 4.
                    int o = Math.min((int) (bitmapOptions.outWidth / width), (int) (bitmapOptions.outHeight / height));
                    if (sample < o) sample = o;
                } else {
                    if (width > 0) {
                        int o = (int) (bitmapOptions.outWidth / width);
                        if (sample < o) sample = o;
                    }
                    if (height > 0) {
                        int o = (int) (bitmapOptions.outHeight / height);
                        if (sample < o) sample = o;
                    }
                }
            }
            if (sample > 1) bitmapOptions.inSampleSize = sample;

            // Each OutOfMemoryError raises the sample size by one and decodes again. A null bitmap
            // ends the loop with null.
            while (true) {
                try {
                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(asset, bitmapOptions);
                    if (bmp == null) return null;

                    int owidth = bmp.getWidth();
                    int oheight = bmp.getHeight();
                    int wt = fixTextureSize(owidth);
                    int ht = fixTextureSize(oheight);
                    // Eight header ints come first, then rows padded to wt. Only indices 0 to 3
                    // are filled here, so the encrypted flag at index 4 stays 0.
                    int[] aiOut = new int[8 + (wt * ht)];

                    aiOut[0] = owidth;
                    aiOut[1] = oheight;
                    aiOut[2] = wt;
                    aiOut[3] = ht;

                    bmp.getPixels(aiOut, 8, wt, 0, 0, owidth, oheight);
                    return aiOut;
                } catch (OutOfMemoryError e) {
                    // retry with a coarser sample size
                    sample++;
                    bitmapOptions.inSampleSize = sample;
                }
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads an image from the source that icontype selects, fits it to the flags and requested
     * size, and returns a header followed by ARGB pixels padded to texture size.
     */
    public static int[] loadImage(String asset, int offsets, int flags, int width, int height, int icontype) {
        // A nonzero offsets goes straight to the bounds-based loader.
        if (offsets != 0) {
            return loadImage2(asset, offsets, flags, width, height);
        }
        try {
            android.graphics.Bitmap bmp = null;
            int iEncrypt = 0;

            if ((flags & 0x200000) != 0) {
                byte[] bBuffer = loadFile(asset, icontype);
                if (bBuffer != null) {
                    // Only the first byte is compared with the header. Decryption starts past the
                    // 4-byte header and uses whatever cipher strings and flags were last stored in
                    // the static fields.
                    if (bBuffer[0] == IMAGE_ENCRYPTED_HEADER[0]) {
                        bBuffer = DoCipher(cipher_last_strings, cipher_last_flags, null, bBuffer, 4, null);
                        iEncrypt = 1;
                    }
                    bmp = android.graphics.BitmapFactory.decodeByteArray(bBuffer, 0, bBuffer.length);
                }
            }

            if (bmp == null) {
                try {
                    // Types 3, 6 and 7 are decoded from the path given by getRootPath, and 255 is
                    // a contact photo.
                    if ((icontype == 3) || (icontype == 6) || (icontype == 7)) {
                        bmp = android.graphics.BitmapFactory.decodeFile(getRootPath(icontype) + asset);
                    } else if (icontype == 255) {
                        bmp = CitrusContacts.loadContactPhoto(asset, mApp);
                    }
                } catch (Exception e) {
                }
            }
            InputStream istr = null;
            if (bmp == null) {
                if (icontype == 2) {
                    if (asset.endsWith(".png") || asset.endsWith(".jpg")) {
                        int iLen = asset.length();
                        // Tries the Android-specific variant first: "img.png" becomes
                        // "img.android.png".
                        String apnx = asset.substring(0, iLen - 3) + "android" + asset.substring(iLen - 4);
                        istr = getInputStream(apnx);
                    }
                    if ((istr == null) && CitrusRenderer.BIG && (asset.endsWith(".png") || asset.endsWith(".jpg"))) {
                        int iLen = asset.length() - 4;
                        String ap2x = asset.substring(0, iLen) + "@2x" + asset.substring(iLen);
                        istr = getInputStream(ap2x);
                    }
                }
                if (istr == null) {
                    if (icontype == 1) {
                        istr = amgr.open(asset);
                    } else {
                        // Types 3, 5, 6 and 7 go through loadImage2 with the root path prepended.
                        // A null result from there ends with istr still null.
                        if ((icontype == 3) || (icontype == 5) || (icontype == 6) || (icontype == 7)) {
                            int[] aInts = loadImage2(getRootPath(icontype) + asset, offsets, flags, width, height);
                            if (aInts != null) return aInts;
                        } else {
                            istr = getInputStream(asset);
                        }
                    }
                }

                if (istr == null) return null;
                bmp = android.graphics.BitmapFactory.decodeStream(istr);
                istr = null;
            }

            if (bmp == null) return null;

            int wt = bmp.getWidth();
            if (wt == 0) return null;

            int ht = bmp.getHeight();
            if (ht == 0) return null;


            // Flag 0x10 halves the target size, matching the sample size of 2 in loadImage2.
            if ((flags & 0x10) != 0) {
                wt /= 2;
                ht /= 2;

            }
            // Flag 8 clamps to the renderer size, but only once the renderer height is nonzero.
            if ((flags & 8) != 0) {
                if (CitrusRenderer.height != 0) {
                    if (wt > CitrusRenderer.width) wt = CitrusRenderer.width;
                    if (ht > CitrusRenderer.height) ht = CitrusRenderer.height;
                }
            }
            if (((flags & 0x4000) != 0) && (width > 0) && (height > 0)) {
                // If either requested side already covers the bitmap, nothing is clamped.
                if ((width >= wt) || (height >= ht)) {
                } else {
                    // Compares width/height with wt/ht by cross-multiplying, with no division.
                    // Only the side that limits the fit is clamped.
                    if ((width * ht) >= (height * wt)) {
                        if (wt > width) wt = width;
                    } else {
                        if (ht > height) ht = height;
                    }
                }
            } else {
                if ((flags & 0x1000) != 0) {
                    if (width > 0) {
                        if ((flags & 0x800000) != 0) {
                            // With 0x800000, two pixels are kept for the one-pixel frame on each
                            // side, and the result never drops below 1.
                            if (wt > (width - 2))
                                wt = ((width - 2) < 1) ? 1 : (width - 2);
                        } else {
                            if (wt > width) wt = width;
                        }
                    }
                    if (height > 0) {
                        if ((flags & 0x800000) != 0) {
                            if (ht > (height - 2))
                                ht = ((height - 2) < 1) ? 1 : (height - 2);
                        } else {
                            if (ht > height) ht = height;
                        }
                    }
                }
            }
            if ((flags & 0x200) != 0) {
                ht = fixTextureSize(ht);
                wt = fixTextureSize(wt);
            }

            int owidth = bmp.getWidth();
            int oheight = bmp.getHeight();

            if ((owidth > wt) || (oheight > ht)) {
                if ((owidth > wt) && (oheight > ht)) {
                    // Scales the other side to keep the aspect ratio, rounding to nearest by
                    // adding half the divisor. For 1000x600 into 300x300, 300000 > 180000, so ht =
                    // (360000 + 1000) / 2000 = 180.
                    if ((owidth * ht) > (oheight * wt))
                        ht = (int) (((oheight * wt * 2) + owidth) / (owidth * 2));
                    else
                        wt = (int) (((owidth * ht * 2) + oheight) / (oheight * 2));

                } else {
                    if (owidth > wt)
                        ht = (int) ((((oheight * wt) * 2) + owidth) / (owidth * 2));
                    else
                        wt = (int) ((((owidth * ht) * 2) + oheight) / (oheight * 2));

                }
                // Halves in steps while both sides are at least twice the target, so each filtered
                // scale is at most a factor of two. For 1000x600 to 300x180 this gives one halving
                // to 500x300, then the final scale.
                while ((owidth >= (wt * 2)) && (oheight >= (ht * 2))) {
                    owidth = (owidth + 1) / 2;
                    oheight = (oheight + 1) / 2;
                    bmp = android.graphics.Bitmap.createScaledBitmap(bmp, owidth, oheight, true);
                }
                bmp = android.graphics.Bitmap.createScaledBitmap(bmp, wt, ht, true);
            }


            owidth = bmp.getWidth();
            oheight = bmp.getHeight();

            // source offset of the centred crop
            int slideX = 0;
            int slideY = 0;
            // one pixel border inside the output
            int iFrameXadj = 0;
            int iFrameYadj = 0;

            // Centred crop to the requested size. A 120-wide bitmap with width 100 gives owidth
            // 100 and slideX 10.
            if (((flags & 0x2000000) != 0) && ((owidth > width) || (oheight > height))) {
                if (owidth > width) owidth = width;
                if (oheight > height) oheight = height;
                slideX = (bmp.getWidth() - owidth) / 2;
                slideY = (bmp.getHeight() - oheight) / 2;
            }
            int frameWidth;
            int frameHeight;
            if ((flags & 0x800000) != 0) {
                frameWidth = owidth + 2;
                frameHeight = oheight + 2;
                iFrameXadj = 1;
                iFrameYadj = 1;
            } else {
                frameWidth = owidth;
                frameHeight = oheight;
            }

            wt = fixTextureSize(frameWidth);
            ht = fixTextureSize(frameHeight);

            // header: width, height, texture width, texture height, encrypted flag; pixels start at index 8
            int[] aiOut = new int[8 + ((wt * ht))];
            aiOut[0] = frameWidth;
            aiOut[1] = frameHeight;
            aiOut[2] = wt;
            aiOut[3] = ht;
            aiOut[4] = iEncrypt;
            // The pixels start one row and one column in when the frame flag is set, which leaves
            // the border zero. The stride is the padded width wt, not owidth.
            bmp.getPixels(aiOut, 8 + (iFrameYadj * wt) + iFrameXadj, wt, slideX, slideY, owidth, oheight);

            return aiOut;
        } catch (Exception e) {
            Log.v("JavaCallbacks", "loadImage: Exception=" + e.toString());
        } catch (OutOfMemoryError e) {
            // For icontype 256, running out of memory retries through loadImage2, which can
            // increase the sample size, with the asset string used as a path.
            if (icontype == 256)
                return loadImage2(asset, offsets, flags, width, height);

            Log.v("JavaCallbacks", "loadImage: Error=" + e.toString());
        }
        return null;
    }

    /**
     * Decodes an in-memory image into the header-plus-pixels layout.
     */
    public static int[] loadImageInternal(byte[] bBuffer) {
        // A null buffer hands out the stored resized image and clears it, so each result is
        // returned at most once.
        if (bBuffer == null) {
            int[] aI = aiResizedImage;
            aiResizedImage = null;
            return aI;
        }

        try {
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(bBuffer, 0, bBuffer.length);
            if (bmp == null) {
                Log.v("JavaCallbacks", "loadImageInternal: bmp == null");
                return null;
            }
            int owidth = bmp.getWidth();
            int oheight = bmp.getHeight();
            int wt = fixTextureSize(owidth);
            int ht = fixTextureSize(oheight);
            int[] aiOut = new int[8 + (wt * ht)];
            aiOut[0] = owidth;
            aiOut[1] = oheight;
            aiOut[2] = wt;
            aiOut[3] = ht;
            bmp.getPixels(aiOut, 8, wt, 0, 0, owidth, oheight);
            bmp = null;
            return aiOut;
        } catch (Exception e) {
            Log.v("JavaCallbacks", "loadImageInternal: Exception=" + e.toString());
        }
        return null;
    }

}
