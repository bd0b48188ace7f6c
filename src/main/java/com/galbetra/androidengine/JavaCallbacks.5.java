package com.galbetra.androidengine;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.DatePicker;
import android.widget.TimePicker;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JavaCallbacks extends BroadcastReceiver implements
	SoundPool.OnLoadCompleteListener,
	TimePicker.OnTimeChangedListener,
	DatePicker.OnDateChangedListener,
	FileFilter
{
	private static String[] cipher_last_strings;
	private static int cipher_last_flags;
	public static JavaCallbacks instance;
	private static CitrusAndroidActivity mActivity;
	private static CitrusAndroidApplication mApp;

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
		if ((flags & 4) != 0) {
			ArrayList<String> arr = new ArrayList<String>(Arrays.asList((String[])reminders));
			arr.add("");
			reminders = arr.toArray();
		}
		if ((flags & 1) != 0) {
			for (int i = 0; i < reminders.length; i ++)
				CancelReminder((String)reminders[i], context);
			reminders = new String [0];
		} else {
			int replace = -1;
			if (compare2 != null) {
				for (int i = 0; i < reminders.length; i ++)
					if (((String)reminders[i]).startsWith(compare2)) replace = i;
				// Replace the empty-string dummy value with the supplied reminder to set
				if ((flags & 4) != 0) {
					if (replace == -1) replace = reminders.length - 1;
					reminders[replace] = newVal;
				}
				if ((flags & 2) != 0) {
					CancelReminder(compare2, context);
					if (replace != -1) reminders[replace] = null;
				}
			}
			int start = 0;
			int end = (flags & 8) != 0 ? reminders.length : 0;
			if ((flags & (16 | 4)) != 0 && replace >= 0) start = replace;
			if ((flags & (16 | 4)) != 0 && replace >= 0) end = replace + 1;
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
		if (flags == 1) {
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
	}

	private static SecureRandom image_random = null;
	private static int iReminderCount = -1;

	private static Geocoder _geocoder = null;
	private static MediaMetadataRetriever mVideoRetriever = null;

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
					byte[] resultByte = messageDigest.digest();
					return resultByte;
				} catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
				return null; }
			case (185): // usable space on the root path
				if (flags == 0 || flags == 1 || flags == 2)
					value = "0";
				else {
					File root = new File(getRootPath(flags));
					value = "" + ((long)(root.getUsableSpace()));
				}
				break;
			case (191): // total space on the root path
				if (flags == 0 || flags == 1 || flags == 2)
					value = "0";
				else {
					File root = new File(getRootPath(flags));
					value = "" + (long)(root.getTotalSpace());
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
					Mac sha256_HMAC = Mac.getInstance("HmacMD5");
					SecretKeySpec secret_key = new SecretKeySpec(keyBytes, sha256_HMAC.getAlgorithm());
					sha256_HMAC.init(secret_key);
					return sha256_HMAC.doFinal(bytes_in);
				} catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
				 catch (InvalidKeyException e) { e.printStackTrace(); }
				 catch (Exception e) { e.printStackTrace(); }
				return null;
			case (235): // HMAC-SHA1
				try {
					byte[] keyBytes = new byte[20];
					for (int i = 0; i < keyBytes.length; i += 1)
						keyBytes[i] = (byte)intData[i];
					Mac sha256_HMAC = Mac.getInstance("HmacSHA1");
					SecretKeySpec secret_key = new SecretKeySpec(keyBytes, sha256_HMAC.getAlgorithm());
					sha256_HMAC.init(secret_key);
					return sha256_HMAC.doFinal(bytes_in);
				} catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
				 catch (InvalidKeyException e) { e.printStackTrace(); }
				 catch (Exception e) { e.printStackTrace(); }
				return null;
			case (236): // HMAC-SHA256
				try {
					byte[] keyBytes = new byte[32];
					for (int i = 0; i < keyBytes.length; i += 1)
						keyBytes[i] = (byte)intData[i];
					Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
					SecretKeySpec secret_key = new SecretKeySpec(keyBytes, sha256_HMAC.getAlgorithm());
					sha256_HMAC.init(secret_key);
					return sha256_HMAC.doFinal(bytes_in);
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
}
