/*
 * Exercises the chart screen, calling TestSupport.startStandIns before each test. Charts load in
 * the background, so tests use TestSupport.waitFor until the expandable list shows the expected
 * group count. The drawer is driven by calling onNavigationItemSelected with its menu items, and
 * started screens are read from Robolectric's record of intents. Storage permissions are granted
 * first in the tests that need the download.
 */
package com.selderex.aos.wowmusic.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.TestSupport;
import com.selderex.aos.wowmusic.data.GlobalVars;
import com.selderex.aos.wowmusic.data.YoutubeData;
import com.selderex.aos.wowmusic.fragment.VideoFragment;
import com.selderex.aos.wowmusic.util.Common;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    MainActivity main;
    ExpandableListView list;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.startStandIns();
    }

    private void launch() throws Exception
    {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.listView);
    }

    private void choose(int itemId) throws Exception
    {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
    }

    private void waitForGroups(int groups) throws Exception
    {
        // Checking the child count as well waits until rows are laid out, not just until the
        // adapter has changed.
        TestSupport.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == groups && list.getChildCount() > 0);
    }

    private View firstRow()
    {
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // Returns the first child that has a titleTextView; children without one are skipped.
            if (list.getChildAt(i).findViewById(R.id.titleTextView) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row");
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void firstChartDownloadsAndListsRankTitleArtistDate() throws Exception
    {
        TestSupport.grantPermissions();
        launch();
        waitForGroups(1);

        View row = firstRow();
        assertEquals("K-pop", main.getTitle().toString());
        assertEquals("1", text(row, R.id.countTextView));
        assertEquals("Summer Parade", text(row, R.id.titleTextView));
        assertEquals("Ploy", text(row, R.id.artistTextView));
        // The download is also saved as chart.json in external storage.
        assertEquals("2026.12.14", text(row, R.id.dateTextView));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "chart.json").isFile());
    }

    @Test
    public void chartGroupsAndAChartFileWithoutChartKeepsTheList() throws Exception
    {
        TestSupport.grantPermissions();
        launch();
        waitForGroups(1);
        choose(R.id.thai_chart);
        // Each choice is waited on by its own count: three groups here, five for etc_chart, one
        // for billboard_chart, and finally four rows in group 0.
        waitForGroups(3);
        assertEquals("Thailand", main.getTitle().toString());
        choose(R.id.etc_chart);
        waitForGroups(5);
        assertEquals("Hot R&B Hip-Pop Songs", list.getExpandableListAdapter().getGroup(1));
        choose(R.id.billboard_chart);
        waitForGroups(1);
        choose(R.id.unitedKingdom_chart);
        TestSupport.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 4);

        // JSON that has a date but none of the chart data the screen lists keeps the previous
        // groups, rows and chartDate, so the new date in such a file is not taken.
        main.parseJsonChart(new JSONObject().put("date", "later").put("latin", "[]").toString());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals(4, adapter.getChildrenCount(0));
        assertEquals("2026.12.14", main.chartDate);
    }

    @Test
    public void refusedPermissionClosesTheScreen() throws Exception
    {
        launch();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        // One denied permission, here the second of three, is enough to close the screen.
        main.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void failedDownloadToasts() throws Exception
    {
        TestSupport.grantPermissions();
        // Pointing the chart server setting at a missing path makes the download fail. Common
        // reads the property on each call, so the change applies to this launch.
        System.setProperty(Common.CHART_SERVER, StandIns.chartServer + "/missing");
        launch();
        TestSupport.waitFor(() -> "Download Failed".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download leaves the list empty.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void qualityChoiceIsKept() throws Exception
    {
        launch();
        // p360 is the default quality, and each drawer choice replaces it in GlobalVars.
        assertEquals(R.id.p360_quality, GlobalVars.quality);
        choose(R.id.hd720_quality);
        assertEquals(R.id.hd720_quality, GlobalVars.quality);
        choose(R.id.p240_quality);
        assertEquals(R.id.p240_quality, GlobalVars.quality);
    }

    @Test
    public void tappingARowPlaysItAndTheAddButtonOpensAddMusic() throws Exception
    {
        TestSupport.grantPermissions();
        launch();
        waitForGroups(1);
        View videoBox = main.findViewById(R.id.videoBox2);
        // The video box stays hidden until a row is played.
        assertEquals(View.GONE, videoBox.getVisibility());

        firstRow().performClick();
        VideoFragment fragment = (VideoFragment) main.getFragmentManager().findFragmentById(R.id.video_fragment_container);
        assertEquals(View.VISIBLE, videoBox.getVisibility());
        assertEquals("kpop001", TestSupport.player(fragment).videoId);

        firstRow().findViewById(R.id.addBtn).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddMusicActivity.class.getName(), add.getComponent().getClassName());
        // The JSON handed to AddMusicActivity rebuilds into YoutubeData with the tapped row's
        // video id.
        assertEquals("kpop001", new YoutubeData(new JSONObject(add.getStringExtra(AddMusicActivity.ADD_JSON_KEY))).videoId);
    }

    @Test
    public void drawerAndSearchActionsOpenTheirScreens() throws Exception
    {
        launch();
        choose(R.id.my_play_list);
        assertEquals(PlayListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void writeReviewOpensTheMarketOrToasts() throws Exception
    {
        launch();
        choose(R.id.write_review);
        // The first choice, made before any resolver check, records a view intent for this
        // package's market details page.
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.selderex.aos.wowmusic", market.getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the second choice takes the toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        choose(R.id.write_review);
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }
}
