/*
 * Holds a linked campaign together with what to do after the user stops interacting, an idle
 * duration and an action name, parcelled so it can be passed between Android components.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkCampaign implements Parcelable {
    private Campaign campaign;

    /**
     * With the no-argument constructor, duration is 0 and the action is "home"; the Parcel
     * constructor overwrites both.
     */
    private int idle_interaction_duration = 0;
    private String idle_interaction_action = "home";

    public LinkCampaign() {

    }

    /**
     * The read order (campaign, duration, action) must match writeToParcel; the campaign is
     * restored with Campaign's class loader, and a campaign written as null comes back as null.
     */
    protected LinkCampaign(Parcel in) {
        campaign = in.readParcelable(Campaign.class.getClassLoader());
        idle_interaction_duration = in.readInt();
        idle_interaction_action = in.readString();
    }

    public static final Creator<LinkCampaign> CREATOR = new Creator<LinkCampaign>() {
        @Override
        public LinkCampaign createFromParcel(Parcel in) {
            return new LinkCampaign(in);
        }

        @Override
        public LinkCampaign[] newArray(int size) {
            return new LinkCampaign[size];
        }
    };

    public Campaign getCampaign() {
        return campaign;
    }

    public String getIdleInteractionAction() {
        return idle_interaction_action;
    }

    public int getIdleInteractionDuration() {
        return idle_interaction_duration;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setIdleInteractionAction(String idle_interaction_action) {
        this.idle_interaction_action = idle_interaction_action;
    }

    public void setIdleInteractionDuration(int idle_interaction_duration) {
        this.idle_interaction_duration = idle_interaction_duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(campaign, i);
        parcel.writeInt(idle_interaction_duration);
        parcel.writeString(idle_interaction_action);
    }
}
