package com.galbetra.androidengine;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class JavaCallbacks extends BroadcastReceiver
	implements SoundPool.OnLoadCompleteListener, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener, FileFilter {
	private static CitrusAndroidApplication mApp;
	private static CitrusAndroidActivity mActivity;

	private static AssetManager amgr;

	public static JavaCallbacks instance;
	private static AudioManager mAudioManager;
	public static SoundPool mSoundPool;
	private static CitrusSoundObject[] sounds;
	private static long iDeleteTime=0;
	private static int oggOffset=0;
	public static int[] aiResizedImage;
	public static byte[] aiSavedImage;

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
		nativeTouch(0,-1,null,-1,-1);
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
	public static int PlayVideo(int iScrn_x,int iScrn_y,int iScrn_width,int iScrn_height,String sPath,int iWidth,int iHeight,int iBitrate,int iFrameRate)
	{
		try
			{
				CitrusAndroidActivity.setVideoPos(iScrn_x,iScrn_y,iScrn_width,iScrn_height);
				// The video position is set before this check, so it applies to the pre-loaded
				// video as well.
				if(sPath==null){
					CitrusAndroidActivity.SetNextVideoScale(iBitrate);
					CitrusAndroidActivity.SendThreadMessage(28);
					return 0;
				}

				if(sPath.startsWith("youtube/")){ // YouTube paths are not played here
					return 0;
				}

				CitrusAndroidActivity.SetNextVideo(sPath,iWidth,iHeight,iBitrate,iFrameRate);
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

	public static void VideoSize(int w,int h,int d,int p)
	{
		String [] sInfo=new String[4];
		sInfo[0]=Integer.toString(w);
		sInfo[1]=Integer.toString(h);
		sInfo[2]=Integer.toString(d);
		sInfo[3]=Integer.toString(p);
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

	private static String[] _paths=new String[10];
	protected static String getRootPath(int iType) {
		// Out-of-range types fall back to type 3, which the default case resolves to the internal
		// files directory.
		if(iType<0 || iType>=_paths.length) iType=3; // error case
		String sPath=_paths[iType];
		if(sPath!=null){
			if(iType!=5) return sPath;
			// The cache path is cached but checked again on each call, since the system may delete
			// that directory.
			if(new File(sPath).exists()) return sPath; // the cache directory can be erased at any time
		}
		switch(iType){
			case 0:
				// Caching the empty string lets later calls for type 0 return early.
				_paths[iType]="";
				return "";
			case 2: // asset folder, not cached
				return "";
			case 5:
				File fex2=mApp.getExternalCacheDir();
				if(fex2==null) fex2=mApp.getCacheDir(); // Use local cache
				sPath=fex2.getAbsolutePath();
			break;
			case 6:
				sPath=getExternalPath("data","download");
			break;
			case 7:
				sPath=getExternalPath("data","userpic");
			break;
			case 8:
				sPath=getExternalPath("data","usersound");
			break;
			case 9:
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

		if(iEx==2) // Asset folder
		{
			ArrayList<String> afiles=new ArrayList<String>();
	    try
			{
				String[] sends=amgr.list(sPath);
				if(sends!=null)
				{
					if(strs.length<2||strs[1].length()==0)
					{
						for (String send:sends) afiles.add(send);
					}
					else
					{
						for (String send:sends)
						{
							boolean bFound=false;
							for(int i=1;i<strs.length;i++) if(send.endsWith(strs[i])) bFound=true;
							if(bFound) afiles.add(send);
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

	public static byte[] loadFile(String str, int iExFervor)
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
				return scanFilesUser(str,iExFervor);
			}
			if (iExFervor == 1 || iExFervor==2)
			{
				fis=getInputStream(str);
			}
			else if(str.startsWith("content://"))
			{
				fis=mApp.getContentResolver().openInputStream(Uri.parse(str));
			}
			else
			{
				String sPath=getRootPath(iExFervor);
				File f=new File(sPath+str);
				if(!f.exists())return null;
				if(CitrusAndroidApplication.debug)Log.v("JavaCallbacks","loadFile: loading file " + str);
				fis=new FileInputStream(f);
			}
			if(fis==null) return null;

			int size=fis.available();
			if(CitrusAndroidApplication.debug)Log.v("JavaCallbacks", "loadFile: size=" + String.valueOf(size));
			byte[] data=new byte[size];

			int result=fis.read(data,0,size);
			// A single read shorter than the size from available() is treated as failure rather
			// than returning partial data.
			if(result<size)
			{
				Log.v("JavaCallbacks", "loadFile: result<size");
				return null;
			}
			return data;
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

	public static int testFile(String str, int iExFervor)
	{
		InputStream fis=null;
		try
		{
			if (iExFervor==1 || iExFervor==2)
			{
				fis=getInputStream(str);
				if(fis!=null)
				{
					try {fis.close();}catch(Exception e){}
					return 1;
				}
				return 0;
			}

			String sPath=getRootPath(iExFervor);
			File f=new File(sPath+str);
			return (f.exists())?1:0;
		}
		catch (Exception e)
		{
			// When the existence check throws, a full load decides the answer instead.
			try{if(loadFile(str,iExFervor)!=null) return 1; }catch(Exception e2){}
			return 0;
		}
	}

	public static int saveFile(String str,byte[] sData,int iSize, int iExFervor, int iAppend)
	{
		try
		{
			String sPath=getRootPath(iExFervor)+str;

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
			OutputStream outStream=(OutputStream)new FileOutputStream(new File(sPath),iAppend!=0);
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

	private static String screenshotName="";
	public static void saveScreenshot(String str)
	{
		// The name is stored before the screenshot is requested so it is already set when the
		// capture happens.
		screenshotName=new String(str);
		CitrusAndroidActivity.takeScreenshot();
	}

}
