/*
 * Loads a chart from the URL passed in the intent and plays its videos as a looping playlist.
 * requestChart downloads the chart JSON to external storage, and parseJsonChart turns it into
 * Chart entries. requestYoutubeData then fetches video details in batches of 50 ids and appends
 * them to the list that YoutubeAdapter shows. Tapping a row starts playback in one of two ways:
 * through VideoFragment when Common.isGoogleYoutubePlayer is set, or otherwise through a bound
 * VideoService that draws into the SurfaceView, with this activity acting as the MediaController's
 * player. When a video ends, the next index wraps around the list, and isPause decides whether
 * views are updated.
 */
package com.selderex.aos.wowmusic.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayAllChartActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback, VideoService.MediaPlayStateListener, MediaController.MediaPlayerControl {
    /**
     * Intent extra key for the chart download URL; onCreate reads it into chartUrl.
     */
    public static final String CHART_URL_KEY = "Chart Url Key";
    AQuery aq;
    ListView listView;
    /**
     * Holds the parsed chart entries; only their video ids are used, to build the batch requests.
     */
    ArrayList<Chart> mChartList = new ArrayList<Chart>();
    /**
     * The list shown and played; the adapter, the click handler and both end handlers all index
     * into it.
     */
    ArrayList<YoutubeData> mYoutubeList = new ArrayList<YoutubeData>();
    YoutubeAdapter mAdapter = new YoutubeAdapter();

    String chartUrl = "";

    /**
     * Id of the current video; an empty string means none is selected. The adapter highlights the
     * row whose videoId matches it.
     */
    String selectVideoId = "";
    YoutubeData selectData = null;

    //surface holder
    private SurfaceView vidSurface;
    private SurfaceHolder vidHolder;

    //video controller
    private MediaController mediaController;

    //video sizes
    private View videoBox;


    //service
    private VideoService videoService;
    private Intent playIntent;
    //binding
    private boolean videoBound = false;


    VideoFragment videoFragment;

    /**
     * Position of the current video in mYoutubeList, or -1 when nothing is selected.
     */
    int selectIndex = -1;
    /**
     * True between onPause and onResume. The end handlers still move to the next video while this
     * is true, but they skip list and view updates.
     */
    boolean isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_all_chart);
        aq = new AQuery(this);

        chartUrl = getIntent().getStringExtra(CHART_URL_KEY);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mItemClickListener);

        // Both boxes are hidden first; only the one matching the player mode becomes videoBox and
        // is later shown and sized.
        findViewById(R.id.videoBox).setVisibility(View.GONE);
        findViewById(R.id.videoBox2).setVisibility(View.GONE);
        if (Common.isGoogleYoutubePlayer) {
            videoBox = findViewById(R.id.videoBox2);
        } else {
            videoBox = findViewById(R.id.videoBox);
        }


        videoFragment = (VideoFragment) getFragmentManager().findFragmentById(R.id.video_fragment_container);

        if (Common.isGoogleYoutubePlayer) {
            videoFragment.setVideoEndListener(new VideoFragment.VideoEndListener() {
                @Override
                public void onVideoEnded() {
                    // While videoProgress is visible, end events are ignored. startSelectVideo
                    // shows it and startVideo hides it, so an end event during loading does not
                    // skip ahead.
                    if (isPause || !findViewById(R.id.videoProgress).isShown()) {
                        if (mYoutubeList.size() == 0) {
                            selectIndex = -1;
                            selectVideoId = "";
                            if (isPause) {
                                return;
                            }
                            mAdapter.notifyDataSetChanged();
                            videoBox.setVisibility(View.GONE);
                        } else {
                            // The index wraps to loop the list: with 10 items, index 9 becomes
                            // (9+1)%10 = 0, and the initial -1 becomes 0.
                            selectIndex = (selectIndex + 1) % mYoutubeList.size();
                            YoutubeData data = mAdapter.getItem(selectIndex);

                            selectVideoId = data.videoId;
                            startSelectVideo();
                            if (isPause) {
                                return;
                            }
                            mAdapter.notifyDataSetChanged();
                            listView.setSelection(selectIndex);
                        }
                    }

                }
            });
        }


        //surface view
        vidSurface = findViewById(R.id.surfView);
        vidHolder = vidSurface.getHolder();
        vidHolder.addCallback(this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ViewGroup.LayoutParams params = videoBox.getLayoutParams();
        // Sizes the box to 16:9 across the screen width; a 1080-pixel width gives 1080*9/16 = 607
        // after integer division.
        params.width = size.x;
        params.height = size.x * 9 / 16;
        videoBox.setLayoutParams(params);


        //init controller
        mediaController = new MediaController(this);
        // The activity implements MediaPlayerControl, so the controller's play, pause and seek
        // calls reach the service's MediaPlayer through the methods below.
        mediaController.setMediaPlayer(this);
        if (Common.isGoogleYoutubePlayer) {
            mediaController.setAnchorView(videoFragment.getView());
        } else {
            mediaController.setAnchorView(vidSurface);
        }

        // Starts the chain: download the chart, parse it, then fetch the video data batch by
        // batch.
        requestChart();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Layout is reapplied because the orientation or the service state may have changed while
        // the activity was hidden.
        layout();
        GlobalVars.context = this;
        GlobalVars.taskID = getTaskId();
        isPause = false;
        mAdapter.notifyDataSetChanged();
        if (videoService != null) {

            // Back in the foreground, the service leaves always-on-top mode. If the surface is
            // being recreated, its holder is attached to the player again.
            videoService.toggleAlwaysTop(false);
            if (vidHolder.isCreating()) {
                videoService.getMediaPlayer().setDisplay(vidHolder);
                videoService.setCompletionListener();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        aq.id(R.id.videoProgress).visibility(View.GONE);
        if (videoService != null) {
            // While the activity is hidden, the service is switched to always-on-top mode.
            videoService.toggleAlwaysTop(true);
            videoService.setCompletionListener();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback and releases both the binding and the started service, so nothing keeps
        // playing after the activity is gone.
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
        super.onBackPressed();
        // Back stops playback but leaves the service bound; onDestroy unbinds and stops it
        // afterwards.
        if (videoService != null) {
            videoService.toggleAlwaysTop(false);
            videoService.getMediaPlayer().stop();
        }
    }

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            VideoService.VideoBinder binder = (VideoService.VideoBinder) service;
            videoService = binder.getService();
            // The service receives the id selected when the bind was asked for, because
            // startSelectVideo binds first and plays only here.
            videoService.setUrl(selectVideoId);
            videoBound = true;

            if (vidHolder == null || videoService.getMediaPlayer() == null) {
                return;
            }
            // Any earlier playback is stopped before this activity registers as listener, supplies
            // the surface and starts the video.
            videoService.getMediaPlayer().stop();
            videoService.setOnMediaPlayStateListener(PlayAllChartActivity.this);
            videoService.getMediaPlayer().setDisplay(vidHolder);
            videoService.playVideo();
        }

        public void onServiceDisconnected(ComponentName name) {
            videoBound = false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * With no service, this only locks portrait. Otherwise it hides the spinner if a video is
     * playing and then lays out for the orientation: portrait gets a 16:9 box with the action bar,
     * landscape gets a full-window box without it. In Google player mode it switches the
     * fragment's player fullscreen instead.
     */
    void layout() {

        if (videoService == null) {
            PlayAllChartActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        if (videoService.getMediaPlayer().isPlaying()) {
            aq.id(R.id.videoProgress).visibility(View.GONE);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (Common.isGoogleYoutubePlayer) {
                if (videoFragment != null && videoFragment.player != null) {
                    videoFragment.player.setFullscreen(false);
                }
            } else {
                getSupportActionBar().show();
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                ViewGroup.LayoutParams params = videoBox.getLayoutParams();
                params.width = size.x;
                params.height = size.x * 9 / 16;
                videoBox.setLayoutParams(params);
            }
        } else {
            if (Common.isGoogleYoutubePlayer) {
                if (videoFragment != null && videoFragment.player != null) {
                    videoFragment.player.setFullscreen(true);
                }
            } else {
                getSupportActionBar().hide();
                videoBox.setTranslationY(0);
                setLayoutSizeAndGravity(videoBox, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.TOP | android.view.Gravity.LEFT);
            }
        }

    }

    private static void setLayoutSizeAndGravity(View view, int width, int height, int gravity) {
        // The cast requires videoBox's parent to be a LinearLayout; any other parent type would
        // throw ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

        params.width = width;
        params.height = height;
        params.gravity = gravity;

        view.setLayoutParams(params);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        layout();
    }


    @Override
    public void onClick(View v) {

    }

    public void requestChart() {
        // The chart is saved as chart.json at the root of external storage, and then read back as
        // text in the callback.
        File downLoad_dir_sd = Environment.getExternalStorageDirectory();
        File file = new File(downLoad_dir_sd, "chart.json");

        aq.progress(R.id.progress).download(chartUrl, file, new AjaxCallback<File>() {
            @Override
            public void callback(String url, File file, AjaxStatus status) {

                // A null file means the download failed, so the user only sees a toast and no list
                // is built.
                if (file != null) {
                    String jsonString = Common.getTextFromFile(file);
                    parseJsonChart(jsonString);
                } else {
                    Toast.makeText(getApplicationContext(), "Download Failed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void parseJsonChart(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing "chart" array throws before clear, so old entries are kept. A bad element
            // stops the loop, keeping the entries added before it.
            JSONArray array = jsonObject.getJSONArray("chart");
            mChartList.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject chartObject = array.getJSONObject(i);

                mChartList.add(new Chart(chartObject));
            }
        } catch (JSONException e) {
            Log.e("parseJsonChart", e.getMessage());
        }

        // The video list is reset and fetching starts at 0 even if parsing failed, in which case
        // the index check ends it at once.
        mYoutubeList.clear();
        requestYoutubeData(0);

    }

    /**
     * Each call requests up to 50 ids, and the next batch is requested only from the previous
     * batch's callback, so batches append in order. With 120 charts, the requests cover 0–49,
     * 50–99 and 100–119, and the call with 150 returns at once.
     */
    public void requestYoutubeData(final int index) {
        if (index >= mChartList.size())
            return;

        StringBuffer stringBuffer = new StringBuffer();
        // The upper bound is the smaller of index+50 and the list size.
        for (int i = index; i < (mChartList.size() > (index + 50) ? index + 50 : mChartList.size()); i++) {
            Chart chart = mChartList.get(i);
            // A comma goes in only once the buffer is non-empty, so the ids are joined without a
            // leading comma.
            if (!stringBuffer.toString().equals("")) {
                stringBuffer.append(",");
            }
            stringBuffer.append(chart.videoId);
        }
        final String url = Common.getYoutubeVideoIdUrl(stringBuffer.toString());
        aq.progress(R.id.progress).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                try {
                    // If "items" is missing, the exception is logged and the chain stops, so later
                    // batches are never requested.
                    JSONArray array = object.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        mYoutubeList.add(new YoutubeData(array.getJSONObject(i)));
                    }
                    mAdapter.notifyDataSetChanged();
                    requestYoutubeData(index + 50);
                } catch (JSONException e) {
                    Log.e("requestYoutubeData", e.getMessage());
                }
            }
        });
    }


    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes mYoutubeList directly, because the adapter's count and items
            // come from that same list.
            selectIndex = position;

            YoutubeData data = mYoutubeList.get(position);

            selectVideoId = data.videoId;
            startSelectVideo();
            mAdapter.notifyDataSetChanged();
            listView.setSelection(selectIndex);
        }
    };


    /**
     * Video 관련 기능
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // A tap toggles the controller only when a service exists, showing it for 5000 ms.
        // Returning true consumes every touch event.
        if (action == MotionEvent.ACTION_UP) {
            if (videoService != null) {
                if (mediaController.isShown())
                    mediaController.hide();
                else {
                    mediaController.show(5000);
                }
            }
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The surface can appear before the service connects; in that case onServiceConnected
        // attaches the display later.
        if (videoService == null || videoService.getMediaPlayer() == null) {
            return;
        }
        videoService.setOnMediaPlayStateListener(this);
        videoService.getMediaPlayer().setDisplay(vidHolder);
        videoService.setCompletionListener();
        // Playback restarts only if a video is selected and not already playing. The spinner stays
        // visible until the service calls startVideo.
        if (!selectVideoId.equals("") && !videoService.getMediaPlayer().isPlaying()) {
            aq.id(R.id.videoProgress).visibility(View.VISIBLE);
            videoService.setUrl(selectVideoId);
            videoService.playVideo();
        }
        mediaController.setMediaPlayer(this);

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void endVideo() {
        // Called by the service when a video finishes. end() repeats the fragment listener's logic
        // but reads mYoutubeList directly.
        end();
    }

    public void end() {

        if (isPause || !findViewById(R.id.videoProgress).isShown()) {
            if (mYoutubeList.size() == 0) {
                // With an empty list, the selection is cleared. The box is hidden only in the
                // foreground.
                selectIndex = -1;
                selectVideoId = "";
                if (isPause) {
                    return;
                }
                mAdapter.notifyDataSetChanged();
                videoBox.setVisibility(View.GONE);
            } else {
                selectIndex = (selectIndex + 1) % mYoutubeList.size();
                YoutubeData data = mYoutubeList.get(selectIndex);

                selectVideoId = data.videoId;
                startSelectVideo();
                if (isPause) {
                    return;
                }
                mAdapter.notifyDataSetChanged();
                listView.setSelection(selectIndex);
            }
        }

    }

    @Override
    public void startVideo(String videoId) {
        selectVideoId = videoId;
        aq.id(R.id.videoProgress).visibility(View.GONE);
        mediaController.show(1000);

    }

    /**
     * The service path has three cases. With no service, it binds and starts one, and playback
     * begins in onServiceConnected. With a service but no player, it tears the service down and
     * binds again. With a ready player, it stops it, reattaches the surface when in the
     * foreground, loads the id and plays.
     */
    public void startSelectVideo() {
        if (Common.isGoogleYoutubePlayer) {
            videoFragment.setVideoId(selectVideoId);
            videoBox.setVisibility(View.VISIBLE);

        } else {
            if (videoService == null) {
                playIntent = new Intent(aq.getContext(), VideoService.class);
                bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
                startService(playIntent);
            } else {
                if (videoService.getMediaPlayer() == null) {
                    unbindService(musicConnection);
                    stopService(playIntent);
                    videoService = null;
                    playIntent = new Intent(aq.getContext(), VideoService.class);
                    bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
                    startService(playIntent);
                } else {
                    videoService.getMediaPlayer().stop();
                    if (!isPause) {
                        videoService.toggleAlwaysTop(false);
                        videoService.getMediaPlayer().setDisplay(vidHolder);
                    }
                    videoService.setUrl(selectVideoId);
                    videoService.playVideo();
                }
            }
        }
        if (!isPause) {
            // Unlocks the orientation once a video is chosen; layout() locks portrait while there
            // is no service.
            PlayAllChartActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            aq.id(R.id.videoProgress).visibility(View.VISIBLE);
            videoBox.setVisibility(View.VISIBLE);
            mediaController.hide();
        }

    }


    @Override
    public void start() {
        // These controller methods dereference videoService without checks. The controller is
        // shown only from onTouchEvent when videoService is set, and from startVideo, which the
        // service calls.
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
    public void seekTo(int position) {
        videoService.getMediaPlayer().seekTo(position);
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


    /**
     * Reads the outer mYoutubeList directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    public class YoutubeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mYoutubeList.size();
        }

        @Override
        public YoutubeData getItem(int position) {
            return mYoutubeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A view is inflated only when none is recycled, so every field below is set again
                // on each call to clear values left from another row.
                view = LayoutInflater.from(aq.getContext()).inflate(R.layout.view_youtube_list, null);
            }

            YoutubeData item = mYoutubeList.get(position);
            aq.id(view.findViewById(R.id.imageView)).image(item.mediumImageUrl);
            aq.id(view.findViewById(R.id.countTextView)).visibility(View.GONE);
            aq.id(view.findViewById(R.id.titleTextView)).text(item.title);
            aq.id(view.findViewById(R.id.artistTextView)).text(item.description);

            // The current video's row is drawn red and the others black. Both branches are needed
            // because a recycled view may still be red.
            if (item.videoId.equals(selectVideoId)) {
                aq.id(view.findViewById(R.id.artistTextView)).textColor(Color.RED);
                aq.id(view.findViewById(R.id.titleTextView)).textColor(Color.RED);
            } else {
                aq.id(view.findViewById(R.id.artistTextView)).textColor(Color.BLACK);
                aq.id(view.findViewById(R.id.titleTextView)).textColor(Color.BLACK);
            }
            // The item is stored as the button's tag, so the click handler reads the row's data at
            // click time.
            view.findViewById(R.id.addBtn).setTag(item);
            view.findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    YoutubeData data = (YoutubeData) v.getTag();
                    Intent intent = new Intent(aq.getContext(), AddMusicActivity.class);
                    // Passes the video's raw JSON to AddMusicActivity under the "Add Json Key"
                    // extra.
                    intent.putExtra("Add Json Key", data.jsonString);
                    startActivity(intent);
                }
            });

            return view;
        }
    }
}
