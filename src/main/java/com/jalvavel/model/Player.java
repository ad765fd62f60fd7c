/*
 * Models one player record and holds the static network calls that drive a player device against
 * the server host from MyApplication. Each call builds a Volley form POST, adds the API key,
 * secret and access token as headers where needed, and queues it through MyApplication. The answer
 * comes back to an OnCheckCampaignResponseListener or an OnBooleanResponseListener. The main path
 * is checkCampaign: it sends the device id, device info, the stored file download logs and, when a
 * server is configured, an encrypted MAC string. It parses the reply into a command, campaigns,
 * schedules, a config string and a Player, and saves that Player as JSON in SharedPreferences
 * before the listener runs. Player also moves between components as a Parcelable, and is rebuilt
 * from JSON by convertToObject.
 */
package com.jalvavel.model;

import util.Encryptor;
import util.NetworkUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalvavel.activity.SplashScreenActivity;
import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field defaults here are the same fallbacks that convertToObject uses, so a Player built by hand
 * and one parsed from JSON with missing keys end up with the same values.
 */
public class Player implements Parcelable {
    private int id;
    private String uuid;
    private String name;
    private CustomImage image;
    private String device_id;
    /**
     * convertToObject never reads a platform key, so this stays "android" unless setPlatform is
     * called; getJSONString and the parcel still write it.
     */
    private String platform = "android";
    private String created;
    private String updated;
    /**
     * Width and height stay 0 unless the server JSON carries screen_size_width and
     * screen_size_height, because convertToObject only sets them when those keys are present.
     */
    private int screen_size_width;
    private int screen_size_height;

    private String date_expire;
    /**
     * Kept as a String, not a number; "-1" is both the initial value and the optString fallback in
     * convertToObject, so the two must be changed together.
     */
    private String daily_restart = "-1";
    private int regular_portrait = 0;
    /**
     * 270 also appears as the optInt fallback in convertToObject; keep both values in step, or
     * parsed and hand-built players will differ.
     */
    private int portrait_rotation_angle = 270;
    private int low_performance_device = 0;

    private int status;
    private int auto_screenshot = 0;
    /**
     * Starts at 1 and keeps that value when the server JSON has no screen_mode key, since
     * convertToObject only calls setScreenMode when the key exists.
     */
    private int screen_mode = 1;

    /**
     * Used by convertToObject and by callers; every field starts from its initializer.
     */
    public Player() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go in the same
     * position in both methods. Many neighbours are ints, so swapping two of them would not fail
     * but would silently trade values, for example status and auto_screenshot.
     */
    protected Player(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        // Uses CustomImage's class loader so the nested Parcelable can be found; a null image
        // written by writeParcelable reads back as null.
        image = in.readParcelable(CustomImage.class.getClassLoader());
        device_id = in.readString();
        platform = in.readString();
        created = in.readString();
        updated = in.readString();
        date_expire = in.readString();
        daily_restart = in.readString();
        regular_portrait = in.readInt();
        portrait_rotation_angle = in.readInt();
        low_performance_device = in.readInt();
        status = in.readInt();
        auto_screenshot = in.readInt();
        screen_mode = in.readInt();
        screen_size_width = in.readInt();
        screen_size_height = in.readInt();
    }

