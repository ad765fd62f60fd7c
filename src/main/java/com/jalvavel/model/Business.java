/*
 * Carries a business record with identifiers, a name, an optional CustomImage and API credentials,
 * and converts it between org.json input, Gson-built JSON output and Android Parcels.
 * convertToArray feeds each array element to convertToObject, which passes the nested image to
 * CustomImage.convertToObject. getJSONString works the other way and writes the image URLs under
 * short keys. The Parcel constructor and writeToParcel share one field order, with the image
 * stored as a nested Parcelable between name and api_key.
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

public class Business implements Parcelable {
    private int id;
    private String uuid;
    private String name;
    private CustomImage image;
    private String api_key;
    private String api_secret;
    private String created;
    private String updated;

    public Business() {
    }

    protected Business(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        // Uses CustomImage's class loader so the nested Parcelable can be instantiated; this read
        // must stay at the same position as the writeParcelable call.
        image = in.readParcelable(CustomImage.class.getClassLoader());
        api_key = in.readString();
        api_secret = in.readString();
        created = in.readString();
        updated = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        // A null image is written as a null marker, which readParcelable turns back into null.
        dest.writeParcelable(image, flags);
        dest.writeString(api_key);
        dest.writeString(api_secret);
        dest.writeString(created);
        dest.writeString(updated);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild Business objects from a Parcel.
     */
    public static final Creator<Business> CREATOR = new Creator<Business>() {
        @Override
        public Business createFromParcel(Parcel in) {
            return new Business(in);
        }

        @Override
        public Business[] newArray(int size) {
            return new Business[size];
        }
    };

    /**
     * Returns an empty list for a null array; entries that are not objects are skipped because
     * convertToObject receives null for them.
     */
    public static List<Business> convertToArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<Business> objectList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Business object = convertToObject(jsonArray.optJSONObject(i));
            if (object != null) {
                objectList.add(object);
            }
        }
        return objectList;
    }

    public static Business convertToObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        Business object = new Business();
        object.setId(json.optInt("id"));
        object.setUuid(json.optString("uuid"));
        object.setName(json.optString("name"));
        // Only a present image key sets the field, so a JSON object without it leaves image null.
        if (json.has("image")) {
            object.setImage(CustomImage.convertToObject(json.optJSONObject("image")));
        }
        object.setApiKey(json.optString("api_key"));
        object.setApiSecret(json.optString("api_secret"));
        object.setCreated(json.optString("created"));
        object.setUpdated(json.optString("updated"));

        return object;
    }

    /**
     * Builds JSON with Gson rather than org.json. The image keys are the short codes s, m, l and
     * o, the same keys that convertToObject reads through CustomImage.
     */
    public static String getJSONString(Business object) {
        JsonObject json = new JsonObject();
        // Stays null when the business has no image, in which case json.add records image as a
        // JSON null.
        JsonObject jsonImage = null;
        if (object.getImage() != null) {
            jsonImage = new JsonObject();
            jsonImage.addProperty("s", object.getImage().getSmallURL()); //Small
            jsonImage.addProperty("m", object.getImage().getMediumURL()); //Medium
            jsonImage.addProperty("l", object.getImage().getHdURL()); //HD.Large
            jsonImage.addProperty("o", object.getImage().getOriginalURL()); //Original
        }
        json.add("image", jsonImage);
        // Numbers and strings go in as JSON primitives; addProperty with a null string stores a
        // JSON null under that key.
        json.addProperty("id", object.getId());
        json.addProperty("uuid", object.getUuid());
        json.addProperty("name", object.getName());
        json.addProperty("api_key", object.getApiKey());
        json.addProperty("api_secret", object.getApiSecret());
        json.addProperty("created", object.getCreated());
        json.addProperty("updated", object.getUpdated());

        // A fresh Gson serializes the assembled tree; the method reads fields only through getters
        // and leaves the object unchanged.
        return new Gson().toJson(json);
    }

    public String getApiKey() {
        return api_key;
    }

    public void setApiKey(String api_key) {
        this.api_key = api_key;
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

    public CustomImage getImage() {
        return image;
    }

    public void setImage(CustomImage image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getApiSecret() {
        return api_secret;
    }

    public void setApiSecret(String api_secret) {
        this.api_secret = api_secret;
    }
}
