/*
 * Robolectric tests for the player that takes its media from a USB folder, on a 1280×720 mdpi
 * landscape screen unless a test sets another. Static helpers build a two-layout campaign from
 * JSON and install it as both next and current campaign before setup. They also find a block by id
 * while checking its pixel position and size, and search a view tree for a view of a given type.
 * Each test writes its files into a temporary folder and points the usb_folder preference at it.
 * It then advances the main looper across layout durations and checks views, the next intent or
 * MediaPlayer states.
 */
package com.jalvavel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Campaign;
import com.jalvavel.model.CampaignLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class USBPlayerActivityTest {
    @Rule public TemporaryFolder usb = new TemporaryFolder();
    private final MyApplication app = MyApplication.getInstance();

    /** Two 5 s layouts; the image links to campaign c2. The Main player test builds the same. */
    static Campaign campaign(int id, int orientation, String first) throws Exception {
        // org.json accepts the single-quoted JSON. An empty `first` leaves block 11 with no
        // timelines. Only the id varies between calls, and the uuid is always c1.
        return Campaign.convertToObject(new JSONObject("{'id':" + id + ",'uuid':'c1','orientation':" + orientation
                + ",'link_campaigns':[{'id':2,'uuid':'c2','orientation':1,'layouts':[]}],'layouts':["
                + "{'id':1,'duration':5,'blocks':[{'id':11,'x':0,'y':0,'width':50,'height':100,'timelines':[" + first + "]},"
                + "{'id':12,'x':50,'y':25,'width':50,'height':75,'timelines':[{'id':2,'feature_name':'image','duration':5,"
                + "'link_campaign':'c2','jsondata':{'src':'a.png'}}]}]},"
                + "{'id':2,'duration':5,'blocks':[{'id':21,'x':0,'y':0,'width':100,'height':100,'timelines':["
                + "{'id':3,'feature_name':'datetime','duration':5,'jsondata':{'color':'ffffff'}}]}]}]}"));
    }

    static <T extends Activity> ActivityController<T> controller(Class<T> cls, Campaign c) {
        // Setting both to the same campaign means the activity starts with no pending change, so
        // restartIfCampaignChanged does nothing until the next campaign is replaced.
        MyApplication.getInstance().setNextCampaign(c);
        MyApplication.getInstance().setCurrentCampaign(c);
        return Robolectric.buildActivity(cls).setup();
    }

    static <T extends Activity> T play(Class<T> cls, Campaign c) {
        T a = controller(cls, c).get();
        // Runs work posted during setup, such as loading the image, before the caller checks the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Positions are compared exactly, and sizes come from the layout params in pixels. At mdpi
     * 1280×720, block 12 at 50%/25% with size 50%/75% gives x 640, y 180, width 640 and height
     * 540.
     */
    static ViewGroup block(Activity a, int id, int x, int y, int w, int h) {
        ViewGroup v = a.findViewById(id);
        assertEquals(x, v.getX(), 0);
        assertEquals(y, v.getY(), 0);
        assertEquals(w, v.getLayoutParams().width);
        assertEquals(h, v.getLayoutParams().height);
        return v;
    }

    static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first search in pre-order that includes the view itself. It returns the first view
        // of the given type, or null when none is found. The loop ends at once for a view that is
        // not a group.
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    private USBPlayerActivity start(int orientation) throws Exception {
        // A 4×2 bitmap whose width of 4 later shows that the displayed image was decoded from this
        // file.
        Bitmap b = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(new File(usb.getRoot(), "a.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        useUsbFolder();
        return play(USBPlayerActivity.class, campaign(1, orientation, "{'id':1,'feature_name':'marquee','duration':5,'jsondata':{'text':'Hello'}}"));
    }

    private void useUsbFolder() {
        app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit().putString("usb_folder", usb.getRoot().getPath()).commit();
    }

    @Test
    public void blocksArePlacedByPercentAndTheNextLayoutFollows() throws Exception {
        USBPlayerActivity a = start(1);
        block(a, 11, 0, 0, 640, 720);
        ImageView image = find(block(a, 12, 640, 180, 640, 540), ImageView.class);
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Five seconds is the first layout's duration, after which its blocks are removed and
        // layout 2's full-screen block takes their place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(a.findViewById(11));
        assertNotNull(find(block(a, 21, 0, 0, 1280, 720), android.widget.TextClock.class));
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-port-mdpi")
    public void portraitCampaignTakesPercentsOfThePortraitScreen() throws Exception {
        // On 720×1280 portrait, 50% of 720 is 360, 25% of 1280 is 320, and 75% of 1280 is 960.
        block(start(2), 12, 360, 320, 360, 960);
    }

    @Test
    public void tappedTimelineOpensItsLinkedCampaign() throws Exception {
        USBPlayerActivity a = start(1);
        // The image timeline carries link_campaign c2, so a tap makes the linked campaign current
        // and relaunches the same activity.
        find(a.findViewById(12), ImageView.class).performClick();
        assertEquals("c2", app.getCurrentCampaign().getUuid());
        assertEquals(USBPlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void restartsWhenTheNextCampaignChanges() throws Exception {
        USBPlayerActivity a = start(1);
        a.restartIfCampaignChanged();
        assertNull(shadowOf(a).getNextStartedActivity());
        // Differs from the playing campaign only in its id.
        app.setNextCampaign(campaign(3, 1, ""));
        a.restartIfCampaignChanged();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(USBPlayerActivity.class.getName(), i.getComponent().getClassName());
        // The flags must equal this pair exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        assertNull(app.getCurrentCampaign());
        assertTrue(a.isFinishing());
    }

    @Test
    public void looksForACampaignChangeAgainAfterAPauseAndResume() throws Exception {
        useUsbFolder();
        USBPlayerActivity a = controller(USBPlayerActivity.class, campaign(1, 1, "")).pause().resume().get();
        app.setNextCampaign(campaign(3, 1, ""));
        TimeZone zone = TimeZone.getDefault();
        try {
            // Local time is now at second 0, when the check runs.
            TimeZone.setDefault(new SimpleTimeZone((int) -(System.currentTimeMillis() % 60000), "test"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            // Restored in finally because the default zone is JVM-wide and a failure here would
            // shift later tests.
            TimeZone.setDefault(zone);
        }
        assertEquals(USBPlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void releasesTheLayoutAudioPlayerOnTheNextLayoutAndOnDestroy() throws Exception {
        // Every data source reports a 60-second duration, so audio cannot end by itself within a
        // 5-second layout.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        new File(usb.getRoot(), "a.mp3").createNewFile();
        Campaign c = campaign(1, 1, "");
        // Both layouts get the same file, so the second layout must create its own player rather
        // than keep the first one.
        for (CampaignLayout l : c.getLayouts()) l.setAudio("a.mp3");
        useUsbFolder();
        ActivityController<USBPlayerActivity> controller = controller(USBPlayerActivity.class, c);
        // Reads the private player field by reflection, once while layout 1 plays and again after
        // the switch.
        MediaPlayer first = ReflectionHelpers.getField(controller.get(), "audioPlayer");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MediaPlayer second = ReflectionHelpers.getField(controller.get(), "audioPlayer");
        // The first player has been released (END) and the second is playing. Destroying the
        // activity then releases the second as well.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }
}
