/*
 * Drives VideoService directly. setUp binds to a created instance and records its start and end
 * callbacks in heard; play sets the static quality, asks for a video and waits for that video's
 * start callback. assertStream checks the URL the MediaPlayer was given, whose last path segment
 * is the stream number. Other tests cover the floating overlay's drag and tap, and pausing for a
 * ringing call.
 */
package com.selderex.aos.wowmusic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.TestSupport;
import com.selderex.aos.wowmusic.data.GlobalVars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest
{
    VideoService service;
    /**
     * Callbacks in arrival order, as start followed by the id, or end; tests read the last entry.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        TestSupport.startStandIns();
        // Every source reports a 1000 ms duration with no preparation delay, so advancing the main
        // looper by 1000 ms ends a clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = ((VideoService.VideoBinder) Robolectric.buildService(VideoService.class).create().get()
                .onBind(new Intent())).getService();
        service.setOnMediaPlayStateListener(new VideoService.MediaPlayStateListener()
        {
            @Override
            public void startVideo(String videoId)
            {
                heard.add("start " + videoId);
            }

            @Override
            public void endVideo()
            {
                heard.add("end");
            }
        });
    }

    private void play(int quality, String videoId) throws Exception
    {
        GlobalVars.quality = quality;
        // The count is taken before the request, so the wait ends only on a callback from this
        // play, not on one left from an earlier play.
        int before = heard.size();
        service.setUrl(videoId);
        service.playVideo();
        TestSupport.waitFor(() -> heard.size() > before);
        assertEquals("start " + videoId, heard.get(heard.size() - 1));
    }

    private void assertStream(String videoId, int itag)
    {
        // The expected source is YoutubeServer's media URL for the id and stream number, converted
        // the same way the shadow stores it.
        assertEquals(DataSource.toDataSource(StandIns.youtubeServer + "/media/" + videoId + "/" + itag),
                shadowOf(service.getMediaPlayer()).getDataSource());
    }

    @Test
    public void playsTheQualitysStreamAndReportsStartAndEnd() throws Exception
    {
        play(R.id.hd720_quality, "bbrd001");
        assertStream("bbrd001", 22);
        assertTrue(service.getMediaPlayer().isPlaying());
        // Advancing the clock by the full 1000 ms duration completes the clip, so the last
        // callback must be end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("end", heard.get(heard.size() - 1));
    }

    @Test
    public void eachQualityTakesItsPreferredStreamThatExists() throws Exception
    {
        // kpop001 has the streams 17, 18 and 36, not 22
        play(R.id.p240_quality, "kpop001");
        // Each quality has its own preferred stream: 240 takes 36, 3g takes 17 and 360 takes 18,
        // and 720 also gets 18 because 22 is absent.
        assertStream("kpop001", 36);
        play(R.id.p3g_quality, "kpop001");
        assertStream("kpop001", 17);
        play(R.id.p360_quality, "kpop001");
        assertStream("kpop001", 18);
        play(R.id.hd720_quality, "kpop001");
        assertStream("kpop001", 18);
    }

    @Test
    public void aVideoWithNoStreamForTheQualityPlaysNothing() throws Exception
    {
        // a quality not picked yet asks for no stream of kpop002's
        GlobalVars.quality = 0;
        service.setUrl("kpop002");
        service.playVideo();
        // No callback arrives at once, so the loop waits, up to 500 times 20 ms, for work to reach
        // the main looper, then idles it; an empty heard means nothing was played.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        TestSupport.idle();
        assertTrue(heard.isEmpty());
        assertFalse(service.getMediaPlayer().isPlaying());
    }

    private void touch(int action, float x, float y)
    {
        // Sends each event to the overlay layout with a down time of 0 and the current uptime as
        // event time.
        service.layout.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void theOverlayShowsDragsBringsTheAppForwardOnATapAndGoes() throws Exception
    {
        play(R.id.p360_quality, "bbrd002");
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        service.toggleAlwaysTop(true);
        assertTrue(windows.getViews().contains(service.layout));

        // Down at 100,200 and up at 130,210 is a drag of 30 by 10, so the window must move by the
        // same amounts and nothing must be posted to taskHandler.
        int x = service.mParams.x;
        int y = service.mParams.y;
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 130, 210);
        touch(MotionEvent.ACTION_UP, 130, 210);
        assertEquals(x + 30, ((WindowManager.LayoutParams) service.layout.getLayoutParams()).x);
        assertEquals(y + 10, service.mParams.y);
        assertFalse(((Handler) service.taskHandler).hasMessages(0));
        // A down and up only 5 by 10 apart counts as a tap and must queue a message on
        // taskHandler.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 55, 60);
        assertTrue(((Handler) service.taskHandler).hasMessages(0));

        // Turning the overlay off must remove the layout from the window manager.
        service.toggleAlwaysTop(false);
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void aRingingCallPausesAndIdleResumes() throws Exception
    {
        play(R.id.p360_quality, "bbrd003");
        TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // The asserts follow each state change directly, so the service must react to the call
        // state at once: ringing pauses and idle resumes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.getMediaPlayer().isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.getMediaPlayer().isPlaying());
    }
}
