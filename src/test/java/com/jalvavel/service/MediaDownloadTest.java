/*
 * Runs the campaign download service from start to finish against the ContentServer on its private
 * copy of stubs/data. Each test first edits files in that copy, then runService registers a device
 * and token and calls checkCampaign. It then handles the queued LoadAdvancedCampaignService intent
 * on the test thread. Most tests then wait for /notifyFinishDownloadCampaign before checking the
 * download cache, the files fetched from /media/ and the progress reports posted to the server.
 */
package com.jalvavel.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Business;
import com.jalvavel.model.DownloadObject;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.ContentServer;
import testsupport.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {
    @Rule public ServerRule server = new ServerRule();
    private final MyApplication app = MyApplication.getInstance();

    /**
     * Writes into the rule's temporary copy, so a change lasts for one test only. Returns base URL
     * + "/media/", which is what {{host}}/media/ becomes when the server reads a file.
     */
    private String write(String name, String text) throws Exception {
        Files.write(new File(server.data, name).toPath(), text.getBytes("UTF-8"));
        return server.server.getBaseUrl() + "/media/";
    }

    /**
     * The server's checkCampaign succeeds only when Authorization matches business.json and the
     * AccessToken was issued for the same device_id; this method sets up all three before calling
     * it.
     */
    private void runService() throws Exception {
        String id = server.server.newDeviceId();
        app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit().putString("device_id", id).commit();
        app.setBusiness(Business.convertToObject(new JSONObject(new String(Files.readAllBytes(new File(server.data, "business.json").toPath()), "UTF-8"))));
        app.setAccessToken(server.server.newToken(id));
        final boolean[] done = {false};
        // A successful check is expected to have queued the download service; its intent is taken
        // from the shadow application.
        app.checkCampaign(app, (ok, r) -> done[0] = ok);
        ServerRule.waitFor(() -> done[0]);
        Intent intent = shadowOf(app).getNextStartedService();
        // handleIntent calls onHandleIntent on this thread instead of on the service's worker
        // thread.
        Robolectric.buildIntentService(LoadAdvancedCampaignService.class, intent).create().handleIntent();
    }

    /**
     * First asserts the URL is recorded in the cache, then reads the file at the local path
     * DownloadObject maps that URL to under the download directory.
     */
    private byte[] cached(String url) throws Exception {
        assertTrue(url, DownloadObject.isExistsURLInCache(app, url));
        return Files.readAllBytes(new File(app.getDownloadDirectory(), DownloadObject.getLocalPathBySourceURL(app, url)).toPath());
    }

    @Test
    public void downloadsTheScheduleMediaReportsItAndScalesAWideImage() throws Exception {
        // 4000 x 400, so its width is ten times its height; this tests that scaling keeps the
        // aspect ratio.
        ImageIO.write(new BufferedImage(4000, 400, BufferedImage.TYPE_INT_RGB), "png", new File(server.data, "media/wide.png"));
        String campaign = new String(Files.readAllBytes(new File(server.data, "campaign.json").toPath()), "UTF-8");
        // Makes the campaign use wide.png in place of red.png; the returned base URL builds the
        // cache keys checked below.
        String media = write("campaign.json", campaign.replace("red.png", "wide.png"));
        runService();
        ServerRule.waitFor(() -> !server.server.calls("/notifyFinishDownloadCampaign").isEmpty());

        for (String f : new String[]{"green.png", "blue.png", "yellow.png", "clip.mp4"}) {
            // The other four files must be cached byte for byte as served.
            assertArrayEquals(f, Files.readAllBytes(new File(server.data, "media/" + f).toPath()), cached(media + f));
        }
        byte[] png = cached(media + "wide.png");
        Bitmap wide = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(wide.getWidth() < 4000);
        // Height must stay within 1 px of width/10 using integer division; for example, a width of
        // 2000 allows a height of 199 to 201.
        assertEquals(wide.getWidth() / 10, wide.getHeight(), 1);
        // Five entries: the four compared above plus wide.png.
        assertEquals(5, DownloadObject.getAllCached(app).size());

        // The start report gives the total as 5 with 0 downloaded; every progress report repeats
        // the total, and the finish report counts all 5 as downloaded.
        Map<String, String> start = server.server.calls("/notifyStartDownloadCampaign").get(0).params;
        assertEquals("c0000000-0000-4000-8000-000000000001", start.get("clog_uuid[0]"));
        assertEquals("5", start.get("clog_total_file[0]"));
        assertEquals("0", start.get("clog_downloaded_file[0]"));
        assertFalse(server.server.calls("/notifyDownloadingFileInCampaign").isEmpty());
        for (ContentServer.Call c : server.server.calls("/notifyDownloadingFileInCampaign")) {
            assertEquals("5", c.params.get("clog_total_file[0]"));
        }
        assertEquals("5", server.server.calls("/notifyFinishDownloadCampaign").get(0).params.get("clog_downloaded_file[0]"));
    }

    @Test
    public void downloadsMixedPlaylistAndLayoutAudioMediaThenNothingOnceCached() throws Exception {
        // The mp3 holds six text bytes, which is enough because the test only checks that it gets
        // cached.
        String media = write("media/jingle.mp3", "jingle");
        // One layout whose audio field and a mixed_playlist items list supply three URLs; the
        // server replaces {{host}} when it reads the file.
        write("campaign.json", "{\"uuid\":\"c1\",\"updated\":\"2024-01-01 00:00:00\",\"link_campaigns\":[],\"layouts\":[{\"uuid\":\"l1\",\"duration\":30,"
                + "\"audio\":\"{{host}}/media/jingle.mp3\",\"blocks\":[{\"uuid\":\"k1\",\"width\":100,\"height\":100,\"timelines\":[{\"uuid\":\"t1\",\"feature_name\":\"mixed_playlist\",\"duration\":30,"
                + "\"jsondata\":{\"items\":[{\"type\":\"image\",\"src\":\"{{host}}/media/green.png\"},{\"type\":\"video\",\"src\":\"{{host}}/media/clip.mp4\"}]}}]}]}]}");
        runService();
        ServerRule.waitFor(() -> !server.server.calls("/notifyFinishDownloadCampaign").isEmpty());
        for (String f : new String[]{"jingle.mp3", "green.png", "clip.mp4"}) {
            cached(media + f);
        }

        // A second run with a plain intent while everything is cached; the fixed 500 ms sleep
        // gives any new start report time to arrive before the count is checked.
        Robolectric.buildIntentService(LoadAdvancedCampaignService.class, new Intent(app, LoadAdvancedCampaignService.class)).create().handleIntent();
        Thread.sleep(500);
        assertEquals(1, server.server.calls("/notifyStartDownloadCampaign").size());
    }

    @Test
    public void doesNothingOutsideThePolicyDownloadWindow() throws Exception {
        // A specific window from 00:00 to 00:00, which the test expects to block downloading at
        // any time of day.
        write("config.json", "{\"policy\":{\"download_time\":{\"is_specific\":\"1\",\"start\":\"00:00\",\"end\":\"00:00\"}}}");
        runService();
        // await gives null when no start report arrives within 500 ms.
        assertNull(server.server.await("/notifyStartDownloadCampaign", 500));
        assertTrue(DownloadObject.getAllCached(app).isEmpty());
    }

    @Test
    public void fetchesEachMediaFileOnce() throws Exception {
        runService();
        ServerRule.waitFor(() -> !server.server.calls("/notifyFinishDownloadCampaign").isEmpty());
        for (String f : new String[]{"red.png", "green.png", "blue.png", "yellow.png", "clip.mp4"}) {
            // The server lists the same campaign both as campaign and inside
            // advance_and_schedule_campaigns, yet each file must be requested exactly once.
            assertEquals(f, 1, server.server.calls("/media/" + f).size());
        }
    }

    @Test
    public void downloadsInsideAPolicyWindowThatSpansMidnight() throws Exception {
        // From this minute to the one before it: the window crosses midnight and holds now.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        write("config.json", "{\"policy\":{\"download_time\":{\"is_specific\":\"1\",\"start\":\"" + hm.format(now)
                + "\",\"end\":\"" + hm.format(now - 60000) + "\"}}}");
        runService();
        // The test passes only if the run finishes; otherwise waitFor fails after 10 s.
        ServerRule.waitFor(() -> !server.server.calls("/notifyFinishDownloadCampaign").isEmpty());
    }

    @Test
    public void skipsAPlainStringImageAndTimelinesWithoutTheirListAndDownloadsTheRest() throws Exception {
        // A plain string image, and slideshow, video_program and mixed_playlist timelines with
        // empty jsondata, must be skipped without stopping the run, so the video timeline's clip
        // still gets cached.
        String media = write("campaign.json", "{\"uuid\":\"c1\",\"updated\":\"2024-01-01 00:00:00\",\"link_campaigns\":[],\"layouts\":[{\"uuid\":\"l1\",\"duration\":30,"
                + "\"blocks\":[{\"uuid\":\"k1\",\"width\":100,\"height\":100,\"timelines\":[{\"feature_name\":\"image\",\"jsondata\":{\"image\":\"red.png\"}},"
                + "{\"feature_name\":\"slideshow\",\"jsondata\":{}},{\"feature_name\":\"video_program\",\"jsondata\":{}},{\"feature_name\":\"mixed_playlist\",\"jsondata\":{}},"
                + "{\"feature_name\":\"video\",\"jsondata\":{\"src\":\"{{host}}/media/clip.mp4\"}}]}]}]}");
        runService();
        ServerRule.waitFor(() -> !server.server.calls("/notifyFinishDownloadCampaign").isEmpty());
        cached(media + "clip.mp4");
    }
}
