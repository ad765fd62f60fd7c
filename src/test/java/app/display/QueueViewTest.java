/*
 * Robolectric tests for QueueView, which shows called numbers in slots and reads each one out by
 * playing raw audio clips in turn. Calls arrive as "com.jalvavel.queue_calling" broadcasts
 * carrying a "number" extra. A shadow media player provider records each clip as it is opened and
 * gives every clip 1000 ms, so advancing the looper moves through the spoken sequence. The
 * expected lists name the raw resources in the order they play.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvavel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueViewTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<DataSource> played = new ArrayList<>();

    /**
     * Turns raw resource ids into the android.resource URIs that the player opens, so they compare
     * equal to the recorded sources.
     */
    private static List<DataSource> clips(int... ids) {
        List<DataSource> list = new ArrayList<>();
        for (int id : ids) list.add(DataSource.toDataSource("android.resource://com.jalvavel.app/" + id));
        return list;
    }

    private static String shown(QueueView queue, int slot) {
        // Each slot is a ViewGroup whose child at index 1 holds the number, and slot 0 holds the
        // latest call.
        return ((TextView) ((ViewGroup) queue.getChildAt(slot)).getChildAt(1)).getText().toString();
    }

    private static void call(Activity activity, String number) {
        activity.sendBroadcast(new Intent("com.jalvavel.queue_calling").putExtra("number", number));
        // Idles so that the receiver runs and the view updates before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void calledNumberShowsFirstAndReadsOutAfterTheCallBefore() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QueueView queue = new QueueView(activity, 300, 200);
        queue.initDigitViews(3, "Queue", "FFFFFF", "000000", "FFFFFF", "000000", "default", "bold");
        activity.setContentView(queue);

        call(activity, "25");
        assertEquals("25", shown(queue, 0));
        // After 1500 ms, please_queue (1000 ms) has finished and n20 has started for "25". The new
        // call then shows 305 first and moves 25 down, while the clips already queued keep
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        call(activity, "305");
        assertEquals("305", shown(queue, 0));
        assertEquals("25", shown(queue, 1));
        assertEquals(clips(R.raw.please_queue, R.raw.n20), played);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // "25" plays as n20, n5, yes, and "305" as n300, n5, yes, with no clip for its zero tens
        // digit; each call starts with please_queue.
        assertEquals(clips(R.raw.please_queue, R.raw.n20, R.raw.n5, R.raw.yes, R.raw.please_queue, R.raw.n300, R.raw.n5, R.raw.yes), played);
    }

    /**
     * Same setup as the first test: three slots and a provider that records every clip.
     */
    private QueueView queue(Activity activity) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
        QueueView queue = new QueueView(activity, 300, 200);
        queue.initDigitViews(3, "Queue", "FFFFFF", "000000", "FFFFFF", "000000", "default", "bold");
        activity.setContentView(queue);
        return queue;
    }

    @Test
    public void aFinalOneAfterTensIsReadAsEtButAfterZeroAsNueng() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        queue(activity);
        call(activity, "11");
        call(activity, "01");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // "11" is read as new_n10 followed by new_n1_last, while "01" is read only as n1.
        assertEquals(clips(R.raw.please_queue, R.raw.new_n10, R.raw.new_n1_last, R.raw.yes, R.raw.please_queue, R.raw.n1, R.raw.yes), played);
    }

    @Test
    public void aSignedNumberIsRefusedAndTheNextCallIsStillRead() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QueueView queue = queue(activity);
        // "+5" adds no clips and is not shown, so slot 0 holds "7" and the only clips played are
        // those for 7.
        call(activity, "+5");
        call(activity, "7");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("7", shown(queue, 0));
        assertEquals(clips(R.raw.please_queue, R.raw.new_n7, R.raw.yes), played);
    }
}
