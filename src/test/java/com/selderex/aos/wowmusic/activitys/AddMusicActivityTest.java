/*
 * Checks the screen that saves one track into folders. Folders are created through the
 * addDirectory, dirName and okBtn views, rows are tapped to choose them, and the save menu writes
 * the track into each chosen folder through DBManager. Each test starts with an empty database, so
 * folders made in order get idx 1, 2 and 3, matching rows 0, 1 and 2.
 */
package com.selderex.aos.wowmusic.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.TestSupport;
import com.selderex.aos.wowmusic.util.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddMusicActivityTest
{
    AddMusicActivity activity;
    ListView list;
    DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());

    private void launch() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddMusicActivity.class)
                .putExtra(AddMusicActivity.ADD_JSON_KEY, TestSupport.track("vid1", "Song").jsonString);
        activity = Robolectric.buildActivity(AddMusicActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.listView);
    }

    private void newFolder(String name)
    {
        activity.findViewById(R.id.addDirectory).performClick();
        ((EditText) activity.findViewById(R.id.dirName)).setText(name);
        activity.findViewById(R.id.okBtn).performClick();
    }

    private String detail(int position)
    {
        // Idles first so that the update from a tap has reached the row views before they are
        // read.
        TestSupport.idle();
        return ((TextView) list.getChildAt(position).findViewById(R.id.detail)).getText().toString();
    }

    @Test
    public void savesTheTrackInEveryChosenFolder() throws Exception
    {
        launch();
        newFolder("Road trip");
        newFolder("Gym");
        newFolder("Sleep");
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        // Row 2 is tapped twice, so it ends up unchosen, and only folders 1 and 2 are expected to
        // hold vid1 after saving.
        shadowOf(list).performItemClick(2);
        shadowOf(list).performItemClick(1);
        assertEquals("\uD83D\uDD34", detail(0));
        assertEquals("⚪", detail(2));
        shadowOf(activity).clickMenuItem(R.id.save);

        assertTrue(db.hasMusicInFolder("1", "vid1"));
        assertTrue(db.hasMusicInFolder("2", "vid1"));
        assertFalse(db.hasMusicInFolder("3", "vid1"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyNameIsIgnoredAndAFolderHoldingTheVideoIsNotToggled() throws Exception
    {
        launch();
        // An empty name creates no folder and leaves the add form open, while a real name hides
        // the form.
        newFolder("");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addDirLayout).getVisibility());

        newFolder("Holds it");
        assertEquals(View.GONE, activity.findViewById(R.id.addDirLayout).getVisibility());
        // The track is written into folder 1 directly, and reloadFolder makes the list pick that
        // up, so the tap meets a folder that already holds vid1.
        db.insertMusic("1", TestSupport.track("vid1", "Song").jsonString, "vid1");
        activity.reloadFolder();
        shadowOf(list).performItemClick(0);
        assertEquals("Already selected ⚫", detail(0));
        shadowOf(activity).clickMenuItem(R.id.save);
        // With nothing newly chosen, save leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longPressDeletesTheFolder() throws Exception
    {
        launch();
        newFolder("Old");
        newFolder("Kept");
        TestSupport.idle();
        // consumed, so the lift that ends it is not also taken as a tap on the row
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        // Row 0 held "Old", so only "Kept" remains.
        assertEquals(1, db.getFolders().size());
        assertEquals("Kept", db.getFolders().get(0).get("dir_name"));
    }
}
