/*
 * Runs on the UI thread when the headlines are unchanged and, without redrawing anything, queues
 * the next fetch as a RefreshTask.
 */
package app.signage.display;

import android.os.Handler;

class RefreshScheduler implements Runnable {
    final RssFeedCallback callback;

    RefreshScheduler(RssFeedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Reload the feed 60 seconds later
        new Handler().postDelayed(new RefreshTask(this), 60000);
    }
}
