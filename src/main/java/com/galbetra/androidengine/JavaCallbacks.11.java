package com.galbetra.androidengine;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import java.io.FileFilter;
import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class JavaCallbacks extends BroadcastReceiver implements SoundPool.OnLoadCompleteListener, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener,FileFilter {
	
	public static JavaCallbacks instance;
	public native void nativeResize(int width, int height);
	public native void nativeResize2(int a1, int a2, int scale);
	public native void nativeSetKeyboardText(byte[] text,int x, int y);
	public native void nativeDone();
	public native void nativeSetTilt(float[] data,int keys);
	public native int nativeRender();
	public native void nativePause();
	public native void nativeButton(int option);
	public native void nativeDialogButton(int option);
	public native void nativeUserImage(int id, int width, int height);
	public native void nativeInit(byte[] files);
	public native int nativeTouch(int x, int y, int event, int id, int point);
	private native void nativeSetLocation2(float latitude, float longitude, float altitude, float accuracy, float speed);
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
	static public Dialog reminderDialog = null;
	private static MediaMetadataRetriever mVideoRetriever=null;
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
	     // as is.
	     jcb.onReceive(this, getIntent(),true, this);
	     DialogFragment alert = new ReminderDialogFragment();
	     alert.show(getSupportFragmentManager(), "CitrusEngine");
	 }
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
private static class SpawnThreadTask extends AsyncTask<Integer, Void, Void> {
    @Override
    protected Void doInBackground(Integer... threadId) {
		// Needs a non-null static instance. Only the first argument is used.
		instance.nativeSpawnThread(threadId[0]);
    	return null;
    }
}
}
