/*
 * Checks the boot receiver and the waiting screen. A boot-completed broadcast always shows the
 * "RUN ON BOOTED" toast and then starts the splash screen, or the waiting screen on two named
 * device models. The waiting screen opens the splash after 30 seconds and finishes itself. Time
 * and delivery are driven by idling Robolectric's main looper.
 */
package com.jalvavel.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalvavel.activity.BootWaitingActivity;
import com.jalvavel.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sending through the application delivers the intent to the manifest-registered receiver
     * instead of calling onReceive; idling runs the receiver and the toast before the started
     * activity is read.
     */
    private Intent boot(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RUN ON BOOTED", ShadowToast.getTextOfLatestToast());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootOpensTheSplash() {
        Intent i = boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(SplashScreenActivity.class.getName(), i.getComponent().getClassName());
        // An activity started from a receiver's context has no task of its own, so the intent must
        // carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theTwoNamedModelsWaitFirst() {
        for (String model : new String[]{"T95UPRO", "ZC-328"}) {
            // Robolectric resets ShadowBuild between tests, so the model set here does not leak
            // into bootOpensTheSplash.
            ShadowBuild.setModel(model);
            assertEquals(BootWaitingActivity.class.getName(), boot(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
        }
    }

    @Test
    public void anotherBroadcastOnlyToasts() {
        // Called directly with a different boot action: the toast still appears, but no activity
        // is started.
        new BootLoadedReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertEquals("RUN ON BOOTED", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void waitingScreenOpensTheSplashAfter30s() {
        ActivityController<BootWaitingActivity> c = Robolectric.buildActivity(BootWaitingActivity.class).setup();
        // Idling 29 s and then 1 s more shows the splash is posted at 30 s and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }
}
