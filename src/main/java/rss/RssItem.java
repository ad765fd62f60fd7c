/*
 * Holder for one feed item's title, which may be null.
 */
package rss;

public class RssItem {
    private String title;

    public RssItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
