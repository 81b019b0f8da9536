/*
 * Main screen of the app: a navigation drawer picks one of five YouTube-backed music charts and a
 * playback quality, and an expandable list shows the chosen chart's songs. Picking a chart sets
 * selectChartId and passes through a storage and phone-state permission check. requestChart then
 * downloads the chart's JSON to chart.json on external storage, and parseJsonChart rebuilds
 * mChartList, which ChartListAdapter reads directly for its groups and rows. Tapping a row reveals
 * the 16:9 video box and hands the song's video id to VideoFragment, while the row's add button
 * opens AddMusicActivity. The action bar opens search, or plays the whole current chart when
 * Common.getPurchaseDoMoreAds allows it and opens the store otherwise.
 */
package com.selderex.aos.wowmusic.activitys;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.data.Chart;
import com.selderex.aos.wowmusic.data.GlobalVars;
import com.selderex.aos.wowmusic.data.YoutubeData;
import com.selderex.aos.wowmusic.fragment.VideoFragment;
import com.selderex.aos.wowmusic.util.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private FirebaseAnalytics mFirebaseAnalytics;
    AQuery aq;
    NavigationView navigationView;
    ChartListAdapter mAdapter;
    ExpandableListView listView;
    /**
     * Maps chart menu item ids to chart URLs. selectChartId holds one of those ids, or 0 before any
     * chart is picked.
     */
    HashMap<Integer, String> mChartUrlMap = new HashMap<Integer, String>();
    int selectChartId = 0;
    /**
     * Each entry is one list group: key "title" holds a String and key "list" holds an
     * ArrayList<Chart>, as built by getChartMap. ChartListAdapter casts on exactly that shape.
     */
    ArrayList<HashMap<String, Object>> mChartList = new ArrayList<HashMap<String, Object>>();
    /**
     * Date text from the last parsed chart; every row shows it, so all rows share one date.
     */
    String chartDate = "";
    private View videoBox;
    VideoFragment videoFragment;

    /**
     * Set in onCreateOptionsMenu and null until the action bar menu exists, which onResume checks
     * before tinting.
     */
    Menu actionbarMenu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Playback quality starts at 360p each time this activity is created, and the matching
        // drawer item is marked checkable below.
        GlobalVars.quality = R.id.p360_quality;
        aq = new AQuery(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        listView = findViewById(R.id.listView);

        mAdapter = new ChartListAdapter();
        listView.setAdapter(mAdapter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only these five ids have URLs, so requestChart and the play-all action get null for any
        // other selectChartId.
        mChartUrlMap.put(R.id.melon_chart, Common.YOUTUBE.KPOP.getUrl());
        mChartUrlMap.put(R.id.billboard_chart, Common.YOUTUBE.BILLBOARD.getUrl());
        mChartUrlMap.put(R.id.unitedKingdom_chart, Common.YOUTUBE.UK.getUrl());
        mChartUrlMap.put(R.id.thai_chart, Common.YOUTUBE.THAI.getUrl());
        mChartUrlMap.put(R.id.etc_chart, Common.YOUTUBE.ETC.getUrl());

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(aq.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        toolbar.setTitleTextColor(Color.BLACK);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Exclusive checkable groups mean that checking one chart or quality item unchecks the
        // others in the same group.
        navigationView.getMenu().setGroupCheckable(R.id.chart_group, true, true);
        navigationView.getMenu().setGroupCheckable(R.id.quality_group, true, true);
        // The first item of the first submenu goes through the same handler a tap would use, so
        // the screen loads a chart on open without user input.
        MenuItem item = navigationView.getMenu().getItem(0).getSubMenu().getItem(0);
        navigationView.getMenu().findItem(GlobalVars.quality).setCheckable(true);
        onNavigationItemSelected(item);
        // The video area stays hidden until a chart row is tapped.
        findViewById(R.id.videoBox2).setVisibility(View.GONE);
        videoBox = findViewById(R.id.videoBox2);
        videoFragment = (VideoFragment) getFragmentManager().findFragmentById(R.id.video_fragment_container);
        // size the video box to the screen width at 16:9
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ViewGroup.LayoutParams params = videoBox.getLayoutParams();
        params.width = size.x;
        // Integer math drops the fraction: a 1080-pixel-wide screen gives 1080*9/16 = 9720/16 =
        // 607 pixels of height.
        params.height = size.x*9/16;
        videoBox.setLayoutParams(params);
    }

    /**
     * Asks for all three permissions together under request code 200 when any one is missing, and
     * the answer arrives in onRequestPermissionsResult. When all are already held, the chart loads
     * at once.
     */
    public void checkWriteExternalStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 200);
        } else {
            requestChart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200: {
                boolean isAllow = true;
                // A single denied permission closes the screen. An empty result array leaves
                // isAllow true, so the chart still loads in that case.
                for(int i=0;i<grantResults.length;i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isAllow = false;
                        break;
                    }
                }
                if(isAllow) {
                    requestChart();
                } else {
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Called from the permission check or its result callback. It logs which chart was chosen,
     * then downloads that chart's JSON and parses it in the callback.
     */
    public void requestChart() {
        // An unmapped selectChartId (such as 0) gives a null url. The analytics event is still
        // logged before the early return, with an empty bundle if no case matched.
        final String url = mChartUrlMap.get(selectChartId);
        Bundle bundle = new Bundle();
        switch (selectChartId) {
            case R.id.melon_chart: {
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Kpop Hot");
                break;
            }
            case R.id.billboard_chart: {
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Billboard Hot");
                break;
            }
            case R.id.unitedKingdom_chart: {
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "U.K. Hot");
                break;
            }
            case R.id.thai_chart: {
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Thailand Hot");
                break;
            }
            case R.id.etc_chart: {
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Other Billboard Hot");
                break;
            }
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        if(url == null)
            return;
        // Every chart downloads to the same chart.json path on external storage, which is why the
        // write permission is needed first. Progress shows in R.id.progress while it runs.
        File path = Environment.getExternalStorageDirectory();
        File f = new File(path, "chart.json");
        aq.progress(R.id.progress).download(url, f, new AjaxCallback<File>() {
            @Override
            public void callback(String url, File file, AjaxStatus status) {
                // A chart picked since this download began makes its answer stale.
                if (!url.equals(mChartUrlMap.get(selectChartId)))
                    return;
                // A null file means the download failed and only a toast appears. Otherwise the
                // file's text is parsed into the list.
                if (file != null) {
                    String data = Common.getTextFromFile(file);
                    parseJsonChart(data);
                } else {
                    Toast.makeText(getApplicationContext(), "Download Failed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Builds one list group from a JSON array of chart entries. A JSONException while reading an
     * entry ends the loop but keeps the entries already added, so a group may be partial or empty.
     * The returned map always has both the "title" and "list" keys.
     */
    public HashMap<String, Object> getChartMap(JSONArray chartJson, String title) {
        HashMap<String, Object> obj = new HashMap<String, Object>();
        ArrayList<Chart> list = new ArrayList<Chart>();
        try {
            for(int i=0;i<chartJson.length();i++) {
                Chart tag = new Chart(chartJson.getJSONObject(i));
                list.add(tag);
            }
        }
        catch (JSONException e) {}
        obj.put("title", title);
        obj.put("list", list);
        return obj;
    }
    public void parseJsonChart(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // A malformed body or a missing "chart" array throws here, before mChartList is
            // cleared, so the previous list and date stay on screen.
            JSONArray chartJson = json.getJSONArray("chart");
            chartDate = Common.getJsonString(json, "date", this.getClass().toString());
            mChartList.clear();
            // The Thai chart splits into three sections and the other-billboard chart into five,
            // each read from its own key. Every other chart falls through to the single "chart"
            // section below.
            if(selectChartId == R.id.thai_chart) {
                mChartList.add(getChartMap(json.getJSONArray("virsin"), "95.5 Virgin HITZ"));
                mChartList.add(getChartMap(json.getJSONArray("biglove"), "88.25 Biglove Fm"));
                mChartList.add(getChartMap(json.getJSONArray("top"), "Asia Top"));
            }
            if(selectChartId == R.id.etc_chart) {
                chartJson = json.getJSONArray("latin");
                JSONArray randbJson = json.getJSONArray("randb");
                JSONArray danceJson = json.getJSONArray("dance");
                JSONArray rockJson = json.getJSONArray("lock");
                JSONArray youtubeJson = json.getJSONArray("youtube");
                mChartList.add(getChartMap(json.getJSONArray("latin"), "Hot Latin Songs"));
                mChartList.add(getChartMap(json.getJSONArray("randb"), "Hot R&B Hip-Pop Songs"));
                mChartList.add(getChartMap(json.getJSONArray("dance"), "Hot Dance/Electronic Songs"));
                mChartList.add(getChartMap(json.getJSONArray("lock"), "Hot Rock Songs"));
                mChartList.add(getChartMap(json.getJSONArray("youtube"), "YouTube Songs"));

            }
            // A size of 0 here means neither multi-section branch ran, because a branch that
            // throws jumps straight to the catch. The plain "chart" array then becomes the only
            // group.
            if(mChartList.size() == 0) {
                mChartList.add(getChartMap(json.getJSONArray("chart"), "Chart"));
            }
            listView.smoothScrollToPosition(0);
            // Invalidating makes the list rebuild every group and row view from the new
            // mChartList. Each group is then expanded so all songs show without tapping a header.
            mAdapter.notifyDataSetInvalidated();
            for(int i=0;i<mChartList.size();i++)
                listView.expandGroup(i);
        }
        catch (JSONException e) {}
    }
    @Override
    public void onResume() {
        super.onResume();
        if(actionbarMenu == null)
            return;
        // Reapplies the primary-color tint to each action bar icon whenever the screen comes back.
        for(int i=0;i<actionbarMenu.size();i++) {
            actionbarMenu.getItem(i).getIcon().setColorFilter(ContextCompat.getColor(aq.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, and leaves the activity only when the drawer is
        // already shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_actionbar_menu, menu);
        // Kept so onResume can re-tint the same icons later.
        actionbarMenu = menu;
        for(int i=0;i<menu.size();i++) {
            menu.getItem(i).getIcon().setColorFilter(ContextCompat.getColor(aq.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            startActivity(new Intent(aq.getContext(), SearchActivity.class));
            return true;
        }
        if(id == R.id.action_youtube) {
            // When Common.getPurchaseDoMoreAds returns true, the current chart URL goes to
            // PlayAllChartActivity under "Chart Url Key"; otherwise the store opens. Before any
            // chart is mapped, that extra is null.
            if(Common.getPurchaseDoMoreAds(this)) {
                Intent intent = new Intent(aq.getContext(), PlayAllChartActivity.class);
                intent.putExtra("Chart Url Key", mChartUrlMap.get(selectChartId));
                startActivity(intent);
            }
            else {
                startActivity(new Intent(aq.getContext(), StoreActivity.class));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public void gotoReview() {
        // Opens this app's own store page through the market: scheme. If no installed app handles
        // that scheme, a toast shows instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                    this,
                    " unable to find market app",
                    Toast.LENGTH_LONG).show();
        }
    }
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.write_review : {
                gotoReview();
                break;
            }
            // The title and selectChartId are set before the permission check, because requestChart
            // reads selectChartId.
            case R.id.melon_chart : case R.id.billboard_chart : case R.id.unitedKingdom_chart : case R.id.thai_chart : case R.id.etc_chart : {
                // The item's title becomes the screen title, so the toolbar names the chart being
                // loaded.
                setTitle(item.getTitle());
                selectChartId = id;
                checkWriteExternalStoragePermission();
                break;
            }
            case R.id.my_play_list : {
                startActivity(new Intent(aq.getContext(), PlayListActivity.class));
                break;
            }
            // Each quality item stores its own menu id in GlobalVars.quality. The write-review and
            // playlist items leave that value unchanged.
            case R.id.hd720_quality : {
                GlobalVars.quality = id;
                item.setCheckable(true);
                break;
            }
            case R.id.p360_quality : {
                GlobalVars.quality = id;
                item.setCheckable(true);
                break;
            }
            case R.id.p3g_quality : {
                GlobalVars.quality = id;
                item.setCheckable(true);
                break;
            }
            case R.id.p240_quality : {
                GlobalVars.quality = id;
                item.setCheckable(true);
                break;
            }
        }

        // The drawer closes after every item, including the ones that open another activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    public void tryGotoAddMusic(YoutubeData tag) {
        Common.getSaveAddCount(aq.getContext());
        Common.setSaveAddCount(aq.getContext(), 1);
        Intent intent = new Intent(aq.getContext(), AddMusicActivity.class);
        // The chart entry reaches AddMusicActivity as the JSON text held in the YoutubeData, under
        // the "Add Json Key" extra.
        intent.putExtra("Add Json Key", tag.jsonString);
        startActivity(intent);

    }
    /**
     * Adapts mChartList for the ExpandableListView: each map is a group, and the Charts in its
     * "list" are that group's rows. It reads the field directly, so any change to mChartList must
     * be followed by notifyDataSetInvalidated, as parseJsonChart does.
     */
    class ChartListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mChartList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The unchecked cast relies on getChartMap always storing an ArrayList<Chart> under
            // "list".
            ArrayList<Chart> list = (ArrayList<Chart>)mChartList.get(groupPosition).get("list");
            return list.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mChartList.get(groupPosition).get("title");
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            ArrayList<Chart> list = (ArrayList<Chart>)mChartList.get(groupPosition).get("list");
            return list.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // a single group gets an empty header
            if(getGroupCount() == 1) {
                convertView = new View(aq.getContext());
            }
            else {
                // With several groups, each one gets the header layout showing its title. A new
                // view is inflated on every call, and convertView is not reused.
                convertView = LayoutInflater.from(aq.getContext()).inflate(R.layout.view_chart_header, null);
            }
            String title = (String) getGroup(groupPosition);
            aq.id(convertView.findViewById(R.id.textView)).text(title);
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Rows reuse convertView when one is given. Every field, tag and listener is set again
            // below, so a recycled row never keeps the previous song.
            if(convertView == null) {
                convertView = LayoutInflater.from(aq.getContext()).inflate(R.layout.view_chart_list, null);
            }
            final Chart tag = (Chart) getChild(groupPosition, childPosition);
            // The rank shown is the position plus one, so the first row reads 1 and the tenth
            // reads 10.
            aq.id(convertView.findViewById(R.id.countTextView)).text(Integer.toString(childPosition+1));
            aq.id(convertView.findViewById(R.id.imageView)).image(tag.mediumImage);
            aq.id(convertView.findViewById(R.id.titleTextView)).text(tag.titleName);
            aq.id(convertView.findViewById(R.id.artistTextView)).text(tag.artistName);
            aq.id(convertView.findViewById(R.id.dateTextView)).text(chartDate);

            // The listeners read the song back from the view tag at click time, so a recycled row
            // plays its current song.
            convertView.setTag(tag);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Chart tag = (Chart) v.getTag();
                    videoBox.setVisibility(View.VISIBLE);
                    // Showing the box before setting the id makes the 16:9 player appear as the
                    // song starts loading.
                    videoFragment.setVideoId(tag.videoId);
                }
            });

            convertView.findViewById(R.id.addBtn).setTag(tag);
            convertView.findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add button carries its own copy of the tag, so tapping it adds this
                    // row's song without also playing it.
                    tryGotoAddMusic(new YoutubeData((Chart)v.getTag()));
                }
            });


            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning false leaves row taps to the click listener set on each row view.
            return false;
        }
    }
}
