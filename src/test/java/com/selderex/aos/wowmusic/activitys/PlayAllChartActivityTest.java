/*
 * Drives PlayAllChartActivity under Robolectric. Each test launches it with a chart URL in the
 * intent and waits for the list to fill from the chart and from the video lookups that
 * YoutubeServer records. It then acts on rows, on the player or on the media controller. The tests
 * check playback order, the hand-off to AddMusicActivity, pause and resume through VideoService's
 * MediaPlayer, and that id lookups are sent in batches of 50. setUp clears the shared request log
 * so each test's assertions see only its own lookups.
 */
package com.selderex.aos.wowmusic.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.TestSupport;
import com.selderex.aos.wowmusic.data.GlobalVars;
import com.selderex.aos.wowmusic.fragment.VideoFragment;
import com.selderex.aos.wowmusic.service.VideoService;
import com.selderex.aos.wowmusic.util.Common;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.ChartServer;
import standin.YoutubeServer;

@RunWith(RobolectricTestRunner.class)
public class PlayAllChartActivityTest
{
    /**
     * Holds the generated chart file for the batching test; JUnit deletes the folder after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by launch and read by the tests and by the controllerButton and tap helpers, so launch
     * must run first.
     */
    PlayAllChartActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.startStandIns();
        TestSupport.grantPermissions();
        // videosRequests is a static list that outlives a test, so clearing it keeps earlier
        // lookups out of the exact-list and size checks below.
        YoutubeServer.videosRequests.clear();
    }

    private void launch(String chartUrl)
    {
        // setup() runs the full create, start and resume lifecycle with the chart URL extra, so
        // the list view exists when it is looked up.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayAllChartActivity.class)
                .putExtra(PlayAllChartActivity.CHART_URL_KEY, chartUrl);
        activity = Robolectric.buildActivity(PlayAllChartActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.listView);
    }

    @Test
    public void theChartsVideosAreListedAndPlayedOneAfterAnother() throws Exception
    {
        launch(Common.YOUTUBE.BILLBOARD.getUrl());
        // Five rows means the billboard chart was read and its videos looked up; one request
        // carries all five ids joined by commas, in chart order.
        TestSupport.waitFor(() -> list.getChildCount() == 5);
        assertEquals(List.of("bbrd001,bbrd002,bbrd003,bbrd004,bbrd005"), YoutubeServer.videosRequests);
        TextView title = list.getChildAt(0).findViewById(R.id.titleTextView);
        // The first row's title must equal the first entry's titleName in
        // stubs/data/charts/billboard.json.
        assertEquals(new JSONObject(new String(Files.readAllBytes(new File("stubs/data/charts/billboard.json").toPath())))
                .getJSONArray("chart").getJSONObject(0).getString("titleName"), title.getText().toString());

        // The player behind the video fragment records the id it was asked to load, so plays can
        // be checked through videoId.
        YouTubePlayerFragment.StandInPlayer player = TestSupport.player(
                (VideoFragment) activity.getFragmentManager().findFragmentById(R.id.video_fragment_container));
        // Row index 4 is the last of five, so when bbrd005 ends, playback wraps to row 0, bbrd001,
        // instead of stopping; each idle lets posted main-looper work run first.
        shadowOf(list).performItemClick(4);
        TestSupport.idle();
        assertEquals("bbrd005", player.videoId);
        player.end();
        TestSupport.idle();
        assertEquals("bbrd001", player.videoId);

        // The third row's add button starts AddMusicActivity with that row's JSON, so the extra
        // must contain bbrd003.
        list.getChildAt(2).findViewById(R.id.addBtn).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddMusicActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(true, add.getStringExtra(AddMusicActivity.ADD_JSON_KEY).contains("bbrd003"));
    }

    private View controllerButton(String name)
    {
        // Looks up a framework id by name, such as pause, in every window the shadow window
        // manager has added, not in the activity's own view tree; returns null when no window
        // holds it.
        int id = Resources.getSystem().getIdentifier(name, "id", "android");
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews())
        {
            View button = view.findViewById(id);
            if (button != null) return button;
        }
        return null;
    }

    private void tap()
    {
        // A bare ACTION_UP at time 0 and position 0,0, sent straight to the activity's
        // onTouchEvent.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void theServicePlayersControllerPausesAndResumes() throws Exception
    {
        // Every source reports a 100000 ms duration with no preparation delay, so the clip keeps
        // playing for the whole test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        VideoService service = Robolectric.buildService(VideoService.class).create().get();
        // Binding to VideoService hands back this already created instance's binder, so the
        // activity and the test share one service and one MediaPlayer.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VideoService.class), service.onBind(new Intent()));
        // The quality choice and the disabled Google player send playback through VideoService;
        // the finally block restores the static flag because it outlives this test.
        GlobalVars.quality = R.id.p360_quality;
        Common.isGoogleYoutubePlayer = false;
        try
        {
            launch(Common.YOUTUBE.BILLBOARD.getUrl());
            TestSupport.waitFor(() -> list.getChildCount() == 5);
            shadowOf(list).performItemClick(1);
            TestSupport.waitFor(() -> service.getMediaPlayer().isPlaying());

            // The pause button toggles: the first press stops the player, and after two taps on
            // the activity it must still be enabled, so a second press resumes playback.
            controllerButton("pause").performClick();
            assertFalse(service.getMediaPlayer().isPlaying());
            tap();
            tap();
            assertTrue(controllerButton("pause").isEnabled());
            controllerButton("pause").performClick();
            assertTrue(service.getMediaPlayer().isPlaying());
        }
        finally
        {
            Common.isGoogleYoutubePlayer = true;
        }
    }

    @Test
    public void videosAreLookedUp50IdsARequest() throws Exception
    {
        // 120 entries, id0 to id119, must be looked up in three requests of 50, 50 and 20 ids,
        // with the second request starting at id50.
        JSONArray chart = new JSONArray();
        for (int i = 0; i < 120; i++) chart.put(new JSONObject().put("videoId", "id" + i));
        Files.write(new File(folder.getRoot(), "big.json").toPath(), new JSONObject().put("chart", chart).toString().getBytes());
        // ChartServer serves the temporary folder, and its returned base plus /big.json becomes
        // the chart URL.
        launch(ChartServer.start(folder.getRoot()) + "/big.json");

        TestSupport.waitFor(() -> YoutubeServer.videosRequests.size() == 3);
        assertEquals(50, YoutubeServer.videosRequests.get(0).split(",").length);
        assertEquals("id50", YoutubeServer.videosRequests.get(1).split(",")[0]);
        assertEquals(20, YoutubeServer.videosRequests.get(2).split(",").length);
    }
}
