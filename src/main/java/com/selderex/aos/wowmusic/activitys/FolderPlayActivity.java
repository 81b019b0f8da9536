/*
 * Plays the saved videos of one playlist folder in order, looping back to the start, with an
 * optional shuffled order and swipe actions to move, copy or delete an entry. onCreate loads the
 * folder's rows from DBManager into mYoutubeList, and YoutubeAdapter shows either that list or its
 * shuffled copy, depending on whether the toggle button is selected. Tapping a row sets
 * selectIndex and selectVideoId and calls startSelectVideo. That method plays either through the
 * embedded VideoFragment or through a bound VideoService whose MediaPlayer draws on the
 * SurfaceView. When a video ends, the fragment listener or end() advances to the next index, and
 * the isPause flag, kept by onResume and onPause, decides whether the UI is touched.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.androidquery.AQuery;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.data.Chart;
import com.selderex.aos.wowmusic.data.GlobalVars;
import com.selderex.aos.wowmusic.data.YoutubeData;
import com.selderex.aos.wowmusic.fragment.VideoFragment;
import com.selderex.aos.wowmusic.service.VideoService;
import com.selderex.aos.wowmusic.util.Common;
import com.selderex.aos.wowmusic.util.DBManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderPlayActivity extends AppCompatActivity implements View.OnClickListener,
		SurfaceHolder.Callback,
		VideoService.MediaPlayStateListener, MediaController.MediaPlayerControl {

	AQuery aq;
	public static final String FOLDER_IDX = "Folder Idx";

	public static Chart chart;

	SwipeMenuListView listView;


	boolean isPause = false;
	ArrayList<YoutubeData> mYoutubeList = new ArrayList<>();
	ArrayList<YoutubeData> mShuffleList = new ArrayList<>();
	YoutubeAdapter mAdapter = new YoutubeAdapter();

	MediaController mediaController;
	ImageView toggleBtn;

	/**
	 * Folder index read from the intent's FOLDER_IDX extra; it selects which rows getPlayList
	 * returns.
	 */
	String fidx = "";
	/**
	 * Id of the video now playing, or "" when none; it drives the red highlight in getView and the
	 * share link.
	 */
	String selectVideoId = "";
	boolean isFullscreen;
	private static final int LANDSCAPE_VIDEO_PADDING_DP = 0;
	/**
	 * Position in the adapter's current list of the playing row; -1 means nothing has played yet,
	 * so the next advance lands on 0.
	 */
	int selectIndex = -1;
	/**
	 * Adapter position saved when a move starts, read back in onActivityResult.
	 */
	int movePosition = -1;
	private static final int MOVE_MUSIC_REQUEST = 100;

	/**
	 * Fixed to true here, so only the VideoFragment path and videoBox2 are used; the SurfaceView
	 * and VideoService branches run only if this is changed.
	 */
	Boolean isGoogleYoutubePlayer = true;
	YoutubeData selectData = null;
	VideoFragment videoFragment;
	private View videoBox;
	private SurfaceView vidSurface;
	private SurfaceHolder vidHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_play);

		fidx = getIntent().getStringExtra(FOLDER_IDX);
		aq = new AQuery(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);



		toggleBtn = findViewById(R.id.toggleBtn);
		toggleBtn.setOnClickListener(this);

		// Both boxes start hidden; startSelectVideo makes the chosen one visible only once a video
		// is picked.
		findViewById(R.id.videoBox).setVisibility(View.GONE);
		findViewById(R.id.videoBox2).setVisibility(View.GONE);
		if(isGoogleYoutubePlayer){
			videoBox = findViewById(R.id.videoBox2);
		} else{
			videoBox = findViewById(R.id.videoBox);
		}

		videoFragment = (VideoFragment) getFragmentManager().findFragmentById(R.id.video_fragment_container);
		if (isGoogleYoutubePlayer) {
			videoFragment.setVideoEndListener(new VideoFragment.VideoEndListener() {
				@Override
				public void onVideoEnded() {
					// While the activity is in front and the progress spinner still shows, a video
					// is loading, so an end event is ignored.
					if (!isPause && findViewById(R.id.videoProgress).isShown()) {
						return;
					}
					if(mYoutubeList.size() == 0) {
						selectIndex = -1;
						selectVideoId = "";
						if (isPause) {
							return;
						}

						mAdapter.notifyDataSetChanged();
						videoBox.setVisibility(View.GONE);
					} else{
						// Advances circularly: with 3 entries, index 2 becomes (2+1)%3 = 0, and
						// the initial -1 becomes 0. The size comes from mYoutubeList, but the item
						// is taken from the adapter, which reads the shuffled copy when shuffle is
						// on.
						selectIndex = (selectIndex + 1) % mYoutubeList.size();
						YoutubeData data = mAdapter.getItem(selectIndex);
						selectVideoId = data.videoId;

						startSelectVideo();
						// When paused, the next video is still started, but list refresh and
						// scrolling wait until the activity is back.
						if (isPause) {
							return;
						}

						mAdapter.notifyDataSetChanged();
						listView.setSelection(selectIndex);
					}
				}
			});
		}

		vidSurface = findViewById(R.id.surfView);
		vidHolder = vidSurface.getHolder();
		vidHolder.addCallback(this);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		ViewGroup.LayoutParams params = videoBox.getLayoutParams();
		params.width = size.x;
		// Keeps a 16:9 box over the full screen width, e.g. 1080 px wide gives 1080*9/16 = 607 px
		// high after integer division.
		params.height = size.x * 9 / 16;
		videoBox.setLayoutParams(params);

		mediaController = new MediaController(this);
		// The activity itself is the MediaPlayerControl, so every controller button goes through
		// the VideoService delegates near the end of the class.
		mediaController.setMediaPlayer(this);
		if (isGoogleYoutubePlayer) {
			mediaController.setAnchorView(videoFragment.getView());
		}
		else {
			mediaController.setAnchorView(vidSurface);
		}


		listView = findViewById(R.id.listView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(mItemClickListener);
		listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

		listView.setOnMenuItemClickListener(mMenuItemClickListener);

		setTitle(getString(R.string.my_play_list_title));

		// The swipe menu must be set before rows are swiped; getFolderMusic then fills the list
		// from the database.
		setSwipeMenuCreate();
		getFolderMusic();

	}

	@Override
	public void onResume(){
		super.onResume();
		layout();
		// Publishes this activity and its task id through GlobalVars while it is in front.
		GlobalVars.context = this;
		GlobalVars.taskID = getTaskId();

		isPause = false;
		mAdapter.notifyDataSetChanged();

		if(videoService != null) {
			videoService.toggleAlwaysTop(false);
			// Reattaches the player to the surface only while the surface is still being created,
			// since surfaceCreated may have run before the service was bound.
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
		if(videoService != null) {
			// Backgrounding asks the service to switch always-top on; onResume, onBackPressed and
			// onDestroy switch it back off.
			videoService.toggleAlwaysTop(true);
			videoService.setCompletionListener();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (videoService != null) {
			videoService.toggleAlwaysTop(false);
			videoService.getMediaPlayer().stop();
			// Unbind comes before stopService so the service is not still bound when asked to
			// stop.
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
		// super.onBackPressed runs first, so playback is stopped after the finish request.
		super.onBackPressed();
		if (videoService != null) {
			videoService.toggleAlwaysTop(false);
			videoService.getMediaPlayer().stop();
		}
	}

	public void setSwipeMenuCreate(){
		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "move" item
				SwipeMenuItem openItem = new SwipeMenuItem(
						aq.getContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.parseColor("#686868")));
				// Ids 0, 1 and 2 are what onMenuItemClick switches on for move, copy and delete,
				// so they must stay in step with that switch.
				openItem.setId(0);
				openItem.setTitle(getString(R.string.move));
				openItem.setTitleSize(18);
				openItem.setTitleColor(Color.WHITE);
				// set item width
				openItem.setWidth(Common.dpToPx(aq.getContext(), 90));
				// add to menu
				menu.addMenuItem(openItem);

				// create "copy" item
				SwipeMenuItem copyItem = new SwipeMenuItem(
						aq.getContext());
				// set item background
				copyItem.setBackground(new ColorDrawable(Color.parseColor("#2F83FA")));

				copyItem.setTitle(getString(R.string.copy));
				copyItem.setTitleSize(18);
				copyItem.setId(1);
				copyItem.setTitleColor(Color.WHITE);
				copyItem.setWidth(Common.dpToPx(aq.getContext(), 90));
				menu.addMenuItem(copyItem);

				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						aq.getContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.parseColor("#ff0000")));
				deleteItem.setTitle(getString(R.string.delete));
				deleteItem.setId(2);
				deleteItem.setTitleSize(18);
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
		getMenuInflater().inflate(R.menu.play_actionbar_menu, menu);

		for(int i = 0; i < menu.size(); i++) {
			// Tints every action bar icon white, replacing its own colour with SRC_IN.
			menu.getItem(i).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id){
			case R.id.action_share:
				tryShare();

				return true;
			default:
				return super.onOptionsItemSelected(item);
			case android.R.id.home:
				onBackPressed();

				return true;
		}

	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger lift toggles the controller; all events are consumed, and nothing is shown
		// before a service exists, because the controller's delegates dereference videoService.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (videoService == null) {
				return true;
			}

			if (mediaController.isShown()) {
				mediaController.hide();
			} else {
				mediaController.show(5000);
			}
		}
		return true;
	}

	public void tryShare(){
		// Nothing is shared until a video has been selected.
		if(selectVideoId.equals("")){
			return;
		}

		StringBuffer buffer= new StringBuffer();

		buffer.append("https://youtu.be/");
		buffer.append(selectVideoId);

		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, buffer.toString());
		startActivity(Intent.createChooser(sendIntent, "Share"));
	}

	public void getFolderMusic(){
		// Each row carries the video as a JSON string under "json" and its folder under "fidx";
		// the list is cleared first, so reloading replaces rather than appends.
		ArrayList<HashMap<String, Object>> list = DBManager.getInstance(aq.getContext()).getPlayList(fidx);

		mYoutubeList.clear();

		for(int i=0; i <list.size(); i++){

			HashMap<String, Object>data = list.get(i);

			try {
				// A row whose JSON fails to parse is skipped silently, so the list can be shorter
				// than the database result.
				JSONObject object = new JSONObject(String.valueOf(data.get("json")));


				final YoutubeData model = new YoutubeData(object);
				model.fidx = String.valueOf(data.get("fidx"));

				mYoutubeList.add(model);
			} catch (JSONException e) {

			}
		}

		// After a reload, the database is also backed up when Common.getPurchaseDoMoreAds is true.
		if(Common.getPurchaseDoMoreAds(this)){
			DBManager.getInstance(this).backupDatabase(this);
		}
		mAdapter.notifyDataSetChanged();
	}

	public class YoutubeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Count and items both follow the toggle state, so positions from the list view index
			// the shuffled copy while shuffle is on.
			if(toggleBtn.isSelected()){
				return mShuffleList.size();
			}
			return mYoutubeList.size();
		}

		@Override
		public YoutubeData getItem(int i) {
			if(toggleBtn.isSelected()){
				return mShuffleList.get(i);
			}
			return mYoutubeList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are reused; every view is reset below, including the text colour,
				// so no highlight leaks from a recycled row.
				convertView = LayoutInflater.from(aq.getContext()).inflate(R.layout.view_youtube_list, null);
			}

			YoutubeData data = getItem(position);
			aq.id(convertView.findViewById(R.id.imageView)).image(data.mediumImageUrl);
			aq.id(convertView.findViewById(R.id.countTextView)).visibility(View.GONE);
			aq.id(convertView.findViewById(R.id.titleTextView)).text(data.title);
			aq.id(convertView.findViewById(R.id.artistTextView)).text(data.description);
			convertView.findViewById(R.id.addBtn).setVisibility(View.GONE);

			// Rows are matched by video id, so every row with that id turns red, not just the one
			// at selectIndex.
			if(data.videoId.equals(selectVideoId)){
				aq.id(convertView.findViewById(R.id.artistTextView)).textColor(Color.RED);
				aq.id(convertView.findViewById(R.id.titleTextView)).textColor(Color.RED);
			} else{
				aq.id(convertView.findViewById(R.id.artistTextView)).textColor(Color.BLACK);
				aq.id(convertView.findViewById(R.id.titleTextView)).textColor(Color.BLACK);
			}

			return convertView;
		}
	}



	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The position is stored as selectIndex, so the next advance continues from the tapped
			// row.
			selectIndex = position;
			YoutubeData data = mAdapter.getItem(position);
			selectVideoId = data.videoId;

			startSelectVideo();
			mAdapter.notifyDataSetChanged();
			listView.setSelection(selectIndex);
		}
	};

	SwipeMenuListView.OnMenuItemClickListener mMenuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {
			// The position indexes the adapter's list, the shuffled one while shuffle is on.
			YoutubeData data = mAdapter.getItem(position);

			switch (swipeMenu.getMenuItem(index).getId()){
				case 0:
					// The move is finished only when AddMusicActivity returns RESULT_OK; the
					// position is kept until then.
					movePosition = position;
					Intent moveIntent = new Intent(aq.getContext(), AddMusicActivity.class);
					moveIntent.putExtra("Add Json Key", data.jsonString);
					startActivityForResult(moveIntent, MOVE_MUSIC_REQUEST);
					break;
				case 1:
					// A copy uses the same activity without waiting for a result, so the entry
					// stays in this folder.
					Intent intent = new Intent(aq.getContext(), AddMusicActivity.class);
					intent.putExtra("Add Json Key", data.jsonString);
					startActivity(intent);

					break;
				case 2:
					DBManager.getInstance(aq.getContext()).deleteMusic(data.fidx, data.videoId);
					// The entry is removed from the shuffled copy by reference, because
					// getFolderMusic rebuilds only mYoutubeList.
					mShuffleList.remove(data);
					getFolderMusic();
					break;
			}
			return false;
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.toggleBtn:
				// Turning shuffle on takes a fresh shuffled copy of the current list; turning it
				// off leaves the copy as is, and the adapter just reads mYoutubeList again.
				view.setSelected(!view.isSelected());

				if(view.isSelected()){
					mShuffleList.clear();
					mShuffleList.addAll(mYoutubeList);
					Collections.shuffle(mShuffleList);
				}

				mAdapter.notifyDataSetChanged();
				break;
		}
	}

	void layout() {
		boolean isPortrait =
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Reads Common.isGoogleYoutubePlayer, not the field of this class, to choose the branch.
		if(Common.isGoogleYoutubePlayer){
			if(isPortrait){
				if (videoFragment != null && videoFragment.player != null) {
					videoFragment.player.setFullscreen(false);
				}

			}
			else{
				if (videoFragment != null && videoFragment.player != null) {
					videoFragment.player.setFullscreen(true);
				}
			}
		}
		else{
			// Without a bound service the screen stays locked to portrait; startSelectVideo
			// releases the lock to the sensor.
			if (videoService == null) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}

			if(videoService.getMediaPlayer().isPlaying()) {
				aq.id(R.id.videoProgress).visibility(View.GONE);
			}
			if (isPortrait) {
				getSupportActionBar().show();

				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				ViewGroup.LayoutParams params = videoBox.getLayoutParams();
				params.width = size.x;
				params.height = size.x * 9 / 16;
				videoBox.setLayoutParams(params);

			} else {
				getSupportActionBar().hide();

				videoBox.setTranslationY(0);
				// Requires videoBox's parent to be a LinearLayout, because setLayoutSizeAndGravity
				// casts its layout params.
				setLayoutSizeAndGravity(videoBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		layout();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);

		if(resultCode != RESULT_OK){
			return;
		}

		switch (requestCode){
			case MOVE_MUSIC_REQUEST:
				// The adapter may have changed while AddMusicActivity was open, so a stale
				// position is dropped instead of reading past the list.
				if(movePosition < 0 || movePosition >= mAdapter.getCount()){
					return;
				}

				// The entry is looked up again by position, which finds the row picked for the
				// move only if the list and shuffle order are unchanged.
				YoutubeData data = mAdapter.getItem(movePosition);
				DBManager.getInstance(aq.getContext()).deleteMusic(data.fidx, data.videoId);
				mShuffleList.remove(data);

				getFolderMusic();

				break;
		}
	}


	private int dpToPx(int dp) {
		// Rounds to the nearest pixel: 90 dp at density 2.625 gives 236.25 + 0.5 = 236.75,
		// truncated to 236.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	private static void setLayoutSize(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	private static void setLayoutSizeAndGravity(View view, int width, int height, int gravity) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.width = width;
		params.height = height;
		params.gravity = gravity;
		view.setLayoutParams(params);
	}









	private VideoService videoService;
	private Intent playIntent;
	/**
	 * Set true on connect and false on disconnect.
	 */
	private boolean videoBound=false;

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The surface can be ready before or after the service binds; this covers the case where
		// the service came first.
		if(videoService != null && videoService.getMediaPlayer() != null) {
			videoService.getMediaPlayer().setDisplay(vidHolder);
			videoService.setCompletionListener();
			videoService.setOnMediaPlayStateListener(this);
		}
	}

	public void startSelectVideo(){
		if (isGoogleYoutubePlayer) {
			videoFragment.setVideoId(selectVideoId);
			videoBox.setVisibility(View.VISIBLE);
		} else {
			// First use binds and starts the service; onServiceConnected then sets the URL and
			// starts playback.
			if (videoService == null) {
				playIntent = new Intent(aq.getContext(), VideoService.class);
				bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
				startService(playIntent);
			} else {
				// A service without a player is torn down and bound again from scratch.
				if (videoService.getMediaPlayer() == null) {
					unbindService(musicConnection);
					stopService(playIntent);
					videoService = null;
					playIntent = new Intent(aq.getContext(), VideoService.class);
					bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
					startService(playIntent);

				} else {

					videoService.getMediaPlayer().stop();

					// In the background the player is not given the surface, so playback goes on
					// without drawing into this activity.
					if (!isPause) {
						videoService.toggleAlwaysTop(false);
						videoService.getMediaPlayer().setDisplay(vidHolder);
					}
					videoService.setUrl(selectVideoId);

					videoService.playVideo();
				}
			}
		}

		if(!isPause) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			// The spinner shows until the service reports the start through startVideo, and end
			// events are ignored while it shows.
			aq.id(R.id.videoProgress).visibility(View.VISIBLE);
			videoBox.setVisibility(View.VISIBLE);
			mediaController.hide();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

	}

	private ServiceConnection musicConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			VideoService.VideoBinder binder = (VideoService.VideoBinder)service;
			//get service
			videoService = binder.getService();
			// selectVideoId must already be set, since startSelectVideo assigns it before binding.
			videoService.setUrl(selectVideoId);
			videoBound = true;


			if(vidHolder != null && videoService.getMediaPlayer() != null) {
				videoService.getMediaPlayer().stop();
				videoService.setOnMediaPlayStateListener(FolderPlayActivity.this);
				videoService.toggleAlwaysTop(false);
				videoService.getMediaPlayer().setDisplay(vidHolder);
				videoService.playVideo();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			videoBound = false;
		}
	};

	@Override
	public void start() {
		// These controller delegates require a bound service; onTouchEvent keeps the controller
		// hidden until one exists.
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
		// No buffering progress is reported, so the controller shows none.
		return 0;
	}

	/**
	 * Always true: the controller disables its play/pause button when this is false.
	 */
	@Override
	public boolean canPause() {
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

	@Override
	public void startVideo(String videoId) {
		// Called by the service when playback really starts; it hides the spinner, which unblocks
		// end(), and briefly shows the controller for 1000 ms.
		selectVideoId = videoId;

		if (!isPause) {
			aq.id(R.id.videoProgress).visibility(View.GONE);
			mediaController.show(1000);
		}
	}

	@Override
	public void endVideo() {
		end();
	}

	public void end(){
		// Same advance rule as the fragment's end listener in onCreate: ignore while loading,
		// clear the selection on an empty list, otherwise move to (selectIndex + 1) modulo the
		// list size.
		if (!isPause && findViewById(R.id.videoProgress).isShown()) {
			return;
		}
		if(mYoutubeList.size() == 0) {
			selectIndex = -1;
			selectVideoId = "";
			if (isPause) {
				return;
			}

			mAdapter.notifyDataSetChanged();
			videoBox.setVisibility(View.GONE);
		} else{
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
