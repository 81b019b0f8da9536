/*
 * Drives the screen that plays a folder's saved tracks in a loop. The launch helpers fill a fresh
 * database with folder "Mix" as idx 1 and tracks vid1, vid2 and onward. They then open the screen
 * with that folder idx, or with null, and take the player from the VideoFragment; player.end acts
 * as the end of the current video. The Delete, Move and Copy swipe menu items are reached through
 * PlayListActivityTest's helpers, and Move results are delivered with receiveResult.
 */
package com.selderex.aos.wowmusic.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.TestSupport;
import com.selderex.aos.wowmusic.data.YoutubeData;
import com.selderex.aos.wowmusic.fragment.VideoFragment;
import com.selderex.aos.wowmusic.util.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderPlayActivityTest
{
    DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
    FolderPlayActivity activity;
    SwipeMenuListView list;
    YouTubePlayerFragment.StandInPlayer player;

    private void launch(int tracks) throws Exception
    {
        // Each test has its own empty database, so this first folder gets idx 1, the value passed
        // below.
        db.insertFolder("Mix");
        for (int i = 1; i <= tracks; i++)
        {
            db.insertMusic("1", TestSupport.track("vid" + i, "Song " + i).jsonString, "vid" + i);
        }
        launch("1");
    }

    private void launch(String folder) throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderPlayActivity.class)
                .putExtra(FolderPlayActivity.FOLDER_IDX, folder);
        activity = Robolectric.buildActivity(FolderPlayActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.listView);
        // Taken once at launch; the tests read its videoId to see what is playing.
        player = TestSupport.player((VideoFragment) activity.getFragmentManager().findFragmentById(R.id.video_fragment_container));
    }

    private void tapAndPlay(int position)
    {
        shadowOf(list).performItemClick(position);
        // Idling lets the tap's work on the main looper reach the player.
        TestSupport.idle();
    }

    private void swipeMenu(int position, String title)
    {
        // Idling lets pending list updates reach the views before a row is picked by position.
        TestSupport.idle();
        PlayListActivityTest.swipeLeft(list, list.getChildAt(position));
        PlayListActivityTest.menuItem((ViewGroup) list.getChildAt(position), title).performClick();
    }

    @Test
    public void tracksPlayOneAfterAnotherAndWrap() throws Exception
    {
        launch(3);
        assertEquals(3, list.getAdapter().getCount());
        tapAndPlay(1);
        assertEquals("vid2", player.videoId);
        // Each end moves to the next row: vid2, then vid3, then back to vid1 after the last.
        player.end();
        TestSupport.idle();
        assertEquals("vid3", player.videoId);
        player.end();
        TestSupport.idle();
        assertEquals("vid1", player.videoId);
    }

    @Test
    public void endOfTheOnlyTrackAfterItWasDeletedHidesTheVideoBox() throws Exception
    {
        launch(1);
        tapAndPlay(0);
        View videoBox = activity.findViewById(R.id.videoBox2);
        assertEquals(View.VISIBLE, videoBox.getVisibility());
        swipeMenu(0, "Delete");
        assertTrue(db.getPlayList("1").isEmpty());
        // No idle follows end, so the box is expected to hide within the end callback itself once
        // the list is empty.
        player.end();
        assertEquals(View.GONE, videoBox.getVisibility());
    }

    @Test
    public void withoutAFolderEverySavedTrackIsListed() throws Exception
    {
        db.insertFolder("A");
        db.insertFolder("B");
        db.insertMusic("1", TestSupport.track("vid1", "Song 1").jsonString, "vid1");
        db.insertMusic("2", TestSupport.track("vid2", "Song 2").jsonString, "vid2");
        // A null folder lists tracks from every folder; here that is one from idx 1 and one from
        // idx 2, in insertion order.
        launch((String) null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2", ((YoutubeData) list.getAdapter().getItem(1)).fidx);
    }

    @Test
    public void shuffleTogglesAShuffledOrder() throws Exception
    {
        launch(8);
        View toggle = activity.findViewById(R.id.toggleBtn);
        toggle.performClick();
        assertTrue(toggle.isSelected());
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 8; i++) order.add(((YoutubeData) list.getAdapter().getItem(i)).videoId);
        // With eight tracks, there is a 1 in 40320 chance that a shuffle keeps the original order,
        // which would fail this check.
        assertNotEquals(List.of("vid1", "vid2", "vid3", "vid4", "vid5", "vid6", "vid7", "vid8"), order);
        assertTrue(order.containsAll(List.of("vid1", "vid2", "vid3", "vid4", "vid5", "vid6", "vid7", "vid8")));
        toggle.performClick();
        assertFalse(toggle.isSelected());
        // Turning shuffle off restores the saved order.
        assertEquals("vid1", ((YoutubeData) list.getAdapter().getItem(0)).videoId);

        // shuffled, the swipe menu acts on the row shown, which then leaves the shuffled list
        toggle.performClick();
        String deleted = ((YoutubeData) list.getAdapter().getItem(0)).videoId;
        swipeMenu(0, "Delete");
        assertFalse(db.hasMusicInFolder("1", deleted));
        assertEquals(7, list.getAdapter().getCount());
        String moved = ((YoutubeData) list.getAdapter().getItem(3)).videoId;
        swipeMenu(3, "Move");
        // RESULT_OK from the started screen completes the move, removing the track from folder 1
        // and from the list.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertFalse(db.hasMusicInFolder("1", moved));
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(6, db.getPlayList("1").size());
    }

    @Test
    public void moveDeletesTheSourceOnlyOnResultOkAndCopyOpensAddMusic() throws Exception
    {
        launch(2);
        swipeMenu(0, "Move");
        Intent move = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddMusicActivity.class.getName(), move.getComponent().getClassName());
        // A cancelled result leaves both tracks in place.
        shadowOf(activity).receiveResult(move, Activity.RESULT_CANCELED, null);
        assertEquals(2, db.getPlayList("1").size());
        swipeMenu(0, "Move");
        move = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(move, Activity.RESULT_OK, new Intent());
        assertEquals(1, db.getPlayList("1").size());
        assertEquals(1, list.getAdapter().getCount());

        // vid1 was moved away, so row 0 is now vid2. Copy starts AddMusicActivity without asking
        // for a result and passes the track's JSON.
        swipeMenu(0, "Copy");
        Intent copy = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddMusicActivity.class.getName(), copy.getComponent().getClassName());
        assertTrue(copy.getStringExtra(AddMusicActivity.ADD_JSON_KEY).contains("vid2"));
    }

    @Test
    public void shareSendsTheVideoLink() throws Exception
    {
        launch(2);
        // Tapping row 1 makes vid2 the current video, and the share intent inside the chooser
        // carries its short link.
        tapAndPlay(1);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://youtu.be/vid2", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
