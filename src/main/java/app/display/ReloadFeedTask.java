/*
 * Run on the UI thread when the feed text is unchanged, it schedules a new fetch one minute later.
 */
package app.display;

import android.os.Handler;

class ReloadFeedTask implements Runnable {
    final RssFeedCallback callback;

    ReloadFeedTask(RssFeedCallback callback){
        this.callback = callback;

    }
    @Override
    public void run() {
        new Handler().postDelayed(new ReloadFeedRunnable(this), 1000 * 60);
    }
}
