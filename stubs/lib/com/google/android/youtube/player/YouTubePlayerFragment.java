/*
 * Stand-in for the YouTube Android Player API's fragment: a framework Fragment whose view is a
 * plain empty box. initialize hands over a StandInPlayer that renders nothing; a video's end is
 * reported by whoever plays the host's part, through StandInPlayer.end().
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider
{
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener)
    {
        listener.onInitializationSuccess(this, new StandInPlayer(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout box = new FrameLayout(inflater.getContext());
        box.setBackgroundColor(Color.BLACK);
        return box;
    }

    public static class StandInPlayer implements YouTubePlayer
    {
        public String videoId;
        public boolean fullscreen;
        private OnFullscreenListener fullscreenListener;
        private PlayerStateChangeListener stateListener;

        @Override
        public void loadVideo(String videoId)
        {
            this.videoId = videoId;
            // Loading takes a moment, as it does in the real player: reported on the next turn.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (stateListener != null)
                {
                    stateListener.onLoaded(videoId);
                    stateListener.onVideoStarted();
                }
            });
        }

        @Override
        public void setFullscreen(boolean fullscreen)
        {
            if (this.fullscreen == fullscreen) return;
            this.fullscreen = fullscreen;
            if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener)
        {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener)
        {
            stateListener = listener;
        }

        /**
         * The host's part: the video now loaded has played to its end.
         */
        public void end()
        {
            if (stateListener != null) stateListener.onVideoEnded();
        }
    }
}
