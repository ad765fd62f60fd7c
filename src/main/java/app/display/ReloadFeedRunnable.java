/*
 * Runs sixty seconds after an unchanged feed result and calls loadRssFeed with the settings held
 * by its task's callback, which starts the next poll.
 */
package app.display;

class ReloadFeedRunnable implements Runnable{
    final ReloadFeedTask task;

    ReloadFeedRunnable(ReloadFeedTask task){
        this.task = task;
    }

    @Override
    public void run() {
        RssFeedCallback callback = task.callback;
        callback.timeline.loadRssFeed(callback.webView, callback.feedUrl,
                callback.textColor, callback.scrollAmount, callback.direction,
                callback.rawFontName, callback.rawFontStyle, callback.fontFile, callback.fontName, callback.fontStyle);
    }
}
