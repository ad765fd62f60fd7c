/*
 * Holds one rectangular region with position, size, duration and a list of Timeline entries,
 * filled from a server JSON object or from an Android Parcel. convertToArray walks a JSON array
 * and hands each element to convertToObject. convertToObject reads every field with opt getters
 * and passes the nested timelines array to Timeline.convertToArray. The Parcel constructor must
 * read fields in the same order writeToParcel writes them, because a Parcel is read back by
 * position.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Block implements Parcelable {
    private int id;
    private String uuid;
    private float x;
    private float y;
    private float width;
    private float height;
    private int duration;
    /**
     * Stays null after the no-argument constructor until setTimelines or addTimeline runs; the
     * six-argument constructor starts it as an empty list.
     */
    private List<Timeline> timelines;
    private String created;
    private String updated;

    public Block() {
    }

    /**
     * Leaves uuid, created and updated null; only timelines gets a fresh list.
     */
    public Block(int id, float x, float y, float width, float height, int duration) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.timelines = new ArrayList<>();
    }

    /**
     * Each read consumes the next value in the order writeToParcel wrote it, so reordering one
     * read shifts every later field onto the wrong bytes.
     */
    protected Block(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        x = in.readFloat();
        y = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        duration = in.readInt();
        // Rebuilds each Timeline through its CREATOR, matching the writeTypedList call in
        // writeToParcel.
        timelines = in.createTypedArrayList(Timeline.CREATOR);
        created = in.readString();
        updated = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeInt(duration);
        dest.writeTypedList(timelines);
        dest.writeString(created);
        dest.writeString(updated);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild Block objects from a Parcel.
     */
    public static final Creator<Block> CREATOR = new Creator<Block>() {
        @Override
        public Block createFromParcel(Parcel in) {
            return new Block(in);
        }

        @Override
        public Block[] newArray(int size) {
            return new Block[size];
        }
    };

    /**
     * A null array yields an empty list, never null. Entries that are not JSON objects come back
     * null from optJSONObject and are dropped, so [{...}, 5, {...}] gives two blocks.
     */
    public static List<Block> convertToArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<Block> objectList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Block object = convertToObject(jsonArray.optJSONObject(i));
            if (object != null) {
                objectList.add(object);
            }
        }
        return objectList;
    }

    public static Block convertToObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        Block object = new Block();
        object.setId(json.optInt("id"));
        object.setUuid(json.optString("uuid"));
        // optDouble gives NaN for a missing or non-numeric key, so absent x, y, width or height
        // become NaN rather than 0, while a missing id or duration becomes 0.
        object.setX((float) json.optDouble("x"));
        object.setY((float) json.optDouble("y"));
        object.setWidth((float) json.optDouble("width"));
        object.setHeight((float) json.optDouble("height"));
        object.setDuration(json.optInt("duration"));
        object.setTimelines(Timeline.convertToArray(json.optJSONArray("timelines")));
        object.setCreated(json.optString("created"));
        object.setUpdated(json.optString("updated"));

        return object;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<Timeline> getTimelines() {
        return timelines;
    }

    public void setTimelines(List<Timeline> timelines) {
        this.timelines = timelines;
    }

    /**
     * Creates the list lazily, because the no-argument constructor or setTimelines(null) can leave
     * it null.
     */
    public void addTimeline(Timeline timeline) {
        if (this.timelines == null) {
            this.timelines = new ArrayList<>();
        }
        this.timelines.add(timeline);
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Overload taking an int; the value is widened to float and stored in the same field that
     * setHeight(float) writes.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
