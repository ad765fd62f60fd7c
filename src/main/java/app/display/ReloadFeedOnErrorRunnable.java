/*
 * Posted ten seconds after a feed error, it calls loadRssFeed again with every setting the
 * callback kept, so the failed fetch is retried unchanged.
 */
package app.display;

class ReloadFeedOnErrorRunnable implements Runnable{
    final RssFeedCallback callback;

    ReloadFeedOnErrorRunnable(RssFeedCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        callback.timeline.loadRssFeed(callback.webView, callback.feedUrl,
                callback.textColor, callback.scrollAmount, callback.direction,
                callback.rawFontName, callback.rawFontStyle, callback.fontFile, callback.fontName, callback.fontStyle);
    }
}
