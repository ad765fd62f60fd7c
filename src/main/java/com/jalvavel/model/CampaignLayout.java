/*
 * Models one layout step of a campaign, with a duration, an ordering, an int campaign value, a
 * list of Block regions and audio sources. convertToObject reads these from org.json and passes
 * the blocks array to Block.convertToArray. It picks a single audio string from two possible keys.
 * convertToArray maps a whole array. The Parcel constructor and writeToParcel use the same order,
 * which puts audio and audios before blocks even though blocks is declared earlier.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignLayout implements Parcelable {
    private int id;
    private String uuid;
    private int duration;
    private int ordering;
    private int campaign;
    private String created;
    private String updated;
    private List<Block> blocks;
    private String audio;
    private List<String> audios;

    public CampaignLayout() {
    }

    protected CampaignLayout(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        duration = in.readInt();
        ordering = in.readInt();
        campaign = in.readInt();
        created = in.readString();
        updated = in.readString();
        audio = in.readString();
        // createStringArrayList returns null when writeStringList was given null, so a layout
        // without audios still has null audios after the Parcel round trip.
        audios = in.createStringArrayList();
        blocks = in.createTypedArrayList(Block.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeInt(duration);
        dest.writeInt(ordering);
        dest.writeInt(campaign);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeString(audio);
        dest.writeStringList(audios);
        dest.writeTypedList(blocks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CampaignLayout> CREATOR = new Creator<CampaignLayout>() {
        @Override
        public CampaignLayout createFromParcel(Parcel in) {
            return new CampaignLayout(in);
        }

        @Override
        public CampaignLayout[] newArray(int size) {
            return new CampaignLayout[size];
        }
    };

    /**
     * Returns an empty list for a null array and skips entries that are not objects.
     */
    public static List<CampaignLayout> convertToArray(JSONArray jsonArray) {
        List<CampaignLayout> objectList = new ArrayList<>();
        if (jsonArray == null) {
            return objectList;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            CampaignLayout object = convertToObject(jsonArray.optJSONObject(i));
            if (object != null) {
                objectList.add(object);
            }
        }
        return objectList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public static CampaignLayout convertToObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        CampaignLayout object = new CampaignLayout();
        object.setId(json.optInt("id"));
        object.setUuid(json.optString("uuid"));
        object.setDuration(json.optInt("duration"));
        object.setOrdering(json.optInt("ordering"));
        object.setCampaign(json.optInt("campaign"));
        object.setCreated(json.optString("created"));
        object.setUpdated(json.optString("updated"));
        // Block.convertToArray turns a missing blocks array into an empty list, so parsed layouts
        // never hold null blocks.
        object.setBlocks(Block.convertToArray(json.optJSONArray("blocks")));
        // isNull is true for a missing key as well as a JSON null, so audio stays null unless the
        // audio key holds a value, and then audio_src wins when it is present. For
        // {"audio":"a.mp3","audio_src":"b.mp3"} the field becomes b.mp3; for {"audio_src":"b.mp3"}
        // alone it stays null.
        object.setAudio(json.isNull("audio") ? null : (json.has("audio_src") ? json.optString("audio_src") : json.optString("audio")));

        // Without an audios key the list stays null. With one, a new list is filled element by
        // element, each element converted to a string by optString.
        if (json.has("audios")) {
            object.setAudios(new ArrayList<String>());

            JSONArray audios = json.optJSONArray("audios");
            for (int i = 0; i < audios.length(); i++) {
                object.getAudios().add(audios.optString(i));
            }
        }

        return object;
    }

    public int getCampaign() {
        return campaign;
    }

    public void setCampaign(int campaign) {
        this.campaign = campaign;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getOrdering() {
        return ordering;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public List<String> getAudios() {
        return audios;
    }

    public void setAudios(List<String> audios) {
        this.audios = audios;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
