/*
 * Stand-in for the YouTube Android Player API, which is served by no registry here and renders
 * through the YouTube app. Only the members this app calls; nothing is rendered.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer
{
    interface Provider
    {
    }

    interface OnInitializedListener
    {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
    }

    interface OnFullscreenListener
    {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlayerStateChangeListener
    {
        void onLoaded(String videoId);

        void onVideoStarted();

        void onVideoEnded();
    }

    void loadVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