    /**
     * Asks the server what the player should show. Only deviceID and playingCampaignUUID reach the
     * request body; cur_id and cur_action are only logged. The result arrives on the listener: on
     * success, command, updated, campaign, the schedule and repeating lists, player and config,
     * with a null ServerResponse; on any failure, seven nulls and a non-null ServerResponse.
     */
    public static void checkCampaign(final Context context, final String deviceID, final String playingCampaignUUID,
                                     final int cur_id, final int cur_action, final boolean isShowProgress, final OnCheckCampaignResponseListener listener) {
        // The endpoint is the configured hostname with "/checkCampaign" appended, so the hostname
        // must not end in a slash or the path doubles it.
        final String url = String.format("%s/checkCampaign", MyApplication.getInstance().getHostname());
        Log.i("TAG_DEBUG_STANDALONE", "URL1: " + url);
        Log.i("TAG_DEBUG_URL", "URL: " + url);
        // deviceID must not be null here: android.util.Log rejects a null message with an
        // exception before any request is built.
        Log.i("TAG_DEBUG_STANDALONE", deviceID);
        Log.i("TAG_DEBUG_STANDALONE", MyApplication.getInstance().getDeviceInfo());
        Log.i("TAG_DEBUG_STANDALONE", String.valueOf(cur_id));
        Log.i("TAG_DEBUG_STANDALONE", String.valueOf(cur_action));

        // The loading indicator is a splash-screen feature, so it is shown only when the caller
        // asks for progress and the context really is that activity; other contexts get no UI
        // change.
        if (isShowProgress && context instanceof SplashScreenActivity) {
            ((SplashScreenActivity) context).toggleLoading(true);
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Uses the same test as the call site, so the indicator is turned off only
                        // in the case where it was turned on.
                        if (isShowProgress && context instanceof SplashScreenActivity) {
                            ((SplashScreenActivity) context).toggleLoading(false);
                        }

                        try {
                            Log.i("TAG_DEBUG_DEBUG", response);
                            JSONObject obj = new JSONObject(response);
                            // optInt returns 0 for a missing or non-numeric "status", so a body
                            // without a numeric status also takes this error branch;
                            // ServerResponse is built from the whole object.
                            if (obj.optInt("status") == 0) {
                                ServerResponse res = new ServerResponse(obj);
                                if (listener != null) listener.onEvent(null, null, null, null, null, null, null, res);
                            } else {
                                JSONObject data_obj = obj.optJSONObject("data");
                                String command = data_obj.optString("command");
                                String updated = data_obj.optString("updated");
                                Campaign campaign = Campaign.convertToObject(data_obj.optJSONObject("campaign"));
                                List<ScheduleCampaign> scheduleCampaignList = ScheduleCampaign.convertToArray(data_obj.optJSONArray("advance_and_schedule_campaigns"));
                                List<RepeatingCampaign> repeatingCampaignList = RepeatingCampaign.convertToArray(data_obj.optJSONArray("repeating_campaigns"));
                                // Falls back to the text "{}" when the server sends no config, so
                                // the listener always gets a string that parses as an empty JSON
                                // object rather than null or "".
                                String configuration = data_obj.has("config") ? data_obj.optString("config") : "{}";
                                Player player = null;
                                // The player is written to SharedPreferences under "player" before
                                // the listener fires. Code the listener triggers that reads that
                                // preference therefore already sees the new record: apply()
                                // updates the in-memory preferences at once and writes to disk in
                                // the background.
                                if (data_obj.has("player")) {
                                    Log.i("TAG_DEBUG_SCREENSHOT", "PLAYER: " + data_obj.optJSONObject("player").toString());
                                    player = Player.convertToObject(data_obj.optJSONObject("player"));
                                    SharedPreferences pref = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    // getJSONString uses the same key names convertToObject reads,
                                    // so the stored string can later be parsed back into a Player.
                                    editor.putString("player", Player.getJSONString(player));
                                    editor.apply();
                                }
                                // player is null when the data object has no "player" key, so
                                // listeners must not assume it is set on success.
                                if (listener != null) listener.onEvent(command, updated, campaign, scheduleCampaignList, repeatingCampaignList, player, configuration, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse res = new ServerResponse(context.getString(R.string.error_json_parse));
                            if (listener != null) listener.onEvent(null, null, null, null, null, null, null, res);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for network errors and non-success HTTP codes. It hides the
                // splash indicator whenever the context is the splash screen, then wraps the
                // VolleyError in a ServerResponse for the listener.
                if (context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity) context).toggleLoading(false);
                }
                ServerResponse res = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(null, null, null, null, null, null, null, res);
            }

        }) {

            // Volley calls getHeaders when the request is sent, not when it is queued, so the key,
            // secret and token are read at send time. Authorization is the API key and secret
            // joined by a colon.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                Log.i("TAG_DEBUG_VERIFY", "BIZ NAME: " + MyApplication.getInstance().getBusiness().getName());

                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            // Volley calls getParams on its worker when it encodes the form body, so the download
            // logs and MAC below are read at send time, not when checkCampaign is called.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                Log.i("TAG_DEBUG_STANDALONE", "REACH HERE");

                params.put("device_id", deviceID);
                // device_info is built with the currently playing campaign UUID, which is null
                // when the short overload is used.
                params.put("device_info", MyApplication.getInstance().buildDeviceInfoJson(playingCampaignUUID));

                List<FileDownloadStatusLog> logs =
                        FileDownloadStatusLog.getLogs(context);
                // Each log becomes five keys sharing one index, so the fields of one log can be
                // matched by that index. Two logs give ten entries, from clog_uuid[0] to
                // clog_downloaded_file[1]. No logs adds none of these keys.
                for (int i = 0; i < logs.size(); i++) {
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_updated[" + i + "]", logs.get(i).getCampaign().getUpdated());
                    params.put("clog_feature[" + i + "]", String.valueOf(logs.get(i).getCampaign().getFeature()));
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));

