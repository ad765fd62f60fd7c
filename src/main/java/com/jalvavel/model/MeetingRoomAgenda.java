/*
 * Models one agenda entry of a meeting room: identifiers, a title and subtitle, and start and end
 * moments, each kept as a combined datetime string plus separate date and time strings. Entries
 * are parsed from JSON through convertToObject and convertToArray and are parcelled for transfer
 * between components. All strings are stored exactly as received, with no parsing, format check or
 * ordering check between start and end.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingRoomAgenda implements Parcelable {
    private int id;
    private String uuid;
    private String title;
    private String subtitle;
    private String startdatetime;
    private String startdate;
    private String starttime;
    private String enddatetime;
    private String enddate;
    private String endtime;
    /**
     * Back reference to the owning room; JSON conversion does not fill it, so it stays null until
     * setMeetingRoom is called.
     */
    private MeetingRoom meetingRoom;

    public MeetingRoomAgenda() {

    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; the nine strings sit side by
     * side, so swapping two reads silently exchanges their values instead of failing.
     */
    protected MeetingRoomAgenda(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        title = in.readString();
        subtitle = in.readString();
        startdatetime = in.readString();
        startdate = in.readString();
        starttime = in.readString();
        enddatetime = in.readString();
        enddate = in.readString();
        endtime = in.readString();
        meetingRoom = in.readParcelable(MeetingRoom.class.getClassLoader());
    }

    /**
     * Returns null only for a null input. Each missing key becomes 0 for id or an empty string for
     * the others, so after conversion every string field is non-null. Example: {"title":"Standup"}
     * gives id 0, title "Standup", and every date and time field empty.
     */
    public static MeetingRoomAgenda convertToObject(JSONObject obj) {

        if (obj == null) {
            return null;
        }

        MeetingRoomAgenda agenda = new MeetingRoomAgenda();

        agenda.id = obj.optInt("id");
        agenda.uuid = obj.optString("uuid");
        agenda.title = obj.optString("title");
        agenda.subtitle = obj.optString("subtitle");
        agenda.startdatetime = obj.optString("startdatetime");
        agenda.startdate = obj.optString("startdate");
        agenda.starttime = obj.optString("starttime");
        agenda.enddatetime = obj.optString("enddatetime");
        agenda.enddate = obj.optString("enddate");
        agenda.endtime = obj.optString("endtime");

        return agenda;

    }

    /**
     * A null array yields an empty list. Elements that are not objects are dropped, so the result
     * can be shorter than the input array.
     */
    public static List<MeetingRoomAgenda> convertToArray(JSONArray array) {

        if (array == null) {
            return new ArrayList<>();
        }

        List<MeetingRoomAgenda> objs = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            MeetingRoomAgenda obj = MeetingRoomAgenda.convertToObject(array.optJSONObject(i));

            if (obj != null) {
                objs.add(obj);
            }
        }

        return objs;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEnddate() {
        return enddate;
    }

    public String getEnddatetime() {
        return enddatetime;
    }

    public String getEndtime() {
        return endtime;
    }

    public int getId() {
        return id;
    }

    public MeetingRoom getMeetingRoom() {
        return meetingRoom;
    }

    public String getStartdate() {
        return startdate;
    }

    public String getStartdatetime() {
        return startdatetime;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getUuid() {
        return uuid;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public void setEnddatetime(String enddatetime) {
        this.enddatetime = enddatetime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMeetingRoom(MeetingRoom meetingRoom) {
        this.meetingRoom = meetingRoom;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public void setStartdatetime(String startdatetime) {
        this.startdatetime = startdatetime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(startdatetime);
        dest.writeString(startdate);
        dest.writeString(starttime);
        dest.writeString(enddatetime);
        dest.writeString(enddate);
        dest.writeString(endtime);
        // The room is written last, matching the last read in the Parcel constructor; a null room
        // is written as null and read back as null.
        dest.writeParcelable(meetingRoom, flags);
    }

    public static final Creator<MeetingRoomAgenda> CREATOR = new Creator<MeetingRoomAgenda>() {
        @Override
        public MeetingRoomAgenda createFromParcel(Parcel in) {
            return new MeetingRoomAgenda(in);
        }

        @Override
        public MeetingRoomAgenda[] newArray(int size) {
            return new MeetingRoomAgenda[size];
        }
    };
}
