/*
 * Records and plays back user voice samples, each kept in a file named by a random nonzero ID, and
 * separately polls the microphone as an adaptive noise detector. HandleButton takes one menu bit
 * value at a time. Record and Play first stop whatever recorder or player is active, then ensure
 * an ID and path exist and start a MediaRecorder or an asynchronously prepared MediaPlayer. OK and
 * Cancel stop activity and report an ID or 0 through JavaCallbacks.soundRecorderResult, and Cancel
 * also deletes the sample file. The static instance, set by the constructor, is the info listener
 * for both recorders, so hitting a size limit stops the user recording and the noise detector
 * together.
 */
package com.galbetra.androidengine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

// Menu button bit flags:
// Bit0  Record
// Bit1  Play
// Bit2  Stop
// Bit3  Cancel
// Bit4  OK
// Bit5  GetID
public class CitrusSoundRecorder
    implements MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener,MediaRecorder.OnInfoListener
{
    private static final String TAG = "CitrusSoundRecorder";
    /**
     * Most recently constructed recorder, or null before any constructor runs; IsRecording,
     * IsPlaying and the info-listener registration read it.
     */
    public static CitrusSoundRecorder instance = null;
    /**
     * Non-null exactly while a user recording is running; it is assigned only after start()
     * succeeds and cleared by stopRecording.
     */
    MediaRecorder recorder=null;
    /**
     * Assigned before asynchronous preparation finishes, so IsPlaying already reports 1 while the
     * player is preparing.
     */
    MediaPlayer player=null;
    String path=null;
    /**
     * 0 means no sample is assigned; HandleButton picks a random nonzero ID whose file does not
     * exist yet.
     */
    int iUniqueID=0;
    /**
     * Byte limit for user recordings; 0 or below means no limit, and it is reset to 0 if
     * registering the limit throws.
     */
    int iSizeLimit=0;
    public static final int USERSAMPLE_MENU_BUTTON_RECORD = 1;
    public static final int USERSAMPLE_MENU_BUTTON_PLAY = 2;
    public static final int USERSAMPLE_MENU_BUTTON_STOP = 4;
    public static final int USERSAMPLE_MENU_BUTTON_CANCEL = 8;
    public static final int USERSAMPLE_MENU_BUTTON_OK = 16;
    public static final int USERSAMPLE_MENU_TEST_GETID = 32;

    /**
     * Passed to detectNoise to close the detector, and also returned by it when the amplitude
     * reading is zero.
     */
    static final int SAMPLE_DETECTNOISE_CLOSE=-1;
    /**
     * Number of detectNoise calls that still return the cached iLastResult; onInfo sets it to 5.
     */
    static int SAMPLE_DETECTNOISE_SKIPFRAMES=0;

    static private String soundPath=null;
    /**
     * Selects both the file extension and the encoder; any value other than M4A or AAC, including
     * CAF and WAV, falls through to 3GP.
     */
    static int iFileFormat=1;
    /**
     * Returned while frames are being skipped; it stays -1 until a first amplitude has been
     * measured.
     */
    static int iLastResult=-1;

    static private final int _SAMPLE_USER_FORMAT_DUMMY	= -1;
    static private final int SAMPLE_USER_FORMAT_CAF		= 0;
    static private final int SAMPLE_USER_FORMAT_3GP		= 1;
    static private final int SAMPLE_USER_FORMAT_DEFAULT	= SAMPLE_USER_FORMAT_3GP;
    static private final int SAMPLE_USER_FORMAT_M4A		= 2;
    static private final int SAMPLE_USER_FORMAT_AAC		= 3;
    static private final int SAMPLE_USER_FORMAT_WAV		= 4;

    public CitrusSoundRecorder()
    {
        instance=this;
        // Any noise detector left from earlier use is stopped and released here.
        detectNoise(SAMPLE_DETECTNOISE_CLOSE);
    }

    /**
     * The sound root is fetched once and cached; for example, ID 42 with format 1 gives soundPath
     * + "/UserSound42.3gp".
     */
    public static String getPath(int id)
    {
        if(soundPath==null)
            soundPath=JavaCallbacks.getRootPath(JavaCallbacks.IO_ROOT_SOUND);

        switch(iFileFormat)
        {
            default:
            case SAMPLE_USER_FORMAT_3GP:return soundPath+"/UserSound"+id+".3gp";
            case SAMPLE_USER_FORMAT_M4A:return soundPath+"/UserSound"+id+".m4a";
            case SAMPLE_USER_FORMAT_AAC:return soundPath+"/UserSound"+id+".aac";
        }
    }

    /**
     * Returns 1 when a file existed and delete was called, whatever delete reports; ID 0 means no
     * sample and returns 0.
     */
    static int DeleteSound(int id)
    {
        if(id==0)
            return 0;

        File sound=new File(getPath(id));

        if(sound.exists()==false)
            return 0;

        sound.delete();
        return 1;
    }

    public static int IsRecording()
    {
        if(instance==null)
            return 0;

        if(instance.recorder==null)
            return 0;

        return 1;
    }

    public static int IsPlaying()
    {
        if(instance==null)
            return 0;

        if(instance.player==null)
            return 0;

        return 1;
    }

    private void initPath()
    {
        path=getPath(iUniqueID);
    }

    /**
     * Returns the ID for GETID, 1 or 0 from STOP, 1 or 0 from Cancel, -1 from OK, and the start
     * result for Record or Play; other values fall through to the ID assignment below and return
     * 1.
     */
    public int HandleButton(int iButton)
    {
        if(iButton==USERSAMPLE_MENU_TEST_GETID)
        {
            return iUniqueID;
        }
        Log.v(TAG,"Sound recorder button = "+iButton);

        switch(iButton)
        {
            default:break;
            // Stopping both first means at most one MediaRecorder or MediaPlayer is held when the
            // new one starts.
            case USERSAMPLE_MENU_BUTTON_RECORD:
            case USERSAMPLE_MENU_BUTTON_PLAY:
                if(recorder!=null)
                    stopRecording();
                if(player!=null)
                    stopPlaying();
                break;

            case USERSAMPLE_MENU_BUTTON_STOP:
                // STOP returns 0 only when nothing was running.
                if(recorder==null&&player==null)
                    return 0;

                if(recorder!=null)
                    stopRecording();
                if(player!=null)
                    stopPlaying();

                return 1;

            case USERSAMPLE_MENU_BUTTON_OK:
            case USERSAMPLE_MENU_BUTTON_CANCEL:
                if(recorder!=null)
                    stopRecording();
                if(player!=null)
                    stopPlaying();
                switch(iButton)
                {
                    // The file of the current ID is deleted and the ID and path are cleared, so
                    // the next Record picks a new ID; the return is 1 only if a file existed.
                    case USERSAMPLE_MENU_BUTTON_CANCEL:
                        boolean bResult=true;
                        if(iUniqueID!=0)
                        {
                            if(path==null)
                                initPath();
                            File old=new File(path);
                            if(old.exists())
                                old.delete();
                            else
                                bResult=false;
                        }
                        else
                            bResult=false;

                        path=null;
                        iUniqueID=0;
                        JavaCallbacks.soundRecorderResult(0);
                        return bResult?1:0;

                    // The ID is reported only if its file exists, otherwise 0; ID and path are
                    // kept, so a later Record writes the same file again.
                    case USERSAMPLE_MENU_BUTTON_OK:
                        int iReturnVal=0;
                        if(iUniqueID!=0)
                        {
                            if(path==null)
                                initPath();
                            if(new File(path).exists())
                                iReturnVal=iUniqueID;
                        }
                        JavaCallbacks.soundRecorderResult(iReturnVal);
                        return -1;
                }
        }

        // With no ID there is no file to play.
        if(iButton==USERSAMPLE_MENU_BUTTON_PLAY&&iUniqueID==0)
            return 0;

        if(iUniqueID==0)
        {
            // IDs are drawn from 0 up to 0x07ffffff, excluding the top; the loop retries while the
            // ID is 0 or its file already exists, so a new recording never overwrites another
            // sample.
            do{
                iUniqueID=(int)(Math.random()*0x07ffffff);
                initPath();
                Log.v(TAG,"Sound recorder button iUniqueID = "+iUniqueID);
            }while((new File(path).exists())||iUniqueID==0);
        }
        else
            if(path==null)
                initPath();

        int iResult=1;
        switch(iButton)
        {
            default:return iResult;
            case USERSAMPLE_MENU_BUTTON_RECORD:iResult=startRecording();break;
            case USERSAMPLE_MENU_BUTTON_PLAY:
                // Play returns 0 without creating a player when nothing has been recorded under
                // this ID.
                if((new File(path).exists())==false)
                    return 0;
                iResult=startPlaying();
                break;
        }
        return iResult;
    }

    /**
     * Requires mounted external storage and an existing or creatable parent directory; on any
     * exception the partially set-up recorder is released and the field stays null.
     */
    private int startRecording()
    {
        Log.v(TAG,"startRecording");

        MediaRecorder my_recorder=null;
        try {
            String externalStorageState = Environment.getExternalStorageState();

            if (!externalStorageState.equals(Environment.MEDIA_MOUNTED))
                return 0;

            File outputFile = new File(path);
            File outputDir = outputFile.getParentFile();
            if(!outputDir.exists())
                if (!outputDir.mkdirs())
                    return 0;

            {
                my_recorder = new MediaRecorder();
                my_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                switch(iFileFormat) {
                    default:
                    case SAMPLE_USER_FORMAT_3GP:
                        my_recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        my_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        break;

                    case SAMPLE_USER_FORMAT_M4A:
                        my_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        my_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        break;

                    case SAMPLE_USER_FORMAT_AAC:
                        my_recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                        my_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        break;
                }

                // With a limit set, onInfo stops the recording once the file reaches iSizeLimit
                // bytes.
                if (iSizeLimit > 0) {
                    try {
                        my_recorder.setMaxFileSize((long) iSizeLimit);
                        // The listener is the static instance, which is this object only when this
                        // was the last one constructed.
                        my_recorder.setOnInfoListener(CitrusSoundRecorder.instance);
                    } catch (Exception e) {
                        iSizeLimit = 0;
                    }
                }

                my_recorder.setOutputFile(path);
                my_recorder.prepare();
                my_recorder.start();
                recorder = my_recorder;
            }
        }catch(Exception e)
        {
            if(my_recorder!=null)
                my_recorder.release();
            Log.v(TAG,"startRecording failed");
            return 0;
        }

        Log.v(TAG,"startRecording OK");
        return 1;
    }

    private int stopRecording()
    {
        if(recorder==null)
            return 0;

        // stop can throw, for example when nothing was captured. The recorder is released and
        // dropped regardless.
        try {
            recorder.stop();
            recorder.release();
        }catch(Exception e)
        {
            recorder.release();
        }
        recorder=null;
        return 1;
    }

    /**
     * The file is opened to obtain a descriptor, which the player takes before the stream is
     * closed; playback itself starts in onPrepared.
     */
    private int startPlaying()
    {
        if(path==null)
            return 0;

        File fpath=new File(path);
        FileInputStream s;
        FileDescriptor fd;
        try {
            s=new FileInputStream(fpath);
            fd=s.getFD();
        } catch (IOException e)
        {
            return 0;
        }

        try {
            MediaPlayer my_player = new MediaPlayer();
            my_player.setDataSource(fd);
            s.close();
            my_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            my_player.setVolume(1.0f, 1.0f);
            my_player.setOnPreparedListener(this);
            // Preparation runs asynchronously, so the method returns 1 before the file is known to
            // decode.
            my_player.prepareAsync();

            player = my_player;
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 0;
        }catch (IllegalStateException e){
            e.printStackTrace();
            return 0;
        }catch (IOException e){
            e.printStackTrace();
            return 0;
        }

        return 1;
    }

    private int stopPlaying()
    {
        if(player==null)
            return 0;

        // Errors from a player in any state are ignored. The player is always released and the
        // field cleared so the next start can proceed.
        try {
            player.setVolume(0.0f, 0.0f);
            player.setLooping(false);
            player.pause();
            player.stop();
            player.release();
        }catch(Exception e)
        {
            player.release();
        }
        player=null;
        return 1;
    }

    /**
     * The noise-detector state is static and shared by every instance, alongside
     * SAMPLE_DETECTNOISE_SKIPFRAMES and iLastResult.
     */
    static private MediaRecorder noiseDetector_mediaRecorder=null;

    /**
     * Amplitude threshold for reporting noise; calibration raises it, never lowers it, and caps it
     * at 0x7ffe.
     */
    static private int iNoiseDetectThreshold=5400;

    static private final int iSampleCount=100;
    /**
     * Amplitudes of the current window of iSampleCount readings, sorted in place when
     * recalibrating.
     */
    static private int aiSamples[]=new int[iSampleCount];
    static private int iDutyPercentCounter=0;
    static private int iDutyPercentTotal=0;
    static private final float fNoiseDetectCalibrationRatio=0.66f;
    /**
     * Any argument other than -1 lazily starts the detector, then returns 1 if the peak amplitude
     * since the previous reading reaches the threshold, 0 if not, and -1 for a zero reading.
     */
    public static int detectNoise(int duty_percent)
    {
        if(duty_percent==SAMPLE_DETECTNOISE_CLOSE)
        {
            if(noiseDetector_mediaRecorder!=null)
            {
                try {
                    noiseDetector_mediaRecorder.stop();
                    noiseDetector_mediaRecorder.release();
                }catch(Exception e)
                {
                    noiseDetector_mediaRecorder.release();
                }
                noiseDetector_mediaRecorder=null;
            }
            return SAMPLE_DETECTNOISE_CLOSE;
        }

        int iResult=0;
        try{
            if(noiseDetector_mediaRecorder==null)
            {
                // the constructor closes the noise detector, so the listener instance must exist before it is created
                if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q && instance==null)
                    instance=new CitrusSoundRecorder();

                noiseDetector_mediaRecorder = new MediaRecorder();
                noiseDetector_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                noiseDetector_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                noiseDetector_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q) {
                    // From Android Q the output goes to a cache file limited to 0x40000 bytes, and
                    // hitting that limit triggers onInfo.
                    noiseDetector_mediaRecorder.setOutputFile(JavaCallbacks.getRootPath(JavaCallbacks.IO_ROOT_CACHE)+"noise.3gp");
                    noiseDetector_mediaRecorder.setMaxFileSize(0x40000);

                    noiseDetector_mediaRecorder.setOnInfoListener(CitrusSoundRecorder.instance);
                } else {
                    noiseDetector_mediaRecorder.setOutputFile("/dev/null");
                }

                noiseDetector_mediaRecorder.prepare();
                noiseDetector_mediaRecorder.start();
            }

            // This check runs after re-creation, so following onInfo the detector restarts and the
            // next five calls return the cached result without reading it.
            if(SAMPLE_DETECTNOISE_SKIPFRAMES>0)
            {
                --SAMPLE_DETECTNOISE_SKIPFRAMES;
                return iLastResult;
            }

            float fScore=noiseDetector_mediaRecorder.getMaxAmplitude();
            // A zero reading is not counted in the calibration window and does not update
            // iLastResult.
            if(fScore==0f)
                return SAMPLE_DETECTNOISE_CLOSE;

            iResult=fScore>=iNoiseDetectThreshold?1:0;

            // Calibration runs only for duty_percent from 1 to 99; other positive values just
            // compare against the threshold.
            if(duty_percent>0&&duty_percent<iSampleCount)
            {
                aiSamples[iDutyPercentCounter]=(int)fScore;
                ++iDutyPercentCounter;
                iDutyPercentTotal+=iResult;

                if(iDutyPercentCounter>=iSampleCount)
                {
                    if(iDutyPercentTotal>duty_percent) //the sample number out of iSampleCount exceeds the threshold
                    {
                        Log.v(TAG,"Recalibrating noise detection thresholds!");
                        Arrays.sort(aiSamples);
                        // For example, duty_percent 20 and 30 loud readings: 20 * 0.66 = 13.2
                        // truncates to 13, giving index 87; the index is clamped to 1 through 98.
                        int iAdjustedPercent=iSampleCount-(int)((float)duty_percent*fNoiseDetectCalibrationRatio);
                        if(iAdjustedPercent<1)
                            iAdjustedPercent=1;

                        if(iAdjustedPercent>iSampleCount-2)
                            iAdjustedPercent=iSampleCount-2;

                        Log.v(TAG,"iAdjustedPercent = "+iAdjustedPercent);
                        int iTarget=aiSamples[iAdjustedPercent];
                        Log.v(TAG,"iTarget = "+iTarget);

                        // In the example, if aiSamples[87] exceeds the threshold it becomes the
                        // threshold; otherwise the threshold rises by 30 - 20 = 10.
                        if(iNoiseDetectThreshold<iTarget)
                        {
                            Log.v(TAG,"noiseDetect_Divisor : "+iNoiseDetectThreshold +" => "+iTarget);
                            iNoiseDetectThreshold =iTarget;
                        }
                        else
                        {
                            iTarget=iDutyPercentTotal-duty_percent;
                            Log.v(TAG,"noiseDetect_Divisor += "+iTarget);
                            iNoiseDetectThreshold +=iTarget;
                        }

                        if(iNoiseDetectThreshold>0x7ffe)
                            iNoiseDetectThreshold=0x7ffe;
                    }

                    // The window restarts after every 100 counted readings, whether or not
                    // recalibration happened.
                    iDutyPercentTotal=0;
                    iDutyPercentCounter=0;
                }
            }

            iLastResult=iResult;
        }catch(Exception e)
        {
            // A detector that failed is released, so the next call creates it again.
            if(noiseDetector_mediaRecorder!=null)
            {
                // Errors are reported as 0, not -1.
                noiseDetector_mediaRecorder.release();
                noiseDetector_mediaRecorder=null;
            }
            iResult=0;
        }

        return iResult;
    }

    @Override //MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(1.0f,1.0f);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.start();
        }
    }
    @Override //MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Releasing on completion clears player, so IsPlaying returns 0 and the next Play creates
        // a fresh player.
        stopPlaying();
    }
    @Override //MediaRecorder.OnInfoListener
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        if(what== MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stopRecording();

            if(noiseDetector_mediaRecorder!=null)
            {
                try {
                    noiseDetector_mediaRecorder.stop();
                    noiseDetector_mediaRecorder.release();
                }catch(Exception e)
                {
                }
                noiseDetector_mediaRecorder=null;

                // Set only when a running detector was closed here.
                SAMPLE_DETECTNOISE_SKIPFRAMES=5;
            }
        }
    }
}
