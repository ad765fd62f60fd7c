/*
 * Callback pair for RssFeedFetcher; exactly one method runs per fetch, on the main thread.
 */
package rss;

import java.util.List;

public interface RssFeedListener {
    void onFeedLoaded(List<RssItem> items);

    void onError(Exception e);
}
