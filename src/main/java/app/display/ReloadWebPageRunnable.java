/*
 * Posted a minute after new marquee HTML is loaded, it calls loadRssFeed with the callback reached
 * through its task's loader, which starts the next poll of the feed.
 */
package app.display;

class ReloadWebPageRunnable implements Runnable{
    final ReloadWebPageTask task;

    ReloadWebPageRunnable(ReloadWebPageTask task){
        this.task = task;
    }
    @Override
    public void run() {
        RssFeedCallback callback = task.loader.callback;
        callback.timeline.loadRssFeed(callback.webView, callback.feedUrl,
                callback.textColor, callback.scrollAmount, callback.direction,
                callback.rawFontName, callback.rawFontStyle, callback.fontFile,
                callback.fontName, callback.fontStyle);
    }
}
