package app.display;

import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Receives player events for a timeline video player. Only the error callback is overridden; every
 * other event keeps the listener's default, so only errors change behaviour.
 */
class PlayerEventListener implements Player.Listener {
    final SimpleExoPlayer player;

    /**
     * The view argument is not stored. Only the player is kept, to be prepared again on error.
     */
    PlayerEventListener(TimelineView view, SimpleExoPlayer player){
        this.player = player;
    }

    /**
     * An error does not act on the player at once. The player is prepared again three seconds
     * later, and it is not released.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // prepare the player again after a short delay
        new Handler().postDelayed(new PlayerRetryRunnable(this), 3 * 1000);
    }
}
