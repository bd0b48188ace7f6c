package com.galbetra.androidengine;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.io.FileFilter;
import java.security.SecureRandom;
import java.util.ArrayList;

public class JavaCallbacks extends BroadcastReceiver implements SoundPool.OnLoadCompleteListener, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener, FileFilter
{
    private static final String TAG = "JavaCallbacks";

    public static JavaCallbacks instance = null;
	private static CitrusAndroidApplication mApp = null;
	private static CitrusAndroidActivity mActivity = null;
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
	public static int[] aiResizedImage = null;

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
	private static CitrusSoundObject[] sounds = null;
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


    private static long iDeleteTime = 0;

	static private String[] _paths = new String[10];

	private static final byte IMAGE_ENCRYPTED_HEADER[] = {(byte) 0xC5, 0x45, 0x49, 0x0F};
	private static final byte IV_ENCRYPTED_HEADER[] = {0x49, 0x56, 0x49, 0x56};
	private static final int IMAGE_ENCRYPTED_HEADER_SIZE = IMAGE_ENCRYPTED_HEADER.length;
	private static SecureRandom image_random = null;
	private static String cipher_last_strings[];
	private static int cipher_last_flags = 0;

	private static boolean emailEmpty = false;
	private static Uri emailAttachmentLast = null;
	private static int emailAttachments = 0;
	private static String screenshotName = "";


	static private Intent emailIntent = null;		// Share File Intent
	static private ArrayList<Uri> emailUris = new ArrayList<Uri>();
	static private boolean bShareAnyApp = false;
}
