/*
 * Starts the next RSS fetch after an unchanged result by calling loadRssFeed with the settings
 * held by the scheduler's callback. A detached WebView makes that call return at once, which ends
 * the refreshes.
 */
package app.signage.display;

class RefreshTask implements Runnable {
    final RefreshScheduler scheduler;

    RefreshTask(RefreshScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.callback.fragment.loadRssFeed(
            scheduler.callback.webView,
            scheduler.callback.url,
            scheduler.callback.textColor,
            scheduler.callback.speed,
            scheduler.callback.direction,
            scheduler.callback.font,
            scheduler.callback.style,
            scheduler.callback.fontFile,
            scheduler.callback.fontName,
            scheduler.callback.fontStyle
        );
    }
}
