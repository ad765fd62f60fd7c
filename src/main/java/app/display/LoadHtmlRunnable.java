/*
 * Run on the UI thread, it waits one second, then passes itself to ReloadWebPageTask, which loads
 * the HTML it holds.
 */
package app.display;

import android.os.Handler;

class LoadHtmlRunnable implements Runnable{
    final RssFeedCallback callback;
    final String html;

    LoadHtmlRunnable(RssFeedCallback callback, String html){
        this.callback = callback;
        this.html = html;
    }
    @Override
    public void run() {
        new Handler().postDelayed(new ReloadWebPageTask(this), 1000);
    }
}
