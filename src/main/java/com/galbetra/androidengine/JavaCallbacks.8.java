package com.galbetra.androidengine;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.IntBuffer;
import javax.microedition.khronos.opengles.GL10;

public class JavaCallbacks extends BroadcastReceiver
        implements  SoundPool.OnLoadCompleteListener,
        TimePicker.OnTimeChangedListener,
        DatePicker.OnDateChangedListener,
        FileFilter
{


    private static CitrusAndroidActivity mActivity;
    private static CitrusAndroidApplication mApp;
    private static String screenshotName = "";


    ////////////////////////////////////////////
    //
    // takeScreenshot
    // params: gl - the OpenGL context
    //           w    - width
    //           h   - height
    // called from native code
    // Take a screen capture of the current view and save to a file
    //
    ////////////////////////////////////////////
    int screenshot_index = 0;
    public void takeScreenshot(GL10 gl, int w, int h)
    {
        int screen_len = w * h;
        int screen_bmp[] = new int[screen_len];
        int buffer[] = screen_bmp;

        IntBuffer ib = IntBuffer.wrap(buffer);
        ib.position(0);
        gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
        int flipped_bmp[] = new int[screen_len];
        int x;
        int y;
        int pix;
        // flip vertically and swap the red and blue channels
        for(x = 0; x < w; x++){
            for(y = 0; y < h; y++){
                int source_offset = ((y * w) + x);
                // GL rows start at the bottom, so source row y goes to row h-1-y; with h = 480,
                // row 0 lands in row 479.
                int dest_offset = (((h - y - 1) * w) + x);
                pix = screen_bmp[source_offset];
                // Alpha and green stay in place while the red and blue bytes trade places, so a
                // pixel read as 0xFF0000FF is stored as 0xFFFF0000.
                flipped_bmp[dest_offset] = ((pix & 0xff00ff00)) | ((pix & 0x00ff0000) >> 16) | ((pix & 0x000000ff) << 16);
            }
        }

        Bitmap bmp = Bitmap.createBitmap(flipped_bmp, w, h, Bitmap.Config.ARGB_8888);

        // write the bitmap to a file
        String filename = mActivity.getPhotoPath() + "/"+screenshotName;
        OutputStream fOut = null;
        try {
            File file;

            // do not overwrite existing screenshots
            screenshot_index = 0;
            // The first try is the bare name with no ".png" added, then name1.png, name2.png and
            // so on, until a name that does not exist yet is found.
            do {
                String name = "";
                if (screenshot_index != 0) {
                    name = filename + screenshot_index + ".png";
                }
                else
                    name = filename;

                file = new File(name);
                screenshot_index++;
            } while (file.exists());

            fOut = new FileOutputStream(file);

            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void showWebview(String url)
    {
        mActivity.MakeShowWebviewHandler(url);
    }

    private static class SpawnThreadTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... command) {
            // Runs on the AsyncTask background thread; only the first argument is used.
            instance.nativeSpawnThread(command[0]);
            return null;
        }
    }

    public static void spawnThread(int command)
    {
        (new SpawnThreadTask()).execute(command);
    }

	public void setLocation(float loc_acc_m, float loc_speed_mps, float loc_altitude_m, float loc_longitude, float loc_latitude)
	{
		nativeSetLocation2(loc_acc_m, loc_speed_mps, loc_altitude_m, loc_longitude, loc_latitude);
	}
	
	public static void getUserImage(int iSource, int iHeight, int iWidth, int bJpeg, int iQuality, int bEncrypt)
	{
        // Both flags are stored before the early returns below, so they change even when no image
        // is requested.
        mActivity.bJpegPhoto = (bJpeg == 0) ? false : true;
        mActivity.bEncryptedPhoto = (bEncrypt == 0) ? false : true;
        if (iSource < 0)
            return;
        // Source 0 is allowed without a camera; any other non-negative source needs one.
        if (iSource != 0 && !CitrusAndroidApplication.camera_available)
            return;
        mActivity.iPhotoQuality = iQuality;
        mActivity.GetUserImage(iSource, iHeight, iWidth);

	}



    ////////////////////////////////////////////////
    //
    // CopySharedFile
    //
    // Copies a file (from the given file, or from the input stream
    // for the name) into root path 5 and returns the copy,
    // or null if nothing could be copied
    //
    ////////////////////////////////////////////////
    public static File CopySharedFile(String sharedFile, File romFile)
    {
        try {
            InputStream in = null;

            // A given romFile is read in preference to the stream for sharedFile, but sharedFile
            // always names the copy.
            if (romFile != null) {
                in = new FileInputStream(romFile);
            }
            else
                in = getInputStream(sharedFile);

            if (in == null)
                return null;



            // The first available() count is taken as the whole size; copying stops once that many
            // bytes are written or the stream ends.
            int bytes_remaining = in.available();
            if (bytes_remaining <= 0) {
                in.close();
                return null;
            }


            int nWrite = 0;

            // copy in 32K blocks
            byte buffer[] = new byte[32768];
            String external_name;

            // The name is appended directly to root path 5 with no separator added.
            external_name = JavaCallbacks.getRootPath(5) + sharedFile;

            File extro = new File(external_name);
            // Any earlier copy is removed before the new one is written.
            extro.delete();

            OutputStream out = new FileOutputStream(external_name);
            do {
                nWrite = in.read(buffer);
                if (nWrite > 0) {
                    out.write(buffer, 0, nWrite);
                    bytes_remaining -= nWrite;
                }
            } while (bytes_remaining > 0 && nWrite>= 0);

            in.close();
            out.flush();
            out.close();
            File external_file = new File(external_name);
            boolean bExists = external_file.exists();
            if (bExists)
                return external_file;

        } catch (Exception e) {
            Log.e("JavaCallbacks", e.getMessage());
        }

        return null;

    }

    public static File GetSharedFile(String fileName, int rootNum)
    {
        // Root 2 is always read through the stream and copied; its path is never checked.
        if (rootNum == 2) {
            File shared = CopySharedFile(fileName, null);
            return shared;
        }

        File romFile = new File(getRootPath(rootNum) + fileName);
        if (!romFile.exists())
            return null;

        // Files under root 3 are returned as a copy in root 5; other roots return the original
        // file.
        if (rootNum == 3) {
            File shared = CopySharedFile(fileName, romFile);
            return shared;
        }
        else
            return romFile;
    }

    public static File GetSharedFile(String name, boolean bShared)
    {
        // The stream copy wins; after that roots 7, 3, 6 and 9 are checked in that order, and
        // bShared returns a copy in root 5 instead of the found file.
        File star = CopySharedFile(name, null);
        if (star != null && star.exists())
            return star;

        File fileML = new File(getRootPath(7) + name);
        if (fileML.exists())
            return bShared ? CopySharedFile(name, fileML) : fileML;

        File fileASR = new File(getRootPath(3) + name);
        if (fileASR.exists())
            return bShared ? CopySharedFile(name, fileASR) : fileASR;

        File fileESR = new File(getRootPath(6) + name);
        if (fileESR.exists())
            return bShared ? CopySharedFile(name, fileESR) : fileESR;

        File fileMF = new File(getRootPath(9) + name);
        if (fileMF.exists())
            return bShared ? CopySharedFile(name, fileMF) : fileMF;

        // No place else to check
        return null;
    }



    ////////////////////////////////////////////
    //
    // CopyUriToFile
    // Copies the content behind the Uri into the given file,
    // unless that file already exists
    //
    ////////////////////////////////////////////
    public static boolean CopyUriToFile(Uri contentUri, String fileName)
    {
        // repeats until the destination file exists
        while (true) {
            // After a successful copy the next pass finds the file and returns true; an existing
            // file is never overwritten.
            File dest_file = new File(fileName);
            // check if file was already copied
            if (dest_file.exists())
                return  true;

            try {
                // dredge up a handle to the file Uri
                ContentResolver cr = mApp.getContentResolver();
                InputStream in = cr.openInputStream(contentUri);
                if (in == null)
                    return false;

                // an empty file is unreadable
                int bytes_remaining = in.available();
                if (bytes_remaining <= 0)
                    return false;

                // use 32K blocks for copying
                int nWrite = 0;
                // 256 * 128 = 32768 bytes, the same block size as CopySharedFile.
                int avail = 256 * 128;

                byte buffer[] = new byte[avail];

                OutputStream out = new FileOutputStream(dest_file);
                do {
                    nWrite = in.read(buffer);
                    if (nWrite > 0) {
                        out.write(buffer, 0, nWrite);
                        bytes_remaining -= nWrite;
                    }
                } while (bytes_remaining > 0 && nWrite>= 0);


                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.e("JavaCallbacks", e.getMessage());
                return false;
            }
        }
    }


}
