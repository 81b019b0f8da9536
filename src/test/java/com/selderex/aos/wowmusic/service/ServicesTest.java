/*
 * Checks two services on their own. VideoPlayerService's LocalBinder must hand back the service
 * itself, with its player already made. AlwaysOnTopService, once started, must add a full-width
 * VideoView as a phone-type window and poll the recent tasks through taskHandler. On destroy it
 * must stop the poll, remove the window and stop the video.
 */
package com.selderex.aos.wowmusic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.selderex.aos.wowmusic.data.GlobalVars;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
    @Test
    public void localBinderHandsTheServiceWithItsPlayer()
    {
        VideoPlayerService service = Robolectric.buildService(VideoPlayerService.class).create().get();
        VideoPlayerService bound = ((VideoPlayerService.LocalBinder) service.onBind(new Intent())).getService();
        assertEquals(service, bound);
        assertNotNull(bound.mPlayer);
    }

    @Test
    public void alwaysOnTopAddsAStartedVideoOverlayPollsAndTakesItDownAtTheEnd()
    {
        // The only recent task has an id other than GlobalVars.taskID; this is the list the poll
        // reads.
        ActivityManager.RecentTaskInfo other = new ActivityManager.RecentTaskInfo();
        other.id = GlobalVars.taskID + 1;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setRecentTasks(List.of(other));
        // create, then startCommand with flags 0 and start id 1; the overlay must then be the
        // window manager's first view, already playing.
        ServiceController<AlwaysOnTopService> controller = Robolectric.buildService(AlwaysOnTopService.class).create().startCommand(0, 1);
        AlwaysOnTopService service = controller.get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        VideoView video = (VideoView) windows.getViews().get(0);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) video.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.height);
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);

        // another task is the most recent: the poll has run and comes again
        shadowOf(Looper.getMainLooper()).idle();
        // A queued message with what 0 means the next poll is scheduled.
        assertTrue(((Handler) service.taskHandler).hasMessages(0));

        // Destroy must cancel the queued poll as well as remove the window; a message left queued
        // would run after the service is gone.
        controller.destroy();
        assertFalse(((Handler) service.taskHandler).hasMessages(0));
        assertTrue(windows.getViews().isEmpty());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }
}
