/*
 * Pins two JSON reading rules of the models on small inline objects; org.json accepts
 * single-quoted strings, which keeps them short.
 */
package com.jalvavel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    private static String link(String json) throws Exception {
        return Timeline.convertToObject(new JSONObject(json)).getLinkCampaign();
    }

    private static CampaignLayout layout(String json) throws Exception {
        return CampaignLayout.convertToObject(new JSONObject(json));
    }

    @Test
    public void timelineLinkMulticontentComesFirst() throws Exception {
        // link_multicontent wins when it is set; when it is null the value comes from
        // link_campaign, and when both are missing or null the result is the string "0".
        assertEquals("m", link("{'link_multicontent':'m','link_campaign':'c'}"));
        assertEquals("c", link("{'link_multicontent':null,'link_campaign':'c'}"));
        assertEquals("0", link("{'link_campaign':null}"));
    }

    @Test
    public void layoutAudioKeys() throws Exception {
        // Both audio keys together give audio_src. A bare audio value comes back as given. An
        // explicit null audio gives null for both audio and audios, even when audio_src is
        // present.
        CampaignLayout both = layout("{'audio':'a.mp3','audio_src':'http://h/a.mp3','audios':['http://h/b.mp3']}");
        assertEquals("http://h/a.mp3", both.getAudio());
        assertEquals(Collections.singletonList("http://h/b.mp3"), both.getAudios());
        assertEquals("a.mp3", layout("{'audio':'a.mp3'}").getAudio());
        CampaignLayout none = layout("{'audio':null,'audio_src':'http://h/a.mp3'}");
        assertNull(none.getAudio());
        assertNull(none.getAudios());
    }
}
