/*
 * Runs a YouTube search screen: typed text and a chosen sort order are turned into a search URL,
 * the JSON reply fills a list, and tapping a row plays that video. The query text lives in search
 * and the sort order in order; each search replaces mYoutubeList, which YoutubeAdapter draws.
 * Playback takes one of two paths picked by isGoogleYoutubePlayer: the embedded VideoFragment, or
 * a bound VideoService whose MediaPlayer draws on a SurfaceView. That service is tied to the
 * activity lifecycle: pause and resume switch its always-top mode, and destroy stops it and
 * unbinds. The activity is also the MediaController's player, forwarding each control to the
 * service's MediaPlayer.
 */
package com.selderex.aos.wowmusic.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.youtube.player.YouTubePlayer;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.data.GlobalVars;
import com.selderex.aos.wowmusic.data.YoutubeData;
import com.selderex.aos.wowmusic.fragment.VideoFragment;
import com.selderex.aos.wowmusic.service.VideoService;
import com.selderex.aos.wowmusic.util.Common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as fullscreen listener, click handler, surface callback, play-state listener and
 * media-control source at once, so each of these callbacks acts on the same fields.
 */
public class SearchActivity extends AppCompatActivity implements YouTubePlayer.OnFullscreenListener,
        View.OnClickListener, SurfaceHolder.Callback,
        VideoService.MediaPlayStateListener, MediaController.MediaPlayerControl {


    /**
     * Anchored in onCreate to the fragment view or the SurfaceView, depending on the player path,
     * and shown or hidden by screen taps in onTouchEvent.
     */
    MediaController mediaController;
    private static final int LANDSCAPE_VIDEO_PADDING_DP = 0;

    AQuery aq;

    private InputMethodManager imm;

    /**
     * Sort value sent with every search; it is replaced by the tag of the tapped sort button, and
     * onCreate selects the relevance button at once.
     */
    String order = "relevance";
    String search = "";
    /**
     * Id of the chosen video, empty when none. Row taps compare against it to skip the same video,
     * and surfaceCreated uses it to decide whether to restart playback.
     */
    String videoId = "";
    ListView listView;
    /**
     * Backing list for YoutubeAdapter; cleared and refilled by each successful search.
     */
    ArrayList<YoutubeData> mYoutubeList = new ArrayList<>();
    YoutubeAdapter mAdapter = new YoutubeAdapter();
    boolean isFullscreen;
    EditText searchEdit;

    /**
     * Picks the player path: true uses videoBox2 and VideoFragment, false uses videoBox with the
     * SurfaceView and VideoService. Nothing in this class reassigns it.
     */
    Boolean isGoogleYoutubePlayer = true;

    VideoFragment videoFragment;
    YoutubeData selectData = null;

    private View videoBox;
    private SurfaceView vidSurface;
    private SurfaceHolder vidHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        aq = new AQuery(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor( aq.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor( aq.getContext(), R.color.colorPrimaryDark));
        }

        // Both video boxes stay hidden until a row is tapped; the row click shows the one chosen
        // below.
        findViewById(R.id.videoBox).setVisibility(View.GONE);
        findViewById(R.id.videoBox2).setVisibility(View.GONE);

        if(isGoogleYoutubePlayer){
            videoBox = findViewById(R.id.videoBox2);
        }
        else{
            videoBox = findViewById(R.id.videoBox);
        }

        videoFragment = (VideoFragment) getFragmentManager().findFragmentById(R.id.video_fragment_container);
        vidSurface = findViewById(R.id.surfView);
        vidHolder = vidSurface.getHolder();
        vidHolder.addCallback(this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Height is 9/16 of the screen width with integer division, e.g. 1080 wide gives 9720 / 16
        // = 607. layout(), called from onResume, applies the same size with setLayoutParams.
        ViewGroup.LayoutParams params = videoBox.getLayoutParams();
        params.width = size.x;
        params.height = (size.x * 9 / 16);

        // Both branches register this activity as the player and differ only in the anchor view.
        mediaController = new MediaController(this);
        if(isGoogleYoutubePlayer) {
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(videoFragment.getView());
        }
        else{
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(vidSurface);
        }

        listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mItemClickListener);

        portableLayout = findViewById(R.id.portableLayout);

        imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        searchEdit = findViewById(R.id.searchEdit);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action reads the text and searches; returning false leaves
                // the event to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search = searchEdit.getText().toString();
                    requestYoutubeSearch();
                }
                return false;
            }
        });

        aq.id(R.id.relevance).clicked(this);
        aq.id(R.id.rating).clicked(this);
        aq.id(R.id.count).clicked(this);
        aq.id(R.id.searchBtn).clicked(this);

        // Simulating a tap on the relevance button selects it, sets order from its tag and runs a
        // first search with the still-empty query.
        this.onClick(findViewById(R.id.relevance));
    }

    View portableLayout;

    @Override
    public void onResume(){
        super.onResume();

        // Sizes the video box or toggles fullscreen for the current orientation each time the
        // screen returns.
        layout();

        GlobalVars.context = this;

        GlobalVars.taskID = getTaskId();
        mAdapter.notifyDataSetChanged();

        // Only once the service is bound: always-top mode is switched off while this screen is
        // visible. If the surface is being created, the player display and completion listener are
        // attached again.
        if (videoService != null) {
            videoService.toggleAlwaysTop(false);
            if(vidHolder.isCreating()){
                videoService.getMediaPlayer().setDisplay(vidHolder);
                videoService.setCompletionListener();
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // Hides the loading spinner, then sets the service to always-top while this screen is in
        // the background; onResume switches it back.
        aq.id(R.id.videoProgress).visibility(View.GONE);
        if (videoService != null) {
            videoService.toggleAlwaysTop(true);
            videoService.setCompletionListener();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Stops playback, unbinds and stops the service, and clears the reference so later
        // callbacks see no service.
        if (videoService != null) {
            videoService.toggleAlwaysTop(false);
            videoService.getMediaPlayer().stop();
            unbindService(musicConnection);
            stopService(playIntent);
            videoService = null;
        } else if (playIntent != null) {
            // A bind was asked for but has not connected yet.
            unbindService(musicConnection);
            stopService(playIntent);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        // The default back handling runs first, then any service playback is stopped and
        // always-top mode is switched off.
        if (videoService != null) {
            videoService.toggleAlwaysTop(false);
            videoService.getMediaPlayer().stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionbar_music_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is handled as back, so it also stops playback; the musicList item opens
        // PlayListActivity.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.musicList:
                Intent intent = new Intent(aq.getContext(), PlayListActivity.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    ListView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        }
    };

    /**
     * Sets the saved add count to 1 through Common, then opens AddMusicActivity with the item's
     * raw JSON under the "Add Json Key" extra; gotoAddMusicList opens the same screen without
     * touching the count.
     */
    public void tryGotoAddMusic(YoutubeData data) {

        Common.getSaveAddCount(aq.getContext());
        Common.setSaveAddCount(aq.getContext(), 1);

        Intent intent = new Intent(aq.getContext(), AddMusicActivity.class);
        intent.putExtra("Add Json Key", data.jsonString);
        startActivity(intent);
    }

    public void gotoAddMusicList(YoutubeData data) {
        Intent intent = new Intent(aq.getContext(), AddMusicActivity.class);

        intent.putExtra("Add Json Key", data.jsonString);
        startActivity(intent);
    }

    /**
     * Hides the keyboard and builds the URL from the current search and order fields; AQuery shows
     * R.id.progress while the request runs.
     */
    void requestYoutubeSearch() {
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        String url = Common.getYoutubeSearchUrl(search, order);

        aq.progress(R.id.progress).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // a failed request delivers no JSON
                if (object == null) {
                    return;
                }
                try {
                    // If the reply has no "items" array, the JSONException is thrown before
                    // clear(), so the previous results stay on screen.
                    JSONArray items = object.getJSONArray("items");

                    mYoutubeList.clear();

                    for (int i = 0; i<items.length(); ++i) {
                        mYoutubeList.add(new YoutubeData(items.getJSONObject(i)));
                    }

                    // Tells the list its data changed so every row is rebuilt from the new
                    // results.
                    mAdapter.notifyDataSetInvalidated();
                } catch (JSONException e) {
                }


            }
        });

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The three sort buttons share one branch: all are deselected, the tapped one is selected,
        // order is read from its String tag, and the search reruns with the current query. The
        // search button keeps order and only rereads the text.
        switch (id) {
            case R.id.relevance:
            case R.id.rating:
            case R.id.count:
                findViewById(R.id.relevance).setSelected(false);
                findViewById(R.id.rating).setSelected(false);
                findViewById(R.id.count).setSelected(false);
                v.setSelected(true);
                order = (String)v.getTag();
                requestYoutubeSearch();
                break;
            case R.id.searchBtn:
                search = searchEdit.getText().toString();
                requestYoutubeSearch();
                break;

        }

    }

    void layout() {
        // Portrait shows the action bar, sizes the box to a 16:9 area of the screen width and
        // leaves fullscreen. Landscape asks the YouTube player to go fullscreen. Both steps are
        // skipped until the fragment has a player.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        Log.d("woo", "layout: = " + isPortrait);

        if (isPortrait) {
            getSupportActionBar().show();
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            ViewGroup.LayoutParams params = videoBox.getLayoutParams();
            params.width = size.x;
            params.height = (size.x * 9 / 16);
            videoBox.setLayoutParams(params);

            if (videoFragment != null && videoFragment.player != null)
                videoFragment.player.setFullscreen(false);
        } else {
            if (videoFragment != null && videoFragment.player != null)
                videoFragment.player.setFullscreen(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Re-applies the orientation layout whenever the configuration change is delivered to this
        // activity.
        layout();
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // Stores the player's fullscreen state; layout() then decides by screen orientation, not
        // by this flag.
        this.isFullscreen = isFullscreen;
        layout();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 3 dp at density 1.5 gives
     * 4.5 + 0.5 = 5 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static void setLayoutSizeAndGravity(View view, int width, int height, int gravity) {
        // The cast needs the view's parent to be a LinearLayout; any other parent type throws
        // ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        params.gravity = gravity;
        view.setLayoutParams(params);
    }

    private static void setLayoutSize(View view, int width, int height) {
        // Works with the base LayoutParams, so any parent type is accepted.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder){
        // When the service and its player exist, the new surface is attached and this activity is
        // registered for play-state callbacks. If a video is chosen but not playing, the spinner
        // is shown and playback restarts from videoId.
        if (videoService != null) {
            if(videoService.getMediaPlayer() != null) {
                videoService.getMediaPlayer().setDisplay(vidHolder);
                videoService.setOnMediaPlayStateListener(this);
                videoService.setCompletionListener();
                if(!videoId.equals("") && !videoService.getMediaPlayer().isPlaying()) {
                    aq.id(R.id.videoProgress).visibility(View.VISIBLE);
                    videoService.setUrl(videoId);
                    videoService.playVideo();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // a tap toggles the media controls while the video service is active
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (videoService == null) {
                // The event is consumed even when no service is bound, but no controller is shown.
                return true;
            }
            if (mediaController.isShown()) {
                mediaController.hide();
            } else {
                // Shows the controls for 5000 ms before they hide themselves.
                mediaController.show(5000);
            }
        }
        return true;
    }

    /**
     * Bind callback: on connect it keeps the service, passes it the current videoId and starts
     * playback on the surface; videoBound follows the connection state.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VideoService.VideoBinder binder = (VideoService.VideoBinder) service;

            //get service
            videoService = binder.getService();

            videoService.setUrl(videoId);

            videoBound = true;

            if (vidHolder != null){
                if(videoService.getMediaPlayer() != null){
                    // Any playback already running is stopped before the surface and listener are
                    // attached and the new URL is played.
                    videoService.getMediaPlayer().stop();
                    videoService.setOnMediaPlayStateListener(SearchActivity.this);
                    videoService.getMediaPlayer().setDisplay(vidHolder);
                    videoService.playVideo();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            videoBound = false;
        }
    };

    @Override
    public void startVideo(String videoId) {
        this.videoId = videoId;
        aq.id(R.id.videoProgress).visibility(View.GONE);
        mediaController.show(1000);
    }

    @Override
    public void endVideo() {
        videoId = "";
        if (videoService!= null) {
            videoService.toggleAlwaysTop(false);
        }
    }

    /**
     * start and the control methods below forward to the service's MediaPlayer, so the controller
     * drives the same player the service plays.
     */
    @Override
    public void start() {
        videoService.getMediaPlayer().start();
    }

    @Override
    public void pause() {
        videoService.getMediaPlayer().pause();
    }

    @Override
    public int getDuration() {
        return videoService.getMediaPlayer().getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return videoService.getMediaPlayer().getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        videoService.getMediaPlayer().seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return videoService.getMediaPlayer().isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Reports no buffering, so the controller shows no secondary progress.
        return 0;
    }

    @Override
    public boolean canPause() {
        // Always true: the controller disables its play/pause button when this is false.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Seeking is offered in both directions; seekTo passes the position straight to the
        // player.
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected.
     */
    private boolean videoBound = false;

    /**
     * Set when a bind is first requested; onDestroy uses it to stop and unbind even if the
     * connection never completed.
     */
    private Intent playIntent;

    private VideoService videoService;

    /**
     * Builds one row per search result from mYoutubeList; each row plays its video on tap and has
     * an add button.
     */
    public class YoutubeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mYoutubeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mYoutubeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The list position doubles as the row id, so ids change when a new search replaces
            // the list.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new one only when none is.
            if (view==null)
                view = LayoutInflater.from(aq.getContext()).inflate(R.layout.view_youtube_list, null);

            YoutubeData data = mYoutubeList.get(position);

            aq.id(view.findViewById(R.id.imageView)).image(data.mediumImageUrl);
            aq.id(view.findViewById(R.id.titleTextView)).text(data.title);
            aq.id(view.findViewById(R.id.artistTextView)).text(data.description);

            // The row carries its data as a tag, so the click handler reads the item from the view
            // instead of keeping the position.
            view.setTag(data);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final YoutubeData data = (YoutubeData) v.getTag();

                    // A tap on the video already chosen is ignored, so playback is not restarted.
                    if(videoId.equals(data.videoId)){
                        return;
                    }

                    aq.id(R.id.videoProgress).visibility(View.VISIBLE );
                    videoId = data.videoId;
                    videoBox.setVisibility(View.VISIBLE);

                    mediaController.hide();

                    if(isGoogleYoutubePlayer) {
                        videoFragment.setVideoId(data.videoId);
                    }
                    else {
                        // With no service, one is bound and started, and playback begins in
                        // onServiceConnected using the videoId set above. With a service but no
                        // player, the old one is unbound and stopped and a new one is bound.
                        // Otherwise the player is reused: it is stopped, reattached to the surface
                        // and given the new URL.
                        if (videoService == null) {
                            playIntent = new Intent(aq.getContext(), VideoService.class);
                            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
                            startService(playIntent);
                        } else if (videoService.getMediaPlayer() == null) {
                            unbindService(musicConnection);
                            stopService(playIntent);
                            videoService = null;
                            playIntent = new Intent(aq.getContext(), VideoService.class);
                            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
                            startService(playIntent);
                        }else{
                            videoService.getMediaPlayer().stop();
                            videoService.getMediaPlayer().setDisplay(vidHolder);
                            videoService.setUrl(videoId);
                            videoService.playVideo();
                        }
                    }
                }
            });

            // The add button gets its own tag, so its tap sends this row's item to tryGotoAddMusic
            // without playing it.
            view.findViewById(R.id.addBtn).setTag(data);
            view.findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    YoutubeData data = (YoutubeData)v.getTag();
                    tryGotoAddMusic(data);
                }
            });

            return view;
        }
    }

}
