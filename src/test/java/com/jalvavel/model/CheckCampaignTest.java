/*
 * Tests Player.checkCampaign directly against the stub server. They check the request's auth
 * headers, device info and per-campaign download logs. They also check how the answer is split
 * into the listener's eight arguments, and three failures: a server refusal, a body that is not
 * JSON, and a refused connection. check() stores the arguments in `got` and polls until it is set.
 * Index 2 holds the campaign and index 7 the error response, which is null on success.
 */
package com.jalvavel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import stubs.ContentServer;
import testsupport.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class CheckCampaignTest {
    @Rule public ServerRule server = new ServerRule();
    private final MyApplication app = MyApplication.getInstance();
    private String deviceId, token;
    private Object[] got;

    @Before
    public void setUp() throws Exception {
        deviceId = server.server.newDeviceId();
        token = server.server.newToken(deviceId);
        // The request's Authorization header is built from this key and secret, joined with a
        // colon.
        app.setBusiness(Business.convertToObject(new JSONObject("{\"api_key\":\"sample-api-key\",\"api_secret\":\"sample-api-secret\"}")));
        app.setAccessToken(token);
    }

    private void check() throws Exception {
        // Argument positions used below: 0 is the command, 2 the campaign, 3 the schedule list, 4
        // the repeating list, 5 the player, 6 the config string and 7 the error response.
        Player.checkCampaign(app, deviceId, false, (c, u, campaign, s, r, p, config, res) -> got = new Object[]{c, u, campaign, s, r, p, config, res});
        ServerRule.waitFor(() -> got != null);
    }

    private String failure(String hostname) throws Exception {
        // Null keeps the current hostname; any other value redirects the check to that base.
        if (hostname != null) app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit().putString("server_setting_hostname", hostname).commit();
        check();
        assertNull(got[2]);
        // On failure no campaign is handed back, and the detail is read from the error response.
        return ((ServerResponse) got[7]).getDetail();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void sendsAuthDeviceInfoAndLogsAndHandsBackTheAnswer() throws Exception {
        String base = server.server.getBaseUrl();
        Files.write(new File(server.data, "command.txt").toPath(), "standby".getBytes());
        Files.write(new File(server.data, "repeating.json").toPath(), "[{\"campaign\":{\"uuid\":\"r1\"},\"type\":\"daily\"}]".getBytes());
        String campaign = new String(Files.readAllBytes(new File(server.data, "campaign.json").toPath()), "UTF-8");
        // Replacing {{host}} makes the campaign's media URLs point at the stub server, so they
        // match the cached URL below.
        app.setNextCampaign(Campaign.convertToObject(new JSONObject(campaign.replace("{{host}}", base))));
        Files.write(new File(app.getDownloadDirectory(), "red.png").toPath(), new byte[1]);
        // One media file is cached, so the log for this campaign reports 1 downloaded file out of
        // 5.
        DownloadObject.addToCache(app, new DownloadObject("red", base + "/media/red.png", DownloadObject.TYPE_IMAGE, "red.png"));
        check();

        ContentServer.Call call = server.server.calls("/checkCampaign").get(0);
        assertEquals("sample-api-key:sample-api-secret", call.headers.get("Authorization"));
        assertEquals(token, call.headers.get("AccessToken"));
        assertEquals(deviceId, call.params.get("device_id"));
        assertEquals(Build.MODEL, new JSONObject(call.params.get("device_info")).getString("model"));
        assertEquals("c0000000-0000-4000-8000-000000000001", call.params.get("clog_uuid[0]"));
        assertEquals("2024-01-01 00:00:00", call.params.get("clog_updated[0]"));
        assertEquals("5", call.params.get("clog_total_file[0]"));
        assertEquals("1", call.params.get("clog_downloaded_file[0]"));

        assertNull(got[7]);
        assertEquals("standby", got[0]);
        assertEquals(2, ((Campaign) got[2]).getLayouts().size());
        assertEquals("2099-12-31", ((List<ScheduleCampaign>) got[3]).get(0).getEnddate());
        assertEquals("r1", ((List<RepeatingCampaign>) got[4]).get(0).getCampaign().getUuid());
        assertEquals(deviceId, ((Player) got[5]).getDeviceId());
        assertTrue(new JSONObject((String) got[6]).has("policy"));
        // The player from the answer is also saved as JSON under the "player" preference.
        String stored = app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).getString("player", "{}");
        assertEquals(deviceId, new JSONObject(stored).getString("device_id"));
    }

    @Test
    public void aRefusalReachesTheListenerWithTheServersDetail() throws Exception {
        app.setAccessToken("expired");
        // The stub refuses the "expired" token with code 3500, and its detail is passed through
        // unchanged.
        assertEquals("Session expired", failure(null));
        assertEquals("3500", ((ServerResponse) got[7]).getCode());
    }

    @Test
    public void aBodyThatIsNotJsonReportsAParseError() throws Exception {
        // The trailing "?" turns any path the client appends into a query string, so the HTML page
        // comes back instead of JSON.
        assertEquals(app.getString(R.string.error_json_parse), failure(server.server.getBaseUrl() + "/media/page.html?"));
    }

    @Test
    public void aTransportErrorReportsNoConnection() throws Exception {
        // Binding to a free port and closing it again leaves a loopback port with no listener, so
        // the connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertEquals(app.getString(R.string.error_network_timeout), failure("http://127.0.0.1:" + closed.getLocalPort()));
    }
}
