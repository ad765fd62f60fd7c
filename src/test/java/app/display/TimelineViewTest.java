package app.display;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleRegistry;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Block;
import com.jalvavel.model.Campaign;
import com.jalvavel.model.DownloadObject;
import com.jalvavel.model.Player;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.signage.display.RssTickerTest;
import display.VideoProgramView;
import testsupport.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class TimelineViewTest {
    /**
     * Provides server.server, with getBaseUrl, await and calls, and server.data, the folder the
     * server serves files from.
     */
    @Rule public ServerRule server = new ServerRule();
    @Rule public TemporaryFolder usb = new TemporaryFolder();
    private MyApplication app;
    private AppCompatActivity activity;
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() {
        app = MyApplication.getInstance();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Campaign campaign = new Campaign();
        campaign.setOrientation(Campaign.ORIENTATION_LANDSCAPE);
        app.setCurrentCampaign(campaign);
        // The same campaign serves as both current and next.
        app.setNextCampaign(campaign);
        // Every source a shadow media player opens is recorded and reported as 4000 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(4000, 0); });
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ViewGroup show(boolean usbMode, String timelines) throws Exception {
        // The view is attached and the looper idled once, so the first timeline has been built;
        // the returned container's child 0 is the current timeline's view.
        TimelineView view = new TimelineView(activity, Block.convertToObject(new JSONObject("{timelines:" + timelines + "}")), 320, 240, 0, 0, usbMode);
        activity.setContentView(view);
        idle(0);
        return view.findViewById(R.id.rootView);
    }

    private TimelineView timeline(String timelines) throws Exception {
        // Builds a timeline that is not attached and not in USB mode, for calls that need no
        // layout.
        return new TimelineView(activity, Block.convertToObject(new JSONObject("{timelines:" + timelines + "}")), 320, 240, 0, 0, false);
    }

    /** Caches stubs/data/media/name as downloaded from http://cdn/name, the way the download service does. */
    private String cached(String name) throws Exception {
        File file = new File(app.getDownloadDirectory(), "dl-" + name);
        Files.copy(new File("stubs/data/media/" + name).toPath(), file.toPath());
        DownloadObject.addToCache(app, new DownloadObject(name, "http://cdn/" + name, DownloadObject.TYPE_IMAGE, file.getName()));
        return file.getPath();
    }

    private static int color(String name) {
        // Expected colours are read from the stub files themselves, so the tests do not depend on
        // what those files contain.
        return BitmapFactory.decodeFile("stubs/data/media/" + name).getPixel(0, 0);
    }

    /** Robolectric gives a TextureView no surface; hand one over as the platform would. */
    private static void surface(View root) {
        // Uses the first TextureView found depth-first and fails with a NullPointerException if
        // there is none or it has no listener.
        find(root, TextureView.class).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 320, 240);
    }

    private static int pixel(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static <T> T find(View v, Class<T> type) {
        // A depth-first, pre-order search that can return v itself, or null when nothing in the
        // tree matches.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void imageComesFromTheCacheOrFromTheUsbFolder() throws Exception {
        cached("red.png");
        // The src URL resolves to the cached red file, and scaletype 'centercrop' becomes
        // CENTER_CROP.
        View image = show(false, "[{feature_name:'image',duration:5,jsondata:{src:'http://cdn/red.png',scaletype:'centercrop'}}]").getChildAt(0);
        assertEquals(color("red.png"), pixel(image));
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) image).getScaleType());

        Files.copy(new File("stubs/data/media/blue.png").toPath(), new File(usb.getRoot(), "blue.png").toPath());
        // commit writes usb_folder synchronously, so the next view sees it; in USB mode src
        // 'blue.png' is a file name inside that folder.
        app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit().putString("usb_folder", usb.getRoot().getPath()).commit();
        assertEquals(color("blue.png"), pixel(show(true, "[{feature_name:'image',duration:5,jsondata:{src:'blue.png'}}]").getChildAt(0)));
    }

    @Test
    public void videosPlayTheCachedFileOrTheStream() throws Exception {
        String clip = cached("clip.mp4");
        ViewGroup root = show(false, "[{feature_name:'video',duration:5,jsondata:{src:'http://cdn/clip.mp4',crop:'stretch'}}]");
        // A cached video plays through a VideoView as a file Uri pointing at the cached copy.
        assertEquals(Uri.fromFile(new File(clip)).toString(), shadowOf(find(root, VideoView.class)).getVideoURIString());

        root = show(false, "[{feature_name:'video_streaming',duration:5,jsondata:{url:'http://127.0.0.1:9/live.mp4'}}]");
        // The player opens its source only once a surface is given. The recorded order, the stream
        // URL followed by the clip's cached path, shows that the program's URL was resolved to the
        // local file.
        surface(root);
        surface(show(false, "[{feature_name:'video_program',duration:5,jsondata:{videoprogram:['http://cdn/clip.mp4']}}]"));
        assertEquals(Arrays.asList(DataSource.toDataSource("http://127.0.0.1:9/live.mp4"), DataSource.toDataSource(clip)), played);
    }

    @Test
    public void videoTimelinesWithoutTheirSourcesShowNoVideo() throws Exception {
        // A video without src leaves the container empty, while video_program and mixed_playlist
        // without their lists still create their views.
        assertEquals(0, show(false, "[{feature_name:'video',duration:5,jsondata:{crop:'stretch'}}]").getChildCount());
        assertTrue(show(false, "[{feature_name:'video_program',duration:5,jsondata:{crop:'fit'}}]").getChildAt(0) instanceof VideoProgramView);
        assertTrue(show(false, "[{feature_name:'mixed_playlist',duration:5,jsondata:{crop:'fit'}}]").getChildAt(0) instanceof MediaSlideshowView);
    }

    @Test
    public void aVideoScreenshotIsNullWhenThePlayerBuiltGivesNoFrame() throws Exception {
        cached("clip.mp4");
        String video = "[{feature_name:'video',duration:5,jsondata:{src:'http://cdn/clip.mp4'}}]";
        assertNull(timeline(video).getBitmapScreenshotForVideoFeature()); // landscape, stretch: VideoPlayerLayout
        // Changing Build.MODEL makes the timeline pick a different player; each timeline is built
        // unattached, so it has rendered no frame.
        ShadowBuild.setModel("NEO-X8H-PLUS");
        assertNull(timeline("[{feature_name:'video_streaming',duration:5,jsondata:{url:'http://127.0.0.1:9/live.mp4'}}]").getBitmapScreenshotForVideoFeature());
        ShadowBuild.setModel("tx6"); // VideoPlaylistView
        assertNull(timeline(video).getBitmapScreenshotForVideoFeature());
        assertNull(timeline("[{feature_name:'video_program',duration:5,jsondata:{videoprogram:['http://cdn/clip.mp4']}}]").getBitmapScreenshotForVideoFeature());
    }

    @Test
    public void timelinesCycleByDurationThroughClockAndMarquees() throws Exception {
        // Durations of 2, 3 and 4 s put the clock at 0 to 2000 ms, the first marquee at 2000 to
        // 5000 ms and the web marquee at 5000 to 9000 ms, after which the clock returns.
        ViewGroup root = show(false, "[{feature_name:'datetime',duration:2,jsondata:{format:'H:i',color:'ff0000'}},"
                + "{feature_name:'marquee',duration:3,jsondata:{text:'Hello%20world',speed:'default'}},"
                + "{feature_name:'marquee',duration:4,jsondata:{text:'Big%20news',speed:'8',font:'itim',style:'bold'}}]");
        TextClock clock = (TextClock) root.getChildAt(0);
        // Format 'H:i' becomes "HH:mm", and colour 'ff0000' becomes Color.RED.
        assertEquals("HH:mm", clock.getFormat24Hour().toString());
        assertEquals(Color.RED, clock.getCurrentTextColor());
        idle(1900);
        assertSame(clock, root.getChildAt(0));
        idle(100);
        // The marquee text is URL-decoded, so %20 becomes a space.
        assertEquals("Hello world", ((TextView) root.getChildAt(0)).getText().toString());
        idle(3000);
        WebView web = (WebView) root.getChildAt(0);
        // The HTML is read a second after the web view appears, once its load has run on the
        // looper.
        idle(1000);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Speed '8' becomes scrollamount='8', and font 'itim' makes the page load the Itim font
        // file.
        assertTrue(html, html.contains("fonts/Itim-Regular.ttf") && html.contains("scrollamount='8'>Big news</marquee>"));
        idle(3000);
        assertTrue(root.getChildAt(0) instanceof TextClock);
    }

    @Test
    public void webPageAndYoutubeLoadTheirSources() throws Exception {
        Player player = new Player();
        player.setDeviceId("device-1");
        app.setPlayer(player);
        String page = server.server.getBaseUrl() + "/media/page.html";
        // device_id_qs:1 adds a device_id query parameter set to the player's device id.
        ViewGroup root = show(false, "[{feature_name:'web_url',duration:5,jsondata:{url:'" + page + "',device_id_qs:1}}]");
        assertEquals(page + "?device_id=device-1", shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());

        // No IFrame script runs under Robolectric: report the network and make the page's bridge calls here.
        root = show(false, "[{feature_name:'youtube',duration:5,jsondata:{videoid:'abc'}}]");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Every registered network callback is told that a fake network is available.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
        idle(0);
        ShadowWebView web = shadowOf(find(root, WebView.class));
        // The object registered under "YouTubePlayerBridge" receives the calls the page's script
        // would make; ready leads to loadVideo with the id at 0.0, and ENDED leads to seekTo(0.0).
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) web.getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        idle(0);
        assertEquals("javascript:loadVideo('abc',0.0)", web.getLastLoadedUrl());
        bridge.sendStateChange("ENDED");
        idle(0);
        assertEquals("javascript:seekTo(0.0)", web.getLastLoadedUrl());

        // The playlist's ids come from www.googleapis.com, so its player is only checked to be there.
        assertTrue(show(false, "[{feature_name:'youtube_playlist',duration:5,jsondata:{playlistid:'PL1'}}]").getChildAt(0) instanceof YouTubePlayerView);
    }

    @Test
    public void aYoutubeTimelineShownAgainLeavesNoPlayerBehind() throws Exception {
        LifecycleRegistry lifecycle = (LifecycleRegistry) activity.getLifecycle();
        // Records the observer count first, so the check below needs the count to return to that
        // starting value.
        int observers = lifecycle.getObserverCount();
        WebView web = find(show(false, "[{feature_name:'youtube',duration:1,jsondata:{videoid:'abc'}},{feature_name:'datetime',duration:1,jsondata:{}}]"), WebView.class);
        // At 1 s each, the container shows youtube from 0 to 1000 ms, the clock until 2000 ms,
        // youtube again until 3000 ms and then the clock; the first web view must have been
        // destroyed.
        idle(3500); // youtube, clock, youtube, clock
        assertEquals(observers, lifecycle.getObserverCount());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void livestreamFetchesItsHlsPlaylistOrOpensRtsp() throws Exception {
        // A minimal HLS playlist is placed where the server serves it; await waits up to 5000 ms
        // for that request.
        Files.write(new File(server.data, "live.m3u8").toPath(), "#EXTM3U\n".getBytes());
        ViewGroup root = show(false, "[{feature_name:'livestream',duration:5,jsondata:{url:'" + server.server.getBaseUrl() + "/live.m3u8'}}]");
        assertTrue(root.getChildAt(0) instanceof PlayerView);
        assertNotNull(server.server.await("/live.m3u8", 5000));

        // A loopback socket on a free port with a backlog of 1 stands in for the RTSP server;
        // accept gives up after 5000 ms by throwing.
        try (ServerSocket rtsp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            rtsp.setSoTimeout(5000);
            show(false, "[{feature_name:'livestream',duration:5,jsondata:{url:'rtsp://127.0.0.1:" + rtsp.getLocalPort() + "/live'}}]");
            try (Socket s = rtsp.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                // The first request line must be an OPTIONS request for the exact livestream URL.
                assertTrue(line, line.startsWith("OPTIONS rtsp://127.0.0.1:" + rtsp.getLocalPort() + "/live RTSP/1.0"));
            }
        }
    }

    @Test
    public void slideshowAndMixedPlaylistTakeCachedFiles() throws Exception {
        cached("green.png");
        cached("red.png");
        String clip = cached("clip.mp4");
        SliderLayout slider = (SliderLayout) show(false, "[{feature_name:'slideshow',duration:9,jsondata:{duration:3,scaletype:'centercrop',"
                + "slideshow:[{name:'Green',src:'http://cdn/green.png'},{name:'Gone',src:'http://cdn/gone.png'}]}}]").getChildAt(0);
        // gone.png was never cached; its slide is still created, but its scale type falls back to
        // Fit instead of CenterCrop.
        assertEquals("Green", slider.getCurrentSlider().getDescription());
        assertEquals(BaseSliderView.ScaleType.CenterCrop, slider.getCurrentSlider().getScaleType());
        slider.moveNextPosition(false);
        assertEquals("Gone", slider.getCurrentSlider().getDescription());
        assertEquals(BaseSliderView.ScaleType.Fit, slider.getCurrentSlider().getScaleType());

        ViewGroup mixed = (ViewGroup) show(false, "[{feature_name:'mixed_playlist',duration:9,jsondata:{items:["
                + "{type:'image',src:'http://cdn/red.png',config:{slideshow_duration:2}},{type:'video',src:'http://cdn/clip.mp4'}]}}]").getChildAt(0);
        // The mixed playlist shows the red image as its top child.
        assertEquals(color("red.png"), pixel(mixed.getChildAt(mixed.getChildCount() - 1)));
        // Clearing the list means only sources opened after the image count; slideshow_duration 2
        // hands over to the cached clip at 2000 ms.
        played.clear();
        idle(2000);
        assertEquals(Arrays.asList(DataSource.toDataSource(clip)), played);
    }

    @Test
    public void rssFeedTitlesScrollInTheWebView() throws Exception {
        ViewGroup root = show(false, "[{feature_name:'rssfeed_scrolling',duration:5,jsondata:{url:'" + server.server.getBaseUrl() + "/media/feed.xml',speed:'4'}}]");
        ShadowWebView web = shadowOf((WebView) root.getChildAt(0));
        // The feed is fetched off the main thread, so this polls up to 100 times, sleeping 20 ms
        // of real time and idling the looper 100 ms, until the HTML has been loaded.
        for (int i = 0; i < 100 && web.getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(20);
            idle(100);
        }
        // The titles are joined with non-breaking spaces around a bullet, and speed '4' becomes
        // scrollamount='4'.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("scrollamount='4'>First sample headline&nbsp;&nbsp;•&nbsp;&nbsp;Second sample headline"));
    }

    @Test
    public void anUnreadableBgcolorLeavesTheDefaultBackground() throws Exception {
        View rss = show(false, "[{feature_name:'rssfeed_scrolling',duration:5,jsondata:{url:'" + server.server.getBaseUrl() + "/media/feed.xml',bgcolor:''}}]").getChildAt(0);
        // With bgcolor '' the web view's background is Color.RED, and the empty or unparsable
        // bgcolor values below still let their views be built.
        assertEquals(Color.RED, shadowOf((WebView) rss).getBackgroundColor());
        assertTrue(show(false, "[{feature_name:'meeting_room',duration:5,jsondata:{bgcolor:''}}]").getChildAt(0) instanceof MeetingRoomListView);
        assertTrue(show(false, "[{feature_name:'mixed_playlist',duration:5,jsondata:{items:[],bgcolor:'zz'}}]").getChildAt(0) instanceof MediaSlideshowView);
        assertTrue(show(false, "[{feature_name:'youtube',duration:5,jsondata:{videoid:'abc',bgcolor:'zzzzzz'}}]").getChildAt(0) instanceof YouTubePlayerView);
    }

    @Test
    public void aTickerShownAgainRendersTheFeedAndTheRemovedOneStopsPolling() throws Exception {
        // Takes a snapshot of the RssTickerTest counter and waits until it grows, that is, until
        // the first feed request has been answered.
        final long n = RssTickerTest.answers();
        ViewGroup root = show(false, "[{feature_name:'rssfeed_scrolling',duration:5,jsondata:{url:'" + server.server.getBaseUrl() + "/media/feed.xml'}},"
                + "{feature_name:'datetime',duration:70,jsondata:{}}]");
        ServerRule.waitFor(() -> RssTickerTest.answers() > n);
        idle(1000);
        View first = root.getChildAt(0);
        RssTickerTest.refetch(74);
        // After RssTickerTest.refetch(74), the ticker's view is a new instance, the feed has been
        // requested exactly twice, and the new view has rendered the feed.
        assertNotSame(first, root.getChildAt(0));
        assertEquals(2, server.server.calls("/media/feed.xml").size());
        assertNotNull(shadowOf((WebView) root.getChildAt(0)).getLastLoadDataWithBaseURL());
        assertTrue(RssTickerTest.shown((WebView) root.getChildAt(0)).contains(">First sample headline&nbsp;"));
    }

    @Test
    public void queueAndMeetingRoomTakeTheirSettings() throws Exception {
        // Portrait orientation gives a VERTICAL layout, quantity 3 gives three slots, and each
        // slot's child 0 is the title in the given colour.
        QueueView queue = (QueueView) show(false, "[{feature_name:'queue_calling',duration:5,jsondata:{orientation:'portrait',quantity:3,text:'Counter',title_color:'00ff00'}}]").getChildAt(0);
        assertEquals(3, queue.getChildCount());
        assertEquals(LinearLayout.VERTICAL, queue.getOrientation());
        TextView title = (TextView) ((ViewGroup) queue.getChildAt(0)).getChildAt(0);
        assertEquals("Counter", title.getText().toString());
        assertEquals(Color.GREEN, title.getCurrentTextColor());

        // The agenda runs from 00:00 to 23:59 on today's date, so it is current whenever the test
        // runs.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ViewGroup root = show(false, "[{feature_name:'meeting_room',duration:5,jsondata:{layout:'single_column',title_color:'0000ff',rooms:[{id:1,name:'Room A',agendas:["
                + "{id:1,title:'Board',startdatetime:'" + today + " 00:00:00',startdate:'" + today + "',starttime:'00:00',enddatetime:'" + today
                + " 23:59:00',enddate:'" + today + "',endtime:'23:59'}]}]}}]");
        // findViewById returns the first lblTitle, here the row for Board, with title_color
        // '0000ff' applied as Color.BLUE.
        TextView row = root.findViewById(R.id.lblTitle);
        assertEquals("Board", row.getText().toString());
        assertEquals(Color.BLUE, row.getCurrentTextColor());
    }
}
