/*
 * Describes a campaign that recurs daily or weekly between start and end dates and times. It is
 * built from JSON with convertToObject or convertToArray, and passed between components as a
 * Parcelable. The nested campaign is parsed by Campaign.convertToObject. Dates, times, type and
 * the day-of-week string are kept as raw strings; this class only stores them and does not decide
 * when the campaign runs.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepeatingCampaign implements Parcelable {
    /**
     * These are the values expected in type; convertToObject stores whatever string arrives, so
     * other values pass through unchanged.
     */
    public static final String TYPE_WEEKLY = "weekly";
    public static final String TYPE_DAILY = "daily";

    private Campaign campaign;
    private String startdate;
    private String starttime;
    private String enddate;
    private String endtime;
    private String dow_string;
    private boolean everyday;
    private String type;

    public RepeatingCampaign() {

    }

    /**
     * The read order (campaign, the four date and time strings, type, the everyday byte,
     * dow_string) must mirror writeToParcel. everyday travels as one byte: 1 for true, 0 for
     * false.
     */
    protected RepeatingCampaign(Parcel in) {
        campaign = in.readParcelable(Campaign.class.getClassLoader());
        startdate = in.readString();
        starttime = in.readString();
        enddate = in.readString();
        endtime = in.readString();
        type = in.readString();
        everyday = in.readByte() != 0;
        dow_string = in.readString();
    }

    /**
     * A null array gives an empty list, and elements that are not objects are dropped. The result
     * may still contain entries whose campaign is null; getLogs in FileDownloadStatusLog skips
     * those.
     */
    public static List<RepeatingCampaign> convertToArray(JSONArray arr) {
        List<RepeatingCampaign> objs = new ArrayList<>();

        if (arr == null) {
            return objs;
        }

        for (int i = 0; i < arr.length(); i++) {
            RepeatingCampaign obj = RepeatingCampaign.convertToObject(arr.optJSONObject(i));

            if (obj != null) {
                objs.add(obj);
            }
        }

        return objs;
    }

    /**
     * Returns null only for a null input. A missing or non-object campaign key hands null to
     * Campaign.convertToObject; missing string keys become empty strings.
     */
    public static RepeatingCampaign convertToObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        RepeatingCampaign repeatingCampaign = new RepeatingCampaign();
        repeatingCampaign.campaign = Campaign.convertToObject(obj.optJSONObject("campaign"));
        repeatingCampaign.startdate = obj.optString("startdate");
        repeatingCampaign.starttime = obj.optString("starttime");
        repeatingCampaign.enddate = obj.optString("enddate");
        repeatingCampaign.endtime = obj.optString("endtime");
        repeatingCampaign.type = obj.optString("type");
        // When their keys are absent, everyday defaults to false and dow_string to an empty
        // string. An entry with neither key therefore parses as not everyday, with no days listed.
        repeatingCampaign.everyday = obj.has("everyday") ? obj.optBoolean("everyday") : false;
        repeatingCampaign.dow_string = obj.has("dow_string") ? obj.optString("dow_string") : "";

        return repeatingCampaign;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public String getDOWString() {
        return dow_string;
    }

    public String getEnddate() {
        return enddate;
    }

    public String getEndtime() {
        return endtime;
    }

    public String getStartdate() {
        return startdate;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getType() {
        return type;
    }

    public boolean isEveryday() {
        return everyday;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setDOWString(String dow_string) {
        this.dow_string = dow_string;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setEveryday(boolean everyday) {
        this.everyday = everyday;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(campaign, flags);
        dest.writeString(startdate);
        dest.writeString(starttime);
        dest.writeString(enddate);
        dest.writeString(endtime);
        dest.writeString(type);
        // The boolean is packed into a byte for writeByte; the Parcel constructor reverses this by
        // treating any non-zero byte as true.
        dest.writeByte((byte) (everyday ? 1 : 0));
        dest.writeString(dow_string);
    }

    public static final Creator<RepeatingCampaign> CREATOR = new Creator<RepeatingCampaign>() {
        @Override
        public RepeatingCampaign createFromParcel(Parcel in) {
            return new RepeatingCampaign(in);
        }

        @Override
        public RepeatingCampaign[] newArray(int size) {
            return new RepeatingCampaign[size];
        }
    };
}
