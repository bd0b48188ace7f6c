/*
 * Hosts the engine's OpenGL view inside an AbsoluteLayout and lays overlay views on that same
 * layout: an edit field for text entry, a PDF view, a web view, date and time pickers and a camera
 * preview. Engine-facing methods mostly store their arguments in fields and post a message id
 * through SendThreadMessage, and handleMessage then does the view work on the main thread, because
 * the handler is created in onCreate. ShowView builds or reuses the layout and GL view and re-adds
 * every overlay whose state is still set; EndView pauses and drops the GL view and clears the
 * layout. A change of layer mode is done by calling EndView then ShowView. Picker and camera
 * results come back through onActivityResult and are reported to JavaCallbacks, and much of the
 * state is static and reached through the static field i.
 */
package com.galbetra.androidengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance is the listener for the edit field's text and focus changes, for the PDF view's
 * page, link, draw and tap events and for permission results, so these callbacks all reach the
 * same fields.
 */
public class CitrusAndroidActivity extends CitrusVideoPlayerActivity implements Handler.Callback, TextWatcher, View.OnFocusChangeListener,
                                                                                OnPageChangeListener, LinkHandler, OnDrawListener, OnTapListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final String TAG = "CitrusAndroidActivity";
	
	/**
	 * Bits of aiWebViewParams[WEBPARAM_FLAGS]; showWebview2 tests BEHIND, NO_SCROLL, NO_BOUNCE,
	 * NO_JAVASCRIPT, FORCE_ZOOM, the two MIXED bits, ALLOW_FILE_LINK and ALLOW_WEB_STORAGE, and
	 * showWebView may add BEHIND to the caller's array.
	 */
	protected static final   int WEB_CREATE_FLAG_IGNORE_LOCAL_CACHE             = 0x0001;
	protected static final   int WEB_CREATE_FLAG_INTERNAL                       = 0x0002;
	protected static final   int _WEB_CREATE_FLAG_DUMMY                         = 0;
	
	protected static final   int WEB_CREATE_FLAG_EXTERNAL                       = 0x0004;
	protected static final   int WEB_CREATE_FLAG_BEHIND                         = 0x0008;
	protected static final   int WEB_CREATE_FLAG_PATH_USER                      = 0x0010;
	protected static final   int WEB_CREATE_FLAG_FIX_WIDTH                      = 0x0020;
	protected static final   int WEB_CREATE_FLAG_NO_ZOOM                        = 0x0040;
	protected static final   int WEB_CREATE_FLAG_NO_SCROLL                      = 0x0080;
	protected static final   int WEB_CREATE_FLAG_NO_BOUNCE                      = 0x0100;
	protected static final   int WEB_CREATE_FLAG_PATH_DOWNLOADED                = 0x0200;
	protected static final   int WEB_CREATE_FLAG_PATH_CACHE                     = 0x0400;
	protected static final   int WEB_CREATE_FLAG_FORCE_INTERNET                 = 0x0800;
	protected static final   int WEB_CREATE_FLAG_MIXED_COMPATIBLE               = 0x1000;
	protected static final   int WEB_CREATE_FLAG_MIXED_UNSAFE                   = 0x2000;
	protected static final   int WEB_CREATE_FLAG_NO_JAVASCRIPT                  = 0x4000;
	protected static final   int WEB_CREATE_FLAG_FORCE_ZOOM                     = 0x8000;
	protected static final   int WEB_CREATE_FLAG_ALLOW_FILE_LINK                = 0x00010000;
	protected static final   int WEB_CREATE_FLAG_ALLOW_WEB_STORAGE              = 0x00020000;
	
	/**
	 * Bits of the flags argument of showKeyboard; when SHOW_TEXT is clear keyboardVisibleScreen
	 * becomes true and the field is drawn transparent behind the GL view.
	 */
	final static private int KEYBOARD_CREATE_FLAG_ALPHANUMERIC_START      = 0x00000001;
	
	final static private int KEYBOARD_CREATE_FLAG_SHOW_KEYBOARD           = 0x00000004;
	final static private int KEYBOARD_CREATE_FLAG_MULTI_LINE              = 0x00000008;
	final static private int KEYBOARD_CREATE_FLAG_USE_CARET_FOR_CR        = 0x00000010;
	private static final     int KEYBOARD_CREATE_FLAG_NATIVE                 = 0x00000020;
	final static private int KEYBOARD_CREATE_FLAG_RESIZESCREEN            = 0x00000040;
	private static final     int KEYBOARD_CREATE_FLAG_ALLOW_EMPTY_STRING     = 0x00000080;
	final static private int _KEYBOARD_CREATE_FLAG_DUMMY                  = 0x00000000;
	
	final static private int KEYBOARD_CREATE_FLAG_SHOW_TEXT               = 0x00000002;
	final static private int KEYBOARD_CREATE_FLAG_CAPITAL_WORDS           = 0x00000200;
	final static private int KEYBOARD_CREATE_FLAG_SHOW_DONE_BUTTON        = 0x00000100;
	final static private int KEYBOARD_CREATE_FLAG_CAPITAL_SENTENCES       = 0x00000400;
	final static private int KEYBOARD_CREATE_FLAG_STYLE_NUMBER            = 0x00000800;
	final static private int KEYBOARD_CREATE_FLAG_STYLE_DECIMAL           = 0x00001000;
	final static private int KEYBOARD_CREATE_FLAG_STYLE_EMAIL             = 0x00002000;
	private static final     int KEYBOARD_CREATE_FLAG_STYLE_URL               = 0x00004000;
	private static final     int KEYBOARD_CREATE_FLAG_SECURE                  = 0x00008000;
	private static final     int KEYBOARD_CREATE_FLAG_AUTO_CORRECT            = 0x00010000;
	private static final     int KEYBOARD_CREATE_FLAG_SELECT_ALL              = 0x00020000;
	private static final     int KEYBOARD_CREATE_FLAG_UNUSED_18               = 0x00040000;
	private static final     int KEYBOARD_CREATE_FLAG_UNUSED_19               = 0x00080000;
	
	private static final     int KEYBOARD_CREATE_FLAG_ALPHABETIC              = 0x00200000;
	private static final     int KEYBOARD_CREATE_FLAG_UTF8                    = 0x00100000;
	private static final     int KEYBOARD_CREATE_FLAG_CAPITAL_ALL             = 0x00800000;
	private static final     int KEYBOARD_CREATE_FLAG_SHOW_PASTE_BUTTON       = 0x01000000;
	private static final     int KEYBOARD_CREATE_FLAG_SHOW_CUT_BUTTON         = 0x02000000;
	private static final     int KEYBOARD_CREATE_FLAG_SHOW_COPY_BUTTON        = 0x04000000;
	private static final     int KEYBOARD_CREATE_FLAG_ANDROID_NEWBAR          = 0x00400000;
	final static private int KEYBOARD_CREATE_FLAG_SHOW_CLEAR_BUTTON       = 0x08000000;
	private static final     int KEYBOARD_CREATE_FLAG_SHOW_NEXT_BUTTON        = 0x20000000;
	final static private int KEYBOARD_CREATE_FLAG_SHOW_PREV_BUTTON       = 0x10000000;
	/**
	 * Each combined mask is the union of single bits: PREV 0x10000000 plus NEXT 0x20000000 gives
	 * 0x30000000, and paste, cut, copy and clear (0x01000000 to 0x08000000) give 0x0f000000.
	 */
	final static private int KEYBOARD_CREATE_FLAG_SHOW_PREV_NEXT_BUTTONS  = 0x30000000;
	final static private int KEYBOARD_CREATE_FLAG_SHOW_EDIT_BUTTONS       = 0x0f000000;
	
	/**
	 * Bits of the loadPDF flags, kept in pdfFlags: EXTERNAL sends the file to another app, BEHIND
	 * puts the view under the GL view, and the two FIT bits choose the page fit policy.
	 */
	private static final     int PDF_CREATE_FLAG_X_CENTRE                    = 0x0001;
	private static final     int PDF_CREATE_FLAG_Y_CENTRE                    = 0x0002;
	private static final     int _PDF_CREATE_FLAG_DUMMY                      = 0;
	
	private static final     int PDF_CREATE_FLAG_FIT_WIDTH                   = 0x0004;
	private static final     int PDF_CREATE_FLAG_FIT_HEIGHT                  = 0x0008;
	private static final     int PDF_CREATE_FLAG_ANDROID_CITRUS              = 0x0100;
	private static final     int PDF_CREATE_FLAG_ANDROID_BARTEKSC            = 0x0400;
	private static final     int PDF_CREATE_FLAG_ANDROID_EXTERNAL            = 0x1000;
	private static final     int PDF_CREATE_FLAG_SEARCHABLE                  = 0x4000;
	private static final     int PDF_CREATE_FLAG_BEHIND                      = 0x2000;
	private static final     int PDF_CREATE_FLAG_OUTLINE                     = 0x8000;
	
	private static final     int ANDROID_PDF_OFF                             = 0;
	private static final     int ANDROID_PDF_CITRUS                          = 2;
	private static final     int ANDROID_PDF_DOWNLOAD                        = 3;
	private static final     int ANDROID_PDF_BARTEKSC                        = 5;
	
	public static final int TYPE_BEGAN                                      = +1;
	public static final int TYPE_ENDED                                      = -1;
	public static final int TYPE_MOVED                                      = 0;
	public static final int TYPE_CANCELLED                                  = 69;
	
	/**
	 * Ids posted to mainThreadHandler and switched on in handleMessage; each must stay distinct,
	 * and an id with no case there is dropped without effect.
	 */
	public static final int MSG_PLAYVIDEO                                  = 0;        //       0
	public static final int MSG_ENDVIDEO                                   = 1;        //       1
	public static final int MSG_STARTLOCATION                              = 2;        //       2
	public static final int MSG_PAUSELOCATION                              = 3;        //       3
	public static final int MSG_STOPLOCATION                               = 4;        //       4
	public static final int MSG_UNPAUSELOCATION                            = 5;        //       5
	public static final int MSG_GETIMAGECAMERA                             = 6;        //       6
	public static final int MSG_GETIMAGEPHOTOROLL                          = 7;        //       7
	public static final int MSG_SHOWWEBVIEW                                = 8;        //       8
	public static final int MSG_SHOWKEYBOARD                               = 9;        //       9
	public static final int MSG_SHOWJAVADIALOG                             = 10;       //       A
	public static final int MSG_SHOWMAP                                    = 11;       //       B
	public static final int MSG_SWITCHPORTRAIT                             = 12;       //       C
	public static final int MSG_RELOADACTIVITYIFINVALID                    = 13;       //       D
	public static final int MSG_FACEBOOKLOCATION                           = 14;       //       E
	public static final int MSG_FACEBOOKFRIENDS                            = 15;       //       F
	public static final int MSG_SHOWVIEW                                   = 16;       //      10
	public static final int MSG_SHOWTWITTER                                = 17;       //      11
	public static final int MSG_HIDEMAP                                    = 18;       //      12
	public static final int MSG_MOVEMAP                                    = 19;       //      13
	public static final int MSG_LOGINTIMEOUT                               = 20;       //      14
	public static final int MSG_STOPVIDEO                                  = 21;       //      15
	public static final int MSG_END_DOWNLOAD                               = 22;       //      16
	public static final int MSG_FACEBOOKLOGIN                              = 23;       //      17
	public static final int MSG_CLOSEWINDOW                                = 24;       //      18
	public static final int MSG_CANCELKEYBOARD                             = 25;       //      19
	public static final int MSG_STARTADVERTS                               = 26;       //      1A
	public static final int MSG_STOPADVERTS                                = 27;       //      1B
	public static final int MSG_RESIZEVIDEO                                = 28;       //      1C
	public static final int MSG_SHOW_DATETIME                              = 29;       //      1D
	public static final int MSG_KEYBOARD_MOVE_CURSOR                       = 30;       //      1E
	public static final int MSG_CLEARKEYBOARD                              = 31;       //      1F
	public static final int MSG_PHOTOBEHIND_UPDATE                         = 32;
	public static final int MSG_PHOTOBEHIND_SNAP                           = 33;
	
	public static final int MSG_KEEP_AWAKE                                 = 34;
	public static final int MSG_CUTKEYBOARD                                = 35;
	public static final int MSG_COPYKEYBOARD                               = 36;
	public static final int MSG_PASTEKEYBOARD                              = 37;
	public static final int MSG_SHOW_WEBVIEW_2                             = 38;
	public static final int MSG_HIDE_WEBVIEW_2                             = 39;
	
	public static final int MSG_TEST_WEBVIEW                               = 43;
	
	public static final int MSG_PDF_SHOW                                   = 50;
	public static final int MSG_PDF_HIDE                                   = 51;
	
	public static final int MSG_FIX_HUDL                                   = 60;
	
	public static final int MSG_GETVIDEOCAMERA                             = 61;
	public static final int MSG_GETVIDEOPHOTOROLL                          = 62;
	
	public static final int _DUMMY_LAST_MSG_                               = 0;
	
	static final         int PDF_ANNOTATION_TYPE_BUTTON  = 0;
	
	static final         int _PDF_ANNOTATION_TYPE_DUMMY  = -1;
	
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult to tell which
	 * picker or capture returned.
	 */
	public static final     int USERIMAGE_PHOTO_ROLL        = 1;
	public static final     int USERIMAGE_SENDEMAIL         = 3;
	public static final     int USERIMAGE_CAMERA_INPUT      = 2;
	public static final     int USERVIDEO_CAMERA_INPUT      = 6;
	public static final     int USERVIDEO_PHOTO_ROLL        = 5;
	public static final     int USER_FILE                   = 7;
	
	public static final int _ACTIVITYRESULT_DUMMY                          = 0;
	
	/**
	 * Created by ShowView and set to null by EndView; the layout is the content view and the
	 * parent of every overlay view this class adds.
	 */
	protected CitrusGLSurfaceView mGLView = null;
	protected AbsoluteLayout mGLlayout = null;
	
	private JavaCallbacks jcb = null;
	private CitrusAndroidApplication app = null;
	
	/**
	 * Latest created instance, set first in onCreate; static methods, the settings observer and
	 * the layout listener reach the activity through it.
	 */
	public static CitrusAndroidActivity i;
	
	private Handler mainThreadHandler;
	
	/**
	 * Last argument of setPortrait; -2 means setPortrait has not been called, and fixPortrait then
	 * derives a value from the target orientation.
	 */
	private static int lastPortrait = -2;
	
	/**
	 * A third of an inch in pixels, from the horizontal dpi in onCreate; for example xdpi 420
	 * gives 140.
	 */
	public static float fMinimumButtonWidth = 1.0f;
	
	private static final int DIALOG_FROMJAVA = 0;
	
	protected static boolean mapview_enabled = true;
	
	@Override
	public void onCreate (
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		i = this;
		
		Log.v("CitrusAndroidActivity", "onCreate: E");
		
		// Kept so handleIntents can deliver the launch intent once a valid GL view exists, in
		// onStart or onResume.
		newIntent = getIntent();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
		
		fMinimumButtonWidth = displayMetrics.xdpi / 3f;
		
		// The callbacks are bound to this activity before nativeInit, so the native side can call
		// back into it from the start.
		app = CitrusAndroidApplication.i;
		jcb = app.getJavaCallbacks();
		jcb.init(this);
		
		// Must exist before ShowView below, which may post delayed messages on it; created on the
		// main thread, so handleMessage runs there.
		mainThreadHandler = new Handler(this);
		
		JavaCallbacks.instance.nativeInit( CitrusAndroidApplication.packageName.getBytes() );
		
		setRequestedOrientation(app.targetorientation);
		
		ShowView();
		
		// From R on, content is drawn under the system bars; getInsets reports their sizes so the
		// engine can keep clear of them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			getWindow().setDecorFitsSystemWindows(false);
		
		// Passes the reminder index extra of the launch intent on at once, null when the intent
		// has none.
		handleReminderIntent(newIntent);
	}
	
	@Override
	public void onStart ()
	{
		super.onStart();
		Log.v("CitrusAndroidActivity", "onStart");
		newIntent = getIntent();
		// A fresh intent is delivered only when the GL view exists and reports VALID; otherwise
		// onResume tries again.
		if(mGLView != null)
			if(mGLView.VALID())
				handleIntents();
		
		// re-apply the orientation whenever the system auto-rotate setting changes
		try
		{
			// The observer is created in onStart on the main thread, so onChange runs there as
			// well. onStop unregisters it, so one is registered while started.
			settingsObserver = new ContentObserver(new Handler())
			{
				@Override
				public void onChange (
					boolean selfChange)
				{
					CitrusAndroidActivity.i.fixPortrait();
				}
			};
			getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, settingsObserver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private ContentObserver settingsObserver;
	
	protected static boolean show_app_behind_popup;
	
	@Override
	public void onPause ()
	{
		// From S on, a pause with an open edit field keeps the current layout on screen instead of
		// tearing it down, so the app stays visible behind a popup.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
			if(CitrusAndroidActivity.keyboardEditText!=null)
				show_app_behind_popup = true;
		
		Log.v("CitrusAndroidActivity", "onPause");
		super.onPause();
		if(mGLView != null)
			mGLView.onPause();
		// Location work is posted as a message so it runs on the handler's thread like the other
		// location calls.
		if(app.locationActive)
			SendThreadMessage(MSG_PAUSELOCATION);
		
		JavaCallbacks.PauseMusic();
		JavaCallbacks.instance.stopTouch();
		
		if(!show_app_behind_popup)
			EndView();
		
		endPhotoBehind();
		
		CitrusAndroidApplication.pauseTiltSensor();
		CitrusAndroidApplication.pauseGyroSensor();
		CitrusAndroidApplication.pauseRotationSensor();
		
		// The old layout stays the content view while paused; dropping the references makes the
		// next ShowView build new ones, and showKeyboard2 then moves the field out of the old
		// layout.
		if(show_app_behind_popup)
		{
			mGLView = null;
			mGLlayout = null;
		}
		
		CitrusAdobeAEP.onPause();
	}
	
	@Override
	public void onStop ()
	{
		// Clearing the flag first makes the EndView below do a full teardown even after a
		// behind-popup pause.
		show_app_behind_popup = false;
		EndView();
		CitrusSoundObject.clean();
		// Registered in onStart; unregistering here keeps one observer per started period.
		if(settingsObserver != null)
			getContentResolver().unregisterContentObserver(settingsObserver);
		Log.v("CitrusAndroidActivity", "onStop");
		super.onStop();
		endPhotoBehind();
	}
	
	@Override
	public void onDestroy ()
	{
		// Same full teardown as onStop before analytics stop and the activity goes away.
		show_app_behind_popup = false;
		EndView();
		JavaCallbacks.stopAnalytics();
		super.onDestroy();
	}
	
	@Override
	public void onResume ()
	{
		// Leaves the behind-popup state; the ShowView below then builds a fresh layout and GL
		// view.
		if(show_app_behind_popup)
		{
			EndView();
			show_app_behind_popup = false;
		}
		Log.v("CitrusAndroidActivity", "onResume");
		super.onResume();
		if(mGLView != null)
			mGLView.onResume();
		// Location work paused in onPause is resumed only when location was active.
		if(app.locationActive)
			SendThreadMessage(MSG_UNPAUSELOCATION);
		
		JavaCallbacks.UnpauseMusic();
		CitrusAndroidApplication.unpauseTiltSensor();
		CitrusAndroidApplication.unpauseGyroSensor();
		CitrusAndroidApplication.unpauseRotationSensor();
		// Builds or resumes the view tree and re-adds every overlay whose state is still set.
		ShowView();
		// After a stop onStart finds no GL view, so an intent that came meanwhile is handled here.
		if(mGLView != null && mGLView.VALID())
			handleIntents();
		
		CitrusAdobeAEP.onResume(app);
		
		// Puts focus back on an edit field that survived the behind-popup pause so typing goes on.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
			if(keyboardEditText != null)
				keyboardEditText.requestFocus();
		
	}
	
	@Override
	public void onRestart ()
	{
		// Same cleanup as onResume, since a restart after a behind-popup pause also finds the flag
		// set.
		if(show_app_behind_popup)
		{
			EndView();
			show_app_behind_popup = false;
		}
		Log.v("CitrusAndroidActivity", "onRestart");
		super.onRestart();
	}
	
	private static Intent newIntent;
	/**
	 * Last delivered intent and its URL string; the weak reference lets the intent be collected
	 * while still allowing a repeat to be spotted.
	 */
	private static WeakReference<Intent>    newIntentDebounce;
	private static String                   newIntentDebounceString = "";
	
	/**
	 * Takes the pending intent once, finds a URL in its data string or its "url" extra, and
	 * reports that URL with display name, MIME type and size; an intent with no URL but a type is
	 * reported by type only.
	 */
	public void handleIntents ()
	{
		long l = 0;
		
		Intent intent = newIntent;
		if(intent == null)
			return;
		// Cleared before any work, so each pending intent is handled at most once even if a later
		// step throws.
		newIntent = null;
		
		String str = intent.getDataString();
		
		if(str == null)
		{
			Bundle extras = intent.getExtras();
			if(extras != null)
			{
				str = extras.getString("url");
			}
		}
		
		// skip an intent that has already been handled
		if(null != newIntentDebounce)
		{
			
			// A repeat is only the same intent object with the same string reference, which skips
			// a second delivery from onStart and onResume.
			if((null != newIntentDebounce.get()) && (newIntentDebounce.get() == intent) && (newIntentDebounceString == str))
				return;
		}
		
		newIntentDebounceString = str;
		newIntentDebounce = new WeakReference<Intent>(intent);
		
		if(str != null)
		{
			Uri uri;
			Cursor c = null;
			
			String s1 = null;
			String s = null;
			try
			{
				int i;
				uri = intent.getData();
				
				// If query returns null or throws, the empty catch keeps the values found so far,
				// so a URL that is not a content URI is reported with null name and type and size
				// 0.
				c = getContentResolver().query(uri, null, null, null, null);
				int i2 = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				int i3 = c.getColumnIndex(OpenableColumns.SIZE);
				c.moveToFirst();
				s1 = c.getString(i2);
				s = getContentResolver().getType(uri);
				l = c.getLong(i3);
				// Some providers give no display name; the media title column is tried next.
				if(s1 == null)
				{
					i = c.getColumnIndex(MediaStore.MediaColumns.TITLE);
					s1 = c.getString(i);
				}
			}
			catch(Exception e)
			{
			}
			if(c != null)
				c.close();
			
			JavaCallbacks.intentURL(str, s, s1, l);
		}
		else if(intent.getType() != null)
		{
			JavaCallbacks.intentType(intent.getType(), 0);
		}
	}
	
	/**
	 * When FIX_OPENGL_BUG is set, ShowView checks the GL view and schedules
	 * MSG_RELOADACTIVITYIFINVALID after 500 ms if it is not valid; FIX_TIMEOUT_BUG makes the next
	 * ready ShowView post one MSG_LOGINTIMEOUT after 500 ms.
	 */
	public static boolean FIX_OPENGL_BUG;
	public static boolean FIX_TIMEOUT_BUG;
	
	/**
	 * Re-applies the target orientation, then, once JavaCallbacks.ready is set, rebuilds the view
	 * tree and re-adds overlays in order: video, PDF, web view, edit field, pickers, camera
	 * preview.
	 */
	protected void ShowView ()
	{
		setRequestedOrientation(app.targetorientation);
		
		// Before the engine is ready only the orientation is set; no views are built.
		if(!JavaCallbacks.ready)
			return;
		
		if(FIX_TIMEOUT_BUG)
		{
			FIX_TIMEOUT_BUG = false;
			mainThreadHandler.sendMessageDelayed(mainThreadHandler.obtainMessage(MSG_LOGINTIMEOUT), 500);
		}
		
		if(mGLlayout == null)
			mGLlayout = new AbsoluteLayout(this);
		
		// A missing GL view is created focusable in touch mode and filling the layout; an existing
		// one is switched back to continuous drawing and resumed.
		if(mGLView == null)
		{
			mGLView = new CitrusGLSurfaceView(this);
			mGLView.setFocusableInTouchMode(true);
			mGLView.setFilterTouchesWhenObscured(false);
			
			mGLlayout.addView(mGLView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			Log.v("CitrusAndroidActivity", "new CitrusGLSurfaceView");
		}
		else
		{
			mGLView.setDrawContinuous();
			mGLView.onResume();
			Log.v("CitrusAndroidActivity", "mGLView.onResume");
		}
		
		// Overlays are added before setContentView; several of these calls can run EndView and
		// ShowView again when they need another layer mode, and that nested call finishes the
		// layout first.
		fixVideoView(mGLlayout);
		if(pdfName != null)
			showPdfView(mGLlayout);
		
		if(webview != null)
			showWebview2();
		
		// addView appends on top, so a visible edit field added here lies above the PDF and web
		// views added before it.
		if(keyboardEditText != null)
			showKeyboard2();
		
		showDateTime();
		
		showPhotoBehind2();
		
		setContentView(mGLlayout);
		
		// A valid GL view ends the check; otherwise the reload message is scheduled and
		// handleMessage decides after 500 ms.
		if(FIX_OPENGL_BUG)
		{
			if(mGLView.VALID())
				FIX_OPENGL_BUG = false;
			else
				mainThreadHandler.sendMessageDelayed(mainThreadHandler.obtainMessage(MSG_RELOADACTIVITYIFINVALID), 500);
		}
		
		// In layer mode 1 the layout is invalidated twice more, at 800 and 2000 ms, through
		// MSG_FIX_HUDL.
		if(CitrusGLSurfaceView.currentLayerMode == 1)
		{
			mainThreadHandler.sendMessageDelayed(mainThreadHandler.obtainMessage(MSG_FIX_HUDL), 800);
			mainThreadHandler.sendMessageDelayed(mainThreadHandler.obtainMessage(MSG_FIX_HUDL), 2000);
		}
	}
	
	/**
	 * Stops GL drawing and hides the soft keyboard but leaves every view attached; EndView is what
	 * removes them.
	 */
	public void HideView ()
	{
		if(mGLView != null)
		{
			mGLView.setDrawDirty();
			mGLView.onPause();
		}
		
		if(keyboardEditText != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if(imm != null)
			{
				// Both calls are made so the keyboard goes away whether it was shown forced or
				// implicitly.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				imm.hideSoftInputFromWindow(keyboardEditText.getWindowToken(), 0);
			}
		}
	}
	
	protected void EndView ()
	{
		if(mGLView != null)
		{
			// The native side is told to reload textures before the GL view goes, since the next
			// ShowView makes a new GL view.
			JavaCallbacks.instance.reloadTextures();
			
			mGLView.setDrawDirty();
			mGLView.onPause();
			mGLView = null;
		}
		if(mGLlayout != null)
		{
			// The PDF view is dropped through hidePdfView so showPdfView makes a new one; the web
			// view, edit field and pickers live on in their fields and are re-added by ShowView.
			if(pdfView != null)
				hidePdfView(mGLlayout);
			
			mGLlayout.removeAllViews();
			mGLlayout = null;
		}
		
		endPhotoBehind();
	}
	
	// 0: no change, 1: request the target orientation again, 2: rebuild the view
	protected int CheckView ()
	{
		int i;
		int i2;
		
		i = getRequestedOrientation();
		// Landscape targets return 2 while the renderer is still taller than wide; for example
		// target LANDSCAPE with a 1080 by 1920 renderer gives 2, and 1920 by 1080 with SENSOR
		// requested gives 1.
		switch(app.targetorientation)
		{
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				if(CitrusRenderer.width <= CitrusRenderer.height)
					i2 = 2;
				else
				if(i == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && CitrusAndroidApplication.tiltSensorActive)
					i2 = 1;
				else
				if(i == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					i2 = 1;
				else
				if(i == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
					i2 = 1;
				else
					i2 = 0;
				break;
			
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				if(CitrusRenderer.width >= CitrusRenderer.height)
					i2 = 2;
				else
				if(i == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && CitrusAndroidApplication.tiltSensorActive)
					i2 = 1;
				else
				if(i == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					i2 = 1;
				else
				if(i == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
					i2 = 1;
				else
					i2 = 0;
				break;
			
			// Sensor targets only need the request reapplied when the requested orientation
			// differs.
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
			case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
				if(i != app.targetorientation) i2 = 1;
				else                           i2 = 0;
				break;
			
			// Any other target, such as unspecified, asks for a full rebuild.
			default:
				i2 = 2;
				break;
		}
		
		return i2;
	}
	
	/**
	 * Turns a wish of 0 landscape, 1 portrait or anything else for either into
	 * app.targetorientation, using the current rotation, configuration and requested orientation,
	 * and posts MSG_SWITCHPORTRAIT when the target changed.
	 */
	protected int setPortrait_Gingerbread (int iPortrait)
	{
		int i, i2;
		int iReturn;
		
		i = getWindowManager().getDefaultDisplay().getRotation();
		i2 = getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE  ? 1 : 0;
		
		iReturn = getRequestedOrientation();
		
		// The setting defaults to 1 when missing, so a device without it is treated as auto-rotate
		// on.
		if((!CitrusAndroidApplication.tiltSensorActive) && (!CitrusAndroidApplication.gyroSensorActive) && (!CitrusAndroidApplication.rotationSensorActive) && (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) != 0))
		{
			// system auto-rotate is on and no sensor is in use: let the sensor pick the side
			switch(iPortrait)
			{
				case 0:
					app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					break;
				case 1:
					app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
					break;
				default:
					app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
					break;
			}
		}
		else
			switch(iPortrait)
			{
				// A fixed orientation of the right kind is kept; otherwise the side follows the
				// rotation, for example wish 0 with SENSOR requested and rotation 270 gives
				// REVERSE_LANDSCAPE.
				case 0:
					if(    iReturn == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						   || iReturn == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE )
						app.targetorientation = iReturn;
					else
					if(i == Surface.ROTATION_180 || i == Surface.ROTATION_270)
						app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					else
						app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				
				case 1:
					if(    iReturn == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						   || iReturn == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
						app.targetorientation = iReturn;
					else
					if(i == Surface.ROTATION_180 || i == Surface.ROTATION_90)
						app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					else
						app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				
				// With no wish, portrait or landscape follows the current configuration and the
				// reverse form follows the rotation.
				default:
					if(   iReturn == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						  || iReturn == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						  || iReturn == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						  || iReturn == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
								)
						app.targetorientation = iReturn;
					else
					if(i2 == 0)
					{
						if(i == Surface.ROTATION_90 || i == Surface.ROTATION_180)
							app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						else
							app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					}
					else
					{
						if(i == Surface.ROTATION_180 || i == Surface.ROTATION_270)
							app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						else
							app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					}
					break;
			}
		
		// Returns 1 when a switch was posted, so the caller knows the view may be rebuilt.
		if(iReturn != app.targetorientation)
		{
			SendThreadMessage(MSG_SWITCHPORTRAIT);
			return 1;
		}
		else
			return 0;
	}
	
	/**
	 * Records the wish so fixPortrait can apply it again when the auto-rotate setting changes.
	 */
	protected int setPortrait (int iPortrait)
	{
		lastPortrait = iPortrait;
		return setPortrait_Gingerbread(iPortrait);
	}
	
	/**
	 * Called from the settings observer; replays the last wish, or with none derives 0, 1 or -1
	 * from the target, and any other target leaves -2, which takes the default case.
	 */
	protected void fixPortrait(){
		int l = lastPortrait;
		if(l == -2)
			switch(app.targetorientation)
			{
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:        l = 0; break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:l = 0; break;
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: l = 0; break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:         l = 1; break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: l = 1; break;
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:  l = 1; break;
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR:           l =-1; break;
				case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:      l =-1; break;
			}
		setPortrait(l);
	}
	
	/**
	 * Runs every posted message on the main thread; exceptions are logged so one failing message
	 * does not stop later ones, and returning false hands the message on to the plain Handler,
	 * which does nothing more.
	 */
	@Override
	public boolean handleMessage (
		Message msg)
	{
		try
		{
			String s = null;
			switch(msg.what)
			{
				case MSG_PLAYVIDEO:
					doPlayVideo();
					break;
				
				case MSG_ENDVIDEO:
					JavaCallbacks.VideoFinished2();
					break;
				
				case MSG_STOPVIDEO:
					// The sender puts an Integer in obj; a different object type throws and is
					// logged by the catch below.
					stopVideo((Integer)msg.obj);
					break;
				
				case MSG_RESIZEVIDEO:
					resizeVideo();
					break;
				
				case MSG_STARTLOCATION:
					app.startLocation(1);
					break;
				
				case MSG_PAUSELOCATION:
					app.pauseLocation();
					break;
				
				case MSG_STOPLOCATION:
					app.stopLocation(1);
					break;
				
				case MSG_UNPAUSELOCATION:
					app.unpauseLocation();
					break;
				
				case MSG_GETIMAGECAMERA:
					getImageCamera();
					break;
				
				case MSG_GETIMAGEPHOTOROLL:
					getImagePhotoRoll();
					break;
				
				case MSG_GETVIDEOCAMERA:
					getVideoCamera();
					break;
				
				case MSG_GETVIDEOPHOTOROLL:
					getVideoPhotoRoll();
					break;
				
				case MSG_SHOWWEBVIEW:
					showWebview();
					break;
				
				case MSG_SHOW_WEBVIEW_2:
					showWebview2();
					break;
				
				case MSG_HIDE_WEBVIEW_2:
					hideWebview2();
					break;
				
				
				case MSG_TEST_WEBVIEW:
					if(webview != null)
					{
						// Caches values that testWebviewBack, testWebviewForward and
						// getWebviewHeight return later from another call.
						webviewCanGoBack = webview.canGoBack();
						webviewCanGoForward = webview.canGoForward();
						// Content height is in CSS pixels, so it is scaled by density; for example
						// 1000 at density 2.625 gives 2625 pixels.
						webViewHeight = (int) (webview.getContentHeight() * getResources().getDisplayMetrics().density);
					}
					break;
				
				
				case MSG_FIX_HUDL:
					if(mGLlayout != null)
						mGLlayout.invalidate();
					break;
				
				case MSG_SHOWKEYBOARD:
					// With no creation pending, as for a repeated request, the existing field only
					// gets focus back.
					if(!keyboardNeedCreate)
					{
						if(keyboardEditText != null)
							keyboardEditText.requestFocus();
						break;
					}
					keyboardNeedCreate = false;
					showKeyboard2a();
					if(keyboardEditText != null)
					{
						// Reports the new text at once with code -1, the same code
						// afterTextChanged uses for edits.
						keyboardEditText.SendText(-1);
						// Large value clamped below to the text length, so for text "abc" the
						// cursor lands at 3.
						keyboardEditTextMoveCursorTo = 0x40000000;
						// A select-all made by showKeyboard2 is kept.
						if(keyboardEditText.hasSelection())
							break;
					}
					// fall through to place the cursor at the end of the new text
				case MSG_KEYBOARD_MOVE_CURSOR:
					if(keyboardEditText != null)
					{
						try
						{
							// Offset set by setCursorPos, clamped to 0 to length; setSelection
							// errors are ignored and focus is taken anyway.
							int iPos = keyboardEditTextMoveCursorTo;
							int iLength = keyboardEditText.getText().length();
							if(iPos > iLength)
								iPos = iLength;
							keyboardEditText.setSelection(iPos < 0 ? 0 : iPos);
						}
						catch(Exception e)
						{
						}
						keyboardEditText.requestFocus();
					}
					break;
				
				case MSG_CLEARKEYBOARD:
					if(keyboardEditText != null)
						keyboardEditText.setText("");
					break;
				
				case MSG_CANCELKEYBOARD:
					cancelKeyboard2((CitrusEditText) msg.obj);
					break;
				
				case MSG_PASTEKEYBOARD:
					if(keyboardEditText != null)
					{
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip;
						ClipData.Item item;
						s = null;
						if(
							(clipboard != null) &&
							((clip = clipboard.getPrimaryClip()) != null) &&
							((item = clip.getItemAt(0)) != null)
							)
						{
							// Only the first clip item is used, turned into text whatever its
							// kind.
							s = item.coerceToText(this).toString();
						}
						
						if(s != null)
							if(!s.isEmpty())
							{
								// An empty field is replaced; otherwise the clip goes in at the
								// selection start, so "ab" with the cursor at 1 and clip "XY"
								// gives "aXYb" with the cursor at 3.
								String s1 = keyboardEditText.getText().toString();
								if((s1 == null) || (s1.isEmpty()))
									keyboardEditText.setText(s);
								else
									keyboardEditText.getText().insert(keyboardEditText.getSelectionStart(), s);
								
								try
								{
									// insert already moved the cursor past the clip; setText left it at 0.
									int iPos = keyboardEditText.getSelectionStart() + (((s1 == null) || (s1.isEmpty())) ? s.length() : 0);
									int iLength = keyboardEditText.getText().length();
									if(iPos > iLength)
										iPos = iLength;
									keyboardEditText.setSelection(iPos < 0 ? 0 : iPos);
								}
								catch(Exception e)
								{
								}
							}
							
					}
					break;
				
				case MSG_CUTKEYBOARD:
				case MSG_COPYKEYBOARD:
					if(keyboardEditText != null)
					{
						// Copy and cut take the whole field text, not the selection; cut then
						// empties the field.
						String s1 = keyboardEditText.getText().toString();
						if((s1 != null) && (!s1.isEmpty()))
						{
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							if(clipboard != null)
								clipboard.setPrimaryClip(ClipData.newPlainText("text label", s1));
							if(msg.what == MSG_CUTKEYBOARD)
								keyboardEditText.setText("");
						}
					}
					break;
				
				case MSG_SWITCHPORTRAIT:
					// The three results of CheckView select nothing, a new orientation request, or
					// a full rebuild.
					switch(CheckView())
					{
						case 0: break;                                // No change
						case 1: setRequestedOrientation(app.targetorientation); break;
						case 2:
							EndView();
							ShowView();
							break;                                // Fully switch
					}
					break;
				case MSG_RELOADACTIVITYIFINVALID:
					if(mGLView != null)
					{
						FIX_OPENGL_BUG = false;
						// Clears any further queued reload checks so one decision is made.
						mainThreadHandler.removeMessages(MSG_RELOADACTIVITYIFINVALID);
						if(!mGLView.VALID())
						{
							Log.v("CitrusAndroidActivity", "Reloading activity");
							// A new instance of the same activity class is started when the GL
							// view is still not valid.
							Intent intent = new Intent(this, this.getClass());
							startActivity(intent);
						}
					}
					break;
				case MSG_SHOWJAVADIALOG:
					// removeDialog discards the cached dialog so onCreateDialog runs again with
					// the current Dialog_Title, Dialog_Text and Dialog_Buttons.
					removeDialog(DIALOG_FROMJAVA);
					showDialog(DIALOG_FROMJAVA);
					break;
				
				case MSG_SHOW_DATETIME:
					showDateTime();
					break;
				
				case MSG_PDF_SHOW:
					showPdfView(mGLlayout);
					break;
				
				case MSG_PDF_HIDE:
					hidePdfView(mGLlayout);
					break;
				
				case MSG_SHOWVIEW:
					// Makes ShowView check the GL view and schedule a reload if it is not valid.
					FIX_OPENGL_BUG = true;
					ShowView();
					break;
				
				case MSG_SHOWTWITTER:
					JavaCallbacks.loginTimeout(0);
					break;
				
				case MSG_CLOSEWINDOW:
					closeTopWindow(true);
					break;
				
				case MSG_LOGINTIMEOUT:
					JavaCallbacks.loginTimeout(0);
					break;
				
				case MSG_END_DOWNLOAD:
					// The view is shown again before the engine hears the download finished, so
					// the callback finds a live view.
					ShowView();
					JavaCallbacks.DownloadFinished2();
					break;
				
				case MSG_PHOTOBEHIND_UPDATE:
					Log.v("CitrusAndroidActivity","showPhotoBehind2 brx");
					showPhotoBehind2();
					Log.v("CitrusAndroidActivity","showPhotoBehind2 arx");
					break;
				
				case MSG_PHOTOBEHIND_SNAP:
					snapPhotoBehind2();
					break;
				
				case MSG_KEEP_AWAKE:
					// The flag only has effect while the window is shown; keepAwake sets
					// bKeepAwake before posting.
					if(bKeepAwake)
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				
				
			}
		}
		catch(Exception e)
		{
			Log.v("CitrusAndroidActivity", e.toString());
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Static so any caller can post; needs i and its handler, both set in onCreate, and messages
	 * run in the order sent.
	 */
	public static void SendThreadMessage (
		int msgid)
	{
		i.mainThreadHandler.sendMessage(i.mainThreadHandler.obtainMessage(msgid));
	}
	
	public static void SendThreadMessage (
		int msgid,
		Object obj)
	{
		i.mainThreadHandler.sendMessage(i.mainThreadHandler.obtainMessage(msgid, obj));
	}
	
	public static void SendThreadMessageDelayed (
			int msgid,
			int delayMs)
	{
		i.mainThreadHandler.sendMessageDelayed(i.mainThreadHandler.obtainMessage(msgid), delayMs);
	}
	
	
	public void MakeVideoHandler ()
	{
		SendThreadMessage(MSG_PLAYVIDEO);
	}
	
	public void SendVideoFinishedMessage ()
	{
		SendThreadMessage(MSG_ENDVIDEO);
	}
	
	public void SendDownloadFinishedMessage ()
	{
		SendThreadMessage(MSG_END_DOWNLOAD);
	}
	
	/**
	 * Bit 0 of locationBackgroundUsers records whether this caller wants background location;
	 * other bits are left as they are.
	 */
	public void MakeStartLocationHandler (
		boolean bBackground)
	{
		if(bBackground)
			app.locationBackgroundUsers |= 1;
		else
			app.locationBackgroundUsers &= ~1;
		SendThreadMessage(MSG_STARTLOCATION);
	}
	
	public void MakeStopLocationHandler ()
	{
		SendThreadMessage(MSG_STOPLOCATION);
	}
	
	int iUserImageMaxWidth = 0;
	int iUserImageMaxHeight = 0;
	
	/**
	 * Source 0 opens the photo roll, any other value the camera; the size bounds are used later
	 * when the result is resized.
	 */
	public void GetUserImage (
		int iSrc,
		int iWidth,
		int iHeight)
	{
		iUserImageMaxWidth = iWidth;
		iUserImageMaxHeight = iHeight;
		// The return from the picker goes through ShowView, which then checks the GL view.
		FIX_OPENGL_BUG = true;
		SendThreadMessage((iSrc==0) ? MSG_GETIMAGEPHOTOROLL : MSG_GETIMAGECAMERA);
	}
	
	private CitrusCamera citrusCamera = new CitrusCamera();
	
	private String photo_save_path = null;
	/**
	 * Index of the latest photo file, written by getNewPhotoURI and read in onActivityResult to
	 * find and report the picture.
	 */
	protected int camera_index = 1;
	private Uri cameraFileUri = null;
	public boolean bJpegPhoto = false;
	public int iPhotoQuality = 100;
	public boolean bEncryptedPhoto = false;
	
	/**
	 * The root path is looked up once and cached.
	 */
	public String getPhotoPath ()
	{
		if(photo_save_path == null)
			photo_save_path = JavaCallbacks.getRootPath(JavaCallbacks.IO_ROOT_IMAGE);
		return photo_save_path;
	}
	
	public String getPhotoName (
		int iIndex,
		boolean bJpeg)
	{
		// Example: index 42 with bJpeg true gives "<photo path>Image42.jpg", and false gives
		// ".png". The root path is joined without a separator.
		return getPhotoPath() + "Image" + iIndex + (bJpeg ? ".jpg" : ".png");
	}
	
	/**
	 * Draws random indexes until no file of that name exists, and leaves the chosen one in
	 * camera_index as a side effect the result handling relies on.
	 */
	public Uri getNewPhotoURI (boolean bJpeg)
	{
		
		do
		{
			camera_index = (int) (Math.random() * 2113929216.0) + 1;
		}
		while(new File(getPhotoName(camera_index, bJpeg)).exists());
		return Uri.fromFile(new File(getPhotoName(camera_index, bJpeg)));
	}
	
	public boolean testPhotoID (
		int iIndex,
		boolean bJpeg)
	{
		return (new File(getPhotoName(iIndex,bJpeg))).exists();
	}
	
	/**
	 * Reserves a new file, asks a camera app to write into it, and tears the view down first;
	 * onActivityResult rebuilds it.
	 */
	private void getImageCamera ()
	{
		cameraFileUri = getNewPhotoURI(bJpegPhoto);
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// From N on a file URI cannot be handed to another app, so the file is shared as a content
		// URI from the FileProvider with authority packageName plus ".fileprovider".
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
		{
			
			File file = new File( cameraFileUri.getPath() );
			Uri fileURI = FileProvider.getUriForFile(app, CitrusAndroidApplication.packageName + ".fileprovider", file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileURI);
			
		} else
		
		{
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
		}
		
		// Pause, hide and end the view before leaving, so the GL view is gone while the other app
		// runs.
		onPause();
		HideView();
		EndView();
		
		startActivityForResult(intent, USERIMAGE_CAMERA_INPUT);
	}
	
	/**
	 * Lets the user pick any image through a chooser; the picked URI is copied and resized in
	 * onActivityResult.
	 */
	private void getImagePhotoRoll ()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		onPause();
		HideView();
		EndView();
		
		startActivityForResult(Intent.createChooser(intent, "Select photo with:"), USERIMAGE_PHOTO_ROLL);
	}
	
	private String video_save_path = null;
	private int video_index = 1;
	private Uri videoFileUri = null;
	/**
	 * Maximum recording length passed to the camera app; 0 or less adds no limit.
	 */
	private int video_max_length_seconds = 0;
	
	/**
	 * Records the limit and posts the camera or gallery request; the GL check runs when the view
	 * comes back.
	 */
	public void GetUserVideo (
		boolean bCamera,
		int iLimitSeconds)
	{
		FIX_OPENGL_BUG = true;
		video_max_length_seconds = iLimitSeconds;
		SendThreadMessage(bCamera ? MSG_GETVIDEOCAMERA : MSG_GETVIDEOPHOTOROLL);
	}
	
	public String getVideoPath ()
	{
		if(video_save_path == null)
			video_save_path = JavaCallbacks.getRootPath(JavaCallbacks.IO_ROOT_VIDEO);
		return video_save_path;
	}
	
	public String getVideoName (
		int iIndex)
	{
		return getVideoPath() + "UserVideo" + iIndex + ".mp4";
	}
	
	/**
	 * Same search as getNewPhotoURI, leaving the chosen index in video_index.
	 */
	public Uri getNewVideoURI ()
	{
		
		do
		{
			video_index = (int) (Math.random() * 2113929216.0) + 1;
		}
		while(new File(getVideoName(video_index)).exists());
		return Uri.fromFile(new File(getVideoName(video_index)));
	}
	
	public boolean testVideoID (
		int iIndex)
	{
		return (new File(getVideoName(iIndex))).exists();
	}
	
	
	/**
	 * Records into a reserved file through the camera app; EXTRA_VIDEO_QUALITY 1 asks for high
	 * quality.
	 */
	private void getVideoCamera ()
	{
		videoFileUri = getNewVideoURI();
		
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if(video_max_length_seconds > 0)
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, video_max_length_seconds);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
		{
			
			File file = new File( videoFileUri.getPath() );
			Uri fileURI = FileProvider.getUriForFile(app, CitrusAndroidApplication.packageName + ".fileprovider", file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileURI);
			
		} else
		
		{
			intent.putExtra(MediaStore.EXTRA_OUTPUT, videoFileUri);
		}
		
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		
		onPause();
		HideView();
		EndView();
		
		// With no app able to record, the engine gets 0 at once and the view is resumed here
		// because onActivityResult will not run.
		if(intent.resolveActivity(getPackageManager()) != null)
			startActivityForResult(intent, USERVIDEO_CAMERA_INPUT);
		else
		{
			JavaCallbacks.VideoPickerFinished(0);
			onResume();
		}
	}
	
	
	private void getVideoPhotoRoll ()
	{
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		onPause();
		HideView();
		EndView();
		
		try
		{
			// A failure to start the chooser reports 0 and resumes the view, as the camera path
			// does.
			startActivityForResult(Intent.createChooser(intent, "Select video with:"), USERVIDEO_PHOTO_ROLL);
		}
		catch(Exception e)
		{
			JavaCallbacks.VideoPickerFinished(0);
			onResume();
		}
		
	}
	
	/**
	 * Rebuilds and resumes the view first so native callbacks find a live view, then reports the
	 * result by request code.
	 */
	@Override
	protected void onActivityResult (
		int requestCode,
		int resultCode,
		Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from an external PDF viewer, EndView first makes ShowView build fresh views.
		if(requestCode == EXTERNAL_PDFVIEWER)
			EndView();
		ShowView();
		onResume();
		// Sign-in results go to their own handler and skip the picker handling.
		if(requestCode == CitrusGoogleSignIn.RC_SIGN_IN)
		{
			CitrusGoogleSignIn.onActivityResult(resultCode, data);
			return;
		}
		// Cancelled or failed picks are reported empty: a null file list, video index 0 or image
		// index 0.
		if(resultCode != Activity.RESULT_OK)
		{
			switch(requestCode)
			{
				case USER_FILE:
					JavaCallbacks.FilePickerFinished(null);
					break;
				case USERVIDEO_CAMERA_INPUT:
				case USERVIDEO_PHOTO_ROLL:
					JavaCallbacks.VideoPickerFinished(0);
					break;
				case USERIMAGE_PHOTO_ROLL:
				case USERIMAGE_CAMERA_INPUT:
					JavaCallbacks.instance.nativeUserImage(0, 0, 0);
					break;
			}
		}
		else
			switch(requestCode)
			{
				
				case USER_FILE:
						if(data != null)
						{
							try
							{
								Uri val[];
								int iCount;
								// A multi-select result comes as ClipData; otherwise the single
								// URI in data is used.
								final ClipData clipData = data.getClipData();
								if((clipData != null) && ((iCount = clipData.getItemCount()) > 0))
								{
									val = new Uri[iCount];
									for (int i = 0; i < iCount; i++)
									{
										val[i] = clipData.getItemAt(i).getUri();
									}
								}
								else
								{
									val = new Uri[1];
									val[0] = data.getData();
									iCount = 1;
								}
								
								// four entries per file: stored name, title, artist, document id
								String s2[] = new String[iCount * 4];
								int i3 = 0;
								
								for (int i = 0; i < iCount; i++)
								{
									String s;
									
									Uri u = val[i];
									// If this query returns null, the call on it throws and the
									// whole pick is reported as null by the outer catch.
									Cursor c = getContentResolver().query(u, null, null, null, null);
									c.moveToFirst();
									
									s = null;
									try
									{
										s = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
									}
									catch(Exception e)
									{
									}
									if(s == null)
									{
										try
										{
											s = c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE));
										}
										catch(Exception e)
										{
										}
									}
									
									String DocumentId = null;
									try
									{
										DocumentId = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DOCUMENT_ID));
									}
									catch(Exception e)
									{
									}
									c.close();
									
									String Title = null;
									String Artist = null;
									// Media metadata is read only when asked; a missing title
									// falls back to the album and a missing artist to the
									// composer.
									if(bUserFileGetTitle || bUserFileGetArtist)
									{
										try
										{
											MediaMetadataRetriever metaRetriver;
											metaRetriver = new MediaMetadataRetriever();
											metaRetriver.setDataSource(this, u);
											if(bUserFileGetTitle)
											{
												Title = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
												if(Title == null)
													Title = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
											}
											if(bUserFileGetArtist)
											{
												Artist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
												if(Artist == null)
													Artist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
											}
											metaRetriver.release();
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
									}
										
									// With no name from the provider, a name is made from the MIME
									// type, and "imported_file.bin" is the last choice.
									if(s == null)
									{
										String sType = getContentResolver().getType(u);
										if(sType != null)
										{
											if((sType.contains("pdf")))
												s = "imported_file.pdf";
											else
											if((sType.contains("png")))
												s = "imported_file.png";
											else
											if((sType.contains("jpeg"))|| (sType.contains("jpg"))  )
													s = "imported_file.jpg";
											else
											if ((sType.contains("mp3"))|| (sType.contains("audio/mpeg"))  )
												s = "imported_file.mp3";
										}
									}
									if(s == null)
										s = "imported_file.bin";
									
									// The file is copied into the downloaded folder under a name
									// that does not clash with existing files.
									String sFile = JavaCallbacks.GetUniqueFilename(s, JavaCallbacks.IO_ROOT_DOWNLOADED);
									JavaCallbacks.CopyUriToFile(u, JavaCallbacks.getRootPath(JavaCallbacks.IO_ROOT_DOWNLOADED) + "/" + sFile);
									
									s2[i3++] = sFile;
									s2[i3++] = Title;
									s2[i3++] = Artist;
									s2[i3++] = DocumentId;
								}
								
								JavaCallbacks.FilePickerFinished(s2);
							}
							catch(Exception e)
							{
								
								JavaCallbacks.FilePickerFinished(null);
							}
						}
						else
							JavaCallbacks.FilePickerFinished(null);
					
					break;
				
				case USERVIDEO_CAMERA_INPUT:
					// The camera app wrote into the reserved file, so success is judged by that
					// file existing.
					if(testVideoID(video_index))
						JavaCallbacks.VideoPickerFinished(video_index);
					else
						JavaCallbacks.VideoPickerFinished(0);
					break;
				
				case USERVIDEO_PHOTO_ROLL:
					
					// A new index is reserved and the picked video copied under it; the index is
					// reported only if the copy made the file.
					Uri selectedVideoUri = data.getData();
					if(selectedVideoUri == null)
					{
						JavaCallbacks.VideoPickerFinished(0);
					}
					else
					{
						getNewVideoURI();
						JavaCallbacks.CopyUriToFile(selectedVideoUri, getVideoName(video_index));
						
						if(testVideoID(video_index))
							JavaCallbacks.VideoPickerFinished(video_index);
						else
							JavaCallbacks.VideoPickerFinished(0);
					}
					break;
				case USERIMAGE_CAMERA_INPUT:
					// The photo is resized in place to the requested bounds and quality before its
					// index is reported.
					if(testPhotoID(camera_index,bJpegPhoto))
					{
						final String photoPath = getPhotoName(camera_index,bJpegPhoto);
						JavaCallbacks.resizeImageFile(photoPath, photoPath, iUserImageMaxWidth, iUserImageMaxHeight, true, iPhotoQuality, bEncryptedPhoto);
						JavaCallbacks.instance.nativeUserImage(camera_index, 0, 0);
					}
					else
						JavaCallbacks.instance.nativeUserImage(0, 0, 0);
					break;
				
				case USERIMAGE_PHOTO_ROLL:
					Uri selectedImage = data.getData();
					if(selectedImage == null)
						JavaCallbacks.instance.nativeUserImage(0, 0, 0);
					else
					{
						// Reserves a new index, then writes the resized picked image to that file.
						getNewPhotoURI(bJpegPhoto);
						JavaCallbacks.resizeImageFile(selectedImage, getPhotoName(camera_index,bJpegPhoto),iUserImageMaxWidth, iUserImageMaxHeight, true, iPhotoQuality, bEncryptedPhoto);
						if(testPhotoID(camera_index,bJpegPhoto))
							JavaCallbacks.instance.nativeUserImage(camera_index, 0, 0);
						else
							JavaCallbacks.instance.nativeUserImage(0, 0, 0);
					}
					break;
			}
	}
	
	
	/**
	 * Only sets a flag; the renderer takes the screenshot when it next draws.
	 */
	public static void takeScreenshot ()
	{
		CitrusRenderer.setNeedScreenshot();
	}
	
	/**
	 * Shared by showWebview, which opens it in another app, and showWebview2, which loads it into
	 * the embedded view.
	 */
	private static String webViewURL;
	
	/**
	 * Runs on the main thread via MSG_SHOWWEBVIEW and opens the stored URL with ACTION_VIEW.
	 */
	public static void showWebview ()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(webViewURL));
		// The URL is used here only, so the embedded web view does not load it later.
		webViewURL = null;
		i.startActivity(intent);
	}
	
	public void MakeShowWebviewHandler (
		String s)
	{
		webViewURL = new String(s);
		SendThreadMessage(MSG_SHOWWEBVIEW);
	}
	
	
	@Override
	public void beforeTextChanged (
		CharSequence charSequence,
		int i,
		int i2,
		int i3)
	{
	}
	
	@Override
	public void onTextChanged (
		CharSequence charSequence,
		int i,
		int i2,
		int i3)
	{
	}
	
	/**
	 * Every edit reports the whole text with code -1; the trimming rules are in SendText.
	 */
	@Override
	public void afterTextChanged (
		Editable editable)
	{
		if(keyboardEditText != null)
			keyboardEditText.SendText(-1);
	}
	
	/**
	 * An open edit field is ended with code 2 and 0 returned; otherwise bExit finishes the
	 * activity and returns 1, or button 66 goes to the native side and 0 is returned.
	 */
	public int closeTopWindow (
		boolean bExit)
	{
		if(keyboardEditText != null)
			keyboardEditText.EndText(2);
		else
		{
			if(bExit)
			{
				super.onBackPressed();
				return 1;
			}
			jcb.nativeButton(66);
		}
		return 0;
	}
	
	/**
	 * Back never finishes the activity directly here; it ends the edit field or is passed on as
	 * button 66.
	 */
	@Override
	public void onBackPressed ()
	{
		closeTopWindow(false);
	}
	
	/**
	 * Reports button 77 and returns false, so no options menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu (
		Menu menu)
	{
		jcb.nativeButton(77);
		return false;
	}
	
	/**
	 * Edit field for text entry; a non-static inner class so it reads the activity's keyboard
	 * settings, and iUID tells the native side which field sent the text.
	 */
	public class
	CitrusEditText
			extends
			EditText
			implements
			TextView.OnEditorActionListener,
			View.OnKeyListener
	{
		private int iUID;
		/**
		 * Set by showKeyboard2; EndText and checkColour use it.
		 */
		public InputMethodManager imm;
		public boolean checkColour = false;
		
		public
		CitrusEditText
				(
						Context context,
						int iUIDo
				)
		{
			super(context);
			iUID = iUIDo;
			setOnEditorActionListener(this);
			setOnKeyListener(this);
			// The activity's onFocusChange ends the field when it loses focus while a PDF view
			// exists.
			setOnFocusChangeListener(CitrusAndroidActivity.i);
			
			if(!keyboardMultiLine)
				setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		
		/**
		 * Sends the current text with an event code: -1 edit, 1 done action, 2 back, 3 enter, 5
		 * focus lost, 99 cancelled or replaced.
		 */
		public
		void
		SendText
				(
						int i
				)
		{
			String s = null;
			
			s = getText().toString();
			
			// A single-line field drops one trailing newline and turns the others into spaces, so
			// "ab\ncd\n" becomes "ab cd".
			if(!keyboardMultiLine)
			{
				if(s.endsWith("\n"))
					s = s.substring(0, s.length() - 1);
				s = s.replace('\n', ' ');
			}
			
			// Cut to keyboardMaxLength characters, 511 by default, before conversion to bytes in
			// the platform charset.
			if(s.length() > keyboardMaxLength)
				s = s.substring(0, keyboardMaxLength);
			
			JavaCallbacks.instance.nativeSetKeyboardText(s.getBytes(), i, iUID);
		}
		
		/**
		 * Detaches and hides the field, then sends its final text with the given code.
		 */
		public
		void
		EndText
				(
						int i
				)
		{
			// Done first, so that losing focus as the view is removed does not call onFocusChange
			// and end the field a second time.
			setOnFocusChangeListener(null);
			if(!keyboardVisibleScreen)
				setTextColor(0xff000000);
			if(imm != null)
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			try
			{
				if(mGLlayout != null)
				{
					mGLlayout.removeView(this);
					mGLlayout.requestFocus();
				}
			}
			catch(Exception e)
			{
			}
			
			// A hidden field had cleared fullscreen or system window fitting in showKeyboard2;
			// both are restored here.
			if(keyboardVisibleScreen)
			{
				removeTextChangedListener(CitrusAndroidActivity.i);
				CitrusAndroidActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
					CitrusAndroidActivity.this.getWindow().setDecorFitsSystemWindows(false);
			}
			
			// Cleared only if this is still the current field, so ending an older field leaves a
			// newer one in place.
			if(keyboardEditText == this)
				keyboardEditText = null;
			
			SendText(i);
		}
		
		@Override
		public boolean
		onKeyPreIme
				(
						int keyCode,
						KeyEvent event
				)
		{
			checkColour();
			// Back is caught before the input method uses it, so it ends the field with code 2
			// instead of only closing the keyboard.
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				EndText(2);
				return true;
			}
			else
			{
				boolean b;
				b = super.onKeyPreIme(keyCode, event);
				Log.v("CitrusAndroidActivity", "keyCode=" + keyCode);
				return b;
			}
		}
		
		@Override
		public boolean
		onEditorAction
				(
						TextView v,
						int actionId,
						KeyEvent event
				)
		{
			checkColour();
			if(actionId == EditorInfo.IME_ACTION_DONE)
			{
				EndText(1);
				return true;
			}
			else
				return false;
		}
		
		@Override
		public boolean
		onKey
				(
						View v,
						int keyCode,
						KeyEvent event
				)
		{
			checkColour();
			// On a single-line field, enter on key down ends the field with code 3 instead of
			// adding a line.
			if(    (!keyboardMultiLine)
				   && (event.getAction() == KeyEvent.ACTION_DOWN)
					 )
				if(keyCode == KeyEvent.KEYCODE_ENTER)
				{
					EndText(3);
					return true;
				}
			return false;
		}
		
		/**
		 * Runs once after showKeyboard2 sets checkColour; a visible field in a fullscreen input
		 * method gets the background colour as text colour, otherwise the foreground colour.
		 */
		public
		void
		checkColour
				()
		{
			if(!checkColour)
				return;
			checkColour = false;
			if(keyboardVisibleScreen)
				return;
			
			if((imm != null) && imm.isFullscreenMode())
				setTextColor(keyboard_colour_bg);
			else
				setTextColor(keyboard_colour_fg);
		}
	}
	
	/**
	 * Limit used by SendText and by the LengthFilter from keyboardUpdateFilters.
	 */
	public static    int     keyboardMaxLength   = 511;
	public static    boolean keyboardMultiLine;
	private          boolean keyboardScreenResize= false;
	protected static boolean keyboardVisibleScreen;
	private          String  keyboardEditString  = null;
	private          int     keyboardInputType   = 0;
	private          boolean keyboardSelectAll   = false;
	/**
	 * The one live edit field, or null; handleMessage, the lifecycle methods and the text
	 * callbacks all act on it.
	 */
	public static CitrusEditText keyboardEditText;
	private          int     keyboardEditTextMoveCursorTo = 0;
	private          int     keyboardCreateUID   = 0;
	/**
	 * Set by showKeyboard and cleared when the field is made or cancelled, so a queued
	 * MSG_SHOWKEYBOARD creates at most one field.
	 */
	private          boolean keyboardNeedCreate  = false;
	
	public static    int     keyboard_fontsize = -1;
	public static    int     keyboard_colour_bg = 0xff000000;
	public static    int     keyboard_colour_fg = 0xffffffff;
	
	/**
	 * Margins from the screen edges for the field; all zero means it fills the layout, otherwise
	 * maxx and maxy are computed in showKeyboard2.
	 */
	public static int keyboardoffset_left;
	public static int keyboardoffset_top;
	public static int keyboardoffset_right;
	public static int keyboardoffset_bottom;
	public static int keyboardoffset_maxx = 0x7FFFFFFF;
	public static int keyboardoffset_maxy = 0x7FFFFFFF;
	
	/**
	 * Replaces the filters so typing cannot go past keyboardMaxLength; call it again after
	 * changing the limit.
	 */
	public void keyboardUpdateFilters () {
		if (keyboardEditText == null)
			return;
		keyboardEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(keyboardMaxLength) });
	}
	
	/**
	 * Runs on the calling thread and only records settings and the input type; the field is built
	 * later on the main thread by MSG_SHOWKEYBOARD.
	 */
	public void
	showKeyboard
			(
					String text,
					int flags,
					int iUID
			)
	{
		keyboardMultiLine = ((flags & KEYBOARD_CREATE_FLAG_MULTI_LINE) != 0);
		keyboardScreenResize = ((flags & KEYBOARD_CREATE_FLAG_RESIZESCREEN) != 0);
		keyboardVisibleScreen = ((flags & KEYBOARD_CREATE_FLAG_SHOW_TEXT) == 0);
		keyboardEditString = text;
		keyboardCreateUID = iUID;
		
		// The input type is built from the style bits; for example NUMBER plus SECURE gives a
		// numeric password class with no suggestions, and flags 0 give plain text.
		keyboardInputType = 0;
		
		if((flags & KEYBOARD_CREATE_FLAG_STYLE_NUMBER) != 0)
			keyboardInputType = InputType.TYPE_CLASS_NUMBER;
		if((flags & KEYBOARD_CREATE_FLAG_STYLE_DECIMAL) != 0)
			keyboardInputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
		if((flags & KEYBOARD_CREATE_FLAG_STYLE_EMAIL) != 0)
			keyboardInputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
		if((flags & KEYBOARD_CREATE_FLAG_STYLE_URL) != 0)
			keyboardInputType |= InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
		if((flags & KEYBOARD_CREATE_FLAG_SECURE) != 0)
			keyboardInputType = (keyboardInputType == 0 ? InputType.TYPE_CLASS_TEXT : keyboardInputType) | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		if((flags & KEYBOARD_CREATE_FLAG_CAPITAL_WORDS) != 0)
			keyboardInputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT;
		if((flags & KEYBOARD_CREATE_FLAG_CAPITAL_SENTENCES) != 0)
			keyboardInputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT;
		if((flags & KEYBOARD_CREATE_FLAG_CAPITAL_ALL) != 0)
			keyboardInputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT;
		if(keyboardInputType == 0)
			keyboardInputType = InputType.TYPE_CLASS_TEXT;
		
		keyboardSelectAll = ((flags & KEYBOARD_CREATE_FLAG_SELECT_ALL) != 0);
		keyboardNeedCreate = true;
		
		SendThreadMessage(MSG_SHOWKEYBOARD);
	}
	
	/**
	 * Builds a new field from the stored settings, replacing any open one, then registers the
	 * keyboard height listener and shows the field.
	 */
	private void showKeyboard2a () {
		// A visible field cannot sit over a GL view in layer mode 1, so the view is rebuilt in
		// mode 0 first.
		if ((! keyboardVisibleScreen) && (CitrusGLSurfaceView.currentLayerMode == 1)) {
			CitrusGLSurfaceView.requiredLayerMode = 0;
			EndView ();
			ShowView ();
		}
		// An open field reports its text with code 99 and is removed before the new one takes its
		// place.
		if (keyboardEditText != null) {
			keyboardEditText.SendText(99);
			if (mGLlayout != null)
				mGLlayout.removeView(keyboardEditText);
			keyboardEditText = null;
		}
		if (keyboardEditText == null) {
			
			keyboardEditText = new CitrusEditText(this,keyboardCreateUID);
			// The raw type does not set a transformation, so password or single-line
			// transformation is set explicitly below.
			keyboardEditText.setRawInputType(keyboardInputType);
			if (keyboardEditString != null) {
				keyboardEditText.setText(keyboardEditString);
				keyboardEditString = null;
			}
			keyboardEditText.setGravity(Gravity.TOP);
			if ((keyboardInputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0)
				keyboardEditText.setTransformationMethod(new PasswordTransformationMethod());
			else if (! keyboardMultiLine)
				keyboardEditText.setTransformationMethod(new SingleLineTransformationMethod());
			if (! keyboardVisibleScreen) {
				keyboardEditText.setTextColor(keyboard_colour_fg);
				keyboardEditText.setBackgroundColor(keyboard_colour_bg);
				if (keyboard_fontsize > 0)
					keyboardEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboard_fontsize);
				if (! keyboardMultiLine)
					keyboardEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				keyboardEditText.setCursorVisible(true);
			} else {
				// hidden edit field: only the on-screen keyboard is visible
				keyboardEditText.setTextColor(0x00000000);
				keyboardEditText.setBackgroundResource(android.R.color.transparent);
				keyboardEditText.setCursorVisible(false);
				
				// NO_EXTRACT_UI keeps a fullscreen input method from showing its own text box for
				// a field that is meant to stay unseen.
				if (!keyboardMultiLine)
					keyboardEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
				else
					keyboardEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			}
			keyboardEditText.addTextChangedListener(this);
			
			keyboardUpdateFilters();
		}
		
		// The listener reports keyboard height on every layout. The same static listener object is
		// used each time, removed first so it is registered once.
		mGLlayout.getViewTreeObserver().removeOnGlobalLayoutListener(viewTreeObserver_onGlobalLayoutListener);
		mGLlayout.getViewTreeObserver().addOnGlobalLayoutListener(viewTreeObserver_onGlobalLayoutListener);
		
		showKeyboard2();
		
	}
	
	/**
	 * Adds the field to the layout if needed, focuses it and shows the soft keyboard.
	 */
	private void showKeyboard2 () {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// With resize requested, the window leaves fullscreen and fits system windows so the
		// layout shrinks above the keyboard.
		if ((keyboardVisibleScreen) && (keyboardScreenResize)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				getWindow().setDecorFitsSystemWindows(true);
		} else if ((keyboardVisibleScreen) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R))
			getWindow().setDecorFitsSystemWindows(false);
		
		if (keyboardEditText == null)
			return;
		
		if( mGLlayout.indexOfChild(keyboardEditText) == -1 )
		{
			// A field still held by a layout dropped in onPause is taken from it first.
			if( keyboardEditText.getParent() != null)
				((ViewGroup)keyboardEditText.getParent()).removeView(keyboardEditText);
			
			// A visible field goes on top; a hidden one is inserted at index 0, under the GL view.
			if(! keyboardVisibleScreen)
			{
				if ((keyboardoffset_left==0)&&(keyboardoffset_top==0)&&(keyboardoffset_right==0)&&(keyboardoffset_bottom==0))
				{
					mGLlayout.addView(keyboardEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					keyboardoffset_maxx = 0x7FFFFFFF;
					keyboardoffset_maxy = 0x7FFFFFFF;
				}
				else
				{
					DisplayMetrics displaymetrics= new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					int sw = displaymetrics.widthPixels;
					int sh = displaymetrics.heightPixels;
					// For a 1080 by 1920 screen with margins 10, 100, 10, 200, maxx is 1070 and
					// maxy 1720, so the field is 1060 by 1620 at 10, 100.
					keyboardoffset_maxx = sw - keyboardoffset_right;
					keyboardoffset_maxy = sh - keyboardoffset_bottom;
					mGLlayout.addView(keyboardEditText, new AbsoluteLayout.LayoutParams(keyboardoffset_maxx -keyboardoffset_left, keyboardoffset_maxy-keyboardoffset_top, keyboardoffset_left,keyboardoffset_top));
				}
			}
			else
			{
				if ((keyboardoffset_left==0)&&(keyboardoffset_top==0)&&(keyboardoffset_right==0)&&(keyboardoffset_bottom==0))
					mGLlayout.addView(keyboardEditText, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				else
				{
					DisplayMetrics displaymetrics= new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					int sw = displaymetrics.widthPixels;
					int sh = displaymetrics.heightPixels;
					keyboardoffset_maxx = sw - keyboardoffset_right;
					keyboardoffset_maxy = sh - keyboardoffset_bottom;
					mGLlayout.addView(keyboardEditText,  0,new AbsoluteLayout.LayoutParams(keyboardoffset_maxx -keyboardoffset_left, keyboardoffset_maxy-keyboardoffset_top, keyboardoffset_left,keyboardoffset_top));
				}
			}
		}
		
		keyboardEditText.requestFocus();
		
		// The forced toggle and the implicit show are both made so the keyboard appears for the
		// new field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.showSoftInput(keyboardEditText, InputMethodManager.SHOW_IMPLICIT);
		keyboardEditText.imm = imm;
		keyboardEditText.checkColour = true;
		// A select-all request is used once; MSG_SHOWKEYBOARD then keeps that selection.
		if(keyboardSelectAll)
		{
			keyboardSelectAll = false;
			keyboardEditText.selectAll();
		}
	}
	
	/**
	 * Clears the static field at once so later messages and text callbacks ignore it, reports code
	 * 99, and posts removal to the main thread.
	 */
	protected void
	cancelKeyboard
			()
	{
		keyboardNeedCreate = false;
		if(keyboardEditText == null)
			return;
		CitrusEditText e;
		e = keyboardEditText;
		keyboardEditText = null;
		e.SendText(99);
		SendThreadMessage(MSG_CANCELKEYBOARD, e);
	}
	
	protected void clearKeyboard () {
		SendThreadMessage(MSG_CLEARKEYBOARD);
	}
	
	protected void cutKeyboard () {
		SendThreadMessage(MSG_CUTKEYBOARD);
	}
	
	protected void copyKeyboard () {
		SendThreadMessage(MSG_COPYKEYBOARD);
	}
	
	protected void pasteKeyboard () {
		SendThreadMessage(MSG_PASTEKEYBOARD);
	}
	
	
	private void
	cancelKeyboard2
			(
					CitrusEditText e
			)
	{
		if(e == null)
			return;
		
		e.EndText(99);
		return;
	}
	
	/**
	 * Negative offsets become 0; the upper clamp to the text length happens in handleMessage, and
	 * no message is sent if the cursor is already there.
	 */
	public void
	setCursorPos
			(
					int iOffset
			)
	{
		
		if(iOffset < 0)
			iOffset = 0;
		
		keyboardEditTextMoveCursorTo = iOffset;
		if(keyboardEditText != null)
			if(iOffset == keyboardEditText.getSelectionStart())
				return;
		
		SendThreadMessage(MSG_KEYBOARD_MOVE_CURSOR);
	}
	
	/**
	 * Returns 0 when no field is open or the selection cannot be read.
	 */
	public int
	getCursorPos
			()
	{
		if(keyboardEditText != null)
			try
			{
				return keyboardEditText.getSelectionStart();
			}
			catch(Exception e)
			{
				return 0;
			}
		else
			return 0;
	}
	
	/**
	 * Set by the native side before SendJavaDialogMessage; onCreateDialog reads them each time the
	 * dialog is rebuilt.
	 */
	public static String Dialog_Title = "_MISSINGTITLE_";
	public static String Dialog_Text = "_MISSINGTEXT_";
	public static ArrayList<String> Dialog_Buttons = new ArrayList<>();
	public static int Dialog_Theme = 0;
	
	/**
	 * Builds a non-cancelable dialog from the Dialog statics; the native side gets the chosen
	 * button index through nativeDialogButton.
	 */
	@Override
	protected Dialog
	onCreateDialog
			(
					int id
			)
	{
		String strtmp;
		
		int type = 0;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, Dialog_Theme);
		
		if(id == DIALOG_FROMJAVA)
		{
			alertDialogBuilder = alertDialogBuilder.setCancelable(false);
			
			// With more than 3 buttons, type takes bit 1 for a title and bit 2 for a text; for
			// example title "Save?" and empty text gives 1, so only the title is shown.
			if(Dialog_Buttons.size() > 3)
			{
				// too many buttons for the dialog, so they are shown as a list under a combined title
				if(!Dialog_Title.isEmpty())
					type += 1;
				if(!Dialog_Text.isEmpty())
					type += 2;
				
				switch(type)
				{
					default:
						case 0:
						strtmp = null;
						break;
					case 1:
						strtmp = Dialog_Title;
						break;
					case 2:
						strtmp = Dialog_Text;
						break;
					case 3:
						strtmp = Dialog_Title + "\n" + Dialog_Text;
						break;
				}
				if(strtmp != null)
					alertDialogBuilder = alertDialogBuilder.setTitle(strtmp);
				
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(
							DialogInterface dialog,
							int which)
					{
						dialog.cancel();
						// In list form the index passed on is the list position of the chosen
						// button.
						JavaCallbacks.instance.nativeDialogButton(which);
					}
				};
				
				alertDialogBuilder = alertDialogBuilder.setItems( Dialog_Buttons.toArray(new String[Dialog_Buttons.size()]), dialogClickListener );
			}
			else
			{
				if(!Dialog_Title.isEmpty())
					alertDialogBuilder = alertDialogBuilder.setTitle(Dialog_Title);
				if(!Dialog_Text.isEmpty())
					alertDialogBuilder = alertDialogBuilder.setMessage(Dialog_Text);
				
				// Up to 3 buttons become positive, negative and neutral in list order; type is
				// still 0 here, and each listener passes its own position 0, 1 or 2.
				for (String s : Dialog_Buttons)
				{
					final int iButton = type;
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
								DialogInterface dialog,
								int which)
						{
							dialog.cancel();
							JavaCallbacks.instance.nativeDialogButton(iButton);
						}
					};
					switch(type)
					{
						default:
							break;
						case 0:
							alertDialogBuilder = alertDialogBuilder.setPositiveButton(s, dialogClickListener);
							break;
						case 1:
							alertDialogBuilder = alertDialogBuilder.setNegativeButton(s, dialogClickListener);
							break;
						case 2:
							alertDialogBuilder = alertDialogBuilder.setNeutralButton(s, dialogClickListener);
							break;
					}
					type = type+1;
				}
			}
		}
		return alertDialogBuilder.create();
	}
	
	
	public void SendJavaDialogMessage ()
	{
		SendThreadMessage(MSG_SHOWJAVADIALOG);
	}
	
	/**
	 * Returns 0 if no layout has that name; otherwise the GL view is paused, the layout resource
	 * replaces the content, and the GL view is dropped.
	 */
	public int loadXMLView (
		String viewListName)
	{
		int layout = CitrusAndroidApplication.getIdentifier(viewListName, "layout");
		if(layout == 0)
		{
			Log.v("CitrusAndroidActivity", "loadXMLView: id==null");
			return 0;
		}
		
		HideView();
		setContentView(layout);
		EndView();
		return layout;
	}
	
	private static final int EXTERNAL_PDFVIEWER = 3;
	
	/**
	 * Returns -1 if the file cannot be found, -2 if no app can show a PDF, and 0 once the viewer
	 * is started with read access to a content URI.
	 */
	public int loadPDFExternal (
		String pcURI,
		int iUserPath)
	{
		File toOpen = JavaCallbacks.GetSharedFile(pcURI, false);
		if(null == toOpen) return -1;
		
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(FileProvider.getUriForFile(this, CitrusAndroidApplication.packageName + ".fileprovider", toOpen), "application/pdf");
		target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			startActivity(target);
		}
		catch(ActivityNotFoundException e)
		{
			Log.e("CitrusAndroidActivity", e.getMessage());
			return -2;
		}
		return 0;
	}
	
	/**
	 * Only while a PDF view exists, the edit field losing focus ends it with code 5.
	 */
	@Override
	public void onFocusChange (
		View view,
		boolean b)
	{
		try
		{
			if(pdfView != null)
			{
				CitrusEditText e = keyboardEditText;
				if((!b) && (view == e))
					e.EndText(5);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	private int pdf_version = 1;
	private View pdfView = null;
	/**
	 * Set by loadPDF and cleared by closePDF; while set, ShowView re-shows the PDF after each
	 * rebuild.
	 */
	private String pdfName = null;
	/**
	 * Name last loaded into the current view; showPdfView reloads when pdfName is a different
	 * string reference.
	 */
	private String pdfNameOld = null;
	private int pdfUserPath = JavaCallbacks.IO_ROOT_DATA;
	/**
	 * Kept up to date by onPageChanged so a rebuilt view opens at the same page.
	 */
	private int pdfPage = 0;
	private int pdfFlags = 0;
	
	/**
	 * Returns the loadPDFExternal result, 3 for an http or https name, -3 for a missing or non-PDF
	 * file, or the viewer version after posting MSG_PDF_SHOW.
	 */
	public int
	loadPDF
			(
					String pcURI,
					int iUserPath,
					int flags
					)
	{
		
		if((flags & PDF_CREATE_FLAG_ANDROID_EXTERNAL) != 0)
			return loadPDFExternal(pcURI, iUserPath);
		
		pdf_version = 5;
		
		
		if((flags & (PDF_CREATE_FLAG_OUTLINE | PDF_CREATE_FLAG_SEARCHABLE | PDF_CREATE_FLAG_ANDROID_BARTEKSC)) != 0)
			pdf_version = 5;
		
		// A null name keeps the current document and only posts a show.
		if(pcURI != null)
		{
			if (((pdf_version == 2) || (pdf_version == 5)) && (pcURI.startsWith("http:") || pcURI.startsWith("https:")))
				return 3;
			
			// user path 2 is the app assets, anything else must be a real PDF file
			if(iUserPath != JavaCallbacks.IO_ROOT_DATA)
				try
				{
					File fileRead = new File( JavaCallbacks.getRootPath(iUserPath), pcURI );
					if( ! fileRead.exists() )
						return -3;
					if( fileRead.isDirectory() )
						return -3;
					FileInputStream inputStream = new FileInputStream( fileRead );
					
					byte magic[] = new byte[1024];
					inputStream.read( magic );
					inputStream.close();
					int i=0;
					// Leading tab, line feed, carriage return and space bytes are skipped, then
					// "%PDF-" must follow, so "\n%PDF-1.7" is accepted.
					while( (magic[i]==9) || (magic[i]==0xa) || (magic[i]==0xd) || (magic[i]==32) )
						i++;
					if( (magic[i+0]!='%') || (magic[i+1]!='P') || (magic[i+2]!='D') || (magic[i+3]!='F')  )
						return -3;
					i+=4;
					if(   (magic[i]!='-')  )
						return -3;
				}
				catch(Exception e)
				{
					return -3;
				}
			
			pdfName        = pcURI;
			pdfUserPath    = iUserPath;
			pdfPage        = 0;
			pdfFlags       = flags;
		}
		
		SendThreadMessage(MSG_PDF_SHOW);
		return pdf_version;
	}
	
	public void
	reloadPDF
			(
			)
	{
		SendThreadMessage(MSG_PDF_SHOW);
	}
	
	public void
	closePDF
			(
			)
	{
		pdfName = null;
		pdfNameOld = null;
		pdfPage    = 0;
		pdfAttributes = null;
		pdfAttributesTouch = null;
		SendThreadMessage(MSG_PDF_HIDE);
	}
	
	@Override
	public void onPageChanged(int page, int pageCount) {
		pdfPage = page;
	}

	/**
	 * Makes the PDF view if needed, loads the document when the name changed, and places the view
	 * at pdf_x, pdf_y, pdf_w, pdf_h in the given layout.
	 */
	public void showPdfView (
		AbsoluteLayout mGLlayout2)
	{
		boolean bBehind;
		
		try
		{
			bBehind = ((pdfFlags & PDF_CREATE_FLAG_BEHIND)!=0);
			
			if( pdfView == null)
			{
				if(pdfName == null)
					return;
				pdfNameOld = null;
				
				if(pdf_version == 5)
				{
					PDFView.setScrollHandles(
						CitrusAndroidApplication.getIdentifier("default_scroll_handle_left", "drawable"),
						CitrusAndroidApplication.getIdentifier("default_scroll_handle_right", "drawable"),
						CitrusAndroidApplication.getIdentifier("default_scroll_handle_top", "drawable"),
						CitrusAndroidApplication.getIdentifier("default_scroll_handle_bottom", "drawable")
					);
					
					pdfView = new PDFView(this, null);
					pdfView.setBackgroundColor(0xFF7F7F7F);
					
					// A view in front needs layer mode 0 and one behind needs mode 1; the nested
					// ShowView drops this new view through EndView and builds, loads and attaches
					// a replacement, so the outer call then only updates its layout.
					if( !bBehind )
					{
						if(CitrusGLSurfaceView.currentLayerMode==1)
						{
							CitrusGLSurfaceView.requiredLayerMode = 0;
							EndView();
							ShowView();
							mGLlayout2 = mGLlayout;
						}
					}
					else
					{
						if(CitrusGLSurfaceView.currentLayerMode!=1)
						{
							CitrusGLSurfaceView.requiredLayerMode = 1;
							EndView();
							ShowView();
							mGLlayout2 = mGLlayout;
						}
					}
				}
			}
			
			if (pdfName != pdfNameOld) {
				pdfNameOld = pdfName;
				PDFView.Configurator c;
				int defaultPage = pdfPage;
				if (pdfView instanceof PDFView) {
					if (!pdfName.startsWith("http:") && !pdfName.startsWith("https:")) {
						// Names under the data root are read from assets, other roots from the
						// shared file, and http or https names from the URI.
						if (pdfUserPath == JavaCallbacks.IO_ROOT_DATA)
							c = ((PDFView)pdfView).fromAsset(pdfName);
						else
							c = ((PDFView)pdfView).fromFile(JavaCallbacks.GetSharedFile(pdfName,pdfUserPath));
					} else
						c = ((PDFView)pdfView).fromUri(Uri.parse(pdfName));
					// Both fit bits give BOTH, one bit gives that side, and no bit keeps the
					// library default.
					if ((pdfFlags & (PDF_CREATE_FLAG_FIT_HEIGHT|PDF_CREATE_FLAG_FIT_WIDTH)) == (PDF_CREATE_FLAG_FIT_HEIGHT|PDF_CREATE_FLAG_FIT_WIDTH))
						c = c.pageFitPolicy(FitPolicy.BOTH);
					else if ((pdfFlags & PDF_CREATE_FLAG_FIT_WIDTH) != 0)
						c = c.pageFitPolicy(FitPolicy.WIDTH);
					else if ((pdfFlags & PDF_CREATE_FLAG_FIT_HEIGHT) != 0)
						c = c.pageFitPolicy(FitPolicy.HEIGHT);
					c.defaultPage(defaultPage)
							.onPageChange(this)
							.scrollHandle(new DefaultScrollHandle(this))
							.linkHandler(this)
							.spacing(7) // in dp
							.onDraw(this)
							.onTap(this)
							.load();
					
				}
			}
			pdfView.setClickable(true);
			pdfView.setEnabled(true);
			
			
			// With a layout the view goes behind at index 0 or on top; with none it becomes the
			// whole content view.
			if (mGLlayout2 != null)
			{
				AbsoluteLayout.LayoutParams l = new AbsoluteLayout.LayoutParams(
						pdf_w,
						pdf_h,
						pdf_x,
						pdf_y);
				
				if(pdfView.getParent() == mGLlayout2)
					pdfView.setLayoutParams(l);
				else
				{
					if(pdfView.getParent() != null)
						((ViewGroup)pdfView.getParent()).removeView(pdfView);
					
					if(bBehind)
						mGLlayout2.addView( pdfView, 0, l);
					else
						mGLlayout2.addView( pdfView, l);
				}
			}
			else
				this.setContentView(pdfView);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Places any view in the current layout, moving it from another parent if needed; errors and a
	 * missing layout are ignored.
	 */
	protected static void addView(View pdfView, AbsoluteLayout.LayoutParams position){
        if (pdfView == null)
            return;
		try
		{
			AbsoluteLayout mGLlayout = i.mGLlayout;
			if( mGLlayout == null)
				return;
			
			if(pdfView.getParent() == mGLlayout)
				pdfView.setLayoutParams(position);
			else
			{
				if(pdfView.getParent() != null)
					((ViewGroup)pdfView.getParent()).removeView(pdfView);
				mGLlayout.addView( pdfView, position);
			}
			
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * A URI link goes to testPdfLoad only when pdfLinkCallback is set; a page link jumps unless
	 * that callback returns false, for example page 4 is offered as "#page4".
	 */
	@Override
	public void handleLinkEvent(LinkTapEvent event) {
		if (pdfView != null) {
			if (pdfView instanceof PDFView) {
				
				String uri = event.getLink().getUri();
				if((uri != null) && (!uri.isEmpty()) )
				{
					if(pdfLinkCallback)
						JavaCallbacks.testPdfLoad(uri,false);
				}
				else
				{
					Integer page = event.getLink().getDestPageIdx();
					if(page!=null)
					{
						if(pdfLinkCallback)
						{
							if(!JavaCallbacks.testPdfLoad("#page"+Integer.toString(page),true))
								return;
						}
						((PDFView)pdfView).jumpTo(page);
					}
				}
			}
		}
	}

/**
 * Runs the search on the calling thread, passes each result to PDFSearchResult, and returns 0, or
 * -1 without a PDF view.
 */
protected int searchPDF(
	String[] searchStrings,final int[] ints)
{
	if(pdfView!=null)
		if(pdfView instanceof PDFView)
		{
			final PDFView p = (PDFView)pdfView;
			p.startSearch(searchStrings,ints);
			Object[] obj;
			while( null!=(obj = p.nextSearchResult()) )
			{
				JavaCallbacks.PDFSearchResult(obj,0);
			}
			p.endSearch();
			return 0;
		}
	return -1;
}

/**
 * Showing the result is posted to the UI thread, so 1 only means it was queued.
 */
protected int selectPDFsearchResult(final String[] jsonStr)
	{
		if(pdfView!=null)
			if(pdfView instanceof PDFView)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run ()
					{
						try
						{
							((PDFView)pdfView).showSearchResult(jsonStr);
						}
						catch(Exception e){}
					}
				});
				return 1;
			}
		return -1;
	}

	/**
	 * Adds one JSON object with text, page and, when present, a children array built by recursion.
	 */
	private static void getBookmark(PdfDocument.Bookmark bm
		,JavaCallbacks.TinyJsonArray jsonArray
	)
	{
		JavaCallbacks.TinyJson _jo = new JavaCallbacks.TinyJson();
		_jo.addStringSafe("text",bm.getTitle());
		_jo.addInt("page",(int)bm.getPageIdx());
		if (bm.hasChildren())
		{
			JavaCallbacks.TinyJsonArray childArray = new JavaCallbacks.TinyJsonArray();
			for(PdfDocument.Bookmark ob : bm.getChildren()) 
			{
				getBookmark(ob,childArray);
			}
			_jo.addArray("children",childArray.result());
		}
		jsonArray.addObject(_jo.result());
	}

/**
 * Returns a JSON array of the outline, or null with no view, an empty outline or any error.
 */
protected String getPDFbookmarks()
	{
		if(pdfView!=null)
			if(pdfView instanceof PDFView)
			{
				try
				{
					List<PdfDocument.Bookmark> b = ((PDFView)pdfView).getTableOfContents();
					if((b==null)||(b.isEmpty()))
						return null;
					JavaCallbacks.TinyJsonArray jsonArray = new JavaCallbacks.TinyJsonArray();
					for(PdfDocument.Bookmark bm : b) 
					{
						getBookmark(bm,jsonArray);
					}
					return jsonArray.result();
				}
				catch(Exception e){}
			}
		return null;
	}

protected int selectPDFbookmark(final String[] bookmark){

		if(pdfView!=null)
			if(pdfView instanceof PDFView)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run ()
					{
						try
						{
							((PDFView)pdfView).showBookmark(bookmark);
						}
						catch(Exception e)
						{}
					}
				});
				return 1;
			}

		return -1;
	}
	
	/**
	 * Document size as a JSON object with width and height, or null without a PDF view.
	 */
	protected String getPDFsize()
	{
		View v = pdfView;
		PDFView p;
		if(v!=null)
			if(v instanceof PDFView) {
				p = (PDFView) v;
				JavaCallbacks.TinyJson jsonObject = new JavaCallbacks.TinyJson();
				float[] f = p.getDocumentSize();
				jsonObject.addFloat("width", f[0]);
				jsonObject.addFloat("height", f[1]);
				return jsonObject.result();
			}
		return null;
	}
	
	/**
	 * Current scroll offsets as a JSON object with x and y, or null without a PDF view.
	 */
	protected String getPDFpos()
	{
		View v = pdfView;
		PDFView p;
		if(v!=null)
			if(v instanceof PDFView) {
				p = (PDFView) v;
				JavaCallbacks.TinyJson jsonObject = new JavaCallbacks.TinyJson();
				jsonObject.addFloat("x", p.getCurrentXOffset());
				jsonObject.addFloat("y", p.getCurrentYOffset());
				return jsonObject.result();
			}
		return null;
	}

	/**
	 * Posts the move to the UI thread and returns 1, or 0 without a PDF view.
	 */
	protected int setPDFpos(float[] fa)
	{
		View v = pdfView;
		if(v!=null)
			if(v instanceof PDFView) {
				final float fX = fa[0];
				final float fY = fa[1];
				runOnUiThread(new Runnable()
				{
					@Override
					public void run ()
					{
						try
						{
							((PDFView)pdfView).setPosition(fX,fY);
						}
						catch(Exception e)
						{}
					}
				});
				return 1;
			}
		return 0;
	}

	/**
	 * Defaults of 1 are returned when no PDF view exists.
	 */
	protected float getPDFzoom()
	{
		View v = pdfView;
		if(v!=null)
			if(v instanceof PDFView)
				return ((PDFView) pdfView).getZoom();
		return 1f;
	}
	
	protected int getPDFpageCount(){
		View v = pdfView;
		if(v!=null)
			if(v instanceof PDFView)
				return ((PDFView) pdfView).getPageCount();
		return 1;
	}
	
	protected void setPDFpos(
		float fX,
		float fY)
	{
		View v = pdfView;
		PDFView p;
		if(v!=null)
			if(v instanceof PDFView) {
				p = (PDFView) v;
			}
	}
	
	/**
	 * Image drawn over a PDF page; fX, fY are the centre and fWidth, fHeight the box, all as
	 * fractions of the page, while fW, fH are bitmap pixels.
	 */
	static private class PDFAttribute
	{
		String pcText                       = null;
		
		String pcImageURL                   = null;
		int    tColour                      = 0xFF000000;
		
		float fX                            = 0.0f;
		float fY                            = 0.0f;
		float fWidth                        = 0.0f;
		float fHeight                       = 0.0f;
		
		int eType                           = 0;
		int iIndex                          = 0;
		int iRoot;
		boolean bTouch                      = false;
		
		Bitmap image                        = null;
		
		float fW                            = 0.0f;
		float fH                            = 0.0f;
		float fAspectRatio                  = 0.0f;
		
		/**
		 * touchMatrix and touchPosRaw are written by onLayerDrawn; onTap maps them once into
		 * touchPos.
		 */
		Matrix touchMatrix                  = null;
		
		RectF touchPosRaw                   = null;
		RectF touchPos                      = null;
	}
	
	/**
	 * Outer index is the page number and each inner list holds that page's attributes;
	 * pdfAttributesTouch lists the touchable ones across pages.
	 */
	private static ArrayList<ArrayList<PDFAttribute>> pdfAttributes = null;
	private static ArrayList<PDFAttribute> pdfAttributesTouch = null;
	
	protected static boolean pdfLinkCallback;
	protected static int pdf_x;
	protected static int pdf_y;
	protected static int pdf_w;
	protected static int pdf_h;
	
	/**
	 * fa holds left, top, width, height as page fractions, iia holds page, colour, index, type,
	 * root and touch, and pc holds text and image URL; returns 1, or 0 on error.
	 */
	protected int addAttribute(
			float[] fa,
			String[] pc,
			int[] iia,
			Bitmap b)
	{
		try
		{
			
			if(pdfAttributes == null)
				pdfAttributes = new ArrayList<>();
			
			int i2 = iia[0];
			
			// Empty page lists are added until the page index is valid.
			while (i2>=pdfAttributes.size())
			{
				pdfAttributes.add(new ArrayList<PDFAttribute>());
			}
			
			PDFAttribute a = new PDFAttribute();
			a.pcText        = pc[0];
			a.pcImageURL    = pc[1];
			a.tColour       = iia[1];
			a.iIndex        = iia[2];
			a.eType         = iia[3];
			a.iRoot         = iia[4];
			a.bTouch        = iia[5]!=0;
			// The left edge is turned into the centre, so x 0.1 with width 0.2 gives fX 0.2.
			a.fX            = fa[0]+fa[2]*0.5f;
			a.fY            = fa[1]+fa[3]*0.5f;
			a.fWidth        = fa[2];
			a.fHeight       = fa[3];
			a.image         = b;
			if(a.image != null)
			{
				a.fW            = b.getWidth();
				a.fH            = b.getHeight();
				a.fAspectRatio  = a.fW/a.fH;
			}
			
			pdfAttributes.get(i2).add(a);
			if(a.bTouch)
			{
				if(pdfAttributesTouch == null)
					pdfAttributesTouch = new ArrayList<>();
				pdfAttributesTouch.add(a);
			}
			
			// Redraw so onLayerDrawn paints the new attribute.
			pdfView.invalidate();
			return 1;
		} catch(Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Draws each image attribute of the shown page, fitted into its box and centred, and records
	 * the box of touchable ones.
	 */
	@Override
	public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {

	try
	{
		
		if(pdfAttributes == null)
			return;
		if (displayedPage < 0 || displayedPage >= pdfAttributes.size())
			return;
		
		ArrayList<PDFAttribute> al = pdfAttributes.get(displayedPage);
		if(al == null)
			return;
		Paint p = null;
		
		for(PDFAttribute a : al)
		{
			if(a.image == null)
				continue;
			
			float fW = a.fWidth*pageWidth;
			float fH = a.fHeight*pageHeight;
			
			// fit the image inside the annotation box keeping its aspect ratio
			float fAspectRatio =a.fAspectRatio*fH/fW;
			float fDrawW = fW;
			float fDrawH = fH;
			
			if(fAspectRatio>1.0f)
			{
				fDrawH = fH/fAspectRatio;
			}
			else
			{
				fDrawW = fW*fAspectRatio;
			}
			
			float fX = a.fX*pageWidth;
			float fY = a.fY*pageHeight;
			RectF r = new RectF(fX-fDrawW*0.5f,fY-fDrawH*0.5f,fX+fDrawW*0.5f,fY+fDrawH*0.5f);
			
			if (a.tColour != 0x80000000 /*CLEAR*/)
			{
				if(p == null)
					p = new Paint();
				// The filter multiplies each channel by tColour and adds nothing, which tints the
				// bitmap.
				p.setColorFilter(new LightingColorFilter(
						a.tColour,
						0x00000000
				));
				canvas.drawBitmap(a.image,null,r,p);
			}
			else
				canvas.drawBitmap(a.image,null,r,(Paint)null);
			
			if(a.bTouch)
			{
				// The whole box, not the fitted image, is the touch area, stored with the canvas
				// matrix of this draw.
				a.touchMatrix = canvas.getMatrix();
				a.touchPosRaw = new RectF(fX-fW*0.5f,fY-fH*0.5f,fX+fW*0.5f,fY+fH*0.5f);
			}
		}
	}
	catch(Exception e){}
	}

	/**
	 * Checks the first pointer against each touch area in insertion order; the first hit is
	 * reported and the tap consumed.
	 */
	@Override
	public boolean onTap(MotionEvent e)
	{
	try
	{
		if(pdfAttributesTouch != null)
		{
			float eX = e.getX(0);
			float eY = e.getY(0);
			for(PDFAttribute a : pdfAttributesTouch)
			{
				
				RectF r = a.touchPos;
				
				// map the touch area to screen space once after each draw
				if(a.touchMatrix != null)
				{
					Matrix m = a.touchMatrix;
					r = a.touchPosRaw;
					// mapRect changes touchPosRaw in place, and clearing touchMatrix stops it
					// being mapped twice.
					m.mapRect(r);
					a.touchPos = r;
					a.touchMatrix = null;
				}
				if((r != null) && (r.contains(eX,eY)))
				{
					JavaCallbacks.pdfAnnotationSelected(a.iIndex);
					return true;
				}
			}
		}
	}
	catch(Exception e2){}
		return false;
	}

					
	/**
	 * Removes the view from the given layout and drops it; pdfName stays, so the next show makes a
	 * new view.
	 */
	void hidePdfView (AbsoluteLayout mGLlayout2)
	{
		if(pdfView == null)
			return;
		try
		{
			if(mGLlayout2 != null)
				mGLlayout2.removeView(pdfView);
		}
		catch(Exception e)
		{
		}
		pdfView = null;
	}
	
	// dateTimeParams entries: [1] left, [2] top, [3] width, [4] height, [5] type (0 date, 1 time),
	// [6] year, [7] month, [8] day, [9] hour, [10] minute, [11] min date, [12] max date (seconds); -3 marks handled
	public void showDateTime () {
		if (app == null) return;
		if (app.dateTimeParams == null) return;
		long dateTimeParams[];
		int i;
		// Each slot i has its params in dateTimeParams[i] and its view in dateTimeViews[i]; a null
		// params entry removes and forgets the view.
		for(i = 0;i<app.dateTimeParams.length;i++){
			dateTimeParams = app.dateTimeParams[i];
			
			View dateTimeView = app.dateTimeViews[i];
			if (dateTimeParams == null) {
				if (dateTimeView != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if(imm != null)
						imm.hideSoftInputFromWindow(dateTimeView.getWindowToken(), 0);
					ViewParent vp = dateTimeView.getParent();
					if (vp == mGLlayout)
						mGLlayout.removeView(dateTimeView);
					app.dateTimeViews[i] = null;
				}
			} else {
				boolean update = false;
				boolean resize = false;
				if (dateTimeView == null) {
					// Pickers need layer mode 0, so the view is rebuilt first; the rebuild's own
					// showDateTime (in ShowView) shows every slot.
					if (CitrusGLSurfaceView.currentLayerMode == 1) {
						CitrusGLSurfaceView.requiredLayerMode = 0;
						EndView();
						ShowView();
						return;
					}
					
					int iType = (int) dateTimeParams[5];
					switch(iType){
						case 0:
							dateTimeView = new DatePicker(this);
							break;
						case 1:
							dateTimeView = new TimePicker(this);
							((TimePicker)dateTimeView).setOnTimeChangedListener(jcb);
							break;
						default:
							return;
					}
					// The slot index is stored as the view id, so it can be read back from the
					// view.
					dateTimeView.setId(i);
					app.dateTimeViews[i] = dateTimeView;
					mGLlayout.addView(dateTimeView, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (int)dateTimeParams[1], (int)dateTimeParams[2]));
					resize = true;
					update = true;
				} else if (dateTimeParams[3]!=-3L)
				{
					if (dateTimeView.getParent() == mGLlayout) {
						int newWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
						// A requested width is used only if it is larger than the measured one.
						if ((dateTimeParams[3] > 0L) && (dateTimeView.getWidth() > 0)) {
							newWidth = (int) Math.max(dateTimeParams[3], dateTimeView.getWidth());
						}
						if ((dateTimeParams[4] != dateTimeView.getHeight()))
							resize = true;
						
						dateTimeView.setLayoutParams(new AbsoluteLayout.LayoutParams(newWidth,ViewGroup.LayoutParams.WRAP_CONTENT, (int)dateTimeParams[1], (int)dateTimeParams[2]));
						update = true;
					}
				}
				else
				{
					// Handled params mean a rebuild only needs the view moved into the new layout
					// with its old layout params.
					if(mGLlayout.indexOfChild(dateTimeView) < 0 )
					{
						AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)dateTimeView.getLayoutParams();
						ViewGroup parentViewGroup = (ViewGroup)dateTimeView.getParent();
						if( parentViewGroup != null )
							parentViewGroup.removeView( dateTimeView );
						mGLlayout.addView( dateTimeView, layoutParams);
					}
				}
				
				if (update) {
					if ((dateTimeParams[3] <= 0L) || (dateTimeParams[4] <= 0L) || (resize)) {
						final int j = i;
						final View dateTimeViewF = dateTimeView;
						// Posted so the size is read after layout, when width and height are
						// known.
						dateTimeView.post(new Runnable() {
							@Override
							public void run() {
								try {
									jcb.dateTimeSize(j, dateTimeViewF.getWidth(),dateTimeViewF.getHeight());
								} catch(Exception e){}
							}
						});
					}
					dateTimeParams[3] = -3L;
					dateTimeParams[4] = -3L;
				}
				
				// Year, month and day or hour and minute are applied once and then marked handled.
				if(dateTimeParams[6]>=0L) {
					int iType = (int) dateTimeParams[5];
					switch (iType) {
						case 0:
							DatePicker datePicker = ((DatePicker) dateTimeView);
							datePicker.init((int) dateTimeParams[6], (int) dateTimeParams[7], (int) dateTimeParams[8], jcb);
							break;
						case 1:
							((TimePicker) dateTimeView).setCurrentHour((int) dateTimeParams[9]);
							((TimePicker) dateTimeView).setCurrentMinute((int) dateTimeParams[10]);
							break;
					}
					dateTimeParams[6] = -3L;
				}
				if(dateTimeParams[12]>0) {
					if( dateTimeParams[5]==0)
					{
						DatePicker datePicker = ((DatePicker)dateTimeView);
						// The limits are in seconds and the picker wants milliseconds, so 86400
						// becomes 86400000.
						long l = dateTimeParams[12]*1000L;
						try {
							datePicker.setMaxDate(l);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					dateTimeParams[12]  = -3L;
				}
				if(dateTimeParams[11]>0) {
					if( dateTimeParams[5]==0)
					{
						DatePicker datePicker = ((DatePicker)dateTimeView);
						long l = dateTimeParams[11]*1000L;
						try {
							datePicker.setMinDate(l);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					dateTimeParams[11]  = -3L;
				}
			}
		}
	}
	
	int showPhotoBehind (int ix[]) {
		return citrusCamera.showPhotoBehind(ix);
	}
	
	void hidePhotoBehind () {
		citrusCamera.hidePhotoBehind();
	}
	
	private void endPhotoBehind () {
		citrusCamera.endPhotoBehind(mGLlayout);
	}
	
	/**
	 * Asks the camera helper which layer mode it needs and rebuilds the view if the current mode
	 * differs, before showing the preview.
	 */
	void showPhotoBehind2 () {
		int iLayerMode = CitrusCamera.getLayerMode(CitrusGLSurfaceView.currentLayerMode);
		if (CitrusGLSurfaceView.currentLayerMode != iLayerMode) {
			CitrusGLSurfaceView.requiredLayerMode = iLayerMode;
			EndView();
			ShowView();
		}
		citrusCamera.showPhotoBehind2(mGLlayout,this);
	}
	
	public void refreshCamera() {
		citrusCamera.refreshCamera();
	}
	
	void snapPhotoBehind (boolean bNoShutter) {
		citrusCamera.snapPhotoBehind(bNoShutter);
	}
	
	void snapPhotoBehind2 () {
		citrusCamera.snapPhotoBehind2(this);
	}

	protected static void checkBarcode ()
	{
		i.citrusCamera.checkBarcode();
	}

	/**
	 * Indexes into aiWebViewParams for position, size, flags and the path root of a local page.
	 */
	final private static int WEBPARAM_X = 0;
	final private static int WEBPARAM_Y = 1;
	final private static int WEBPARAM_WIDTH = 2;
	final private static int WEBPARAM_HEIGHT = 3;
	final private static int WEBPARAM_FLAGS = 4;
	final private static int WEBPARAM_PATHTYPE = 5;

	protected static int[]  aiWebViewParams = null;
	
	/**
	 * Stores the parameters and content on the calling thread and posts the show; in layer mode 1
	 * the BEHIND bit is added to the caller's array and the result, so flags 1 give 9.
	 */
	public int
	showWebView (
	  int[]    aiWebViewParams2,
	  String  pcURI,
	  String  strText,
	  String  pcBase
	)
	{
		aiWebViewParams = aiWebViewParams2;
		if(pcURI        != null)  webViewURL  = pcURI;
		if(strText      != null)  webViewHTML = strText;
		if(pcBase       != null)  webViewBaseURL = pcBase;

		webview_enabled  = true;
		SendThreadMessage(MSG_SHOW_WEBVIEW_2);
		int flags = aiWebViewParams2[WEBPARAM_FLAGS];
		if(CitrusGLSurfaceView.currentLayerMode==1)
			aiWebViewParams2[WEBPARAM_FLAGS] = ( flags |= WEB_CREATE_FLAG_BEHIND );
		return flags;
	}
	
	protected static boolean webview_enabled  = true;
	protected static boolean webview_busy = false;
	protected static boolean webview_url_callback = false;
	protected static WebView webview;
	private static boolean webviewCanGoBack = false;
	private static boolean webviewCanGoForward = false;
	private static int webViewHeight = 0;
	private static String webViewBaseURL;
	private static String webViewHTML;
	
	/**
	 * Makes the web view if needed, loads pending URL or HTML once, and places it in the layout at
	 * the stored position and size.
	 */
	private void showWebview2 () {
		if(aiWebViewParams==null)
			return;
		int flags = aiWebViewParams[WEBPARAM_FLAGS];
		// A behind view needs layer mode 1; a front view in mode 1 is marked BEHIND instead of
		// rebuilding.
		if( (flags & WEB_CREATE_FLAG_BEHIND)!=0 )
		{
			if(CitrusGLSurfaceView.currentLayerMode != 1)
			{
				CitrusGLSurfaceView.requiredLayerMode = 1;
				EndView();
				ShowView();
			}
		}
		else
		{
			if(CitrusGLSurfaceView.currentLayerMode == 1)
				aiWebViewParams[WEBPARAM_FLAGS] = (flags |= WEB_CREATE_FLAG_BEHIND);
		}
		
		if (webview == null) {
			if((flags & WEB_CREATE_FLAG_NO_SCROLL)!=0)
			{
				webview = new NoScrollWebView(this);
				webview.setVerticalScrollBarEnabled(false);
				webview.setHorizontalScrollBarEnabled(false);
				webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
			}
			else if((flags & WEB_CREATE_FLAG_NO_BOUNCE)!=0)
			{
				webview = new WebView(this);
				// Every move event is consumed, so dragging never scrolls the page.
				webview.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch (
						View v,
						MotionEvent event)
					{
						return (event.getAction() == MotionEvent.ACTION_MOVE);
					}
				});
				
				webview.setVerticalScrollBarEnabled(false);
				webview.setHorizontalScrollBarEnabled(false);
				webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
			}
			else
			{
				webview = new WebView(this);
				webview.setVerticalScrollBarEnabled(true);
				webview.setHorizontalScrollBarEnabled(true);
			}
			if((flags & WEB_CREATE_FLAG_NO_JAVASCRIPT)==0)
				webview.getSettings().setJavaScriptEnabled(true);
			if((flags & WEB_CREATE_FLAG_FORCE_ZOOM)!=0)
			{
				webview.getSettings().setSupportZoom(true);
				webview.getSettings().setBuiltInZoomControls(true);
				webview.getSettings().setDisplayZoomControls (false);
			}
			webview_busy = false;
			if ((flags & (WEB_CREATE_FLAG_MIXED_COMPATIBLE | WEB_CREATE_FLAG_MIXED_UNSAFE)) != 0)
			{
				webview.getSettings().setMixedContentMode((flags & WEB_CREATE_FLAG_MIXED_UNSAFE) != 0 ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
			if ((flags & WEB_CREATE_FLAG_ALLOW_WEB_STORAGE) != 0)
			{
				webview.getSettings().setDomStorageEnabled(true);
			}
			webview.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean
				shouldOverrideUrlLoading
						(
								WebView view,
								String url
						)
				{
					String fallbackUrl = null;
					try
					{
						// An intent URL with a browser_fallback_url extra has that fallback loaded
						// instead.
						if (url.startsWith("intent://"))
						{
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							if(intent != null)
							{
								fallbackUrl = intent.getStringExtra("browser_fallback_url");
								if( fallbackUrl != null )
									url = fallbackUrl;
							}
						}
					} catch (Exception e) {}
					// The engine may refuse a URL; returning true then stops the load.
					if( webview_url_callback )
					{
						if( !JavaCallbacks.testUrlLoad(url) )
							return true;
					}
					// webview_busy makes webViewLoading(1) and webViewLoading(0) go out once per
					// loading period.
					if(! webview_busy) {
						webview_busy = true;
						JavaCallbacks.webViewLoading(1);
					}
					if( fallbackUrl != null )
					{
						view.loadUrl(fallbackUrl);
						return true;
					}
					return false; // then it is not handled by default action
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					if(! webview_busy) {
						webview_busy = true;
						JavaCallbacks.webViewLoading(1);
					}
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if( webview_busy )
					{
						webview_busy = false;
						JavaCallbacks.webViewLoading(0);
					}
				}
			});
			webviewCanGoBack = false;
			webviewCanGoForward = false;
			webViewHeight = 0;
		}
		ViewGroup v;
		
		if (webViewURL != null) {
			// A value with "://" is loaded as a URL; anything else is read as a local file under
			// the path root and shown as HTML.
			if (webViewURL.contains("://"))
				webview.loadUrl(webViewURL);
			else
			{
				byte[] b = null;
				try {
					int iUserPath = aiWebViewParams[WEBPARAM_PATHTYPE];
					b = JavaCallbacks.loadFile(webViewURL, iUserPath);
					if (b != null) webViewHTML = new String(b, "utf-8");
				} catch (Exception e) {
				}
			}
			webViewURL = null;
		}

		if (webViewHTML != null) {
			if( (flags & WEB_CREATE_FLAG_ALLOW_FILE_LINK)!=0 )
				webview.loadDataWithBaseURL("file://", webViewHTML, "text/html", "utf-8", null);
			else if (webViewBaseURL != null && webViewBaseURL.length() > 0)
				webview.loadDataWithBaseURL(webViewBaseURL, webViewHTML, "text/html", "utf-8", null);
			else
				webview.loadData(webViewHTML, "text/html", "utf-8");
			webViewHTML = null;
			webViewBaseURL = null;
		}
		v = (ViewGroup)webview.getParent();
		if ( v == mGLlayout)
			webview.setLayoutParams(new AbsoluteLayout.LayoutParams(aiWebViewParams[WEBPARAM_WIDTH], aiWebViewParams[WEBPARAM_HEIGHT], aiWebViewParams[WEBPARAM_X], aiWebViewParams[WEBPARAM_Y]));
		else
		{
			if (v != null)
				v.removeView(webview);
			// A behind view is inserted at index 0, under the GL view.
			if((flags & WEB_CREATE_FLAG_BEHIND)==0)
				mGLlayout.addView(webview, new AbsoluteLayout.LayoutParams(aiWebViewParams[WEBPARAM_WIDTH], aiWebViewParams[WEBPARAM_HEIGHT], aiWebViewParams[WEBPARAM_X], aiWebViewParams[WEBPARAM_Y]));
			else
				mGLlayout.addView(webview, 0, new AbsoluteLayout.LayoutParams(aiWebViewParams[WEBPARAM_WIDTH], aiWebViewParams[WEBPARAM_HEIGHT], aiWebViewParams[WEBPARAM_X], aiWebViewParams[WEBPARAM_Y]));
		}
	}
	
	/**
	 * Clearing the parameters stops ShowView re-adding the view; returns 1 if a view existed and
	 * removal was posted.
	 */
	public int
	hideWebView
			(
			)
	{
		aiWebViewParams = null;

		if (webview == null) return 0;
		SendThreadMessage(MSG_HIDE_WEBVIEW_2);
		return 1;
	}
	
	private void hideWebview2 () {
		if(mGLlayout != null)
			mGLlayout.removeView(webview);
		// Loading a blank page stops the old page before the view is dropped.
		webview.loadUrl("about:blank");
		webview = null;
	}
	
	/**
	 * Returns the value cached by the last MSG_TEST_WEBVIEW and posts a refresh for the next call.
	 */
	protected int testWebviewBack () {
		if (webview == null) return 0;
		SendThreadMessage(MSG_TEST_WEBVIEW);
		return (webviewCanGoBack ? 1 : 0);
	}
	
	protected int testWebviewForward () {
		if (webview == null) return 0;
		SendThreadMessage(MSG_TEST_WEBVIEW);
		return (webviewCanGoForward?1:0);
	}
	
	/**
	 * The height is asked for only while the cache is 0; a later content change does not refresh
	 * it.
	 */
	protected int getWebviewHeight () {
		if (webview == null) return 0;
		if (webViewHeight == 0) SendThreadMessage(MSG_TEST_WEBVIEW);
		return webViewHeight;
	}
	
	public void keepAwake  (boolean bA) {
		bKeepAwake = bA;
		SendThreadMessage(MSG_KEEP_AWAKE);
		
	}

	/**
	 * Reports the keyboard height as root height minus the visible frame, so a 2400 root with a
	 * visible frame of 0 to 1500 gives 900.
	 */
	private static class Citrus_viewTreeObserver_onGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout(
		) {
			try {
				final AbsoluteLayout mGLlayout = CitrusAndroidActivity.i.mGLlayout;
				Rect r = new Rect();
				
				mGLlayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = mGLlayout.getRootView().getHeight();
				
				int heightDiff = screenHeight - (r.bottom - r.top);
				JavaCallbacks.keyboardHeight(heightDiff);
			}
			catch(Exception e){}	
		}
	}
	/**
	 * One static object, so showKeyboard2a can remove it before adding it and it is registered
	 * once.
	 */
	private		static Citrus_viewTreeObserver_onGlobalLayoutListener viewTreeObserver_onGlobalLayoutListener       = new Citrus_viewTreeObserver_onGlobalLayoutListener();
	
	private boolean bKeepAwake = false;
	
	protected static boolean bUserFileGetTitle;
	protected static boolean bUserFileGetArtist;

	/**
	 * Returns left, top, right and bottom insets of the system bars from R on, or null before R.
	 */
	protected int[] getInsets() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			Insets insets = getWindow().getDecorView().getRootWindowInsets().getInsets(WindowInsets.Type.statusBars()|WindowInsets.Type.systemBars()|WindowInsets.Type.navigationBars());
				return new int[]{insets.left, insets.top, insets.right, insets.bottom};
		} else return null;
	}

	@Override
	public void onRequestPermissionsResult (
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		// Only request code 1 is handled; bit 1 marks a grant and bit 2 a denial, so one granted
		// and one denied gives 3, reported as mixed.
		if (grantResults.length > 0) {
			if (requestCode == 1) {
				int iResult = 0, granted = 0;
				for (int i = 0; i < grantResults.length; i++) {
					if ((grantResults[i] == PackageManager.PERMISSION_GRANTED))
						granted |= 1;
					else
						granted |= 2;
				}
				if (granted == 1) iResult = JavaCallbacks.PERMISSION_STATUS_GRANTED;
				else if (granted == 2) iResult = JavaCallbacks.PERMISSION_STATUS_NO;
				else if (granted == 3) iResult = JavaCallbacks.PERMISSION_STATUS_MIXED;
				
				JavaCallbacks.permissionResult(iResult);
			}
		}
	}
	
	/**
	 * Passes the packageName plus ".callbackindex" extra to the reminder callback, null when it is
	 * absent.
	 */
	private void handleReminderIntent(Intent intent) {
		JavaCallbacks.ReminderCallback(intent.getStringExtra(CitrusAndroidApplication.packageName+".callbackindex"));
	}
	
	@Override
	public void
	onNewIntent(Intent intent) {
		// setIntent makes the next getIntent return this intent, and newIntent has it handled as
		// the app comes back, also when onStart ran first. The reminder index is passed on at
		// once, null if absent.
		setIntent (intent);
		newIntent = intent;
		handleReminderIntent(intent);
	}
	
	
	@Override
	public void
	onLowMemory() {
		super.onLowMemory();
		// -1 marks the low-memory call; onTrimMemory passes the system's trim level instead.
		if (jcb != null) jcb.lowMemory(-1);
	}
	
	@Override
	public void
	onTrimMemory(int l) {
		super.onTrimMemory(l);
		if (jcb != null) jcb.lowMemory(l);
	}
	
	public int
	HandleCommand
			(
					String cmd,
					int n
			)
	{
		return 0;
	}
	
	public void
	StartAdverts
			(
			)
	{
	}
	
	public void
	StopAdverts
			(
			)
	{
	}
	
	/**
	 * Web view whose scroll methods do nothing: computeScroll and scrollTo are empty and
	 * overScrollBy reports no over-scroll.
	 */
	private class NoScrollWebView extends WebView {
		NoScrollWebView (Context c) {
			super(c);
		}
		@Override
		public void computeScroll()
		{
			// override method to do nothing
		}
		
		@Override
		public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
		{
			return false; // no over scrolling
		}
		
		@Override
		public void scrollTo(int x, int y)
		{
			// override method to do nothing
		}
	}
}
