/*
 * Loads the marquee HTML with the asset folder as base URL, so relative fonts/ paths resolve
 * there, then schedules a new fetch one minute later.
 */
package app.display;

import android.os.Handler;

class ReloadWebPageTask implements Runnable{
    final LoadHtmlRunnable loader;

    ReloadWebPageTask(LoadHtmlRunnable loader){
        this.loader = loader;
    }
    @Override
    public void run() {
        loader.callback.webView.loadDataWithBaseURL("file:///android_asset/", loader.html, "text/html; charset=utf-8", "utf-8", null);

        new Handler().postDelayed(new ReloadWebPageRunnable(this), 1000 * 60);
    }
}
