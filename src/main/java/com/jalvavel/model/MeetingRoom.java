/*
 * Models a meeting room with its agendas, built from JSON through convertToObject or
 * convertToArray and passed between Android components as a Parcelable. convertToArray maps each
 * element through convertToObject, which hands the agendas array to
 * MeetingRoomAgenda.convertToArray.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingRoom implements Parcelable {

    private int id;
    private String uuid;
    private String name;
    private String description;
    private List<MeetingRoomAgenda> agendas;

    public MeetingRoom() {

    }

    /**
     * Reads id, uuid, name, description and agendas in the same order writeToParcel writes them.
     */
    protected MeetingRoom(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        description = in.readString();
        agendas = in.createTypedArrayList(MeetingRoomAgenda.CREATOR);
    }

    /**
     * Returns null only for a null input. Missing keys fall back to the optInt and optString
     * defaults, 0 and an empty string, so a partial object still yields a room. A missing or
     * non-array agendas key gives an empty list rather than null.
     */
    public static MeetingRoom convertToObject(JSONObject obj) {

        if (obj == null) {
            return null;
        }

        MeetingRoom meetingRoom = new MeetingRoom();
        meetingRoom.id = obj.optInt("id");
        meetingRoom.uuid = obj.optString("uuid");
        meetingRoom.description = obj.optString("description");
        meetingRoom.name = obj.optString("name");
        meetingRoom.agendas = MeetingRoomAgenda.convertToArray(obj.optJSONArray("agendas"));

        return meetingRoom;
    }

    /**
     * A null array yields an empty list. Elements that are not JSON objects come back from
     * optJSONObject as null, convertToObject returns null for them, and they are dropped, so
     * [{"id":1}, 5] gives one room.
     */
    public static List<MeetingRoom> convertToArray(JSONArray array) {


        if (array == null) {
            return new ArrayList<>();
        }

        List<MeetingRoom> objs = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            MeetingRoom obj = MeetingRoom.convertToObject(array.optJSONObject(i));

            if (obj != null) {
                objs.add(obj);
            }
        }

        return objs;

    }

    public List<MeetingRoomAgenda> getAgendas() {
        return agendas;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAgendas(List<MeetingRoomAgenda> agendas) {
        this.agendas = agendas;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeTypedList(agendas);
    }

    public static final Creator<MeetingRoom> CREATOR = new Creator<MeetingRoom>() {
        @Override
        public MeetingRoom createFromParcel(Parcel in) {
            return new MeetingRoom(in);
        }

        @Override
        public MeetingRoom[] newArray(int size) {
            return new MeetingRoom[size];
        }
    };
}
