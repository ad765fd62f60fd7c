package app.display;

/**
 * Prepares the player again, which retries the stream. It is posted three seconds after a player
 * error.
 */
class PlayerRetryRunnable implements Runnable{
    final PlayerEventListener listener;
    PlayerRetryRunnable(PlayerEventListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        // Preparing again makes the player reopen the stream it failed on.
        listener.player.prepare();
    }
}
