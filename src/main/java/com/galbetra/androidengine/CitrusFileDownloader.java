/*
 * Downloads a URL to a local file on a background thread that starts as soon as the object is
 * constructed, reporting size, byte progress and completion through JavaCallbacks. The task first
 * compares the reported length with free external storage, then streams the body in chunks sized
 * from that length, optionally aborting once a time limit in seconds passes. downloadFinished
 * receives 0 on success and 1 on any error.
 */
package com.galbetra.androidengine;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class CitrusFileDownloader
{
	private String fileURL;
	private String fileName;
	
	/**
	 * Starts at 1 and drops to 0 when storage is short or the time limit expires.
	 */
	public int success = 1;
	
	private CitrusAndroidActivity activity;
	
	/**
	 * Deadline in nanoseconds; it stays 0 without a time limit, which disables the check.
	 */
	private long timeEnd = 0;
	/**
	 * Limit in seconds; 0 or less means no limit.
	 */
	private long timeLimit;
	
	private static final String TAG = "CitrusFileDownloader";
	
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... aurl) {
			int count;
			InputStream input = null;
			OutputStream output = null;
	
			try {
				
				URL url = new URL(fileURL);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// used to compute a 0-100% progress value
				int lenghtOfFile = conexion.getContentLength();
				
				JavaCallbacks.downloadSize(lenghtOfFile);			
				
				if(lenghtOfFile > GetAvaliableSpace())
				{
					success = 0;
					publishProgress("0","SD CARD FULL!");
					return "ERROR";
				}
				
				// Aims at about 200 reads per file, at least 1 KiB each; e.g. 1,000,000 bytes
				// gives 5,000, while 20,000,000 gives 100,000, which is cut to 65,536 under a time
				// limit so the deadline is checked more often.
				int bufferLen = Math.max(1024, lenghtOfFile / 200);
				
				if (timeLimit > 0 && bufferLen > 65536)
					bufferLen = 65536; //cap the buffer if we are downloading with time limit
				
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(fileName);

				byte data[] = new byte[bufferLen];

				long total = 0;
				
				if (timeLimit > 0)//initialize time out
				{
					// Seconds become nanoseconds, e.g. 30 becomes 30,000,000,000.
					timeEnd = System.nanoTime() + timeLimit * 1000000000;
				}

				while ((count = input.read(data)) != -1) 
				{
					total += count;
					// publishing the progress....
					int progress = (int)((total * 100) / lenghtOfFile);
					// Sends the percent, a percent label and total bytes; only the byte total
					// reaches JavaCallbacks.
					publishProgress(""+progress, progress+"%", total+"");
					output.write(data, 0, count);
					//check timer
					if (timeEnd > 0 && timeEnd < System.nanoTime())
					{
						success = 0;
						output.close();
						
						// Thrown to reach the shared cleanup path, which returns ERROR.
						throw new Exception();
					}
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Log.v(TAG, "error = " + e.toString());
				try {
					if (input != null) input.close();
					if (output != null) output.close();
				} catch (Exception ignored) {
				}
				return "ERROR";
			}
			
			return "OK";
		}
		protected void onProgressUpdate(String... progress) {
			// the "SD CARD FULL!" update carries no byte count
			if (progress.length > 2)
				JavaCallbacks.downloadProgress(Integer.parseInt(progress[2]));     
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("OK")) {
				JavaCallbacks.downloadFinished(0);
			} else JavaCallbacks.downloadFinished(1);
		}
	}
	
	/**
	 * Starts the download at once; timeOut is in seconds.
	 */
	public CitrusFileDownloader(String url, String filename, boolean encrpytion, int timeOut)
	{
		fileURL = url; 
		fileName = filename;
		timeLimit = timeOut;
		
		activity = CitrusAndroidActivity.i;
		
		startDownload();
	}
	
	private void startDownload() {
        new DownloadFileAsync().execute("");
    }

    private void cancelDownload() { }
    
    public static long GetAvaliableSpace()
    { 
    	StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    	// Free bytes on external storage minus a 288 KiB (294,912-byte) reserve; the long cast
    	// comes before the multiply so large volumes do not overflow int.
    	return (long) fs.getAvailableBlocks() * fs.getBlockSize() - (1024*288);
    }
}
