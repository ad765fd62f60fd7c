/*
 * Checks the scrolling RSS ticker against feeds from ServerRule. It covers titles joined into one
 * marquee, no re-render of an unchanged feed, a second fetch only from the ticker now shown, a
 * retry after an error, and the default background for a bad colour. Progress is measured by
 * answers(), a count of log lines the ticker writes per feed answer. Helpers record it, run the
 * looper, then wait for it to grow rather than for a fixed time. ticker and shown are reused by
 * MarqueeFontTest.
 */
package app.signage.display;

import static app.signage.display.BlockFragmentTest.idle;
import static app.signage.display.BlockFragmentTest.play;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import testsupport.ServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class RssTickerTest {
    @Rule public ServerRule server = new ServerRule();

    /**
     * ShadowLog keeps every line from the test so far, so callers compare this count with one
     * taken earlier.
     */
    public static long answers() {
        return ShadowLog.getLogsForTag("TAG_DEBUG_RSSFEED").stream().filter(l -> l.msg.startsWith("SUMMARY")).count()
                + ShadowLog.getLogsForTag("TAG_DEBUG_RSS").size();
    }

    /** Runs the main looper for the given seconds, then until the feed's answer (its titles or an error) is handled, and a second more. */
    public static void refetch(int seconds) throws Exception {
        // Taken before idling, so an answer handled during the idle still counts as new.
        final long n = answers();
        idle(seconds);
        ServerRule.waitFor(() -> answers() > n);
        idle(1);
    }

    /** An rssfeed_scrolling block on a feed of the server's media folder, after its first answer. */
    static WebView ticker(ServerRule server, String feed, String settings) throws Exception {
        // Taken before play, since the first answer may already be handled while the block starts.
        final long n = answers();
        // settings goes after the url, so a non-empty value begins with a comma, as in
        // ",'bgcolor':'0000ff'".
        WebView w = (WebView) play("rssfeed_scrolling", 5, "{'url':'" + server.server.getBaseUrl() + "/media/" + feed + "'" + settings + "}").getChildAt(0);
        ServerRule.waitFor(() -> answers() > n);
        idle(1);
        return w;
    }

    public static String shown(WebView w) {
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void titlesAreJoinedIntoAMarquee() throws Exception {
        WebView w = ticker(server, "feed.xml", ",'color':'00ff00','speed':'4','direction':'right','bgcolor':'0000ff'");
        // Titles are separated by two non-breaking spaces, a bullet and two more; the colour,
        // speed and direction come from the settings.
        assertTrue(shown(w), shown(w).contains("color: #00ff00; line-height: 180px;' behavior='scroll' direction='right' scrollamount='4'>"
                + "First sample headline&nbsp;&nbsp;•&nbsp;&nbsp;Second sample headline&nbsp;&nbsp;•&nbsp;&nbsp;Third sample headline</marquee>"));
        assertEquals(Color.BLUE, shadowOf(w).getBackgroundColor());
    }

    @Test
    public void anUnchangedFeedIsNotRenderedAgain() throws Exception {
        WebView w = ticker(server, "feed.xml", "");
        Object first = shadowOf(w).getLastLoadDataWithBaseURL();
        // 60 s on brings a second fetch, hence two calls; the same load object afterwards shows an
        // unchanged feed is not loaded again.
        refetch(60);
        assertEquals(2, server.server.calls("/media/feed.xml").size());
        assertSame(first, shadowOf(w).getLastLoadDataWithBaseURL());
        File feed = new File(server.data, "media/feed.xml");
        // The third title becomes "Fourth &amp; last" in the XML, and the HTML is expected to keep
        // the entity escaped.
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), "UTF-8").replace("Third sample headline", "Fourth &amp; last").getBytes("UTF-8"));
        refetch(60);
        assertTrue(shown(w), shown(w).contains("Second sample headline&nbsp;&nbsp;•&nbsp;&nbsp;Fourth &amp; last</marquee>"));
    }

    @Test
    public void aTickerShownAgainRendersTheFeedAndTheRemovedOneStopsPolling() throws Exception {
        final long n = answers();
        // Ticker 0 to 5 s, datetime 5 to 75 s, ticker again at 75 s; refetch(74) reaches the new
        // ticker's answer.
        ViewGroup block = play("rssfeed_scrolling", 5, "{'url':'" + server.server.getBaseUrl() + "/media/feed.xml'}", "datetime", 70, "{}");
        ServerRule.waitFor(() -> answers() > n);
        idle(1);
        WebView first = (WebView) block.getChildAt(0);
        refetch(74);
        assertNotSame(first, block.getChildAt(0));
        // Two calls in all, the first ticker's and the new one's, so the removed ticker made no
        // fetch at 60 s.
        assertEquals(2, server.server.calls("/media/feed.xml").size());
        assertNotNull(shadowOf((WebView) block.getChildAt(0)).getLastLoadDataWithBaseURL());
        assertTrue(shown((WebView) block.getChildAt(0)).contains(">First sample headline&nbsp;"));
    }

    @Test
    public void anErrorRetriesAfterTenSeconds() throws Exception {
        // news.xml does not exist yet, so the first fetch fails and nothing is loaded into the
        // view.
        WebView w = ticker(server, "news.xml", "");
        assertNull(shadowOf(w).getLastLoadDataWithBaseURL());
        Files.copy(new File(server.data, "media/feed.xml").toPath(), new File(server.data, "media/news.xml").toPath());
        // Idling 9 s and then waiting for the next answer expects the retry just after, at 10 s,
        // to find the file now copied.
        refetch(9);
        assertTrue(shown(w), shown(w).contains(">First sample headline&nbsp;"));
    }

    @Test
    public void anInvalidBgcolorKeepsTheDefault() throws Exception {
        // For the ticker an invalid colour leaves a red background, unlike the transparent default
        // in BlockFragmentTest.
        assertEquals(Color.RED, shadowOf(ticker(server, "feed.xml", ",'bgcolor':'zzzzzz'")).getBackgroundColor());
    }
}
