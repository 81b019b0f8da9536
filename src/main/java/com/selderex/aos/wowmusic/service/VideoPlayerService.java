/*
 * Bound service that owns one MediaPlayer from onCreate to onDestroy and returns itself through
 * LocalBinder. A client in the same process therefore calls its methods and uses mPlayer directly.
 */
package com.selderex.aos.wowmusic.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class VideoPlayerService extends Service
{
    private static final String TAG = "VideoPlayerService";
    public MediaPlayer mPlayer;
    private final IBinder mBinder = new LocalBinder();

    public static int position = 0;
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        public void onPrepared(MediaPlayer mp) {

        }
    };
    /**
     * Same-process binder: getService hands back the outer service instance, not a proxy.
     */
    public class LocalBinder extends Binder
    {
        public VideoPlayerService getService()
        {
            return VideoPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        Log.d(TAG, "service created");
    }

    /**
     * Releases the player before super.onDestroy; after this mPlayer must not be used by any
     * client still holding the service.
     */
    @Override
    public void onDestroy() {
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        Log.d(TAG, "service in onBind");
        return mBinder;
    }

    public IBinder onUnBind(Intent arg0) {
        return null;
    }

    public void tryAlwaysOnTop()
    {
    }

}
