/*
 * Runs the whole app inside one JUnit test. main starts ContentServer on port 8080 with data from
 * stubs/data, runs the test, stops the server, prints failures and exits 0 or 1. The test opens
 * SplashScreenActivity and advances the main looper one simulated second at a time for 90 seconds.
 * Along the way it runs each started LoadAdvancedCampaignService and swaps in each started
 * activity. At second 45 it broadcasts a queue call for number 123.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.jalvavel.activity.SplashScreenActivity;
import com.jalvavel.service.LoadAdvancedCampaignService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;

import stubs.ContentServer;

/**
 * The start command: runs the content-server stand-in on the app's default host and the app under
 * Robolectric from its launcher, lets the app's clock run, and writes a PNG of the screen at each
 * step to the folder given as the first argument.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * A running count prefixed to each PNG name so the files sort in capture order.
     */
    private int shots;

    public static void main(String[] args) throws Exception {
        // Used when no argument is given.
        File screens = new File(args.length > 0 ? args[0] : "target/screens");
        screens.mkdirs();
        // The run below sees this class again in Robolectric's sandbox, so the folder goes by property.
        System.setProperty("screens", screens.getAbsolutePath());
        ContentServer server = new ContentServer(new File("stubs/data"), 8080);
        server.start();
        Result result = JUnitCore.runClasses(AppRun.class);
        server.stop();
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.out.println("Screens: " + screens.getAbsolutePath());
        // Exits with 1 when any test failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts the simulated clock at the real time so that time-of-day logic sees the actual
        // hour.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Robolectric's media player plays nothing: let every clip and sound take half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // setup drives create, start, resume and visible, so the window has a size before the
        // first shot.
        Activity shown = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shot(shown, "start");
        for (int second = 1; second <= 90; second++) {
            // A real 100 ms pause lets work on real background threads progress before the looper
            // advances.
            Thread.sleep(100);
            // Runs every main-looper task due within the next simulated second, including the
            // app's delayed retries and minute checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent service;
            // Robolectric only records started services, so each queued one is run here
            // synchronously.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildIntentService(LoadAdvancedCampaignService.class, service).create().handleIntent();
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // The intent's class name is turned back into its activity class and set up; the
                // earlier activity is not finished here.
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                shot(shown, "opened");
            } else if (second % 10 == 0) {
                shot(shown, second + "s");
            }
            if (second == 45) {
                app.sendBroadcast(new Intent("com.jalvavel.queue_calling").putExtra("number", "123"));
            }
        }
    }

    private void shot(Activity activity, String step) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a view that has not been measured has zero size,
        // and createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third shot, of MainActivity at 20 s, is named 03-MainActivity-20s.png.
        String name = String.format("%02d-%s-%s.png", ++shots, activity.getClass().getSimpleName(), step);
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("screens"), name))) {
            // PNG is lossless and ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + name);
    }
}
