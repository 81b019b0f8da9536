/*
 * Plays a YouTube video through one MediaPlayer and can show it in a draggable floating window
 * over other apps. A client binds, calls setUrl with a videoId, then playVideo. playVideo resolves
 * stream URLs with YouTubeExtractor, picks one by GlobalVars.quality in getBestStream and prepares
 * the player asynchronously; onPrepared starts playback and reports to the MediaPlayStateListener.
 * toggleAlwaysTop builds or removes the overlay, whose SurfaceView gets the player's display in
 * surfaceCreated. A phone listener pauses playback for ringing calls, and a tap on the overlay
 * starts KeepInAppHandler, which brings the task in GlobalVars.taskID to the front.
 */
package com.selderex.aos.wowmusic.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YouTubeUriExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.google.android.gms.internal.zzs;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.data.GlobalVars;
import com.selderex.aos.wowmusic.util.Common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback
{
    private static VideoService _SERVICE;                   // static instance
    private MediaPlayer player; //media player

    public interface MediaPlayStateListener
    {
        void startVideo(String videoId);
        void endVideo();
    }
    KeepInAppHandler taskHandler = new KeepInAppHandler(this);

    WindowManager.LayoutParams mParams;
    private int mViewX;
    private int mViewY;
    private float mTouchX;
    private float mTouchY;
    private String path;

    RelativeLayout layout;

    MediaPlayStateListener mediaPlayStateListener;
    PhoneStateListener phoneListener;
    private static Boolean isBack = false;

    SurfaceView surfaceView;
    ProgressBar progress;

    /**
     * Unlike the polling handler in AlwaysOnTopService, this one stops as soon as the top recent
     * task is GlobalVars.taskID. Otherwise it moves that task to the front and checks again 10 ms
     * later, also when the recent list is empty, until a check finds the task on top.
     */
    private static class KeepInAppHandler extends Handler {

        private final WeakReference<VideoService> mService;
        private Context context;
        private boolean sendHandler = false;

        public KeepInAppHandler(VideoService service) {
            mService = new WeakReference<>(service);
            context = service;
            sendHandler = true;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ActivityManager mgr = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            if (mgr.getRecentTasks(2, 0).size() > 0) {
                if (mgr.getRecentTasks(2, 0).get(0).id == GlobalVars.taskID) {
                    return;
                }
                else {
                    mgr.moveTaskToFront(GlobalVars.taskID, ActivityManager.MOVE_TASK_WITH_HOME);
                }
            }

            if (sendHandler) sendEmptyMessageDelayed(0, 10);
        }
    }

    private final IBinder musicBind = new VideoBinder();

    /**
     * Same-process binder; clients use getService to call setUrl, playVideo and toggleAlwaysTop
     * directly.
     */
    public class VideoBinder extends Binder
    {
        public VideoService getService() { return VideoService.this; }                  // return this instance so clients can call public methods
    }

    public void onCreate()
    {
        Log.d("VideoService", "onCreate");
        // create the service
        super.onCreate();

        player = new MediaPlayer();

        initMusicPlayer();
        initPhoneCallListener();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);                                   // 시작된 서비스라는 것을 알린다.
        return Service.START_NOT_STICKY;                                                // 서비스가 강제종료되었을 때, 시스템이 서비스를 보장할 필요는 없다.
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return musicBind;
    }

 // 모든 Activity가 unBind 되었을 때 실행 됨
    public boolean onUnbind(Intent intent)
    {
        player.stop();
        player.release();
        player = null;
        return false;
    }

    /*
     * handle phone call
     * */
    @SuppressWarnings("deprecation")
    private void initPhoneCallListener()
    {
        //create the phone listener
        phoneListener = new PhoneStateListener()
        {
            // Per-listener flag; CALL_STATE_OFFHOOK matches neither branch, so an answered call
            // keeps the player paused until the state returns to idle.
            boolean pausedByCall = false;

            @Override
            public void onCallStateChanged(int state, String incomingNumber)
            {
                // Ringing pauses only a playing player. Idle resumes only a player that a ring
                // paused.
                if (state == TelephonyManager.CALL_STATE_RINGING)
                {
                    //if a call comes in, pause the player
                    if (player != null && player.isPlaying()) {
                        player.pause();
                        pausedByCall = true;
                    }
                }
                else if(state == TelephonyManager.CALL_STATE_IDLE)
                {
                    //start playing again
                    if (player != null && pausedByCall)
                        player.start();
                    pausedByCall = false;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        //get the telephony manager system service
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service no listener is registered, and calls never pause playback.
        if (telephonyManager != null) {

            //register the listener with the telephony manager
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }


    /**
     * The player is not released here; onUnbind does that.
     */
    @Override
    public void onDestroy()
    {
        // Stops listening for calls and takes down an overlay still shown.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        if (layout != null)
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(layout);
        super.onDestroy();
    }

    public void setCompletionListener()
    {
        getMediaPlayer().setOnCompletionListener(this);;
    }

    /**
     * Clears the completion listener in both branches; onPrepared sets it again. With true and a
     * live player, it builds a new RelativeLayout holding a SurfaceView that fills it and a
     * centered ProgressBar, and adds it as an overlay with mParams. With false or no player, it
     * removes any existing overlay and drops the references to it.
     */
    public void toggleAlwaysTop(Boolean _isBack)
    {
        isBack = _isBack;
        getMediaPlayer().setOnCompletionListener(null);
        if(_isBack && player != null)
        {
            layout = new RelativeLayout(this);
            surfaceView = new SurfaceView(this);
            SurfaceHolder videoHolder = surfaceView.getHolder();
            videoHolder.setFormat(PixelFormat.TRANSLUCENT);
            // Registering this service as the callback lets surfaceCreated attach the player's
            // display once the overlay is actually on screen.
            videoHolder.addCallback(this);
            layout.setOnTouchListener(mViewTouchListener);

            WindowManager windowManager = (WindowManager) this.getSystemService(this.WINDOW_SERVICE);
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);

            // mParams is created only once and kept, so the x and y set by dragging survive
            // closing and reopening the overlay.
            if (mParams == null)
            {
                mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.UNKNOWN);
                // Window size comes from the view_width and view_height dimension resources,
                // converted by Common.pxToDpWithDimen.
                int width = Common.pxToDpWithDimen(this, R.dimen.view_width);
                int height = Common.pxToDpWithDimen(this, R.dimen.view_height);
                mParams.width = width;
                mParams.height = height;
                mParams.gravity = Gravity.TOP | Gravity.LEFT;
            }
            layout.setBackgroundColor(Color.RED);
            WindowManager.LayoutParams relParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            surfaceView.setLayoutParams(relParams);
            layout.addView(surfaceView);
            progress = new ProgressBar(this);
            RelativeLayout.LayoutParams progress_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            progress_params.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.addView(progress, progress_params);
            windowManager.addView(layout, mParams);

        }
        else
        {
            WindowManager windowManager = (WindowManager) this.getSystemService(this.WINDOW_SERVICE);
            if (layout != null)  {
                windowManager.removeView(layout);
                layout = null;
                progress = null;
            }
        }
    }

    /**
     * The partial wake lock keeps the CPU running while the player plays, and STREAM_MUSIC routes
     * the audio to the media volume. Only the prepared listener is set here; the completion
     * listener is attached later, in onPrepared.
     */
    public void initMusicPlayer()
    {
        //set player properties
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
    }

    YouTubeUriExtractor youtubeExtra = null;
    String videoId = "";

    /**
     * Each quality id maps to an ordered list of itags, tried in turn; the first itag present in
     * ytfiles wins. For example, with p360_quality and a video offering itags 36 and 22 but not
     * 18, it returns the 36 stream. An unrecognised quality leaves the list empty and returns
     * null, so playVideo plays nothing.
     */
    private YtFile getBestStream(SparseArray<YtFile> ytfiles)
    {
        List<Integer> itagList = new ArrayList<Integer>();

        switch (GlobalVars.quality) {
            case R.id.p240_quality:
                itagList.add(36);
                itagList.add(17);
                itagList.add(18);
                itagList.add(22);
                break;
            case R.id.p3g_quality:
                itagList.add(17);
                itagList.add(36);
                itagList.add(18);
                itagList.add(22);
                break;
            case R.id.p360_quality:
                itagList.add(18);
                itagList.add(36);
                itagList.add(17);
                itagList.add(22);
                break;
            case R.id.hd720_quality:
                itagList.add(22);
                itagList.add(18);
                itagList.add(36);
                itagList.add(17);
                break;
            default:
                break;
        }

        for (int itag : itagList)
        {
            if (ytfiles.get(itag) != null) return ytfiles.get(itag);
        }

        return null;
    }

    boolean isReset = false;
    /**
     * Uses the path built by setUrl, so setUrl must be called first. Extraction runs
     * asynchronously, and the result arrives in onExtractionComplete.
     */
    public void playVideo()
    {
        String youtubeLink = path;

        new YouTubeExtractor(this) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                // the stream the chosen quality prefers, if the video has any of its formats
                YtFile bestStream = ytFiles == null ? null : getBestStream(ytFiles);
                if (bestStream != null) {
                    String downloadUrl = bestStream.getUrl();

                    Log.d(zzs.TAG, "onExtractionComplete: = " + downloadUrl);
                    try {
                        Log.d(zzs.TAG, "Start playback");

                        // The completion listener is removed before reset and restored only in
                        // onPrepared, so no completion reaches the listener while the new stream
                        // loads. A null player, as after onUnbind, skips playback silently.
                        if (player != null)
                        {
                            isReset = true;
                            player.setOnCompletionListener(null);
                            player.reset();
                            player.setDataSource(downloadUrl);
                            player.prepareAsync();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.extract(youtubeLink, true, true);
    }
    public void setOnMediaPlayStateListener(MediaPlayStateListener mediaPlayStateListener)
    {
        this.mediaPlayStateListener = mediaPlayStateListener;
    }
    /**
     * Runs after prepareAsync finishes: starts playback, re-attaches the completion listener that
     * playVideo removed, hides the spinner and reports the videoId last given to setUrl.
     */
    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        mp.start();
        player.setOnCompletionListener(this);

        if ((progress != null) && (progress.getVisibility() != View.GONE))
            progress.setVisibility(View.GONE);

        if (mediaPlayStateListener != null)
            mediaPlayStateListener.startVideo(videoId);
    }

    public void setUrl(String videoId)
    {
        this.videoId     = videoId;
        this.path       = "http://youtube.com/watch?v=" + this.videoId;
    }

    public MediaPlayer getMediaPlayer() { return this.player; }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Fires only while the listener is attached, that is, after onPrepared and never between
     * playVideo's reset and the next prepare.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mediaPlayStateListener != null)
            mediaPlayStateListener.endVideo();
    }


    /**
     * The spinner is also hidden in onPrepared, so whichever of the two callbacks comes first
     * hides it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null)
            player.setDisplay(holder);
        if ((progress != null) && (progress.getVisibility() != View.GONE))
            progress.setVisibility(View.GONE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private View.OnClickListener mViewClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            taskHandler.sendEmptyMessage(0);
        }
    };

    /**
     * ACTION_DOWN records the raw touch point and the window position. ACTION_MOVE offsets the
     * window by the finger's travel; for example, a touch down at (100,200) with the window at
     * (0,0), then a move to (130,260), puts the window at (30,60), measured from the top-left
     * because of the TOP|LEFT gravity. Returning true consumes every event.
     */
    private View.OnTouchListener mViewTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    mTouchX = event.getRawX();
                    mTouchY = event.getRawY();
                    mViewX = mParams.x;
                    mViewY = mParams.y;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int x = (int) (event.getRawX() - mTouchX);
                    int y = (int) (event.getRawY() - mTouchY);
                    mParams.x = mViewX + x;
                    mParams.y = mViewY + y;
                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    wm.updateViewLayout(layout, mParams);
                    break;

                // A release within 15 px of the down point on both axes counts as a tap: down at
                // (100,200) and up at (110,205) gives diffs of 10 and 5 and starts
                // KeepInAppHandler, while up at (130,200) gives 30 and is treated as a drag.
                case MotionEvent.ACTION_UP:
                    int xDiffUp = (int) Math.abs(event.getRawX() - mTouchX);
                    int yDiffUp = (int) Math.abs(event.getRawY() - mTouchY);
                    if (xDiffUp <= 15 && yDiffUp <= 15)   // 클릭한 경우만
                    {
                        taskHandler.sendEmptyMessage(0);
                        Log.e("", "taskHandler");
                    }
                    break;
            }

            return true;
        }
    };
}
