/*
 * Tests for commands the server delivers through the campaign check. Before each test a fresh
 * device id and token are registered on the stub server, and business credentials are loaded from
 * the server's data folder. The command is then written to command.txt and checkCampaign is
 * called. Each test waits for the command's side effect: an install intent for a downloaded
 * package, a device reboot, or the standby screen. It then checks the matching notification call
 * the server recorded.
 */
package com.jalvavel.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

import com.jalvavel.activity.StandbyActivity;
import com.jalvavel.model.Business;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testsupport.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    @Rule public ServerRule server = new ServerRule();
    private final MyApplication app = MyApplication.getInstance();
    private String deviceId;

    @Before
    public void register() throws Exception {
        deviceId = server.server.newDeviceId();
        app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit().putString("device_id", deviceId).commit();
        // The business credentials are read from the server's own business.json, so requests carry
        // what the stub expects.
        app.setBusiness(Business.convertToObject(new JSONObject(new String(Files.readAllBytes(new File(server.data, "business.json").toPath()), "UTF-8"))));
        app.setAccessToken(server.server.newToken(deviceId));
    }

    private void command(String command) throws Exception {
        Files.write(new File(server.data, "command.txt").toPath(), command.getBytes("UTF-8"));
        // A null listener; results are seen only through their side effects.
        app.checkCampaign(app, null);
    }

    private Intent nextActivity() throws Exception {
        final ShadowApplication shadow = shadowOf(app);
        // Peeks until an intent appears, then takes it, so the shadow's queue is left without it.
        ServerRule.waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    private void installs(String command, String notify, String apk) throws Exception {
        command(command);
        Intent install = nextActivity();
        assertEquals(deviceId, server.server.calls(notify).get(0).params.get("device_id"));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is handed a local file whose name and bytes match the server's package
        // exactly.
        File saved = new File(install.getData().getPath());
        assertEquals(apk, saved.getName());
        assertArrayEquals(Files.readAllBytes(new File(server.data, apk).toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void updateInstallsTheServersApp() throws Exception {
        installs("update", "/notifyUpdate", "app.apk");
    }

    @Test
    public void updateCheckerInstallsTheServersWatchdog() throws Exception {
        installs("update_checker", "/notifyUpdateChecker", "alive.apk");
    }

    /** The server has no such package: once the download has failed, nothing is handed to the installer. */
    private void installsNothingWithout(String command, String apk) throws Exception {
        // Removing the package makes its download fail; the assertion makes sure the file existed
        // to begin with.
        assertTrue(new File(server.data, apk).delete());
        command(command);
        // Seeing the request is not enough, because failure handling runs later on background and
        // main threads.
        ServerRule.waitFor(() -> !server.server.calls("/" + apk).isEmpty());
        CountDownLatch downloaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one after another, so this countdown runs only after every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
        assertTrue(downloaded.await(10, TimeUnit.SECONDS));
        // Delivers main-thread results posted by that background work before checking that no
        // install intent was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void updateInstallsNothingWhenTheAppIsMissing() throws Exception {
        installsNothingWithout("update", "app.apk");
    }

    @Test
    public void updateCheckerInstallsNothingWhenTheWatchdogIsMissing() throws Exception {
        installsNothingWithout("update_checker", "alive.apk");
    }

    @Test
    public void restartRebootsAfterTellingTheServer() throws Exception {
        command("restart");
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The reboot happens asynchronously after the check, so the test polls the shadow's reboot
        // count.
        ServerRule.waitFor(() -> shadowOf(power).getTimesRebooted() == 1);
        assertEquals(deviceId, server.server.calls("/notifyRestart").get(0).params.get("device_id"));
    }

    @Test
    public void standbyOpensTheStandbyScreen() throws Exception {
        command("standby");
        Intent standby = nextActivity();
        assertEquals(StandbyActivity.class.getName(), standby.getComponent().getClassName());
        // Tested as a bit, since other flags may be set alongside CLEAR_TASK.
        assertTrue((standby.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
