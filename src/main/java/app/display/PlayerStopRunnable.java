package app.display;

/**
 * Stops the player. It is posted three seconds after a player error.
 */
class PlayerStopRunnable implements Runnable{
    final PlayerEventListener listener;
    PlayerStopRunnable(PlayerEventListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.player.f();
    }
}
