package com.galbetra.androidengine;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.opengles.GL10;

// Android callback bridge to the native engine: permissions, network checks, reminders,
// notifications and picker or sensor events.
/**
 * Command codes, error codes, image load flags and root directory identifiers used between
 * the native engine and Java, along with a shared image counter.
 */
public class JavaCallbacks
        extends BroadcastReceiver
        implements
        SoundPool.OnLoadCompleteListener,
        TimePicker.OnTimeChangedListener,
        DatePicker.OnDateChangedListener,
        FileFilter
{

    //######################################################################
    //### Define command constants
    //######################################################################
    private static final int NATIVE_COMMAND_MAPFINISHED = 17;
    /**
     * Command codes are matched by value on both sides of the native engine link, so a value here
     * cannot change on its own. No number repeats across this table, the INT table below and
     * EMAIL_COMMAND_TO_ADDR. The entries are not in numeric order, so pick a new code by checking
     * every table rather than the neighbouring line. The highest code in use is 395.
     */
    private static final int NATIVE_COMMAND_MAP_LOCATION = 58;
    private static final int NATIVE_COMMAND_TWITTER_CALLBACK = 32;
    private static final int NATIVE_COMMAND_FACEBOOKPHOTOCALLBACK = 27;
    private static final int NATIVE_COMMAND_FACEBOOKWALLCALLBACK = 28;
    private static final int NATIVE_COMMAND_FACEBOOKLOCATIONCALLBACK = 29;
    private static final int NATIVE_COMMAND_FACEBOOK_FRIENDLIST_CALLBACK = 31;
    private static final int NATIVE_COMMAND_TWITTERLOCATION = 108;
    private static final int NATIVE_COMMAND_FACEBOOK_LOGGEDIN = 26;
    private static final int NATIVE_COMMAND_TWITTER_LOGGEDIN = 59;
    private static final int NATIVE_COMMAND_LOGIN_TIMEOUT = 60;
    private static final int NATIVE_COMMAND_TWITTERNAME = 61;
    private static final int NATIVE_COMMAND_FACEBOOKNAME = 62;
    private static final int NATIVE_COMMAND_MAPICON_MOVED = 67;
    private static final int NATIVE_COMMAND_MAPICON_TEST = 65;
    private static final int NATIVE_COMMAND_FILEDOWNLOAD_PROGRESS = 43;
    private static final int NATIVE_COMMAND_FILEDOWNLOAD_RESULT = 44;
    private static final int NATIVE_COMMAND_FILEDOWNLOAD_SIZE = 64;
    private static final int NATIVE_COMMAND_PURCHASE_RESULT = 80;
    private static final int NATIVE_COMMAND_TWITTERSEARCH_RESULT = 37;
    /**
     * Each direction of a feature gets its own code, never a shared one. Here it is 88, while
     * INT_COMMAND_TWITTERLIMIT is 89.
     */
    private static final int NATIVE_COMMAND_TWITTERLIMIT = 88;
    private static final int NATIVE_COMMAND_MAP_THUMBNAIL = 111;
    private static final int NATIVE_COMMAND_TWITTER_CREDENTIALS = 122;
    private static final int NATIVE_COMMAND_GETREGION = 121;
    private static final int NATIVE_COMMAND_DATE = 141;
    private static final int NATIVE_COMMAND_TIME = 142;
    private static final int NATIVE_COMMAND_DATETIMESIZE = 143;
    private static final int NATIVE_COMMAND_PICKER_ACTION = 154;
    private static final int NATIVE_COMMAND_FILEURL = 155;
    private static final int NATIVE_COMMAND_GETREGION_INPUT = 158;
    private static final int NATIVE_COMMAND_LOWMEMORY = 164;
    private static final int NATIVE_COMMAND_PUSHNOTIFICATION_ID = 177;
    private static final int NATIVE_COMMAND_PUSHNOTIFICATION_CALLBACK = 178;
    private static final int NATIVE_COMMAND_HTTP_CONTENT_TYPE = 184;
    private static final int NATIVE_COMMAND_INTENT_TYPE = 192;
    private static final int NATIVE_COMMAND_REMINDER_VALUE = 149;
    private static final int NATIVE_COMMAND_WEBPOST_RESPONSE = 117;
    private static final int NATIVE_COMMAND_WEBPOST_RESPONSE_PROGRESSIVE = 182;
    private static final int NATIVE_COMMAND_WEBPOST_REQUEST_PROGRESSIVE = 290;
    private static final int NATIVE_COMMAND_HTTP_COOKIE = 246;
    private static final int NATIVE_COMMAND_GOOGLEFIT_CALLBACK = 222;
    private static final int NATIVE_COMMAND_SHAKE = 233;
    private static final int NATIVE_COMMAND_BIOMETRY_TEST_SENSOR = 259;
    private static final int NATIVE_COMMAND_TWILIO_CALLBACK = 332;
    private static final int NATIVE_COMMAND_REACHABILITY_SCAN_IP_RESULT = 335;
    private static final int NATIVE_COMMAND_MQTT_RESULT = 338;
    private static final int NATIVE_COMMAND_USER_VIDEO = 291;
    private static final int NATIVE_COMMAND_FACEBOOK_ACCESS_TOKEN = 289;
    private static final int NATIVE_COMMAND_PDF_CALLBACK = 284;
    private static final int NATIVE_COMMAND_GOOGLESIGNIN = 285;
    private static final int NATIVE_COMMAND_HTTP_AUTHORIZATION = 256;
    private static final int NATIVE_COMMAND_KEYBOARD_HEIGHT = 349;
    private static final int NATIVE_COMMAND_PDF_SEARCH_CALLBACK = 347;
    private static final int NATIVE_COMMAND_BLUETOOTH_CALLBACK = 362;
    private static final int NATIVE_COMMAND_PDF_ATTRIBUTE_SELECTED = 361;
    private static final int NATIVE_COMMAND_PURCHASE_VERIFY_CALLBACK = 319;
    private static final int NATIVE_COMMAND_PURCHASE_RESTORE_CALLBACK = 320;
    private static final int NATIVE_COMMAND_PERMISSIONS_RESULT = 271;
    private static final int NATIVE_COMMAND_SELECT_FILE_CALLBACK = 327;
    private static final int NATIVE_COMMAND_HTTP_HEADERS = 328;
    private static final int NATIVE_COMMAND_AR_TEXCOORDS = 265;
    private static final int NATIVE_COMMAND_AR_IMAGES = 267;
    private static final int NATIVE_COMMAND_AR_IMAGE_TEST = 296;
    private static final int NATIVE_COMMAND_CAMERA_IMAGE_TEST = 313;
    private static final int NATIVE_COMMAND_CALENDAR_LOGIN = 198;
    private static final int NATIVE_COMMAND_CALENDAR_GETCALENDARS = 199;
    private static final int NATIVE_COMMAND_CALENDAR_GETEVENTS = 200;
    private static final int NATIVE_COMMAND_CALENDAR_UPLOADEVENT = 203;
    private static final int NATIVE_COMMAND_BARCODE = 223;
    private static final int NATIVE_COMMAND_STRIPE_CALLBACK = 378;
    private static final int NATIVE_COMMAND_RELOADTEXTURES = 16;
    private static final int NATIVE_COMMAND_VIDEOFINISHED = 15;
    private static final int NATIVE_COMMAND_RECORDSOUND_RESULT = 39;
    private static final int NATIVE_COMMAND_DO_AR_FRAME_CALLBACK = 311;
    private static final int NATIVE_COMMAND_DO_CAMERA_FRAME_CALLBACK = 312;
    //######################################################################
    //### Define INT command constants
    //######################################################################
    private static final int INT_COMMAND_DELETERECORDSOUND = 41;
    /**
     * The INT_, INTS_, IMAGE_ and FLOATS_ prefixes share one number space with the NATIVE_ codes
     * above. For example, INT_COMMAND_PDF_CALLBACK is 283 while NATIVE_COMMAND_PDF_CALLBACK is
     * 284.
     */
    private static final int INT_FACEBOOK_LOGIN = 24;
    private static final int INT_FACEBOOK_LOGOUT = 25;
    private static final int INT_COMMAND_TWITTER_LOGIN = 54;
    private static final int INT_COMMAND_TWITTER_TEST = 55;
    private static final int INT_COMMAND_TWITTER_LOGOUT = 56;
    private static final int INT_COMMAND_MAP_REMOVE = 19;
    private static final int INT_COMMAND_MAP_HIDE = 52;
    private static final int INT_COMMAND_MAP_ZOOMALL = 53;
    private static final int INT_COMMAND_MAP_SETPOS = 57;
    private static final int INT_COMMAND_MAP_ENABLED = 224;
    private static final int INT_COMMAND_DELETE_USERIMAGE = 47;
    private static final int INT_COMMAND_LAYER_MODE = 73;
    private static final int INT_COMMAND_ENABLE_TILT = 75;
    private static final int INT_COMMAND_TWITTERLIMIT = 89;
    private static final int INTS_COMMAND_MAP_SETAREA = 90;
    private static final int IMAGE_COMMAND_MAP_MARKER = 231;
    private static final int IMAGE_COMMAND_MAP_PIN = 110;
    private static final int INTS_COMMAND_MAP_SHOW = 12;
    private static final int IMAGE_COMMAND_SAVEIMAGE = 63;
    private static final int INTS_COMMAND_SHOWDATETIMEPICKER = 136;
    private static final int INTS_COMMAND_MOVEDATETIMEPICKER = 137;
    private static final int INT_COMMAND_INT_GET_PICKER_POS = 153;
    private static final int INT_COMMAND_CALENDAR_GETCALENDARS = 196;
    private static final int INT_COMMAND_STARTRECORDSOUND = 40;
    private static final int INT_COMMAND_STARTLOCATION = 13;
    private static final int INT_COMMAND_STOPLOCATION = 14;
    private static final int INT_COMMAND_PORTRAITMODE = 18;
    private static final int INT_COMMAND_SET_CURSOR_POS = 151;
    private static final int IMAGE_COMMAND_FACEBOOKUPLOAD = 33;
    private static final int IMAGE_COMMAND_TWITTERUPLOAD = 34;
    private static final int INT_COMMAND_MAP_MAX_ICONS = 212;
    /**
     * TEXTBOX_TOP through TEXTBOX_FONTSIZE take the consecutive codes 100 to 106. 107 is unused
     * but 108 is NATIVE_COMMAND_TWITTERLOCATION, so this run cannot grow by more than one.
     */
    private static final int INT_COMMAND_TEXTBOX_TOP = 100;
    private static final int INT_COMMAND_TEXTBOX_BOTTOM = 101;
    private static final int INT_COMMAND_TEXTBOX_LEFT = 102;
    private static final int INT_COMMAND_TEXTBOX_RIGHT = 103;
    private static final int INT_COMMAND_TEXTBOX_COLOUR_FG = 104;
    private static final int INT_COMMAND_TEXTBOX_COLOUR_BG = 105;
    private static final int INT_COMMAND_TEXTBOX_FONTSIZE = 106;
    private static final int INT_COMMAND_MAXDATETIMEPICKERS = 139;
    private static final int INTS_COMMAND_DATETIMEPICKERSETDATETIME = 140;
    private static final int INT_COMMAND_HIDEDATETIMEPICKER = 138;
    private static final int INT_COMMAND_SCREENUPDATES = 114;
    private static final int INT_COMMAND_SPAWN_THREAD = 394;
    private static final int INT_COMMAND_SCREENSIZE_MM = 118;
    private static final int INT_COMMAND_GET_ROOT = 159;
    private static final int INT_COMMAND_GET_DARK_MODE = 295;
    private static final int INT_COMMAND_PUSHNOTIFICATION_SETLOGGING = 180;
    private static final int INT_COMMAND_SAMPLE_DURATION = 278;
    private static final int INT_COMMAND_SAMPLE_TEST_PAUSED = 297;
    private static final int INT_COMMAND_SAMPLE_GET_POS_SAMPLE = 298;
    private static final int INT_COMMAND_SAMPLE_TEST_CHANGED = 301;
    private static final int INT_COMMAND_MQTT_ISACTIVE = 343;
    private static final int INT_COMMAND_MQTT_STOP = 341;
    private static final int INTS_COMMAND_SAMPLE_SET_POS = 280;
    private static final int INT_COMMAND_SAMPLE_GET_POS = 279;
    private static final int INT_COMMAND_PDF_CALLBACK = 283;
    private static final int INTS_COMMAND_PDF_POS = 128;
    private static final int IMAGE_COMMAND_PDF_ATTRIBUTE = 359;
    private static final int INT_COMMAND_MQTT_DISCONNECT = 345;
    private static final int INT_COMMAND_BLUETOOTH_STOP_SCANNING = 374;
    private static final int INT_COMMAND_MQTT_CONNECT = 344;
    private static final int INT_COMMAND_TEST_SAMPLEPLAYING = 83;
    private static final int INT_COMMAND_BLUETOOTH_DISCONNECT = 371;
    private static final int INT_COMMAND_OPENTOK_DRAW = 333;
    private static final int INT_COMMAND_ENABLE_VIDEOCONTROLS = 82;
    private static final int INT_COMMAND_ENABLE_STENCIL = 124;
    private static final int INT_COMMAND_VIDEO_SETPLAYTIME = 172;
    private static final int INT_COMMAND_VIDEO_READER_GET_IMAGE = 315;
    private static final int INT_COMMAND_VIDEO_READER_CLOSE = 316;
    private static final int INT_COMMAND_VIDEO_VOLUME = 84;
    private static final int INTS_COMMAND_WEBVIEW_SHOW_MEMORY = 208;
    private static final int IMAGE_COMMAND_SAVE_TO_MEMORY = 260;
    private static final int IMAGE_COMMAND_SET_LOCKSCREEN_LARGE_NOTIFICATION_ICON = 300;
    private static final int IMAGE_COMMAND_RESIZE = 109;
    private static final int INTS_COMMAND_WEBVIEW_SHOW = 205;
    private static final int INT_COMMAND_WEBVIEW_CALLBACK = 209;
    private static final int INT_COMMAND_WEBVIEW_ENABLED = 213;
    private static final int INT_COMMAND_KEYBOARDMAXLENGTH = 92;
    private static final int INT_COMMAND_DETECTNOISE = 85;
    private static final int INT_COMMAND_KEEPAWAKE = 165;
    private static final int INT_COMMAND_ENABLE_GYRO = 167;
    private static final int INT_COMMAND_ENABLE_ROTATION = 168;
    private static final int INT_COMMAND_FILE_FREESPACE = 185;
    private static final int INT_COMMAND_FILE_TOTALSPACE = 191;
    private static final int INT_COMMAND_GET_CHARGING_STATUS = 218;
    private static final int INT_COMMAND_GET_CHARGING_PERCENT = 219;
    private static final int INTS_COMMAND_HEALTH_OPEN = 220;
    private static final int INTS_COMMAND_HEALTH_REQUEST = 221;
    private static final int INTS_COMMAND_CLEAN_CACHE = 242;
    private static final int INT_COMMAND_VIBRATE = 277;
    private static final int INT_COMMAND_USER_VIDEO = 292;
    private static final int INT_COMMAND_STOP_SOUND = 389;
    private static final int INTS_COMMAND_INIT_SOUND = 391;
    private static final int INT_COMMAND_UNLOAD_SOUND = 388;
    private static final int INT_COMMAND_ASK_ALL_PERMISSIONS = 268;
    private static final int INT_COMMAND_RECORDSOUNDBUTTON = 38;
    private static final int INT_COMMAND_PURCHASE_TESTPRODUCTS = 77;
    private static final int INT_COMMAND_PURCHASE_TESTBUSY = 79;
    private static final int INT_COMMAND_REMINDER_CANCEL_ALL = 147;
    private static final int INT_COMMAND_GET_CAMERA_FOCAL_LENGTH = 310;
    private static final int INTS_COMMAND_PHOTOBEHIND_SHOW = 160;
    private static final int INT_COMMAND_PDF_BOOKMARKS = 350;
    private static final int INT_COMMAND_VIDEO_PAUSE = 133;
    private static final int INT_COMMAND_VIDEO_STOPONTOUCH = 125;
    private static final int INT_COMMAND_REMINDER_CANCEL_ONE = 237;
    private static final int INT_COMMAND_PHOTOBEHIND_DIR = 162;
    private static final int INTS_COMMAND_START_AR = 262;
    private static final int INTS_COMMAND_SAMPLE_SET_FLAGS = 299;
    private static final int FLOATS_COMMAND_PDF_SCROLL_TO = 357;
    private static final int INT_COMMAND_BUBBL_DEBUG_PAYLOADS  = 302;
    private static final int INT_COMMAND_BUBBL_DEBUG_MAP  = 303;
    private static final int INT_COMMAND_BUBBL_DEBUG_CONSOLE  = 304;
    private static final int INT_COMMAND_BUBBL_DEBUG_CAMPAIGNS  = 305;
    private static final int INT_COMMAND_BUBBL_DEBUG_PRIVACY  = 306;
    private static final int INTS_COMMAND_IMAGE_GET_FROM_USER  = 395;

    //######################################################################
    //### Define other useful constants
    //######################################################################
    private static final int IMAGE_LOAD_FLAG_KEEP_COLOUR = 1;
    /**
     * Image load flags are single bits meant to be combined with OR. For example, KEEP_ALPHA |
     * HALF_SIZE = 2 | 16 = 18. Bits 0 to 25 are each taken exactly once, so a new flag must use
     * bit 26 (0x4000000) or higher. Reusing a value would make two options impossible to tell
     * apart in a combined mask.
     */
    private static final int IMAGE_LOAD_FLAG_KEEP_ALPHA = 2;
    private static final int IMAGE_LOAD_FLAG_OPAQUE = 4;
    private static final int IMAGE_LOAD_FLAG_FIXHEIGHT = 8;
    private static final int IMAGE_LOAD_FLAG_HALF_SIZE = 16;
    private static final int IMAGE_LOAD_FLAG_PATH_EXECUTABLE = 32;
    private static final int IMAGE_LOAD_FLAG_PATH_USER = 64;
    private static final int IMAGE_LOAD_FLAG_PATH_DOWNLOADED = 128;
    private static final int IMAGE_LOAD_FLAG_PATH_IMAGE = 256;
    private static final int IMAGE_LOAD_FLAG_POW2 = 512;
    private static final int IMAGE_LOAD_FLAG_NOBIND = 1024;
    private static final int IMAGE_LOAD_FLAG_NATIVE = 2048;
    private static final int IMAGE_LOAD_FLAG_LIMITSIZE = 4096;
    private static final int IMAGE_LOAD_FLAG_16BIT = 8192;
    private static final int IMAGE_LOAD_FLAG_ASPECTFILL = 16384;
    private static final int IMAGE_LOAD_FLAG_PATH_NONE = 32768;
    private static final int IMAGE_LOAD_FLAG_CACHE_RESIZED = 65536;
    private static final int IMAGE_LOAD_FLAG_X_FLIP = 131072;
    private static final int IMAGE_LOAD_FLAG_Y_FLIP = 262144;
    private static final int IMAGE_LOAD_FLAG_QUIET = 524288;
    /**
     * Written in decimal, 33554432 equals 0x2000000 (bit 25), the highest flag bit in use.
     */
    private static final int IMAGE_LOAD_FLAG_CROP = 33554432;
    /**
     * The hex entries are listed out of bit order. In bit order they are NEED_SAVE 0x100000 (bit
     * 20), ENCRYPTED 0x200000 (bit 21), GREYSCALE 0x400000 (bit 22), FIX_ALPHA_EDGE 0x800000 (bit
     * 23) and PATH_CACHE 0x1000000 (bit 24).
     */
    private static final int IMAGE_LOAD_FLAG_ENCRYPTED = 0x200000;
    private static final int IMAGE_LOAD_FLAG_FIX_ALPHA_EDGE = 0x800000;
    private static final int IMAGE_LOAD_FLAG_GREYSCALE = 0x400000;
    private static final int IMAGE_LOAD_FLAG_PATH_CACHE = 0x1000000;
    private static final int IMAGE_LOAD_FLAG_NEED_SAVE = 0x100000;
    /**
     * Root ids 0 to 9 are consecutive, so they can index a table of IO_ROOT_MAX entries.
     */
    protected static final int IO_ROOT_NONE = 0;
    protected static final int IO_ROOT_EXECUTABLE = 1;
    protected static final int IO_ROOT_DATA = 2;
    protected static final int IO_ROOT_USER = 3;
    protected static final int IO_ROOT_HOME = 4;
    protected static final int IO_ROOT_CACHE = 5;
    protected static final int IO_ROOT_DOWNLOADED = 6;
    protected static final int IO_ROOT_IMAGE = 7;
    protected static final int IO_ROOT_SOUND = 8;
    protected static final int IO_ROOT_VIDEO = 9;
    /**
     * CONTACT (255) lies outside 0 to IO_ROOT_MAX - 1, so any test of the form root < IO_ROOT_MAX
     * excludes it.
     */
    protected static final int IO_ROOT_CONTACT = 255;
    /**
     * This is VIDEO + 1 = 10, the count of roots 0 to 9. A root added after VIDEO must replace
     * VIDEO here, or it falls outside the range.
     */
    protected static final int IO_ROOT_MAX = IO_ROOT_VIDEO + 1;
    private static final int ANALYTICS_VALUE_NULL = 2146160041;

    /**
     * TO_ADDR is numbered among the command codes (86) rather than with the 1 to 6 below, and no
     * other constant here uses 86.
     */
    private static final int EMAIL_COMMAND_TO_ADDR = 86;
    private static final int EMAIL_COMMAND_NEWEMAIL = 1;
    private static final int EMAIL_COMMAND_SEND = 2;
    private static final int EMAIL_COMMAND_SUBJECT = 3;
    private static final int EMAIL_COMMAND_BODYTEXT = 4;
    private static final int EMAIL_COMMAND_MIMETYPE = 5;
    private static final int EMAIL_COMMAND_FILENAME = 6;
    /**
     * The recipient kind for a to-address: 0 normal, 1 CC, 2 BCC.
     */
    private static final int EMAIL_TO_TYPE_NORMAL = 0;
    private static final int EMAIL_TO_TYPE_CC = 1;
    private static final int EMAIL_TO_TYPE_BCC = 2;

    /**
     * This has the same value as HTTP_ERROR_NOT_IMPLEMENTED, so a -4 on its own does not tell
     * which kind of request produced it.
     */
    private static final int CALENDAR_ERROR_NOT_IMPLEMENTED = -4;

    /**
     * Zero means success and every failure code is negative, so a sign test separates the two. The
     * next free error code is -7.
     */
    static final int HTTP_ERROR_NONE = 0;
    static final int HTTP_ERROR_BUSY = -1;
    static final int HTTP_ERROR_PARAMETERS = -2;
    static final int HTTP_ERROR_FAILED = -3;
    static final int HTTP_ERROR_NOT_IMPLEMENTED = -4;
    static final int HTTP_ERROR_TIMEOUT = -5;
    static final int HTTP_ERROR_CANCELLED = -6;

    /**
     * Because it is static, one count is shared by every instance for as long as the class stays
     * loaded. It starts at 1, not 0.
     */
    private static int ImageSaveIndex = 1;
    private static final String TAG = "JavaCallbacks";

    public static JavaCallbacks instance = null;
	private static CitrusAndroidApplication mApp = null;

    //Global Variables
    private static CitrusAndroidActivity mActivity;
	public static boolean ready = true;

	static final String sReminderFile = "ReminderPrefs";
	static final String sReminderAction = "com.galbetra.REMINDERACTION";
	static final String sReminderDialog = "com.galbetra.REMINDERDIALOG";

    private static final int VOID_COMMAND_GETREGION = 120;

	private static final int _DUMMY_LAST_COMMAND_ = 0;

	private static final int NULL_COMMAND_QUIT_APP = 81;


	protected static final int PERMISSION_STATUS_GRANTED = 1;	// Granted
	protected static final int PERMISSION_STATUS_NO = 2;
	protected static final int PERMISSION_STATUS_REFUSED = 3;	// Not granted
	protected static final int PERMISSION_STATUS_MIXED = 4;	// Some granted, some not.


	private static final int STRING_COMMAND_CALL_NUMBER = 87;
	private static final int STRING_COMMAND_TEXTBOX_FONT = 107;
	private static final int NULL_COMMAND_MAP_CENTER = 20;
	private static final int NULL_COMMAND_FACEBOOK_FRIENDLIST = 30;
	private static final int STRING_COMMAND_APPSPECIFIC = 115;
	private static final int STRINGS_COMMAND_WEBPOST = 116;

	private static final int NULL_COMMAND_MAPICON_REFRESH = 66;

	private static final int STRINGS_COMMAND_TWITTERSEARCH_OLD = 36;
	private static final int STRINGS_COMMAND_TWITTERSEARCH_NEW = 119;
	private static final int STRINGS_COMMAND_TWITTERSEARCH_POST = 123;
	private static final int STRINGS_COMMAND_TWITTER_START = 400;


    private static final String divider = "\u0001\u0002";
	private static final int _STRING_ENCRYPTION_DUMMY = 0;

	// Encryption flags
	private static final int STRING_ENCRYPTION_ALGORITHM_AES_128 = 1;
	private static final int STRING_ENCRYPTION_BLOCK_CIPHER_CBC = 2;
	private static final int STRING_ENCRYPTION_BLOCK_CIPHER_ECB = 4;
	private static final int STRING_ENCRYPTION_PADDING_16_ZERO = 8;
	private static final int STRING_ENCRYPTION_RANDOM_IV = 16;
	private static final int STRING_ENCRYPTION_ALGORITHM_AES_256 = 32;

	private static final int STRING_FACEBOOK_PERMISSIONS = 22;
	private static final int STRING_FACEBOOK_APPID = 23;


	private static final int STRINGS_COMMAND_FACEBOOKPOST = 35;

	private static final int STRINGS_COMMAND_SECURE_SAVE = 144;
	private static final int STRING_COMMAND_SECURE_DELETE = 145;
	private static final int STRINGS_COMMAND_SECURE_LOAD = 146;

	private static final int STRING_COMMAND_LOGCAT_SAVE = 169;

	// Bitmaps
	public static byte[] aiSavedImage = null;
    /**
     * Holds one result that loadImageInternal(null) returns and then clears.
     */
    public static int[] aiResizedImage;

	private static final int STRING_ANALYTICS_CUSTOMVARIABLE = 10;
	private static final int STRING_ANALYTICS_STOP = 11;
	private static final int STRING_ANALYTICS_OPEN = 8;
	private static final int STRING_ANALYTICS_TRACKEVENT = 9;
	private static final int STRING_ANALYTICS_TRACKPAGE = 21;

	private static final int NATIVE_COMMAND_WEBVIEW_CALLBACK = 210;
	private static final int NATIVE_COMMAND_WEBVIEW_LOADING = 207;

	private static final int NS_COMMAND_TESTCONNECTION = 7;

	private static final int VOID_COMMAND_GET_IPV4 = 214;
	private static final int STRING_COMMAND_UPPER_LOWER = 215;
	private static final int STRING_COMMAND_ALLOC_MD5 = 211;
	private static final int STRING_COMMAND_SHA1 = 217;
	private static final int VOID_COMMAND_HTTP_RESPONSE_CODE = 216;

	private static final int VOID_COMMAND_WEBVIEW_HIDE = 206;

	private static final int STRING_COMMAND_CALENDAR_GETEVENTS = 197;
	private static final int STRING_COMMAND_CALENDAR_UPLOADEVENT = 202;
	private static final int VOID_COMMAND_CALENDAR_LOGGEDIN = 193;
	private static final int VOID_COMMAND_CALENDAR_LOGIN = 194;
	private static final int VOID_COMMAND_CALENDAR_LOGOUT = 195;
	private static final int VOID_COMMAND_CALENDAR_GETUSERNAME = 201;

	// Numbers commands
	private static final int NUMBERS_COMMAND_PLAY_SOUND = 390;
	private static final int NUMBERS_COMMAND_SET_SOUND_VOLUME = 392;
	private static final int NUMBERS_COMMAND_MAP_ADD_PATH_POINT = 398;
	private static final int NUMBERS_COMMAND_FACEBOOK_GET_PLACE = 399;

	// Strings commands
	private static final int STRINGS_COMMAND_FILEDOWNLOAD = 42;
	private static final int STRINGS_COMMAND_REMINDER_POST = 148;
	private static final int STRINGS_COMMAND_TEXT_SPEECH = 150;
	private static final int STRINGS_COMMAND_PREDICATE_TEST = 183;
	private static final int STRINGS_COMMAND_MOVE_FILE = 189;
	private static final int STRINGS_COMMAND_COPY_FILE = 190;
	private static final int STRINGS_COMMAND_BUBBL_START = 308;
	private static final int STRINGS_COMMAND_PLAY_VIDEO = 393;

	// String commands
	private static final int STRING_COMMAND_PURCHASE_ADDPRODUCT = 76;
	private static final int STRING_COMMAND_PURCHASE_BUYPRODUCT = 78;
	private static final int STRING_COMMAND_DIALOGBUTTON = 95;
	private static final int STRING_COMMAND_DIALOGTEXT = 96;
	private static final int STRING_COMMAND_DIALOGTITLE = 97;
	private static final int STRING_COMMAND_SHOWKEYBOARD = 98;
	private static final int STRING_COMMAND_OPENPDF = 99;
	private static final int STRING_COMMAND_ALLOC_ENCRYPT = 170;
	private static final int STRING_COMMAND_ALLOC_DECRYPT = 171;
	private static final int STRING_COMMAND_ALLOC_SHA256 = 173;
	private static final int STRING_COMMAND_PATH_CREATE = 186;
	private static final int STRING_COMMAND_PATH_DELETE = 187;
	private static final int STRING_COMMAND_PATH_EXISTS = 188;
	private static final int STRING_COMMAND_INIT_ENCRYPT = 204;
	private static final int STRING_COMMAND_ALLOC_HMAC_MD5 = 234;
	private static final int STRING_COMMAND_ALLOC_HMAC_SHA1 = 235;
	private static final int STRING_COMMAND_ALLOC_HMAC_SHA256 = 236;
	private static final int STRING_COMMAND_MAP_SEARCH_ADDRESS = 238;
	private static final int STRING_COMMAND_TESTFAIRY_START = 240;
	private static final int STRING_COMMAND_TESTFAIRY_SETUSERID = 241;
	private static final int STRING_COMMAND_CONTACTS_OPEN = 254;
	private static final int STRING_COMMAND_CONTACTS_GETDATA = 255;
	private static final int STRING_COMMAND_LOAD_AR_IMAGES = 266;
	private static final int STRING_COMMAND_APPLICATION_GET_APP_NAME = 269;
	private static final int STRING_COMMAND_ASK_PERMISSIONS = 270;
	private static final int STRING_COMMAND_APPLICATION_GET_BUILD = 273;
	private static final int STRING_COMMAND_DEVICE_GET_NAME = 274;
	private static final int STRING_COMMAND_EVENT_ADD = 276;
	private static final int STRING_COMMAND_FILE_DATE = 281;
	private static final int STRING_COMMAND_GET_UUID = 282;
	private static final int STRING_COMMAND_GOOGLESIGNIN_START = 287;
	private static final int STRING_COMMAND_VIDEO_THUMBNAIL = 293;
	private static final int STRING_COMMAND_TEST_URL = 294;
	private static final int STRING_COMMAND_FILE_SIZE = 307;
	private static final int STRING_COMMAND_VIDEO_READER_OPEN = 314;
	private static final int STRING_COMMAND_VIDEO_READER_INFO = 317;
	private static final int STRING_COMMAND_PURCHASE_VERIFY = 318;
	private static final int STRING_COMMAND_SHARE_FILE_WITH_APP = 321;
	private static final int STRING_COMMAND_GRAPHICS_GET_INSETS = 322;
	private static final int STRING_COMMAND_DEVICE_GET_MODEL = 323;
	private static final int STRING_COMMAND_OPENTOK_START = 324;
	private static final int STRING_COMMAND_OPENTOK_END = 325;
	private static final int STRING_COMMAND_SELECT_FILE = 326;
	private static final int STRING_COMMAND_REACHABILITY_SCAN_IP = 334;
	private static final int STRING_COMMAND_MQTT_START = 336;
	private static final int STRING_COMMAND_MQTT_SUBSCRIBE = 337;
	private static final int STRING_COMMAND_MQTT_PUBLISH = 339;
	private static final int STRING_COMMAND_MQTT_UNSUBSCRIBE = 340;
	private static final int STRING_COMMAND_MQTT_RECEIVE = 342;
	private static final int STRING_COMMAND_PDF_SEARCH = 346;
	private static final int STRING_COMMAND_PDF_SEARCH_SELECT = 348;
	private static final int STRING_COMMAND_PDF_BOOKMARK_SELECT = 351;
	private static final int STRING_COMMAND_PDF_MAKE_THUMBNAIL = 353;
	private static final int STRING_COMMAND_PDF_ATTRIBUTE = 360;
	private static final int STRING_COMMAND_BLUETOOTH_SEARCH = 363;
	private static final int STRING_COMMAND_BLUETOOTH_CONNECT = 364;
	private static final int STRING_COMMAND_BLUETOOTH_WRITEVALUE = 366;
	private static final int STRING_COMMAND_BLUETOOTH_READVALUE = 367;
	private static final int STRING_COMMAND_GET_RANDOM_BYTES = 368;
	private static final int STRING_COMMAND_ALLOC_PBKDF2 = 369;
	private static final int STRING_COMMAND_BLUETOOTH_ENABLENOTIFY = 370;
	private static final int STRING_COMMAND_STRIPE_SHOW = 377;
	private static final int STRING_COMMAND_BLUETOOTH_REMOVE_BOND = 380;
	private static final int STRING_COMMAND_KEYBOARD_COPY = 386;
	private static final int STRING_COMMAND_TEXT_NUMBER = 387;
	private static final int STRING_COMMAND_WEBVIEW = 396;
	private static final int STRING_COMMAND_TEST_FILE = 397;
	private static final int STRING_COMMAND_SAVE_SCREENSHOT = 401;

	// Twilio commands
	private static final int TWILIO_COMMAND_START = 329;
	private static final int TWILIO_COMMAND_SEND_MESSAGE = 330;
	private static final int TWILIO_COMMAND_STOP = 331;

	// Void commands
	private static final int VOID_COMMAND_VIDEO_STOP = 72;
	private static final int VOID_COMMAND_VIDEO_POS = 74;
	private static final int VOID_COMMAND_CANCELKEYBOARD = 112;
	private static final int VOID_COMMAND_VIDEO_LENGTH = 113;
	private static final int VOID_COMMAND_PDF_CLOSE = 132;
	private static final int VOID_COMMAND_GET_CURSOR_POS = 152;
	private static final int VOID_COMMAND_KEYBOARD_CLEAR = 156;
	private static final int VOID_COMMAND_GETREGION_INPUT = 157;
	private static final int VOID_COMMAND_PHOTOBEHIND_HIDE = 161;
	private static final int VOID_COMMAND_PHOTOBEHIND_SNAP = 163;
	private static final int VOID_COMMAND_CAMERACOUNT = 166;
	private static final int VOID_COMMAND_KEYBOARD_CUT = 174;
	private static final int VOID_COMMAND_KEYBOARD_COPY = 175;
	private static final int VOID_COMMAND_KEYBOARD_PASTE = 176;
	private static final int VOID_COMMAND_PUSHNOTIFICATION_ISREGISTERED = 179;
	private static final int VOID_COMMAND_HTTP_CANCEL = 181;
	private static final int VOID_COMMAND_WEB_BACK = 225;
	private static final int VOID_COMMAND_WEB_FORWARD = 226;
	private static final int VOID_COMMAND_WEB_STOP = 227;
	private static final int VOID_COMMAND_WEB_REFRESH = 228;
	private static final int VOID_COMMAND_ANALYTICS_ACTIVE = 229;
	private static final int VOID_COMMAND_ENABLE_SHAKE = 232;
	private static final int VOID_COMMAND_MAP_DRAW_ON_SCREENSHOT = 239;
	private static final int VOID_COMMAND_WEB_TEST_BACK = 243;
	private static final int VOID_COMMAND_WEB_TEST_FORWARD = 244;
	private static final int VOID_COMMAND_OPENNOTIFICATIONSETTINGS = 248;
	private static final int VOID_COMMAND_TESTNOTIFICATIONS = 249;
	private static final int VOID_COMMAND_COUNTREMINDERS = 250;
	private static final int VOID_COMMAND_BIOMETRY_HAS_SENSOR = 257;
	private static final int VOID_COMMAND_BIOMETRY_TEST_SENSOR = 258;
	private static final int VOID_COMMAND_TEST_AR = 261;
	private static final int VOID_COMMAND_DRAW_AR = 263;
	private static final int VOID_COMMAND_DESTROY_AR = 264;
	private static final int VOID_COMMAND_GET_TARGET_OS = 272;
	private static final int VOID_COMMAND_GOOGLESIGNIN_LOGIN = 286;
	private static final int VOID_COMMAND_GOOGLESIGNIN_LOGOUT = 288;
	private static final int VOID_COMMAND_GET_GRAPHICS_API = 309;
	private static final int VOID_COMMAND_PDF_GET_SIZE = 354;
	private static final int VOID_COMMAND_PDF_GET_ZOOM = 355;
	private static final int VOID_COMMAND_PDF_GET_PAGECOUNT = 356;
	private static final int VOID_COMMAND_PDF_GET_POS = 358;
	private static final int VOID_COMMAND_BLUETOOTH_IS_CONNECTED = 365;
	private static final int VOID_COMMAND_BLUETOOTH_IS_ENABLED = 372;
	private static final int VOID_COMMAND_BLUETOOTH_IS_SCANNING = 373;
	private static final int VOID_COMMAND_BLUETOOTH_INIT = 375;
	private static final int VOID_COMMAND_DATETIME_CHECK_NTP_OFFSET = 376;
	private static final int VOID_COMMAND_BLUETOOTH_IS_CONNECTING = 379;
	private static final int VOID_COMMAND_BLUETOOTH_IS_DISCONNECTED = 381;
	private static final int VOID_COMMAND_WEBVIEW_GET_HEIGHT = 382;
	private static final int VOID_COMMAND_OPEN_LOCATION_SETTINGS = 383;
	private static final int VOID_COMMAND_OPEN_APP_SETTINGS = 384;
    private static int oggOffset = 0;

	private static AssetManager amgr = null;

    //Sound Effects
    private static CitrusSoundObject sounds[] = null;
	public static SoundPool mSoundPool;

	private static final int NULL_RECORDSOUND_TESTRECORDING = 45;
	private static final int NULL_RECORDSOUND_TESTPLAYING = 46;

	private static final int NULL_COMMAND_DIALOGSHOW = 94;

	private static final int STRING_COMMAND_WIFI_CONNECT = 251;
	private static final int STRING_COMMAND_WIFI_DISCONNECT = 252;
	private static final int STRING_COMMAND_WIFI_GET_SSID = 253;

	private static final int VOID_COMMAND_GET_BUILD_TYPE = 230;


	private static final int STRING_COMMAND_DRAW_EMOJI = 245;
	private static final int STRING_COMMAND_TEST_PACKAGE = 247;


	private static final int NATIVE_COMMAND_WIFI_CONNECTED = 275;

	private static final int STRING_COMMAND_AVAILABLE_PERMISSIONS = 385;


	// AudioManager
	static private AudioManager mAudioManager = null;

	private static Bitmap pdfAnnotationImage = null;

    // Class to deal with soundrecording
    private static CitrusSoundRecorder soundRecorder;

    // Finals for permissions

    private static final int _PERMISSION_ENDLIST = 0;

	private static final int PERMISSION_IS_USED_YES = 1;
	private static final int PERMISSION_IS_USED_NO = 2;
	private static final int PERMISSION_IS_USED_UNSUPPORTED = 4;
    private static final int PERMISSION_IS_USED_ERROR = 8;

	private static final int PERMISSION_CAMERA = 1;
	private static final int PERMISSION_READ_EXTERNAL_STORAGE = 2;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 3;
	private static final int PERMISSION_ACCESS_FINE_LOCATION = 4;
	private static final int PERMISSION_ACCESS_COARSE_LOCATION = 5;
	private static final int PERMISSION_RECORD_AUDIO = 6;
	private static final int PERMISSION_CALL_PHONE = 7;
	private static final int PERMISSION_READ_PHONE_STATE = 8;
	private static final int PERMISSION_BODY_SENSORS = 9;
	private static final int PERMISSION_REMINDERS = 10;

	private static final int PERMISSION_BLUETOOTH_SCAN = 11;
	private static final int PERMISSION_BLUETOOTH_CONNECT = 12;
	private static final int PERMISSION_BLUETOOTH_ADVERTISE = 13;
	private static final int PERMISSION_ACCESS_BACKGROUND_LOCATION = 14;
	private static final int PERMISSION_READ_CONTACTS = 15;


	// Reminder constants
	private static final int REMINDER_REPEAT_NEVER = 0;
	private static final int REMINDER_REPEAT_HOURLY = 1;
	private static final int REMINDER_REPEAT_DAILY = 2;
	private static final int REMINDER_REPEAT_WEEKLY = 3;
	private static final int REMINDER_REPEAT_MONTHLY = 4;
	private static final int REMINDER_REPEAT_YEARLY = 5;
	private static final int _REMINDER_END = 999;

	private static final int REMINDER_FLAGS_DELETE_ALL = 1;
	private static final int REMINDER_FLAGS_DELETE_ONE = 2;
	private static final int REMINDER_FLAGS_ADD_ONE = 4;
	private static final int REMINDER_FLAGS_START_ALL = 8;
	private static final int REMINDER_FLAGS_REPEAT_ONE = 16;
	
	private static int iReminderCount = -1;

	private static Geocoder _geocoder = null;

    private static MediaMetadataRetriever mVideoRetriever = null;

    //File List
    private static long iDeleteTime = 0;

	static private String[] _paths = new String[IO_ROOT_MAX];
    private static final byte[] IMAGE_ENCRYPTED_HEADER = new byte[]{(byte) 0xC5, (byte) 0x45, (byte) 0x49, 0x0F};
    private static final byte[] IV_ENCRYPTED_HEADER = {0x49, 0x56, 0x49, 0x56};
	private static final int IMAGE_ENCRYPTED_HEADER_SIZE = IMAGE_ENCRYPTED_HEADER.length;
    private static SecureRandom image_random = null;

    private static String[] cipher_last_strings = null;
    private static int cipher_last_flags = 0;

	private static boolean emailEmpty = false;
	private static Uri emailAttachmentLast = null;
	private static int emailAttachments = 0;
    private static String screenshotName = "";


	static private Intent emailIntent = null;		// Share File Intent
	static private ArrayList<Uri> emailUris = new ArrayList<Uri>();
	static private boolean bShareAnyApp = false;
	/**
	 * Seeded from the clock and truncated to int, then incremented per reminder, so request codes
	 * differ across runs and within a run.
	 */
	static int iReminderUniqueID = (int) System.currentTimeMillis();
    public static Dialog reminderDialog = null;
    /**
     * The weak reference does not keep the task from being collected.
     */
    protected static WeakReference<WebPostTask> currentWebPostTask = null;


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
                    istr.close();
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
                                    rotationDegrees = cur.getInt(0);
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
                if (soURI != null) {
                    InputStream istr = mApp.getContentResolver().openInputStream(soURI);
                    bmp = android.graphics.BitmapFactory.decodeStream(istr, null, bmpFactoryOptions);
                    istr.close();
                } else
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
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

            // Reached once the target has been written.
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

            if ((flags & IMAGE_LOAD_FLAG_HALF_SIZE) != 0) sample = 2;

            if ((flags & (IMAGE_LOAD_FLAG_LIMITSIZE | IMAGE_LOAD_FLAG_ASPECTFILL)) != 0) {
                // read the dimensions first to choose a sample size
                bitmapOptions.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(asset, bitmapOptions);
                // A width below 1 after the bounds pass means the file could not be decoded.
                if (bitmapOptions.outWidth < 1) {
                    return null;
                }
                bitmapOptions.inJustDecodeBounds = false;

                if (((flags & IMAGE_LOAD_FLAG_ASPECTFILL) != 0) && (width > 0) && (height > 0)) {
                    // With ASPECTFILL the smaller ratio is used, so neither side falls below the
                    // request. Otherwise the larger ratio wins. For 4000x3000 into 1000x1000 that
                    // is 3 versus 4.
                    int o = Math.min(bitmapOptions.outWidth / width, bitmapOptions.outHeight / height);
                    if (sample < o) sample = o;
                } else {
                    if (width > 0) {
                        int o = bitmapOptions.outWidth / width;
                        if (sample < o) sample = o;
                    }
                    if (height > 0) {
                        int o = bitmapOptions.outHeight / height;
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

            if ((flags & IMAGE_LOAD_FLAG_ENCRYPTED) != 0) {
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


            // HALF_SIZE halves the target size, matching the sample size of 2 in loadImage2.
            if ((flags & IMAGE_LOAD_FLAG_HALF_SIZE) != 0) {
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
            if (((flags & IMAGE_LOAD_FLAG_ASPECTFILL) != 0) && (width > 0) && (height > 0)) {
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
                if ((flags & IMAGE_LOAD_FLAG_LIMITSIZE) != 0) {
                    if (width > 0) {
                        if ((flags & IMAGE_LOAD_FLAG_FIX_ALPHA_EDGE) != 0) {
                            // With FIX_ALPHA_EDGE, two pixels are kept for the one-pixel frame on each
                            // side, and the result never drops below 1.
                            if (wt > (width - 2))
                                wt = ((width - 2) < 1) ? 1 : (width - 2);
                        } else {
                            if (wt > width) wt = width;
                        }
                    }
                    if (height > 0) {
                        if ((flags & IMAGE_LOAD_FLAG_FIX_ALPHA_EDGE) != 0) {
                            if (ht > (height - 2))
                                ht = ((height - 2) < 1) ? 1 : (height - 2);
                        } else {
                            if (ht > height) ht = height;
                        }
                    }
                }
            }
            if ((flags & IMAGE_LOAD_FLAG_POW2) != 0) {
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
                        ht = ((oheight * wt * 2) + owidth) / (owidth * 2);
                    else
                        wt = ((owidth * ht * 2) + oheight) / (oheight * 2);

                } else {
                    if (owidth > wt)
                        ht = (((oheight * wt) * 2) + owidth) / (owidth * 2);
                    else
                        wt = (((owidth * ht) * 2) + oheight) / (oheight * 2);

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
            if (((flags & IMAGE_LOAD_FLAG_CROP) != 0) && ((owidth > width) || (oheight > height))) {
                if (owidth > width) owidth = width;
                if (oheight > height) oheight = height;
                slideX = (bmp.getWidth() - owidth) / 2;
                slideY = (bmp.getHeight() - oheight) / 2;
            }
            int frameWidth;
            int frameHeight;
            if ((flags & IMAGE_LOAD_FLAG_FIX_ALPHA_EDGE) != 0) {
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
/**
 * Handles the intent it was started with and then shows the reminder dialog.
 */
public static class ReminderDialogActivity extends FragmentActivity {
	   
	 JavaCallbacks jcb = instance;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     // Falls back to a new receiver when no static instance exists.
	     if(jcb == null){
	    	 jcb = new JavaCallbacks();
	     }
	     // This runs before the fragment is shown. The fragment returns the static reminderDialog
	     // as is; when none was built (API 26 and later post a notification instead) it closes.
	     jcb.onReceive(this, getIntent(),true, this);
	     if (reminderDialog == null) { finish(); return; }
	     DialogFragment alert = new ReminderDialogFragment();
	     alert.show(getSupportFragmentManager(), "CitrusEngine");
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
        int album, int command, float minimumWidth,
        float minimumHeight, String cipher)
    {
        return saveOrSendImage(aiImage, filename, album, command, minimumWidth, minimumHeight, cipher, false, 100, false, false);
    }

    private static int saveOrSendImage(int[] aiImage, String filename, int album, int command, float minimumWidth, float minimumHeight, String cipher, boolean isJPEG, int jpegQuality, boolean custom_album, boolean encrypted)
    {
        if (aiImage == null)
        {
            // Image not properly saved
            return (command == 63) ? -3 : -1;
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

            switch (command) {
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
                    switch(command)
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

            float scale = (float)Math.sqrt(((float) requested_maximum) / data.length);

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
            pre_extension = filename.substring(0, i);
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
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(imageUri, "w", null);
                     OutputStream os = resolver.openOutputStream(imageUri))
                {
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

        try (OutputStream fOut = new FileOutputStream(file))
        {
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
        String uri_string;

        // Do the reminder
        if (reminder == null) return null;
        if (reminder.isEmpty()) return null;

        String string = reminder;
        boolean bModified;
        long offset;

        long milliseconds;
        String[] split;

        split = string.split("/", -1); // keeps an empty last field (channel)

        uri_string = split[0];

        Calendar calendar = new GregorianCalendar(TimeZone.getDefault());

        calendar.set(Integer.valueOf(split[9]), Integer.valueOf(split[10]), Integer.valueOf(split[11]), Integer.valueOf(split[12]), Integer.valueOf(split[13]), Integer.valueOf(split[14]));

        Log.v("JavaCallbacks", "Calendar=" + calendar);

        int repetition = Integer.valueOf(split[7]);
        // repetition: 0=no repeat, 1=hour, 2=day, 3=week, 4=month, 5=year

        switch (repetition)
        {
        case REMINDER_REPEAT_NEVER:
        case REMINDER_REPEAT_MONTHLY:
        case REMINDER_REPEAT_YEARLY:
        default:
            milliseconds = 0;
            break;
        case REMINDER_REPEAT_HOURLY:
            milliseconds = 60 * 60 * 1000;
            break;
        case REMINDER_REPEAT_DAILY:
            milliseconds = 24 * 60 * 60 * 1000;
            break;
        case REMINDER_REPEAT_WEEKLY:
            milliseconds = 7 * 24 * 60 * 60 * 1000;
            break;
        }

        // move a past reminder forward to its next occurrence
        bModified = false;
        while (true)
        {
            offset = System.currentTimeMillis() - calendar.getTimeInMillis();
            if (offset <= 0) break;
            if (repetition == REMINDER_REPEAT_NEVER)
            {
                Log.v("JavaCallbacks", "behind = " + (int) offset);
                return null;
            }
            switch (repetition)
            {
                case REMINDER_REPEAT_HOURLY:
                    calendar.add(Calendar.HOUR, (int) ((offset + milliseconds - 1) / milliseconds));
                    bModified = true;
                    break;
                case REMINDER_REPEAT_DAILY:
                    calendar.add(Calendar.DAY_OF_MONTH, (int) ((offset + milliseconds - 1) / milliseconds));
                    bModified = true;
                    break;
                case REMINDER_REPEAT_WEEKLY:
                    calendar.add(Calendar.WEEK_OF_YEAR, (int) ((offset + (milliseconds) - 1) / (milliseconds)));
                    bModified = true;
                    break;
                case REMINDER_REPEAT_MONTHLY:
                    calendar.add(Calendar.MONTH, 1);
                    bModified = true;
                    break;
                case REMINDER_REPEAT_YEARLY:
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

        int priority = Integer.valueOf(split[8]);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent;
        if (priority > 2)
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
        // reminders above priority 2 were set to open ReminderDialogActivity instead
        am.cancel(PendingIntent.getActivity(context, 0, new Intent("com.galbetra.REMINDERDIALOG", Uri.parse(uri_string), context, ReminderDialogActivity.class), immutable(PendingIntent.FLAG_CANCEL_CURRENT)));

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

	// flags: 1 cancel all, 2 cancel matching, 4 set/replace matching,
	// 8 process all stored reminders, 16 process the matching one
	private static void UpdateReminders (int flags, String compare, String newVal, Context context)
	{
		String compare2 = compare;
		if (compare2 != null) compare2 += '/';
		SharedPreferences myPrefs = context.getSharedPreferences("ReminderPrefs", Context.MODE_PRIVATE);
		String thePrefs = "";
		try { thePrefs = myPrefs.getString("reminders_v2", ""); } catch (Exception ignore) { }
		String delim = "";
		String result = "";
		Object[] reminders = thePrefs.split(":");
		if ((flags & REMINDER_FLAGS_ADD_ONE) != 0) {
			ArrayList<String> arr = new ArrayList<String>(Arrays.asList((String[])reminders));
			arr.add("");
			reminders = arr.toArray();
		}
		if ((flags & REMINDER_FLAGS_DELETE_ALL) != 0) {
			for (int i = 0; i < reminders.length; i ++)
				CancelReminder((String)reminders[i], context);
			reminders = new String [0];
		} else {
			int replace = -1;
			if (compare2 != null) {
				for (int i = 0; i < reminders.length; i ++)
					if (((String)reminders[i]).startsWith(compare2)) replace = i;
				// Replace the empty-string dummy value with the supplied reminder to set
				if ((flags & REMINDER_FLAGS_ADD_ONE) != 0) {
					if (replace == -1) replace = reminders.length - 1;
					reminders[replace] = newVal;
				}
				if ((flags & REMINDER_FLAGS_DELETE_ONE) != 0) {
					CancelReminder(compare2, context);
					if (replace != -1) reminders[replace] = null;
				}
			}
			int start = 0;
			int end = (flags & REMINDER_FLAGS_START_ALL) != 0 ? reminders.length : 0;
			if ((flags & (REMINDER_FLAGS_REPEAT_ONE | REMINDER_FLAGS_ADD_ONE)) != 0 && replace >= 0) start = replace;
			if ((flags & (REMINDER_FLAGS_REPEAT_ONE | REMINDER_FLAGS_ADD_ONE)) != 0 && replace >= 0) end = replace + 1;
			for (int i = start; i < end; i ++)
				reminders[i] =  DoReminder((String)reminders[i], context);
		}
		int count = 0;
		for (int i = 0; i < reminders.length; i ++)
		{
			if (reminders[i] == null) continue;
			String reminder = (String)reminders[i];
			if (reminders[i] == null || reminder.length() == 0) continue;
			result += delim + reminder; delim = ":"; count ++;
		}
		iReminderCount = count;
		if (result != thePrefs) {
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString("reminders_v2", result);
			editor.apply();
		}
		if (flags == REMINDER_FLAGS_DELETE_ALL) {
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
	}

	public static byte [] getString(
		String[] stringData,
		int flags,
		int callback_id,
		int[] intData,
		float[] floatData, byte[] bytes_in)
	{
		String value = "0";
		try {
		switch (callback_id)
		{
			case (255): // ENGINE_CALLBACK_CONTACTS:
				value = CitrusContacts.getContacts(mApp, flags);
				break;
			case (282):
				value = UUID.randomUUID().toString();
				break;
			case (211): {
				try {
					MessageDigest messageDigest = MessageDigest.getInstance("MD5");
					messageDigest.update(bytes_in);
					return messageDigest.digest();
				} catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
				return null; }
			case (185): // usable space on the root path
				if (flags == 0 || flags == 1 || flags == 2)
					value = "0";
				else {
					File root = new File(getRootPath(flags));
					value = "" + root.getUsableSpace();
				}
				break;
			case (191): // total space on the root path
				if (flags == 0 || flags == 1 || flags == 2)
					value = "0";
				else {
					File root = new File(getRootPath(flags));
					value = "" + root.getTotalSpace();
				}
				break;
			case (146): // get_passphrase
try{
				if (stringData.length < 3) return null;
				SharedPreferences prefs = CitrusAndroidApplication.i.getSharedPreferences(
					"CitrusAndroidActivity", Context.MODE_PRIVATE);
				String stored_passphrase = "";
try{
				stored_passphrase = prefs.getString(stringData[0], "");
} catch( Exception e ) { return null; }
				if (stored_passphrase == null) return null;
				if (stored_passphrase.length() == 0) return null; // not set -> error
try{
				char [] chars = new char[stringData[1].length()];
				stringData[1].getChars(0, stringData[1].length(), chars, 0);

				byte [] paramSalt = null;
try {
				paramSalt = android.util.Base64.decode(stringData[2], android.util.Base64.DEFAULT);
} catch (Exception e) { paramSalt = stringData[2].getBytes(); }
				SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(chars));
				Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
				PBEParameterSpec myParamSpec = new PBEParameterSpec(paramSalt, 20);
				pbeCipher.init(Cipher.DECRYPT_MODE, key, myParamSpec);
				bytes_in = android.util.Base64.decode(stored_passphrase, android.util.Base64.DEFAULT);
				value = new String(pbeCipher.doFinal(bytes_in), "UTF-8");
} catch(Exception e) { return null; }
} catch(Exception e) { return null; }
				break;
			case (234): // HMAC-MD5
				try {
					byte[] keyBytes = new byte[16];
					for (int i = 0; i < keyBytes.length; i += 1)
						keyBytes[i] = (byte)intData[i];
					Mac mac = Mac.getInstance("HmacMD5");
					SecretKeySpec secret_key = new SecretKeySpec(keyBytes, mac.getAlgorithm());
					mac.init(secret_key);
					return mac.doFinal(bytes_in);
				} catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
				 catch (InvalidKeyException e) { e.printStackTrace(); }
				 catch (Exception e) { e.printStackTrace(); }
				return null;
			case (235): // HMAC-SHA1
				try {
					byte[] keyBytes = new byte[20];
					for (int i = 0; i < keyBytes.length; i += 1)
						keyBytes[i] = (byte)intData[i];
					Mac mac = Mac.getInstance("HmacSHA1");
					SecretKeySpec secret_key = new SecretKeySpec(keyBytes, mac.getAlgorithm());
					mac.init(secret_key);
					return mac.doFinal(bytes_in);
				} catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
				 catch (InvalidKeyException e) { e.printStackTrace(); }
				 catch (Exception e) { e.printStackTrace(); }
				return null;
			case (236): // HMAC-SHA256
				try {
					byte[] keyBytes = new byte[32];
					for (int i = 0; i < keyBytes.length; i += 1)
						keyBytes[i] = (byte)intData[i];
					Mac mac = Mac.getInstance("HmacSHA256");
					SecretKeySpec secret_key = new SecretKeySpec(keyBytes, mac.getAlgorithm());
					mac.init(secret_key);
					return mac.doFinal(bytes_in);
				} catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
				 catch (InvalidKeyException e) { e.printStackTrace(); }
				 catch (Exception e) { e.printStackTrace(); }
				return null;
			case (323): value = Build.MODEL; break;
			case (217): // SHA1
				try {
					MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
					return messageDigest.digest(bytes_in);
				} catch (Exception e) { return null; }
			case (239):
				return null;
			case (215): // case conversion: 1 upper, 2 title, otherwise lower
				if (flags == 1) value = stringData[0].toUpperCase();
				else if (flags == 2) {
					String str = stringData[0];
					int strLen = str.length();
					StringBuffer buffer = new StringBuffer(strLen);
					boolean capitalise_next = true;
					for (int i = 0; i < strLen; i += 1) {
						final char ch = str.charAt(i);
						if (Character.isWhitespace(ch)) {
							buffer.append(ch);
							capitalise_next = true;
						} else if (capitalise_next) {
							buffer.append(Character.toTitleCase(ch));
							capitalise_next = false;
						} else {
							buffer.append(Character.toLowerCase(ch));
						}
					}
					value = buffer.toString();
				}
				else value = stringData[0].toLowerCase();
				break;
			case (322):
try{
				int[] insets = mActivity.getInsets();
				if (insets == null) return null;
				TinyJson information = new TinyJson();
				information.addInt("left", insets[0]);
				information.addInt("top", insets[1]);
				information.addInt("right", insets[2]);
				information.addInt("bottom", insets[3]);
				value = information.result();
} catch( Exception e ) { return null; }
				break;
			case (317): { // JavaCallbackVideoGetInformation 
				if (mVideoRetriever == null) return null;
				TinyJson information = new TinyJson();
			information.addVideoData("framecount", MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
			information.addVideoData("captureframerate", MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
			information.addVideoData("durationseconds", MediaMetadataRetriever.METADATA_KEY_DURATION);
			information.addVideoData("rotationdegrees", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			information.addVideoData("width", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			information.addVideoData("height", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			information.addVideoData("date", MediaMetadataRetriever.METADATA_KEY_DATE);
			value = information.result();
			break; }
			case (238): // ENGINE_CALLBACK_GEOSEARCH:
try	{
				if (_geocoder == null) _geocoder = new Geocoder(mApp);
} catch( Exception e ) { return null; }
				List<Address> address_list = null;
				value = null;
				try {
					if (floatData[0] == 0.0f && floatData[1] == 0.0f)
						address_list = _geocoder.getFromLocationName(stringData[0], flags);
					else
						address_list = _geocoder.getFromLocationName(stringData[0], flags,
							floatData[0], floatData[1],
							floatData[2], floatData[3]);
				} catch (Exception e) { }
				boolean first = true;
				if (address_list != null && !address_list.isEmpty()) {
					StringBuffer result = new StringBuffer();
					for (Address address : address_list)
					{
						double latitude = address.getLatitude();
						double longitude = address.getLongitude();
						if (latitude != 0.0 || longitude != 0.0)
						{
							if (!first) result.append('\n'); first = false;
							result.append(latitude).append(',').append(longitude);
						}
					}
					value = result.toString();
				}
				if (first) return null;
				break;
			case (269):
try{
				PackageManager pm = mApp.getApplicationContext().getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(
					CitrusAndroidApplication.packageName, 0);
				if (ai == null) return null;
				value = pm.getApplicationLabel(ai).toString();
} catch( Exception e ) { return null; }
				break;
			case (273): // version code
try {
				PackageManager pm = mApp.getApplicationContext().getPackageManager();
				PackageInfo pi = pm.getPackageInfo(
					CitrusAndroidApplication.packageName, 0);
				if (pi == null) break;
				value = Integer.toString(pi.versionCode);
} catch( Exception e ) { return null; }
				break;
			case (350):
				value = mActivity.getPDFbookmarks();
				break;
			case (354):
				value = mActivity.getPDFsize();
				break;
			case (355):
				value = ""+mActivity.getPDFzoom();
				break;
			case (358):
				value = mActivity.getPDFpos();
				break;
			case (274): // device name
try {
				String name = Settings.Global.getString( mApp.getContentResolver(), Settings.Global.DEVICE_NAME );
				if (name == null) name = Settings.Secure.getString(
					mApp.getContentResolver(), "bluetooth_name");
				if (name == null) name = android.os.Build.MODEL;
				value = name;
}
				catch (Exception e) { return null; }
				break;
			case (159): // ENGINE_CALLBACK_ROOT_PATH
				value = getRootPath(flags);
				break;
			case (321): // JAVA_CALLBACK_GET_CONTENT
				try {
					File src = GetSharedFile(stringData[0], flags);
					if (src == null) return null;
					Uri myUri = FileProvider.getUriForFile(mApp, CitrusAndroidApplication.packageName
						+ ".fileprovider", src);
					mApp.grantUriPermission(stringData[1], myUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION|
						Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					value = myUri.toString();
				} catch (Exception e) { return null; }
				break;
			case (201):
				return null;
			case (173): { // JavaCallbackSHA256
				try {
					MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
					messageDigest.reset();
					return messageDigest.digest(bytes_in);
				} catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
				return null;
				}
			case (170): // JavaCallbackSymmetricEncrypt
				try {
					cipher_last_strings = stringData;
					cipher_last_flags = flags;
					if (bytes_in == null) return null;
					return DoCipher(
						cipher_last_strings,
						cipher_last_flags,
						bytes_in, null, 0, null);
				} catch( Exception e ) { return null; }
			case (171): // JavaCallbackSymmetricDecrypt
				try {
					return DoCipher(
						stringData,
						flags,
						null, bytes_in, 0, null);
				}	catch( Exception e ) { return null; }
			case (368): // JavaCallbackRandomBytes
				try {
					if (image_random == null) image_random = new SecureRandom();
					byte [] bytes = new byte [flags];
					image_random.nextBytes(bytes);
					return bytes;
				} catch (Exception e) { return null; }
			case (369): // JavaCallbackPBKDF
			{
				try {
					ByteBuffer getData = ByteBuffer.wrap(bytes_in);
					byte[] data = new byte[intData[3]];
					byte[] salt = new byte[intData[4]];
					getData.get(data, 0, data.length);
					getData.get(salt, 0, salt.length);
					return PBKDF.pbkdf2("HmacSHA256", data, salt, intData[0], intData[1]);
				} catch (Exception e) { e.printStackTrace(); }
				return null;
			}
			default:
				return null;
		}
		} catch (Exception outerE) { return null; }
		if (value == null) return null;
		if (value.length() == 0) return null;
		try {
			return (value + '\0').getBytes();
		} catch (Exception outerE) { return null; }
	}

    public static int uploadStrings(String s[], int iFlags, final int iFunctionNum, int parameters[], float floatParameters[], byte byteParameters[]) {
        int iRet = 0;
        switch (iFunctionNum) {
            case 9:
            case 21:
                try {
                    CitrusAdobeAEP.trackEventPage((iFunctionNum == 9), s, iFlags, ANALYTICS_VALUE_NULL);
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
                    } while (true); // to the end: available() may report less than the stream holds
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
                    url = getRootPath(IO_ROOT_DOWNLOADED) + url;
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
                    return 0;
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
                    String text = s[0];
                    Rect textBox = new Rect();

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);//Allow text to be smooth
                    paint.setTypeface(Typeface.DEFAULT);
                    float fTextSize = bitmapHeight * 0.8f;//Scale to max
                    paint.setTextSize(fTextSize);
                    paint.getTextBounds(text, 0, text.length(), textBox);
                    Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                    float[] widths = new float[1];
                    paint.getTextWidths(text, 0, 1, widths);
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

                    fontTextRenderer.setText(text);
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
                    int iIconId = 0;
                    if (sIconName.length() > 0) iIconId = CitrusAndroidApplication.getIdentifier(sIconName, "drawable");

                    if (iIconId == 0) {
                        try {
                            PackageManager manager = mApp.getPackageManager();
                            PackageInfo info = manager.getPackageInfo(mApp.getPackageName(), 0);
                            iIconId = info.applicationInfo.icon;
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
                            + iIconType + '/' + iIconId + '/'
                            + iInterval + '/' + iCalDayOfWeek + '/' + iCalWeek + '/'
                            + iCalMonth + '/' + iDow + '/' + iDom + '/'
                            + iMoy + '/' + iMon + '/' + Uri.encode(sNotes);
                    UpdateReminders(REMINDER_FLAGS_ADD_ONE, Integer.toString(iID), set, CitrusAndroidApplication.i);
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
                    CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_SHOW_DATETIME);
                } catch (Exception e) {
                    return -1;
                }
                return 0;
        }

        return -1;
    }

	private static int nativeHandleCommand(int command)
	{
		// Native callbacks can arrive before the receiver instance exists, so 0 is returned
		// instead.
		if(instance==null) return 0;
		return instance.nativeHandleCommand(command, 0);
	}

	// The third parameter is ignored
	private static int nativeHandleCommand(int command, int par, int unused)
	{
		if(instance==null) return 0;
		return instance.nativeHandleCommand(command, par);
	}


	private static int makePDFthumbnail(String [] StrInfo, int[] iInfo) throws Exception{
		ParcelFileDescriptor fd=null;
		// Get file
		if(iInfo[2]==2){
			File file=GetSharedFile(StrInfo[0], true);
			fd=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
		}
		else{
			File file = GetSharedFile(StrInfo[0], iInfo[2]);
			fd=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
		}

		PdfRenderer pdf = new PdfRenderer(fd);
		// Only the first page is used for the thumbnail.
		PdfRenderer.Page page=pdf.openPage(0);
		// The larger ratio makes the page cover the whole thumbnail, cropping the overflow. A
		// 600x800 page into 200x100 gives max(0.333, 0.125) = 0.333, so 200x267 with the bottom
		// cut off.
		float scale=Math.max(iInfo[0]/(float)page.getWidth(),iInfo[1]/(float)page.getHeight());
			Matrix matrix = new Matrix();
  		matrix.postScale(scale, scale);
		Bitmap image=null;
		if (android.os.Build.VERSION.SDK_INT >= 26) image=Bitmap.createBitmap(iInfo[0], iInfo[1], Bitmap.Config.ARGB_8888,false);
		else image=Bitmap.createBitmap(iInfo[0], iInfo[1], Bitmap.Config.ARGB_8888);

		Canvas canv=new Canvas(image);
	  // The page is rendered over the bitmap's existing pixels, so this white fill makes
	  // transparent page areas come out white.
	  canv.drawColor(0xFFFFFFFF);
		page.render(image,null,matrix,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		page.close();
  	pdf.close();
  	fd.close();

  	aiResizedImage=loadUserImage(image);
  	return 1;
	}

	@Override
	public boolean accept(File fpathname)
	{
		if(fpathname==null)return false;
		if(!fpathname.exists())return false;
		if(!fpathname.isFile()) return false;
		long ftime=fpathname.lastModified();
		// Only files modified strictly before iDeleteTime pass. File.lastModified returns 0 when
		// the time is unknown, so those files are kept out too.
		if(ftime>=iDeleteTime)return false;
		if(ftime==0)return false;
		return true;
	}

	public static void barcodeResult(String result, int iKeep)
	{
		handleStringCommand(223,iKeep,result);
	}

	public static boolean camera_test_image_wanted(int iPar)
	{
		return instance.nativeHandleCommand(313,iPar)!=0;
	}

	protected static int camera_GetImageAndroid(ByteBuffer buffer, int iPar1, int iPar2, ByteBuffer buffer1, int iPar3, int iPar4,
			ByteBuffer buffer2, int iPar5, int iPar6, int iPar7, int iPar8, int iPar9, int iPar10)
	{
		return nativeARGetImageAndroid(buffer,iPar1,iPar2,buffer1,iPar3,iPar4,buffer2,iPar5,iPar6,iPar7,iPar8,iPar9,iPar10,312);
	}

	public static void permissionResult(int iResult)
	{
		instance.nativeHandleCommand(271,iResult);
	}

	public void stopTouch()
	{
		nativeTouch(0,-1,CitrusAndroidActivity.TYPE_CANCELLED,-1,-1);
	}

	public static void InitSound(int iMaxStreams, int iNumSounds)
	{
		mSoundPool = new SoundPool(iMaxStreams,AudioManager.STREAM_MUSIC,0);
		mSoundPool.setOnLoadCompleteListener(instance);
		mAudioManager = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
		sounds=new CitrusSoundObject[iNumSounds];
		// Sound handles share one int: positive values are SoundPool stream IDs, 0 means none, and
		// oggOffset..-2 encode a sound index. With 10 sounds oggOffset is -11, so sound 3 maps to
		// -8 and -8 - (-11) gives back 3.
		oggOffset=-(iNumSounds+1);
	}

	public static AssetFileDescriptor getAssetFileDescriptor(String sPath)
	{
		try{
			// openFd fails for compressed assets. Callers get null in that case.
			return amgr.openFd(sPath);
		}
		catch (Exception e){
			Log.v("JavaCallbacks","getAssetFileDescriptor: Exception=" + e.toString());
		}
		return null;
	}

	public static int LoadSound(String sPath, int iSound, int iStartMs, int iLoopStartMs, int iLoopEndMs, float fVolume, String sRvb, String sQt, String sVp8, int iDo1stOnly, String sAiff)
	{
		CitrusSoundObject sound=CitrusSoundObject.LoadSound(sPath,  iStartMs,  iLoopStartMs,  iLoopEndMs,  fVolume,  sRvb,  sQt,  sVp8,  iDo1stOnly,  sAiff);
		if (sound==null || !sound.valid) return 0;
		sounds[iSound]=sound;
		return 1;
	}

	public static void UnloadSound(int iSound)
	{
		if (iSound<0) return;
		CitrusSoundObject sound=sounds[iSound];
		if (sound==null) return;
		sound.Close();
		sounds[iSound]=null;
	}

	public static int PlaySound(int iSound, int iVolume,float fVolume)
	{
		if (iSound<0) return 0;
		// Volumes are capped just below 1.0 for both playback paths.
		if (fVolume>0.999f) fVolume=0.999f;
		CitrusSoundObject sound=sounds[iSound];
		if (sound==null) return 0;
		int iHandle=sound.Play(iVolume,fVolume,0);
		// A negative handle means the sound played outside the SoundPool, so the sound index is
		// returned encoded in the negative range set up by InitSound.
		if(iHandle<0)
		{
			return oggOffset+iSound;
		}
		return iHandle;
	}

	public static void StopSound(int iHandle)
	{
		if (iHandle==0) return;
		// Only negative handles at or above oggOffset are encoded indices. Anything else goes to
		// the SoundPool as a stream ID.
		if ((iHandle<0)&&(iHandle>=oggOffset))
		{
			CitrusSoundObject sound=sounds[iHandle-oggOffset];
			if (sound==null) return;
			sound.Stop();
			return;
		}
		// A stream ID is stopped through the sound that played it, so its state answers too.
		for (CitrusSoundObject sound: sounds)
			if ((sound!=null)&&sound.StopStream(iHandle)) return;
		mSoundPool.stop(iHandle);
	}

	private int TestSound(int iHandle)
	{
		if (iHandle<0) return 0;
		try
		{
			// The handle is used directly as a sound index here. An out-of-range index is caught
			// and reported as not playing.
			CitrusSoundObject sound=sounds[iHandle];
			if (sound==null) return 0;
			return sound.TestPlaying();
		}
		catch(Exception e)
		{
		}
		return 0;
	}

	public static void SetSoundVolume(int iHandle, float fVolume)
	{
		if (iHandle==0) return;
		if (fVolume>0.999f) fVolume=0.999f;
		if ((iHandle<0)&&(iHandle>=oggOffset))
		{
			CitrusSoundObject sound=sounds[iHandle-oggOffset];
			if (sound==null) return;
			sound.SetVolume(fVolume);
			return;
		}
		mSoundPool.setVolume(iHandle,fVolume,fVolume);
	}

	public static void PauseMusic()
	{
		if (sounds==null) return;
		for (CitrusSoundObject sound: sounds)
			if (sound!=null) sound.PauseForAppBG();
		CitrusSoundRecorder.detectNoise(-1); // stop microphone
	}

	public static void UnpauseMusic()
	{
		if (sounds==null) return;
		for (CitrusSoundObject sound: sounds)
			if (sound!=null) sound.UnpauseFromAppBG();
	}

	@Override
	public void onLoadComplete(SoundPool pool, int soundID, int status)
	{
		if (sounds==null) return;
		for (CitrusSoundObject sound: sounds)
			if (sound!=null) if (sound.PoolReady(soundID)) return;
	}

	// Plays a video; a null path starts the pre-loaded video
	public static int PlayVideo(int iScrn_x,int iScrn_y,int iScrn_width,int iScrn_height,String sPath,int iRoot,int iFlags,int iScale,int iVideoIndex)
	{
		try
			{
				CitrusAndroidActivity.setVideoPos(iScrn_x,iScrn_y,iScrn_width,iScrn_height);
				// The video position is set before this check, so it applies to the pre-loaded
				// video as well.
				if(sPath==null){
					CitrusAndroidActivity.SetNextVideoScale(iScale);
					CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_RESIZEVIDEO);
					return 0;
				}

				if(sPath.startsWith("youtube/")){ // YouTube paths are not played here
					return 0;
				}

				CitrusAndroidActivity.SetNextVideo(sPath,iRoot,iFlags,iScale,iVideoIndex);
				mActivity.MakeVideoHandler();
				return 1;
			}
		catch(Exception e)
		{
			Log.v("JavaCallbacks","PlayVideo:exception = " + e.toString());
			return 0;
		}
	}

	public void mapFinished() {
		nativeHandleCommand(17,0);
	}

	public static int mapTestIcon(int iId)
	{
		return instance.nativeHandleCommand(65,iId);
	}

	public void lowMemory(int level)
	{
		nativeHandleCommand(164,level);
	}

	public void setFacebookLoggedin(boolean loggedin)
	{
		instance.nativeHandleCommand(26,loggedin?1:0);
	}

	public void reloadTextures()
	{
		nativeHandleCommand(16,0);
	}

	public static void VideoFinished()
	{
		mActivity.SendVideoFinishedMessage();
	}

	public static void VideoFinished2()
	{
		// Command 15 carries several events, told apart by the parameter: -1 finished, -2 paused,
		// 0 download finished, 1 size.
		instance.nativeHandleCommand(15,-1);
	}

	public static void VideoPaused()
	{
		instance.nativeHandleCommand(15,-2);
	}

	public static void DownloadFinished()
	{
		mActivity.SendDownloadFinishedMessage();
	}

	public static void DownloadFinished2()
	{
		instance.nativeHandleCommand(15,0);
	}

	public static void VideoSize(int x,int y,int width,int height)
	{
		String [] sInfo=new String[4];
		sInfo[0]=Integer.toString(x);
		sInfo[1]=Integer.toString(y);
		sInfo[2]=Integer.toString(width);
		sInfo[3]=Integer.toString(height);
		handleStringsCommand(15,1,sInfo);
	}

	public static void ReminderCallback(String id)
	{
		if(id==null)return;
		// A non-numeric id throws NumberFormatException here.
		instance.nativeHandleCommand(149,Integer.valueOf(id));
	}

	public static void ShakeCallback()
	{
		nativeHandleCommand(233);
	}

	public static void VideoPickerFinished(int iHow)
	{
		instance.nativeHandleCommand(291,iHow);
	}

	public static void FilePickerFinished(String[] sPathList)
	{
		handleStringsCommand(327,0,sPathList);
	}

	private static String getExternalPath(String sSysfolder, String sub)
	{
		String sRet;
		File mex=mApp.getExternalFilesDir(null);
		// Falls back to internal storage when external storage is unavailable. The result has no
		// trailing slash.
		if(mex==null) mex=mApp.getFilesDir(); // Use local files dir
		sRet=mex.toString();
		if(sub!=null)sRet+="/"+sub;
		File f=new File(sRet);
		if(!f.exists()){
			try{ // move the folder from its old location if it is there
				if(sub!=null){
					String s=Environment.getExternalStorageDirectory().toString()+"/Android/"+sSysfolder+"/"+CitrusAndroidApplication.i.getPackageName()+"/"+sub;
					File fOld=new File(s);
					// A folder left at the older external location is moved in place before an
					// empty one is created.
					if(fOld.exists()) fOld.renameTo(f);
				}
			}catch(Exception ee){}
			if(!f.exists())
				f.mkdirs();
		}

		return sRet;
	}
	protected static String getRootPath(int iType) {
		// Out-of-range types fall back to type 3, which the default case resolves to the internal
		// files directory.
		if(iType<0 || iType>=_paths.length) iType=IO_ROOT_USER; // error case
		String sPath=_paths[iType];
		if(sPath!=null){
			if(iType!=IO_ROOT_CACHE) return sPath;
			// The cache path is cached but checked again on each call, since the system may delete
			// that directory.
			if(new File(sPath).exists()) return sPath; // the cache directory can be erased at any time
		}
		switch(iType){
			case IO_ROOT_NONE:
				// Caching the empty string lets later calls for type 0 return early.
				_paths[iType]="";
				return "";
			case IO_ROOT_DATA: // asset folder, not cached
				return "";
			case IO_ROOT_CACHE:
				File fex2=mApp.getExternalCacheDir();
				if(fex2==null) fex2=mApp.getCacheDir(); // Use local cache
				sPath=fex2.getAbsolutePath();
			break;
			case IO_ROOT_DOWNLOADED:
				sPath=getExternalPath("data","download");
			break;
			case IO_ROOT_IMAGE:
				sPath=getExternalPath("data","userpic");
			break;
			case IO_ROOT_SOUND:
				sPath=getExternalPath("data","usersound");
			break;
			case IO_ROOT_VIDEO:
				sPath=getExternalPath("data","uservid");
			break;
			default:
				sPath=mApp.getFilesDir().getAbsolutePath()+"/";
			break;
		}
		// Callers append file names directly, so every cached root must end with a slash.
		if(!sPath.endsWith("/"))
			sPath+="/";
		_paths[iType]=sPath;
		return sPath;
	}

	private static byte[] scanFilesUser(String str, int iEx)
	{
		// The request is "folder*suffix1*suffix2...". The first part is appended to the root, and
		// the rest are name endings to match. With no suffixes, every entry is listed.
		final String[] strs=str.split("\\*");
		String sPath=getRootPath(iEx);
		if(strs.length>0)sPath+=strs[0];
		int iToSkip=sPath.length();
		StringBuffer list=new StringBuffer();
		boolean bFirst=true;

		if(iEx==IO_ROOT_DATA) // Asset folder
		{
			ArrayList<String> afiles=new ArrayList<String>();
	    try
			{
				String[] entries=amgr.list(sPath);
				if(entries!=null)
				{
					if(strs.length<2||strs[1].length()==0)
					{
						for (String entry:entries) afiles.add(entry);
					}
					else
					{
						for (String entry:entries)
						{
							boolean bFound=false;
							for(int i=1;i<strs.length;i++) if(entry.endsWith(strs[i])) bFound=true;
							if(bFound) afiles.add(entry);
						}
					}
				}
			}
			catch(Exception e){}

			if(afiles.isEmpty())return null;
			for (String sfile:afiles)
			{
				if (bFirst) bFirst=false;
				else list.append('*');
				String sname=sfile;
				if(sname.startsWith(sPath)) sname=sname.substring(iToSkip);
				list.append(sname);
			}
			
		}
		else
		{
		  File folder=new File(sPath);
		  if(!folder.exists())return null;

			File[] files;
			if(strs.length<2||strs[1].length()==0)files=folder.listFiles();
			else files=folder.listFiles(new FilenameFilter(){
				public boolean accept(File file, String fname){
					for(int i=1;i<strs.length;i++)
					{
						if(fname.endsWith(strs[i]))return true;
					}
					return false;
				}
			});
			if(files==null)return null;
			if(files.length==0)return null;

			for (File file:files)
			{
				if (bFirst) bFirst=false;
				else list.append('*');
				String sname=file.getPath();
				if(sname.startsWith(sPath)) sname=sname.substring(iToSkip);
				// Directories are marked with a leading '?' so the receiver can tell them from
				// files.
				if(file.isDirectory())list.append('?');
				list.append(sname);
			}
		}

		// The list is '*'-separated and NUL-terminated for the native side. An empty result is
		// null, not an empty string.
		list.append('\0');
		return list.toString().getBytes();
	}

	public static byte[] loadFile(String str, int iRoot)
	{
		InputStream fis=null;
		try
		{
			if(str==null)
			{
				// A null path hands over the last saved image once. It is cleared, so a second
				// call returns null.
				byte[] data=aiSavedImage;
				aiSavedImage=null;
				return data;
			}

			if(str.contains("*"))
			{
				return scanFilesUser(str,iRoot);
			}
			if (iRoot == IO_ROOT_EXECUTABLE || iRoot==IO_ROOT_DATA)
			{
				fis=getInputStream(str);
			}
			else if(str.startsWith("content://"))
			{
				fis=mApp.getContentResolver().openInputStream(Uri.parse(str));
			}
			else
			{
				String sPath=getRootPath(iRoot);
				File f=new File(sPath+str);
				if(!f.exists())return null;
				if(CitrusAndroidApplication.debug)Log.v("JavaCallbacks","loadFile: loading file " + str);
				fis=new FileInputStream(f);
			}
			if(fis==null) return null;

			int size=fis.available();
			if(CitrusAndroidApplication.debug)Log.v("JavaCallbacks", "loadFile: size=" + String.valueOf(size));
			// available() may report less than the stream holds (a content stream often 0), so
			// reading goes on to the end.
			ByteArrayOutputStream data=new ByteArrayOutputStream(Math.max(size,1));
			byte[] chunk=new byte[65536];
			for(int result;(result=fis.read(chunk))>=0;) data.write(chunk,0,result);
			return data.toByteArray();
		}
		catch (Exception e)
		{
			Log.v("JavaCallbacks", "loadFile: Exception=" + e.toString());
		}
		finally
		{
			if(fis!=null)try{fis.close();}catch(Exception e){Log.v("JavaCallbacks", "loadFile: Exception=" + e.toString());}
		}
		return null;
	}

	public static int testFile(String str, int iRoot)
	{
		InputStream fis=null;
		try
		{
			if (iRoot==IO_ROOT_EXECUTABLE || iRoot==IO_ROOT_DATA)
			{
				fis=getInputStream(str);
				if(fis!=null)
				{
					try {fis.close();}catch(Exception e){}
					return 1;
				}
				return 0;
			}

			String sPath=getRootPath(iRoot);
			File f=new File(sPath+str);
			return (f.exists())?1:0;
		}
		catch (Exception e)
		{
			// When the existence check throws, a full load decides the answer instead.
			try{if(loadFile(str,iRoot)!=null) return 1; }catch(Exception e2){}
			return 0;
		}
	}

	public static int saveFile(String str,byte[] sData,int iSize, int iRoot, int iAppend)
	{
		try
		{
			String sPath=getRootPath(iRoot)+str;

			// A size of -1 means delete. The root path is tried first, then the photo path. It
			// returns 1 only if a file was actually deleted.
			if(iSize==-1) // delete the file
			{
				File f=new File(sPath);
				if(f.exists())if(f.delete())return 1;
				sPath=mActivity.getPhotoPath()+str;
				f=new File(sPath);
				if(f.exists())if(f.delete())return 1;
				return 0;
			}

			if(sData==null) return -1;
			// The size is capped at the array length. The return value is the byte count written,
			// or -1 on error.
			if(iSize>sData.length)iSize=sData.length;
			if(CitrusAndroidApplication.debug)Log.v("JavaCallbacks", "Saving file: " + sPath);
			OutputStream outStream=new FileOutputStream(new File(sPath),iAppend!=0);
			outStream.write(sData,0,iSize);
			outStream.flush();
			outStream.close();
			return (iSize);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	public static void saveScreenshot(String str)
	{
		// The name is stored before the screenshot is requested so it is already set when the
		// capture happens.
		screenshotName=new String(str);
		CitrusAndroidActivity.takeScreenshot();
	}
    public void takeScreenshot(GL10 gl, int w, int h)
    {
        int screen_len = w * h;
        int screen_bmp[] = new int[screen_len];

        IntBuffer ib = IntBuffer.wrap(screen_bmp);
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
            external_name = JavaCallbacks.getRootPath(IO_ROOT_CACHE) + sharedFile;

            File extro = new File(external_name);
            // Any earlier copy is removed before the new one is written.
            extro.delete();
            extro.getParentFile().mkdirs(); // a name with folders ("docs/a.pdf") needs them in root 5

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
            if (external_file.exists())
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
            return CopySharedFile(fileName, null);
        }

        File romFile = new File(getRootPath(rootNum) + fileName);
        if (!romFile.exists())
            return null;

        // Files under root 3 are returned as a copy in root 5; other roots return the original
        // file.
        if (rootNum == 3) {
            return CopySharedFile(fileName, romFile);
        }
        else
            return romFile;
    }

    public static File GetSharedFile(String name, boolean bShared)
    {
        // The stream copy wins; after that roots 7, 3, 6 and 9 are checked in that order, and
        // bShared returns a copy in root 5 instead of the found file.
        File streamCopy = CopySharedFile(name, null);
        if (streamCopy != null && streamCopy.exists())
            return streamCopy;

        File fileML = new File(getRootPath(IO_ROOT_IMAGE) + name);
        if (fileML.exists())
            return bShared ? CopySharedFile(name, fileML) : fileML;

        File fileASR = new File(getRootPath(IO_ROOT_USER) + name);
        if (fileASR.exists())
            return bShared ? CopySharedFile(name, fileASR) : fileASR;

        File fileESR = new File(getRootPath(IO_ROOT_DOWNLOADED) + name);
        if (fileESR.exists())
            return bShared ? CopySharedFile(name, fileESR) : fileESR;

        File fileMF = new File(getRootPath(IO_ROOT_VIDEO) + name);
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
                byte buffer[] = new byte[32768];

                OutputStream out = new FileOutputStream(dest_file);
                do {
                    nWrite = in.read(buffer);
                    if (nWrite > 0) {
                        out.write(buffer, 0, nWrite);
                        bytes_remaining -= nWrite;
                    }
                } while (nWrite >= 0); // to the end: available() may report less than the stream holds


                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.e("JavaCallbacks", e.getMessage());
                return false;
            }
        }
    }

	public static int handleCommand(int command, String stringValue, int intValue) {
		int intReturnValue = 0;
		boolean bValue = intValue != 0;

		if (stringValue == null)
			stringValue = "";

		switch (command) {
			case 1: {
				emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				bShareAnyApp = bValue;
				if (!bShareAnyApp)
					emailIntent.setType("message/rfc822");
				emailEmpty = true;

				emailAttachments = 0;
				emailUris = new ArrayList<Uri>();
				emailAttachmentLast = null;
				break;
			}
			case 2:
				if (emailIntent == null)
					return -1;
				if (emailAttachments == 1) {
					emailIntent.putExtra("android.intent.extra.STREAM", emailAttachmentLast);
				} else if (emailAttachments != 0) {
					emailIntent.setAction("android.intent.action.SEND_MULTIPLE");
					emailIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", emailUris);
				}
				if (emailAttachments > 0) {
					// grant read and write access to the attached files
					emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					emailEmpty = false;
				}
				CitrusAndroidActivity.show_app_behind_popup = true;
				if (!bShareAnyApp)
					emailIntent.setType("message/rfc822");
				if (emailEmpty) {
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				}
				mActivity.startActivityForResult(Intent.createChooser(emailIntent, bShareAnyApp ? "Choose Sharing App" : "Choose Email App"), 3);
				emailIntent = null;
				CitrusAndroidActivity.FIX_OPENGL_BUG = true;
				break;
			case 3:
				emailIntent.putExtra("android.intent.extra.SUBJECT", stringValue);
				break;
			case 4:
				emailEmpty = false;
				if (bValue) {
					emailIntent.setType("text/html");
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + stringValue));
				} else {
					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_TEXT, stringValue);
				}
				break;
			case 5:
				if (!stringValue.equals(""))
					emailIntent.setType(stringValue);
				break;
			case 6: {
				File file = GetSharedFile(stringValue, true);
				if (file == null)
					return -1;
				Uri attachmentRaw = null;
				try {
					attachmentRaw = FileProvider.getUriForFile(
							mApp, CitrusAndroidApplication.packageName + ".fileprovider", file);
				} catch (Exception ignored) {
				}
				if (attachmentRaw != null) {
					++emailAttachments;
					emailAttachmentLast = attachmentRaw;
					emailUris.add(attachmentRaw);
				}
				break;
			}
			case 7:
				return TestConnection(stringValue, intValue);
			case 8: {
				CitrusAdobeAEP.Start(mApp, stringValue, intValue);
				return 1;
			}
			case 10: {
				String[] extra = stringValue.split("\u0001\u0002");
				if (extra == null)
					return -2;
				if (extra.length != 2)
					return -2;
				CitrusAdobeAEP.CustomVariable(extra);
				return 1;
			}
			case 11:
				return stopAnalytics();
			case 13:
				if (mActivity != null)
					mActivity.MakeStartLocationHandler(bValue);
				return 0;
			case 14:
				if (mActivity != null)
					mActivity.MakeStopLocationHandler();
				return 0;
			case 18:
				if (mActivity != null)
					intReturnValue = mActivity.setPortrait(intValue);
				return intReturnValue;
			case 21: {
				CitrusAdobeAEP.TrackPage(stringValue);
				return 1;
			}
			case 38:
				if (soundRecorder == null)
					return 0;
				return soundRecorder.HandleButton(intValue);
			case 40:
				if (soundRecorder != null)
					return 0;
				soundRecorder = new CitrusSoundRecorder();
				soundRecorder.iUniqueID = intValue;
				soundRecorder.iSizeLimit = 0;
				CitrusSoundRecorder.iFileFormat = -1;
				return 1;
			case 41:
				return CitrusSoundRecorder.DeleteSound(intValue);
			case 45:
				return CitrusSoundRecorder.IsRecording();
			case 46:
				return CitrusSoundRecorder.IsPlaying();
			case 57:
				CitrusAndroidActivity.SendThreadMessage(19);
				return 1;
			case 72:
				CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_STOPVIDEO, new Integer(intValue));
				return 1;
			case 73:
			{
				CitrusGLSurfaceView.requiredLayerMode = intValue;
				return ((CitrusGLSurfaceView.currentLayerMode == CitrusGLSurfaceView.requiredLayerMode) ? 1 : intReturnValue);
			}
			case 74:
				return mActivity.getVideoPos();
			case 75:
				CitrusAndroidApplication.setTiltSensorEnabled(bValue);
				return 1;
			case 76:
			case 77:
				return 1;
			case 78:
				return -2;
			case 81:
				CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_CLOSEWINDOW);
				return 1;
			case 82:
				CitrusVideoPlayerActivity.setVideoControls(bValue);
				return 1;
			case 83:
				return instance.TestSound(intValue);
			case 84:
				return mActivity.SetVideoSoundVolume(intValue * 1.5258789e-05F);
			case 85:
				return CitrusSoundRecorder.detectNoise(intValue);
			case 86:
			{
				// recipients: 1 = CC, 2 = BCC, otherwise TO
				String[] addresses = stringValue.split("[;,]");
				if (intValue == 1)
					emailIntent.putExtra("android.intent.extra.CC", addresses);
				else if (intValue == 2)
					emailIntent.putExtra("android.intent.extra.BCC", addresses);
				else
					emailIntent.putExtra("android.intent.extra.EMAIL", addresses);
				break;
			}
			case 87:
			{
				try
				{
					if (bValue)
					{
						Intent phoneIntent = new Intent(Intent.ACTION_CALL);
						phoneIntent.setData(Uri.parse("tel:" + stringValue));
						return mApp.getPackageManager().queryIntentActivities(phoneIntent, 0).size();
					}
					else
					{
						Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
						phoneIntent.setData(Uri.parse("tel:" + stringValue));
						mActivity.startActivity(phoneIntent);
						return 1;
					}
				} catch (ActivityNotFoundException anfe) {
					Log.e("JavaCallbacks", anfe.getMessage());
				}
				return 0;
			}
			case 92:
				CitrusAndroidActivity.keyboardMaxLength = intValue;
				mActivity.keyboardUpdateFilters();
				break;
			case 94:
			{
				CitrusAndroidActivity.Dialog_Theme = intValue;
				mActivity.SendJavaDialogMessage();
				break;
			}
			case 95:
			{
				CitrusAndroidActivity.Dialog_Buttons.add(stringValue);
				break;
			}
			case 96:
			{
				CitrusAndroidActivity.Dialog_Text = stringValue;
				break;
			}
			case 97:
			{
				CitrusAndroidActivity.Dialog_Title = stringValue;
				CitrusAndroidActivity.Dialog_Buttons = new ArrayList<String>();
				break;
			}
			case 99:
				// low byte and the bits above it are passed separately
				return mActivity.loadPDF(stringValue, intValue & 0xff, intValue >> 8);
			case 100:
				CitrusAndroidActivity.keyboardoffset_top = intValue;
				return 1;
			case 101:
				CitrusAndroidActivity.keyboardoffset_bottom = intValue;
				return 1;
			case 102:
				CitrusAndroidActivity.keyboardoffset_left = intValue;
				return 1;
			case 103:
				CitrusAndroidActivity.keyboardoffset_right = intValue;
				return 1;
			case 104:
				CitrusAndroidActivity.keyboard_colour_fg = intValue;
				return 1;
			case 105:
				CitrusAndroidActivity.keyboard_colour_bg = intValue;
				return 1;
			case 106:
				CitrusAndroidActivity.keyboard_fontsize = intValue;
				return 1;
			case 107:
				return 1;
			case 112:
				mActivity.cancelKeyboard();
				return 1;
			case 113:
				return mActivity.getVideoLength();
			case 115:
				return CitrusAndroidActivity.i.HandleCommand(stringValue, intValue);
			case 118:
			{
				return getScreenSizeMM(mActivity);
			}
			case 120:
				handleStringCommand(121, 0, Locale.getDefault().getLanguage());
				return 1;
			case 124:
			{
				CitrusGLSurfaceView.needStencil = bValue;
				return 1;
			}
			case 125:
				CitrusVideoPlayerActivity.setStopOnTouch(bValue);
				return 1;
			case 132:
				mActivity.closePDF();
				return 0;
			case 133: {
				mActivity.setPause(bValue);
				break;
			}
			case 138:
				if (intValue < 0) 
					intReturnValue = 0;
				else if ((mApp == null) || (mApp.dateTimeParams == null)) 
					intReturnValue = 0;
				else if (intValue >= mApp.dateTimeParams.length) 
					intReturnValue = 0;
				else
				{
					mApp.dateTimeParams[intValue] = null;
					mApp.pickerStrings[intValue] = null;
					CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_SHOW_DATETIME);
				}
				break;	
			case 139:
				mApp.dateTimeViews = new View[intValue];
				mApp.dateTimeParams = new long[intValue][];
				mApp.pickerStrings = new String[intValue][];
				break;	
			case 145: {
				SharedPreferences.Editor editor = CitrusAndroidApplication.i.getSharedPreferences("CitrusAndroidActivity", 0).edit();
				editor.remove(stringValue);
				editor.apply();
			}
			break;
			case 147:
				UpdateReminders(REMINDER_FLAGS_DELETE_ALL, null, null, CitrusAndroidActivity.i);
				break;
			case 151:
				mActivity.setCursorPos(intValue);
				return 0;
			case 152:
				return mActivity.getCursorPos();
			case 156:
				mActivity.clearKeyboard();
				return 1;
			case 157:
			{
				InputMethodManager inputMethodManager = (InputMethodManager) mApp.getSystemService("input_method");
				if (inputMethodManager == null)
					return -1;
				InputMethodSubtype subtype = inputMethodManager.getCurrentInputMethodSubtype();
				if (subtype == null)
					subtype = inputMethodManager.getLastInputMethodSubtype();
				if (subtype == null)
					return -2;
				String locale = subtype.getLocale();
				if (locale == null)
					return -3;
				if (locale.length() == 0)
					return -4;
				handleStringCommand(158, 0, locale);
				return 0;
			}
			case 161:
				mActivity.hidePhotoBehind();
				break;
			case 163:
				mActivity.snapPhotoBehind(bValue);
				break;
			case 165:
				mActivity.keepAwake(bValue);
				break;
			case 166: {
				return CitrusCamera.getNumberOfCameras();
			}
			case 167:
				return CitrusAndroidApplication.setGyroSensorEnabled(intValue);
			case 168:
				return CitrusAndroidApplication.setRotationSensorEnabled(intValue);
			case 169:
				try {
					if (stringValue.isEmpty()) {
						java.lang.Runtime.getRuntime().exec("logcat -c");
					} else {
						File file = new File(getRootPath(intValue), stringValue);
						file.delete();
						java.lang.Process log = java.lang.Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", file.getAbsolutePath()});
						log.waitFor();
					}
					return 1;
				} catch (Exception e) {
				}
				return 0;
			case 172:
				mActivity.seekTo(intValue);
				break;
			case 174:
				mActivity.cutKeyboard();
				return 1;
			case 175:
				mActivity.copyKeyboard();
				return 1;
			case 176:
				mActivity.pasteKeyboard();
				return 1;
			case 181:
			{
				Log.v("JavaCallbacks", "VOID_COMMAND_HTTP_CANCEL");
				if (currentWebPostTask == null)
				{
					Log.v("JavaCallbacks", "VOID_COMMAND_HTTP_CANCEL: localWebPostTask == null");
					return -1;
				}
				WebPostTask localWebPostTask = currentWebPostTask.get();
				if (localWebPostTask == null)
				{
					Log.v("JavaCallbacks", "VOID_COMMAND_HTTP_CANCEL: webPostTask == null");
					currentWebPostTask = null;
					return -1;
				}
				localWebPostTask.cancelHTTP();
				currentWebPostTask = null;
				HTTPResult(-6, null);
				return 0;
			}
			case 194:
			case 195:
			case 196:
			{
				return -4;
			}
			case 206:
				return mActivity.hideWebView();
			case 209:
			{
				CitrusAndroidActivity.webview_url_callback = bValue;
				break;
			}
			case 213: {
				CitrusAndroidActivity.webview_enabled = bValue;
				return 1;
			}
			case 216:
				return WebPostTask.response_code;
			case 218:
			{
				// charging state: 1 = charging, 0 = not charging, 2 = full
				IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
				int status = mApp.registerReceiver(null, filter).getIntExtra("status", -1);
				if (status == 2)
					return 1;
				if (status == 4 || status == 3)
					return 0;
				if (status == 5)
					return 2;
				return -1;
			}
			case 219:
			{
				// battery level in percent
				IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
				Intent batteryStatus = mApp.registerReceiver(null, filter);
				int status = batteryStatus.getIntExtra("status", -1);
				if (status == 1)
					return -1;
				if (status == 5)
					return 100;
				int level = batteryStatus.getIntExtra("level", -1);
				if (level < 1)
					return -1;
				int scale = batteryStatus.getIntExtra("scale", -1);
				if (scale < 1)
					return -1;
				return level * 100 / scale;
			}
			case 224: {
				CitrusAndroidActivity.mapview_enabled = bValue;
				return 1;
			}
			case 225:
			{
				if (CitrusAndroidActivity.webview != null) {
					CitrusAndroidActivity.webview.getHandler().post(new Runnable() {
						@Override
						public void run() {
							try {
								CitrusAndroidActivity.webview.goBack();
							} catch (Exception ignored) {
							}
						}
					});
				}
				break;
			}
			case 226:
			{
				if (CitrusAndroidActivity.webview != null) {
					CitrusAndroidActivity.webview.getHandler().post(new Runnable() {
						@Override
						public void run() {
							try {
								CitrusAndroidActivity.webview.goForward();
							} catch (Exception ignored) {
							}
						}
					});
				}
				break;
			}
			case 227:
			{
				if (CitrusAndroidActivity.webview != null) {
					CitrusAndroidActivity.webview.getHandler().post(new Runnable() {
						@Override
						public void run() {
							try {
								CitrusAndroidActivity.webview.stopLoading();
							} catch (Exception ignored) {
							}
						}
					});
				}
				break;
			}
			case 228:
			{
				try
				{
					if (CitrusAndroidActivity.webview != null) {
						CitrusAndroidActivity.webview.getHandler().post(new Runnable() {
							@Override
							public void run() {
								try {
									CitrusAndroidActivity.webview.reload();
								} catch (Exception ignored) {
								}
							}
						});
					}
				} catch (Exception ignored) {
				}
				break;
			}
			case 229:
			{
				return CitrusAdobeAEP.started() ? 1 : 0;
			}
			case 230:
				// 1 = installed from a store, 0 = debuggable build, -1 = otherwise
				if (mApp.getPackageManager().getInstallerPackageName(CitrusAndroidApplication.packageName) != null)
					return 1;
				if ((mApp.getApplicationInfo().flags & 2) != 0)
					return 0;
				return -1;
			case 232:
				CitrusAndroidApplication.enableShakeSensor();
				return 0;
			case 237:
				UpdateReminders(REMINDER_FLAGS_DELETE_ONE, Integer.toString(intValue), null, CitrusAndroidActivity.i);
				break;
			case 243:
			{
				return mActivity.testWebviewBack();
			}
			case 244:
			{
				return mActivity.testWebviewForward();
			}
			case 248:
			{
				Intent intent = new Intent();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
					intent.putExtra("android.provider.extra.APP_PACKAGE", mApp.getPackageName());
				} else {
					intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
					intent.putExtra("app_package", mApp.getPackageName());
					intent.putExtra("app_uid", mApp.getApplicationInfo().uid);
				}
				mActivity.startActivity(intent);
				return 0;
			}
			case 249:
			{
				final Context appContext = CitrusAndroidActivity.i;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					int result = askForPermissions(new byte[]{10}, 0);
					return (result == 1) ? 1 : intReturnValue;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					NotificationManager notifcationManager =
							(NotificationManager) appContext.getSystemService("notification");
					try
					{
						Class<?> notificationManagerClass = Class.forName(NotificationManager.class.getName());
						Method areNotificationsEnabledMethod = notificationManagerClass.getMethod("areNotificationsEnabled");
						Boolean result = (Boolean) areNotificationsEnabledMethod.invoke(notifcationManager);
						return result ? 1 : 0;
					} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException  | RuntimeException ignored) {}
					// on failure this falls through to the reminder count below
				}
				else
				{
					AppOpsManager appOpsManager = (AppOpsManager) appContext.getSystemService("appops");
					ApplicationInfo appInfo = appContext.getApplicationInfo();
					String pkg = appContext.getApplicationContext().getPackageName();
					int uid = appInfo.uid;
					try
					{
						String classNameAppOpsManager = AppOpsManager.class.getName();
						Class<?> clazz = Class.forName(classNameAppOpsManager);
						Method checkOpNoThrowMethod = clazz.getMethod("checkOpNoThrow", int.class, int.class, String.class);
						Field opPostNotificationValue = clazz.getDeclaredField("OP_POST_NOTIFICATION");
						int value = (Integer)opPostNotificationValue.get(Integer.class);
						Object result = checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg);
						return (((Integer)result).intValue() == 0) ? 1 : intReturnValue;
					} catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException  | RuntimeException ignored) {
						return 1;
					}
				}
			}
			case 250:
				if (iReminderCount < 0)
					UpdateReminders(0, null, null, CitrusAndroidActivity.i);
				return iReminderCount;
			case 261:
			case 263:
			case 264:
				return -1;
			case 268:
				if (mApp != null)
					intReturnValue = mApp.askForAllPermissions(intValue);
				return intReturnValue;
			case 270:
				return askForPermissions(stringValue, intValue);
			case 272:
			{
				try
				{
					return mApp.getApplicationContext().getApplicationInfo().targetSdkVersion;
				}
				catch (Exception ignored) {}
				return 0;
			}
			case 277:
			{
				try
				{
					Vibrator v = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
					if (v != null)
					{
						v.vibrate(intValue);
						return 0;
					}
				}
				catch (Exception ignored) {}
				return -1;
			}
			case 278:
			{
				if (intValue < 0)
					return 0;
				CitrusSoundObject sound = sounds[intValue];
				if (sound == null)
					return 0;
				return sound.GetDuration();
			}
			case 279:
			{
				if (intValue == 0)
					return 0;
				if ((intValue < 0) && (intValue >= oggOffset))
				{
					CitrusSoundObject sound = sounds[intValue - oggOffset];
					if (sound == null)
						return 0;
					return sound.GetPos();
				}
				return 0;
			}
			case 281:
			{
				try
				{
					File f = new File(getRootPath(intValue) + stringValue);
					if (f.exists())
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						{
							try
							{
								Object result = Files.getAttribute(f.toPath(), "basic:creationTime");
								if ((result != null) && (result instanceof FileTime))
								{
									long unix = ((FileTime) result).toInstant().getEpochSecond();
									if (unix > 0)
										return (int) unix;
								}
							} catch (Exception ignored) {}
						}
						return (int)(f.lastModified() / 1000);
					}
				} catch (Exception e) {}
				return 0;
			}
			case 283: {
				CitrusAndroidActivity.pdfLinkCallback = bValue;
				break;
			}
			case 286:
				return CitrusGoogleSignIn.Login();
			case 287:
				return CitrusGoogleSignIn.Start(mActivity, stringValue);
			case 288:
				return CitrusGoogleSignIn.Logout();
			case 292:
				mActivity.GetUserVideo("1".equals(stringValue), intValue);
				return 1;
			case 294:
			{
				try
				{
					Intent launchIntent = new Intent(Intent.ACTION_VIEW);
					launchIntent.setData(Uri.parse(stringValue));
					if (mApp.getPackageManager().queryIntentActivities(launchIntent, 0).size() > 0)
						return 1;
				}
				catch (Exception ignored) {}
				return 0;
			}
			case 295:
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
					return 0;
				final int mode = mApp.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				switch (mode)
				{
					case Configuration.UI_MODE_NIGHT_NO:
						return 1;
					case Configuration.UI_MODE_NIGHT_YES:
						return -1;
					default:
						break;
				}
				return 0;
			}
			case 297:
			{
				if (intValue < 0)
					return 0;
				try
				{
					CitrusSoundObject sound = sounds[intValue];
					if (sound == null)
						return 0;
					return sound.TestPaused();
				}
				catch (Exception e)
				{
					return 0;
				}
			}
			case 298:
			{
				CitrusSoundObject sound = sounds[intValue];
				if (sound == null)
					return 0;
				return sound.GetPos();
			}
			case 307:
			{
				// size of an asset, a content uri or a file
				InputStream stream = null;
				try
				{
					if ((intValue == 1) || (intValue == 2))
					{
						stream = getInputStream(stringValue);
					}
					else
					{
						if (!stringValue.startsWith("content://"))
						{
							File file = new File(getRootPath(intValue) + stringValue);
							if (!file.exists())
								return 0;
							return (int) file.length();
						}
						stream = mApp.getContentResolver().openInputStream(Uri.parse(stringValue));
					}
					if (stream == null)
						return 0;
					return stream.available();
				}
				catch (Exception e)
				{
					return 0;
				}
				finally
				{
					if (stream != null)
					{
						try
						{
							stream.close();
						} catch (Exception ignored) {}
					}
				}
			}
			case 310:
				return (int)(CitrusCamera.getFocalLength(intValue) * 1024.0f);
			case 356: {
				return mActivity.getPDFpageCount();
			}
			case 382:
			{
				return mActivity.getWebviewHeight();
			}
			case 383:
			{
				try
				{
					Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					mActivity.startActivity(intent);
					return 1;
				}
				catch (Exception e)
				{
					return -1;
				}
			}
			case 384:
			{
				Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.fromParts("package", mApp.getPackageName(), null));
				mActivity.startActivity(intent);
			}
			return 1;
			case 385:
				return availablePermissions(stringValue, intValue);
			case 386:
			{
				try
				{
					ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService("clipboard");
					if (clipboard != null)
					{
						clipboard.setPrimaryClip(ClipData.newPlainText("text label", stringValue != null ? stringValue : ""));
						return 0;
					}
				}
				catch (Exception ignored) {}
				return -1;
			}
			case 387:
			{
				try
				{
					if (bValue)
					{
						return mActivity.getPackageManager().hasSystemFeature("android.hardware.telephony") ? 1 : 0;
					}
					else
					{
						Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + stringValue));
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
							sendIntent.setDataAndType(sendIntent.getData(), "vnd.android-dir/mms-sms");
						mActivity.startActivity(sendIntent);
						return 1;
					}
				} catch (ActivityNotFoundException anfe) {
					Log.e("JavaCallbacks", anfe.getMessage());
				}
				return 0;
			}
			case 388:
				UnloadSound(intValue);
				return 1;
			case 389:
				StopSound(intValue);
				return 1;
			case 394:
			{
				spawnThread(intValue);
			}
			break;
			case 396:
				showWebview(stringValue);
				break;
			case 397: {
				return testFile(stringValue, intValue);
			}
			case 401: {
				screenshotName = new String(stringValue);
				CitrusAndroidActivity.takeScreenshot();
				break;
			}
			default:
				return intReturnValue;
		}

		return intReturnValue;
	}

       public static int askForPermissions(java.lang.String permissions, int context) {
	        return askForPermissions(permissions.getBytes(), context);
	}
       static String permissionToString(int c) {
	       // Codes 10 to 14 give null below the API level where that permission exists, so callers
	       // treat them as unknown.
	       if (c == 0 || c > 15) return null;
	        
	        switch (c) {
	        default:
	        	return null;
	        	
	        case 1:
    			return Manifest.permission.CAMERA;
    		case 2:
    			return Manifest.permission.READ_EXTERNAL_STORAGE;
	        case 3:
    			return Manifest.permission.WRITE_EXTERNAL_STORAGE;
	        case 4:
	        	return Manifest.permission.ACCESS_FINE_LOCATION;
	        case 5:
	        	return Manifest.permission.ACCESS_COARSE_LOCATION;
	        case 6:
	        	return Manifest.permission.RECORD_AUDIO;
	        case 7:
	        	return Manifest.permission.CALL_PHONE;
	        case 8:
	        	return Manifest.permission.READ_PHONE_STATE;
	        case 9:
	        	return Manifest.permission.BODY_SENSORS;
	        case 15:
	        	return Manifest.permission.READ_CONTACTS;
	        	
	        case 10:
	        	if (android.os.Build.VERSION.SDK_INT >= 33)
	        		return Manifest.permission.POST_NOTIFICATIONS;
	        	return null;
	        case 11: // Bluetooth permissions
	        	if (android.os.Build.VERSION.SDK_INT >= 31)
	        		return Manifest.permission.BLUETOOTH_SCAN;
	        	return null;
	        case 12:
	        	if (android.os.Build.VERSION.SDK_INT >= 31)
	        		return Manifest.permission.BLUETOOTH_CONNECT;
	        	return null;
	        case 13:
	        	if (android.os.Build.VERSION.SDK_INT >= 31)
	        		return Manifest.permission.BLUETOOTH_ADVERTISE;
	        	return null;
	        case 14:
	        	if (android.os.Build.VERSION.SDK_INT >= 29)
	        		return Manifest.permission.ACCESS_BACKGROUND_LOCATION;
	        	return null;
	        }
	    }

	    /**
	     * Each byte is a permission code for permissionToString, and codes of 0 or below are
	     * skipped. Below API 23 permissions are granted at install, so 1 is returned. Results: 1
	     * granted, 2 all missing ones denied, 3 a rationale should be shown, 4 some missing and
	     * some granted or unknown.
	     */
	    public static int askForPermissions(byte[] permission, int context) {
	    	if (android.os.Build.VERSION.SDK_INT >= 23) {
	    		ArrayList<String> permits = null;
	    		boolean askAgain = context > 0;
	    		boolean shouldAsk = false;
	    		boolean didDeny = false;
	    		boolean someGranted = false;
	    		for (byte p : permission) {
	    			if (p > 0) {
		    			String s = permissionToString(p);
		    			// Codes unknown on this SDK level count like granted ones.
		    			if (s == null || ContextCompat.checkSelfPermission(mApp, s) == PackageManager.PERMISSION_GRANTED) {
		    				someGranted = true;
		    				continue;
		    			}
		    			
		    			// A positive context requests all missing permissions in one dialog with
		    			// request code 1. The answer arrives later, so this call still returns 2
		    			// or 4.
		    			if (askAgain) {
		    				if (permits == null) {
		    					permits = new ArrayList<String>();
		    				}
		    				permits.add(s);
		    			}
		    			else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, s)) {
		    				shouldAsk = true;
		    			}
		    			didDeny = true;
	    			}
	    		}
	    		
	    		if (permits != null && mActivity != null) {
	    			ActivityCompat.requestPermissions(mActivity, permits.toArray(new String[permits.size()]), 1);
	    		}
	    		
	    		if (shouldAsk) {
	    			return PERMISSION_STATUS_REFUSED; // explain, again!
	    		}
	    		if (didDeny) {
	    			return (someGranted) ?  PERMISSION_STATUS_MIXED //denied for some, not all
	    					: PERMISSION_STATUS_NO; // denied
	    		}
	    	}
	        return PERMISSION_STATUS_GRANTED; // granted
	    }
		
	    /**
	     * Returns a bitmask: 1 some code is declared in the manifest, 2 some is not, 4 some code
	     * is unknown on this SDK, 8 no permissions are declared or the package lookup failed. On
	     * API 30, codes {1, 10} with CAMERA declared give 1 | 4 = 5.
	     */
	    private static int availablePermissions(byte[] p, int w){
	        int resPermit = 0;
	        try {
	            final String[] requestedPermissions = 
	            		mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
	            if (requestedPermissions == null) {
	            	return 8;
	            }
	            
	            List<String> aOurPermissionsToTest = Arrays.asList(requestedPermissions);
	            for (byte pp : p) {
	            	if (pp > 0) {
	            		String s = permissionToString(pp);
	            		if (s == null) {
	        				resPermit |= 4;
	            			continue;
	            		}
	            		if (aOurPermissionsToTest.contains(s))
	            			resPermit |= 1;
	            		else
	            			resPermit |= 2;
	            	}
	            }
	            
	            return resPermit;
	        } catch (Exception e) {

	        }
	        return 8 | resPermit;
	    }
	    
	    private static int availablePermissions(java.lang.String permissions, int context) {
	        return availablePermissions(permissions.getBytes(), context);
	    }
       public static int stopAnalytics() { 
        	CitrusAdobeAEP.stop();
        	return 0; 
        }
        /**
         * Falls back to "ERROR" if the lookup fails and "NULL" if there is no version name. Unlike
         * the command payloads, no NUL is appended.
         */
        public static byte[] GetVersion() {
    		String versionName = "ERROR";
    		try {
    			versionName = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),0).versionName;
    			if (versionName == null) versionName = "NULL";
    			Log.v("TAG", "version="+versionName);
             	
    		} catch (Exception e) {
    			
    		}
    		
            return versionName.getBytes();
        }
        /**
         * A negative tout asks for a direct probe of web with a timeout of -tout ms, e.g. -3000
         * waits up to 3000 ms. Otherwise the active network is checked first.
         */
        public static int TestConnection(java.lang.String web, int tout) {
            if (tout < 0) {
            	Socket sock = new Socket();
                int res = -1;
            	try {
                    int iport = -1;
                    // "[::1]:8080" splits on ']' into host "::1" and port 8080, and "host:443"
                    // splits on ':' into port 443. A bare host, or a port that does not parse,
                    // falls back to 80.
                    String[] parts = null;
                    if (web.contains("]")) 
                    	parts = web.split("]");
                    else if (web.contains(":"))
                    	parts = web.split(":");
                    if (parts != null) {
                    	web = parts[0].replace("[", "");
                    	try {
                    		iport = Integer.parseInt(parts[1].replace(":", ""));
                    	} catch (Exception ie) {
                    		
                    	}
                    }
                    if (iport <= 0) iport = 80;
                    
                    SocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(web), iport);
                    // When a Wi-Fi network is forced, the probe socket is bound to it so the test
                    // runs over that network.
                    if (WebPostTask.forceWiFiNetwork != null) {
                    	WebPostTask.forceWiFiNetwork.bindSocket(sock);
                    }
                    sock.connect(sockaddr, -tout);
                    res = 1;
            	} catch (Exception e) {
            		
            	}
            	
            	try {sock.close(); } catch (Exception e){};
            	
            	// A failed TCP connect falls back to InetAddress.isReachable within the same
            	// timeout; the result is 1 or -1 only.
            	if (res < 0) try {
	            	InetAddress myAddr = InetAddress.getByName(web);
	            	res = (myAddr.isReachable(-tout)) ? 1 : -1;
	            	
            	} catch(Exception e) {
            		res = -1;
            	}
            	return res;
            }
            ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
            	return -1;
            	NetworkInfo netInfo = cm.getActiveNetworkInfo();
            	if (netInfo == null) {
            		return -1;
            	}
            	if (!netInfo.isConnectedOrConnecting())           
            		return -1;
            	switch (netInfo.getType()) {
            	case ConnectivityManager.TYPE_MOBILE:
            	case ConnectivityManager.TYPE_DUMMY:
            	case ConnectivityManager.TYPE_MOBILE_MMS:
            	case ConnectivityManager.TYPE_MOBILE_SUPL:
            	case ConnectivityManager.TYPE_MOBILE_DUN:
            	case ConnectivityManager.TYPE_MOBILE_HIPRI:
            		// Any mobile connection returns 0 without probing web.
            		return 0;
            	}
            if (web != null && !web.isEmpty()) {
            
                Socket sock = new Socket();
                try{
                    SocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(web), 80);
                    // A connect timeout of 0 would wait indefinitely, so 0 becomes 500 ms.
                    sock.connect(sockaddr, (tout == 0) ? 500 : tout);
                    try{sock.close();} catch(Exception e){ };
                    return 1;
                }catch(Exception e) {
                    try{sock.close();} catch(Exception r){ };
                    return -1;
                }
            }
            return 1;
        }
        
        private static int handleStringCommand(int cmd, int w, java.lang.String p) {
            if (p != null)
            	return handleStringsCommand(cmd,  w,   new String[]{p});
            else
            	return handleStringsCommand(cmd,  w,   (String[])null);
        }
        public static int FacebookCallback(int cmd, boolean worked, java.lang.String p) {
        	// Success maps to command 27 and failure to 28, and the caller's cmd travels as the
        	// second argument.
        	return handleStringCommand((worked) ? 27 : 28, cmd, p);
        }
        
        public static void GoogleSignInResult(int status, java.lang.String[] account) {
        	handleStringsCommand(NATIVE_COMMAND_GOOGLESIGNIN, status, account);
        }

        /**
         * Strings become NUL-terminated bytes and byte arrays pass as they are. Null or other
         * entries stay null, so positions keep their index. A null or empty array reaches native
         * code as null.
         */
        private static int handleStringsCommand(int cmd, int w, Object[] o) {
        	Object[] p = null;
        	if (o != null && o.length > 0) {
        		p = new Object[o.length];
        		for (int i = 0; i < o.length; i++) {
        			Object oo = o[i];
        			if (oo == null) 
        				continue;
        			else if (oo instanceof String)
        				p[i] = ((String)oo + '\0').getBytes();
        			else if (oo instanceof byte[])
        				p[i] = (byte[])oo;
        			
        		}
        	}
        	return instance.nativeHandleStringsCommand(cmd, w, p);
        }
        
        /**
         * An empty array is sent as null, the same as no data.
         */
        public static int handleBytesCommand(int cmd, int w, byte[]p) {
        	Object[] pp = null;
        	if (p != null && p.length > 0) {
        		pp = new Object[] {p};
        	}
        	return instance.nativeHandleStringsCommand(cmd, w, pp);
        }
        
        public static void HTTPResult(int context, byte[] p) {
        	handleBytesCommand(117, context, p);
        }
        public static void HTTPType(java.lang.String p) {
        	// A terminating NUL is added here because handleBytesCommand sends bytes unchanged.
        	if (p == null) return;
        	handleBytesCommand(184, 0, (p + '\0').getBytes());
        }
        public static void HTTPAuth(java.lang.String p) {
        	if (p == null) return;
        	handleBytesCommand(256, 0, (p + '\0').getBytes());
        }
        public static void HTTPCookie(java.lang.String p) {
        	if (p == null) return;
        	handleBytesCommand(246, 0, (p + '\0').getBytes());
        }
        public static void HTTPHeaders(java.lang.String[] h) {
        	handleStringsCommand(328, 0, h); 	
        }
        /**
         * Elements go to native code unconverted; strings here are not NUL-terminated as in
         * handleStringsCommand.
         */
        public static void HTTPResultProgressive(Object[] p, int context) {
        	instance.nativeHandleStringsCommand(182, context, p);
        }
        public static void HTTPRequestProgressive(int context, Object[] p) {
        	instance.nativeHandleStringsCommand(290, context, p);
        }
        
        public static void  FacebookLocationResult(java.lang.String id, java.lang.String puid, double lati, double longi) {
        	
        	handleStringsCommand(29, 0, new String[]{id,puid,Double.toString(lati),Double.toString(longi)});
        }
        
        public static void  FacebookLocationError(int context) {
        	handleStringsCommand(29, context, (String[])null);
        }
        public static void   FacebookFriendListResult(java.lang.String[] p) {
        	
        	handleStringsCommand(31, 0, p);
        }
        public static void twitterResult(int context, java.lang.String p) {
        	handleStringCommand(32, context, p);
        }
        public static void twitterSearchResult(int context, java.lang.String p) {
        	handleStringCommand(37, context, p);
        }
        public static void twitterLoginResult(int p) {
        	instance.nativeHandleCommand(59, p);   	
        }
        public static void twitterName(java.lang.String p) {
        	handleStringCommand(61,0,p);
        }
        
        public static void twitterLocationEnabled(boolean enabled) {
        	instance.nativeHandleCommand(108, (enabled) ? 1 : 0);
        }
        
        public static void twitterLimit(java.lang.String p) {
        	handleStringCommand(88,0,p);  	
        }
        public static void twitterCredentials(java.lang.String p) {
        	handleStringCommand(122,0,p);   	
        }
        public static void FacebookName(java.lang.String p) {
        	handleStringCommand(62,0,p);
        }
        public static void FacebookAccessToken(java.lang.String p) {
        	if (p != null)
        		handleStringCommand(289,0,p);
        }
        
        public static void soundRecorderResult(int duration) {
        	// The recorder reference is dropped before the result is reported.
        	soundRecorder = null;
        	instance.nativeHandleCommand(39, duration);
        }
        public static void downloadSize(int size) {
        	instance.nativeHandleCommand(64,size);
        }
        public static void downloadProgress(int size) {
        	instance.nativeHandleCommand(43,size);
        }
        public static void downloadFinished(int success_bytes) {   	
        	instance.nativeHandleCommand(44,success_bytes);
        }
        public static void mapButtonPressed(int context) {
        	instance.nativeHandleCommand(58,context);
        }
        public static void mapThumbnailPressed(int context) {
        	instance.nativeHandleCommand(111,context);
        }
        public static void mapIconMoved(int context, float x, float y) {
        	handleStringsCommand(67,context,new java.lang.String[]{Float.toString(x),Float.toString(y)});
        }
        public static void loginTimeout(int callbackIndex) {
        	instance.nativeHandleCommand(60, callbackIndex);
        }
        protected static void PurchaseResult(java.lang.String[] status, int context) {
        	handleStringsCommand(80, context, status);   	
        }
        protected static void PurchaseVerifyResult(java.lang.String[] status, int context) {
        	handleStringsCommand(319, context, status); 
        }
        protected static void PurchaseRestoreResult(java.lang.String[] status, int context) {
        	handleStringsCommand(320, context, status); 
        }
        public static void PushNotificationIDResult(java.lang.String returned) {
        	handleStringCommand(177, 0, returned);  	
        }
        public static void PushNotificationGot(int callbackindex) {
        	nativeHandleCommand(178, callbackindex, 0);  	
        }
        public static void PushNotificationGot(int callbackindex, java.lang.String content) {
        	handleStringCommand(178, callbackindex, content);  	
        }
        public static void intentURL(java.lang.String result, java.lang.String type, java.lang.String content, long context) {
        	if (result.startsWith("file://")) result = result.substring(7);
        	handleStringsCommand(155,(int)context, new java.lang.String[] {result, content, type});
        }
        public static void intentType(java.lang.String type, int context) {
        	handleStringCommand(192,context,type);
        }
        public static void webViewLoading(int web) {
        	instance.nativeHandleCommand(207, web);
        }
        public static void  ar_UV_Changed(float[] uv) {
        	// uv must hold at least 8 values; any further ones are ignored.
        	int len = 8;
        	java.lang.String[] iuv = new java.lang.String[len];
        	for (int i = 0; i < len; i++) {
        		iuv[i] = String.valueOf(uv[i]);
        	}
        	handleStringsCommand(265, 0, iuv);
        }
        protected static void WifiConnectionResult(int success) {
        	instance.nativeHandleCommand(275, success); 
        }
        protected static void IPScanResult(java.lang.String ip, int context) {
        	handleStringCommand(335, context, ip); 
        }
        protected static void MQTTScanResult(byte[] p, int id, java.lang.String topic) {
        	handleStringsCommand(338, id, new Object[] {p, topic});
        }
        protected static void PDFSearchResult(Object[] p, int id) {
        	handleStringsCommand(347, id, p);
        }
        protected static void keyboardHeight(int height) {
        	instance.nativeHandleCommand(349, height); 
        }
        
        
        /**
         * Result is in metres.
         */
        public static float   LOCATION_DistanceBetween(float la1, float lo1, float la2, float lo2) {
        	final float[] dist = new float[1];
        	android.location.Location.distanceBetween(la1, lo1, la2, lo2, dist);
            return dist[0];
        }
        private static int   getScreenSizeMM(Context mainActivity) {
            if (mainActivity == null) return -1;
        	WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
        	if (wm == null) return -1;
        	DisplayMetrics metrics = new DisplayMetrics();
        	wm.getDefaultDisplay().getMetrics(metrics);
        	float width  = metrics.widthPixels / metrics.xdpi;
        	float height = metrics.heightPixels / metrics.ydpi;
        	// Width and height are in inches, so the diagonal times 25.4 gives mm, and 0.4 rounds.
        	// For 1080x2340 px at 420 dpi the diagonal is about 6.14 in, 155.86 mm, and the result
        	// is 156.
        	return (int)(0.4f + 254f * 0.1f * Math.hypot( (double)width, (double)height));
        }

        @Override
        public void onTimeChanged(TimePicker picker, int hour, int minute) {
        	handleStringsCommand(142, picker.getId(), new java.lang.String[] {Integer.toString(hour), Integer.toString(minute)});
        }

        @Override
        public void onDateChanged(DatePicker picker, int year, int month, int day) {
        	// the picker's month is zero-based
        	handleStringsCommand(141, picker.getId(), new java.lang.String[] {Integer.toString(year), Integer.toString(month + 1), Integer.toString(day)});
        }

        public void dateTimeSize(int id, int width, int height) {
        	// Non-positive sizes are not reported.
        	if (width <= 0) return;
        	if (height <= 0) return;
        	handleStringsCommand(143, id, new java.lang.String[] {Integer.toString(width), Integer.toString(height)});
        }
        
        public static void onPickerAction(int context, int action) {
        	handleStringCommand(154, context, Integer.toString(action));
        }
        
        public static boolean testUrlLoad(java.lang.String url) {
        	// Any non-zero answer from native code counts as true.
        	return handleStringCommand(210, 0, url) != 0;
        }

        public static boolean testPdfLoad(java.lang.String url, boolean isFile) {
            return handleStringCommand(284, isFile ? 1 : 0, url) != 0;
        }

        protected static void pdfAnnotationSelected(int id) {
            instance.nativeHandleCommand(361, id);
        }
        
        public void onReceive(Context context, Intent aIntent) {
        	// A broadcast is handled as not in-app and with no activity.
        	onReceive(context, aIntent, false, null);
        }
        public void onReceive(Context context, Intent aIntent, boolean inApp, Activity activity) {
        	Log.v("JavaCallbacks","onReceive REMINDER");
    	    String reminderData = aIntent.getStringExtra("uri");
    	    // No reminder data: restart all reminders
    	    if (reminderData == null) {
    	    	Log.v("JavaCallbacks","REMINDER_FLAGS_START_ALL");
    	    	UpdateReminders(REMINDER_FLAGS_START_ALL, null,null, context);
    	        return;
    	    }
       		// The reminder is one '/'-separated string. Fields 0 (id and callback index), 6
       		// (icon), 7 (flags) and 8 (priority) must parse as integers. Fields 1 (sound), 2
       		// (title), 3 (text) and 15 (channel) are percent-encoded so they can hold '/'.
       		String[] uri = reminderData.split("/", -1); // keeps an empty field 15
       		if (uri.length < 16) return;
       		uri[2] = Uri.decode(uri[2]);
       		uri[3] = Uri.decode(uri[3]);
       		int icon2Draw = Integer.valueOf(uri[6]);
       		Intent appIntent = new Intent(context, CitrusAndroidActivity.class);
            appIntent.putExtra(CitrusAndroidApplication.packageName+".callbackindex", uri[0]);
	        
            //Prepare the phone to turn on the screen
            int labelPriority = Integer.valueOf(uri[8]);
            if (labelPriority > 0) {
	            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "JavaCallbacks");
	            // The timeout releases the wake lock on its own after 60 seconds; nothing here
	            // releases it earlier.
	            wakeLock.acquire(60000);
            }
            AlertDialog.Builder builder = null;
            String channel_id = Uri.decode(uri[15]);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
	            
	            // Maps the priority range -2..2 onto channel importance 1..5 and clamps anything
	            // outside it; for example -2 gives 1, 0 gives 3 and 2 gives 5.
	            int importance = (labelPriority+3 < 1) ? 1 : (labelPriority+3 > 5 ? 5 : labelPriority+3);
	            // Once a channel with this id exists, later createNotificationChannel calls do not
	            // change its importance or sound, so the first reminder on a channel fixes them.
	            NotificationChannel channel = new NotificationChannel(channel_id, channel_id, importance);
	            channel.setDescription(channel_id);
	            if (uri[1].length() > 0) {
	                AudioAttributes audioAttributes = new AudioAttributes.Builder()
	                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
	                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
	                        .build();


                    channel.setSound(Uri.parse(Uri.decode(uri[1])), audioAttributes);
	                
	            }
	            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
	            notificationManager.createNotificationChannel(channel);
	            
	            labelPriority = (labelPriority > Notification.PRIORITY_MAX) ? Notification.PRIORITY_MAX : labelPriority;
	            
	            // From here on labelPriority is at most Notification.PRIORITY_MAX (2) and inApp is
	            // false, so on API 26 and later the notification branch below is always taken and
	            // the dialog is never built.
	            inApp = false;
            }
            if (!inApp && labelPriority <= 2) {
            	// Each PendingIntent gets a fresh request code because intents that differ only in
            	// extras compare equal, so a shared code would let a later reminder reuse an
            	// earlier PendingIntent.
            	PendingIntent pendingIntent = PendingIntent.getActivity(context, iReminderUniqueID++, appIntent, JavaCallbacks.immutable(0));
                // Build notification
                
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
	            mBuilder.setContentTitle(uri[2]);
	            mBuilder.setContentText(uri[3]);
	            mBuilder.setChannelId(channel_id);
	            mBuilder.setSmallIcon( icon2Draw );
	            mBuilder.setPriority(labelPriority);
	            
	            if (uri[1].length() > 0) {
	            	// generate the uri:
	                mBuilder.setSound(Uri.parse(Uri.decode(uri[1])));
	            }
	            else if (!"0".equals(uri[4])) {
	                mBuilder.setDefaults(Notification.DEFAULT_SOUND);                    
	            }
	            mBuilder.setAutoCancel(true);
	            mBuilder.setContentIntent(pendingIntent);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	            // The id comes from field 0, so a later reminder with the same id replaces the one
	            // shown.
	            notificationManager.notify(Integer.valueOf(uri[0]), mBuilder.build());
            }
            else {
            	builder = new AlertDialog.Builder(context);
                builder.setTitle(uri[2]);
                builder.setMessage(uri[3]);
                builder.setIcon(icon2Draw);
                
                builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface d, int which) {
            			d.cancel();
                		context.startActivity(appIntent);	            			
            		}
            	});
                builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                        activity.finish();
                    }
                });
                // The dialog is only created here, not shown.
                reminderDialog = builder.create();	
            	
            }
           
            
            
        	String eventKey = uri[5];
        	
        	int iFlags = Integer.valueOf(uri[7]);
	        // Flags 4 and 5 pass the whole reminder string back, flag 0 passes only its id, and
	        // any other value leaves the reminders unchanged.
	        switch (iFlags) {
	        case 4:
	        case 5:
	        	UpdateReminders(REMINDER_FLAGS_REPEAT_ONE, uri[0], reminderData, context);
	        	break;
	        	
	        case 0:
	    		UpdateReminders(REMINDER_FLAGS_DELETE_ONE, uri[0],null, context);
	        	break;
	        }
        }

		public static int facebookGetPlace(float lati, float longi, int radius, int context) {
			return 4;
		}
	public native void nativeResize(int width, int height);
	public native void nativeResize2(int a1, int a2, int scale);
	public native void nativeSetKeyboardText(byte[] text,int reason, int keyboardId);
	public native void nativeDone();
	public native void nativeSetTilt(float[] data,int keys);
	public native int nativeRender();
	public native void nativePause();
	public native void nativeButton(int option);
	public native void nativeDialogButton(int option);
	public native void nativeUserImage(int id, int width, int height);
	public native void nativeInit(byte[] files);
	public native int nativeTouch(int x, int y, int event, int id, int point);
	private native void nativeSetLocation2(float accuracy, float speed, float altitude, float longitude, float latitude);
	public native void nativeSpawnThread(int data);
	private native int nativeHandleCommand(int command, int data);
	private native int nativeHandleStringsCommand(int command, int data, Object[] result);
	public static native int nativeARGetImageAndroid(java.nio.ByteBuffer y, int y_sz, int y_s, java.nio.ByteBuffer u, int u_sz, int u_s, java.nio.ByteBuffer v, int v_sz, int v_s, int croppedWidth, int croppedHeight, int depth, int transpose, int yuvType);
	/** Stub; always returns 0. */
	public static int showMap(int mode){
		return 0;
	}
	/** Stub; always returns 0. */
	public static int mapAddPathPoint(float lat,float lng, int mode, int color, float zoom){
		return 0;
	}
	/** Stub; always returns 0. */
	public static int mapAddIcon(float lat, float lng,  String title, float anchorX, float anchorY,String subtitle, String filename, int res, int mode, int opt, int resolution) {
	    return 0;
	}

	public static int twitterStart(String share, String dir, String img){
		return -4;
	}
