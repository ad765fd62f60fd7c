/*
 * Tests for the standby screen that avoid mocking the clock. Each test shifts the JVM default time
 * zone so that the real current instant falls on a chosen local hour. It then advances the main
 * looper so the activity's periodic check runs, and looks at whether the splash screen was
 * started. The time zone and locale are global, so they are captured when the test instance is
 * built and restored after every test. A separate test covers the exit dialog behind the back
 * button and the force_exit preference it stores.
 */
package com.jalvavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalvavel.application.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * StandbyActivity reads the real clock; a time zone whose offset puts "now" at hour:00:00 local
 * time steers its check, and a Japanese-era calendar (year 7 or so) stands for an unset clock.
 */
@RunWith(RobolectricTestRunner.class)
public class StandbyActivityTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private static StandbyActivity standby() {
        return Robolectric.buildActivity(StandbyActivity.class).setup().get();
    }

    /** Sets the clock to hour:00:00 local time, runs the tick due in the given seconds; true if it left for the splash. */
    private static boolean leavesAt(StandbyActivity a, int hour, int seconds) {
        // The offset makes local time equal the given hour exactly. For example, with now at 10:30
        // of the UTC day (37,800,000 ms into it) and hour 12, floorMod(43,200,000 − 37,800,000,
        // day) gives 5,400,000. That is +1:30, and 10:30 + 1:30 is 12:00:00.
        long day = 86400000L, offset = Math.floorMod(hour * 3600000L - System.currentTimeMillis(), day);
        // Offsets above half a day are folded to negative values to keep them within ±12 h. For
        // example, a +23 h shift becomes −1 h, which gives the same local time of day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
        // Runs every main-looper task due within the given seconds, including the activity's
        // scheduled check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Intent next = shadowOf(a).getNextStartedActivity();
        // The activity must finish exactly when it has started another activity, and never
        // otherwise.
        assertEquals(next != null, a.isFinishing());
        return next != null && next.getComponent().getClassName().equals(SplashScreenActivity.class.getName());
    }

    @Test
    public void leavesForTheSplashInsideTheActiveHours() {
        assertTrue(leavesAt(standby(), 12, 1));
    }

    @Test
    public void leavesInsideTheActiveHoursAfterAPauseAndResume() {
        assertTrue(leavesAt(Robolectric.buildActivity(StandbyActivity.class).setup().pause().resume().get(), 12, 1));
    }

    @Test
    public void staysOutsideTheActiveHoursUntilSixOClock() {
        StandbyActivity a = standby();
        // One activity is shifted from zone to zone: at 23:00 and 05:00 it stays, and at 06:00 it
        // leaves.
        assertFalse(leavesAt(a, 23, 1));
        assertFalse(leavesAt(a, 5, 60));
        assertTrue(leavesAt(a, 6, 60));
    }

    @Test
    public void leavesWithAnUnsetClock() {
        Locale.setDefault(Locale.forLanguageTag("ja-JP-u-ca-japanese"));
        // Hour 3 lies between 23 and 5, which both stay in the test above, so leaving here comes
        // from the calendar setting and not from the hour.
        assertTrue(leavesAt(standby(), 3, 1));
    }

    @Test
    public void backAsksAndStoresForceExit() {
        StandbyActivity activity = Robolectric.buildActivity(StandbyActivity.class).setup().get();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit this application?", shadowOf(dialog).getMessage().toString());
        MyApplication app = MyApplication.getInstance();
        assertFalse(app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).contains("force_exit"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work the confirm button posts, so the stored preference and the cleared campaign
        // can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).getBoolean("force_exit", false));
        assertNull(app.getCurrentCampaign());
    }
}
