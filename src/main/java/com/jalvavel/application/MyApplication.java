/*
 * Holds the process-wide player state: the singleton, one Volley request queue, the verified
 * business, player and access token, and the campaign data from the last server check.
 * checkCampaign works as a heartbeat: it calls Player.checkCampaign, stores the reply, starts
 * LoadAdvancedCampaignService and runs the returned command. It then re-arms itself on the
 * main-thread handler a minute after every reply. Settings such as hostname, USB folder and device
 * id are read from one private preferences file named after the package. getInstance is valid only
 * after onCreate has run.
 */
package com.jalvavel.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import app.update.UpdateCheckerTask;
import app.update.UpdateTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jalvavel.activity.StandbyActivity;
import com.jalvavel.app.R;
import com.jalvavel.model.Business;
import com.jalvavel.model.Campaign;
import com.jalvavel.model.Player;
import com.jalvavel.model.RepeatingCampaign;
import com.jalvavel.model.ScheduleCampaign;
import com.jalvavel.model.ServerResponse;
import com.jalvavel.service.LoadAdvancedCampaignService;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static MyApplication instance;
    /**
     * Public and static so that screens can flag an on-screen web page module; MainActivity reads
     * it to decide what back does.
     */
    public static boolean webViewModuleOnScreen = false;
    /**
     * Both URLs are built from the default hostname resource once, in onCreate, so a hostname
     * configured later in preferences does not change them.
     */
    public String appUrl;
    public String aliveUrl;
    private RequestQueue requestQueue;
    private Handler handler;
    /**
     * currentCampaign changes only through its setter, while nextCampaign is overwritten by every
     * successful check.
     */
    private Campaign currentCampaign;
    private Campaign nextCampaign;
    private List<ScheduleCampaign> scheduleCampaigns;
    private List<RepeatingCampaign> repeatingCampaigns;
    private Business business;
    private Player player;
    private String accessToken;
    private String serverSettings;
    /**
     * The periodic re-check passes no listener, so its results are only stored.
     */
    private Runnable campaignCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkCampaign(MyApplication.this, null);
        }
    };

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        requestQueue = Volley.newRequestQueue(this);
        handler = new Handler();
        appUrl = getString(R.string.default_hostname) + "/app.apk";
        aliveUrl = getString(R.string.default_hostname) + "/alive.apk";
    }

    /**
     * Runs Player.checkCampaign and keeps its result, then repeats it a minute after each reply.
     * After a success LoadAdvancedCampaignService is started, the listener is told, and the
     * returned command is carried out; on failure the listener gets the ServerResponse.
     */
    public void checkCampaign(Context context, final Player.OnBooleanResponseListener listener) {
        // Cancels any pending periodic run so that a manual call does not leave two checks
        // scheduled.
        handler.removeCallbacks(campaignCheckRunnable);
        // An empty id is sent unchanged when none has been saved yet.
        final String deviceId = getPreferences().getString("device_id", "");
        // The uuid of the campaign now playing, or null before any is set.
        String playing = currentCampaign == null ? null : currentCampaign.getUuid();
        Player.checkCampaign(context, deviceId, playing, 0, 0, true, new Player.OnCheckCampaignResponseListener() {
            @Override
            public void onEvent(String command, String updated, Campaign campaign, List<ScheduleCampaign> scheduleCampaignList,
                                List<RepeatingCampaign> repeatingCampaignList, Player newPlayer, String config, ServerResponse response) {
                // Re-armed on error as well as success, so checks follow every reply by 60 s, and
                // removing first keeps only one run pending. If no reply arrives, nothing new is
                // scheduled.
                handler.removeCallbacks(campaignCheckRunnable);
                handler.postDelayed(campaignCheckRunnable, 60000);
                if (response != null) {
                    // On error the stored campaign data keeps its previous values.
                    if (listener != null) listener.onEvent(false, response);
                    return;
                }
                nextCampaign = campaign;
                scheduleCampaigns = scheduleCampaignList;
                repeatingCampaigns = repeatingCampaignList;
                // A null player in the reply keeps the current one, but the other fields are
                // replaced even when null.
                if (newPlayer != null) player = newPlayer;
                serverSettings = config;
                // The service is started before the listener is told, so it is already requested
                // when the splash screen opens the player.
                startService(new Intent(MyApplication.this, LoadAdvancedCampaignService.class));
                if (listener != null) listener.onEvent(true, null);
                // Runs last, after the listener; a null command would throw NullPointerException
                // at the first equals.
                runCommand(command, deviceId);
            }
        });
    }

    /**
     * Each remote command except standby is first acknowledged to the server. The action then runs
     * in that reply's callback whether or not the acknowledgement succeeded. Unknown commands do
     * nothing.
     */
    private void runCommand(String command, String deviceId) {
        if (command.equals("update")) {
            Player.notifyUpdate(this, deviceId, new Player.OnBooleanResponseListener() {
                @Override
                public void onEvent(boolean result, ServerResponse response) {
                    new UpdateTask(MyApplication.this).execute();
                }
            });
        } else if (command.equals("update_checker")) {
            Player.notifyUpdateChecker(this, deviceId, new Player.OnBooleanResponseListener() {
                @Override
                public void onEvent(boolean result, ServerResponse response) {
                    new UpdateCheckerTask(MyApplication.this).execute();
                }
            });
        } else if (command.equals("restart")) {
            Player.notifyRestart(this, deviceId, new Player.OnBooleanResponseListener() {
                @Override
                public void onEvent(boolean result, ServerResponse response) {
                    restartDevice(MyApplication.this);
                }
            });
        } else if (command.equals("standby")) {
            Intent intent = new Intent(this, StandbyActivity.class);
            // NEW_TASK is required to start an activity from the application context, and
            // CLEAR_TASK removes the activities already in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    public String getPreferencesName() {
        // Matches Android's default shared preferences name, so preference screens and this class
        // read the same values.
        return getPackageName() + "_preferences";
    }

    public String getHostname() {
        // The hostname from preferences when one is set, otherwise the built-in default.
        return isServerConfigured() ? getPreferences().getString("server_setting_hostname", "") : getString(R.string.default_hostname);
    }

    public boolean isServerConfigured() {
        // Any non-empty server_setting_hostname counts as configured.
        return !getPreferences().getString("server_setting_hostname", "").equals("");
    }

    public String getServerMacAddress() {
        return getPreferences().getString("server_setting_mac_address", "");
    }

    public String getUsbFolder() {
        return getPreferences().getString("usb_folder", "");
    }

    public String getDownloadDirectory() {
        // Runs on every call; mkdirs returns false without error when the folder already exists,
        // and its result is not checked.
        File dir = new File(getFilesDir(), "downloads");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public long getCacheLifetime() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
        return 24 * 60 * 60 * 1000L;
    }

    public String getYoutubeApiKey() {
        return getString(R.string.youtube_api_key);
    }

    public <T> void addToQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public <T> void addToQueue(Request<T> request, String tag) {
        // The tag lets cancelRequests drop every queued request that shares it.
        request.setTag(tag);
        requestQueue.add(request);
    }

    public void cancelRequests(String tag) {
        requestQueue.cancelAll(tag);
    }

    public Campaign getCurrentCampaign() {
        return currentCampaign;
    }

    public void setCurrentCampaign(Campaign currentCampaign) {
        this.currentCampaign = currentCampaign;
    }

    public Campaign getNextCampaign() {
        return nextCampaign;
    }

    public void setNextCampaign(Campaign nextCampaign) {
        this.nextCampaign = nextCampaign;
    }

    public List<ScheduleCampaign> getScheduleCampaigns() {
        return scheduleCampaigns;
    }

    public List<RepeatingCampaign> getRepeatingCampaigns() {
        return repeatingCampaigns;
    }

    public String getServerSettings() {
        return serverSettings;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public String getApiKey() {
        // Throws NullPointerException until setBusiness has stored a business; getApiSecret
        // behaves the same way.
        return business.getApiKey();
    }

    public String getApiSecret() {
        return business.getApiSecret();
    }

    public Player getPlayer() {
        // Restores the player from the "player" preference when none is in memory. A parse failure
        // leaves it null, and the next call tries again.
        if (player == null && getPreferences().contains("player")) {
            try {
                player = Player.convertToObject(new JSONObject(getPreferences().getString("player", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDeviceInfo() {
        return buildDeviceInfoJson(null);
    }

    /**
     * The box's model, maker, Android and app versions and screen size; the playing campaign's
     * uuid is left out when null.
     */
    public String buildDeviceInfoJson(String playingCampaignUUID) {
        JSONObject info = new JSONObject();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        try {
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("android_version", Build.VERSION.RELEASE);
            // A failure here or in any put stops the filling, so later keys are missing but the
            // partial JSON is still returned.
            info.put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            info.put("screen_size_width", metrics.widthPixels);
            info.put("screen_size_height", metrics.heightPixels);
            info.put("playing_campaign_uuid", playingCampaignUUID);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    /**
     * PowerManager.reboot needs the REBOOT permission, which Android grants only to system apps;
     * without it the call throws SecurityException.
     */
    public void restartDevice(Context context) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
    }

    public static boolean isRooted() {
        // Returns true as soon as any one of these su paths exists.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
