package com.jalvavel.activity;

import static com.jalvavel.activity.USBPlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.display.ModuleWebView;
import app.display.TimelineView;
import com.jalvavel.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MainActivityTest {
    private final MyApplication app = MyApplication.getInstance();

    private MainActivity start() throws Exception {
        return play(MainActivity.class, campaign(1, 1, "{'id':1,'feature_name':'web_url','duration':5,'jsondata':{'url':'http://127.0.0.1/p'}}"));
    }

    @Test
    public void timelineViewsArePlacedByPercentAndTheNextLayoutFollows() throws Exception {
        MainActivity a = start();
        assertNotNull(find(block(a, 11, 0, 0, 640, 720), ModuleWebView.class));
        assertTrue(block(a, 12, 640, 180, 640, 540).getChildAt(0) instanceof TimelineView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(a.findViewById(11));
        assertNotNull(find(block(a, 21, 0, 0, 1280, 720), android.widget.TextClock.class));
    }

    @Test
    public void tappedTimelineOpensItsLinkedCampaign() throws Exception {
        MainActivity a = start();
        find(a.findViewById(12), ImageView.class).performClick();
        assertEquals("c2", app.getCurrentCampaign().getUuid());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void minuteHookBroadcastsAndRestartsWhenTheNextCampaignChanges() throws Exception {
        MainActivity a = start();
        a.restartIfCampaignChanged();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ZERO_SEC_BROADCAST_ACTION".equals(i.getAction())));
        assertNull(shadowOf(a).getNextStartedActivity());
        app.setNextCampaign(campaign(3, 1, ""));
        a.restartIfCampaignChanged();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backGoesToTheWebPageWhileOneIsShownAndLeavesOtherwise() throws Exception {
        MainActivity a = start();
        final int[] back = {0};
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                back[0]++;
            }
        }, new IntentFilter("back-pressed"));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, back[0]);
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, back[0]);
        assertTrue(a.isFinishing());
        assertNull(app.getCurrentCampaign());
    }
}
