/*
 * Models one entry of a playback timeline: a feature type given as a numeric code and a name, an
 * opaque jsondata string, a duration, an ordering, a linked campaign id and idle-interaction
 * settings. Entries are parsed from server JSON through convertToArray and convertToObject, or
 * built locally with the three-argument constructor. They are passed between components as a
 * Parcelable. The public constants are the values that getFeature and getFeatureName are compared
 * against.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Timeline implements Parcelable {
    /**
     * Numeric feature codes as received in the "feature" key; the values are not contiguous, so
     * compare against these constants rather than ranges.
     */
    public static final int FEATURE_WEB_URL = 1;
    public static final int FEATURE_MARQUEE = 3;
    public static final int FEATURE_IMAGE = 4;
    public static final int FEATURE_VIDEO = 5;
    public static final int FEATURE_MULTI_CONTENT = 90;
    public static final int FEATURE_SLIDESHOW = 6;
    public static final int FEATURE_RSS_FEED_SCROLLING = 20;
    public static final int FEATURE_VIDEO_PROGRAM = 11;
    public static final int FEATURE_DATETIME = 8;
    public static final int FEATURE_LIVESTREAM = 13;
    public static final int FEATURE_MEETING_ROOM = 17;
    public static final int FEATURE_FACEBOOK_VIDEO = 27;
    public static final int FEATURE_VIDEO_STREAMING = 28;

    /**
     * Names as received in "feature_name". Several of these (youtube, youtube_playlist,
     * mixed_playlist, queue_calling) have no numeric counterpart above.
     */
    public static final String FEATURE_NAME_WEB_URL = "web_url";
    public static final String FEATURE_NAME_MARQUEE = "marquee";
    public static final String FEATURE_NAME_IMAGE = "image";
    public static final String FEATURE_NAME_VIDEO = "video";
    public static final String FEATURE_NAME_SLIDESHOW = "slideshow";
    public static final String FEATURE_NAME_RSS_FEED_SCROLLING = "rssfeed_scrolling";
    public static final String FEATURE_NAME_VIDEO_PROGRAM = "video_program";
    public static final String FEATURE_NAME_DATETIME = "datetime";
    public static final String FEATURE_NAME_YOUTUBE = "youtube";
    public static final String FEATURE_NAME_YOUTUBE_PLAYLIST = "youtube_playlist";
    public static final String FEATURE_NAME_LIVESTREAM = "livestream";
    public static final String FEATURE_NAME_MEETING_ROOM = "meeting_room";
    public static final String FEATURE_NAME_FACEBOOK_VIDEO = "facebook_video";
    public static final String FEATURE_NAME_VIDEO_STREAMING = "video_streaming";
    public static final String FEATURE_NAME_MIXED_PLAYLIST = "mixed_playlist";
    public static final String FEATURE_NAME_QUEUE_CALLING = "queue_calling";

    private int id;
    private String uuid;
    private int ordering;
    private String feature_name;
    private int feature;
    /**
     * Holds the linked id as a string; convertToObject sets "0" when no link is given.
     */
    private String link_campaign;
    /**
     * These defaults (0 and "home") survive JSON parsing when the keys are absent or null. Local
     * construction also keeps them.
     */
    private int idle_interaction_duration = 0;
    private String idle_interaction_action = "home";
    private String jsondata;
    private int duration;
    private String created;
    private String updated;

    public Timeline() {
    }

    /**
     * Builds an entry without server data: id, ordering and the other fields keep their defaults.
     * The strings stay null, except idle_interaction_action, which keeps "home".
     */
    public Timeline(int feature, String jsondata, int duration) {
        this.feature = feature;
        this.jsondata = jsondata;
        this.duration = duration;
    }

    /**
     * A null array yields an empty list. Non-object elements are skipped because convertToObject
     * returns null for them.
     */
    public static List<Timeline> convertToArray(JSONArray jsonArray) {
        if (jsonArray == null)
            return new ArrayList<>();
        List<Timeline> timelines = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Timeline timeline = convertToObject(jsonArray.optJSONObject(i));
            if (timeline != null)
                timelines.add(timeline);
        }
        return timelines;
    }

    /**
     * Returns null for a null input. Missing numeric keys read as 0 through optInt and missing
     * string keys as "" through optString, so a bare {} gives id 0, feature 0 and feature_name "".
     */
    public static Timeline convertToObject(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        Timeline timeline = new Timeline();
        timeline.id = jsonObject.optInt("id");
        timeline.uuid = jsonObject.optString("uuid");
        timeline.jsondata = jsonObject.optString("jsondata");
        timeline.duration = jsonObject.optInt("duration");
        timeline.ordering = jsonObject.optInt("ordering");
        timeline.created = jsonObject.optString("created");
        timeline.updated = jsonObject.optString("updated");
        timeline.feature = jsonObject.optInt("feature");
        timeline.feature_name = jsonObject.optString("feature_name");
        // link_multicontent takes precedence over link_campaign; "0" when neither is set
        if (jsonObject.has("link_multicontent") && !jsonObject.isNull("link_multicontent")) {
            timeline.link_campaign = jsonObject.optString("link_multicontent", "0");
        } else if (jsonObject.has("link_campaign") && !jsonObject.isNull("link_campaign")) {
            timeline.link_campaign = jsonObject.optString("link_campaign", "0");
        } else {
            timeline.link_campaign = "0";
        }
        // Only an entry that is present and non-null overwrites the default 0. A value that cannot
        // be read as a number also gives 0 through the optInt fallback.
        if (jsonObject.has("idle_interaction_duration") && !jsonObject.isNull("idle_interaction_duration"))
            timeline.idle_interaction_duration = jsonObject.optInt("idle_interaction_duration", 0);
        // Same rule as above, keeping "home" when the action is absent or null.
        if (jsonObject.has("idle_interaction_action") && !jsonObject.isNull("idle_interaction_action"))
            timeline.idle_interaction_action = jsonObject.optString("idle_interaction_action", "home");
        return timeline;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, including link_campaign and
     * the two idle settings at the end. Adding a field means adding it at the same position on
     * both sides.
     */
    protected Timeline(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        ordering = in.readInt();
        feature_name = in.readString();
        feature = in.readInt();
        jsondata = in.readString();
        duration = in.readInt();
        created = in.readString();
        updated = in.readString();
        link_campaign = in.readString();
        idle_interaction_duration = in.readInt();
        idle_interaction_action = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeInt(ordering);
        dest.writeString(feature_name);
        dest.writeInt(feature);
        dest.writeString(jsondata);
        dest.writeInt(duration);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeString(link_campaign);
        dest.writeInt(idle_interaction_duration);
        dest.writeString(idle_interaction_action);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static factory Android uses to rebuild Timeline instances, or arrays of them, from a Parcel.
     */
    public static final Creator<Timeline> CREATOR = new Creator<Timeline>() {
        @Override
        public Timeline createFromParcel(Parcel in) {
            return new Timeline(in);
        }

        @Override
        public Timeline[] newArray(int size) {
            return new Timeline[size];
        }
    };

    public String getCreated() {
        return created;
    }

    public int getDuration() {
        return duration;
    }

    public int getFeature() {
        return feature;
    }

    public String getFeatureName() {
        return feature_name;
    }

    public int getId() {
        return id;
    }

    public String getIdleInteractionAction() {
        return idle_interaction_action;
    }

    public int getIdleInteractionDuration() {
        return idle_interaction_duration;
    }

    public String getJsondata() {
        return jsondata;
    }

    public String getLinkCampaign() {
        return link_campaign;
    }

    public int getOrdering() {
        return ordering;
    }

    public String getUpdated() {
        return updated;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFeature(int feature) {
        this.feature = feature;
    }

    public void setFeatureName(String feature_name) {
        this.feature_name = feature_name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdleInteractionAction(String idle_interaction_action) {
        this.idle_interaction_action = idle_interaction_action;
    }

    public void setIdleInteractionDuration(int idle_interaction_duration) {
        this.idle_interaction_duration = idle_interaction_duration;
    }

    public void setJsondata(String jsondata) {
        this.jsondata = jsondata;
    }

    public void setLinkCampaign(String link_campaign) {
        this.link_campaign = link_campaign;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
