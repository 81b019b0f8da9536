/*
 * On creation the service adds a VideoView as a full-width, non-focusable overlay window above
 * other apps, starts it on a fixed URL, and sends the first message to a polling handler. The
 * handler, KeepInAppHandler, checks the top recent task once a second and moves the task in
 * GlobalVars.taskID to the front whenever another task is on top. onDestroy clears the pending
 * poll, stops playback and removes the overlay, using the view and WindowManager kept from
 * onCreate.
 */
package com.selderex.aos.wowmusic.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.selderex.aos.wowmusic.data.GlobalVars;

import java.lang.ref.WeakReference;

public class AlwaysOnTopService extends Service
{
    MediaController mMediaController;
    KeepInAppHandler taskHandler = new KeepInAppHandler(this);

    private View mView;
    private WindowManager mManager;
    private WindowManager.LayoutParams mParams;


    /**
     * Static nested class, so queued messages do not hold the outer service instance; the service
     * is referenced through a WeakReference.
     */
    private static class KeepInAppHandler extends Handler {

        private final WeakReference<AlwaysOnTopService> mService;
        private Context context;
        private boolean sendHandler = false;

        public KeepInAppHandler(AlwaysOnTopService service) {
            mService = new WeakReference<>(service);
            context = service;
            sendHandler = true;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ActivityManager mgr = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            if (mgr.getRecentTasks(2, 0).size() > 0) {
                if (mgr.getRecentTasks(2, 0).get(0).id != GlobalVars.taskID) {
                    mgr.moveTaskToFront(GlobalVars.taskID, ActivityManager.MOVE_TASK_WITH_HOME);
                }

                if (sendHandler) sendEmptyMessageDelayed(0, 1000);
            }
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();

        VideoView vv= new VideoView(this);
        vv.setMediaController(new android.widget.MediaController(vv.getContext()));

        // MATCH_PARENT width and WRAP_CONTENT height; TYPE_PHONE draws above other apps, and
        // FLAG_NOT_FOCUSABLE lets key input reach the window underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.UNKNOWN);
        WindowManager windowManager = (WindowManager) this.getSystemService(this.WINDOW_SERVICE);
        windowManager.addView(vv, params);
        mManager = windowManager;
        mView = vv;
        vv.setVideoURI(Uri.parse("https://www.youtube.com/watch?v=nF_PAuF2bhk"));
        vv.start(); // 스트리밍 시작
        // The first poll; the handler reschedules the next ones itself.
        taskHandler.sendEmptyMessage(0);
    }



    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again and re-adds the overlay.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending poll so the handler does not keep running after the service is gone,
        // and takes the overlay down.
        taskHandler.removeCallbacksAndMessages(null);
        ((VideoView) mView).stopPlayback();
        mManager.removeView(mView);
    }


}
