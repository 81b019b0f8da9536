/*
 * Lists YouTube search results for one chart entry and plays a tapped result, either through a
 * VideoFragment or through a bound VideoService that draws into a SurfaceView. onCreate reads the
 * launch intent, picks the visible video box, wires a MediaController to this activity, and fires
 * the first search by simulating a tap on the relevance button. requestYoutubeSearch fills
 * mYoutubeList, and YoutubeAdapter renders it; a row tap either hands the id to the fragment or
 * binds and starts the service, whose connection callback begins playback. The static chart must
 * be assigned before the activity starts. selectVideoId and videoService are shared by the row
 * handler, the surface callbacks, the lifecycle methods and the service listener.
 */
package com.selderex.aos.wowmusic.activitys;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.data.Chart;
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
 * The MediaPlayerControl methods forward straight to videoService's MediaPlayer, so they need a
 * connected service; the touch handler refuses to show the controller until one exists.
 */
public class DetailActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback, VideoService.MediaPlayStateListener, MediaController.MediaPlayerControl {
    public static final String VIDEO_KEY = "Video Key";
    public static final String VIDEO_ID = "avP5d16wEp0";
    private static final int LANDSCAPE_VIDEO_PADDING_DP = 0;
    /**
     * Static and read by requestYoutubeSearch for titleName and artistName, so callers must set it
     * before launching this activity.
     */
    public static Chart chart;
    String videoId = "";
    /**
     * Search order sent to the search URL; each sort button replaces it with the string in its
     * view tag.
     */
    String order = "relevance";
    /**
     * Id the service should play; an empty string means nothing is selected, and surfaceCreated
     * restarts playback only when it is non-empty.
     */
    String selectVideoId = "";
    AQuery aq;
    ListView listView;
    ArrayList<YoutubeData> mYoutubeList = new ArrayList<>();
    YoutubeAdapter mAdapter = new YoutubeAdapter();
    /**
     * Chooses the playback path: true uses videoBox2 and the VideoFragment, false uses videoBox,
     * the SurfaceView and VideoService.
     */
    Boolean isGoogleYoutubePlayer = true;
    boolean isFullscreen;
    YoutubeData selectData = null;
    private View videoBox;
    private SurfaceView vidSurface;
    private SurfaceHolder vidHolder;
    private Intent playIntent;
    private boolean videoBound = false;
    private VideoService videoService;
    MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        aq = new AQuery(this);
        // Toolbar will now take on default Action Bar characteristics
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(aq.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(aq.getContext(), R.color.colorPrimaryDark));
        }

        // The launching intent must carry extras; Bundle.getString yields null here if VIDEO_KEY
        // is absent.
        videoId = getIntent().getExtras().getString(VIDEO_KEY);

        // Both boxes stay hidden until a row is tapped, and the row handler then shows the one
        // chosen below.
        findViewById(R.id.videoBox).setVisibility(View.GONE);
        findViewById(R.id.videoBox2).setVisibility(View.GONE);

        if (isGoogleYoutubePlayer) {
            videoBox = findViewById(R.id.videoBox2);
        } else {
            videoBox = findViewById(R.id.videoBox);
        }

        // Looked up through the framework FragmentManager; the fragment's view anchors the
        // controller on the YouTube path, so it must exist in the layout.
        videoFragment = (VideoFragment) getFragmentManager().findFragmentById(R.id.video_fragment_container);


        vidSurface = findViewById(R.id.surfView);
        vidHolder = vidSurface.getHolder();
        vidHolder.addCallback(this);
        mediaController = new MediaController(this);
        mediaController.setMediaPlayer(this);
        if (isGoogleYoutubePlayer) {
            mediaController.setAnchorView(videoFragment.getView());
        } else {
            mediaController.setAnchorView(vidSurface);
        }
        // youtube
        listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mItemClickListener);

        findViewById(R.id.relevance).setOnClickListener(this);
        findViewById(R.id.rating).setOnClickListener(this);
        findViewById(R.id.count).setOnClickListener(this);
        // Marks relevance as selected and runs the first search through the same path the buttons
        // use.
        onClick(findViewById(R.id.relevance));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies fullscreen in case the orientation changed while the activity was in the
        // background.
        layout();

        GlobalVars.context = DetailActivity.this;
        GlobalVars.taskID = getTaskId();
        mAdapter.notifyDataSetChanged();

        // toggleAlwaysTop(false) here pairs with toggleAlwaysTop(true) in onPause, so the
        // service's always-on-top state follows whether this screen is in front.
        if (videoService != null) {
            videoService.toggleAlwaysTop(false);

            // Reattaches the display only while the holder is still being created; a finished
            // surface is reattached in surfaceCreated instead.
            if(vidHolder.isCreating()){
                videoService.getMediaPlayer().setDisplay(vidHolder);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        aq.id(R.id.videoProgress).visibility(View.GONE);
        if (videoService != null) {
            videoService.toggleAlwaysTop(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback, unbinds, stops the started service and drops the reference, since it was
        // both bound and started.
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
    public void onBackPressed() {
        // Runs after super, so playback is stopped while the activity is already finishing.
        super.onBackPressed();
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

        switch (id) {
            case R.id.musicList: {
                Intent intent = new Intent(aq.getContext(), PlayListActivity.class);
                startActivity(intent);
            }
            // Returning true consumes the item so super does not handle it too.
            return true;

            // Back Button
            case android.R.id.home: {
                onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Sets the stored add count to 1, then opens AddMusicActivity with the item's raw JSON under
     * the same extra key gotoAddMusicList uses.
     */
    public void tryGotoAddMusic(YoutubeData youtubeData) {
        Common.getSaveAddCount(aq.getContext());

        Common.setSaveAddCount(aq.getContext(), 1);
        Intent intent = new Intent(aq.getContext(), AddMusicActivity.class);
        intent.putExtra("Add Json Key", youtubeData.jsonString);
        startActivity(intent);
    }

    /**
     * Same launch as tryGotoAddMusic without touching the stored add count.
     */
    public void gotoAddMusicList(YoutubeData youtubeData) {
        Intent intent = new Intent(aq.getContext(), AddMusicActivity.class);
        intent.putExtra("Add Json Key", youtubeData.jsonString);
        startActivity(intent);
    }

    void requestYoutubeSearch() {
        StringBuffer search = new StringBuffer();
        // Query is title and artist joined by a plus, e.g. titleName "Song" and artistName "Band"
        // give "Song+Band", sent with the current order.
        search.append(chart.titleName).append("+").append(chart.artistName);

        String url = Common.getYoutubeSearchUrl(search.toString(), order);

        // AQuery shows R.id.progress while the request runs; a tap on another sort button issues a
        // new request with the new order.
        aq.progress(R.id.progress).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // request failed, nothing to show
                if (json == null) {
                    return;
                }

                try {
                    JSONArray arr = json.getJSONArray("items");
                    // Cleared only after "items" is found, so a response without that array leaves
                    // the old results on screen.
                    mYoutubeList.clear();

                    for (int i = 0; i < arr.length(); i++) {
                        mYoutubeList.add(new YoutubeData(arr.getJSONObject(i)));
                    }
                    // Invalidated rather than changed, so the list rebuilds every row for the new
                    // data.
                    mAdapter.notifyDataSetInvalidated();
                } catch (JSONException e) {
                }

            }
        });

    }

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Only lets the sensor choose orientation; playback is started by the click listener
            // each row gets in getView.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    };

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.musicList:
                startActivity(new Intent(aq.getContext(), PlayListActivity.class));
                break;

            case R.id.relevance:
            case R.id.rating:
            case R.id.count:
                findViewById(R.id.relevance).setSelected(false);
                findViewById(R.id.rating).setSelected(false);
                findViewById(R.id.count).setSelected(false);
                v.setSelected(true);

                // Each sort button's tag holds the order string, e.g. tapping rating sends its tag
                // as the new order.
                order = (String) v.getTag();
                requestYoutubeSearch();

                break;
        }
    }


    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because VideoService returns its own VideoBinder from an in-process
            // bind.
            VideoService.VideoBinder binder = (VideoService.VideoBinder) service;
            //get service
            videoService = binder.getService();
            videoService.setUrl(selectVideoId); // PlayVideo 할 URL을 넘겨줍니다

            videoBound = true;


            // Without a holder or player nothing starts here; surfaceCreated later plays
            // selectVideoId once the surface is ready.
            if (vidHolder != null && videoService.getMediaPlayer() != null) {
                videoService.getMediaPlayer().stop();
                videoService.setOnMediaPlayStateListener(DetailActivity.this);
                videoService.getMediaPlayer().setDisplay(vidHolder);
                videoService.playVideo();
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag; videoService keeps its old reference.
            videoBound = false;
        }
    };

    /**
     * Portrait turns fullscreen off and any other orientation turns it on; nothing happens until
     * the fragment's player exists.
     */
    void layout() {
        // Checks the orientation of the screen
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        Log.d("woo", "layout: = " + isPortrait);
        if (isPortrait) {
            if (videoFragment != null && videoFragment.player != null) {
                videoFragment.player.setFullscreen(false);
            }
        } else {
            if (videoFragment != null && videoFragment.player != null) {
                videoFragment.player.setFullscreen(true);

            }
        }
    }

    /**
     * Reapplies layout when the activity handles the configuration change itself instead of being
     * recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        layout();
    }

    /**
     * Rounds to the nearest pixel, e.g. 5 dp at density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Needs the view to already have layout params, which it gets once it is in a parent.
     */
    private static void setLayoutSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);

    }

    /**
     * The cast requires the view's parent to be a LinearLayout; gravity then positions it inside
     * that parent.
     */
    private static void setLayoutSizeAndGravity(View view, int width, int height, int gravity) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        params.gravity = gravity;
        view.setLayoutParams(params);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new surface must be handed to the player after the old one is gone, or video plays
        // with no picture.
        if (videoService != null && videoService.getMediaPlayer() != null) {
            videoService.setOnMediaPlayStateListener(DetailActivity.this);
            videoService.getMediaPlayer().setDisplay(vidHolder);
            videoService.setCompletionListener();

            // Restarts the selected video only if one is chosen and the player is idle, with the
            // spinner shown until startVideo hides it.
            if (!selectVideoId.equals("") && !videoService.getMediaPlayer().isPlaying()) {
                aq.id(R.id.videoProgress).visibility(View.VISIBLE);
                videoService.setUrl(selectVideoId);
                videoService.playVideo();
            }

            mediaController.setMediaPlayer(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up toggles the controls; returning true for every event, including
        // ACTION_DOWN, keeps the following ACTION_UP coming to this method.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(videoService == null){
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
        // Reporting 0 means the controller's seek bar shows no buffered range.
        return 0;
    }

    @Override
    public boolean canPause() {
        // Always true: the controller disables its play/pause button when this is false.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 instead of the player's session id.
        return 0;
    }


    // PlayStateListener
    @Override
    public void startVideo(String videoId) {
        selectVideoId = videoId;
        aq.id(R.id.videoProgress).visibility(View.GONE);
        mediaController.show(1000);
    }

    @Override
    public void endVideo() {
        // Clearing the id keeps surfaceCreated from restarting a video that has ended.
        selectVideoId = "";
        if(videoService != null){
            videoService.toggleAlwaysTop(false);
        }
    }

    /**
     * Reads mYoutubeList directly, so each change to it must be followed by a notify call on this
     * adapter.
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
            // Positions double as ids because rows have no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only a missing one is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(aq.getContext()).inflate(R.layout.view_youtube_list, null);
            }

            YoutubeData data = mYoutubeList.get(position);
            aq.id(convertView.findViewById(R.id.imageView)).image(data.mediumImageUrl);
            aq.id(convertView.findViewById(R.id.titleTextView)).text(data.title);
            aq.id(convertView.findViewById(R.id.artistTextView)).text(data.description);

            // The row carries its current item in its tag, and the listener reads the tag at click
            // time, so a recycled row always acts on the item it now shows.
            convertView.setTag(data);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final YoutubeData data = (YoutubeData) v.getTag();

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    aq.id(R.id.videoProgress).visibility(View.VISIBLE);
                    videoBox.setVisibility(View.VISIBLE);
                    mediaController.hide();

                    // The YouTube path only passes the id to the fragment; the service path below
                    // is skipped.
                    if (isGoogleYoutubePlayer) {
                        videoFragment.setVideoId(data.videoId);
                    } else {

                        // First tap: bind and start the service; selectVideoId is set here and is
                        // read later by onServiceConnected, which runs after this handler returns.
                        if (videoService == null) {
                            playIntent = new Intent(aq.getContext(), VideoService.class);
                            try {
                                bindService(playIntent, musicConnection, BIND_AUTO_CREATE);
                                startService(playIntent);
                            } catch (Exception e) {
                                Log.e("Exception", e.getMessage());
                            }
                            selectVideoId = data.videoId;
                        } else {
                            // Tapping the video that is already playing does nothing; a different
                            // video, or any video while stopped, restarts playback.
                            if (!selectVideoId.equals(data.videoId) || !videoService.getMediaPlayer().isPlaying()) {
                                selectVideoId = data.videoId;

                                // With no player the service is torn down and bound again, and the
                                // new connection plays selectVideoId.
                                if (videoService.getMediaPlayer() == null) {
                                    unbindService(musicConnection);
                                    stopService(playIntent);
                                    videoService = null;

                                    playIntent = new Intent(aq.getContext(), VideoService.class);
                                    bindService(playIntent, musicConnection, BIND_AUTO_CREATE);
                                    startService(playIntent);

                                } else {
                                    // Stops the current video before the new URL is set, then
                                    // reattaches the surface and plays.
                                    videoService.getMediaPlayer().stop();
                                    videoService.getMediaPlayer().setDisplay(vidHolder);
                                    videoService.setUrl(selectVideoId);
                                    videoService.playVideo();
                                }

                            }
                        }
                    }
                }
            });

            // The add button gets its own tag so its handler is independent of the row's click
            // handler.
            convertView.findViewById(R.id.addBtn).setTag(data);
            convertView.findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final YoutubeData data = (YoutubeData) v.getTag();
                    tryGotoAddMusic(data);
                }
            });

            return convertView;
        }
    }

    /**
     * Assigned in onCreate and used by layout and the row handler on the YouTube path.
     */
    VideoFragment videoFragment;
}
