package com.galbetra.androidengine;
import android.content.BroadcastReceiver;
import android.media.SoundPool;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.io.FileFilter;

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
}
