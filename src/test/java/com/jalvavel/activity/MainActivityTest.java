/*
 * Plays campaigns in MainActivity and checks several behaviours: blocks at their pixel positions,
 * the switch to the next layout, a tapped timeline opening its linked campaign, and the minute
 * broadcast. It also checks a restart when the next campaign changes, skipping of empty settings
 * and missing media, and the back button. play, campaign, block and find come by static import
 * from USBPlayerActivityTest. Tests advance the main looper's clock to move between timelines and
 * playlist items.
 */
package com.jalvavel.activity;

import static com.jalvavel.activity.USBPlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.display.MediaSlideshowView;
import app.display.MeetingRoomListView;
import app.display.ModuleWebView;
import app.display.QueueView;
import app.display.TimelineView;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Campaign;
import com.jalvavel.model.DownloadObject;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MainActivityTest {
    /**
     * Tests read and set the current and next campaigns on this shared application object.
     */
    private final MyApplication app = MyApplication.getInstance();

    private MainActivity start() throws Exception {
        return play(MainActivity.class, campaign(1, 1, "{'id':1,'feature_name':'web_url','duration':5,'jsondata':{'url':'http://127.0.0.1/p'}}"));
    }

    @Test
    public void timelineViewsArePlacedByPercentAndTheNextLayoutFollows() throws Exception {
        MainActivity a = start();
        // On the 1280x720 px screen block 11 fills the left half, and block 12 sits at 640,180
        // sized 640x540.
        assertNotNull(find(block(a, 11, 0, 0, 640, 720), ModuleWebView.class));
        assertTrue(block(a, 12, 640, 180, 640, 540).getChildAt(0) instanceof TimelineView);
        // Once the 5 s timeline ends, block 11 is gone and the next layout's full-screen block 21
        // shows a TextClock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(a.findViewById(11));
        assertNotNull(find(block(a, 21, 0, 0, 1280, 720), android.widget.TextClock.class));
    }

    @Test
    public void tappedTimelineOpensItsLinkedCampaign() throws Exception {
        MainActivity a = start();
        // Tapping the image in block 12 should make campaign c2 current, start MainActivity again
        // and finish this one.
        find(a.findViewById(12), ImageView.class).performClick();
        assertEquals("c2", app.getCurrentCampaign().getUuid());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void minuteHookBroadcastsAndRestartsWhenTheNextCampaignChanges() throws Exception {
        MainActivity a = start();
        // With the next campaign unchanged, only the broadcast is sent; after campaign 3 is set,
        // the same call restarts.
        a.restartIfCampaignChanged();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ZERO_SEC_BROADCAST_ACTION".equals(i.getAction())));
        assertNull(shadowOf(a).getNextStartedActivity());
        app.setNextCampaign(campaign(3, 1, ""));
        a.restartIfCampaignChanged();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptySettingsAndMissingMediaAreSkippedAndPlayingGoesOn() throws Exception {
        // Every data source prepares with 1000 ms, but gone.mp4 is never written to disk.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String name : new String[]{"red.png", "green.png"}) {
            Files.copy(Paths.get("stubs/data/media", name), new File(app.getDownloadDirectory(), name).toPath());
            DownloadObject.addToCache(app, new DownloadObject(name, "http://cdn/" + name, DownloadObject.TYPE_IMAGE, name));
        }
        MainActivity a = play(MainActivity.class, Campaign.convertToObject(new JSONObject("{'id':1,'orientation':1,'layouts':[{'id':1,'blocks':["
                + "{'id':11,'x':0,'y':0,'width':100,'height':100,'timelines':[{'feature_name':'queue_calling','duration':5,'jsondata':''},"
                + "{'feature_name':'meeting_room','duration':5,'jsondata':''},{'feature_name':'mixed_playlist','duration':60,'jsondata':{'items':["
                + "{'type':'image','src':'http://cdn/gone.png','config':{'slideshow_duration':2}},{'type':'image','src':'http://cdn/red.png','config':{'slideshow_duration':2}},"
                + "{'type':'video','src':'http://cdn/gone.mp4'},{'type':'website','src':'http://127.0.0.1/p','config':{'duration':3}},"
                + "{'type':'image','src':'http://cdn/green.png','config':{'slideshow_duration':2}}]}}]}]}]}")));
        QueueView queue = find(a.findViewById(11), QueueView.class);
        // Calling number 7 should give the queue five rows, with "7" as the second child of the
        // first.
        a.sendBroadcast(new Intent("com.jalvavel.queue_calling").putExtra("number", "7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, queue.getChildCount());
        assertEquals("7", ((TextView) ((ViewGroup) queue.getChildAt(0)).getChildAt(1)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // meeting_room with empty jsondata still builds a list, with no groups.
        assertEquals(0, find(a.findViewById(11), MeetingRoomListView.class).getExpandableListAdapter().getGroupCount());

        // At 10 s the mixed playlist, whose timeline lasts 60 s, starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MediaSlideshowView mixed = find(a.findViewById(11), MediaSlideshowView.class);
        // One round is 9 s: gone.png for 2 s as an image with a null bitmap, red 2 s, gone.mp4
        // skipped, the website 3 s, then green 2 s. A second round shows the list wraps back to
        // the start.
        for (int round = 0; round < 2; round++) {
            assertNull(((BitmapDrawable) ((ImageView) mixed.getChildAt(mixed.getChildCount() - 1)).getDrawable()).getBitmap());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(BitmapFactory.decodeFile("stubs/data/media/red.png").getPixel(0, 0), pixel(mixed));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(mixed.getChildAt(mixed.getChildCount() - 1) instanceof ModuleWebView);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(BitmapFactory.decodeFile("stubs/data/media/green.png").getPixel(0, 0), pixel(mixed));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // No web page is showing now, so back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Top-left pixel of the topmost child, which must be an ImageView with a BitmapDrawable.
     */
    private static int pixel(ViewGroup mixed) {
        return ((BitmapDrawable) ((ImageView) mixed.getChildAt(mixed.getChildCount() - 1)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void backGoesToTheWebPageWhileOneIsShownAndLeavesOtherwise() throws Exception {
        MainActivity a = start();
        // A one-element array, so the anonymous receiver can change the count.
        final int[] back = {0};
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                back[0]++;
            }
        }, new IntentFilter("back-pressed"));
        // While the web page shows, back sends a local "back-pressed" broadcast and the activity
        // stays.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, back[0]);
        assertFalse(a.isFinishing());
        // After the 5 s web timeline, back finishes the activity and clears the current campaign.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, back[0]);
        assertTrue(a.isFinishing());
        assertNull(app.getCurrentCampaign());
    }
}
