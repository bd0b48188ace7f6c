package com.galbetra.androidengine;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.DatePicker;
import android.widget.TimePicker;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Locale;

public class JavaCallbacks extends BroadcastReceiver implements SoundPool.OnLoadCompleteListener,
		TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener, FileFilter {

	private static Uri emailAttachmentLast;
	private static int emailAttachments;
	private static boolean emailEmpty;
	public static JavaCallbacks instance;
	private static CitrusAndroidActivity mActivity;
	private static CitrusAndroidApplication mApp;
	private static CitrusSoundRecorder soundRecorder;
	private static CitrusSoundObject[] sounds;
	private static int iReminderCount = -1;
	private static int oggOffset = 0;
	private static String screenshotName = "";
	private static Intent emailIntent = null;
	private static ArrayList<Uri> emailUris = new ArrayList<>();
	private static boolean bShareAnyApp = false;
	protected static WeakReference<WebPostTask> currentWebPostTask = null;

	public static int handleCommand(int command, String stringValue, int intValue) {
		int intReturnValue = 0;
		boolean bValue = intValue != 0;

		if (stringValue == null)
			stringValue = "";

		// ===== Command cases ======================================================================

		switch (command) {
			// ==========================================================================================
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
					emailIntent.addFlags(1);
					emailIntent.addFlags(2);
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
				CitrusAndroidActivity.SendThreadMessage(21, new Integer(intValue));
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
				CitrusAndroidActivity.SendThreadMessage(24);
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
				handleStringCommand(121, 0, Locale.getDefault().getLanguage().toString());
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
					CitrusAndroidActivity.SendThreadMessage(29);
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
				UpdateReminders(1, null, null, CitrusAndroidActivity.i);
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
				if (status == 4)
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
				UpdateReminders(2, Integer.toString(intValue), null, CitrusAndroidActivity.i);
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
					AppOpsManager notifcationManager = (AppOpsManager) appContext.getSystemService("appops");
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
						Object result = checkOpNoThrowMethod.invoke(notifcationManager, value, uid, pkg);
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
							sendIntent.setType("vnd.android-dir/mms-sms");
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
}
