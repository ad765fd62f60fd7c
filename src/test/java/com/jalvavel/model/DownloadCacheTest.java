/*
 * Tests the URL-to-file download cache kept by DownloadObject and the file-status logs sent with
 * each campaign check. The first test checks that a URL is found while its file exists, and that a
 * missing file removes the row for good. The second runs two real checks against the stub server
 * with an enlarged campaign and two cached files, and reads the log counts from the second
 * request. The third computes logs straight from a hand-built campaign to see which timelines
 * count toward the file total.
 */
package com.jalvavel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.content.FileProvider;

import com.jalvavel.application.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import testsupport.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    @Rule public ServerRule server = new ServerRule();
    private final MyApplication app = MyApplication.getInstance();

    private void cache(String url, String name) throws Exception {
        // The file must exist in the download directory for a lookup to succeed, so it is created
        // before the row is added.
        new File(app.getDownloadDirectory(), name).createNewFile();
        DownloadObject.addToCache(app, new DownloadObject("", url, 1, name));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(server.data, name).toPath()), "UTF-8");
    }

    private void check() throws Exception {
        final boolean[] done = {false};
        // The flag is set only when the check reports success, so a failed check leaves waitFor
        // polling.
        app.checkCampaign(app, (ok, r) -> done[0] = ok);
        ServerRule.waitFor(() -> done[0]);
    }

    @Test
    public void findsACachedUrlAndForgetsItsRowWhenTheFileIsGone() throws Exception {
        // FileProvider keeps the roots of an earlier test's data folder in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        cache("http://host/a.png", "a.png");
        assertTrue(DownloadObject.isExistsURLInCache(app, "http://host/a.png"));
        File file = new File(app.getDownloadDirectory(), "a.png");
        file.delete();
        assertFalse(DownloadObject.isExistsURLInCache(app, "http://host/a.png"));
        file.createNewFile();
        // Still false after the file is recreated, which shows the earlier miss deleted the row
        // rather than only skipping it.
        assertFalse(DownloadObject.isExistsURLInCache(app, "http://host/a.png"));
    }

    @Test
    public void logsCountEachFeaturesFilesAndTheCachedOnes() throws Exception {
        JSONObject campaign = new JSONObject(read("campaign.json"));
        JSONArray timelines = campaign.getJSONArray("layouts").getJSONObject(0).getJSONArray("blocks").getJSONObject(0).getJSONArray("timelines");
        // Adds a video program with two URLs, and a mixed playlist with an image, a video, a
        // website and an item without a type.
        timelines.put(new JSONObject("{\"feature_name\":\"video_program\",\"jsondata\":{\"videoprogram\":[\"{{host}}/media/clip.mp4\",\"{{host}}/media/other.mp4\"]}}"));
        timelines.put(new JSONObject("{\"feature_name\":\"mixed_playlist\",\"jsondata\":{\"items\":[{\"type\":\"image\",\"src\":\"{{host}}/media/red.png\"},"
                + "{\"type\":\"video\",\"src\":\"{{host}}/media/clip.mp4\"},{\"type\":\"website\",\"src\":\"{{host}}/media/page.html\"},{\"src\":\"x\"}]}}"));
        Files.write(new File(server.data, "campaign.json").toPath(), campaign.toString().getBytes("UTF-8"));
        String id = server.server.newDeviceId();
        app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit().putString("device_id", id).commit();
        app.setBusiness(Business.convertToObject(new JSONObject(read("business.json"))));
        app.setAccessToken(server.server.newToken(id));
        // The first check loads the campaign as next campaign; the second reports logs for it, so
        // only the second request's parameters are read.
        check();
        String media = server.server.getBaseUrl() + "/media/";
        // The cached names differ from the URLs' file names, so a match depends on the URL alone.
        cache(media + "red.png", "r.png");
        cache(media + "clip.mp4", "c.mp4");
        check();
        Map<String, String> p = server.server.calls("/checkCampaign").get(1).params;
        // Both log entries carry the same uuid and the same counts.
        for (int i = 0; i < 2; i++) {
            assertEquals("c0000000-0000-4000-8000-000000000001", p.get("clog_uuid[" + i + "]"));
            assertEquals("9", p.get("clog_total_file[" + i + "]"));
            assertEquals("5", p.get("clog_downloaded_file[" + i + "]"));
        }
    }

    @Test
    public void logsSkipAPlainStringImageAndTimelinesWithoutTheirList() throws Exception {
        app.setNextCampaign(Campaign.convertToObject(new JSONObject("{'uuid':'c1','layouts':[{'blocks':[{'timelines':["
                + "{'feature_name':'image','jsondata':{'image':'a.png'}},{'feature_name':'slideshow','jsondata':{}},"
                + "{'feature_name':'video_program','jsondata':{}},{'feature_name':'mixed_playlist','jsondata':{}},"
                + "{'feature_name':'video','jsondata':{'src':'http://host/v.mp4'}}]}]}]}")));
        // Only the video counts. The image gives its file under "image" rather than "src", and the
        // three list features have empty jsondata, so none of them add a file.
        assertEquals(1, FileDownloadStatusLog.getLogs(app).get(0).getTotalFile());
    }
}
