/*
 * Lets the user choose folders to add one video to, and create or delete folders along the way.
 * onCreate parses the video JSON passed under ADD_JSON_KEY, wires the list, the inline new-folder
 * panel and the keyboard, then loads folders with reloadFolder. Taps toggle folders in
 * mSelectList, long presses delete a folder, and the save menu item inserts the video into each
 * selected folder through DBManager before returning RESULT_OK. mFolderList and mSelectList are
 * shared between the listeners and FolderAdapter, which marks every row as already holding the
 * video, selected or unselected.
 */
package com.selderex.aos.wowmusic.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.data.YoutubeData;
import com.selderex.aos.wowmusic.util.Common;
import com.selderex.aos.wowmusic.util.DBManager;
import com.selderex.aos.wowmusic.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class AddMusicActivity extends AppCompatActivity {

    AQuery aq;
    ListView listView;
    FolderAdapter mAdapter;
    /**
     * Folder rows from DBManager.getFolders, each with at least "idx" and "dir_name"; reloadFolder
     * replaces the whole list, and the adapter reads this field on every call.
     */
    ArrayList<HashMap<String, Object>> mFolderList = new ArrayList<>();
    /**
     * Folders picked for saving. contains and remove use HashMap content equality, so a selection
     * still matches its row after reloadFolder builds fresh maps with the same contents.
     */
    ArrayList<HashMap<String, Object>> mSelectList = new ArrayList<>();
    /**
     * Intent extra key under which the caller passes the video as a JSON string.
     */
    public static final String ADD_JSON_KEY = "Add Json Key";
    String addJson = "";
    YoutubeData addData = null;
    View addDirLayout;
    View addDirectory;
    EditText dirNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_music);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        // The parsed addData supplies videoId for the row markers and the tap check, and supplies
        // jsonString and videoId for the insert on save.
        addJson = getIntent().getStringExtra(ADD_JSON_KEY);
        try {
            addData = new YoutubeData(new JSONObject(addJson));
        } catch (JSONException e) {
        }

        aq = new AQuery(this);

        listView = findViewById(R.id.listView);
        dirNameEditText = findViewById(R.id.dirName);
        mAdapter = new FolderAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mItemClickListener);
        listView.setOnItemLongClickListener(mItemLongClickListener);

        addDirectory = findViewById(R.id.addDirectory);
        addDirLayout = findViewById(R.id.addDirLayout);
        // The new-folder panel stays hidden until addDirectory is tapped.
        addDirLayout.setVisibility(View.GONE);
        addDirectory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared so a name typed earlier is not offered again.
                dirNameEditText.setText("");
                addDirLayout.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDirLayout.setVisibility(View.GONE);
                // imm is assigned further down in onCreate, but the listener only runs on a later
                // tap, so it is set by then.
                imm.hideSoftInputFromWindow(dirNameEditText.getWindowToken(), 0);
            }
        });
        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dir = dirNameEditText.getText().toString();
                // An empty name is ignored and leaves the panel open.
                if (StringUtils.isEmpty(dir)) return;
                imm.hideSoftInputFromWindow(dirNameEditText.getWindowToken(), 0);
                DBManager.getInstance(aq.getContext()).insertFolder(dir);
                // Reloading right after the insert makes the new folder show up in the list.
                reloadFolder();
                addDirLayout.setVisibility(View.GONE);
            }
        });

        ImageView plus = findViewById(R.id.plus);
        plus.setColorFilter(Color.parseColor("#33A9D6"), PorterDuff.Mode.SRC_IN);

        // This comes after the listeners are built but before any of them can fire.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        dirNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        imm.hideSoftInputFromWindow(dirNameEditText.getWindowToken(), 0);
                        break;
                }

                // Returning false lets the editor's default handling run after the keyboard is
                // hidden.
                return false;
            }
        });

        reloadFolder();
    }

    private InputMethodManager imm;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_save_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.save:
                // With nothing selected, the event is consumed and the screen stays open.
                if (mSelectList.size() <= 0) return true;
                // One insertMusic call is made per selected folder, keyed by its "idx" as a
                // string. For example, selecting two folders adds the video twice, once to each.
                for (int i = 0; i < mSelectList.size(); i++) {
                    HashMap<String, Object> folderObject = mSelectList.get(i);
                    DBManager.getInstance(aq.getContext()).insertMusic(
                            String.valueOf(folderObject.get("idx")), addData.jsonString, addData.videoId);
                }

                // The database is backed up only when Common.getPurchaseDoMoreAds returns true.
                if(Common.getPurchaseDoMoreAds(this)){
                    DBManager.getInstance(this).backupDatabase(this);
                }

                // The empty RESULT_OK intent only tells the caller that a save happened.
                setResult(RESULT_OK, new Intent());
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> folderObject = mFolderList.get(position);

            DBManager db = DBManager.getInstance(aq.getContext());
            // A folder that already holds this video cannot be toggled, which matches the "Already
            // selected" label in its row.
            if(db.hasMusicInFolder(String.valueOf(folderObject.get("idx")), addData.videoId)) return;

            if (mSelectList.contains(folderObject)) {
                mSelectList.remove(folderObject);
            } else {
                mSelectList.add(folderObject);
            }

            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Long press deletes the folder at once, with no confirmation step.
     */
    AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> folderObject = mFolderList.get(position);
            String folderIdx = String.valueOf(folderObject.get("idx"));
            // The folder is dropped from the selection first, so a later save will not insert into
            // a deleted folder.
            if (mSelectList.contains(folderObject)) {
                mSelectList.remove(folderObject);

            }

            DBManager.getInstance(aq.getContext()).deleteFolder(folderIdx);

            reloadFolder();
            // Returning true consumes the long press, so the item click does not also toggle the
            // row.
            return true;
        }
    };

    public void reloadFolder() {
        // The list is swapped for a new one; because the adapter reads mFolderList directly,
        // notifyDataSetChanged is enough to redraw.
        mFolderList = DBManager.getInstance(aq.getContext()).getFolders();

        mAdapter.notifyDataSetChanged();
    }

    public class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFolderList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFolderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since the folder maps carry no numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and only new rows are inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(aq.getContext()).inflate(R.layout.view_folder_list, null);
            }

            HashMap<String, Object> folderObject = mFolderList.get(position);
            aq.id(convertView.findViewById(R.id.dirName)).text(String.valueOf(folderObject.get("dir_name")));

            DBManager db = DBManager.getInstance(aq.getContext());
            // The label is chosen in this order: a folder already holding the video wins over a
            // selection, and anything else gets the unselected marker.
            if(db.hasMusicInFolder(String.valueOf(folderObject.get("idx")), addData.videoId))
                aq.id(convertView.findViewById(R.id.detail)).text("Already selected ⚫");
            else if (mSelectList.contains(folderObject)) aq.id(convertView.findViewById(R.id.detail)).text("\uD83D\uDD34");
            else aq.id(convertView.findViewById(R.id.detail)).text("⚪");

            return convertView;
        }
    }
}
