package com.galbetra.androidengine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import java.io.FileFilter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Android callback bridge to the native engine: permissions, network checks, reminders,
// notifications and picker or sensor events.
public class JavaCallbacks extends BroadcastReceiver implements SoundPool.OnLoadCompleteListener, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener, FileFilter {
	public static JavaCallbacks instance;
	private static CitrusAndroidActivity mActivity;
	private static CitrusAndroidApplication mApp;
	private static CitrusSoundRecorder soundRecorder;
	/**
	 * Seeded from the clock and truncated to int, then incremented per reminder, so request codes
	 * differ across runs and within a run.
	 */
	static int iReminderUniqueID = (int) System.currentTimeMillis();
	public static Dialog reminderDialog = null;

       public static int askForPermissions(java.lang.String permissions, int context) {
	        return askForPermissions(permissions.getBytes(), context);
	}
       private static String permissionToString(int c) {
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
	    		boolean didDeny2 = false;
	    		for (byte p : permission) {
	    			if (p > 0) {
		    			String s = permissionToString(p);
		    			// Codes unknown on this SDK level count like granted ones.
		    			if (s == null || ContextCompat.checkSelfPermission(mApp, s) == PackageManager.PERMISSION_GRANTED) {
		    				didDeny2 = true;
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
	    			return 3; // explain, again!
	    		}
	    		if (didDeny) {
	    			return (didDeny2) ?  4 //denied for some, not all
	    					: 2; // denied
	    		}
	    	}
	        return 1; // granted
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
    	    String permanentHolder = aIntent.getStringExtra("uri");
    	    // No reminder data: restart all reminders
    	    if (permanentHolder == null) {
    	    	Log.v("JavaCallbacks","REMINDER_FLAGS_START_ALL");
    	    	UpdateReminders(8, null,null, context);
    	        return;
    	    }
       		// The reminder is one '/'-separated string. Fields 0 (id and callback index), 6
       		// (icon), 7 (flags) and 8 (priority) must parse as integers. Fields 1 (sound), 2
       		// (title), 3 (text) and 15 (channel) are percent-encoded so they can hold '/'.
       		String[] uri = permanentHolder.split("/");
       		if (uri.length < 9) return;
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
	        	UpdateReminders(16, uri[0], permanentHolder, context);
	        	break;
	        	
	        case 0:
	    		UpdateReminders(2, uri[0],null, context);
	        	break;
	        }
        }

		public static int facebookGetPlace(float lati, float longi, int radius, int context) {
			return 4;
		}
        
}
