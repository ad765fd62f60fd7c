/*
 * Handles only item titles. The parse loop tracks whether it is inside an item and the last title
 * seen there, and adds one RssItem at each closing item tag. Every fetch call starts its own
 * thread and connection; nothing is cached or cancelled. The listener field is read only when a
 * result is posted back, so it must be set by then.
 */
package rss;

import android.os.Handler;
import android.os.Looper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an RSS feed on a new thread and reports its item titles, in feed order, to the listener
 * on the main thread. Any failure is reported through onError instead.
 */
public class RssFeedFetcher {
    /**
     * Read on the main thread when a result is posted; a null listener at that point throws.
     */
    private RssFeedListener listener;

    public void setListener(RssFeedListener listener) {
        this.listener = listener;
    }

    public void fetch(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<RssItem> items = new ArrayList<>();
                Handler main = new Handler(Looper.getMainLooper());
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    try {
                        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                        // A null encoding lets the parser detect it from the XML declaration.
                        parser.setInput(in, null);
                        boolean inItem = false;
                        String title = null;
                        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                            // Resetting the title here means an item without a title element gets
                            // a null title.
                            if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                                inItem = true;
                                title = null;
                            } else if (event == XmlPullParser.START_TAG && inItem && parser.getName().equals("title")) {
                                // nextText reads the element's text and leaves the parser on the
                                // closing title tag.
                                title = parser.nextText();
                            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                                items.add(new RssItem(title));
                                inItem = false;
                            }
                        }
                    } finally {
                        // Closed in finally so that a parse error does not leave the stream and
                        // connection open.
                        in.close();
                        connection.disconnect();
                    }
                } catch (final Exception e) {
                    // Any exception, from connecting, an HTTP error status or parsing, is reported
                    // here, and no partial list is delivered.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                    return;
                }
                // Reached only on success; an empty list means the feed had no item elements.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFeedLoaded(items);
                    }
                });
            }
        }).start();
    }
}
