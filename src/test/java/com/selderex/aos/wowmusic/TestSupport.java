/*
 * Holds helpers shared by the Robolectric tests. startStandIns calls StandIns.start and resets
 * Billing to unpaid. waitFor and idle drain the main looper so that results posted by background
 * work reach the views. track and player build test data and reach into a VideoFragment.
 */
package com.selderex.aos.wowmusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.selderex.aos.wowmusic.data.Chart;
import com.selderex.aos.wowmusic.data.YoutubeData;
import com.selderex.aos.wowmusic.fragment.VideoFragment;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import billing.Billing;
import standin.StandIns;

/**
 * Starts the stand-ins as the start does, and waits as the host does for what arrives on the main
 * looper.
 */
public final class TestSupport
{
    private TestSupport()
    {
    }

    public static void startStandIns() throws Exception
    {
        StandIns.start();
        Billing.setPaid(false);
    }

    public static void grantPermissions()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Runs up to 500 rounds of draining the main looper and sleeping 20 ms, about ten seconds
        // in all, before the final check fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static YouTubePlayerFragment.StandInPlayer player(VideoFragment fragment)
    {
        // The cast lets tests read the loaded videoId and call end. It returns null before
        // onInitializationSuccess has set player.
        return (YouTubePlayerFragment.StandInPlayer) fragment.player;
    }

    public static YoutubeData track(String videoId, String title) throws Exception
    {
        return new YoutubeData(new Chart(new JSONObject().put("videoId", videoId).put("titleName", title)
                .put("artistName", "artist").put("description", title + " video")));
    }
}
