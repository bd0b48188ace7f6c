/*
 * Plays one video at a time with a MediaPlayer, drawing into a SurfaceView placed inside an
 * AbsoluteLayout, and reports events through JavaCallbacks. The activity's static methods forward
 * to one shared VideoHandler. The settings for the next video (path, root, flags, scale, instance
 * index) are static fields on VideoHandler, so they survive when that handler is swapped for a new
 * one. doPlayVideo adds the view; its surfaceCreated callback then builds and prepares the player,
 * and playback starts only after both onPrepared and onVideoSizeChanged have fired. stopVideo, a
 * finished non-looping video, a load error or (with bStopOnTouch) a tap tears everything down and
 * calls JavaCallbacks.VideoFinished at most once per shown view.
 */
package com.galbetra.androidengine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;

/* Implement a simple video player by using native mediaplayer */
public class CitrusVideoPlayerActivity extends Activity {
	private static final String TAG = "CitrusVideoPlayerActivity";

	/**
	 * One handler shared by all callers. SetNextVideo and stopVideo(int) may replace it, so every
	 * method reads the field afresh rather than keeping a reference.
	 */
	private static VideoHandler videoHandler = new VideoHandler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping on pause as well as on destroy releases the player and removes the view
		// whenever the activity leaves the foreground. The second stopVideo finds nothing left to
		// release and no callback pending.
		videoHandler.stopVideo();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
		videoHandler.stopVideo();
    }

	/**
	 * Starts the flow for the settings stored by SetNextVideo; the video itself begins later, from
	 * the surface callback.
	 */
	protected static void doPlayVideo() {
		videoHandler.doPlayVideo();
	}

	/**
	 * Only stores the target rectangle; it takes effect the next time layout params are built, in
	 * showVideoView, fixVideoView or resizeVideo.
	 */
	protected static void setVideoPos(int x, int y, int w, int h)
	{
		VideoHandler.videoX = x;
		VideoHandler.videoY = y;
		VideoHandler.videoW = w;
		VideoHandler.videoH = h;
	}

    /**
     * The handler ignores negative values, so -1 keeps the current scale.
     */
    protected static void SetNextVideoScale(int iScale)
    {
        VideoHandler.SetNextVideoScale(iScale);
    }

	protected static void SetNextVideo(String szFile, int iRoot, int iFlags, int iScale, int iVideoInstanceIndex)
	{
		// A video with a different instance index arriving while another is tracked (index not -1)
		// replaces the handler and stops the old one. The old handler's flag is cleared before
		// stopVideo, because stopVideo would otherwise call JavaCallbacks.VideoFinished for the
		// old video. The new settings are written afterwards into the static fields, which the new
		// handler reads.
		if (VideoHandler.iVideoInstanceIndex != iVideoInstanceIndex && VideoHandler.iVideoInstanceIndex != -1)
		{
			VideoHandler oldHandler = CitrusVideoPlayerActivity.videoHandler;

			CitrusVideoPlayerActivity.videoHandler = new VideoHandler();
			oldHandler.bNeedFinalCallback = false;

			oldHandler.stopVideo();
		}

		VideoHandler.SetNextVideo(szFile, iRoot, iFlags, iScale, iVideoInstanceIndex);
	}

	/**
	 * Returns -1 when nothing is playing; see VideoHandler.getVideoPos.
	 */
	protected int getVideoPos()
	{
		return videoHandler.getVideoPos();
	}

	protected int getVideoLength()
	{
		return videoHandler.getVideoLength();
	}

	protected static void setVideoControls(boolean b)
	{
		VideoHandler.bVideoControls = b;
	}

	protected static void setStopOnTouch(boolean b)
	{
		VideoHandler.bStopOnTouch = b;
	}

	/**
	 * Returns 2 if a player existed and got the volume now, 1 if the volume was only stored for
	 * the next player.
	 */
	protected int SetVideoSoundVolume(float fVolume)
	{
		return videoHandler.SetVideoSoundVolume(fVolume);
	}

	protected void setPause(boolean bPause)
	{
		videoHandler.setPause(bPause);
	}

	protected void seekTo(int iTime)
	{
		videoHandler.seekTo(iTime);
	}

    /**
     * Moves the current video view into relLayout if it sits elsewhere, or just refreshes its
     * layout params if it is already there.
     */
    protected void fixVideoView(AbsoluteLayout relLayout)
    {
        videoHandler.fixVideoView(relLayout);
    }

	public void resizeVideo()
	{
		videoHandler.resizeVideo();
	}

    /**
     * Acts only when the index matches the tracked video, so a stop request for an earlier video
     * leaves the current one alone. Like SetNextVideo, it swaps in a new handler and clears the
     * old handler's final callback before stopping it.
     */
    protected void stopVideo(int iVideoInstanceIndex)
	{
		if (videoHandler != null && iVideoInstanceIndex == VideoHandler.iVideoInstanceIndex)
		{
            VideoHandler oldHandler = videoHandler;

            videoHandler = new VideoHandler();
            oldHandler.bNeedFinalCallback = false;

            oldHandler.stopVideo();
        }
	}

	/**
	 * Owns the MediaPlayer, the SurfaceView and the optional MediaController for one playback, and
	 * listens to all of them. Static fields hold the request (what to play and how) and are shared
	 * by every instance. Instance fields hold playback state, which doCleanUp and showVideoView
	 * reset.
	 */
	protected static class VideoHandler implements MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
			MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl
	{
        private static final String TAG = "VideoHandler";

        /**
         * Bit flags combined into iFlags and tested with a bitwise AND. Each is a distinct power
         * of two, so for example 4 | 8192 = 8196 means loop a video given by URL.
         */
        private static final int _VIDEO_PLAY_FLAG_DUMMY = 0;
        private static final int VIDEO_PLAY_FLAG_BEHIND = 1;
        private static final int VIDEO_PLAY_FLAG_EXTERNAL = 2;
        private static final int VIDEO_PLAY_FLAG_LOOP = 4;
        private static final int VIDEO_PLAY_FLAG_STOP_ON_TOUCH = 8;
        private static final int VIDEO_PLAY_FLAG_CONTROLS = 16;
        private static final int VIDEO_PLAY_FLAG_CONTROLS_HIDE_PLAY_PAUSE = 32;
        private static final int VIDEO_PLAY_FLAG_CONTROLS_HIDE_FULL_SCREEN = 64;
        private static final int VIDEO_PLAY_FLAG_CONTROLS_HIDE_SCALE = 128;
        private static final int VIDEO_PLAY_FLAG_CONTROLS_HIDE_STOP = 256;
        private static final int VIDEO_PLAY_FLAG_CONTROLS_HIDE_SCRUBBER = 512;
        private static final int VIDEO_PLAY_FLAG_CONTROLS_HIDE_TIME = 1024;
        private static final int VIDEO_PLAY_FLAG_CONTROLS_SHOW_PREV = 2048;
        private static final int VIDEO_PLAY_FLAG_CONTROLS_SHOW_NEXT = 4096;
        private static final int VIDEO_PLAY_FLAG_URL = 8192;
        private static final int VIDEO_PLAY_FLAG_PAUSE_ON_START = 16384;
        private static final int VIDEO_PLAY_FLAG_PAUSE_ON_FINISH = 32768;

        /**
         * Values for iScale, interpreted by resizeVideo.
         */
        private static final int VIDEO_SCALE_ASPECT_FIT = 0;
        private static final int VIDEO_SCALE_ASPECT_FILL = 1;
        private static final int VIDEO_SCALE_FILL = 2;

        /**
         * Request for the next playback, written by SetNextVideo and read during playback. Being
         * static, it outlives handler replacement.
         */
        private static String path = "samplevideo.3gp";
        private static int iRoot = -1;
        private static int iFlags = 0;
        private static int iScale = VIDEO_SCALE_ASPECT_FIT;
        /**
         * -1 means no video is tracked yet, in which case SetNextVideo keeps the current handler.
         */
        protected static int iVideoInstanceIndex = -1;
        private SurfaceView mVideoView;

        private int mVideoWidth;
        private int mVideoHeight;
        private MediaPlayer mMediaPlayer;
        /**
         * Position that startVideoPlayback seeks to. It starts at 0 so the first start seeks to
         * the beginning, and becomes -1 once used so later starts do not seek.
         */
        private int mSeekWhenPrepared = 0;
		private float fVideoSoundVolume = 1.f;

        private SurfaceHolder holder;
        private boolean mIsVideoSizeKnown = false;
        private boolean mIsVideoReadyToBePlayed = false;
        private boolean mIsVideoPlaying = false;
        /**
         * Set by showVideoView and cleared just before JavaCallbacks.VideoFinished is called, so
         * that callback fires once per shown view. Clearing it beforehand suppresses the call
         * entirely.
         */
        public boolean bNeedFinalCallback = false;

        private MediaController mMediaController = null;
        private int mCurrentBufferPercentage = 0;
        private boolean mIsPrepared = false;

        /**
         * Static switches set from the activity: bVideoControls decides whether playVideo creates
         * a MediaController, and bStopOnTouch whether a tap on the view stops playback.
         */
        public static boolean bVideoControls = false;
        public static boolean bStopOnTouch = true;

        /**
         * Target rectangle in the parent layout's pixels; a zero width or height makes
         * GetLayoutParams fall back to the placeholder.
         */
        public static int videoX = 0;
        public static int videoY = 0;
        public static int videoW = 0;
        public static int videoH = 0;

		/**
		 * Static, so a pause set through pause or start persists across handlers until
		 * showVideoView resets it from VIDEO_PLAY_FLAG_PAUSE_ON_START. startVideoPlayback does not
		 * start the player while it is true.
		 */
		public static boolean bVideoPaused = false;

		/**
		 * If the current layer mode differs from what videoModeNeeded returns, the required mode
		 * is stored and EndView then ShowView are called before the video view is added to
		 * mGLlayout.
		 */
		protected void doPlayVideo() {
			int iRequiredMode = videoModeNeeded(CitrusGLSurfaceView.currentLayerMode);
			if (CitrusGLSurfaceView.currentLayerMode != iRequiredMode)
			{
				CitrusGLSurfaceView.requiredLayerMode = iRequiredMode;

				CitrusAndroidActivity.i.EndView();
				CitrusAndroidActivity.i.ShowView();
			}

			showVideoView(CitrusAndroidActivity.i.mGLlayout);
		}

		/**
		 * Mode 3 always becomes 0, mode 2 becomes 0 only with VIDEO_PLAY_FLAG_BEHIND, and any
		 * other value is returned unchanged. For example, mode 2 with iFlags 0 stays 2.
		 */
		public int videoModeNeeded(int m) {
			switch (m)
			{
				case 2:
				{
					if ((iFlags & VIDEO_PLAY_FLAG_BEHIND) != 0)
					{
						return 0;
					}
				}
				break;

				case 3:
				{
					return 0;
				}
			}

			return m;
		}

		/**
		 * Only records the request; nothing plays until doPlayVideo. The class-qualified name is
		 * needed for iScale because the parameter shadows the static field.
		 */
		public static void SetNextVideo(String szFile, int iRootIndex, int iFlag, int iScale, int iVideoIndex) {
            path = szFile;
            iRoot = iRootIndex;
            iFlags = iFlag;
            CitrusVideoPlayerActivity.VideoHandler.iScale = iScale;
            iVideoInstanceIndex = iVideoIndex;
        }

        public static void SetNextVideoScale(int _iScale) {
            if (_iScale >= 0) {
                iScale = _iScale;
            }
        }

        public int SetVideoSoundVolume(float fVolume) {
			fVideoSoundVolume = fVolume;

            if (mMediaPlayer != null) {
				mMediaPlayer.setVolume (fVolume, fVolume);
                return 2;
            }

            return 1;
        }

        /**
         * Expects mMediaController to be set; the touch handler checks this before calling.
         */
        public void toggleMediaControlsVisiblity() {
            if (mMediaController.isShowing()) {
                mMediaController.hide();
            } else {
                mMediaController.show();
            }
        }

        private AbsoluteLayout.LayoutParams GetLayoutParams()
        {
            return GetLayoutParams(videoX, videoY, videoW, videoH);
        }

        /**
         * Uses the given rectangle only when both sides are positive. For example, (10, 20, 0,
         * 480) has zero width, so the 1x1 placeholder is returned instead.
         */
        private AbsoluteLayout.LayoutParams GetLayoutParams(int _videoX, int _videoY, int _videoW, int _videoH)
        {
            if (_videoW > 0 && _videoH > 0)
            {
                return new AbsoluteLayout.LayoutParams(_videoW, _videoH, _videoX, _videoY);
            }

            // no usable size yet: use a 1x1 placeholder
            return new AbsoluteLayout.LayoutParams(1, 1, -2, -2);
        }

        /**
         * Create layout the video view.
         */
        public void showVideoView(AbsoluteLayout relLayout)
        {
			// Resets playback state, replaces any previous view with a new CitrusSurfaceView and
			// registers this handler for surface callbacks. The player itself is created later, in
			// surfaceCreated.
			Log.v(TAG, "showVideoView");
            mIsVideoSizeKnown = false;
            mIsVideoReadyToBePlayed = false;
            mIsVideoPlaying = false;
            mIsPrepared = false;

            // Recomputed for every new view, so a pause left from an earlier video does not carry
            // over unless the flag asks for it.
            bVideoPaused = (iFlags & VIDEO_PLAY_FLAG_PAUSE_ON_START) != 0;

            if (mVideoView != null)
            {
                if (mVideoView.getParent() != null)
                {
                    ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
                }
            }

            mVideoView = new CitrusSurfaceView(CitrusAndroidActivity.i);
			relLayout.addView(mVideoView, GetLayoutParams());
            holder = mVideoView.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Armed here so that the matching stop or load failure reports
            // JavaCallbacks.VideoFinished once.
            bNeedFinalCallback = true;
        }

        /**
         * Does nothing when no view exists, either because it was never shown or because
         * RemoveVideo already cleared it.
         */
        protected void fixVideoView(AbsoluteLayout relLayout)
        {
            if (mVideoView == null)
                return;

            AbsoluteLayout.LayoutParams params = GetLayoutParams();

            if (mVideoView.getParent() == relLayout)
            {
                mVideoView.setLayoutParams(params);
            }
            else
            {
                if (mVideoView.getParent() != null) {
                    ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
                }

                // Index 0 places the view first among the layout's children, so it is drawn
                // beneath them; otherwise it is appended on top.
                boolean bVideoBehind = ((iFlags & VIDEO_PLAY_FLAG_BEHIND) != 0);
                if (bVideoBehind)
                {
                    relLayout.addView(mVideoView, 0, params);
                }
                else {
                    relLayout.addView(mVideoView, params);
                }
            }
        }

        private void playVideo() {
            // A surface created again (the view re-attached after a rebuild) replaces the old player.
            releaseMediaPlayer();
            doCleanUp();
            try {
                mCurrentBufferPercentage = 0;

                if (bVideoControls)
                {
                    mMediaController = new MediaController(CitrusAndroidActivity.i);
                    mMediaController.setMediaPlayer(this);
                    mMediaController.setEnabled(true);
                }

                mMediaPlayer = new MediaPlayer();

                // In URL mode the path goes straight to the player. Root -1, IO_ROOT_NONE or
                // IO_ROOT_DATA opens the path through JavaCallbacks.getAssetFileDescriptor, whose
                // offset and length select the video inside that descriptor. Any other root
                // prefixes the path with getRootPath(iRoot).
                if ((iFlags & VIDEO_PLAY_FLAG_URL) != 0) {
                    // Set the data source to the remote URL
                    mMediaPlayer.setDataSource(path);
                } else if (iRoot == -1 || iRoot == JavaCallbacks.IO_ROOT_NONE || iRoot == JavaCallbacks.IO_ROOT_DATA) {
                    AssetFileDescriptor afd = JavaCallbacks.getAssetFileDescriptor(path);
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The platform lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    afd.close();
                } else {
                    String realPath = JavaCallbacks.getRootPath(iRoot) + path;
                    mMediaPlayer.setDataSource(realPath);
                }

                mMediaPlayer.setDisplay(holder);
                // prepare blocks until the source is ready, so a bad path or unreadable file
                // throws here, or in setDataSource, and lands in the catch below.
                mMediaPlayer.prepare();
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Applies any volume stored by SetVideoSoundVolume before a player existed.
				mMediaPlayer.setVolume(fVideoSoundVolume, fVideoSoundVolume);
            } catch (Exception e) {
                Log.e(TAG, "error: " + e.getMessage(), e);
                // A load failure ends the video for the caller as a normal stop would, but only if
                // no final callback was sent yet.
                if (bNeedFinalCallback) {
                    bNeedFinalCallback = false;
                    JavaCallbacks.VideoFinished();
                }
            }

        }

        public void onBufferingUpdate(MediaPlayer arg0, int percent) {
            Log.d(TAG, "onBufferingUpdate percent:" + percent);

            // Stored for getBufferPercentage, which the MediaController reads.
            mCurrentBufferPercentage = percent;
        }

        /**
         * Full teardown: releases player and controller, resets state, detaches the surface
         * callback so no further surface events reach this handler, removes the view, then sends
         * the final callback if it is still pending.
         */
        public void stopVideo() {
            releaseMediaPlayer();
            doCleanUp();

            if (holder != null)
            {
                holder.removeCallback(this);
                holder = null;
            }

            RemoveVideo();

            if (bNeedFinalCallback) {
                bNeedFinalCallback = false;
                JavaCallbacks.VideoFinished();
            }
        }

        /**
         * With VIDEO_PLAY_FLAG_LOOP nothing happens here, since startVideoPlayback set the player
         * to loop. Otherwise PAUSE_ON_FINISH pauses and reports VideoPaused without tearing down,
         * and the default path stops and reports VideoFinished.
         */
        public void onCompletion(MediaPlayer arg0) {
            Log.d(TAG, "onCompletion called");

            if ((iFlags & VIDEO_PLAY_FLAG_LOOP) == 0)
            {
                if ((iFlags & VIDEO_PLAY_FLAG_PAUSE_ON_FINISH) != 0)
                {
                    pause();

                    JavaCallbacks.VideoPaused();
                }
                else {
                    stopVideo();
                }
            }
        }

        /**
         * Clearing mVideoView makes fixVideoView do nothing until showVideoView creates a new
         * view.
         */
        public void RemoveVideo() {
            if (mVideoView != null)
            {
                ViewGroup viewGroup = (ViewGroup)mVideoView.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(mVideoView);
                }

                mVideoView = null;
            }
        }

        /**
         * Zero sizes are logged and ignored, leaving mIsVideoSizeKnown false so playback cannot
         * start from here.
         */
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            Log.v(TAG, "onVideoSizeChanged called");
            if (width == 0 || height == 0) {
                Log.e(TAG, "invalid video width(" + width + ") or height("
                        + height + ")");
                return;
            }
            mIsVideoSizeKnown = true;

            _video_width = width;
            _video_height = height;

            resizeVideo();
        }

        /**
         * Natural video size from the last valid onVideoSizeChanged, which resizeVideo scales into
         * the target rectangle.
         */
        private int _video_width;

        private int _video_height;

        /**
         * Fits the video into videoW x videoH according to iScale, then centres it. ratioVideo
         * compares the two aspects: a 1280x720 video in an 800x600 place gives
         * (1280*600)/(800*720) = 1.333. ASPECT_FIT shrinks the height to 600/1.333 = 450 at posY =
         * videoY + 75. ASPECT_FILL widens to 1066 at posX = videoX - 133, overflowing both sides.
         * Ratios within 5% of 1, and VIDEO_SCALE_FILL, keep the place size. Returns early until
         * the size is known.
         */
        public void resizeVideo() {
            if (!mIsVideoSizeKnown)
                return;

            int actualPlaceWidth = videoW;
            int actualPlaceHeight = videoH;

            int actualVideoWidth = _video_width;
            int actualVideoHeight = _video_height;

            mVideoWidth = actualPlaceWidth;
            mVideoHeight = actualPlaceHeight;

            if (iScale != VIDEO_SCALE_FILL) {
                float ratioVideo = 0;

                // A zero place width or video height would make the divisor zero, so the place
                // size is then kept unchanged.
                if (actualPlaceWidth * actualVideoHeight != 0) {
                    ratioVideo = ((float) actualVideoWidth * actualPlaceHeight) / ((float) actualPlaceWidth * actualVideoHeight);

                    if (Math.abs(ratioVideo - 1.f) > 0.05) {
                        if (iScale == VIDEO_SCALE_ASPECT_FILL) {
                            if (ratioVideo > 1.f)
                                mVideoWidth = (int) (mVideoWidth * ratioVideo);
                            else
                                mVideoHeight = (int) (mVideoHeight / ratioVideo);
                        } else {
                            if (ratioVideo > 1.f)
                                mVideoHeight = (int) (mVideoHeight / ratioVideo);
                            else
                                mVideoWidth = (int) (mVideoWidth * ratioVideo);
                        }
                    }
                }
            }

            int posX = videoX + (videoW - mVideoWidth)/2;
            int posY = videoY + (videoH - mVideoHeight)/2;

            ViewGroup.LayoutParams videoParams = GetLayoutParams(posX, posY, mVideoWidth, mVideoHeight);

            mVideoView.setLayoutParams(videoParams);

            // Reports the final rectangle, which under ASPECT_FILL may extend beyond the place.
            JavaCallbacks.VideoSize(posX, posY, mVideoWidth, mVideoHeight);

            // Starts playback when onPrepared came first; onPrepared itself handles the opposite
            // order.
            if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
                startVideoPlayback();
            }
        }

        /**
         * If the size is still unknown, onVideoSizeChanged starts playback later through
         * resizeVideo.
         */
        public void onPrepared(MediaPlayer mediaplayer) {
            Log.d(TAG, "onPrepared called");
            mIsVideoReadyToBePlayed = true;
            mIsPrepared = true;

            if (mIsVideoSizeKnown) {
                startVideoPlayback();
            }
        }

        public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k)
        {
            Log.d(TAG, "surfaceChanged called");
        }

        /**
         * Only logs; the player is released by stopVideo or by the next playVideo, not here.
         */
        public void surfaceDestroyed(SurfaceHolder surfaceholder)
        {
            Log.d(TAG, "surfaceDestroyed called");
        }

        /**
         * Player creation waits for this callback because playVideo hands holder to setDisplay,
         * which needs an existing surface.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated called");
            playVideo();
        }

        private void releaseMediaPlayer() {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mMediaController != null) {
                mMediaController.hide();
                mMediaController = null;
            }
        }

        /**
         * Resets per-playback flags. mSeekWhenPrepared and bVideoPaused are left alone, so a seek
         * or pause requested before preparation still applies.
         */
        private void doCleanUp() {
            mVideoWidth = 0;
            mVideoHeight = 0;
            mIsVideoReadyToBePlayed = false;
            mIsVideoSizeKnown = false;
            mIsVideoPlaying = false;
            mCurrentBufferPercentage = 0;
            mIsPrepared = false;
        }

        private void startVideoPlayback() {
			Log.v(TAG, "startVideoPlayback");

            // Sizes the surface buffer to the display size computed by resizeVideo.
            holder.setFixedSize(mVideoWidth, mVideoHeight);

            if ((iFlags & VIDEO_PLAY_FLAG_LOOP) != 0) {
                mMediaPlayer.setLooping(true);
            }

            if (mSeekWhenPrepared >= 0) {
                mMediaPlayer.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = -1;
            }

			// While paused, the player stays prepared but not started. mIsVideoPlaying is still
			// set so position and length queries answer, and start resumes playback later.
			if (!bVideoPaused)
				mMediaPlayer.start();

            mIsVideoPlaying = true;

            if (bVideoControls) {
                if (mMediaController != null) {
                    mMediaController.setAnchorView(mVideoView);
                }
            }
        }

        /**
         * Returns -1 when there is no player or playback has not started, and 0 if the player
         * throws.
         */
        public int getVideoPos()
        {
            if (mMediaPlayer == null)
                return -1;

            if (!mIsVideoPlaying)
                return -1;

            try
            {
                return mMediaPlayer.getCurrentPosition();
            }
            catch (Exception e)
            {
                return 0;
            }
        }

        /**
         * Unlike getVideoPos, each failure and the not-started case all return 0.
         */
        public int getVideoLength()
        {
            if (mMediaPlayer == null)
                return 0;

            if (!mIsVideoPlaying)
                return 0;

            try
            {
                return mMediaPlayer.getDuration();
            }
            catch (Exception e)
            {
                return 0;
            }
        }

		/**
		 * Surface view that turns taps into toggling the controls and, when bStopOnTouch is set,
		 * into a stop.
		 */
		private class CitrusSurfaceView extends SurfaceView
		{
			public CitrusSurfaceView(Context context)
			{
				super(context);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
		        // Toggling runs before the stop check, so with both options on, a tap toggles the
		        // controls and then stops the video.
		        if (bVideoControls && mIsPrepared
		            && mMediaPlayer != null
		            && mMediaController != null)
		        {
		            toggleMediaControlsVisiblity();
				}

		        if (!bStopOnTouch) { return super.onTouchEvent(event); }

		        int action = event.getAction();

		        switch (action) {
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_POINTER_DOWN:
		            {
		                stopVideo();
		                break;
		            }
		        }

		        // Returning true consumes every event, including moves and ups that do nothing, so
		        // touches do not reach views underneath.
		        return true;
			}
		}

		/**
		 * These MediaPlayerControl methods serve the MediaController. Before preparation they
		 * return fixed values (0, -1 or false) instead of querying the player.
		 */
		@Override
		public int getBufferPercentage() {
			if (mMediaPlayer != null) {
		        return mCurrentBufferPercentage;
		    }

		    return 0;
		}

		@Override
		public int getCurrentPosition() {
			if (mMediaPlayer != null && mIsPrepared) {
		        return mMediaPlayer.getCurrentPosition();
		    }

		    return 0;
		}

		@Override
		public int getDuration() {
			if (mMediaPlayer != null && mIsPrepared) {
		        return mMediaPlayer.getDuration();
		    }

		    return -1;
		}

		@Override
		public boolean isPlaying() {
			if (mMediaPlayer != null && mIsPrepared) {
		        return mMediaPlayer.isPlaying();
		    }

		    return false;
		}

		/**
		 * The flag is set even when the player cannot be paused yet, so an early pause keeps
		 * startVideoPlayback from starting the video.
		 */
		@Override
		public void pause() {
			if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
		        mMediaPlayer.pause();
		    }

			bVideoPaused = true;
		}

		/**
		 * Before preparation only a positive time is kept for startVideoPlayback; for example,
		 * seekTo(5000) stores 5000. Zero or negative is dropped and leaves any pending seek as it
		 * was.
		 */
		@Override
		public void seekTo(int iTime) {
			if (mMediaPlayer != null && mIsPrepared) {
		        mMediaPlayer.seekTo(iTime);
		    }
			else if (iTime > 0)
			{
				mSeekWhenPrepared = iTime;
			}
		}

		/**
		 * Clears the static pause flag even without a player, so startVideoPlayback will start the
		 * player once it is ready.
		 */
		@Override
		public void start() {
			if (mMediaPlayer != null && mIsPrepared) {
		        mMediaPlayer.start();
		    }

			bVideoPaused = false;
		}

		public void setPause(boolean bPaused)
		{
			Log.v(TAG, "bPaused=" + bPaused);

			if (bPaused) {
				pause();
			}
			else {
				start();
			}
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		/**
		 * Returns 0 rather than a real audio session id.
		 */
		@Override
		public int getAudioSessionId() {
			return 0;
		}
	}
}
