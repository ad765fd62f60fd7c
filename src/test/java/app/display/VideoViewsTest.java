/*
 * Checks the looping video view, the video player layout, the video playlist view and the
 * mixed-media slideshow under Robolectric's shadow media classes. setUp copies one sample clip
 * into two temporary files. It also installs a create listener that keeps the last MediaPlayer any
 * code builds, so a test can inspect a player a view made internally. Tests call surface, prepare
 * and completion callbacks by hand and advance the main looper's clock. They then check the data
 * source, play state, volume, looping and which view is visible.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.jalvavel.model.MixedMedia;
import com.jalvavel.model.MixedMediaImage;
import com.jalvavel.model.MixedMediaVideo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoViewsTest {
    /**
     * A fresh directory per test, so the copies made in setUp never collide between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Two paths to identical clips; distinct paths let the playlist tests tell which file is
     * current.
     */
    private String a, b;
    private Activity activity;
    /**
     * Overwritten by the create listener on every new MediaPlayer, so after a view builds its own
     * player this points at it.
     */
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        a = tmp.getRoot() + "/a.mp4";
        b = tmp.getRoot() + "/b.mp4";
        Files.copy(new File("stubs/data/media/clip.mp4").toPath(), new File(a).toPath());
        Files.copy(new File(a).toPath(), new File(b).toPath());
        // Must be installed before any view creates a player, or player stays null and the
        // shadowOf(player) calls below fail.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loopingVideoViewKeepsPlayingItsVideoAtTheGivenVolume() {
        // Registers an 800 ms duration for a, giving the shadow player media info to prepare this
        // source with.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(800, 0));
        // The surface callback is called directly, as the system would once the texture has a
        // surface; the last argument, 40, is expected to come out as volume 0.4.
        new LoopingVideoView(activity, 320, 240, a, false, 40).onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // 2000 ms is longer than the 800 ms clip, so isPlaying still being true afterwards is what
        // shows the clip loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(DataSource.toDataSource(a), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0.001f);
    }

    @Test
    public void loopingVideoViewWhoseFileFailedToOpenLetsItsSurfaceGo() {
        // Makes opening a throw IOException, so the view is left with a player whose file failed
        // to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(a), new IOException("unreadable"));
        LoopingVideoView view = new LoopingVideoView(activity, 320, 240, a, false, 40);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.onSurfaceTextureAvailable(texture, 320, 240);
        // as on a device, a call the player's state does not allow fails
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // No assertion follows; the test passes only if releasing the surface after the failed
        // open throws nothing.
        view.onSurfaceTextureDestroyed(texture);
    }

    @Test
    public void videoPlayerLayoutPlaysItsFileInALoopSilentWhenMuted() {
        // The last argument is the scale mode; the true passed to playUri below is the mute flag,
        // expected to give volume 0.
        VideoPlayerLayout layout = new VideoPlayerLayout(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, "fit");
        layout.playUri(Uri.fromFile(new File(a)), true);
        ShadowVideoView video = shadowOf((VideoView) layout.getChildAt(0));
        assertEquals(Uri.fromFile(new File(a)).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The shadow VideoView does not prepare by itself, so a fresh player is handed to the
        // prepared listener and its looping and volume are read back.
        MediaPlayer mp = new MediaPlayer();
        video.getOnPreparedListener().onPrepared(mp);
        assertTrue(mp.isLooping());
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
    }

    @Test
    public void videoPlaylistViewLeavesLoopingOffSoItsVideosPlayInTurn() {
        // Two paths give the view a next video; looping must stay off or completion would never
        // fire to move on.
        VideoPlaylistView playlist = new VideoPlaylistView(activity, 320, 240, "fit", Arrays.asList(a, b));
        MediaPlayer mp = new MediaPlayer();
        shadowOf((VideoView) playlist.getChildAt(0)).getOnPreparedListener().onPrepared(mp);
        assertFalse(mp.isLooping());
    }

    @Test
    public void onTx6TheSlideshowPlaysAVideoRunInTurnThroughVideoPlaylistViewThenMovesOn() {
        // The video run is expected to appear as a VideoPlaylistView only with this model set;
        // ShadowBuild is reset between tests.
        ShadowBuild.setModel("tx6");
        MixedMediaVideo run = new MixedMediaVideo();
        run.setType(MixedMedia.TYPE_VIDEO);
        run.setSources(Arrays.asList(a, b));
        MixedMediaImage image = new MixedMediaImage();
        image.setType(MixedMedia.TYPE_IMAGE);
        // This file does not exist; the test checks only that the ImageView comes on top and is
        // visible, not what it shows.
        image.setSource(tmp.getRoot() + "/missing.png");
        MediaSlideshowView view = new MediaSlideshowView(activity, Color.BLACK, 320, 240, Arrays.<MixedMedia>asList(run, image), true, "stretch");
        // The last child is treated as the topmost, currently shown view.
        View playlist = view.getChildAt(view.getChildCount() - 1);
        ShadowVideoView video = shadowOf((VideoView) ((VideoPlaylistView) playlist).getChildAt(0));
        assertEquals(a, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // First completion switches the same VideoView from a to b; the second, after the last
        // path, stops it and hides the playlist.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(b, video.getVideoPath());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertEquals(View.GONE, playlist.getVisibility());
        // Read again, since the topmost child has changed to the image.
        View top = view.getChildAt(view.getChildCount() - 1);
        assertTrue(top instanceof ImageView);
        assertEquals(View.VISIBLE, top.getVisibility());
    }
}
