/*
 * For each intent, picks at most one campaign whose media files are not all cached, downloads its
 * missing files one after another, and reports the start, progress and finish to the server
 * through Player before sending a local result broadcast. onHandleIntent first applies an optional
 * daily download window from the server settings, then tries repeating campaigns before scheduled
 * ones. queueDownloads walks the chosen campaign's layouts, timelines and linked campaigns to fill
 * urls and downloadQueue. startDownload, downloadNext and FileDownloadTask form a callback chain:
 * each finished task calls downloadNext, which advances currentIndex and starts the next task
 * until onAllDownloadsDone runs.
 */
package com.jalvavel.service;

import util.Encryptor;
import util.ImageUtils;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Block;
import com.jalvavel.model.Campaign;
import com.jalvavel.model.CampaignLayout;
import com.jalvavel.model.DownloadObject;
import com.jalvavel.model.Player;
import com.jalvavel.model.RepeatingCampaign;
import com.jalvavel.model.ScheduleCampaign;
import com.jalvavel.model.ServerResponse;
import com.jalvavel.model.Timeline;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadAdvancedCampaignService extends IntentService {

    /**
     * Random ten-character key made once per service instance in onCreate; each Player call here
     * passes it, and cancelRequests(sessionKey) runs before each of those calls to drop requests
     * still pending under it.
     */
    private String sessionKey;
    private FileDownloadTask downloadTask;
    /**
     * Files still to fetch for the chosen campaign, in discovery order; only URLs not already
     * cached are added, and currentIndex walks this list.
     */
    private List<DownloadObject> downloadQueue;
    /**
     * Media URLs of the chosen campaign, cached or not; its size is the total reported to the
     * server, and its size minus the queue length gives the count already present.
     */
    private List<String> urls;
    /**
     * Seen-set over the URLs queued during one intent, linked campaigns included, so a URL used by
     * several timelines is queued once.
     */
    private Map<String, Boolean> queuedUrls;

    /**
     * Index of the queue entry being downloaded; -1 means none has started, and FileDownloadTask
     * reads the entry at this index when it is constructed.
     */
    private int currentIndex = -1;
    /**
     * Parsed copy of the application's server settings, replaced on every intent; an empty object
     * when the settings are absent or not valid JSON.
     */
    private JSONObject serverSettings;

    /**
     * Campaign being downloaded, set by startDownload; onAllDownloadsDone reports the finish to
     * the server only when it is set.
     */
    private Campaign campaign;

    /**
     * Sends the completion signal through the local broadcast manager, with the class's full name
     * as action and -1 (the value of Activity.RESULT_OK) as resultCode, so only receivers in this
     * process registered for that action get it.
     */
    private void sendResultBroadcast() {
        Intent intent = new Intent("com.jalvavel.service.LoadAdvancedCampaignService");
        intent.putExtra("resultCode", -1);
        intent.putExtra("resultValue", "My Result Value. Passed in: Alex Sample");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The name passed to IntentService names the worker thread on which onHandleIntent runs.
     */
    public LoadAdvancedCampaignService() {
        super("load-advanced-campaign-service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sessionKey = Encryptor.randomString(10);
    }

    /**
     * Runs on the IntentService worker thread; the downloads it starts go on through Player
     * callbacks and FileDownloadTask.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Falls back to an empty object so the has checks below simply find no policy.
        if (MyApplication.getInstance().getServerSettings() != null) {
            try {
                serverSettings = new JSONObject(MyApplication.getInstance().getServerSettings());
            } catch (JSONException e) {
                serverSettings = new JSONObject();
                e.printStackTrace();
            }
        } else {
            serverSettings = new JSONObject();
        }

        Log.i("TAG_DEBUG_AVAILABLE", "CHECKING POLICY SETTING");
        if (serverSettings.has("policy")) {
            Log.i("TAG_DEBUG_AVAILABLE", " - HAS POLICY");
            JSONObject policy = serverSettings.optJSONObject("policy");
            // policy and download_time are both optional; without either, downloads are not
            // limited by time of day.
            if (policy.has("download_time")) {
                Log.i("TAG_DEBUG_AVAILABLE", " -- HAS DOWNLOAD TIME");
                JSONObject downloadTime = policy.optJSONObject("download_time");
                // Only is_specific equal to the string 1 restricts downloads; any other value or a
                // missing key allows them at any time.
                if (downloadTime.has("is_specific") && downloadTime.optString("is_specific").equals("1")) {
                    Log.i("TAG_DEBUG_AVAILABLE", " --- SPECIFIC DURATION");
                    String startTime = downloadTime.optString("start");
                    String endTime = downloadTime.optString("end");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

                    Date now = new Date();

                    String startDateStr = dayFormat.format(now);
                    // The HH:mm start and end are attached to today's date, so the window is
                    // checked against the current day only.
                    String fullStartDateStr = String.format("%s %s", startDateStr, startTime);

                    try {
                        Date startDate = dateFormat.parse(fullStartDateStr);
                        // A window crossing midnight, such as 22:00 to 06:00, gives an end before
                        // the start; then only the times between that end and start fall outside it.
                        Date endDate = dateFormat.parse(String.format("%s %s", dayFormat.format(now), endTime));

                        // For a window of 08:00 to 18:00 and now at 19:30 the end is not before
                        // the start, so the second test applies: now is after the end and the
                        // method returns without downloading.
                        if (endDate.before(startDate) ? now.before(startDate) && now.after(endDate) : now.before(startDate) || now.after(endDate)) {
                            Log.i("TAG_DEBUG_AVAILABLE", " ---- NOT ALLOWED TO DOWNLOAD");
                            return;
                        } else {
                            Log.i("TAG_DEBUG_AVAILABLE", " ---- ALLOW TO DOWNLOAD");
                        }
                    } catch (ParseException e) {
                        // A start or end that fails to parse leaves downloads allowed.
                        e.printStackTrace();
                    }
                } else {
                    Log.i("TAG_DEBUG_AVAILABLE", " --- DO NOT SPECIFIC");
                }
            }
        }

        Log.i("TAG_DEBUG_SERVICE", "ON HANDLE INTENT METHOD CALLED");

        // Nothing to do when the application holds neither list; one null list alone is fine, as
        // each loop checks its own list.
        if (MyApplication.getInstance().getRepeatingCampaigns() == null && MyApplication.getInstance().getScheduleCampaigns() == null) {
            return;
        }

        // Fresh collections for each intent, so files queued by an earlier intent do not carry
        // over.
        downloadQueue = new ArrayList<>();
        urls = new ArrayList<>();
        queuedUrls = new HashMap<>();

        // Set once a repeating campaign starts downloading, which skips the scheduled campaigns
        // below.
        boolean isCampaignStart = false;

        if (MyApplication.getInstance().getRepeatingCampaigns() != null) {

            for (int i = 0; i < MyApplication.getInstance().getRepeatingCampaigns().size(); i++) {

                RepeatingCampaign repeatingCampaign = MyApplication.getInstance().getRepeatingCampaigns().get(i);

                Log.i("TAG_DEBUG_SERVICE", "    - REPEATING CAMPAIGN AT: " + repeatingCampaign.getStartdate() + " " + repeatingCampaign.getStarttime());
                // The single-letter day, hour and minute fields also accept unpadded values such
                // as 9:5.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-d H:m");

                Date startDate = null;

                try {
                    startDate = simpleDateFormat.parse(repeatingCampaign.getStartdate() + " " + repeatingCampaign.getStarttime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // A start that failed to parse leaves startDate null and the campaign is skipped.
                if (startDate != null) {
                    // last_download is read from shared preferences under the application's
                    // preference name; this service reads it but does not write it.
                    SharedPreferences pref = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE);
                    long lastDownload = pref.getLong("last_download", 0);
                    Date today = Calendar.getInstance().getTime();
                    // With no recorded download (0) the check passes; otherwise it passes once the
                    // cache lifetime has run out since the stored value.
                    boolean doDownload = lastDownload == 0 || lastDownload + MyApplication.getInstance().getCacheLifetime() <= today.getTime();

                    if (!doDownload) {
                        // Downloads anyway when the start is less than an hour away or already past.
                        if (today.getTime() + 3600 * 1000 > startDate.getTime()) {
                            doDownload = true;
                        }
                    }

                    // Reset for each candidate so the totals sent to the server count only the
                    // campaign that is finally chosen.
                    urls = new ArrayList<>();

                    // A campaign whose files are all cached is skipped even when a download is
                    // due; the first one that needs files is queued, started and ends the loop.
                    if (doDownload && !isCampaignCached(repeatingCampaign.getCampaign())) {
                        queueDownloads(repeatingCampaign.getCampaign());
                        startDownload(repeatingCampaign.getCampaign());
                        isCampaignStart = true;
                        break;
                    } else {
                        Log.i("TAG_DEBUG_SERVICE", "      - RESOURCE FILE EXISTS FOR THIS CAMPAIGN");
                    }
                }
            }
        }

        // Scheduled campaigns go through the same checks, but only when no repeating campaign was
        // started.
        if (!isCampaignStart && MyApplication.getInstance().getScheduleCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getScheduleCampaigns().size(); i++) {
                ScheduleCampaign scheduleCampaign = MyApplication.getInstance().getScheduleCampaigns().get(i);
                Log.i("TAG_DEBUG_SERVICE", "    - SCHEDULE CAMPAIGN AT: " + scheduleCampaign.getStartdate() + " " + scheduleCampaign.getStarttime());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-d H:m");

                Date startDate = null;

                try {
                    startDate = simpleDateFormat.parse(scheduleCampaign.getStartdate() + " " + scheduleCampaign.getStarttime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (startDate != null) {
                    SharedPreferences pref = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE);
                    long lastDownload = pref.getLong("last_download", 0);
                    Date today = Calendar.getInstance().getTime();
                    boolean doDownload = lastDownload == 0 || lastDownload + MyApplication.getInstance().getCacheLifetime() <= today.getTime();

                    if (!doDownload) {
                        // Same rule as for repeating campaigns: a start at 14:00 checked at 13:30
                        // gives 14:30, later than 14:00, so the download goes ahead even within
                        // the cache lifetime.
                        if (today.getTime() + 3600 * 1000 > startDate.getTime()) {
                            doDownload = true;
                        }
                    }

                    urls = new ArrayList<>();

                    if (doDownload && !isCampaignCached(scheduleCampaign.getCampaign())) {
                        queueDownloads(scheduleCampaign.getCampaign());
                        startDownload(scheduleCampaign.getCampaign());
                        break;
                    } else {
                        Log.i("TAG_DEBUG_SERVICE", "      - RESOURCE FILE EXISTS FOR THIS CAMPAIGN");
                    }
                }

            }
        }
    }

    /**
     * Walks every layout of the campaign and then its linked campaigns recursively, collecting
     * media URLs into urls for the totals and queueing each URL that is neither cached nor already
     * in queuedUrls, with its media type. Timelines whose JSON fails to parse are printed and
     * skipped, and feature names other than the five handled ones add nothing. downloadQueue, urls
     * and queuedUrls must already exist, as onHandleIntent creates them first.
     */
    private void queueDownloads(Campaign campaign) {

        for (int i = 0; i < campaign.getLayouts().size(); i++) {
            CampaignLayout layout = campaign.getLayouts().get(i);

            if (layout.getAudios() != null && layout.getAudios().size() > 0) {
                for (int j = 0; j < layout.getAudios().size(); j++) {
                    if (!isUrlCached(layout.getAudios().get(j)) && !queuedUrls.containsKey(layout.getAudios().get(j))) {
                        queuedUrls.put(layout.getAudios().get(j), true);
                        downloadQueue.add(new DownloadObject("", layout.getAudios().get(j), DownloadObject.TYPE_AUDIO));
                    }
                }
            }

            if (layout.getAudio() != null) {
                if (!urls.contains(layout.getAudio())) {
                    urls.add(layout.getAudio());
                }
                if (!isUrlCached(layout.getAudio()) && !queuedUrls.containsKey(layout.getAudio())) {
                    queuedUrls.put(layout.getAudio(), true);
                    downloadQueue.add(new DownloadObject("", layout.getAudio(), DownloadObject.TYPE_AUDIO));
                }
            }

            for (int j = 0; j < layout.getBlocks().size(); j++) {
                Block block = layout.getBlocks().get(j);

                for (int k = 0; k < block.getTimelines().size(); k++) {
                    Timeline timeline = block.getTimelines().get(k);

                    // Feature names are matched exactly and case-sensitively; a null feature name
                    // would throw NullPointerException here.
                    if (timeline.getFeatureName().equals("image")) {
                        try {
                            JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                            if (!jsonObject.isNull("image")) {
                                // Because && binds tighter than ||, this passes any non-string
                                // value, or a string that is neither empty nor the text null; for
                                // an image value such as {"o": url} the URL under o is taken.
                                if (!(jsonObject.opt("image") instanceof String)
                                        || !TextUtils.isEmpty(jsonObject.optString("image", ""))
                                        && !jsonObject.optString("image", "").equals("null")) {


                                    // When "image" holds a string rather than an object, this
                                    // throws a JSONException and the timeline is skipped.
                                    String url = jsonObject.getJSONObject("image").optString("o");

                                    if (!urls.contains(url)) {
                                        urls.add(url);
                                    }

                                    if (!isUrlCached(url) && !queuedUrls.containsKey(url)) {
                                        queuedUrls.put(url, true);
                                        downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_IMAGE));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("video")) {
                        try {
                            JSONObject jsonObject = new JSONObject(timeline.getJsondata());

                            // An empty or missing src queues nothing.
                            String url = jsonObject.optString("src", "");
                            if (!TextUtils.isEmpty(url)) {
                                if (!urls.contains(url)) {
                                    urls.add(url);
                                }
                                if (!isUrlCached(url) && !queuedUrls.containsKey(url)) {
                                    queuedUrls.put(url, true);
                                    downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_VIDEO));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("slideshow")) {
                        try {
                            JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                            JSONArray slides = jsonObject.getJSONArray("slideshow");

                            // A missing "slideshow" array throws a JSONException and the timeline
                            // is skipped.
                            for (int l = 0; l < slides.length(); l++) {
                                // Each slide is an object whose o field holds the image URL,
                                // queued as an image.
                                String url = slides.optJSONObject(l).optString("o");

                                if (!urls.contains(url)) {
                                    urls.add(url);
                                }

                                if (!isUrlCached(url) && !queuedUrls.containsKey(url)) {
                                    queuedUrls.put(url, true);
                                    downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_IMAGE));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("video_program")) {
                        try {
                            JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                            // videoprogram is an array of plain URL strings, each queued as a
                            // video.
                            JSONArray videos = jsonObject.getJSONArray("videoprogram");

                            for (int l = 0; l < videos.length(); l++) {
                                String url = videos.optString(l);
                                if (!urls.contains(url)) {
                                    urls.add(url);
                                }
                                if (!isUrlCached(url) && !queuedUrls.containsKey(url)) {
                                    queuedUrls.put(url, true);
                                    downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_VIDEO));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("mixed_playlist")) {
                        try {
                            // Each item carries a type of image or video and a src URL; items of
                            // other types, with a null type or with an empty src are ignored.
                            JSONArray items = new JSONObject(timeline.getJsondata()).getJSONArray("items");

                            for (int l = 0; l < items.length(); l++) {
                                JSONObject item = items.optJSONObject(l);
                                if (!item.isNull("type")) {

                                    if (item.optString("type").equals("image")) {
                                        String url = item.optString("src", "");
                                        if (!TextUtils.isEmpty(url)) {
                                            if (!urls.contains(url)) {
                                                urls.add(url);
                                            }

                                            if (!isUrlCached(url) && !queuedUrls.containsKey(url)) {
                                                queuedUrls.put(url, true);
                                                downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_IMAGE));
                                            }
                                        }
                                    } else if (item.optString("type").equals("video")) {
                                        String url = item.optString("src", "");
                                        if (!TextUtils.isEmpty(url)) {
                                            if (!urls.contains(url)) {
                                                urls.add(url);
                                            }

                                            if (!isUrlCached(url) && !queuedUrls.containsKey(url)) {
                                                queuedUrls.put(url, true);
                                                downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_VIDEO));
                                            }
                                        }
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Linked campaigns share urls and queuedUrls with the parent, so their files join the same
        // queue and totals, and a URL shared with the parent is queued once.
        if (campaign.getLinkCampaigns() != null && campaign.getLinkCampaigns().size() > 0) {
            for (int i = 0; i < campaign.getLinkCampaigns().size(); i++) {
                queueDownloads(campaign.getLinkCampaigns().get(i));
            }
        }
    }

    /**
     * True only when every audio, image, video, video program, slideshow and mixed playlist URL in
     * the campaign and its links is already cached.
     */
    private boolean isCampaignCached(Campaign campaign) {

        for (int i = 0; i < campaign.getLayouts().size(); i++) {
            CampaignLayout layout = campaign.getLayouts().get(i);

            if (layout.getAudios() != null) {
                for (int j = 0; j < layout.getAudios().size(); j++) {
                    // Empty audio entries are ignored rather than treated as missing.
                    if (!TextUtils.isEmpty(layout.getAudios().get(j)) && !DownloadObject.isExistsURLInCache(this, layout.getAudios().get(j))) {
                        return false;
                    }
                }
            }

            if (!TextUtils.isEmpty(layout.getAudio()) && !DownloadObject.isExistsURLInCache(this, layout.getAudio())) {
                return false;
            }

            for (int j = 0; j < layout.getBlocks().size(); j++) {
                Block block = layout.getBlocks().get(j);

                for (int k = 0; k < block.getTimelines().size(); k++) {
                    Timeline timeline = block.getTimelines().get(k);

                    if (timeline.getFeatureName().equals("image")) {
                        try {
                            JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                            if (!jsonObject.isNull("image")) {
                                if (!(jsonObject.opt("image") instanceof String)
                                        || !TextUtils.isEmpty(jsonObject.optString("image", ""))
                                        && !jsonObject.optString("image", "").equals("null")) {
                                    if (!DownloadObject.isExistsURLInCache(this, jsonObject.getJSONObject("image").optString("o"))) {
                                        return false;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A timeline whose JSON fails to parse does not make the campaign
                            // uncached; the check moves on to the next timeline.
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("video")) {
                        try {
                            JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                            String url = jsonObject.optString("src", "");
                            if (!TextUtils.isEmpty(url)) {
                                if (!DownloadObject.isExistsURLInCache(this, url)) {
                                    return false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("video_program")) {
                        try {
                            JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                            JSONArray videos = jsonObject.getJSONArray("videoprogram");

                            for (int l = 0; l < videos.length(); l++) {
                                String url = videos.optString(l);
                                // Empty entries are skipped rather than counted as missing.
                                if (!TextUtils.isEmpty(url) && !DownloadObject.isExistsURLInCache(this, url)) {
                                    return false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("slideshow")) {
                        try {
                            JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                            JSONArray slides = jsonObject.getJSONArray("slideshow");

                            for (int l = 0; l < slides.length(); l++) {
                                String url = slides.optJSONObject(l).optString("o");
                                if (!DownloadObject.isExistsURLInCache(this, url)) {
                                    return false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("mixed_playlist")) {
                        try {
                            JSONArray items = new JSONObject(timeline.getJsondata()).getJSONArray("items");

                            for (int l = 0; l < items.length(); l++) {
                                JSONObject item = items.optJSONObject(l);
                                String url = item.optString("src", "");
                                // Only image and video items with a non-empty src are checked, the
                                // same items queueDownloads would queue.
                                if ((item.optString("type").equals("image") || item.optString("type").equals("video"))
                                        && !TextUtils.isEmpty(url) && !DownloadObject.isExistsURLInCache(this, url)) {
                                    return false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // One uncached linked campaign, at any depth, makes the whole campaign uncached.
        if (campaign.getLinkCampaigns() != null && campaign.getLinkCampaigns().size() > 0) {
            for (int i = 0; i < campaign.getLinkCampaigns().size(); i++) {
                if (!isCampaignCached(campaign.getLinkCampaigns().get(i))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Thin wrapper over DownloadObject.isExistsURLInCache with this service as the context.
     */
    private boolean isUrlCached(String url) {
        return DownloadObject.isExistsURLInCache(this, url);
    }

    /**
     * Overwrites the file at location with the bitmap encoded as PNG; PNG is lossless, so the
     * quality argument 85 has no effect. Open and write failures are only printed and not passed
     * to the caller.
     */
    private void saveBitmap(Bitmap bitmap, String location) {

        File file = new File(location);

        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the queue entry at currentIndex into a randomly named file in the application's
     * download directory, shrinks images wider than the screen, caches a successful file and then
     * calls downloadNext whether or not this file succeeded.
     */
    class FileDownloadTask extends AsyncTask<Void, String, Void> {

        private DownloadObject downloadObject;
        /**
         * Set true in onPreExecute and cleared by any failure in doInBackground; onPostExecute
         * branches on it.
         */
        private boolean succeeded;
        private String fileName, filePath;
        /**
         * When set, the navigation bar height is added to the screen width used as the image
         * scaling limit.
         */
        private boolean withNavigationBar;

        public FileDownloadTask(boolean withNavigationBar) {
            // Captures the entry at construction, so currentIndex must already point at the file
            // to fetch; downloadNext increments it before creating the task.
            this.downloadObject = downloadQueue.get(currentIndex);
            this.withNavigationBar = withNavigationBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            succeeded = true;

            String ext = MimeTypeMap.getFileExtensionFromUrl(downloadObject.getUrl());
            // A random 25-character base keeps names apart; the extension comes from the URL and
            // may be empty when the URL has none.
            fileName = Encryptor.randomString(25) + "." + ext;
            filePath = MyApplication.getInstance().getDownloadDirectory() + File.separator + fileName;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int count;

            try {
                URL url = new URL(downloadObject.getUrl());
                URLConnection urlConnection = url.openConnection();
                // The 2000 ms limit applies to each read of the data from this connection.
                urlConnection.setReadTimeout(2000);
                urlConnection.connect();
                int lenghtOfFile = urlConnection.getContentLength();

                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);

                OutputStream output = new FileOutputStream(filePath);

                // Reads up to 1024 bytes at a time through an 8192-byte buffered stream.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = inputStream.read(data)) != -1) {
                    total += count;

                    // Progress is the percentage of bytes read so far; for a 512000-byte file,
                    // 256000 bytes read gives 50.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                inputStream.close();
            } catch (FileNotFoundException e) {
                // Each failure marks the download unsuccessful; the partial file is removed in
                // onPostExecute.
                e.printStackTrace();
                succeeded = false;
                Log.i("TAG_DEBUG_SERVICE", "            - FILE NOT FOUND EXCEPTION: " + filePath + " WITH " + e.getLocalizedMessage());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                succeeded = false;
                Log.i("TAG_DEBUG_SERVICE", "            - MALFORMED URL EXCEPTION: " + filePath + " WITH " + e.getLocalizedMessage());
            } catch (IOException e) {
                e.printStackTrace();
                succeeded = false;
                Log.i("TAG_DEBUG_SERVICE", "            - IO EXCEPTION: " + filePath + " WITH " + e.getLocalizedMessage());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // A failed file is deleted and not cached, and the chain still moves on to the next
            // entry.
            if (!succeeded) {
                Log.i("TAG_DEBUG_SERVICE", "            - LOAD FILE NOT SUCCESSFUL: " + filePath);

                File file = new File(filePath);

                if (file.exists()) {
                    file.delete();
                }
            } else {
                if (downloadObject.getType() == DownloadObject.TYPE_IMAGE) {
                    try {
                        Resources resources = getResources();
                        // Looks up the platform's navigation_bar_height dimension; resId is 0 when
                        // it is not defined, which leaves navBarSize at 0.
                        int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                        int navBarSize = 0;

                        if (resId > 0) {
                            navBarSize = resources.getDimensionPixelSize(resId);
                        }

                        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();

                        int w, h;

                        // In landscape the bar is added to the width, so a 1794-pixel width and a
                        // 126-pixel bar give a limit of 1920.
                        if (withNavigationBar) {
                            h = dm.heightPixels;
                            w = dm.widthPixels + navBarSize;
                        } else {
                            h = dm.heightPixels;
                            w = dm.widthPixels;
                        }

                        Bitmap bitmap = ImageUtils.loadBitmap(filePath);

                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        float ratio = 1.0f;

                        // Scale images wider than the screen down to the screen width
                        if (bitmapWidth > w) {
                            // For a 3840 by 2160 image and a 1920 limit the ratio is 0.5, giving
                            // 1920 by 1080; images no wider than the limit keep ratio 1 and are
                            // left untouched.
                            ratio = (float)w / bitmapWidth;
                        } else {
                            ratio = 1.0f;
                        }

                        if (ratio != 1.0f) {
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                                    (int)(bitmapWidth * ratio),
                                    (int)(bitmapHeight * ratio), true);

                            // The scaled image replaces the downloaded file at the same path.
                            saveBitmap(scaled, filePath);
                        }

                    } catch (Exception ex) {
                        // A failure while loading or scaling is printed, and the file as
                        // downloaded is still cached below.
                        ex.printStackTrace();
                    }
                }

                downloadObject.setLocalFilename(fileName);
                // Only successful downloads are added to the cache, so a failed URL stays uncached
                // and is queued again on a later run.
                DownloadObject.addToCache(LoadAdvancedCampaignService.this, downloadObject);
            }

            // Called for every outcome, so one failed file does not stop the rest of the queue.
            downloadNext();
        }
    }

    /**
     * With no campaign set the result is broadcast at once; otherwise the broadcast waits for the
     * server to accept the finish report, and a failed report sends none.
     */
    private void onAllDownloadsDone() {

        if (campaign == null) {
            sendResultBroadcast();
        } else {
            MyApplication.getInstance().cancelRequests(sessionKey);
            // The done count is urls.size() minus the queue length plus currentIndex + 1; with 10
            // URLs, 4 queued and currentIndex 3 that is 10 - 4 + 4 = 10.
            Player.finishDownload(getApplicationContext(), campaign.getUuid(), urls.size(), urls.size() - downloadQueue.size() + (currentIndex == -1 ? 0 : currentIndex + 1), sessionKey, new Player.OnBooleanResponseListener() {
                @Override
                public void onEvent(boolean success, ServerResponse response) {
                    if (success) {
                        sendResultBroadcast();
                    }
                }
            });
        }
    }

    /**
     * Records the chosen campaign and reports the start; with currentIndex at -1 the done count is
     * just the already-cached files, and the first file is fetched only if the server accepts the
     * report.
     */
    private void startDownload(Campaign data) {
        MyApplication.getInstance().cancelRequests(sessionKey);
        this.campaign = data;
        Player.startDownload(getApplicationContext(), campaign.getUuid(), urls.size(), urls.size() - downloadQueue.size() + (currentIndex == -1 ? 0 : currentIndex + 1), sessionKey, new Player.OnBooleanResponseListener() {
            @Override
            public void onEvent(boolean success, ServerResponse response) {
                if (success) {
                    downloadNext();
                }
            }
        });
    }

    /**
     * Advances to the next queue entry, reports progress and starts a FileDownloadTask for it, or
     * calls onAllDownloadsDone once the last entry has been handled.
     */
    private void downloadNext() {
        Log.i("TAG_DEBUG_SERVICE", "        - START DOWNLOAD METHOD CALLED");
        // Clamps any index below -1 back to the not-started value.
        if (currentIndex < -1) {
            currentIndex = -1;
        }

        Log.i("TAG_DEBUG_SERVICE", "          - START WITH POSITION: " + currentIndex);
        if (downloadQueue != null && downloadQueue.size() > 0) {
            // With 3 entries, tasks run at indices 0, 1 and 2; when the task at 2 finishes, 2 >= 2
            // holds and the campaign is reported done.
            if (currentIndex >= downloadQueue.size() - 1) {
                Log.i("TAG_DEBUG_SERVICE", "          - DONE");
                onAllDownloadsDone();
                return;
            }

            currentIndex += 1;

            MyApplication.getInstance().cancelRequests(sessionKey);
            // The reply to this progress report is ignored; the next file is fetched regardless of
            // it.
            Player.downloading(getApplicationContext(), campaign.getUuid(), urls.size(), urls.size() - downloadQueue.size() + (currentIndex == -1 ? 0 : currentIndex + 1), sessionKey, new Player.OnBooleanResponseListener() {
                @Override
                public void onEvent(boolean success, ServerResponse response) {

                }
            });

            // A previous task that has not finished is cancelled before a new one takes its place.
            if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                downloadTask.cancel(true);
            }

            // Uses the orientation of the application's next campaign, not the one being
            // downloaded; a landscape campaign makes scaling count the navigation bar.
            boolean withNavigationBar = MyApplication.getInstance().getNextCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE;
            Log.i("TAG_DEBUG_SERVICE", "          - DOWNLOAD ASYNC TASK");
            downloadTask = new FileDownloadTask(withNavigationBar);
            downloadTask.execute();
        } else {
            // An empty queue ends the chain here without reporting a finish or sending the result
            // broadcast.
            Log.i("TAG_DEBUG_SERVICE", "          - NO NEED DOWNLOAD ANY FILES");
        }
    }
}
