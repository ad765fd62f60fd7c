/*
 * Retries an RSS fetch after a failure by calling loadRssFeed again with every setting saved in
 * the callback. loadRssFeed ends the loop once the WebView has been detached.
 */
package app.signage.display;

class ErrorRetryTask implements Runnable {
    final RssFeedCallback callback;

    ErrorRetryTask(RssFeedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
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
