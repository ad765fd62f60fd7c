/*
 * Counts log lines under the tag "LOG" to see when the update receivers act: UpdateReceiver logs
 * for any intent, and its nested legacy receiver only for a package-replaced intent that names
 * this app's package.
 */
package com.jalvavel.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric clears ShadowLog between tests, so the count starts at 0 in each test.
     */
    private static int updates() {
        return ShadowLog.getLogsForTag("LOG").size();
    }

    @Test
    public void updateReceiverLogsAnyBroadcast() {
        // Sent through the application, so the manifest-registered receiver is what handles it.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, updates());
        new UpdateReceiver().onReceive(app, new Intent("any"));
        assertEquals(2, updates());
    }

    @Test
    public void legacyReceiverActsOnlyForThisPackage() {
        UpdateReceiver.LegacyUpdateReceiver legacy = new UpdateReceiver.LegacyUpdateReceiver();
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED);
        legacy.onReceive(app, replaced);
        // setData changes the same intent in place: the first call has no data, and this one names
        // a different package.
        legacy.onReceive(app, replaced.setData(Uri.parse("package:com.other.app")));
        assertEquals(0, updates());
        legacy.onReceive(app, replaced.setData(Uri.parse("package:" + app.getPackageName())));
        assertEquals(1, updates());
    }
}
