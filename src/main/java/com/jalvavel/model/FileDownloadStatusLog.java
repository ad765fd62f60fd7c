/*
 * Counts, per campaign, how many media files its timelines reference and how many of those URLs
 * are already in the download cache, giving a progress figure for each campaign the application
 * currently holds. getLogs reads the cached URLs once from DownloadObject.getAllCached, then calls
 * getLogByCampaign for the next campaign, each scheduled campaign and each repeating campaign, in
 * that order. getLogByCampaign walks layouts, blocks and timelines and, by feature name, pulls
 * file URLs out of each timeline's JSON. A timeline whose JSON throws JSONException is logged and
 * adds nothing from that point on.
 */
package com.jalvavel.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalvavel.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one campaign with its two counters; when built by getLogByCampaign, downloaded never
 * exceeds total_file, because each increment of downloaded follows an increment of total_file for
 * the same URL.
 */
public class FileDownloadStatusLog {
    private Campaign campaign;
    private int total_file;
    private int downloaded;

    /**
     * Returns null only for a null campaign; otherwise a fresh log whose counters start at zero.
     * Each match is a linear contains over the cached list, and a URL referenced twice is counted
     * twice in both counters. Example: a slideshow of three entries where two URLs are cached
     * gives total_file 3 and downloaded 2.
     */
    private static FileDownloadStatusLog getLogByCampaign(Context context, Campaign campaign, List<String> downloadedFiles) {
        if (campaign == null) {
            return null;
        }

        FileDownloadStatusLog log = new FileDownloadStatusLog();
        log.campaign = campaign;
        log.total_file = 0;
        log.downloaded = 0;

        for (int i = 0; i < campaign.getLayouts().size(); i++) {

            CampaignLayout layout = campaign.getLayouts().get(i);

            for (int j = 0; j < layout.getBlocks().size(); j++) {

                Block block = layout.getBlocks().get(j);

                for (int k = 0; k < block.getTimelines().size(); k++) {
                    Timeline timeline = block.getTimelines().get(k);

                    if (timeline.getFeatureName().equals("image")) {
                        try {
                            JSONObject jsondata = new JSONObject(timeline.getJsondata());

                            // The image key counts only when it holds a value that is not null,
                            // not an empty string and not the text "null". A non-empty string such
                            // as "x" passes this check, but getJSONObject then throws, so that
                            // timeline adds nothing.
                            if (!jsondata.isNull("image") && !(jsondata.opt("image") instanceof String && (TextUtils.isEmpty(jsondata.optString("image", "")) || jsondata.optString("image", "").equals("null")))) {
                                JSONObject imageData = jsondata.getJSONObject("image");
                                // A missing "o" entry gives an empty string, which is still
                                // counted in total_file.
                                String fileUrl = imageData.optString("o");

                                log.total_file++;

                                if (downloadedFiles.contains(fileUrl)) {
                                    log.downloaded++;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("video")) {
                        try {
                            JSONObject jsondata = new JSONObject(timeline.getJsondata());
                            String videoUrl = jsondata.optString("src", "");

                            // A missing or empty src skips to the next timeline without touching
                            // either counter.
                            if (TextUtils.isEmpty(videoUrl)) {
                                continue;
                            }

                            log.total_file++;

                            if (downloadedFiles.contains(videoUrl)) {
                                log.downloaded++;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("slideshow")) {
                        try {
                            JSONObject jsondata = new JSONObject(timeline.getJsondata());
                            // getJSONArray throws when the slideshow key is missing or is not an
                            // array, and the catch leaves this timeline with no contribution.
                            JSONArray slideshow = jsondata.getJSONArray("slideshow");

                            for (int l = 0; l < slideshow.length(); l++) {
                                JSONObject slideshowItem = slideshow.optJSONObject(l);
                                String fileUrl = slideshowItem.optString("o");
                                log.total_file++;

                                if (downloadedFiles.contains(fileUrl)) {
                                    log.downloaded++;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("video_program")) {

                        try {
                            JSONObject jsondata = new JSONObject(timeline.getJsondata());
                            JSONArray videoprogram = jsondata.getJSONArray("videoprogram");
                            Log.i("TAG_DEBUG", "VIDEO PROGRAM TOTAL: " + videoprogram.length());

                            for (int l = 0; l < videoprogram.length(); l++) {
                                // Each array entry is read as a plain URL string; unlike the video
                                // branch, empty entries are still counted in total_file.
                                String fileUrl = videoprogram.optString(l);
                                log.total_file++;

                                if (downloadedFiles.contains(fileUrl)) {
                                    log.downloaded++;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeatureName().equals("mixed_playlist")) {
                        try {
                            JSONObject jsondata = new JSONObject(timeline.getJsondata());
                            JSONArray items = jsondata.getJSONArray("items");

                            for (int l = 0; l < items.length(); l++) {
                                JSONObject item = items.optJSONObject(l);

                                // Items without a type, or with a type other than image or video,
                                // add nothing; for the two known types an empty src is skipped in
                                // the same way as the single video feature.
                                if (item.isNull("type")) {
                                    continue;
                                }

                                if (item.optString("type").equals("image")) {
                                    String image_url = item.optString("src", "");

                                    if (TextUtils.isEmpty(image_url)) {
                                        continue;
                                    }

                                    log.total_file++;

                                    if (downloadedFiles.contains(image_url)) {
                                        log.downloaded++;
                                    }
                                } else if (item.optString("type").equals("video")) {
                                    String video_url = item.optString("src", "");

                                    if (TextUtils.isEmpty(video_url)) {
                                        continue;
                                    }

                                    log.total_file++;

                                    if (downloadedFiles.contains(video_url)) {
                                        log.downloaded++;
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

        return log;
    }

    /**
     * Builds the cached URL list once and shares it across all campaigns, so the cache is read a
     * single time per call. Null campaigns are skipped, so the list holds no null logs. An empty
     * list comes back when no campaigns are known, and a campaign referenced from more than one
     * source gets one log per reference.
     */
    public static List<FileDownloadStatusLog> getLogs(Context context) {
        List<FileDownloadStatusLog> logs = new ArrayList<>();
        List<String> downloadedFiles = new ArrayList<>();
        // Only the URL of each cached object is kept; it is compared by String equality against
        // URLs found in timeline JSON.
        List<DownloadObject> objects = DownloadObject.getAllCached(context);

        for (int i = 0; i < objects.size(); i++) {
            downloadedFiles.add(objects.get(i).getUrl());
        }

        // The next campaign comes first, then scheduled, then repeating, so callers that read by
        // position see that order.
        if (MyApplication.getInstance().getNextCampaign() != null) {
            logs.add(getLogByCampaign(context, MyApplication.getInstance().getNextCampaign(), downloadedFiles));
        }

        if (MyApplication.getInstance().getScheduleCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getScheduleCampaigns().size(); i++) {
                ScheduleCampaign scheduleCampaign =  MyApplication.getInstance().getScheduleCampaigns().get(i);
                FileDownloadStatusLog log;

                if (scheduleCampaign.getCampaign() != null) {
                    log = getLogByCampaign(context, scheduleCampaign.getCampaign(), downloadedFiles);
                    logs.add(log);
                }
            }
        }

        if (MyApplication.getInstance().getRepeatingCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getRepeatingCampaigns().size(); i++) {
                RepeatingCampaign repeatingCampaign =  MyApplication.getInstance().getRepeatingCampaigns().get(i);

                FileDownloadStatusLog log;

                if (repeatingCampaign.getCampaign() != null) {
                    log = getLogByCampaign(context, repeatingCampaign.getCampaign(), downloadedFiles);
                    logs.add(log);
                }
            }
        }

        return logs;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public int getTotalFile() {
        return total_file;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public void setTotalFile(int total_file) {
        this.total_file = total_file;
    }
}
