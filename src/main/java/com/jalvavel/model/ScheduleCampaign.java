/*
 * Models one scheduled run of a campaign: the nested Campaign, start and end date and time
 * strings, start and end timestamps, and a permanent flag. Instances are built from server JSON
 * through convertToArray, which calls convertToObject for each element. They are passed between
 * Android components as a Parcelable, rebuilt through CREATOR and the Parcel constructor.
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleCampaign implements Parcelable {

    private Campaign campaign;
    private String startdate;
    private String starttime;
    private String enddate;
    private String endtime;
    /**
     * Starts false, but convertToObject always overwrites it with optBoolean, which yields false
     * when the key is missing.
     */
    private boolean is_permanent = false;
    private long start_timestamp;
    private long end_timestamp;

    public ScheduleCampaign() {

    }

    /**
     * A null array gives an empty list rather than null. Elements that are not JSON objects come
     * back null from optJSONObject and are skipped, so [{...}, 5, {...}] yields two entries.
     */
    public static List<ScheduleCampaign> convertToArray(JSONArray jsonArray) {
        List<ScheduleCampaign> scheduleCampaigns = new ArrayList<>();
        if (jsonArray == null)
            return scheduleCampaigns;
        for (int i = 0; i < jsonArray.length(); i++) {
            ScheduleCampaign scheduleCampaign = convertToObject(jsonArray.optJSONObject(i));
            if (scheduleCampaign != null)
                scheduleCampaigns.add(scheduleCampaign);
        }
        return scheduleCampaigns;
    }

    /**
     * Missing string keys become "" through optString, and missing timestamps become 0 through
     * optLong. The nested "campaign" object is passed to Campaign.convertToObject even when it is
     * absent.
     */
    public static ScheduleCampaign convertToObject(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        ScheduleCampaign scheduleCampaign = new ScheduleCampaign();
        scheduleCampaign.campaign = Campaign.convertToObject(jsonObject.optJSONObject("campaign"));

        scheduleCampaign.startdate = jsonObject.optString("startdate");
        scheduleCampaign.starttime = jsonObject.optString("starttime");
        scheduleCampaign.enddate = jsonObject.optString("enddate");
        scheduleCampaign.endtime = jsonObject.optString("endtime");
        scheduleCampaign.is_permanent = jsonObject.optBoolean("is_permanent");

        scheduleCampaign.start_timestamp = jsonObject.optLong("start_timestamp");
        scheduleCampaign.end_timestamp = jsonObject.optLong("end_timestamp");
        return scheduleCampaign;
    }

    /**
     * The read order (campaign, the four strings, the two longs, then the flag byte) mirrors
     * writeToParcel exactly. Reordering only one side shifts every later field onto the wrong
     * value.
     */
    protected ScheduleCampaign(Parcel in) {
        campaign = in.readParcelable(Campaign.class.getClassLoader());
        startdate = in.readString();
        starttime = in.readString();
        enddate = in.readString();
        endtime = in.readString();
        start_timestamp = in.readLong();
        end_timestamp = in.readLong();
        // The flag travels as a byte, and any nonzero byte reads back as true.
        is_permanent = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(campaign, flags);
        dest.writeString(startdate);
        dest.writeString(starttime);
        dest.writeString(enddate);
        dest.writeString(endtime);
        dest.writeLong(start_timestamp);
        dest.writeLong(end_timestamp);
        dest.writeByte((byte) (is_permanent ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel. newArray allocates
     * arrays of this type when a Parcel holds several instances.
     */
    public static final Creator<ScheduleCampaign> CREATOR = new Creator<ScheduleCampaign>() {
        @Override
        public ScheduleCampaign createFromParcel(Parcel in) {
            return new ScheduleCampaign(in);
        }

        @Override
        public ScheduleCampaign[] newArray(int size) {
            return new ScheduleCampaign[size];
        }
    };

    public Campaign getCampaign() {
        return campaign;
    }

    public long getEnd_timestamp() {
        return end_timestamp;
    }

    public String getEnddate() {
        return enddate;
    }

    public String getEndtime() {
        return endtime;
    }

    public long getStart_timestamp() {
        return start_timestamp;
    }

    public String getStartdate() {
        return startdate;
    }

    public String getStarttime() {
        return starttime;
    }

    public boolean is_permanent() {
        return is_permanent;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setEnd_timestamp(long end_timestamp) {
        this.end_timestamp = end_timestamp;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setIs_permanent(boolean is_permanent) {
        this.is_permanent = is_permanent;
    }

    public void setStart_timestamp(long start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }
}