                    Log.i("TAG_DEBUG_DOWN_LOG", "CAMPAIGN: " + logs.get(i).getCampaign().getFeature() + " : " +
                            logs.get(i).getCampaign().getUuid() + ", UPDATED: " +
                            logs.get(i).getCampaign().getUpdated() + ", TOTAL FILES: " +
                            logs.get(i).getTotalFile() + ", DOWNLOAED: " +
                            logs.get(i).getDownloaded());
                }

                // The encrypted MAC value is added only when a server is configured; otherwise the
                // body has just the device fields and logs.
                if (MyApplication.getInstance().isServerConfigured()) {
                    String mac_address = NetworkUtils.getMacAddress("eth0");
                    // Prefers the wired interface and falls back to Wi-Fi only when eth0 gives
                    // null or an empty string.
                    if (mac_address == null || mac_address.equals("")) mac_address = NetworkUtils.getMacAddress("wlan0");
                    // The player's MAC, the server MAC and the private_key string resource are
                    // concatenated in that order before encryption, so changing the order changes
                    // the value sent.
                    params.put("player_mac_address_encrypted", Encryptor.encrypt(mac_address + MyApplication.getInstance().getServerMacAddress() + context.getString(R.string.private_key)));
                }
                return params;
            }
        };

        // Turns off Volley's response cache, so each call goes to the server instead of returning
        // a stored reply.
        stringRequest.setShouldCache(false);
        // Adding request to request queue.
        MyApplication.getInstance().addToQueue(stringRequest);
    }

    /**
     * Short form for callers with no playing campaign: it passes a null campaign UUID to the
     * device info and 0 for cur_id and cur_action, which the full form only logs.
     */
    public static void checkCampaign(Context context, String device_id, boolean isShowProgress,
                                     OnCheckCampaignResponseListener listener) {
        Player.checkCampaign(context, device_id, null, 0, 0, isShowProgress, listener);
    }

    /**
     * A null array gives an empty list, not null, so callers can iterate the result directly.
     */
    public static List<Player> convertToArray(JSONArray array) {
        if (array == null) return new ArrayList<>();
        List<Player> list = new ArrayList<>();
        Player object;
        for(int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for an entry that is not an object, and convertToObject
            // turns null into null, so such entries are skipped. For example [{...}, 5, {...}]
            // yields two players.
            object = Player.convertToObject(array.optJSONObject(i));
            if (object != null) list.add(object);
        }
        return list;
    }

    /**
     * Returns null for null input; otherwise fills a new Player from the object's keys.
     */
    public static Player convertToObject(JSONObject obj) {
        if (obj == null) return null;
        Player player = new Player();
        // optInt and optString fall back to 0 and the empty string, so missing id, uuid, name,
        // device_id, created, updated, date_expire or status never throw.
        player.setId(obj.optInt("id"));
        player.setUuid(obj.optString("uuid"));
        player.setName(obj.optString("name"));
        // image is set only when the key is present; without it the field stays null.
        if (obj.has("image")) player.setImage(CustomImage.convertToObject(obj.optJSONObject("image")));
        player.setDeviceId(obj.optString("device_id"));
        player.setCreated(obj.optString("created"));
        player.setUpdated(obj.optString("updated"));
        player.setDateExpire(obj.optString("date_expire"));
        player.setStatus(obj.optInt("status"));
        // These fallbacks match the field initializers, so a missing key leaves the same value a
        // new Player already has.
        player.setDailyRestart(obj.optString("daily_restart", "-1"));
        player.setRegularPortrait(obj.optInt("regular_portrait", 0));
        player.setPortraitRotationAngle(obj.optInt("portrait_rotation_angle", 270));
        player.setLowPerformanceDevice(obj.optInt("low_performance_device", 0));
        player.setAutoScreenshot(obj.optInt("auto_screenshot", 0));
        // The has checks keep the initializers: screen_mode stays 1 and the sizes stay 0 when the
        // keys are absent. A screen_mode that is present but not numeric becomes 1 through the
        // optInt fallback.
        if (obj.has("screen_mode")) player.setScreenMode(obj.optInt("screen_mode", 1));
        if (obj.has("screen_size_width")) player.setScreenSizeWidth(obj.optInt("screen_size_width"));
        if (obj.has("screen_size_height")) player.setScreenSizeHeight(obj.optInt("screen_size_height"));
        return player;
    }

    /**
     * Reports through the download-logging endpoint. The body carries only the stored file
     * download logs, and feature, campaign_id and total_files are not put into it. The listener
     * gets the server's boolean "data", or false with a ServerResponse on failure.
     */
    public static void downloading(final Context context, final String feature, final int campaign_id,
                                   final int total_files, final String tag, final OnBooleanResponseListener listener) {
        final String url = String.format("%s/notifyDownloadingFileInCampaign",
                MyApplication.getInstance().getHostname());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.i("TAG_DEBUG_TRACK", response);
                            JSONObject obj = new JSONObject(response);
                            // Same status rule as checkCampaign: 0, missing or non-numeric means
                            // failure.
                            if (obj.optInt("status") == 0) {
                                ServerResponse res = new ServerResponse(obj);
                                if (listener != null) listener.onEvent(false, res);
                            } else {
                                // optBoolean yields true only for a JSON true or the text "true",
                                // ignoring case; anything else, including a missing key, is false.
                                boolean status = obj.optBoolean("data", false);
                                if (listener != null) listener.onEvent(status, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse res = new ServerResponse(context.getString(R.string.error_json_parse));
                            if (listener != null) listener.onEvent(false, res);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the splash indicator whenever the context is the splash screen, even
                // though this request never showed it.
                if (context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity) context).toggleLoading(false);
                }
                ServerResponse res = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, res);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Reads the logs at send time and encodes them with the same indexed keys as
                // checkCampaign.
                List<FileDownloadStatusLog> logs =
                        FileDownloadStatusLog.getLogs(context);
                for (int i = 0; i < logs.size(); i++) {
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_updated[" + i + "]", logs.get(i).getCampaign().getUpdated());
                    params.put("clog_feature[" + i + "]", String.valueOf(logs.get(i).getCampaign().getFeature()));
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));

                    Log.i("TAG_DEBUG_DOWN_LOG", "CAMPAIGN: " + logs.get(i).getCampaign().getFeature() + " : " +
                            logs.get(i).getCampaign().getUuid() + ", UPDATED: " +
                            logs.get(i).getCampaign().getUpdated() + ", TOTAL FILES: " +
                            logs.get(i).getTotalFile() + ", DOWNLOAED: " +
                            logs.get(i).getDownloaded());
                }
                return params;
            }

        };

        // The tag is passed to addToQueue, unlike the notify and preview calls, which queue
        // without one.
        stringRequest.setShouldCache(false);
        // Adding request to request queue.
        MyApplication.getInstance().addToQueue(stringRequest, tag);
    }

    /**
     * Same request and response handling as downloading, sent to the notifyFinishDownloadCampaign
     * endpoint.
     */
    public static void finishDownload(final Context context, final String feature, final int campaign_id,
                                      final int total_files, final String tag, final OnBooleanResponseListener listener) {
        final String url = String.format("%s/notifyFinishDownloadCampaign",
                MyApplication.getInstance().getHostname());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.i("TAG_DEBUG_TRACK", response);
                            JSONObject obj = new JSONObject(response);
                            if (obj.optInt("status") == 0) {
                                ServerResponse res = new ServerResponse(obj);
                                if (listener != null) listener.onEvent(false, res);
                            } else {
                                boolean status = obj.optBoolean("data", false);
                                if (listener != null) listener.onEvent(status, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse res = new ServerResponse(context.getString(R.string.error_json_parse));
                            if (listener != null) listener.onEvent(false, res);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity) context).toggleLoading(false);
                }
                ServerResponse res = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, res);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                List<FileDownloadStatusLog> logs =
                        FileDownloadStatusLog.getLogs(context);
                for (int i = 0; i < logs.size(); i++) {
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_updated[" + i + "]", logs.get(i).getCampaign().getUpdated());
                    params.put("clog_feature[" + i + "]", String.valueOf(logs.get(i).getCampaign().getFeature()));
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));

                    Log.i("TAG_DEBUG_DOWN_LOG", "CAMPAIGN: " + logs.get(i).getCampaign().getFeature() + " : " +
                            logs.get(i).getCampaign().getUuid() + ", UPDATED: " +
                            logs.get(i).getCampaign().getUpdated() + ", TOTAL FILES: " +
                            logs.get(i).getTotalFile() + ", DOWNLOAED: " +
                            logs.get(i).getDownloaded());
                }
                return params;
            }

        };

        stringRequest.setShouldCache(false);
        // Adding request to request queue.
        MyApplication.getInstance().addToQueue(stringRequest, tag);
    }

    /**
     * Serializes a Player into the JSON stored under "player" by checkCampaign; player must not be
     * null. Key names match the ones convertToObject reads, so the string can be turned back into
     * a Player. platform is written here, but convertToObject ignores it.
     */
    public static String getJSONString(Player player) {
        JsonObject jsonObject = new JsonObject();

        JsonObject jsonImage = null;
        if (player.getImage() != null) {
            jsonImage = new JsonObject();
            // The image is written as a small object with keys s, m, l and o for the small,
            // medium, HD and original URLs.
            jsonImage.addProperty("s", player.getImage().getSmallURL());
            jsonImage.addProperty("m", player.getImage().getMediumURL());
            jsonImage.addProperty("l", player.getImage().getHdURL());
            jsonImage.addProperty("o", player.getImage().getOriginalURL());
        }

        // When the player has no image, jsonImage is null and Gson stores it as a JSON null under
        // "image".
        jsonObject.add("image", jsonImage);
        jsonObject.addProperty("id", player.getId());
        jsonObject.addProperty("uuid", player.getUuid());
        jsonObject.addProperty("name", player.getName());
        jsonObject.addProperty("device_id", player.getDeviceId());
        jsonObject.addProperty("platform", player.getPlatform());
        jsonObject.addProperty("created", player.getCreated());
        jsonObject.addProperty("updated", player.getUpdated());
        jsonObject.addProperty("date_expire", player.getDateExpire());
        jsonObject.addProperty("regular_portrait", player.getRegularPortrait());
        jsonObject.addProperty("portrait_rotation_angle", player.getPortraitRotationAngle());
        jsonObject.addProperty("low_performance_device", player.getLowPerformanceDevice());
        jsonObject.addProperty("daily_restart", player.getDailyRestart());
        jsonObject.addProperty("status", player.getStatus());
        jsonObject.addProperty("auto_screenshot", player.getAutoScreenshot());
        jsonObject.addProperty("screen_mode", player.getScreenMode());
        jsonObject.addProperty("screen_size_width", player.getScreenSizeWidth());
        jsonObject.addProperty("screen_size_height", player.getScreenSizeHeight());
        // A default Gson instance writes the tree as a compact string.
        return new Gson().toJson(jsonObject);
    }

    /**
     * Tells the server the device at deviceID is restarting. Any successful HTTP response counts
     * as true and its body is ignored; only a Volley error gives false with a ServerResponse.
     */
    public static void notifyRestart(final Context context, final String deviceID, final OnBooleanResponseListener listener) {
        final String url = String.format("%s/notifyRestart", MyApplication.getInstance().getHostname());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) { if (listener != null) listener.onEvent(true, null); }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The VolleyError is wrapped with the context, so the ServerResponse can build its
                // message.
                ServerResponse res = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, res);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The only form field sent is the device id.
                params.put("device_id", deviceID);
                return params;
            }
        };

        // Queued without a tag, like the other notify calls.
        stringRequest.setShouldCache(false);
        // Adding request to request queue.
        MyApplication.getInstance().addToQueue(stringRequest);
    }

    /**
     * Same shape as notifyRestart, sent to notifyUpdate: any successful HTTP response reports true
     * and the body is ignored.
     */
    public static void notifyUpdate(final Context context, final String deviceID, final OnBooleanResponseListener listener) {
        final String url = String.format("%s/notifyUpdate", MyApplication.getInstance().getHostname());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) { if (listener != null) listener.onEvent(true, null); }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServerResponse res = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, res);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the device id is sent.
                params.put("device_id", deviceID);
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        // Adding request to request queue.
        MyApplication.getInstance().addToQueue(stringRequest);
    }

    /**
     * Same shape as notifyRestart, sent to notifyUpdateChecker; success is judged by the HTTP
     * result only.
     */
    public static void notifyUpdateChecker(final Context context, final String deviceID, final OnBooleanResponseListener listener) {
        final String url = String.format("%s/notifyUpdateChecker", MyApplication.getInstance().getHostname());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) { if (listener != null) listener.onEvent(true, null); }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServerResponse res = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, res);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the device id is sent.
                params.put("device_id", deviceID);
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        // Adding request to request queue.
        MyApplication.getInstance().addToQueue(stringRequest);
    }

    /**
     * Fetches a campaign to preview from a scanned QR code. Unlike checkCampaign, it sends no auth
     * headers, sends only "qrcode", and saves nothing to preferences.
     */
    public static void preview(final Context context, final String qrcode, final boolean isShowProgress, final OnCheckCampaignResponseListener listener) {
        final String url = String.format("%s/previewByQRCode", MyApplication.getInstance().getHostname());

        // The indicator is shown only when asked for and only on the splash screen, matching the
        // check in onResponse.
        if (isShowProgress && context instanceof SplashScreenActivity) {
            ((SplashScreenActivity) context).toggleLoading(true);
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (isShowProgress && context instanceof SplashScreenActivity) {
                            ((SplashScreenActivity) context).toggleLoading(false);
                        }

                        try {
                            JSONObject obj = new JSONObject(response);
                            // optInt gives 0 for a missing status, so such a body goes to the
                            // error branch.
                            if (obj.optInt("status") == 0) {
                                ServerResponse res = new ServerResponse(obj);
                                if (listener != null) listener.onEvent(null, null, null, null, null, null, null, res);
                            } else {
                                JSONObject data_obj = obj.optJSONObject("data");
                                String command = data_obj.optString("command");
                                String updated = data_obj.optString("updated");
                                Campaign campaign = Campaign.convertToObject(data_obj.optJSONObject("campaign"));
                                // Only command, updated and campaign are filled; the schedule
                                // lists, player and config are always null here, so preview
                                // listeners must not read them.
                                if (listener != null) listener.onEvent(command, updated, campaign, null, null, null, null, null);
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON is reported as a failure with the
                            // localized parse-error text.
                            e.printStackTrace();
                            ServerResponse res = new ServerResponse(context.getString(R.string.error_json_parse));
                            if (listener != null) listener.onEvent(null, null, null, null, null, null, null, res);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the indicator on the splash screen whatever isShowProgress was.
                if (context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity) context).toggleLoading(false);
                }
                ServerResponse res = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(null, null, null, null, null, null, null, res);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Returns an empty header map, so this request carries no Authorization or
                // AccessToken.
                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("qrcode", qrcode);
                return params;
            }

        };

        stringRequest.setShouldCache(false);
        // Adding request to request queue.
        MyApplication.getInstance().addToQueue(stringRequest);
    }

    /**
     * Same request and parsing as preview, sent to previewByQRCodeOfCampaign; it also sends no
     * auth headers and fills only command, updated and campaign.
     */
    public static void previewCampaign(final Context context, final String qrcode, final boolean isShowProgress, final OnCheckCampaignResponseListener listener) {
        final String url = String.format("%s/previewByQRCodeOfCampaign", MyApplication.getInstance().getHostname());

        if (isShowProgress && context instanceof SplashScreenActivity) {
            ((SplashScreenActivity) context).toggleLoading(true);
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (isShowProgress && context instanceof SplashScreenActivity) {
                            ((SplashScreenActivity) context).toggleLoading(false);
                        }

                        try {
                            JSONObject obj = new JSONObject(response);
                            // optInt gives 0 for a missing status, so such a body goes to the
                            // error branch.
                            if (obj.optInt("status") == 0) {
                                ServerResponse res = new ServerResponse(obj);
                                if (listener != null) listener.onEvent(null, null, null, null, null, null, null, res);
                            } else {
                                JSONObject data_obj = obj.optJSONObject("data");
                                String command = data_obj.optString("command");
                                String updated = data_obj.optString("updated");
                                Campaign campaign = Campaign.convertToObject(data_obj.optJSONObject("campaign"));
                                // The four list, player and config arguments are always null on
                                // this path.
                                if (listener != null) listener.onEvent(command, updated, campaign, null, null, null, null, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse res = new ServerResponse(context.getString(R.string.error_json_parse));
                            if (listener != null) listener.onEvent(null, null, null, null, null, null, null, res);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity) context).toggleLoading(false);
                }
                ServerResponse res = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(null, null, null, null, null, null, null, res);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                // An empty map: no credentials are sent to this endpoint.
                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("qrcode", qrcode);
                return params;
            }

        };

        stringRequest.setShouldCache(false);
        // Adding request to request queue.
        MyApplication.getInstance().addToQueue(stringRequest);
    }

    /**
     * Same request and response handling as downloading, sent to notifyStartDownloadCampaign; the
     * body carries only the stored download logs.
     */
    public static void startDownload(final Context context, final String feature, final int campaign_id,
                                     final int total_files, final String tag, final OnBooleanResponseListener listener) {
        final String url = String.format("%s/notifyStartDownloadCampaign",
                MyApplication.getInstance().getHostname());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.i("TAG_DEBUG_TRACK", response);
                            JSONObject obj = new JSONObject(response);
                            if (obj.optInt("status") == 0) {
                                ServerResponse res = new ServerResponse(obj);
                                if (listener != null) listener.onEvent(false, res);
                            } else {
                                // false when "data" is missing or not true, so the listener cannot
                                // tell "server said no" from "no data field".
                                boolean status = obj.optBoolean("data", false);
                                if (listener != null) listener.onEvent(status, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse res = new ServerResponse(context.getString(R.string.error_json_parse));
                            if (listener != null) listener.onEvent(false, res);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the splash indicator whenever the context is the splash screen.
                if (context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity) context).toggleLoading(false);
                }
                ServerResponse res = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, res);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Logs are read when Volley builds the body, so logs recorded after this call is
                // queued are still included.
                List<FileDownloadStatusLog> logs =
                        FileDownloadStatusLog.getLogs(context);
                for (int i = 0; i < logs.size(); i++) {
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_updated[" + i + "]", logs.get(i).getCampaign().getUpdated());
                    params.put("clog_feature[" + i + "]", String.valueOf(logs.get(i).getCampaign().getFeature()));
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));

                    Log.i("TAG_DEBUG_DOWN_LOG", "CAMPAIGN: " + logs.get(i).getCampaign().getFeature() + " : " +
                            logs.get(i).getCampaign().getUuid() + ", UPDATED: " +
                            logs.get(i).getCampaign().getUpdated() + ", TOTAL FILES: " +
                            logs.get(i).getTotalFile() + ", DOWNLOAED: " +
                            logs.get(i).getDownloaded());
                }
                return params;
            }

        };

        // Tagged like downloading and finishDownload so the three download reports share the
        // caller's tag.
        stringRequest.setShouldCache(false);
        // Adding request to request queue.
        MyApplication.getInstance().addToQueue(stringRequest, tag);
    }

    /**
     * Returns the string as stored: "-1" when the server sent no daily_restart.
     */
    public String getDailyRestart() {
        return daily_restart;
    }

    public void setDailyRestart(String daily_restart) {
        this.daily_restart = daily_restart;
    }

    public int getRegularPortrait() {
        return regular_portrait;
    }

    public void setRegularPortrait(int regular_portrait) {
        this.regular_portrait = regular_portrait;
    }

    /**
     * 270 unless the server sent another value.
     */
    public int getPortraitRotationAngle() {
        return portrait_rotation_angle;
    }

    public void setPortraitRotationAngle(int portrait_rotation_angle) {
        this.portrait_rotation_angle = portrait_rotation_angle;
    }

    public int getLowPerformanceDevice() {
        return low_performance_device;
    }

    public void setLowPerformanceDevice(int low_performance_device) {
        this.low_performance_device = low_performance_device;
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

    /**
     * 0 when the server JSON had no screen_size_width key.
     */
    public int getScreenSizeWidth() {
        return screen_size_width;
    }

    public void setScreenSizeWidth(int screen_size_width) {
        this.screen_size_width = screen_size_width;
    }

    public int getScreenSizeHeight() {
        return screen_size_height;
    }

    public void setScreenSizeHeight(int screen_size_height) {
        this.screen_size_height = screen_size_height;
    }

    /**
     * "android" unless setPlatform was called, since JSON parsing never sets it.
     */
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * 1 when the server JSON had no screen_mode key.
     */
    public int getScreenMode() {
        return screen_mode;
    }

    public void setScreenMode(int screen_mode) {
        this.screen_mode = screen_mode;
    }

    public String getDeviceId() {
        return device_id;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public String getDateExpire() {
        return date_expire;
    }

    public void setDateExpire(String date_expire) {
        this.date_expire = date_expire;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * May be null when the server sent no image key; getJSONString checks for that before reading
     * the URLs.
     */
    public CustomImage getImage() {
        return image;
    }

    public void setImage(CustomImage image) {
        this.image = image;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAutoScreenshot() {
        return auto_screenshot;
    }

    public void setAutoScreenshot(int auto_screenshot) {
        this.auto_screenshot = auto_screenshot;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must write fields in the same order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        // writeParcelable accepts a null image, and the constructor reads it back as null.
        dest.writeParcelable(image, flags);
        dest.writeString(device_id);
        dest.writeString(platform);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeString(date_expire);
        dest.writeString(daily_restart);
        dest.writeInt(regular_portrait);
        dest.writeInt(portrait_rotation_angle);
        dest.writeInt(low_performance_device);
        dest.writeInt(status);
        dest.writeInt(auto_screenshot);
        dest.writeInt(screen_mode);
        dest.writeInt(screen_size_width);
        dest.writeInt(screen_size_height);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild Players and Player arrays from a Parcel.
     */
    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

    /**
     * One callback for both outcomes: on success response is null and the data arguments are set
     * (some may still be null); on failure every data argument is null and response holds the
     * error.
     */
    public interface OnCheckCampaignResponseListener {
        void onEvent(String command, String updated, Campaign campaign,
                     List<ScheduleCampaign> scheduleCampaignList,
                     List<RepeatingCampaign> repeatingCampaignList,
                     Player player, String config,
                     ServerResponse response);
    }

    /**
     * result is true only on success; on failure it is false and response holds the error. When a
     * server answer is parsed, result may also be false with a null response.
     */
    public interface OnBooleanResponseListener {
        void onEvent(boolean result, ServerResponse response);
    }
}
