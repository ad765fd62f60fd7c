/*
 * Loads the built HTML into the RSS WebView with the asset base URL, so relative font paths
 * resolve, then schedules PageRefreshTask sixty seconds later.
 */
package app.signage.display;

import android.os.Handler;

class PageReloader implements Runnable {
    final PageLoader loader;

    PageReloader(PageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.callback.webView.loadDataWithBaseURL(
            "file:///android_asset/",
            loader.html,
            "text/html; charset=utf-8",
            "utf-8",
            null
        );

        new Handler().postDelayed(new PageRefreshTask(this), 60000);
    }
}
