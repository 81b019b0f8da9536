package com.selderex.aos.wowmusic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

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
    public void alwaysOnTopAddsAStartedVideoOverlay()
    {
        AlwaysOnTopService service = Robolectric.buildService(AlwaysOnTopService.class).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        VideoView video = (VideoView) windows.getViews().get(0);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) video.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.height);
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
    }
}
