/*
 * Carries a rendered marquee page onto the UI thread and schedules PageReloader one second later,
 * using a Handler created on that thread.
 */
package app.signage.display;

import android.os.Handler;

class PageLoader implements Runnable {
    final RssFeedCallback callback;
    final String html;

    PageLoader(RssFeedCallback callback, String html) {
        this.callback = callback;
        this.html = html;
    }

    @Override
    public void run() {
        new Handler().postDelayed(new PageReloader(this), 1000);
    }
}
