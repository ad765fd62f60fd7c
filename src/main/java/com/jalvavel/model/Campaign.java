/*
 * Describes a campaign: its identity, screen feature and ratio settings, orientation, pixel size,
 * a list of CampaignLayout entries, and linked campaigns of the same type. convertToObject fills
 * the fields from org.json and hands layouts to CampaignLayout.convertToArray. It recurses through
 * convertToArray for link_campaigns, so linked campaigns can carry links of their own. The Parcel
 * constructor and writeToParcel mirror each other field by field, ending with the two typed lists.
 * getJSONString builds a Gson string from the same fields.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign implements Parcelable {
    /**
     * Values the orientation field can carry; no code in this class compares orientation against
     * them.
     */
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;
    private int id;
    private String uuid;
    private String name;
    private int feature;
    private int screen_ratio;
    private int orientation;
    private int width;
    private int height;
    private int ratio_width;
    private int ratio_height;
    private String created;
    private String updated;
    private List<CampaignLayout> layouts;
    /**
     * Starts as an empty list, so a campaign built with the no-argument constructor has a non-null
     * link list; the Parcel constructor and convertToObject both replace it.
     */
    private List<Campaign> link_campaigns = new ArrayList<>();

    public Campaign() {
    }

    protected Campaign(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        feature = in.readInt();
        screen_ratio = in.readInt();
        orientation = in.readInt();
        width = in.readInt();
        height = in.readInt();
        ratio_width = in.readInt();
        ratio_height = in.readInt();
        created = in.readString();
        updated = in.readString();
        // The typed lists come last in both the read order and the write order, and layouts must
        // be read before link_campaigns because writeToParcel writes them in that sequence.
        layouts = in.createTypedArrayList(CampaignLayout.CREATOR);
        // Uses this class's own CREATOR, so each linked campaign is rebuilt by the same
        // constructor, including its layouts and its own links.
        link_campaigns = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeInt(feature);
        dest.writeInt(screen_ratio);
        dest.writeInt(orientation);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(ratio_width);
        dest.writeInt(ratio_height);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeTypedList(layouts);
        dest.writeTypedList(link_campaigns);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    /**
     * A null array yields an empty list. Entries that are not objects are dropped because
     * convertToObject returns null for them, so [{...}, null, {...}] gives two campaigns.
     */
    public static List<Campaign> convertToArray(JSONArray jsonArray) {
        List<Campaign> objectList = new ArrayList<>();
        if (jsonArray == null) {
            return objectList;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            Campaign object = convertToObject(jsonArray.optJSONObject(i));
            if (object != null) {
                objectList.add(object);
            }
        }
        return objectList;
    }

    public static Campaign convertToObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        Campaign object = new Campaign();
        object.setId(json.optInt("id"));
        object.setUuid(json.optString("uuid"));
        object.setFeature(json.optInt("feature"));
        object.setName(json.optString("name"));
        object.setScreen_ratio(json.optInt("screen_ratio"));
        object.setOrientation(json.optInt("orientation"));
        object.setWidth(json.optInt("width"));
        object.setHeight(json.optInt("height"));
        object.setRatio_width(json.optInt("ratio_width"));
        object.setRatio_height(json.optInt("ratio_height"));
        object.setCreated(json.optString("created"));
        object.setUpdated(json.optString("updated"));
        object.setLayouts(CampaignLayout.convertToArray(json.optJSONArray("layouts")));

        List<Campaign> linkCampaigns;
        // A missing key, a JSON null or a non-array value all end as an empty list, so a parsed
        // campaign never holds a null link list.
        if (json.has("link_campaigns") && !json.isNull("link_campaigns")) {
            // Each linked object goes through convertToObject again, so
            // {"link_campaigns":[{"link_campaigns":[{}]}]} yields a campaign with one link, and
            // that link has one link of its own.
            linkCampaigns = convertToArray(json.optJSONArray("link_campaigns"));
        } else {
            linkCampaigns = new ArrayList<>();
        }
        object.setLinkCampaigns(linkCampaigns);

        return object;
    }

    public static String getJSONString(Campaign object) {
        Gson gson = new Gson();
        JsonObject json = new JsonObject();
        json.addProperty("id", object.getId());
        json.addProperty("uuid", object.getUuid());
        json.addProperty("feature", object.getFeature());
        json.addProperty("name", object.getName());
        json.addProperty("screen_ratio", object.getScreen_ratio());
        json.addProperty("orientation", object.getOrientation());
        json.addProperty("width", object.getWidth());
        json.addProperty("height", object.getHeight());
        json.addProperty("ratio_width", object.getRatio_width());
        json.addProperty("ratio_height", object.getRatio_height());
        json.addProperty("created", object.getCreated());
        json.addProperty("updated", object.getUpdated());
        // Gson reflection serializes each list to a JSON string first, and that string is stored
        // as a string property, so layouts and link_campaigns appear in the result as quoted JSON
        // text, not as nested arrays.
        json.addProperty("layouts", gson.toJson(object.getLayouts()));
        json.addProperty("link_campaigns", gson.toJson(object.getLinkCampaigns()));

        // Serializes the assembled tree with a second Gson instance; the campaign itself is left
        // unchanged.
        return new Gson().toJson(json);
    }

    public int getFeature() {
        return feature;
    }

    public void setFeature(int feature) {
        this.feature = feature;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<CampaignLayout> getLayouts() {
        return layouts;
    }

    public void setLayouts(List<CampaignLayout> layouts) {
        this.layouts = layouts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getRatio_height() {
        return ratio_height;
    }

    public void setRatio_height(int ratio_height) {
        this.ratio_height = ratio_height;
    }

    public int getRatio_width() {
        return ratio_width;
    }

    public void setRatio_width(int ratio_width) {
        this.ratio_width = ratio_width;
    }

    public int getScreen_ratio() {
        return screen_ratio;
    }

    public void setScreen_ratio(int screen_ratio) {
        this.screen_ratio = screen_ratio;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<Campaign> getLinkCampaigns() {
        return link_campaigns;
    }

    public void setLinkCampaigns(List<Campaign> link_campaigns) {
        this.link_campaigns = link_campaigns;
    }
}
