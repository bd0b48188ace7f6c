package com.galbetra.androidengine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One sound of the engine's sound table (JavaCallbacks.sounds).
 * Short samples play through JavaCallbacks.mSoundPool: Play returns the SoundPool stream ID (0 when
 * nothing played). Longer sounds, and any sound with a start offset or loop points, play through
 * their own MediaPlayer: Play returns -1, which JavaCallbacks turns into an encoded sound index.
 * Paths: "content://" uris, "http://" or "https://" URLs, absolute file paths (as built from
 * JavaCallbacks.getRootPath, optionally with "file://"), anything else is an asset path.
 * Times are in milliseconds.
 */
public class CitrusSoundObject
{
	private static final String TAG = "CitrusSoundObject";
	// SoundPool keeps decoded samples in memory (about 1 MB each), so only short sounds go there.
	private static final int POOL_MAX_MS = 5000;
	// SetFlags bit: pause the sound while it is set, resume when it is cleared.
	private static final int SOUND_FLAG_PAUSE = 1;
	// TextToSpeech flags bit: queue the text after what is being spoken instead of interrupting it.
	private static final int SPEECH_FLAG_QUEUE = 1;
	private static final int LOOP_CHECK_MS = 10;

	public boolean valid = false;

	private final int iStartMs;
	private final int iLoopStartMs;
	private final int iLoopEndMs;
	private final boolean bDo1stOnly;
	private float fVolume;
	private int iDuration = 0;

	// MediaPlayer path
	private MediaPlayer player = null;
	private Handler loopHandler = null;
	private Runnable loopCheck = null;

	// SoundPool path
	private int iPoolId = 0;
	private boolean bPoolReady = false;
	private AssetFileDescriptor poolAfd = null;
	private int iStreamId = 0;
	private int iStreamLoop = 0;
	private long lPlayStart = 0;
	private long lPauseStart = 0;
	private boolean bPending = false;
	private float fPendingVolume = 0;
	private int iPendingLoop = 0;

	private boolean bStarted = false; // a play is in progress (playing or paused)
	private boolean bFlagPaused = false;
	private boolean bBGPaused = false;

	// Text to speech
	private static TextToSpeech tts = null;
	private static int ttsStatus = 1; // last onInit status; 1 while waiting for it
	private static boolean ttsReady = false;
	private static int ttsUtterance = 0;
	private static final ArrayList<String[]> ttsPending = new ArrayList<String[]>();
	private static final ArrayList<Integer> ttsPendingFlags = new ArrayList<Integer>();

	private CitrusSoundObject(int iStartMs, int iLoopStartMs, int iLoopEndMs, float fVolume, int iDo1stOnly)
	{
		this.iStartMs = iStartMs;
		this.iLoopStartMs = iLoopStartMs;
		this.iLoopEndMs = iLoopEndMs;
		this.fVolume = fVolume;
		this.bDo1stOnly = (iDo1stOnly != 0);
	}

	/**
	 * Loads a sound. sPath is the source; sQt, sVp8, sAiff and sRvb are alternative encodings of the
	 * same sound, tried in that order when sPath is empty or does not load. iStartMs is where each
	 * play starts. Loop points: a loop runs from iLoopStartMs to iLoopEndMs (to the end when
	 * iLoopEndMs is 0); both 0 (or negative) means no loop. fVolume is the volume until Play or
	 * SetVolume give another. iDo1stOnly: a Play while the sound is still playing does not start it
	 * again. Never null; valid is false when no source loaded.
	 */
	public static CitrusSoundObject LoadSound(String sPath, int iStartMs, int iLoopStartMs, int iLoopEndMs, float fVolume, String sRvb, String sQt, String sVp8, int iDo1stOnly, String sAiff)
	{
		CitrusSoundObject sound = new CitrusSoundObject(iStartMs, iLoopStartMs, iLoopEndMs, fVolume, iDo1stOnly);
		String[] sources = { sPath, sQt, sVp8, sAiff, sRvb };
		for (String s : sources)
		{
			if ((s == null) || (s.length() == 0))
				continue;
			if (sound.Open(s))
				break;
		}
		if (!sound.valid)
			Log.v(TAG, "LoadSound: cannot load " + sPath);
		return sound;
	}

