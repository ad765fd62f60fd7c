/*
 * Runs Player's network calls against the ContentServer started by ServerRule, and checks both the
 * requests the server received and what the listeners were told. Volley delivers its answers on
 * the main looper, so every wait goes through ServerRule.waitFor. That method idles the looper
 * until the expected number of callbacks has been collected, and fails after 10 s.
 */
package com.jalvavel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.jalvavel.application.MyApplication;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.ContentServer;
import testsupport.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    /**
     * Must equal the uuid in the data folder's campaign.json, because the server answers a QR
     * preview only when qrcode matches that field.
     */
    private static final String UUID = "c0000000-0000-4000-8000-000000000001";
    @Rule public ServerRule server = new ServerRule();
    private final MyApplication app = MyApplication.getInstance();

    @Test
    public void previewByQrCodeHandsBackTheCampaignOrTheRefusal() throws Exception {
        final List<Object[]> got = new ArrayList<>();
        // Of the eight callback arguments, only the campaign and the ServerResponse are kept.
        Player.preview(app, UUID, false, (c, u, campaign, s, r, p, config, res) -> got.add(new Object[]{campaign, res}));
        // Waiting before the second call fixes the order in got: entry 0 is the matching preview
        // and entry 1 is the refused one.
        ServerRule.waitFor(() -> got.size() == 1);
        Player.previewCampaign(app, "unknown", false, (c, u, campaign, s, r, p, config, res) -> got.add(new Object[]{campaign, res}));
        ServerRule.waitFor(() -> got.size() == 2);
        assertEquals(UUID, server.server.calls("/previewByQRCode").get(0).params.get("qrcode"));
        assertEquals(2, ((Campaign) got.get(0)[0]).getLayouts().size());
        assertNull(got.get(0)[1]);
        assertEquals("unknown", server.server.calls("/previewByQRCodeOfCampaign").get(0).params.get("qrcode"));
        // The server replies with status 0 and detail "Campaign not found", which reaches the
        // listener as a null campaign together with that error.
        assertNull(got.get(1)[0]);
        assertEquals("Campaign not found", ((ServerResponse) got.get(1)[1]).getDetail());
    }

    @Test
    public void notifyCallsReachTheServerAndReportItsAnswer() throws Exception {
        // The loop below expects api_key and api_secret joined by a colon in the Authorization
        // header.
        app.setBusiness(Business.convertToObject(new JSONObject("{\"api_key\":\"sample-api-key\",\"api_secret\":\"sample-api-secret\"}")));
        app.setAccessToken("token-1");
        // The download reports are expected to send this campaign's uuid as clog_uuid[0].
        app.setNextCampaign(Campaign.convertToObject(new JSONObject("{\"uuid\":\"" + UUID + "\"}")));
        final List<Boolean> answers = new ArrayList<>();
        // Records true only for a success that carries no error response, so a single false means
        // some call failed.
        Player.OnBooleanResponseListener listener = (result, res) -> answers.add(result && res == null);
        // These three run at once; the server answers each with an empty 200 body, and that must
        // still count as success.
        Player.notifyRestart(app, "device-1", listener);
        Player.notifyUpdate(app, "device-1", listener);
        Player.notifyUpdateChecker(app, "device-1", listener);
        ServerRule.waitFor(() -> answers.size() == 3);
        Player.startDownload(app, "image", 1, 5, "download", listener);
        ServerRule.waitFor(() -> answers.size() == 4);
        Player.downloading(app, "image", 1, 5, "download", listener);
        ServerRule.waitFor(() -> answers.size() == 5);
        Player.finishDownload(app, "image", 1, 5, "download", listener);
        ServerRule.waitFor(() -> answers.size() == 6);
        assertFalse(answers.contains(false));
        String[] paths = {"/notifyRestart", "/notifyUpdate", "/notifyUpdateChecker", "/notifyStartDownloadCampaign", "/notifyDownloadingFileInCampaign", "/notifyFinishDownloadCampaign"};
        for (int i = 0; i < paths.length; i++) {
            ContentServer.Call call = server.server.calls(paths[i]).get(0);
            assertEquals(paths[i], "sample-api-key:sample-api-secret", call.headers.get("Authorization"));
            assertEquals(paths[i], "token-1", call.headers.get("AccessToken"));
            // The first three paths send the device as device_id; the download reports send the
            // campaign uuid as clog_uuid[0] instead.
            assertEquals(paths[i], i < 3 ? "device-1" : UUID, call.params.get(i < 3 ? "device_id" : "clog_uuid[0]"));
        }
    }
}
