/*
 * Fetches the video ids of a YouTube playlist from the YouTube Data API v3 playlistItems endpoint
 * and hands them to a caller-supplied listener. The request goes through the application's shared
 * Volley queue, so the result arrives later on one of the listener callbacks, not as a return
 * value. JSON parsing failures and Volley errors are both reported through onError as a
 * ServerResponse.
 */
package com.jalvavel.model;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubePlaylist {

    /**
     * Exactly one of these callbacks is invoked per request, either with the ids in playlist order
     * or with an error.
     */
    public interface OnGetVideosResponseListener {
        void onResult(String[] videoIds);

        void onError(ServerResponse serverResponse);
    }

    /**
     * Only the first page is requested (maxResults=20, with no page token handling), so a longer
     * playlist yields just its first 20 ids. The playlistId is placed into the query string as
     * given.
     */
    public static void getVideos(final Context context, String playlistId, final OnGetVideosResponseListener listener) {
        String url = String.format("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&playlistId=%s&key=%s&maxResults=20",
                playlistId, context.getString(R.string.youtube_api_key));

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    JSONArray itemArray = responseObj.optJSONArray("items");
                    String[] videoIds = new String[itemArray.length()];
                    for (int i = 0; i < itemArray.length(); i++) {
                        // Follows items[i].snippet.resourceId.videoId. A missing snippet throws
                        // JSONException and is reported through onError; a missing videoId gives
                        // "" for that slot.
                        videoIds[i] = itemArray.optJSONObject(i).getJSONObject("snippet").optJSONObject("resourceId").optString("videoId");
                        Log.i("TAG_DEBUG_YOUTUBE", "YOUTUBE ID: " + videoIds[i]);
                    }
                    listener.onResult(videoIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If the exception has no message, the ServerResponse constructor substitutes
                    // its fallback text.
                    listener.onError(new ServerResponse(e.getLocalizedMessage()));
                }
                Log.i("TAG_DEBUG_YOUTUBE", "RESPONSE: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onError(serverResponse);
                }
            }
        });
        // Caching is off so every call reaches the API and playlist changes show up immediately.
        stringRequest.setShouldCache(false);
        // Add the request to the RequestQueue.
        MyApplication.getInstance().addToQueue(stringRequest);
    }


}
