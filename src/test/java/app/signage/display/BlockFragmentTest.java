/*
 * Starts USBPlayerActivity on one-block campaigns and checks the view each timeline feature puts
 * into the block fragment: image, video, slideshow, clock, both marquee forms, web page, YouTube,
 * mixed playlist. It also covers timeline cycling, invalid colours, retry ending and WebView
 * teardown. Helpers store a USB folder path in the app's preferences and write tiny PNGs there.
 * They build the campaign JSON from feature/duration/jsondata triples and return the root view of
 * the fragment tagged with the block id. Shadow media players record each data source they open,
 * and the main looper's clock is advanced by hand to move between timelines. The static helpers
 * are reused by MarqueeFontTest and RssTickerTest.
 */
package app.signage.display;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import app.display.AnimatedIconView;
import app.display.FontMarqueeTextView;
import app.display.ModuleWebView;
import com.jalvavel.activity.USBPlayerActivity;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Campaign;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.android.youtube.player.YouTubePlayerView;
import slider.SliderLayout;
import testsupport.ServerRule;

/**
 * 1280x720 dp at mdpi is 1280x720 px, so the block's 50% by 25% is 640x180 px, matching the 180px
 * line-height in the marquee assertions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BlockFragmentTest {

    /**
     * Called by every helper that needs the folder; mkdirs on an existing directory just returns
     * false, so repeated calls are harmless.
     */
    static File usb() {
        MyApplication app = MyApplication.getInstance();
        File usb = new File(app.getFilesDir(), "usb");
        usb.mkdirs();
        // commit writes synchronously, so the preference is stored before the activity that reads
        // it is built.
        app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit().putString("usb_folder", usb.getPath()).commit();
        return usb;
    }

    static void png(String name, int color) throws Exception {
        // A 4x2 bitmap in a single colour, so pixel (0,0) alone tells which file is on screen.
        Bitmap b = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream o = new FileOutputStream(new File(usb(), name))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** USBPlayerActivity plays a one-block (640x180 px) campaign of these timelines: feature, duration, jsondata, ... */
    static ViewGroup play(Object... t) throws Exception {
        // Arguments go in threes; play("youtube", 2, "{'videoid':'one'}", "image", 3, "{}") builds
        // two timeline objects joined by a comma. An incomplete triple makes t[i + 1] or t[i + 2]
        // throw. org.json accepts the single quotes.
        String timelines = "";
        for (int i = 0; i < t.length; i += 3) {
            timelines += (i > 0 ? "," : "") + "{'feature_name':'" + t[i] + "','duration':" + t[i + 1] + ",'jsondata':" + t[i + 2] + "}";
        }
        usb();
        // play can run several times in one test; each call clears the current campaign and sets a
        // new next campaign whose single block has id 7.
        MyApplication.getInstance().setCurrentCampaign(null);
        MyApplication.getInstance().setNextCampaign(Campaign.convertToObject(new JSONObject("{'id':1,'orientation':1,'layouts':[{'id':1,"
                + "'blocks':[{'id':7,'x':0,'y':0,'width':50,'height':25,'timelines':[" + timelines + "]}]}]}")));
        USBPlayerActivity a = Robolectric.buildActivity(USBPlayerActivity.class).setup().get();
        // Runs the posted main-looper work so the fragment's view exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is found by the tag "7", the block's id; callers take child 0 as the
        // current timeline's view.
        return (ViewGroup) a.getFragmentManager().findFragmentByTag("7").getView();
    }

    /**
     * Advances the looper clock, running every task due within it, such as a timeline switch after
     * its duration.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static int bg(View v) {
        // The cast throws if the background is not a plain ColorDrawable, so a call also checks
        // the kind of background.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static int pixel(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Depth-first walk adding the top-left pixel of every ImageView that shows a bitmap, so the
     * set fills as slides load.
     */
    private static void images(View v, Set<Integer> colors) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) colors.add(pixel((ImageView) v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) images(((ViewGroup) v).getChildAt(i), colors);
    }

    /** Records what the media players are given to play. */
    private static List<String> played() throws Exception {
        // Files.copy fails if clip.mp4 is already in the folder, so this runs at most once per
        // test.
        Files.copy(Paths.get("stubs/data/media/clip.mp4"), new File(usb(), "clip.mp4").toPath());
        final List<String> played = new ArrayList<>();
        // The provider answers for every data source with no registered info; recording its string
        // keeps the order of files opened, and the 1000 ms info lets preparation go ahead.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds.toString());
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        return played;
    }

    /** The system hands the view's TextureView its surface. */
    private static void surface(ViewGroup v) {
        ((TextureView) v.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 180);
    }

    /**
     * Produces the same string form the provider records, so assertions compare like with like.
     */
    private static String src(String name) {
        return DataSource.toDataSource(new File(usb(), name).getPath()).toString();
    }

    @Test
    public void image() throws Exception {
        png("a.png", Color.RED);
        // The red PNG and bgcolor 00ff00 are expected back as Color.RED pixels and a Color.GREEN
        // background.
        AnimatedIconView v = (AnimatedIconView) play("image", 5, "{'src':'a.png','scaletype':'centercrop','bgcolor':'00ff00','animation':'rotate'}").getChildAt(0);
        assertEquals(Color.RED, pixel(v));
        assertEquals(ImageView.ScaleType.CENTER_CROP, v.getScaleType());
        assertEquals(Color.GREEN, bg(v));
        assertNotNull(v.getAnimation());
    }

    @Test
    public void video() throws Exception {
        List<String> played = played();
        ViewGroup v = (ViewGroup) play("video", 5, "{'src':'clip.mp4','bgcolor':'0000ff'}").getChildAt(0);
        // played.get(0) below depends on the surface being supplied here first.
        surface(v);
        assertEquals(src("clip.mp4"), played.get(0));
        assertEquals(Color.BLUE, bg(v));
    }

    @Test
    public void slideshow() throws Exception {
        png("a.png", Color.RED);
        png("b.png", Color.BLUE);
        SliderLayout s = (SliderLayout) play("slideshow", 5, "{'slideshow':[{'src':'a.png'},{'src':'b.png'}],'bgcolor':'00ff00'}").getChildAt(0);
        assertEquals(Color.GREEN, bg(s));
        final Set<Integer> shown = new HashSet<>();
        // Each check dispatches a pre-draw and re-collects pixels; the condition holds once both
        // slide colours have been seen.
        ServerRule.waitFor(() -> {
            s.getViewTreeObserver().dispatchOnPreDraw(); // the draw pass the slider's image loader waits for
            images(s, shown);
            return shown.size() == 2;
        });
        assertTrue(shown.contains(Color.RED) && shown.contains(Color.BLUE));
    }

    @Test
    public void videoProgram() throws Exception {
        List<String> played = played();
        // Only clip.mp4 is copied; the assertion looks only at the first file opened.
        ViewGroup v = (ViewGroup) play("video_program", 5, "{'videoprogram':['clip.mp4','two.mp4'],'bgcolor':'0000ff'}").getChildAt(0);
        surface(v);
        assertEquals(src("clip.mp4"), played.get(0));
        assertEquals(Color.BLUE, bg(v));
    }

    @Test
    public void datetime() throws Exception {
        TextClock c = (TextClock) play("datetime", 5, "{'format':'H:i','color':'00ff00','transparent':'transparent'}").getChildAt(0);
        // The 'H:i' format is expected to give a two-digit hour and minute such as 09:05; the
        // message shows the actual text on failure.
        assertTrue(c.getText().toString(), c.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(Color.GREEN, c.getCurrentTextColor());
        assertEquals(Color.TRANSPARENT, bg(c));
    }

    @Test
    public void marqueeDefaultSpeed() throws Exception {
        // %20 in the text is decoded to a space; with speed 'default' the marquee is a TextView,
        // which scrolls only while selected, hence the isSelected check.
        FontMarqueeTextView t = (FontMarqueeTextView) play("marquee", 5, "{'text':'Hello%20world','speed':'default','color':'ffff00','bgcolor':'0000ff'}").getChildAt(0);
        assertEquals("Hello world", t.getText().toString());
        assertEquals(Color.YELLOW, t.getCurrentTextColor());
        assertEquals(Color.BLUE, bg(t));
        assertTrue(t.isSelected());
    }

    @Test
    public void marqueeScrolling() throws Exception {
        // A numeric speed gives a WebView marquee instead; idle(1) lets its page be loaded before
        // the last loaded data is read.
        WebView w = (WebView) play("marquee", 5, "{'text':'Hello%20world','speed':'3','direction':'right','color':'ffff00','bgcolor':'0000ff'}").getChildAt(0);
        idle(1);
        String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("color: #ffff00; line-height: 180px;' behavior='scroll' direction='right' scrollamount='3'>Hello world</marquee>"));
        assertEquals(Color.BLUE, shadowOf(w).getBackgroundColor());
    }

    @Test
    public void webUrl() throws Exception {
        WebView w = (WebView) play("web_url", 5, "{'url':'file:///android_asset/menu.html','bgcolor':'0000ff'}").getChildAt(0);
        assertEquals("file:///android_asset/menu.html", shadowOf(w).getLastLoadedUrl());
        assertEquals(Color.BLUE, shadowOf(w).getBackgroundColor());
    }

    @Test
    public void youtube() throws Exception {
        YouTubePlayerView v = (YouTubePlayerView) play("youtube", 5, "{'videoid':'abc123','bgcolor':'0000ff'}").getChildAt(0);
        assertEquals("abc123", ((TextView) v.getChildAt(0)).getText().toString());
        assertEquals(Color.BLUE, bg(v));
    }

    @Test
    public void youtubePlaylist() throws Exception {
        YouTubePlayerView v = (YouTubePlayerView) play("youtube_playlist", 5, "{'playlistid':'PL42'}").getChildAt(0);
        assertEquals("PL42", ((TextView) v.getChildAt(0)).getText().toString());
    }

    @Test
    public void mixedPlaylist() throws Exception {
        List<String> played = played();
        png("a.png", Color.RED);
        ViewGroup m = (ViewGroup) play("mixed_playlist", 5, "{'items':[{'type':'image','src':'a.png','config':{'slideshow_duration':2}},"
                + "{'type':'video','src':'clip.mp4'}],'bgcolor':'0000ff'}").getChildAt(0);
        ImageView shown = (ImageView) m.getChildAt(m.getChildCount() - 1);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(Color.RED, pixel(shown));
        assertEquals(Color.BLUE, bg(m));
        idle(2);
        assertEquals(src("clip.mp4"), played.get(0));
    }

    @Test
    public void timelinesCycleByDuration() throws Exception {
        // Youtube shows for 2 s, then the image for 3 s, then youtube again at 5 s; a child count
        // of 1 shows the old view is replaced, not stacked.
        ViewGroup c = play("youtube", 2, "{'videoid':'one'}", "image", 3, "{}");
        assertTrue(c.getChildAt(0) instanceof YouTubePlayerView);
        idle(2);
        assertTrue(c.getChildAt(0) instanceof AnimatedIconView);
        assertEquals(1, c.getChildCount());
        idle(3);
        assertTrue(c.getChildAt(0) instanceof YouTubePlayerView);
    }

    @Test
    public void anInvalidBgcolorKeepsTheDefault() throws Exception {
        png("a.png", Color.RED);
        // 'zzzzzz' is not a hex colour; the mixed playlist keeps a transparent background and the
        // youtube and web_url views are still built.
        ViewGroup m = (ViewGroup) play("mixed_playlist", 5, "{'items':[{'type':'image','src':'a.png'}],'bgcolor':'zzzzzz'}").getChildAt(0);
        assertEquals(Color.TRANSPARENT, bg(m));
        YouTubePlayerView v = (YouTubePlayerView) play("youtube", 5, "{'videoid':'abc123','bgcolor':'zzzzzz'}").getChildAt(0);
        assertEquals("abc123", ((TextView) v.getChildAt(0)).getText().toString());
        assertTrue(play("web_url", 5, "{'url':'http://127.0.0.1/','bgcolor':'zzzzzz'}").getChildAt(0) instanceof ModuleWebView);
    }

    @Test
    public void aYoutubeRetryStopsWithItsTimeline() throws Exception {
        // An empty video id; 30 s covers the 2 s youtube timeline and part of the 60 s image. A
        // single NOT_PLAYABLE log means no retry ran after the timeline ended.
        play("youtube", 2, "{'videoid':''}", "image", 60, "{}");
        idle(30);
        assertEquals(1, ShadowLog.getLogsForTag("TAG_DEBUG").stream().filter(l -> l.msg.equals("NOT_PLAYABLE")).count());
        // ShadowLog keeps earlier lines, so this part checks the view instead: 12 s in, the second
        // youtube timeline still shows "two".
        ViewGroup c = play("youtube", 2, "{'videoid':''}", "youtube", 60, "{'videoid':'two'}");
        idle(12);
        assertEquals("two", ((TextView) ((YouTubePlayerView) c.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aMarqueeWebViewIsDestroyedWhenItsTimelineGoes() throws Exception {
        // After the marquee's 2 s the image replaces it, and its WebView must have been destroyed.
        ViewGroup c = play("marquee", 2, "{'text':'Hello','speed':'3'}", "image", 5, "{}");
        WebView w = (WebView) c.getChildAt(0);
        idle(2);
        assertTrue(shadowOf(w).wasDestroyCalled());
    }
}
