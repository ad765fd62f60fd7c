/*
 * Checks that model objects keep all their data across a round trip: a Campaign tree through an
 * Android Parcel, and a Player and a Business through their JSON string forms. Fixtures come from
 * stubs/data with {{host}} replaced by HOST, so URL checks can be built from the same constant.
 * Each round trip is judged by comparing the Gson JSON of the original and the restored object,
 * followed by a few spot checks on specific values.
 */
package com.jalvavel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.Gson;
import com.jalvavel.application.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {
    private static final String HOST = "http://127.0.0.1:8080";
    private final Gson gson = new Gson();

    /**
     * Resolves name against the working directory, so tests must run where stubs/data exists; the
     * bytes are decoded as UTF-8 before the placeholder is replaced.
     */
    private static JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data", name)), StandardCharsets.UTF_8).replace("{{host}}", HOST));
    }

    @Test
    public void campaignTreeSurvivesParcel() throws Exception {
        JSONObject json = read("campaign.json");
        // Reads the file again instead of reusing json, which avoids putting json inside itself
        // and gives a linked campaign whose whole tree must also survive the parcel.
        json.put("link_campaigns", new JSONArray().put(read("campaign.json").put("uuid", "linked")));
        JSONObject layout = json.getJSONArray("layouts").getJSONObject(0);
        // audio_src takes precedence over audio (see ModelRulesTest), so the assertion below
        // expects the full URL, not a.mp3.
        layout.put("audio", "a.mp3").put("audio_src", HOST + "/media/a.mp3").put("audios", new JSONArray().put(HOST + "/media/b.mp3"));
        // link_multicontent wins over link_campaign, so after the round trip this timeline must
        // report "linked" from getLinkCampaign.
        layout.getJSONArray("blocks").getJSONObject(1).getJSONArray("timelines").getJSONObject(0).put("link_multicontent", "linked");
        Campaign campaign = Campaign.convertToObject(json);

        Parcel parcel = Parcel.obtain();
        campaign.writeToParcel(parcel, 0);
        // Rewinds to the start of the written data; without this, createFromParcel would begin
        // reading at the end.
        parcel.setDataPosition(0);
        Campaign back = Campaign.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Any field that writeToParcel leaves out, or that is read back in a different order,
        // shows up here as a difference.
        assertEquals(gson.toJson(campaign), gson.toJson(back));
        CampaignLayout first = back.getLayouts().get(0);
        assertEquals(HOST + "/media/a.mp3", first.getAudio());
        assertEquals(HOST + "/media/b.mp3", first.getAudios().get(0));
        Block block = first.getBlocks().get(1);
        // A delta of 0 requires exactly 60 with no float drift.
        assertEquals(60f, block.getX(), 0);
        assertEquals("linked", block.getTimelines().get(0).getLinkCampaign());
        // jsondata comes back as a string, so it is parsed again to reach image.o, which must
        // still hold the URL with HOST in place of the placeholder.
        assertEquals(HOST + "/media/red.png", new JSONObject(first.getBlocks().get(0).getTimelines().get(0).getJsondata()).getJSONObject("image").getString("o"));
        assertEquals(4, back.getLinkCampaigns().get(0).getLayouts().get(0).getBlocks().size());
        assertEquals("linked", back.getLinkCampaigns().get(0).getUuid());
    }

    @Test
    public void playerAndBusinessJsonParseBack() throws Exception {
        // Sets non-default values for the settings fields so the round trip is tested on real data
        // rather than on defaults.
        Player player = Player.convertToObject(read("player.json").put("device_id", "device-1").put("daily_restart", "03:00")
                .put("regular_portrait", 1).put("portrait_rotation_angle", 90).put("low_performance_device", 1)
                .put("auto_screenshot", 1).put("screen_mode", 2));
        MyApplication app = MyApplication.getInstance();
        // commit writes synchronously, so getPlayer sees the stored "player" string at once.
        app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit().putString("player", Player.getJSONString(player)).commit();
        Player stored = app.getPlayer();
        assertEquals(gson.toJson(player), gson.toJson(stored));
        assertEquals(90, stored.getPortraitRotationAngle());
        assertNull(stored.getImage());

        Business business = Business.convertToObject(read("business.json"));
        Business back = Business.convertToObject(new JSONObject(Business.getJSONString(business)));
        assertEquals(gson.toJson(business), gson.toJson(back));
        assertEquals(HOST + "/media/logo.png", back.getImage().getHdURL());
    }
}
