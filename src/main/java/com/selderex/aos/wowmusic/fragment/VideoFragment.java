/*
 * Wraps the YouTube player fragment so a screen can hand it a video id at any time and hear when
 * playback ends. onCreate starts initialization with the API key taken from the system properties,
 * and the player only arrives later in onInitializationSuccess. Because of that, setVideoId always
 * keeps the id in videoId and loads it at once only when player is already set, while
 * onInitializationSuccess loads whatever id was kept. Video ends go to the one VideoEndListener,
 * and video starts hide the activity's videoProgress view.
 */
package com.selderex.aos.wowmusic.fragment;

import android.os.Bundle;
import android.view.View;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.util.Common;

/**
 * The YouTube player of the chart, search and play list screens. A video id set before the player
 * is initialized plays once it is.
 */
public class VideoFragment extends YouTubePlayerFragment implements YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlayerStateChangeListener
{
    public interface VideoEndListener
    {
        void onVideoEnded();
    }

    public YouTubePlayer player;
    private String videoId;
    private VideoEndListener videoEndListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Initialization finishes asynchronously, and until it does player stays null.
        initialize(System.getProperty(Common.YOUTUBE_API_KEY, ""), this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
    {
        this.player = player;
        player.setPlayerStateChangeListener(this);
        // Fullscreen changes go to the hosting activity only when it implements the listener.
        if (getActivity() instanceof YouTubePlayer.OnFullscreenListener)
        {
            player.setOnFullscreenListener((YouTubePlayer.OnFullscreenListener) getActivity());
        }
        if (videoId != null)
        {
            player.loadVideo(videoId);
        }
    }

    public void setVideoId(String videoId)
    {
        this.videoId = videoId;
        if (player != null)
        {
            player.loadVideo(videoId);
        }
    }

    public void setVideoEndListener(VideoEndListener videoEndListener)
    {
        this.videoEndListener = videoEndListener;
    }

    @Override
    public void onLoaded(String videoId)
    {
    }

    /**
     * Hides the screen's loading spinner, which the screens' end listeners wait on.
     */
    @Override
    public void onVideoStarted()
    {
        // getActivity is null once the fragment is detached, and the layout may lack the view, so
        // both cases are checked.
        View progress = getActivity() == null ? null : getActivity().findViewById(R.id.videoProgress);
        if (progress != null)
        {
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVideoEnded()
    {
        if (videoEndListener != null)
        {
            videoEndListener.onVideoEnded();
        }
    }
}
