package com.galbetra.androidengine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JavaCallbacks extends BroadcastReceiver implements SoundPool.OnLoadCompleteListener, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener, FileFilter {
    public static JavaCallbacks instance;

    public static class ReminderDialogActivity extends FragmentActivity {
        JavaCallbacks jcb = JavaCallbacks.instance;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (jcb == null) jcb = new JavaCallbacks();
            jcb.onReceive(this, getIntent(), true, this);

            ReminderDialogFragment newFragment = new ReminderDialogFragment();
            newFragment.show(getSupportFragmentManager(), "CitrusEngine");
        }
    }

    private static int[] loadUserImage(Bitmap aiImage)
    {
        int source_width;
        int source_height;
        int width;
        int height;
        int[] aiRv;

        try
        {
            source_width = aiImage.getWidth();
            source_height = aiImage.getHeight();

            width = fixTextureSize(source_width);
            height = fixTextureSize(source_height);

            aiRv = new int[width*height + 8];

            aiRv[0] = source_width;
            aiRv[1] = source_height;
            aiRv[2] = width;
            aiRv[3] = height;
            aiImage.getPixels(aiRv, 8, width, 0, 0, source_width, source_height);
        }
        catch(Exception e)
        {
            Log.v("JavaCallbacks", "loadUserImage: Exception=" + e.toString());
            aiRv = null;
        }
        catch(OutOfMemoryError e)
        {
            Log.v("JavaCallbacks", "loadUserImage: OutOfMemoryError=" + e.toString());
            aiRv = null;
        }

        return aiRv;
    }

    public static int socialUploadImage(int[] aiImage, String filename,
        int album, int maxPixels, float minimumWidth,
        float minimumHeight, String cipher)
    {
        return saveOrSendImage(aiImage, filename, album, maxPixels, minimumWidth, minimumHeight, cipher, false, 100, false, false);
    }

    private static int saveOrSendImage(int[] aiImage, String filename, int album, int maxPixels, float minimumWidth, float minimumHeight, String cipher, boolean isJPEG, int jpegQuality, boolean custom_album, boolean encrypted)
    {
        if (aiImage == null)
        {
            // Image not properly saved
            return (maxPixels == 63) ? -3 : -1;
        }

        int source_width;
        int source_height;
        int source_width_padded;
        Bitmap source_bitmap;
        Matrix matrix;

        try
        {

            /*
            * aiImage - the pixels in the "full-size" image
             */
            source_width = aiImage[0];
            source_height = aiImage[1];
            source_width_padded = aiImage[2];

            source_bitmap = Bitmap.createBitmap(source_width, source_height, Bitmap.Config.ARGB_8888);
            source_bitmap.setPixels(aiImage, 8, source_width_padded, 0, 0, source_width, source_height);

            switch (maxPixels) {
                case 110:
                case 231:
                    return 1;
                case 109:
                    if (album != 0)
                    {
                        // Scale the image up to at least the minimum button width in both directions
                        if (minimumWidth < CitrusAndroidActivity.fMinimumButtonWidth)
                        {
                            minimumHeight = minimumHeight * CitrusAndroidActivity.fMinimumButtonWidth / minimumWidth;
                            minimumWidth = CitrusAndroidActivity.fMinimumButtonWidth;
                        }
                        if (minimumHeight < CitrusAndroidActivity.fMinimumButtonWidth)
                        {
                            minimumWidth = minimumWidth * CitrusAndroidActivity.fMinimumButtonWidth / minimumHeight;
                            minimumHeight = CitrusAndroidActivity.fMinimumButtonWidth;
                        }
                    }
                    matrix = new Matrix();
                    matrix.setScale(minimumWidth/source_width, minimumHeight/source_height);
                    aiResizedImage = loadUserImage(Bitmap.createBitmap(source_bitmap,0, 0,source_width, source_height, matrix, true));
                    return 1;

                case 266:
                    return -1;

                case 300:
                    break;

                case 359: // PDF
                    pdfAnnotationImage = source_bitmap;
                    break;

                case 63: // SAVE_TO_PHOTO_ROLL
                case 260: // SAVE_TO_MEMORY
                default:
                    if (jpegQuality < 0) jpegQuality = 0;
                    if (jpegQuality > 100) jpegQuality = 100;

                    ByteArrayOutputStream bos;
                    byte[] data;
                    if (isJPEG)
                    {
                        bos = new ByteArrayOutputStream(source_width * source_height / 2 + 1024);
                        source_bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);
                        data = bos.toByteArray();
                    }
                    else
                    {
                        bos = new ByteArrayOutputStream(source_width * source_height * 2);
                        source_bitmap.compress(Bitmap.CompressFormat.PNG, jpegQuality, bos);
                        data = bos.toByteArray();
                    }
                    switch(maxPixels)
                    {
                    case 63: // SAVE_TO_PHOTO_ROLL
                        return SavePhotoRoll(data, filename, album, isJPEG, custom_album, encrypted);
                    case 260: // SAVE_TO_MEMORY
                        return SaveToMemory(source_bitmap, data, isJPEG, jpegQuality, encrypted, album);
                    default:
                        return -1;
                    }
            }

            return 1;
        }
        catch (Exception e)
        {
            return -5;
        }
        catch (OutOfMemoryError error)
        {
            return -6;
        }
    }

    private static final byte[] IMAGE_ENCRYPTED_HEADER = {(byte)0xc5, 0x45, 0x49, 0x0f};
    private static final byte[] IV_ENCRYPTED_HEADER = {0x49, 0x56, 0x49, 0x56};
    private static SecureRandom image_random = null;

    private static String[] cipher_last_strings;
    private static int cipher_last_flags;

    public static int SaveToMemory(Bitmap bitmap, byte[] data, boolean isJPEG, int jpegQuality, boolean encrypted, int maximum_size_bytes)
    {
        int requested_maximum = maximum_size_bytes;
        byte[] buffer;

        try
        {
            if (requested_maximum <= 0) requested_maximum = 0x7fffffff;

            // does the original bitmap at initial size work?
            if (encrypted)
            {
                if (data.length <= requested_maximum)
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length + 256);
                    SaveEncryptedImage(bos, data);
                    data = bos.toByteArray();

                    if (data.length <= requested_maximum)
                    {
                        aiSavedImage = data;
                        return 1;
                    }
                }
            }
            else
            {
                if (data.length <= requested_maximum)
                {
                    aiSavedImage = data;
                    return 1;
                }
            }

            float scale;
            float native_scale = (float)Math.sqrt(((float) requested_maximum) / data.length);
            scale = native_scale;

            ByteArrayOutputStream bos;
            int byte_size;
            if (isJPEG)
                byte_size = bitmap.getWidth() * bitmap.getHeight() / 2 + 1024;
            else
                byte_size = bitmap.getWidth() * bitmap.getHeight() * 2;

            bos = new ByteArrayOutputStream(byte_size);

            // if the scale is <= 0.5, it goes below 1/4 scale soon enough
            // just go into integer divisions instead of scaling the bitmap
            do
            {
                // if the last scale is greater than 1/4, we have to rescale from the original bitmap
                if (scale > 0.5f)
                {
                    Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                    bos.reset();
                    bitmap1.compress(isJPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpegQuality, bos);
                    buffer = bos.toByteArray();
                    if (buffer.length <= requested_maximum)
                    {
                        if (encrypted)
                        {
                            bos.reset();
                            SaveEncryptedImage(bos, buffer);
                            buffer = bos.toByteArray();
                            if (buffer.length <= requested_maximum)
                            {
                                aiSavedImage = buffer;
                                return 1;
                            }
                        }
                        else
                        {
                            aiSavedImage = buffer;
                            return 1;
                        }
                    }

                    scale = (float)(scale * (Math.sqrt(((float)requested_maximum) / buffer.length) * 0.99f));
                    continue;
                }
                else
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() + 1) / 2, (bitmap.getHeight() + 1) / 2, true);
                    scale *= 2;
                    continue;
                }
            } while(true);
        }
        catch (Exception e)
        {
        }

        return -1;
    }

    private static void SaveEncryptedImage(OutputStream bos, byte[] data) throws IOException
    {
        byte[] to_encode = data;

        // write the encrypted image header
        bos.write(IMAGE_ENCRYPTED_HEADER, 0, 4);

        // pad to a whole 16-byte block if the cipher does no padding
        if ((cipher_last_flags & 8) != 0 && ((data.length & 15) != 0))
        {
            byte[] padded_block;

            padded_block = new byte[data.length + (16 - (data.length & 15))];
            System.arraycopy(data, 0, padded_block, 0, data.length);
            to_encode = padded_block;
        }

        // generate a random IV and store it between two IV headers
        IvParameterSpec iv_param = null;
        if ((cipher_last_flags & 0x10) != 0)
        {
            SecureRandom rand;
            byte[] iv;

            if (image_random == null) image_random = new SecureRandom();
            rand = image_random;
            iv = new byte[16];
            rand.nextBytes(iv);
            if ((cipher_last_flags & 4) == 0)
                iv_param = new IvParameterSpec(iv);

            bos.write(IV_ENCRYPTED_HEADER, 0, 4);
            bos.write(iv, 0, 16);
            bos.write(IV_ENCRYPTED_HEADER, 0, 4);
        }

        byte[] encoded = DoCipher(cipher_last_strings, cipher_last_flags, to_encode, null, 0, iv_param);
        bos.write(encoded, 0, encoded.length);
    }

    private static int ImageSaveIndex = 1;

    public static String GetUniqueFilename(String filename, int folder)
    {
        String pathname;

        pathname = getRootPath(folder);
        if (!(new File(pathname, filename).exists())) return filename;

        String pre_extension;
        String post_extension;

        int i;

        if ((i = filename.lastIndexOf('.')) >= 0)
        {
            post_extension = filename.substring(i);
            pre_extension = filename.substring(0, i + 1);
        }
        else
        {
            pre_extension = filename;
            post_extension = "";
        }

        for (i = 2; ; i++)
        {
            filename = pre_extension + Integer.toString(i) + post_extension;
            if (!(new File(pathname, filename).exists())) break;
        }

        return filename;
    }

    public static int SavePhotoRoll(byte[] data, String filename, int album, boolean isJPEG, boolean custom_album, boolean encrypted)
    {
        String extension = (isJPEG) ? ".jpg" : ".png";
        String name;
        String pathname;

        if (data == null) return -3;

        // strip a known image extension from the name and keep it
        name = filename.toLowerCase();
        if (name.endsWith(".jpg"))
        {
            extension = ".jpg";
            filename = filename.substring(0, filename.length() - 4);
        }
        else
        if (name.endsWith(".jpeg"))
        {
            extension = ".jpeg";
            filename = filename.substring(0, filename.length() - 5);
        }
        else
        if (name.endsWith(".png"))
        {
            extension = ".png";
            filename = filename.substring(0, filename.length() - 4);
        }
        name = filename + extension;

        if (album == 0 || album == 3 || album == 5 || album == 6 || album == 7)
        {
            pathname = getRootPath(album);
        }
        else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            try
            {
                Context context = mApp.getApplicationContext();
                ContentResolver resolver = context.getContentResolver();
                Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri imageUri = resolver.insert(collection, contentValues);
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(imageUri, "w", null))
                {
                    OutputStream os = resolver.openOutputStream(imageUri);
                    os.write(data);
                    os.flush();
                    os.close();
                }
                contentValues.clear();
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(imageUri, contentValues, null, null);
                return 0;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Error e)
            {
                e.printStackTrace();
            }
            return -7;
        }
        else
        {
            pathname = Environment.getExternalStorageDirectory().toString() + "//" + filename + "//";
            new File(pathname).mkdirs();
        }

        // find a file name that is not taken yet
        File file;
        for (file = new File(pathname, name); file.exists(); file = new File(pathname, name))
        {
            name = filename + ImageSaveIndex++ + extension;
        }

        try
        {
            OutputStream fOut = new FileOutputStream(file);

            if (encrypted)
            {
                SaveEncryptedImage(fOut, data);
            }
            else
                fOut.write(data);
            fOut.flush();
            fOut.close();

            if (custom_album == false)
                MediaStore.Images.Media.insertImage(mApp.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            return 0;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }

        return -7;
    }

    private static CitrusAndroidApplication mApp;
    public static byte[] aiSavedImage;
    public static int[] aiResizedImage;
    private static Bitmap pdfAnnotationImage;

    private static int immutable(int flag)
    {
        // check SDK_INT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // SDK_INT is >= Marshmallow - flag |= PendingIntent.FLAG_IMMUTABLE
            flag |= 1 << 26; // FLAG_IMMUTABLE;
        }

        return flag;
    }

    private static int mutable(int flag)
    {
        // check SDK_INT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // SDK_INT is >= S - flag |= PendingIntent.FLAG_MUTABLE
            flag |= 1 << 25; // FLAG_MUTABLE
        }

        return flag;
    }

    private static String DoReminder(String reminder, Context context)
    {
        String imminence_string;
        String uri_string;

        // Do the reminder
        if (reminder == null) return null;
        if (reminder.isEmpty()) return null;

        String string = reminder;
        boolean bModified;
        long offset;

        long milliseconds;
        String[] split;

        split = string.split("/");

        uri_string = split[0];

        Calendar calendar = new GregorianCalendar(TimeZone.getDefault());

        calendar.set(Integer.valueOf(split[9]), Integer.valueOf(split[10]), Integer.valueOf(split[11]), Integer.valueOf(split[12]), Integer.valueOf(split[13]), Integer.valueOf(split[14]));

        Log.v("JavaCallbacks", "Calendar=" + calendar);

        int repetition = Integer.valueOf(split[7]);
        // repetition: 0=no repeat, 1=hour, 2=day, 3=week, 4=month, 5=year

        switch (repetition)
        {
        case 0: // NO_REPEAT
        case 4: // MONTH
        case 5: // YEAR
        default:
            milliseconds = 0;
            break;
        case 1: // HOUR
            milliseconds = 60 * 60 * 1000;
            break;
        case 2: // DAY
            milliseconds = 24 * 60 * 60 * 1000;
            break;
        case 3: // WEEK
            milliseconds = 7 * 24 * 60 * 60 * 1000;
            break;
        }

        // move a past reminder forward to its next occurrence
        bModified = false;
        while (true)
        {
            offset = System.currentTimeMillis() - calendar.getTimeInMillis();
            if (offset <= 0) break;
            if (repetition == 0)
            {
                Log.v("JavaCallbacks", "behind = " + (int) offset);
                return null;
            }
            switch (repetition)
            {
                case 1: // HOUR
                    calendar.add(Calendar.HOUR, (int) ((offset + milliseconds - 1) / milliseconds));
                    bModified = true;
                    break;
                case 2: // DAY
                    calendar.add(Calendar.DAY_OF_MONTH, (int) ((offset + milliseconds - 1) / milliseconds));
                    bModified = true;
                    break;
                case 3: // WEEK
                    calendar.add(Calendar.WEEK_OF_YEAR, (int) ((offset + (milliseconds) - 1) / (milliseconds)));
                    bModified = true;
                    break;
                case 4: // MONTH
                    calendar.add(Calendar.MONTH, 1);
                    bModified = true;
                    break;
                case 5: // YEAR
                    calendar.add(Calendar.YEAR, 1);
                    bModified = true;
                    break;
                default:
                    break;
            }
        }

        if (bModified)
        {
            string = split[0] + "/" +
                    split[1] + "/" +
                    split[2] + "/" +
                    split[3] + "/" +
                    split[4] + "/" +
                    split[5] + "/" +
                    split[6] + "/" +
                    split[7] + "/" +
                    split[8] + "/" +
                    Integer.toString(calendar.get(Calendar.YEAR)) + "/" +
                    Integer.toString(calendar.get(Calendar.MONTH)) + "/" +
                    Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                    Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + "/" +
                    Integer.toString(calendar.get(Calendar.MINUTE)) + "/" +
                    Integer.toString(calendar.get(Calendar.SECOND)) + "/" +
                    split[15];
        }

        imminence_string = split[8];
        int imminence = Integer.valueOf(imminence_string);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent;
        if (imminence > 2)
        {
            Intent intent = new Intent("com.galbetra.REMINDERDIALOG", Uri.parse(uri_string), context, ReminderDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("uri", string);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, immutable(PendingIntent.FLAG_CANCEL_CURRENT));
        }
        else
        {
            Intent intent = new Intent("com.galbetra.REMINDERACTION", Uri.parse(uri_string), context, JavaCallbacks.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("uri", string);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, immutable(PendingIntent.FLAG_CANCEL_CURRENT));
        }

        Log.v("JavaCallbacks", "offset = " + (int)(-offset));
        if (milliseconds == 0)
        {
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        else
        {
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), milliseconds, pendingIntent);
        }

        return string;
    }

    private static String CancelReminder(String reminder, Context context)
    {
        String uri_string;
        // Cancel the reminder
        if (reminder == null) return null;
        if (reminder.isEmpty()) return null;

        String string = reminder;
        int i;

        if ((i = string.indexOf('/')) >= 0)
            uri_string = string.substring(0, i);
        else
            uri_string = string;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.galbetra.REMINDERACTION", Uri.parse(uri_string), context, JavaCallbacks.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, immutable(PendingIntent.FLAG_CANCEL_CURRENT));
        am.cancel(pendingIntent);

        return null;
    }

    private static byte[] DoCipher(String[] strings, int e, byte[] input, byte[] output, int position, IvParameterSpec iv_param)
    {
        try
        {
            if ((e & 4) == 0 && iv_param == null )
                iv_param = new IvParameterSpec(Base64.decode(strings[1], Base64.DEFAULT));

            if ((e & 0x21) != 0)
            {
                Cipher cipher;
                SecretKeySpec key;
                key = new SecretKeySpec(Base64.decode(strings[0], Base64.DEFAULT), "AES");

                // what cypher to construct?
                if ((e & 5) == 5)
                    cipher = Cipher.getInstance("AES/ECB/NoPadding");
                else if ((e & 3) == 3)
                    cipher = Cipher.getInstance("AES/CBC/NoPadding");
                else if ((e & 0x24) == 0x24)
                    cipher = Cipher.getInstance("AES/ECB/NoPadding");
                else if ((e & 0x22) == 0x22)
                    cipher = Cipher.getInstance("AES/CBC/NoPadding");
                else
                    return null;

                // encrypt?
                if (input != null)
                {
                    cipher.init(Cipher.ENCRYPT_MODE, key, iv_param);
                    return cipher.doFinal(input, position, input.length - position);
                }

                if (output != null)
                {
                    // an embedded IV sits between two "IVIV" headers
                    if (output[position + 0] == 'I' && output[position + 1] == 'V' && output[position + 2] == 'I' && output[position + 3] == 'V' &&
                            output[position + 20] == 'I' && output[position + 21] == 'V' && output[position + 22] == 'I' && output[position + 23] == 'V')
                    {
                        if ((e & 4) == 0)
                            iv_param = new IvParameterSpec(output, position + 4, 16);
                        position += 24;
                    }

                    cipher.init(Cipher.DECRYPT_MODE, key, iv_param);
                    return cipher.doFinal(output, position, output.length - position);
                }
            }
        }
        catch (Exception ex)
        {
        }
        return null;
    }

}
