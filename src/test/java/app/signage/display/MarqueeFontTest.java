/*
 * Checks which font file each marquee form and the RSS ticker pick for a family and style. WebView
 * marquees and the ticker name the file in a url() in their HTML, and the default-speed TextView
 * marquee in its typeface's family name. page, ticker and typeface each start a block through
 * BlockFragmentTest.play or RssTickerTest.ticker with the font settings appended to the block's
 * JSON.
 */
package app.signage.display;

import static app.signage.display.BlockFragmentTest.idle;
import static app.signage.display.BlockFragmentTest.play;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.jalvavel.application.MyApplication;
import com.jalvavel.model.DownloadObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import java.io.File;

import testsupport.ServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MarqueeFontTest {
    /**
     * Serves the feed read by ticker and the font URL used in the last test.
     */
    @Rule public ServerRule server = new ServerRule();

    private static String page(String font) throws Exception {
        // The font text is appended after "'speed':'3'," as further JSON members, so it must start
        // with a key; the numeric speed gives a WebView.
        WebView w = (WebView) play("marquee", 5, "{'text':'x','speed':'3'," + font + "}").getChildAt(0);
        idle(1);
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    private String ticker(String font) throws Exception {
        return RssTickerTest.shown(RssTickerTest.ticker(server, "feed.xml", "," + font));
    }

    private static String typeface(String font) throws Exception {
        // Speed 'default' gives a TextView; ShadowTypeface records the asset path the typeface was
        // made from, read here as the family name.
        TextView t = (TextView) play("marquee", 5, "{'text':'x','speed':'default'," + font + "}").getChildAt(0);
        return ((ShadowTypeface) Shadow.extract(t.getTypeface())).getFontDescription().getFamilyName();
    }

    @Test
    public void fourFamiliesAreAlwaysRegular() throws Exception {
        // Bold is asked for, yet the Regular file is expected for itim, pattaya and sriracha.
        assertTrue(page("'font':'itim','style':'bold'").contains("url('fonts/Itim-Regular.ttf')"));
        assertTrue(ticker("'font':'pattaya','style':'bold'").contains("url('fonts/Pattaya-Regular.ttf')"));
        assertEquals("fonts/Sriracha-Regular.ttf", typeface("'font':'sriracha','style':'bold'"));
    }

    @Test
    public void otherFamiliesTakeTheirStyle() throws Exception {
        assertTrue(page("'font':'athiti','style':'bold'").contains("url('fonts/Athiti-Bold.ttf')"));
        assertTrue(ticker("'font':'athiti','style':'italic'").contains("url('fonts/Athiti-Italic.ttf')"));
        assertEquals("fonts/Athiti-Regular.ttf", typeface("'font':'athiti','style':'regular'"));
    }

    @Test
    public void anUploadedTickerFontIsReadFromTheDownloads() throws Exception {
        MyApplication app = MyApplication.getInstance();
        String file = server.server.getBaseUrl() + "/fonts/brand.ttf";
        // Maps the server URL to brand.ttf in the download cache, and an empty file makes it exist
        // on disk. The ticker's HTML is then expected to name the local path, not the URL.
        DownloadObject.addToCache(app, new DownloadObject("brand.ttf", file, DownloadObject.TYPE_IMAGE, "brand.ttf"));
        new File(app.getDownloadDirectory(), "brand.ttf").createNewFile();
        String html = ticker("'font':'0a1b2c3d-0000-4000-8000-000000000001','fontObject':{'file':'" + file + "'}");
        assertTrue(html, html.contains("url('" + app.getDownloadDirectory() + "/brand.ttf')"));
    }
}
