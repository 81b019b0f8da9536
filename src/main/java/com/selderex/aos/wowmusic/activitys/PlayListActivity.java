/*
 * Shows the saved folders in a swipeable list and lets the user add, open and delete them. Folder
 * rows are maps loaded from DBManager into mFolderList, which FolderAdapter reads on every call.
 * Each add or delete writes to DBManager and then calls reloadFolder, so the list always mirrors
 * the stored rows rather than being edited in place. A hidden panel with a text field collects the
 * name for a new folder. Tapping a row opens FolderPlayActivity with that folder's idx.
 */
package com.selderex.aos.wowmusic.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import android.widget.TextView;

import com.androidquery.AQuery;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.util.Common;
import com.selderex.aos.wowmusic.util.DBManager;
import com.selderex.aos.wowmusic.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayListActivity extends AppCompatActivity {

    AQuery aq;
    SwipeMenuListView listView;
    FolderAdapter mAdapter;
    /**
     * Each map holds at least "dir_name", shown in the row, and "idx", used to open or delete the
     * folder. The field is replaced, not mutated, by reloadFolder.
     */
    ArrayList<HashMap<String, Object>> mFolderList = new ArrayList<>();
    View addDirectory;
    /**
     * Panel holding dirNameEditText and the OK and Cancel buttons; it starts GONE and is shown by
     * addDirectory.
     */
    View addDirLayout;
    EditText dirNameEditText;
    private InputMethodManager imm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(PlayListActivity.this);

        listView = findViewById(R.id.listView);
        dirNameEditText = findViewById(R.id.dirName);
        mAdapter = new FolderAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mItemClickListener);
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        listView.setOnMenuItemClickListener(mMenuItemClickListener);

        addDirectory = findViewById(R.id.addDirectory);
        addDirLayout = findViewById(R.id.addDirLayout);
        addDirLayout.setVisibility(View.GONE);
        addDirectory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the text left over from the previous use before the panel is shown.
                dirNameEditText.setText("");
                addDirLayout.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDirLayout.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(dirNameEditText.getWindowToken(), 0);
            }
        });

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = dirNameEditText.getText().toString();
                // When StringUtils.isEmpty rejects the name, the panel stays open and nothing is
                // stored.
                if (StringUtils.isEmpty(name)) return;

                imm.hideSoftInputFromWindow(dirNameEditText.getWindowToken(), 0);

                DBManager dbManager = DBManager.getInstance(aq.getContext());
                dbManager.insertFolder(name);
                // The folder is written first and the list is then reread, so the new row shows
                // whatever DBManager stores.
                reloadFolder();

                addDirLayout.setVisibility(View.GONE);
            }
        });

        //hide keyboard :
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        dirNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    imm.hideSoftInputFromWindow(dirNameEditText.getWindowToken(), 0);
                }

                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs after the keyboard is hidden.
                return false;
            }
        });

        ImageView plusBtn = findViewById(R.id.plus);
        plusBtn.setColorFilter(Color.parseColor("#33A9D6"), PorterDuff.Mode.SRC_IN);

        // Blanks the action bar title while keeping the up arrow enabled above.
        setTitle("");
        // Needs aq and mAdapter, which are already set, because reloadFolder uses both.
        reloadFolder();
        setSwipeMenuCreate();
    }

    public void setSwipeMenuCreate() {

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                // Each row gets exactly one item, so the click listener can ignore the item index.
                SwipeMenuItem deleteItem = new SwipeMenuItem(aq.getContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#ff0000")));
                // set item title
                deleteItem.setTitle("Delete");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // set item width
                deleteItem.setWidth(Common.dpToPx(aq.getContext(), 90));
                // add to menu
                menu.addMenuItem(deleteItem);


            }
        };

        listView.setMenuCreator(creator);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_youtube_menu, menu);

        for (int i = 0; i < menu.size(); i++) {
            // Tints every inflated menu icon the same grey.
            menu.getItem(i).getIcon().setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.SRC_IN);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_youtube:
                // The purchase flag chosen by Common.getPurchaseDoMoreAds decides the destination:
                // FolderPlayActivity without a folder extra, or StoreActivity.
                if(Common.getPurchaseDoMoreAds(this)){
                    startActivity(new Intent(this, FolderPlayActivity.class));
                } else {
                    startActivity(new Intent(aq.getContext(), StoreActivity.class));
                }
                return true;
            case android.R.id.home:
                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void reloadFolder() {
        // The adapter reads mFolderList on each call, so pointing the field at the new list plus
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
            // Uses the position as the id, so ids are not tied to a folder and change after a
            // delete shifts rows.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Inflates only when no recycled view is given; recycled views are reused and just
                // get their text replaced below.
                view = LayoutInflater.from(aq.getContext()).inflate(R.layout.view_folder_list, null);
            }

            HashMap<String, Object> map = mFolderList.get(position);

            // String.valueOf turns a missing "dir_name" into the text "null" instead of throwing.
            aq.id(view.findViewById(R.id.dirName)).text(String.valueOf(map.get("dir_name")));

            return view;
        }
    }

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            HashMap<String, Object> map = mFolderList.get(position);
            Intent intent = new Intent(aq.getContext(), FolderPlayActivity.class);
            // The idx is sent as a String under the key "Folder Idx", so the receiving activity
            // must read a string extra with that exact key.
            intent.putExtra("Folder Idx", String.valueOf(map.get("idx")));
            startActivity(intent);
        }
    };

    SwipeMenuListView.OnMenuItemClickListener mMenuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            // Since the menu has only the delete item, any index deletes the folder at this
            // position.
            HashMap<String, Object> map = mFolderList.get(position);

            DBManager dbManager = DBManager.getInstance(aq.getContext());
            dbManager.deleteFolder(String.valueOf(map.get("idx")));
            reloadFolder();

            // Returning false lets SwipeMenuListView close the open menu; the row itself is
            // already gone after reloadFolder.
            return false;
        }
    };
}
