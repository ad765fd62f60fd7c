/*
 * Drives VideoProgramView with Robolectric's ShadowMediaPlayer and three copies of the clip
 * fixture, recording which copy each data source points to. Time is moved only by idling the main
 * looper, so completion, error skipping, a delayed setup and a stall watchdog can all be tested
 * without real playback.
 */
package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;

import com.jalvavel.activity.SplashScreenActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoProgramViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> clips = new ArrayList<>();
    /**
     * One letter per data source loaded, in order, with a, b and c standing for the three copies.
     */
    private final List<Character> played = new ArrayList<>();
    private ShadowMediaPlayer player;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Separate file names give each copy its own DataSource, so played can tell them apart.
        for (String n : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            File f = new File(tmp.getRoot(), n);
            Files.copy(new File("stubs/data/media/clip.mp4").toPath(), f.toPath());
            clips.add(f.getPath());
        }
        // Keeps the shadow of the most recently created MediaPlayer so tests can fire its error
        // listener.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private VideoProgramView start(ShadowMediaPlayer.MediaInfo info, List<String> urls) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // The provider runs for each data source the player is given, which is how played
            // records the load order; every clip gets the same MediaInfo.
            for (int i = 0; i < clips.size(); i++) if (ds.equals(DataSource.toDataSource(clips.get(i)))) played.add("abc".charAt(i));
            return info;
        });
        VideoProgramView view = new VideoProgramView(activity, 320, 240, urls, false, "fit");
        // Providing a surface lets the view start its player; idle(0) then runs only the tasks
        // already due.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        idle(0);
        return view;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void thePlaylistAdvancesOnCompletionAndLoopsWithoutAListener() {
        // Each clip lasts 800 ms, so each 800 ms idle completes one clip; with two clips the third
        // load is a again.
        start(new ShadowMediaPlayer.MediaInfo(800, 0), clips.subList(0, 2));
        assertEquals("[a]", played.toString());
        idle(800);
        assertEquals("[a, b]", played.toString());
        idle(800);
        assertEquals("[a, b, a]", played.toString());
    }

    @Test
    public void anErrorSkipsToTheNextVideoAndTheFifthInARowReturnsToTheSplash() {
        start(new ShadowMediaPlayer.MediaInfo(800, -1), clips);
        // Each error moves to the next clip without resetting the count: four errors in a row
        // leave the activity alone, and the fifth starts the splash and finishes the activity.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        assertEquals("[a, b]", played.toString());
        for (int i = 0; i < 3; i++) player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onHisiliconAReleaseBeforeTheDelayedSetupLeavesNothingToPlay() {
        // With the manufacturer set to hisilicon, setup is delayed; releasing the view immediately
        // must leave nothing loaded, even after 500 ms.
        ShadowBuild.setManufacturer("hisilicon");
        start(new ShadowMediaPlayer.MediaInfo(800, 0), clips).release();
        idle(500);
        assertEquals("[]", played.toString());
    }

    @Test
    public void aPositionStuckForThirtyChecksRestartsTheDevice() {
        // A four-hour clip that stalls from 1 s for three hours keeps its position fixed. Idling
        // 30 minutes must not reboot the device, but one more minute must, which brackets the
        // thirtieth stuck check.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4 * 3600 * 1000, 0);
        info.scheduleBufferUnderrunAtOffset(1000, 3 * 3600 * 1000);
        start(info, clips.subList(0, 1));
        idle(30 * 60 * 1000);
        assertEquals(0, shadowOf(activity.getSystemService(PowerManager.class)).getTimesRebooted());
        idle(60 * 1000);
        assertEquals(1, shadowOf(activity.getSystemService(PowerManager.class)).getTimesRebooted());
    }
}
