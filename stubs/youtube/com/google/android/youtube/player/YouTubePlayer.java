// Stand-in for the YouTube Android Player API's YouTubePlayer.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void loadVideo(String videoId);

    void loadPlaylist(String playlistId);

    void play();

    void seekTo(int millis);

    void release();

    /**
     * Only CHROMELESS here; the library's PlayerStyle also offers DEFAULT and MINIMAL.
     */
    enum PlayerStyle { CHROMELESS }

    /**
     * The library's ErrorReason has many more values than NOT_PLAYABLE.
     */
    enum ErrorReason { NOT_PLAYABLE }

    interface Provider {
        void initialize(String key, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onVideoStarted();

        void onVideoEnded();

        void onAdStarted();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int millis);
    }
}
