/*
 * Starts the next RSS fetch a minute after a new page was shown. It reaches the original
 * callback's settings through the reloader and loader chain, and a detached WebView ends the loop
 * inside loadRssFeed.
 */
package app.signage.display;

class PageRefreshTask implements Runnable {
    final PageReloader reloader;

    PageRefreshTask(PageReloader reloader) {
        this.reloader = reloader;
    }

    @Override
    public void run() {
        RssFeedCallback callback = reloader.loader.callback;
        callback.fragment.loadRssFeed(
            callback.webView,
            callback.url,
            callback.textColor,
            callback.speed,
            callback.direction,
            callback.font,
            callback.style,
            callback.fontFile,
            callback.fontName,
            callback.fontStyle
        );
    }
}
