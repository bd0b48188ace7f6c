package com.galbetra.androidengine;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class JavaCallbacks extends BroadcastReceiver implements SoundPool.OnLoadCompleteListener, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener, FileFilter {

    private static String[] cipher_last_strings = null;
    private static int cipher_last_flags = 0;

    private static MediaMetadataRetriever mVideoRetriever = null;

    //Sound Effects
    private static CitrusSoundObject sounds[] = null;
    private static int oggOffset = 0;

    //File List
    private static long iDeleteTime = 0;

    //User Images
    public static int[] aiResizedImage = null;
    private static Bitmap pdfAnnotationImage;

    //Others
    private static CitrusSoundRecorder soundRecorder = null;
    protected static WeakReference<WebPostTask> currentWebPostTask = null;

    //Global Variables
    private static CitrusAndroidActivity mActivity;
    private static CitrusAndroidApplication mApp;
    public static JavaCallbacks instance = null;

    public static int uploadStrings(String s[], int iFlags, final int iFunctionNum, int parameters[], float floatParameters[], byte byteParameters[]) {
        int iRet = 0;
        switch (iFunctionNum) {
            case 9:
            case 21:
                try {
                    CitrusAdobeAEP.trackEventPage((iFunctionNum == 9), s, iFlags, 2146160041);
                } catch (Exception ignored) {
                    return -1;
                }
                return iRet;
            case 40:
                try {
                    CitrusSoundRecorder.iFileFormat = parameters[2];

                    if (parameters[0] < 0) {
                        return 1;
                    }

                    int ret = soundRecorder != null ? 0 : 1;
                    if (ret == 1) {
                        soundRecorder = new CitrusSoundRecorder();
                        soundRecorder.iUniqueID = parameters[0];
                        soundRecorder.iSizeLimit = parameters[1];
                    }
                    return ret;
                } catch (Exception e) { return -1; }
            case 318:
                return 1;
            case 326: {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    if (s.length > 1) {
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, s);
                    } else {
                        intent.setType(s[0]);
                    }
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, parameters[2] != 0);
                    CitrusAndroidActivity.bUserFileGetTitle = parameters[3] != 0;
                    CitrusAndroidActivity.bUserFileGetArtist = parameters[4] != 0;
                    CitrusAndroidActivity.i.startActivityForResult(intent, 7);
                    return 1;
                } catch (Exception e) {
                    return -1;
                }
            }
            case 346: {
                try {
                    return mActivity.searchPDF(s, parameters);
                } catch (Exception e) {
                    return -1;
                }
            }
            case 348:
                try {
                    return mActivity.selectPDFsearchResult(s);
                } catch (Exception e) {
                    return -1;
                }
            case 351:
                try {
                    iRet = mActivity.selectPDFbookmark(s);
                } catch (Exception e) {
                    return -1;
                }
                return iRet;
            case 353:
                try {
                    return makePDFthumbnail(s, parameters);
                } catch (Exception e) {
                    return -1;
                }
            case 357:
                try {
                    return mActivity.setPDFpos(floatParameters);
                } catch (Exception e) {
                    return -1;
                }
            case 359: {
                try {
                    return saveOrSendImage(parameters, null, iFlags, iFunctionNum, 0, 0, null, false, 0, false, false);
                } catch (Exception e) {
                    return -1;
                }
            }
            case 360:
                try {
                    iRet = mActivity.addAttribute(floatParameters, s, parameters, pdfAnnotationImage);
                    pdfAnnotationImage = null;
                } catch (Exception e) {
                    return -1;
                }
                return iRet;
            case 395:
                try {
                    getUserImage(parameters[0], parameters[1], parameters[2], parameters[3], parameters[4], parameters[5]);
                    return 1;
                } catch (Exception e) {
                    return -1;
                }
            case 186: {
                try {
                    String s0 = getRootPath(iFlags) + '/' + s[0];
                    File pathToMake = new File(s0);
                    if (!pathToMake.exists()) {
                        if (!pathToMake.mkdirs()) {
                            return -1;
                        }
                        return 0;
                    } else {
                        return 0;
                    }
                } catch (Exception ignored) {
                    return -1;
                }
            }
            case 187: {
                try {
                    String s0 = getRootPath(iFlags) + '/' + s[0];
                    File pathToDelete = new File(s0);
                    if (pathToDelete.exists()) {
                        if (!pathToDelete.delete()) {
                            return -1;
                        }
                        return 0;
                    } else {
                        return 0;
                    }
                } catch (Exception ignored) {
                    return -1;
                }
            }
            case 188: {
                try {
                    String s0 = getRootPath(iFlags) + '/' + s[0];
                    File checkSpecialPath = new File(s0);
                    if (!checkSpecialPath.exists()) {
                        return 0;
                    } else if (!checkSpecialPath.isDirectory()) {
                        return 0;
                    }
                    return 1;
                } catch (Exception ignored) {
                    return -1;
                }
            }
            case 189:
            case 190: {
                try {
                    String s0 = getRootPath(parameters[1]) + '/' + s[1];
                    File destination = new File(s0);
                    File src = null;
                    InputStream in = null;
                    String path = s[0];
                    if (parameters[0] != 2 && !path.startsWith("content://")) {
                        String s1 = getRootPath(parameters[0]) + '/' + path;
                        src = new File(s1);
                        if (!src.exists()) {
                            return -1;
                        } else if (src.equals(destination)) {
                            return 0;
                        }
                    }

                    if (destination.exists()) {
                        destination.delete();
                        destination = new File(s0);
                    }

                    if (parameters[0] != 2 && iFunctionNum == 189) {
                        try {
                            boolean b = src.renameTo(destination);
                            if (b) return 0;
                        } catch (Exception ignored) {
                        }
                    }

                    if (parameters[0] == 2) {
                        in = getInputStream(path);
                    } else if (path.startsWith("content://")) {
                        Uri uri = Uri.parse(path);
                        in = mApp.getContentResolver().openInputStream(uri);
                    } else {
                        in = new FileInputStream(src);
                    }

                    if (in == null) {
                        return -1;
                    }

                    int iAvailable = in.available();
                    byte[] bufferToWrite = new byte[64 * 1024];
                    OutputStream out = new FileOutputStream(destination);

                    do {
                        int readSize = in.read(bufferToWrite);
                        if (readSize < 0) {
                            break;
                        }
                        if (readSize > 0) {
                            out.write(bufferToWrite, 0, readSize);
                            iAvailable -= readSize;
                        }
                    } while (iAvailable > 0);
                    //Close the stream
                    in.close();
                    out.flush();
                    out.close();

                    File tempFile = new File(s0);
                    if (tempFile.exists()) {
                        if (iFunctionNum == 189) {
                            if (src != null && tempFile.length() == src.length()) {
                                src.delete();
                            }
                        }
                        return 0;
                    }
                    return -1;
                } catch (Exception ignored) {
                }
                return -1;
            }
            case 42: {
                try {
                    if (s == null) return 0;
                    if (s.length < 2) return 0;
                    String url = s[0];
                    if (url == null) return 0;
                    url = s[1];
                    if (url == null) return 0;
                    url = getRootPath(6) + url;
                    CitrusFileDownloader downloader = new CitrusFileDownloader(s[0], url, true, iFlags);
                    return downloader.success;
                } catch (Exception ignored) {
                    return -1;
                }
            }
            case 116: {
                if (s == null)
                    return 0;
                try {
                    if (s.length < 1) return -2;

                    WebPostTask task = new WebPostTask();
                    currentWebPostTask = new WeakReference<>(task);
                    task.execute(s, parameters, byteParameters, null);
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("JavaCallbacks", e.toString());
                    return -3;
                }
            }
            case 242:
                try {
                    String s0 = getRootPath(parameters[1]);

                    File cleanFiles = new File(s0);
                    if (cleanFiles.exists()) {
                        iDeleteTime = (((long)parameters[0]) & ((1L << 32)-1)) * 1000; //Prevent negative
                        File[] files = cleanFiles.listFiles(JavaCallbacks.instance);
                        if (files != null) {
                            if (files.length != 0) {
                                for (File f : files) f.delete();
                            }
                        }
                    }
                }
                catch (Exception ignored) {}
                return -1;
            case 254:
                try {
                    CitrusContacts.init(parameters, mApp);
                } catch (Exception ignored) {
                    return -1;
                }
                return 0;
            case 245: {
                try {
                    int bitmapWidth = parameters[0], bitmapHeight = parameters[1];
                    String font = s[0];
                    Rect textBox = new Rect();

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);//Allow text to be smooth
                    paint.setTypeface(Typeface.DEFAULT);
                    float fTextSize = bitmapHeight * 0.8f;//Scale to max
                    paint.setTextSize(fTextSize);
                    paint.getTextBounds(font, 0, font.length(), textBox);
                    Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                    float[] widths = new float[1];
                    paint.getTextWidths(font, 0, 1, widths);
                    float fScaleW = Math.max(textBox.width(), widths[0]);
                    fScaleW = bitmapWidth / fScaleW;

                    float fScaleH = Math.max(textBox.height() + fontMetricsInt.leading, fontMetricsInt.descent - fontMetricsInt.ascent);
                    fScaleH = bitmapHeight / fScaleH;

                    float fScale = Math.min(fScaleW, fScaleH);

                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(bitmapWidth, bitmapHeight);

                    TextView fontTextRenderer = new TextView(mActivity);

                    fontTextRenderer.setLayoutParams(params);
                    fontTextRenderer.setMaxWidth(bitmapWidth);
                    fontTextRenderer.setMaxHeight(bitmapHeight);
                    fTextSize = (float) Math.floor(fTextSize * fScale * 0.9f - 2);
                    fontTextRenderer.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fTextSize);
                    fontTextRenderer.setTypeface(Typeface.DEFAULT);

                    fontTextRenderer.setText(font);
                    fontTextRenderer.setGravity(Gravity.CENTER);
                    fontTextRenderer.setTextColor(Color.WHITE);
                    fontTextRenderer.setBackgroundResource(android.R.color.transparent);
                    fontTextRenderer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    bitmapWidth = fontTextRenderer.getMeasuredWidth();
                    bitmapHeight = fontTextRenderer.getMeasuredHeight();
                    if (bitmapWidth < 1) return 0;
                    if (bitmapHeight < 1) return 0;
                    fontTextRenderer.layout(0, 0, bitmapWidth, bitmapHeight);

                    fontTextRenderer.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);

                    Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

                    fontTextRenderer.draw(new Canvas(bitmap));

                    aiResizedImage = loadUserImage(bitmap);
                    return 1;
                } catch (Exception e) { }
                return -1;
            }
            case 247:
                try {
                    try {
                        mApp.getPackageManager().getApplicationInfo(s[0], 0);
                        return 1;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                } catch (Exception ignored) {
                    return -1;
                }
                return 0;

            case 63: {
                try {
                    boolean bIsJpeg = s[0].toLowerCase().contains(".jp");
                    return saveOrSendImage(parameters, s[0], iFlags, iFunctionNum, byteParameters[0], 0, null, bIsJpeg, byteParameters[1], byteParameters[2] != 0, byteParameters[3] != 0);
                } catch (Exception e) {
                    return -1;
                }
            }
            case 98:
                try {
                    CitrusAndroidActivity.keyboardMaxLength = parameters[0]; //Max length
                    mActivity.showKeyboard(s[0], parameters[1], parameters[2]);
                    return 1;
                } catch (Exception e) {
                    return -1;
                }
            case 183:
                try {
                    if (s.length == 2) if (s[0].matches(s[1])) return 1;
                } catch (Exception e) {
                    return -1;
                }
                return 0;
            case 208:
                try {
                    if (s == null || s.length == 0) return mActivity.showWebView(parameters, null, null, null);
                    else if (s.length == 1) return mActivity.showWebView(parameters, null, s[0], null);
                    else return mActivity.showWebView(parameters, null, s[0], s[1]);
                } catch (Exception e) {
                    return -1;
                }
            case 128:
                try {
                    CitrusAndroidActivity.pdf_x = parameters[0];
                    CitrusAndroidActivity.pdf_y = parameters[1];
                    CitrusAndroidActivity.pdf_w = parameters[2];
                    CitrusAndroidActivity.pdf_h = parameters[3];

                    mActivity.reloadPDF();
                } catch (Exception e) {
                    return -1;
                }
                return 1;
            case 204:
                cipher_last_strings = s;
                cipher_last_flags = iFlags;
                return 1;
            case 205:
                try {
                    if (s == null || s.length == 0) return mActivity.showWebView(parameters, null, null, null);
                    else if (s.length == 1) return mActivity.showWebView(parameters, s[0], null, null);
                    else return mActivity.showWebView(parameters, s[0], null, s[1]);
                } catch (Exception e) {
                    return -1;
                }

            case 231:
                try {
                    return saveOrSendImage(parameters, null, iFlags, iFunctionNum, 0, 0, null, false, 0, false, false);
                } catch (Exception e) {
                    return -1;
                }
            case 260:
                try {
                    return saveOrSendImage(parameters, null, iFlags, iFunctionNum, 0, 0, null, byteParameters[0] != 0, byteParameters[1], false, byteParameters[2] != 0);
                } catch (Exception e) {
                    return -1;
                }
            case 276:
                try {
                    Intent intent = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");

                    if (parameters[0] == 0) {//If no beginTime, make it current time
                        Calendar cal = Calendar.getInstance();
                        intent.putExtra("beginTime", cal.getTimeInMillis());
                    } else {
                        intent.putExtra("beginTime", (long) parameters[0] * 1000);
                    }

                    if (parameters[1] != 0) {//If no endTime, don't put endTime
                        intent.putExtra("endTime", (long) parameters[1] * 1000);
                    }

                    if (s[0] != null) {
                        intent.putExtra("title", s[0]);
                    }
                    mActivity.startActivity(intent);
                    return 0;
                } catch (Exception e) {
                    return -1;
                }
            case 299:
                try {
                    int id = parameters[0];
                    if (id >= 0) {
                        CitrusSoundObject sound = sounds[id];
                        if (sound == null) return 0;
                        sound.SetFlags(parameters[1]);
                    }
                } catch (Exception e) {
                    return -1;
                }
                return 0;
            case 280:
                try {
                    if (parameters[0] == 0) return 0;

                    if (parameters[0] < 0) {
                        int id = parameters[0];
                        id -= oggOffset;
                        if (id < 0) return 0;
                        CitrusSoundObject sound = sounds[id];
                        if (sound == null) return 0;
                        sound.SetPos(parameters[1]);
                    }
                } catch (Exception e) {
                    return -1;
                }
                return 0;
            case 293: {
                MediaMetadataRetriever retriever = null;
                Bitmap bitmap;

                try {
                    try {
                        retriever = new MediaMetadataRetriever();

                        if (parameters[0] == 0) {
                            retriever.setDataSource(s[0], new HashMap<String, String>());
                        } else {
                            String srcURL = getRootPath(parameters[0]) + s[0];
                            retriever.setDataSource(srcURL);
                        }

                        bitmap = retriever.getFrameAtTime(parameters[1], MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        bitmap = null;
                    } finally {
                        if (retriever != null) {
                            retriever.release();
                        }
                    }
                } catch (Exception e) {
                    return -1;
                }

                if (bitmap == null) return 0;

                try {
                        aiResizedImage = loadUserImage(bitmap);
                } catch (Exception e) {
                    return -1;
                }
                return 1;
            }
            case 314:
                try {
                    if (mVideoRetriever != null) {
                        mVideoRetriever.release();
                        mVideoRetriever = null;
                    }

                    boolean bOpened = false;
                    try {
                        mVideoRetriever = new MediaMetadataRetriever();
                        if (parameters[0] == 0) {
                            mVideoRetriever.setDataSource(s[0], new HashMap<String, String>());
                        } else {
                            String srcURL = getRootPath(parameters[0]) + s[0];
                            mVideoRetriever.setDataSource(srcURL);
                        }
                        bOpened = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Drop the retriever again if it could not be opened
                        if (!bOpened && mVideoRetriever != null) {
                            mVideoRetriever.release();
                            mVideoRetriever = null;
                        }
                    }
                    return bOpened ? 1 : 0;
                } catch (Exception e) {
                    return -1;
                }
            case 393:
                try {
                    return PlayVideo(parameters[0], parameters[1], parameters[2], parameters[3],
                            ((s == null) ? null : s[0]),
                            parameters[4], parameters[5], parameters[6], parameters[7]);
                } catch (Exception e) {
                    return -1;
                }
            case 315:
                try {
                    if (mVideoRetriever == null) return 0;

                    Bitmap bmp = null;

                    try {
                        bmp = mVideoRetriever.getFrameAtIndex(parameters[0]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (bmp == null) return 0;

                    aiResizedImage = loadUserImage(bmp);
                } catch(Exception e) {
                    return -1;
                }
                return 1;
            case 316:
                try {
                    if (mVideoRetriever == null) return 0;

                    mVideoRetriever.release();
                    mVideoRetriever = null;
                } catch (Exception e) {
                    return -1;
                }
                return 1;
            case 150:
                try {
                    iRet = CitrusSoundObject.TextToSpeech(s, iFlags, mActivity);
                } catch (Exception e) {
                    return -1;
                }
                return iRet;
            case 144:
            {
                try {
                    if (s == null) return 0;
                    if (s.length < 4) return 0;
                    char[] password = s[2].toCharArray();
                    byte[] salt = null;
                    try {
                        salt = Base64.decode(s[3], android.util.Base64.DEFAULT);
                    } catch (Exception ex) {
                        salt = s[3].getBytes();
                    }

                    try {
                        SecretKeyFactory kf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
                        SecretKey key           = kf.generateSecret(new PBEKeySpec(password));

                        Cipher cipher           = Cipher.getInstance("PBEWithMD5AndDES");
                        cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, 20));

                        String encryptedPassword = android.util.Base64.encodeToString(cipher.doFinal(s[1].getBytes("UTF-8")), android.util.Base64.DEFAULT);

                        CitrusAndroidApplication application = CitrusAndroidApplication.i;
                        //Save to local
                        SharedPreferences userInfo = application.getSharedPreferences("CitrusAndroidActivity", 0);
                        SharedPreferences.Editor editor = userInfo.edit();
                        editor.putString(s[0], encryptedPassword);
                        editor.apply();
                    } catch (Exception ex) { }
                } catch (Exception e) {
                    return -1;
                }
                return 0;
            }
            case 148: {
                try {
                    if (s == null) return -1;
                    if (s.length < 5) return -1;
                    if (parameters == null) return -1;
                    if (parameters.length < 11) return -1;
                    int iID = parameters[0];
                    String sURL = s[0], sIconName = s[1], sTitle = s[2], sMessage = s[3], sNotes = s[4];
                    int iInterval = parameters[1], iRepeatType = parameters[2], iIconType = parameters[3], iCalWeek = parameters[4], iCalMonth = parameters[5], iDow = parameters[6], iDom = parameters[7], iMoy = parameters[8], iMon = parameters[9], iSoundID = parameters[10], iCalDayOfWeek = parameters[11];

                    if (sTitle.length() == 0)
                        sTitle = mApp.getString(CitrusAndroidApplication.getIdentifier("app_name", "string"));
                    int aiStatusBarIcons = 0;
                    if (sIconName.length() > 0) aiStatusBarIcons = CitrusAndroidApplication.getIdentifier(sIconName, "drawable");

                    if (aiStatusBarIcons == 0) {
                        try {
                            PackageManager manager = mApp.getPackageManager();
                            PackageInfo info = manager.getPackageInfo(mApp.getPackageName(), 0);
                            int icon = info.applicationInfo.icon;
                            aiStatusBarIcons = icon;
                        }
                        catch (Exception e) {
                        }
                    }

                    String sSound = sURL;
                    if (iSoundID > 0) {
                        sSound = CitrusSoundRecorder.getPath(iSoundID);
                    } else if (sSound.length() > 0) {
                        int id = CitrusAndroidApplication.getIdentifier(sSound, "raw");
                        if (id > 0) {
                            sSound = "android.resource://" + mApp.getPackageName() + "/" + id;
                        } else {
                            sSound = "";
                        }
                    }

                    String set = "" + iID + '/' + Uri.encode(sSound) + '/' + Uri.encode(sTitle) + '/'
                            + Uri.encode(sMessage) + '/' + iRepeatType + '/'
                            + iIconType + '/' + aiStatusBarIcons + '/'
                            + iInterval + '/' + iCalDayOfWeek + '/' + iCalWeek + '/'
                            + iCalMonth + '/' + iDow + '/' + iDom + '/'
                            + iMoy + '/' + iMon + '/' + Uri.encode(sNotes);
                    UpdateReminders(4, Integer.toString(iID), set, CitrusAndroidApplication.i);
                } catch (Exception e) {
                    return -1;
                }
                return 0;
            }
            case 202:
            case 197:
                return -4;
            case 160:
                try {
                    return mActivity.showPhotoBehind(parameters);
                } catch (Exception e) {
                    return -1;
                }
            case 399:
                return 4;
            case 400:
                return -4;
            case 390:
                try {
                    iRet = PlaySound(parameters[0], parameters[1], floatParameters[0]);
                } catch (Exception e) {
                    return -1;
                }
                return iRet;
            case 398:
                try {
                    return mapAddPathPoint(floatParameters[0], floatParameters[1], parameters[0], parameters[1], floatParameters[2]);
                } catch (Exception e) {
                    return -1;
                }
            case 391:
                try {
                    InitSound(parameters[0], parameters[1]);
                    return 1;
                } catch (Exception e) {
                    return -1;
                }
            case 392:
                try {
                    SetSoundVolume(parameters[0], floatParameters[0]);
                } catch (Exception e) {
                    return -1;
                }
                return 1;
            case 136:
            case 137:
            case 140:
                try {
                    if (parameters == null) return 0;
                    if (mApp == null) return 0;
                    if (mApp.dateTimeParams == null) return 0;
                    int index = parameters[0];
                    if (index < 0) return 0;
                    if (index >= mApp.dateTimeParams.length) return 0;
                    long[] pDatetime = mApp.dateTimeParams[index];

                    if (pDatetime == null) {
                        pDatetime = new long[parameters.length];
                        for (int i = 0; i< parameters.length; i++) {
                            pDatetime[i] = parameters[i];
                        }
                    } else {
                        for (int i = 0; i< parameters.length; i++) {
                            if (parameters[i] != -3) pDatetime[i] = parameters[i]; //-3 Don't do anything
                        }
                    }
                    if (floatParameters != null) {
                        pDatetime[11] = (long)floatParameters[0];
                        pDatetime[12] = (long)floatParameters[1];
                    }
                    if (s != null)
                        mApp.pickerStrings[index] = s;
                    mApp.dateTimeParams[index] = pDatetime;
                    CitrusAndroidActivity.SendThreadMessage(29);
                } catch (Exception e) {
                    return -1;
                }
                return 0;
        }

        return -1;
    }
}