	private boolean HasLoop()
	{
		return (iLoopStartMs > 0) || (iLoopEndMs > 0);
	}

	private static boolean IsRemote(String s)
	{
		return s.startsWith("http://") || s.startsWith("https://") || s.startsWith("content://");
	}

	private static String FilePath(String s)
	{
		if (s.startsWith("file://"))
			return s.substring(7);
		if (s.startsWith("/"))
			return s;
		return null;
	}

	private boolean Open(String s)
	{
		MediaPlayer mp = new MediaPlayer();
		try
		{
			String sFile = FilePath(s);
			if (s.startsWith("content://"))
				mp.setDataSource(CitrusAndroidApplication.i, Uri.parse(s));
			else if (IsRemote(s))
				mp.setDataSource(s);
			else if (sFile != null)
				mp.setDataSource(sFile);
			else
			{
				AssetFileDescriptor afd = JavaCallbacks.getAssetFileDescriptor(s);
				if (afd == null)
				{
					mp.release();
					return false;
				}
				try
				{
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			mp.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
			mp.prepare();
			iDuration = mp.getDuration();
		}
		catch (Exception e)
		{
			Log.v(TAG, "Open: " + s + " Exception=" + e.toString());
			mp.release();
			return false;
		}

		SoundPool pool = JavaCallbacks.mSoundPool;
		if ((pool != null) && (iDuration > 0) && (iDuration <= POOL_MAX_MS) && (iStartMs <= 0) && !HasLoop() && !IsRemote(s))
		{
			int id = 0;
			try
			{
				String sFile = FilePath(s);
				if (sFile != null)
					id = pool.load(sFile, 1);
				else
				{
					poolAfd = JavaCallbacks.getAssetFileDescriptor(s);
					if (poolAfd != null)
						id = pool.load(poolAfd, 1);
				}
			}
			catch (Exception e)
			{
				Log.v(TAG, "Open: SoundPool " + s + " Exception=" + e.toString());
				id = 0;
			}
			if (id != 0)
			{
				// The sample is played from the pool once PoolReady reports it loaded.
				mp.release();
				iPoolId = id;
				valid = true;
				return true;
			}
			CloseAfd();
		}

		player = mp;
		player.setVolume(fVolume, fVolume);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mediaPlayer)
			{
				Completed(mediaPlayer);
			}
		});
		valid = true;
		return true;
	}

	private synchronized void Completed(MediaPlayer mediaPlayer)
	{
		if (mediaPlayer != player)
			return;
		if (bStarted && HasLoop() && !bFlagPaused && !bBGPaused)
		{
			try
			{
				player.seekTo(iLoopStartMs > 0 ? iLoopStartMs : 0);
				player.start();
				return;
			}
			catch (Exception e)
			{
				Log.v(TAG, "onCompletion: Exception=" + e.toString());
			}
		}
		bStarted = false;
	}

	// Loop ends before the end of the sound are watched while the player runs.
	private void StartLoopCheck()
	{
		if (iLoopEndMs <= 0)
			return;
		if (loopHandler == null)
		{
			loopHandler = new Handler(Looper.getMainLooper());
			loopCheck = new Runnable()
			{
				@Override
				public void run()
				{
					LoopCheck();
				}
			};
		}
		loopHandler.removeCallbacks(loopCheck);
		loopHandler.postDelayed(loopCheck, LOOP_CHECK_MS);
	}

	private void StopLoopCheck()
	{
		if (loopHandler != null)
			loopHandler.removeCallbacks(loopCheck);
	}

	private synchronized void LoopCheck()
	{
		if ((player == null) || !bStarted || bFlagPaused || bBGPaused)
			return;
		try
		{
			if (player.getCurrentPosition() >= iLoopEndMs)
				player.seekTo(iLoopStartMs > 0 ? iLoopStartMs : 0);
		}
		catch (Exception e)
		{
			Log.v(TAG, "LoopCheck: Exception=" + e.toString());
			return;
		}
		loopHandler.postDelayed(loopCheck, LOOP_CHECK_MS);
	}

	/**
	 * Starts the sound. fVolume is used when iVolume is not 0 or fVolume is above 0, else the
	 * sound's own volume. iLoop: repeat count for pool samples (-1 forever); for a MediaPlayer sound
	 * without loop points, non-zero loops the whole sound.
	 * Returns the SoundPool stream ID, -1 for a MediaPlayer sound, 0 when nothing played.
	 */
	public synchronized int Play(int iVolume, float fVolume, int iLoop)
	{
		if (!valid)
			return 0;
		if ((iVolume != 0) || (fVolume > 0f))
			this.fVolume = fVolume;
		float v = this.fVolume;
		if (player != null)
		{
			if (bDo1stOnly && bStarted)
				return -1;
			try
			{
				player.setVolume(v, v);
				player.setLooping((iLoop != 0) && !HasLoop());
				player.seekTo(iStartMs > 0 ? iStartMs : 0);
				player.start();
			}
			catch (Exception e)
			{
				Log.v(TAG, "Play: Exception=" + e.toString());
				return 0;
			}
			bStarted = true;
			bFlagPaused = false;
			StartLoopCheck();
			return -1;
		}
		return PlayPool(v, iLoop);
	}

	private int PlayPool(float v, int iLoop)
	{
		SoundPool pool = JavaCallbacks.mSoundPool;
		if ((pool == null) || (iPoolId == 0))
			return 0;
		if (bDo1stOnly && PoolPlaying())
			return iStreamId;
		if (!bPoolReady)
		{
			// Still loading: it plays when PoolReady comes.
			bPending = true;
			fPendingVolume = v;
			iPendingLoop = iLoop;
			return 0;
		}
		int id = pool.play(iPoolId, v, v, 1, iLoop, 1.0f);
		if (id == 0)
			return 0;
		iStreamId = id;
		iStreamLoop = iLoop;
		lPlayStart = SystemClock.uptimeMillis();
		bStarted = true;
		bFlagPaused = false;
		return id;
	}

	private boolean PoolPlaying()
	{
		if ((iStreamId == 0) || !bStarted)
			return false;
		if (iStreamLoop < 0)
			return true;
		long now = (bFlagPaused || bBGPaused) ? lPauseStart : SystemClock.uptimeMillis();
		if (now - lPlayStart < (long)iDuration * (iStreamLoop + 1))
			return true;
		bStarted = false;
		return false;
	}

	/**
	 * Called by JavaCallbacks.onLoadComplete for every loaded pool sample; true when soundId is
	 * this sound's, which is then ready (and plays if a Play came while it was loading).
	 */
	public synchronized boolean PoolReady(int soundId)
	{
		if ((iPoolId == 0) || (soundId != iPoolId))
			return false;
		bPoolReady = true;
		if (bPending)
		{
			bPending = false;
			PlayPool(fPendingVolume, iPendingLoop);
		}
		return true;
	}

	public synchronized void Stop()
	{
		bPending = false;
		bFlagPaused = false;
		bBGPaused = false;
		if (player != null)
		{
			StopLoopCheck();
			try
			{
				if (player.isPlaying())
					player.pause();
				player.seekTo(0);
			}
			catch (Exception e)
			{
				Log.v(TAG, "Stop: Exception=" + e.toString());
			}
		}
		else if ((iStreamId != 0) && (JavaCallbacks.mSoundPool != null))
		{
			JavaCallbacks.mSoundPool.stop(iStreamId);
		}
		iStreamId = 0;
		bStarted = false;
	}

	/** Stops this sound when iHandle is the SoundPool stream ID of its play; false when it is not. */
	public synchronized boolean StopStream(int iHandle)
	{
		if ((player != null) || (iStreamId != iHandle))
			return false;
		Stop();
		return true;
	}

	public synchronized void Close()
	{
		Stop();
		if (player != null)
		{
			player.release();
			player = null;
		}
		if ((iPoolId != 0) && (JavaCallbacks.mSoundPool != null))
			JavaCallbacks.mSoundPool.unload(iPoolId);
		iPoolId = 0;
		bPoolReady = false;
		CloseAfd();
		valid = false;
	}

	private void CloseAfd()
	{
		if (poolAfd == null)
			return;
		try
		{
			poolAfd.close();
		}
		catch (Exception e)
		{
		}
		poolAfd = null;
	}

	public synchronized void SetVolume(float fVolume)
	{
		this.fVolume = fVolume;
		if (player != null)
			player.setVolume(fVolume, fVolume);
		else if ((iStreamId != 0) && (JavaCallbacks.mSoundPool != null))
			JavaCallbacks.mSoundPool.setVolume(iStreamId, fVolume, fVolume);
	}

	/** 1 while a play is in progress (also while paused or waiting for the pool to load), else 0. */
	public synchronized int TestPlaying()
	{
		if (!valid)
			return 0;
		if (player != null)
			return bStarted ? 1 : 0;
		return (bPending || PoolPlaying()) ? 1 : 0;
	}

	/** 1 while a play in progress is paused (SetFlags pause bit or app in the background), else 0. */
	public synchronized int TestPaused()
	{
		if (!valid)
			return 0;
		if ((player == null) && !PoolPlaying())
			return 0;
		return (bStarted && (bFlagPaused || bBGPaused)) ? 1 : 0;
	}

	/** Length of the sound in ms. */
	public int GetDuration()
	{
		return valid ? iDuration : 0;
	}

	/** Play position in ms (0 when not playing). */
	public synchronized int GetPos()
	{
		if (!valid)
			return 0;
		if (player != null)
		{
			try
			{
				return player.getCurrentPosition();
			}
			catch (Exception e)
			{
				return 0;
			}
		}
		if (!PoolPlaying() || (iDuration <= 0))
			return 0;
		long now = (bFlagPaused || bBGPaused) ? lPauseStart : SystemClock.uptimeMillis();
		return (int)((now - lPlayStart) % iDuration);
	}

	/** Moves the play position to iPosMs (MediaPlayer sounds only; pool samples cannot seek). */
	public synchronized void SetPos(int iPosMs)
	{
		if (player == null)
			return;
		if (iPosMs < 0)
			iPosMs = 0;
		try
		{
			player.seekTo(iPosMs);
		}
		catch (Exception e)
		{
			Log.v(TAG, "SetPos: Exception=" + e.toString());
		}
	}

	/** Flags: bit 0 (SOUND_FLAG_PAUSE) pauses the sound while set and resumes it when cleared. */
	public synchronized void SetFlags(int iFlags)
	{
		boolean bPause = (iFlags & SOUND_FLAG_PAUSE) != 0;
		if (bPause && !bFlagPaused)
		{
			if (bPending || (TestPlaying() == 0))
				return;
			bFlagPaused = true;
			if (!bBGPaused)
				Halt();
		}
		else if (!bPause && bFlagPaused)
		{
			bFlagPaused = false;
			if (!bBGPaused)
				Resume();
		}
	}

	public synchronized void PauseForAppBG()
	{
		if (bBGPaused || (TestPlaying() == 0))
			return;
		bBGPaused = true;
		if (!bFlagPaused)
			Halt();
	}

	public synchronized void UnpauseFromAppBG()
	{
		if (!bBGPaused)
			return;
		bBGPaused = false;
		if (!bFlagPaused)
			Resume();
	}

	private void Halt()
	{
		if (player != null)
		{
			StopLoopCheck();
			try
			{
				if (player.isPlaying())
					player.pause();
			}
			catch (Exception e)
			{
				Log.v(TAG, "Pause: Exception=" + e.toString());
			}
			return;
		}
		lPauseStart = SystemClock.uptimeMillis();
		if ((iStreamId != 0) && (JavaCallbacks.mSoundPool != null))
			JavaCallbacks.mSoundPool.pause(iStreamId);
	}

	private void Resume()
	{
		if (player != null)
		{
			if (!bStarted)
				return;
			try
			{
				player.start();
			}
			catch (Exception e)
			{
				Log.v(TAG, "Resume: Exception=" + e.toString());
				return;
			}
			StartLoopCheck();
			return;
		}
		lPlayStart += SystemClock.uptimeMillis() - lPauseStart;
		if ((iStreamId != 0) && (JavaCallbacks.mSoundPool != null))
			JavaCallbacks.mSoundPool.resume(iStreamId);
	}

	/**
	 * Speaks s[0]. Optional s[1] language tag ("en-US" or "en_US"), s[2] speech rate and s[3]
	 * pitch (1.0 is normal). iFlags bit 0 queues the text after what is being spoken, else it
	 * interrupts it. A null or empty text stops speaking. The engine starts on first use; texts
	 * given before it is ready are spoken when it is.
	 * Returns 1 when spoken or queued, 0 when the engine or the language is not available.
	 */
	public static synchronized int TextToSpeech(String[] s, int iFlags, CitrusAndroidActivity activity)
	{
		if ((s == null) || (s.length == 0) || (s[0] == null) || (s[0].length() == 0))
		{
			ttsPending.clear();
			ttsPendingFlags.clear();
			if (tts != null)
				tts.stop();
			return 1;
		}
		if (tts == null)
		{
			Context context = activity;
			if (context == null)
				context = CitrusAndroidApplication.i;
			if (context == null)
				return 0;
			ttsReady = false;
			ttsStatus = 1;
			ttsPending.clear();
			ttsPendingFlags.clear();
			ttsPending.add(s);
			ttsPendingFlags.add(iFlags);
			TextToSpeech t = new TextToSpeech(context, new TextToSpeech.OnInitListener()
			{
				@Override
				public void onInit(int status)
				{
					TtsInit(status);
				}
			});
			if (ttsStatus == TextToSpeech.ERROR)
			{
				// no engine: the error came before the constructor returned
				Log.v(TAG, "TextToSpeech: no engine");
				t.shutdown();
				ttsPending.clear();
				ttsPendingFlags.clear();
				return 0;
			}
			tts = t;
			return 1;
		}
		if (!ttsReady)
		{
			if ((iFlags & SPEECH_FLAG_QUEUE) == 0)
			{
				ttsPending.clear();
				ttsPendingFlags.clear();
			}
			ttsPending.add(s);
			ttsPendingFlags.add(iFlags);
			return 1;
		}
		return Speak(s, iFlags);
	}

	private static synchronized void TtsInit(int status)
	{
		ttsStatus = status;
		if (tts == null)
			return;
		if (status != TextToSpeech.SUCCESS)
		{
			Log.v(TAG, "TextToSpeech: init failed " + status);
			tts.shutdown();
			tts = null;
			ttsReady = false;
			ttsPending.clear();
			ttsPendingFlags.clear();
			return;
		}
		ttsReady = true;
		for (int n = 0; n < ttsPending.size(); n++)
			Speak(ttsPending.get(n), ttsPendingFlags.get(n));
		ttsPending.clear();
		ttsPendingFlags.clear();
	}

	private static int Speak(String[] s, int iFlags)
	{
		try
		{
			if ((s.length > 1) && (s[1] != null) && (s[1].length() > 0))
			{
				int r = tts.setLanguage(Locale.forLanguageTag(s[1].replace('_', '-')));
				if (r < TextToSpeech.LANG_AVAILABLE)
				{
					Log.v(TAG, "TextToSpeech: language not available " + s[1]);
					return 0;
				}
			}
			if ((s.length > 2) && (s[2] != null) && (s[2].length() > 0))
				tts.setSpeechRate(Float.parseFloat(s[2]));
			if ((s.length > 3) && (s[3] != null) && (s[3].length() > 0))
				tts.setPitch(Float.parseFloat(s[3]));
			int mode = ((iFlags & SPEECH_FLAG_QUEUE) != 0) ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;
			ttsUtterance++;
			int r = tts.speak(s[0], mode, null, TAG + ttsUtterance);
			return (r == TextToSpeech.SUCCESS) ? 1 : 0;
		}
		catch (Exception e)
		{
			Log.v(TAG, "TextToSpeech: Exception=" + e.toString());
		}
		return 0;
	}

	/** Called when the activity stops: ends speech and releases the speech engine. */
	public static synchronized void clean()
	{
		ttsPending.clear();
		ttsPendingFlags.clear();
		ttsReady = false;
		if (tts == null)
			return;
		try
		{
			tts.stop();
			tts.shutdown();
		}
		catch (Exception e)
		{
			Log.v(TAG, "clean: Exception=" + e.toString());
		}
		tts = null;
	}
}
