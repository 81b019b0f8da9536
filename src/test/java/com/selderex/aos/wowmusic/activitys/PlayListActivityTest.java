/*
 * Exercises PlayListActivity's folder list, which is backed by DBManager. Folders are created
 * through the add dialog, opened into FolderPlayActivity and deleted from a swipe menu, and the
 * database is read back after each step. swipeLeft imitates a finger swipe over a row, and
 * menuItem finds a labelled item in that row's opened menu.
 */
package com.selderex.aos.wowmusic.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.TestSupport;
import com.selderex.aos.wowmusic.util.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest
{
    /**
     * Lets the test seed tracks and read back what the activity stored, without going through the
     * screen.
     */
    DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());

    /**
     * A left swipe over the row, as a finger does.
     */
    static void swipeLeft(View list, View row)
    {
        // The gesture starts 20 px in from the right edge at the row's vertical centre, then moves
        // left 100 px and 300 px over 150 ms before lifting; idle runs the work the swipe posted.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - 300, y, 0));
        TestSupport.idle();
    }

    /**
     * The menu item titled so in the row's opened swipe menu.
     */
    static View menuItem(ViewGroup row, String title)
    {
        // Child 0 is skipped; each later child is cast to TextView and matched on its exact text,
        // and a missing title fails the test.
        for (int i = 1; i < row.getChildCount(); i++)
        {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(title)) return row.getChildAt(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void foldersAreAddedOpenedAndDeletedByASwipe() throws Exception
    {
        PlayListActivity activity = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        SwipeMenuListView list = activity.findViewById(R.id.listView);
        // The empty name is refused, so three attempts leave two folders.
        for (String name : new String[]{"", "Morning", "Evening"})
        {
            activity.findViewById(R.id.addDirectory).performClick();
            ((EditText) activity.findViewById(R.id.dirName)).setText(name);
            activity.findViewById(R.id.okBtn).performClick();
        }
        assertEquals(2, list.getAdapter().getCount());
        // Puts a track in folder 1, so the delete below can be seen to clear that folder's
        // playlist as well.
        db.insertMusic("1", TestSupport.track("vid1", "Song").jsonString, "vid1");

        // Row 1 is Evening, and its folder index reaches FolderPlayActivity as the string 2.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolderPlayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra(FolderPlayActivity.FOLDER_IDX));

        TestSupport.idle();
        // Swiping row 0 (Morning, folder 1) and pressing Delete removes the folder and its tracks,
        // leaving Evening as the only folder and the only row.
        swipeLeft(list, list.getChildAt(0));
        menuItem((ViewGroup) list.getChildAt(0), "Delete").performClick();
        assertEquals(1, db.getFolders().size());
        assertEquals("Evening", db.getFolders().get(0).get("dir_name"));
        assertTrue(db.getPlayList("1").isEmpty());
        assertEquals(1, list.getAdapter().getCount());
    }
}
