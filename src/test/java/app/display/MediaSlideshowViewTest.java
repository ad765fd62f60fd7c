/*
 * Robolectric tests that drive a MediaSlideshowView by advancing the main looper in exact
 * millisecond steps and then checking which child sits on top. A shadow media player provider
 * records every data source that is opened and reports each one as 4000 ms long, so the video
 * timing is deterministic. Helpers read the top child and the first pixel of a shown image. The
 * tests cover the order and timing of image, video run and website items, pausing while a website
 * shows, and how the web pages' permission prompts are answered.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvavel.application.MyApplication;
import com.jalvavel.model.MixedMedia;
import com.jalvavel.model.MixedMediaImage;
import com.jalvavel.model.MixedMediaVideo;
import com.jalvavel.model.MixedMediaWebsite;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import display.VideoProgramView;

@RunWith(RobolectricTestRunner.class)
public class MediaSlideshowViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Advances the main looper's clock by ms and runs every task due within that span, so delayed
     * callbacks posted by the view fire at their exact times.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The most recently added child has the last index; with no children this would call
     * getChildAt(-1).
     */
    private static View top(MediaSlideshowView v) {
        return v.getChildAt(v.getChildCount() - 1);
    }

    /**
     * Fails unless the top child is a visible ImageView whose drawable is a BitmapDrawable. The
     * source images are filled with one colour, so pixel (0, 0) stands for the whole image.
     */
    private static int shownColor(MediaSlideshowView v) {
        ImageView image = (ImageView) top(v);
        assertEquals(View.VISIBLE, image.getVisibility());
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void imagesVideoRunsAndWebsitesFollowEachOtherWithTheirTimes() throws Exception {
        File png = tmp.newFile("red.png");
        // A 4x4 bitmap filled with red and written out as a PNG gives the image item a real file
        // to decode.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) { red.compress(Bitmap.CompressFormat.PNG, 100, out); }
        List<String> clips = new ArrayList<>();
        for (String n : new String[]{"a.mp4", "b.mp4"}) {
            File f = new File(tmp.getRoot(), n);
            // Both clips are copies of the same stub under different names, so the recorded data
            // sources still tell them apart.
            Files.copy(new File("stubs/data/media/clip.mp4").toPath(), f.toPath());
            clips.add(f.getPath());
        }
        final List<DataSource> played = new ArrayList<>();
        // The provider runs for each source the shadow player opens; the reported 4000 ms is what
        // moves the video run on to its next clip.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(4000, 0); });

        MixedMediaImage image = new MixedMediaImage();
        image.setType(MixedMedia.TYPE_IMAGE);
        image.setSource(png.getPath());
        image.setImage_slide_time(3);
        MixedMediaVideo run = new MixedMediaVideo();
        run.setType(MixedMedia.TYPE_VIDEO);
        run.setSources(clips);
        MixedMediaWebsite site = new MixedMediaWebsite();
        site.setType(MixedMedia.TYPE_WEBSITE);
        site.setSource("http://127.0.0.1/page.html");
        site.setWebsite_time(6);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        MediaSlideshowView view = new MediaSlideshowView(activity, Color.BLACK, 320, 240, Arrays.<MixedMedia>asList(image, run, site), true, "fit");
        root.addView(view);

        assertEquals(Color.RED, shownColor(view));
        // The image slide time of 3 s is 3000 ms: after 2999 ms the image is still shown, and
        // after 1 more ms the video view replaces it.
        idle(2999);
        assertEquals(Color.RED, shownColor(view));
        idle(1);
        assertTrue(top(view) instanceof VideoProgramView);
        assertEquals(View.VISIBLE, top(view).getVisibility());
        // At the switch only the first clip has been opened.
        assertEquals(Arrays.asList(DataSource.toDataSource(clips.get(0))), played);
        // When the first clip's 4000 ms end, the second clip is opened; after another 4000 ms
        // (11000 ms in total) the run is done and the website follows.
        idle(4000);
        assertEquals(Arrays.asList(DataSource.toDataSource(clips.get(0)), DataSource.toDataSource(clips.get(1))), played);
        assertTrue(top(view) instanceof VideoProgramView);
        idle(4000);
        View web = top(view);
        assertTrue(web instanceof ModuleWebView);
        assertEquals("http://127.0.0.1/page.html", shadowOf((ModuleWebView) web).getLastLoadedUrl());
        // The website time of 6 s is 6000 ms: at 5999 ms the same web view is on top, and at 6000
        // ms it is removed and the slideshow wraps back to the image.
        idle(5999);
        assertSame(web, top(view));
        idle(1);
        assertEquals(-1, view.indexOfChild(web));
        assertEquals(Color.RED, shownColor(view));
    }

    /**
     * Builds a slideshow whose only item is a website and never attaches it to a window; the web
     * view is already its top child when the constructor returns.
     */
    private static MediaSlideshowView websiteShow(int seconds) {
        MixedMediaWebsite site = new MixedMediaWebsite();
        site.setType(MixedMedia.TYPE_WEBSITE);
        site.setSource("http://127.0.0.1/page.html");
        site.setWebsite_time(seconds);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new MediaSlideshowView(activity, Color.BLACK, 320, 240, Arrays.<MixedMedia>asList(site), true, "fit");
    }

    @Test
    public void pauseWhileAWebsiteShowsHoldsTheSlideshow() {
        MediaSlideshowView view = websiteShow(2);
        View web = top(view);
        // After pause clears MyApplication.webViewModuleOnScreen, idling past the 2000 ms website
        // time still leaves the same web view on top.
        view.pause();
        assertFalse(MyApplication.webViewModuleOnScreen);
        idle(3000);
        assertSame(web, top(view));
    }

    @Test
    public void webPagesAreDeniedLocationCameraAndMicrophone() {
        // Reads the chrome client that the view installed on its ModuleWebView, so the prompts
        // below go through the view's own handlers.
        WebChromeClient chrome = shadowOf((ModuleWebView) top(websiteShow(6))).getWebChromeClient();
        final List<String> answers = new ArrayList<>();
        // The callback records the allow flag it receives, so "location false" means the prompt
        // was refused.
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1/", (origin, allow, retain) -> answers.add("location " + allow));
        // A request for camera and microphone capture whose grant and deny calls each record their
        // outcome.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add("granted"); }
            @Override public void deny() { answers.add("denied"); }
        });
        // Runs any answer that was posted rather than given inline before the answers are
        // compared.
        idle(0);
        assertEquals(Arrays.asList("location false", "denied"), answers);
    }
}
