/*
 * Checks SearchActivity and DetailActivity, which share a search list, sort buttons and player.
 * Expected results are computed by catalogue from stubs/data/youtube/catalogue.json, so the order
 * to wait for comes from that file. sortPlayAndAdd is the sequence run on both screens: sort by
 * views, then by rating, play the second row and hand the first row to AddMusicActivity. ids reads
 * adapter items rather than drawn rows, so waits see the whole result list.
 */
package com.selderex.aos.wowmusic.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.TestSupport;
import com.selderex.aos.wowmusic.data.Chart;
import com.selderex.aos.wowmusic.data.YoutubeData;
import com.selderex.aos.wowmusic.fragment.VideoFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.startStandIns();
    }

    static List<String> ids(ListView list)
    {
        // Collects every adapter item's videoId in adapter order, including items not laid out as
        // child views; each item must be a YoutubeData.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((YoutubeData) list.getAdapter().getItem(i)).videoId);
        return ids;
    }

    /**
     * The catalogue's ids of the videos whose text holds the word, by the given number, highest first.
     */
    static List<String> catalogue(String word, String by) throws Exception
    {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(new File("stubs/data/youtube/catalogue.json").toPath())));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++)
        {
            // The whole object's JSON text is lowercased before the check, so the word may appear
            // in any field or key, and it matches only if it is lowercase itself.
            if (all.getJSONObject(i).toString().toLowerCase().contains(word)) found.add(all.getJSONObject(i));
        }
        // Sorts highest first by the by field; optDouble gives NaN for a missing field and
        // Double.compare treats two NaNs as equal, so with by set to none the stable sort keeps
        // file order, which the relevance check uses.
        found.sort((a, b) -> Double.compare(b.optDouble(by), a.optDouble(by)));
        List<String> ids = new ArrayList<>();
        for (JSONObject v : found) ids.add(v.optString("id"));
        return ids;
    }

    /**
     * The sort buttons order the results; a tapped row plays and its add button opens AddMusic.
     */
    static void sortPlayAndAdd(android.app.Activity activity) throws Exception
    {
        ListView list = activity.findViewById(R.id.listView);
        // The screen must already show dream results; count sorts them by view count and must stay
        // selected, and rating then reorders the same results.
        activity.findViewById(R.id.count).performClick();
        List<String> byViews = catalogue("dream", "viewCount");
        TestSupport.waitFor(() -> ids(list).equals(byViews));
        assertTrue(activity.findViewById(R.id.count).isSelected());
        activity.findViewById(R.id.rating).performClick();
        List<String> byRating = catalogue("dream", "rating");
        TestSupport.waitFor(() -> ids(list).equals(byRating));

        // Tapping the second row must load byRating's second id into the player and make videoBox2
        // visible; idle first lets the reordered rows lay out.
        TestSupport.idle();
        list.getChildAt(1).performClick();
        TestSupport.idle();
        VideoFragment fragment = (VideoFragment) activity.getFragmentManager().findFragmentById(R.id.video_fragment_container);
        assertEquals(byRating.get(1), TestSupport.player(fragment).videoId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoBox2).getVisibility());

        // The first row's add button passes that row's JSON, which must parse back to byRating's
        // first id.
        list.getChildAt(0).findViewById(R.id.addBtn).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddMusicActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(byRating.get(0), new YoutubeData(new JSONObject(add.getStringExtra(AddMusicActivity.ADD_JSON_KEY))).videoId);
        // The musicList menu item must open PlayListActivity.
        shadowOf(activity).clickMenuItem(R.id.musicList);
        assertEquals(PlayListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedQueryListsMatchingVideosInTheChosenOrder() throws Exception
    {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The screen fills its list before any query, and waiting for that first load keeps it
        // from overwriting the typed search's results.
        TestSupport.waitFor(() -> !ids(list).isEmpty());
        EditText edit = activity.findViewById(R.id.searchEdit);
        edit.setText("Crystal Parade");
        activity.findViewById(R.id.searchBtn).performClick();
        // Searching an exact title must bring a result with that title to the top.
        TestSupport.waitFor(() -> !ids(list).isEmpty() && ((YoutubeData) list.getAdapter().getItem(0)).title.equals("Crystal Parade"));

        edit.setText("dream");
        // The keyboard's search action also runs the query; with relevance order the results must
        // match the catalogue's file order, which by set to none keeps.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<String> byRelevance = catalogue("dream", "none");
        TestSupport.waitFor(() -> ids(list).equals(byRelevance));
        sortPlayAndAdd(activity);

        // the player tells the screen of fullscreen; in portrait the screen's layout takes it back
        VideoFragment fragment = (VideoFragment) activity.getFragmentManager().findFragmentById(R.id.video_fragment_container);
        TestSupport.player(fragment).setFullscreen(true);
        assertFalse(TestSupport.player(fragment).fullscreen);
    }

    @Test
    public void detailSearchesTheChartEntrysTitleAndArtist() throws Exception
    {
        // DetailActivity reads its entry from the static chart field, so the field is set before
        // the activity is built; the VIDEO_KEY video must come first and relevance must be the
        // selected sort.
        DetailActivity.chart = new Chart(new JSONObject().put("titleName", "Lonely Dream").put("artistName", "Rook"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.VIDEO_KEY, "kpop002");
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        TestSupport.waitFor(() -> !ids(list).isEmpty());
        assertEquals("kpop002", ids(list).get(0));
        assertTrue(activity.findViewById(R.id.relevance).isSelected());

        // Replacing the static chart makes the searches run by the sort buttons look for dream
        // alone, matching the catalogue expectations in sortPlayAndAdd.
        DetailActivity.chart = new Chart(new JSONObject().put("titleName", "dream").put("artistName", ""));
        sortPlayAndAdd(activity);
        // On this screen videoBox2 must also have a laid-out, non-zero height.
        assertTrue(activity.findViewById(R.id.videoBox2).getHeight() > 0);
    }
}