public static class ReminderDialogFragment extends DialogFragment{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Lets the reminder appear over the lock screen and wake the screen.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    return reminderDialog;
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Finishes the host activity so that it does not stay open after the dialog closes.
		getActivity().finish();
	}
}
/**
 * PBKDF2 key derivation using the given HMAC algorithm.
 *
 */
private static class PBKDF {
	public static byte[] pbkdf2(String name, byte[] secret,byte[] seed, int iterations, int keySize) throws GeneralSecurityException{
		Mac mac = Mac.getInstance(name);
		mac.init(new SecretKeySpec(secret, name));
		byte[] key = new byte[keySize];
		pbkdf2(mac,seed,iterations,key,keySize);
		return key;
	}
	/**
	 * Computes PBKDF2: each output block is U1 = HMAC(salt followed by the block number), Ui =
	 * HMAC of the previous U, and the block is the XOR of all U values.
	 */
	public static void pbkdf2(Mac mac, byte[] salt, int iterations, byte[] out, int keySize) throws GeneralSecurityException{
		int hashLen = mac.getMacLength();
		// PBKDF2 allows at most 2^32 - 1 blocks of hashLen bytes.
		if ((double) keySize > ((Math.pow(2.0, 32) - 1.0) * (double) hashLen)) {
            throw new GeneralSecurityException("Requested key length too long");
        }
		byte[] U = new byte[hashLen];
        byte[] T = new byte[hashLen];
        byte[] saltBlock = new byte[salt.length + 4];

        // Example: keySize 40 with a 32-byte MAC gives 2 blocks, and only the first 8 bytes of the
        // last block are copied.
        int numBlocks = (int) Math.ceil((double) keySize / (double) hashLen);
        int outPtr = 0;
        int numBytesToCopy = keySize - (numBlocks - 1) * hashLen;
        System.arraycopy(salt, 0, saltBlock, 0, salt.length);

        for (int blockNum = 1; blockNum <= numBlocks; blockNum++) {
            // The block number is appended to the salt as a 4-byte big-endian integer and starts
            // at 1.
            saltBlock[saltBlock.length - 4] = (byte) ((blockNum >> 24) & 0xFF);
            saltBlock[saltBlock.length - 3] = (byte) ((blockNum >> 16) & 0xFF);
            saltBlock[saltBlock.length - 2] = (byte) ((blockNum >> 8) & 0xFF);
            saltBlock[saltBlock.length - 1] = (byte) ((blockNum >> 0) & 0xFF);

            mac.update(saltBlock);
            // doFinal resets the MAC, so the next update starts a new HMAC with the same key.
            mac.doFinal(U, 0);
            System.arraycopy(U, 0, T, 0, hashLen);

            // With iterations of 1 or less, each block is just U1.
            for (int rounds = 1; rounds < iterations; rounds++) {
                mac.update(U);
                mac.doFinal(U, 0);

                for (int i = 0; i < hashLen; i++) {
                    T[i] ^= U[i];
                }
            }
            System.arraycopy(T, 0, out, outPtr, (blockNum == numBlocks ? numBytesToCopy : hashLen));

            outPtr += (blockNum == numBlocks ? numBytesToCopy : hashLen);
        }
	}
}
protected static class TinyJson{
	private StringBuilder json = new StringBuilder("{");
	private boolean first = true;
	private void start(){
		if(first){
			first = false;
		}else json.append(",");
	}
	public void addString(String field, String value){
		// Null values leave the field out entirely. The value is written as-is, so it must not
		// contain quotes or backslashes.
		if(value == null) return;
		start();
		json.append("\"").append(field).append("\":\"").append(value).append("\"");
	}
    private void appendSafe(String string) {
        // Backslashes are escaped first so that backslashes added by the later replacements are
        // not doubled.
        string = string.replace("\\", "\\\\");
        string = string.replace("\n", "\\n");
        string = string.replace("\t", "\\t");
        string = string.replace("\"", "\\\"");
        json.append(string);
    }
	public void addStringSafe(String field, String value){
		if(value == null) return;
		start();
		json.append("\"");
		appendSafe(field);
		json.append("\":\"");
		appendSafe(value);
		json.append("\"");
	}
	public void addArray(String field, String value){
		if(value == null) return;
		start();
		// The value must already be JSON text, such as an array from TinyJsonArray.
		json.append("\"").append(field).append("\":").append(value);
	}
	public void addVideoData(String name, int what){
		// mVideoRetriever must be set before this is called. A null metadata value adds no field.
		addStringSafe(name,mVideoRetriever.extractMetadata(what));
	}
	public void addInt(String field, int value){
		start();
		json.append("\"").append(field).append("\":").append(value);
	}
	public void addFloat(String field, float value){
		start();
		json.append("\"").append(field).append("\":").append(value);
	}
	public String result(){
		// An object with no fields gives null rather than "{}".
		if(first) return null;
		json.append("}");
		return json.toString();
	}
}
protected static class TinyJsonArray{
	private StringBuilder json = new StringBuilder("[");
	private boolean first = true;
	private void start(){
		if(first){
			first = false;
		}else json.append(",");
	}
	public void addObject(String object){
		if(object == null) return;
		start();
		json.append(object);
	}
	public String result(){
		// An empty array gives null rather than "[]".
		if(first) return null;
		json.append("]");
		return json.toString();
	}
}
/**
 * Returns the smallest power of two that is at least size, never less than 8. For example, 100
 * gives 128 and 0 gives 8.
 */
protected static int fixTextureSize(int size) {
    int newSize = 8;
    while (newSize < size) {
        newSize <<= 1;
    }
    return newSize;
}
}
