/*
 * Holds up to four size variants of one image's URL (small, medium, hd and original). Instances
 * are filled from a compact JSON object keyed "s", "m", "l" and "o". The class implements
 * Parcelable so it can be passed between Android components. The parcel constructor reads the four
 * strings in the same order that writeToParcel writes them, so any field added to one must be
 * added to the other at the same position.
 */
package com.jalvavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CustomImage implements Parcelable {
    private String smallURL;
    private String mediumURL;
    private String hdURL;
    private String originalURL;

    public CustomImage() {

    }

    public CustomImage(Parcel in) {
        smallURL = in.readString();
        mediumURL = in.readString();
        hdURL = in.readString();
        originalURL = in.readString();
    }

    /**
     * Required by Parcelable; Android uses it to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<CustomImage> CREATOR = new Creator<CustomImage>() {
        @Override
        public CustomImage createFromParcel(Parcel in) {
            return new CustomImage(in);
        }

        @Override
        public CustomImage[] newArray(int size) {
            return new CustomImage[size];
        }
    };

    /**
     * Returns null for a null JSON object. Otherwise every key missing from the JSON becomes ""
     * through optString, so the fields are never null after conversion.
     */
    public static CustomImage convertToObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        CustomImage object = new CustomImage();
        object.setSmallURL(obj.optString("s"));
        object.setMediumURL(obj.optString("m"));
        // The JSON key "l" maps to the hd URL, not to a field with a matching letter.
        object.setHdURL(obj.optString("l"));
        object.setOriginalURL(obj.optString("o"));
        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(smallURL);
        dest.writeString(mediumURL);
        dest.writeString(hdURL);
        dest.writeString(originalURL);
    }

    public String getHdURL() {
        return hdURL;
    }

    public String getMediumURL() {
        return mediumURL;
    }

    public String getOriginalURL() {
        return originalURL;
    }

    public String getSmallURL() {
        return smallURL;
    }

    public void setHdURL(String hdURL) {
        this.hdURL = hdURL;
    }

    public void setMediumURL(String mediumURL) {
        this.mediumURL = mediumURL;
    }

    public void setOriginalURL(String originalURL) {
        this.originalURL = originalURL;
    }

    public void setSmallURL(String smallURL) {
        this.smallURL = smallURL;
    }
}
