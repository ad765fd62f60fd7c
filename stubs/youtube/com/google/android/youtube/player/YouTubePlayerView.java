// Stand-in for the YouTube Android Player API's YouTubePlayerView: shows the loaded id as text.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A loaded id plays for VIDEO_LENGTH_MS and then ends; an empty id reports NOT_PLAYABLE.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    static final int VIDEO_LENGTH_MS = 10000;
    private final TextView textView;

    public YouTubePlayerView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String key, YouTubePlayer.OnInitializedListener listener) {
        // Ignores the key and reports success at once, whereas the library may call
        // onInitializationFailure.
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private class Player implements YouTubePlayer, Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private boolean released;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        /**
         * Unlike the library's loadVideo, which also starts playback, this only reports loading;
         * nothing plays until play().
         */
        @Override
        public void loadVideo(String videoId) {
            if (released) return;
            handler.removeCallbacks(this);
            textView.setText(videoId);
            if (stateListener == null) return;
            stateListener.onLoading();
            if (videoId == null || videoId.isEmpty()) {
                stateListener.onError(ErrorReason.NOT_PLAYABLE);
            } else {
                stateListener.onLoaded(videoId);
            }
        }

        @Override
        public void loadPlaylist(String playlistId) {
            loadVideo(playlistId);
        }

        @Override
        public void play() {
            if (released) return;
            if (stateListener != null) stateListener.onVideoStarted();
            if (playbackListener != null) playbackListener.onPlaying();
            handler.removeCallbacks(this);
            // Every video ends after a fixed ten seconds, whatever its real length.
            handler.postDelayed(this, VIDEO_LENGTH_MS);
        }

        @Override
        public void seekTo(int millis) {
            if (released) return;
            if (playbackListener != null) playbackListener.onSeekTo(millis);
            play();
        }

        @Override
        public void release() {
            released = true;
            handler.removeCallbacks(this);
        }

        /** The video has played to its end. */
        @Override
        public void run() {
            if (stateListener != null) stateListener.onVideoEnded();
        }
    }
}
