/*
 * Displays a block's timelines one after another, building one module view at a time inside
 * rootLayout. The constructor inflates the layout and calls showCurrentTimeline, which tears down
 * the old module through the overridden removeAllViews, picks a create method by the timeline's
 * feature name and then calls scheduleNextTimeline. That method posts a Runnable which advances
 * currentIndex, wraps it to zero and calls showCurrentTimeline again, so the rotation keeps itself
 * going. Each create method parses the timeline's JSON settings over fixed defaults, resolves
 * local media under the USB folder or the download directory according to usbMode, and sends taps
 * to the shared TimelineClickListener with the timeline at currentIndex. Detaching from the window
 * cancels the pending switch and releases players, web views and receivers.
 */
package app.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextClock;

import androidx.lifecycle.LifecycleOwner;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Block;
import com.jalvavel.model.Campaign;
import com.jalvavel.model.DownloadObject;
import com.jalvavel.model.MeetingRoom;
import com.jalvavel.model.MixedMedia;
import com.jalvavel.model.MixedMediaImage;
import com.jalvavel.model.MixedMediaVideo;
import com.jalvavel.model.MixedMediaWebsite;
import com.jalvavel.model.ServerResponse;
import com.jalvavel.model.Timeline;
import com.jalvavel.model.YoutubePlaylist;

import display.VideoProgramView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rss.RssFeedFetcher;

import slider.SliderLayout;

/**
 * A LinearLayout that holds the inflated layout; every module view goes into rootLayout, so
 * emptying rootLayout is what removes a module while the inflated frame stays in place.
 */
public class TimelineView extends LinearLayout {

    /**
     * Null until setOnClickTimelineListener is called; each tap handler in this class checks it at
     * tap time, so taps are simply ignored while it is unset.
     */
    private TimelineClickListener clickListener;
    /**
     * Used to build every module view and, for the YouTube modules, cast to LifecycleOwner, so the
     * context passed in must implement LifecycleOwner whenever a youtube or youtube_playlist
     * timeline is shown.
     */
    Context context;
    /**
     * Holds the timeline list that currentIndex indexes into; every module and tap handler reads
     * the list through block.getTimelines().
     */
    private Block block;
    private RelativeLayout rootLayout;
    /**
     * Posts the timeline-switch Runnable on the looper of the thread that built this view;
     * onDetachedFromWindow removes the pending Runnable and sets this field to null.
     */
    private Handler handler;
    /**
     * Index of the timeline on screen; the slide timer increments it and wraps to 0 after the last
     * entry, so it stays in 0..size-1 as long as the list does not shrink.
     */
    private int currentIndex = 0;
    /**
     * When true, media paths are resolved under getUsbFolder() with the raw "src". When false,
     * they are resolved under the download directory through
     * DownloadObject.getLocalPathBySourceURL.
     */
    private boolean usbMode;
    /**
     * Module size and position in pixels as given to the constructor; width and height are cast to
     * int for most module views, while left and top are only returned by getLeftPosition and
     * getTopPosition.
     */
    private float width, left, top;
    /**
     * Also feeds the marquee HTML, where it is divided by the display density to give a CSS
     * line-height.
     */
    float height;
    /**
     * Emptied each time an RSS feed module is built.
     */
    String feedText = "";
    /**
     * Released and set to null in onDetachedFromWindow when it holds a player.
     */
    private com.google.android.youtube.player.YouTubePlayer youtubePlayer;
    private com.google.android.youtube.player.YouTubePlayerView youtubePlayerView;
    /**
     * The Runnable last built by scheduleNextTimeline; onDetachedFromWindow passes it to
     * removeCallbacks so no switch fires after detach.
     */
    private Runnable slideTimer;
    private LayoutInflater inflater;
    /**
     * Video ids of the YouTube playlist module, filled asynchronously by
     * YoutubePlaylist.getVideos; playlistPosition indexes them, starts at -1 and becomes 0 when
     * the first id is loaded, then cycles through 0..length-1.
     */
    private String[] playlistVideoIds;
    private int playlistPosition = -1;

    /**
     * Stores geometry and mode, inflates the layout, creates the handler and shows the timeline at
     * index 0 at once; the timer for the next timeline is posted from inside showCurrentTimeline,
     * so no separate start call is needed.
     */
    public TimelineView(Context context, Block block, float width, float height, float left, float top, boolean usb) {
        super(context);

        // save parameters to member variables
        this.context = context;
        this.block = block;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        usbMode = usb;
        Log.i("TAG_DEBUG", "USB: " + (usbMode ? "TRUE" : "FALSE"));

        inflater = LayoutInflater.from(context);

        // attachToRoot is true, so the inflated layout becomes a child of this view and
        // findViewById on the next line can reach rootView.
        inflater.inflate(R.layout.fragment_my, this, true);
        rootLayout = findViewById(R.id.rootView);

        // Created before showCurrentTimeline because scheduleNextTimeline posts on it during
        // construction.
        handler = new Handler();

        // Builds the first module during construction; tap handlers read clickListener only when
        // tapped, so a listener set after construction still applies to this module.
        showCurrentTimeline();
    }

    /**
     * Builds a single local video module: reads src, volume, background, mute and crop from the
     * JSON, then chooses among VideoPlaylistView, VideoPlayerLayout and LoopingVideoView by device
     * model, crop mode and campaign orientation.
     */
    private void createVideoModule(Timeline item) {
        Log.i("TAG_DEBUG_SCREENSHOT", "CREATE VIDEO MODULE");

        Log.i("TAG_DEBUG_VIDEO", "JSON: " + item.getJsondata());

        // Defaults used when the JSON is missing, empty or unparsable: no url, stretch scaling,
        // sound on and volume 100.
        String url = null;
        String scaling = "stretch";
        int mute = 0;
        int volume = 100;

        // 0 is the value of Color.TRANSPARENT, so the background stays transparent unless
        // transparent or a parsable bgcolor says otherwise.
        int bgColor = 0;

        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());

                if (data.has("src")) {
                    // USB mode joins the raw src to the USB folder, for example src a.mp4 gives
                    // the USB folder path followed by /a.mp4; download mode maps the src URL to
                    // its stored file name first.
                    if (usbMode) {
                        url = new File(MyApplication.getInstance().getUsbFolder() + File.separator + data.optString("src")).getAbsolutePath();
                    } else {
                        url = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(context, data.optString("src"))).getAbsolutePath();
                    }
                }

                // Volume is read only when video is a JSON object that has a volume key, for
                // example a video object with volume 40 gives 40; every other shape keeps 100.
                if(data.has("video") && data.opt("video") instanceof JSONObject && data.optJSONObject("video").has("volume")) {
                    volume = data.optJSONObject("video").optInt("volume", 100);
                }

                // transparent takes priority over bgcolor; bgcolor is hex without the leading '#',
                // so FF0000 is parsed as #FF0000, and a parse failure is logged and keeps the
                // earlier value.
                if (data.has("transparent") && data.optString("transparent").equals("transparent")) {
                    bgColor = Color.TRANSPARENT;
                } else if (data.has("bgcolor")) {
                    try {
                        bgColor = Color.parseColor("#" + data.optString("bgcolor", "000000"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // mute becomes 1 only when is_mute reads as true; a value getBoolean cannot read
                // throws JSONException, which also skips the crop setting below.
                if (data.has("is_mute"))
                    if (data.getBoolean("is_mute"))
                        mute = (data.getBoolean("is_mute") ? 1 : 0);

                // Without crop the mode is stretch; with crop its value is used as given and the
                // center fallback applies only to a JSON null.
                if (data.has("crop")) {
                    scaling = data.optString("crop", "center");
                } else {
                    scaling = "stretch";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The device model string picks the player path below; comparisons are case-insensitive.
        String model = Build.MODEL;

        Log.i("TAG_DEBUG_MODEL", model);

        // Set in every branch below; each branch builds one view that is added to rootLayout at
        // the end.
        LinearLayout videoContainer;
        // A missing src returns early here, and no view is added.
        if (url == null) return;

        // On these models the playlist player is used even for one file.
        if (model.toLowerCase().equals("tx6") || model.toLowerCase().equals("hidptandroid") || model.toLowerCase().equals("43b4e31t")) {
            Log.i("TAG_DEBUG_DAKASI", "HERE");
            Log.i("TAG_DEBUG_VOL", "VideoExoplayerView");

            // VideoPlaylistView takes a list, so the single path is wrapped in a one-element list.
            List<String> sources = new ArrayList<String>();
            sources.add(url);

            // This path receives only size, scaling and the source list: the parsed volume, mute
            // flag, background color and tap handling are not applied to it.
            videoContainer = new VideoPlaylistView(context, (int) width, (int) height, scaling, sources);
        } else if (((scaling.equals("stretch") || scaling.equals("fit")) && MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE)
                || ((model.equalsIgnoreCase("NEO-X8H-PLUS") || model.equalsIgnoreCase("RP654K")) && MyApplication.getInstance().getNextCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE)) {
            // Reached for stretch or fit crop while the current campaign is landscape, or on two
            // listed models while the next campaign is landscape; this layout fills its parent
            // rather than taking width and height.
            videoContainer = new VideoPlayerLayout(context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, scaling);
            ((VideoPlayerLayout) videoContainer).playUri(Uri.fromFile(new File(url)), mute != 0);
            videoContainer.setBackgroundColor(bgColor);
            // Acts on ACTION_UP and returns true for every event, consuming the whole gesture so
            // the timeline click fires once per tap.
            videoContainer.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (clickListener != null) {
                            // Reports the timeline at currentIndex when tapped, not the item this
                            // module was built from; both are the same while the module is on
                            // screen.
                            clickListener.onTimelineClick(block.getTimelines().get(currentIndex));
                        }
                    }
                    return true;
                }
            });
        } else {
            Log.i("TAG_DEBUG_VIDEO", "VOLUME: " + volume);

            // Fallback for all other cases; it receives the pixel size, path, mute flag and parsed
            // volume, and applyScale below fits the video to the crop mode.
            videoContainer = new LoopingVideoView(context, (int) width, (int) height, url, mute != 0, volume);
            videoContainer.setBackgroundColor(bgColor);
            videoContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onTimelineClick(block.getTimelines().get(currentIndex));
                }
            });

            ((LoopingVideoView) videoContainer).applyScale(width, height, scaling);
        }

        // Only reached when a src was found; the new module becomes rootLayout's first child,
        // which getBitmapScreenshotForVideoFeature relies on.
        rootLayout.addView(videoContainer);
    }

    /**
     * Builds a module that plays several local videos in sequence, with one volume per video kept
     * in a list parallel to the source list.
     */
    private void createVideoProgramModule(Timeline item) {
        Log.i("TAG_DEBUG_SCREENSHOT", "CREATE VIDEO PROGRAM MODULE");

        List<String> sources = new ArrayList<String>();
        List<Integer> volumes = new ArrayList<Integer>();

        String scaling = "stretch";
        boolean mute = false;

        int bgColor = 0;

        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                Log.i("TAG_DEBUG_VIDEO", item.getJsondata());
                JSONObject data = new JSONObject(item.getJsondata());
                // videoprogram lists source URLs, and volume lists numbers at the same positions;
                // optJSONArray gives null for a missing or non-array key.
                JSONArray videosrc = data.optJSONArray("videoprogram");
                JSONArray volumearr = data.optJSONArray("volume");
                // A missing "videoprogram" array makes videosrc null, which leaves sources empty.
                for (int i = 0; videosrc != null && i < videosrc.length(); i++) {
                    String url = videosrc.optString(i);
                    Log.i("TAG_DEBUG_VIDEO", "VIDEO URL: " + url);
                    String source;
                    if (usbMode) {
                        source = new File(MyApplication.getInstance().getUsbFolder() + File.separator + url).getAbsolutePath();
                    } else {
                        source = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(context, url)).getAbsolutePath();
                    }
                    Log.i("TAG_DEBUG_VIDEO", "VIDEO SOURCE: " + source);

                    sources.add(source);

                    // Without a volume array each video gets 100; with one, a missing or
                    // non-numeric entry at i gives optInt's 0. Both lists grow once per loop pass,
                    // so they always have equal length.
                    int volume = (volumearr != null ? volumearr.optInt(i) : 100);
                    volumes.add(volume);
                }

                if (data.has("transparent") && data.optString("transparent").equals("transparent")) {
                    bgColor = Color.TRANSPARENT;
                } else if (data.has("bgcolor")) {
                    // An empty bgcolor is skipped before parsing, leaving the background at 0,
                    // which is transparent.
                    if (!data.getString("bgcolor").equals(""))
                        try {
                            bgColor = Color.parseColor("#" + data.optString("bgcolor", "000000"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                }

                // mute turns true only for an is_mute that reads as true; other values leave it
                // false.
                if (data.has("is_mute"))
                    if (data.getBoolean("is_mute"))
                        mute = data.getBoolean("is_mute");

                // Here a JSON-null crop falls back to stretch, whereas createVideoModule falls
                // back to center.
                if (data.has("crop")) {
                    scaling = data.optString("crop", "stretch");
                } else {
                    scaling = "stretch";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LinearLayout videoContainer;

        String model = Build.MODEL;

        // Same model check as createVideoModule: these devices get VideoPlaylistView, which does
        // not receive the volumes, mute flag, background or tap handler.
        if (model.toLowerCase().equals("tx6") || model.toLowerCase().equals("hidptandroid") || model.toLowerCase().equals("43b4e31t")) {
            Log.i("TAG_DEBUG_DAKASI", "HERE");
            videoContainer = new VideoPlaylistView(context, (int) width, (int) height, scaling, sources);
        } else {
            // VideoProgramView receives the parallel source and volume lists together with mute
            // and scaling.
            videoContainer = new VideoProgramView(context, (int) width, (int) height, sources, volumes, mute, scaling);
            videoContainer.setBackgroundColor(bgColor);

            videoContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onTimelineClick(block.getTimelines().get(currentIndex));
                }
            });
        }

        // Added even when sources is empty, such as when the JSON is missing or has no
        // videoprogram array.
        rootLayout.addView(videoContainer);
    }

    /**
     * Builds a module for a network video; the url is used exactly as given, without the USB or
     * download path mapping used for local files.
     */
    private void createVideoStreamModule(Timeline item) {
        String url = null;
        String scaling = "stretch";
        int mute = 0;

        int bgColor = 0;
        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());

                // optString returns an empty string for a missing key, so url is non-null once the
                // JSON parses; it stays null only for missing, empty or unparsable JSON.
                url = data.optString("url");

                if (data.has("transparent") && data.optString("transparent").equals("transparent")) {
                    bgColor = Color.TRANSPARENT;
                } else if (data.has("bgcolor")) {
                    try {
                        bgColor = Color.parseColor("#" + data.optString("bgcolor", "000000"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (data.has("is_mute"))
                    if (data.getBoolean("is_mute"))
                        mute = (data.getBoolean("is_mute") ? 1 : 0);

                if (data.has("crop")) {
                    // Without crop the mode stays stretch; unlike createVideoModule there is no
                    // explicit else branch because the default already holds.
                    scaling = data.optString("crop", "center");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.i("TAG_DEBUG_VS", "CROP: " + scaling);

        LinearLayout video;

        String model = Build.MODEL;

        Log.i("TAG_DEBUG_MODEL", model);

        // One listed model with a landscape next campaign gets VideoPlayerLayout, which plays the
        // url through playSource; every other device uses LoopingVideoView.
        if (model.equalsIgnoreCase("NEO-X8H-PLUS") && MyApplication.getInstance().getNextCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE) {
            video = new VideoPlayerLayout(context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, scaling);
            ((VideoPlayerLayout) video).playSource(url, mute != 0);
            video.setBackgroundColor(bgColor);

            video.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (clickListener != null) {
                            clickListener.onTimelineClick(block.getTimelines().get(currentIndex));
                        }
                    }
                    return true;
                }
            });
        } else {
            // This LoopingVideoView constructor takes no volume argument, unlike the one in
            // createVideoModule.
            video = new LoopingVideoView(context, (int) width, (int) height, url, mute != 0);
            video.setBackgroundColor(bgColor);
            video.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onTimelineClick(block.getTimelines().get(currentIndex));
                }
            });

            ((LoopingVideoView) video).applyScale(width, height, scaling);
        }

        rootLayout.addView(video);
    }

    /**
     * Shows a web page in a ModuleWebView, optionally adding the player's device id to the query
     * string.
     */
    private void createWebUrlModule(Timeline item) {
        String url = "", color = "";
        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                if (data.has("url"))
                    url = data.getString("url");
                // device_id_qs equal to 1 adds device_id; '&' is used when a '?' appears after the
                // first character, otherwise '?'. For example page?a=1 becomes page?a=1&device_id=
                // followed by the id, and page becomes page?device_id= followed by the id.
                if (data.has("device_id_qs") && data.optInt("device_id_qs", 0) == 1) {
                    if (url.indexOf("?") > 0) {
                        url = url + "&device_id=" + MyApplication.getInstance().getPlayer().getDeviceId();
                    } else {
                        url = url + "?device_id=" + MyApplication.getInstance().getPlayer().getDeviceId();
                    }
                }

                Log.i("TAG_DEBUG_WEBURL", url);

                // The color stays without '#' and is empty when bgcolor is absent; ModuleWebView
                // receives it as is.
                if (data.has("bgcolor")) {
                    color = data.optString("bgcolor", "000000");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Built even with an empty url, which happens when the JSON is missing or lacks a url key.
        ModuleWebView moduleWebView = new ModuleWebView(context, color, (int) width, (int) height, url, true);

        rootLayout.addView(moduleWebView);
    }

    /**
     * Plays one YouTube video by id with the player controls hidden, and seeks back to the start
     * when the video ends.
     */
    private void createYoutubeModule(Timeline item) {
        String videoid = "", color = "";
        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                if (data.has("videoid")) videoid = data.getString("videoid");

                if (data.has("bgcolor")) {
                    color = data.optString("bgcolor", "000000");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        YouTubePlayerView youtube;
        try {
            // If building the view with this context throws Resources.NotFoundException, it is
            // built again with the application context.
            youtube = new YouTubePlayerView(context);
        } catch (Resources.NotFoundException e) {
            youtube = new YouTubePlayerView(context.getApplicationContext());
        }
        // Only a six-character color is applied, for example 00FF00 becomes #00FF00; the empty
        // default leaves the view's own background.
        if (color != null && color.length() == 6) {
            try {
                youtube.setBackgroundColor(Color.parseColor("#" + color));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        youtube.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Automatic initialization is turned off so that initialize below can supply the listener
        // together with IFramePlayerOptions, whose controls(0) hides the controls.
        youtube.setEnableAutomaticInitialization(false);

        // Copied into a final local so the anonymous listener can capture it.
        final String videoIdValue = videoid;
        youtube.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Loads the video at 0 seconds once the player is ready; onVideoId then calls
                // play.
                youTubePlayer.loadVideo(videoIdValue, 0);
            }

            @Override
            public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {
                super.onVideoId(youTubePlayer,videoId);
                youTubePlayer.play();
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                // On ENDED the player seeks to 0 so the same video can start over.
                if (state.equals(PlayerConstants.PlayerState.ENDED)) {
                    Log.i("TAG_DEBUG_YOUTUBE", "VIDEO ENDED -> CONTINUE THE NEXT VIDEO");
                    youTubePlayer.seekTo(0);
                }
                Log.i("TAG_DEBUG_YOUTUBE", "STATE: " + state.name());
                super.onStateChange(youTubePlayer, state);
            }
        }, new IFramePlayerOptions.Builder().controls(0).build());

        // The view is added before it is registered as a lifecycle observer; removeAllViews later
        // removes the observer and releases the view.
        rootLayout.addView(youtube);

        ((LifecycleOwner) context).getLifecycle().addObserver(youtube);
    }

    /**
     * Plays a YouTube playlist by first fetching its video ids through YoutubePlaylist.getVideos,
     * then loading them one at a time and returning to the first after the last.
     */
    private void createYoutubePlaylistModule(Timeline item) {
        String playlistId = "", color = "";
        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                if (data.has("playlistid")) playlistId = data.getString("playlistid");

                if (data.has("bgcolor")) {
                    color = data.optString("bgcolor", "000000");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        YouTubePlayerView youtube;
        try {
            youtube = new YouTubePlayerView(context);
        } catch (Resources.NotFoundException e) {
            youtube = new YouTubePlayerView(context.getApplicationContext());
        }
        if (color != null && color.length() == 6) {
            try {
                youtube.setBackgroundColor(Color.parseColor("#" + color));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        youtube.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        youtube.setEnableAutomaticInitialization(false);

        final String playlistIdValue = playlistId;
        youtube.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // The ids are requested only after the player is ready, so loadVideo can be called
                // directly from the result callback.
                YoutubePlaylist.getVideos(context, playlistIdValue, new YoutubePlaylist.OnGetVideosResponseListener() {
                    @Override
                    public void onResult(String[] ids) {
                        // Stored in fields shared with onStateChange, which reads them to choose
                        // the next video.
                        playlistVideoIds = ids;

                        // A null or empty result loads nothing and leaves playlistPosition at -1.
                        if (playlistVideoIds != null && playlistVideoIds.length > 0) {
                            playlistPosition = 0;

                            youTubePlayer.loadVideo(playlistVideoIds[playlistPosition], 0);
                        }
                    }

                    // A failed fetch is not handled, so no video is loaded.
                    @Override
                    public void onError(final ServerResponse error) {

                    }
                });
            }

            @Override
            public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {
                super.onVideoId(youTubePlayer,videoId);
                youTubePlayer.play();
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                if (state.equals(PlayerConstants.PlayerState.ENDED)) {
                    Log.i("TAG_DEBUG_YOUTUBE", "VIDEO ENDED -> CONTINUE THE NEXT VIDEO");

                    // Wraps after the last id; with 3 ids, position 1 becomes 2 and position 2
                    // becomes 0.
                    if (playlistPosition + 1 >= playlistVideoIds.length) {
                        playlistPosition = 0;
                    } else {
                        ++playlistPosition;
                    }

                    youTubePlayer.loadVideo(playlistVideoIds[playlistPosition], 0);
                }
                Log.i("TAG_DEBUG_YOUTUBE", "STATE: " + state.name());
                super.onStateChange(youTubePlayer, state);
            }
        }, new IFramePlayerOptions.Builder().controls(0).build());

        rootLayout.addView(youtube);

        ((LifecycleOwner) context).getLifecycle().addObserver(youtube);
    }

    /**
     * Creates a new RssFeedFetcher on every call and hands it an RssFeedCallback that holds this
     * view, the web view and all display settings, then starts one fetch of the url.
     */
    final void loadRssFeed(WebView webView, String url, String textColor, String speed, String direction, String fontName,
            String fontStyle, String fontFile, String displayFontName, String displayFontStyle) {
        if (webView.getParent() == null) return; // its module was removed, so this loop ends
        RssFeedFetcher reader = new RssFeedFetcher();
        reader.setListener(new RssFeedCallback(this, webView, url, textColor, speed, direction, fontName, fontStyle,
                fontFile, displayFontName, displayFontStyle));
        Log.i("TAG_DEBUG_RSSFEED", "URL: " + url);
        reader.fetch(url);
    }

    /**
     * Returns for zero or one timeline, so a single module stays on screen with no timer.
     */
    private void scheduleNextTimeline() {
        if (block.getTimelines().size() <= 1) return;

        // The Runnable advances currentIndex and calls showCurrentTimeline, which calls this
        // method again, so each switch arms the next one.
        slideTimer = new Runnable() {
            public void run() {
                if (currentIndex + 1 >= block.getTimelines().size()) { // past the last timeline, wrap around to the first one
                    currentIndex = 0;
                } else {
                    ++currentIndex;
                }

                // Display the next timeline
                showCurrentTimeline();
            }
        };
        if (handler != null) handler.removeCallbacks(slideTimer);
        // switch after the current timeline's duration in seconds
        handler.postDelayed(slideTimer, (block.getTimelines().get(currentIndex).getDuration() * 1000));
    }

    /**
     * Shows a live clock whose pattern is chosen from format codes in the JSON, and whose text
     * size is finally set from the view's measured height.
     */
    private void createDateTimeModule(final Timeline item) {
        // TextClock refreshes its own text; below, the same pattern is set for both 12-hour and
        // 24-hour modes so the device's clock setting does not change the output.
        final TextClock textView = new TextClock(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);

        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                // color is hex without '#'; a bad value is logged and the default text color
                // stays.
                if (data.has("color")) {
                    try {
                        textView.setTextColor(Color.parseColor("#" + data.getString("color")));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (data.has("transparent") && data.optString("transparent").equals("transparent")) {
                    textView.setBackgroundColor(Color.TRANSPARENT);
                } else if (data.has("bgcolor")) {
                    try {
                        textView.setBackgroundColor(Color.parseColor("#" + data.optString("bgcolor", "000000")));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Default pattern with date, time and seconds, used once the JSON parses and the
                // format is absent, unknown or d M Y H:i:s; without JSON the TextClock keeps its
                // own patterns.
                textView.setFormat12Hour("dd MMM yyyy HH:mm:ss");
                textView.setFormat24Hour("dd MMM yyyy HH:mm:ss");

                // Maps each code to a TextClock pattern: d to dd, M to MMM, Y to yyyy, H to HH, i
                // to mm and s to ss; for example M d, Y H:i becomes MMM dd, yyyy HH:mm.
                if (data.has("format")) {
                    String format = data.optString("format");
                    if (format.equals("d M Y")) {
                        textView.setFormat12Hour("dd MMM yyyy");
                        textView.setFormat24Hour("dd MMM yyyy");
                    } else if (format.equals("M d, Y")) {
                        textView.setFormat12Hour("MMM dd, yyyy");
                        textView.setFormat24Hour("MMM dd, yyyy");
                    } else if (format.equals("d M Y H:i:s")) {
                        // default
                    } else if (format.equals("d M Y H:i")) {
                        textView.setFormat12Hour("dd MMM yyyy HH:mm");
                        textView.setFormat24Hour("dd MMM yyyy HH:mm");
                    } else if (format.equals("M d, Y H:i:s")) {
                        textView.setFormat12Hour("MMM dd, yyyy HH:mm:ss");
                        textView.setFormat24Hour("MMM dd, yyyy HH:mm:ss");
                    } else if (format.equals("M d, Y H:i")) {
                        textView.setFormat12Hour("MMM dd, yyyy HH:mm");
                        textView.setFormat24Hour("MMM dd, yyyy HH:mm");
                    } else if (format.equals("H:i:s")) {
                        textView.setFormat12Hour("HH:mm:ss");
                        textView.setFormat24Hour("HH:mm:ss");
                    } else if (format.equals("H:i")) {
                        textView.setFormat12Hour("HH:mm");
                        textView.setFormat24Hour("HH:mm");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Initial size comes from a portrait or a landscape dimension resource, chosen by the
        // current campaign's orientation; the layout listener below replaces it.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT ? getResources().getDimension(R.dimen.component_text_size) : getResources().getDimension(R.dimen.component_text_size_land));

        // dynamic size
        ViewTreeObserver vto = textView.getViewTreeObserver();
        // Runs once after the first layout and removes itself first, so the size change it makes
        // does not trigger it again.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older versions use the earlier
                // method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                float targetFontSizePixels;

                // Text size is the view height divided by 2.2; for example a 220 px tall module
                // gets 100 px text.
                targetFontSizePixels = ((textView.getHeight() / 2.2f));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetFontSizePixels);
            }
        });

        // Consumes every touch and reports the current timeline on ACTION_UP.
        textView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (clickListener != null) {
                        clickListener.onTimelineClick(block.getTimelines().get(currentIndex));
                    }
                }
                return true;
            }
        });

        rootLayout.addView(textView);
    }

    /**
     * Shows one local image in an AnimatedIconView with an optional animation, scale type and
     * background.
     */
    private void createImageModule(Timeline item) {
        AnimatedIconView imageView = new AnimatedIconView(context, (int) width, (int) height);

        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                if (data.has("src")) {
                    String url;
                    if (usbMode) {
                        // Same USB or download path choice as the video module, but kept as a
                        // joined string instead of going through File.getAbsolutePath.
                        url = MyApplication.getInstance().getUsbFolder() + File.separator + data.optString("src");
                    } else {
                        url = MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(context, data.optString("src"));
                    }
                    // ARGB_8888 keeps full color and alpha; decodeFile returns null for a missing
                    // or undecodable file, and that null is passed on to setImageBitmap.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(url, options);

                    imageView.setImageBitmap(bitmap);
                }

                // Four animation names are recognized: blink, fadein, rotate and clockwise; any
                // other value starts no animation.
                if (data.has("animation")) {
                    if (data.getString("animation").equals("blink")) {
                        imageView.startBlink();
                    } else if (data.getString("animation").equals("fadein")) {
                        imageView.fadeIn();
                    } else if (data.getString("animation").equals("rotate")) {
                        imageView.startSpinning();
                    } else if (data.getString("animation").equals("clockwise")) {
                        imageView.startClockwiseRotation();
                    }
                }

                Log.i("TAG_DEBUG_SCALETYPE", data.optString("scaletype"));
                // centercrop maps to CENTER_CROP, fit to FIT_CENTER, and any other value,
                // including a missing key, to FIT_XY, which stretches the image to fill the view.
                if (data.has("scaletype") && data.optString("scaletype").equals("centercrop")) {
                    Log.i("TAG_DEBUG_SCALETYPE", "CENTERCROP");
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else if (data.optString("scaletype").equals("fit")) {
                    Log.i("TAG_DEBUG_SCALETYPE", "FIT CENTER");
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    Log.i("TAG_DEBUG_SCALETYPE", "FIT XY");
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                if (data.has("transparent") && data.optString("transparent").equals("transparent")) {
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                } else if (data.has("bgcolor")) {
                    try {
                        imageView.setBackgroundColor(Color.parseColor("#" + data.optString("bgcolor", "000000")));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG_DEBUG_TOUCH", "CLICK ON PICTURE");
                if (clickListener != null)
                    clickListener.onTimelineClick(block.getTimelines().get(currentIndex));
            }
        });

        rootLayout.addView(imageView);
    }

    /**
     * Replaces any earlier listener; tap handlers read the field when tapped, so the new listener
     * also covers the module already on screen.
     */
    public void setOnClickTimelineListener(TimelineClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Tears down the previous module, builds the one for currentIndex by feature name, then arms
     * the timer; the timer comes last because its delay reads the duration of the timeline just
     * shown.
     */
    private void showCurrentTimeline() {
        // Stops each child's animation before the children are released below.
        if (rootLayout.getChildCount() > 0) {
            for (int i = 0; i < rootLayout.getChildCount(); i++) {
                rootLayout.getChildAt(i).clearAnimation();
            }
        }
        // Calls this class's override, which releases players, web views and receivers before
        // emptying rootLayout.
        removeAllViews();

        // An empty timeline list leaves rootLayout empty and schedules no switch.
        if (block.getTimelines().size() <= 0) return;

        Timeline item = block.getTimelines().get(currentIndex);

        Log.i("TAG_DEBUG", "FEATURE: " + item.getFeatureName());

        // Feature names are compared exactly; an unknown name adds no view but still reaches
        // scheduleNextTimeline.
        if (item.getFeatureName().equals("image")) {
            createImageModule(item);
        } else if (item.getFeatureName().equals("video")) {
            createVideoModule(item);
        } else if (item.getFeatureName().equals("video_streaming")) {
            createVideoStreamModule(item);
        } else if (item.getFeatureName().equals("slideshow")) {
            createSlideshowModule(item);
        } else if (item.getFeatureName().equals("video_program")) {
            createVideoProgramModule(item);
        } else if (item.getFeatureName().equals("datetime")) {
            createDateTimeModule(item);
        } else if (item.getFeatureName().equals("livestream")) {
            createLivestreamModule(item);
        } else if (item.getFeatureName().equals("marquee")) {
            createMarqueeModule(item);
        } else if (item.getFeatureName().equals("web_url")) {
            createWebUrlModule(item);
        } else if (item.getFeatureName().equals("youtube")) {
            createYoutubeModule(item);
        } else if (item.getFeatureName().equals("youtube_playlist")) {
            createYoutubePlaylistModule(item);
        } else if (item.getFeatureName().equals("rssfeed_scrolling")) {
            createRssFeedModule(item);
        } else if (item.getFeatureName().equals("mixed_playlist")) {
            createMixedPlaylistModule(item);
        } else if (item.getFeatureName().equals("facebook_video")) {
            // no module is shown for this feature
        } else if (item.getFeatureName().equals("queue_calling")) {
            createQueueModule(item);
        } else if (item.getFeatureName().equals("meeting_room")) {
            createMeetingRoomModule(item);
        }

        // Runs after every feature, including ones that add nothing, so the rotation moves past
        // them after their duration.
        scheduleNextTimeline();
    }

    /**
     * Create Livestream module
     *
     * @param item timeline holding the stream url
     */
    private void createLivestreamModule(Timeline item) {
        // An ExoPlayer view for an HLS or RTSP stream; removeAllViews later stops and releases the
        // player through this view.
        PlayerView livestream = new PlayerView(context);

        String uri = "";

        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                if (data.has("url")) uri = data.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        livestream.requestFocus();

        // A new player for each livestream module, owned by the PlayerView once setPlayer links
        // them.
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();

        if (width > height) livestream.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        else livestream.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        // the mode set last is the one in effect
        livestream.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        livestream.setPlayer(player);
        // With playWhenReady set, playback starts as soon as prepare has buffered enough.
        player.setPlayWhenReady(true);
        // Controls are hidden so the stream shows without player UI.
        livestream.hideController();

        // The user agent and bandwidth meter are used only by the HLS source below.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "mediaPlayerSample"),  new DefaultBandwidthMeter());

        // A uri that begins with rtsp uses RtspMediaSource; everything else, including an empty
        // uri, is handed to HlsMediaSource.
        boolean rtsp = uri.startsWith("rtsp");
        player.setMediaSource(rtsp
                ? new RtspMediaSource.Factory().createMediaSource(MediaItem.fromUri(Uri.parse(uri)))
                : new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(uri))));

        player.addListener(new PlayerEventListener(this, player));

        // prepare comes after setMediaSource and starts loading the stream.
        player.prepare();

        livestream.setForegroundGravity(Gravity.CENTER_VERTICAL);
        // Changes rootLayout's gravity as well; showCurrentTimeline does not reset it, so it stays
        // set for later modules.
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);

        rootLayout.addView(livestream);
    }

    /**
     * Shows scrolling text either as an HTML marquee in a WebView or, when speed is the word
     * default, as a FontMarqueeTextView.
     */
    private void createMarqueeModule(Timeline item) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Defaults: red background, white text, speed 6, leftward scrolling, athiti regular font.
        int bgColor = Color.parseColor("#ff0000");
        String txtColor = "#ffffff";
        String marqueeText = "";
        String speed = "6";
        String direction = "left";
        String fontName = "athiti";
        String fontStyle = "regular";

        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                if (data.has("color")) {
                    txtColor = "#" + data.getString("color");
                }

                if (data.has("transparent") && data.optString("transparent").equals("transparent")) {
                    bgColor = Color.TRANSPARENT;
                } else if (data.has("bgcolor")) {
                    try {
                        bgColor = Color.parseColor("#" + data.optString("bgcolor", "000000"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // an unreadable color falls back to transparent
                        bgColor = Color.TRANSPARENT;
                    }
                }

                if (data.has("text")) {
                    // text is URL-decoded as UTF-8, so '+' becomes a space and percent sequences
                    // become characters.
                    marqueeText = URLDecoder.decode(data.getString("text"), "UTF-8");
                }

                if (data.has("speed")) speed = data.getString("speed");
                if (data.has("direction")) direction = data.getString("direction");
                if (data.has("font")) fontName = data.getString("font");
                if (data.has("style")) fontStyle = data.getString("style");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        View view;

        // Any speed other than default is used as the marquee scrollamount.
        if (!speed.equals("default")) {
            WebView webView = new WebView(context);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setBackgroundColor(bgColor);

            // Capitalizes the first letter to match asset file names, for example athiti and
            // regular give fonts/Athiti-Regular.ttf; an empty font or style string throws
            // StringIndexOutOfBoundsException here.
            fontName = fontName.substring(0, 1).toUpperCase() + fontName.substring(1);
            fontStyle = fontStyle.substring(0, 1).toUpperCase() + fontStyle.substring(1);

            String style = fontStyle;
            // These four fonts always load their Regular file, whatever style was asked for.
            if (fontName.toLowerCase().equals("chonburi") || fontName.toLowerCase().equals("pattaya") || fontName.toLowerCase().equals("itim") || fontName.toLowerCase().equals("sriracha"))
                style = "Regular";

            // 55vh makes the text 55 percent of the view height, and the line-height is the height
            // in CSS pixels, for example 200 px at density 2.0 gives 100px.
            final String html = "<html><head><style type='text/css'>@font-face { font-family: 'CustomFont'; src: url('fonts/" + fontName + "-" + style + ".ttf'); } body { font-family: CustomFont; }</style></head><body style='padding: 0px; margin: 0px;'><marquee style='height: 100%;  font-size: 55vh; color: " + txtColor + "; line-height: " + ((int) (height / displayMetrics.density)) + "px;' behavior='scroll' direction='" + direction + "' scrollamount='" + speed + "'>" + marqueeText + "</marquee></body></html>";

            // Loads the HTML after 1000 ms through a new Handler on the current looper; this post
            // is separate from the handler field, so onDetachedFromWindow does not cancel it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=utf-8", "utf-8", null);
                }
            }, 1000);

            view = webView;
        } else {
            // Text view path for speed default; setSelected(true) below is what lets a TextView
            // marquee start scrolling.
            FontMarqueeTextView marquee = new FontMarqueeTextView(context, (int) width, (int) height);

            marquee.setHorizontalScrollBarEnabled(true);

            marquee.setMovementMethod(new ScrollingMovementMethod());

            // text
            if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
                try {
                    // only checks that the json is readable
                    new JSONObject(item.getJsondata());

                    try {
                        marquee.setTextColor(Color.parseColor(txtColor));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // These settings are applied only when the JSON parses again, so without JSON
                    // the view keeps its own defaults.
                    marquee.setBackgroundColor(bgColor);
                    marquee.setText(marqueeText);
                    marquee.applyFont(fontName, fontStyle);
                    marquee.setSelected(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            view = marquee;
        }

        rootLayout.addView(view);
    }

    /**
     * Builds a MeetingRoomListView from colors, layout, room list and font; colors go in as soon
     * as they are read, and the rooms are passed last through setData.
     */
    private void createMeetingRoomModule(Timeline item) {
        MeetingRoomListView view = new MeetingRoomListView(context, (int) width, (int) height);

        String fontName = "default";
        int showCurrentDate = 0;
        String layout = "single_column";

        List<MeetingRoom> rooms = new ArrayList<MeetingRoom>();
        int oneAgendaPerRoom = 1;

        // Hex colors without '#', passed to setColors as strings.
        String titleColor = "000000", subTitleColor = "000000", datetimeColor = "000000", nameColor = "000000", nameBgColor = "00FF00", dividerColor = "333333";
        String fontFile = "";

        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                if (data.has("title_color")) {
                    titleColor = data.getString("title_color");
                }
                if (data.has("subtitle_color")) {
                    subTitleColor = data.getString("subtitle_color");
                }
                if (data.has("datetime_color")) {
                    datetimeColor = data.getString("datetime_color");
                }
                if (data.has("name_color")) {
                    nameColor = data.getString("name_color");
                }
                if (data.has("name_bg_color")) {
                    nameBgColor = data.getString("name_bg_color");
                }
                if (data.has("divider_color")) {
                    dividerColor = data.getString("divider_color");
                }
                if (data.has("current_date")) {
                    showCurrentDate = data.optInt("current_date", 0);
                }
                if (data.has("one_agenda_per_room")) {
                    oneAgendaPerRoom = data.optInt("one_agenda_per_room", 1);
                }
                if (data.has("layout")) {
                    layout = data.optString("layout", "single_column");
                }

                // Called inside the try, so a JSON parse failure skips setColors and the view
                // keeps its own colors.
                view.setColors(titleColor, subTitleColor, datetimeColor, nameColor, nameBgColor, dividerColor);

                if (data.has("rooms")) {
                    rooms = MeetingRoom.convertToArray(data.optJSONArray("rooms"));
                }

                if (data.has("transparent") && data.optString("transparent").equals("transparent"))
                    view.setBackgroundColor(Color.TRANSPARENT);
                else if (data.has("bgcolor"))
                    try {
                        view.setBackgroundColor(Color.parseColor("#" + data.optString("bgcolor", "000000")));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                // fontsize is passed only when present; optInt gives 0 for a non-numeric value.
                if (data.has("fontsize"))
                    view.setFontSize(data.optInt("fontsize"));

                if (data.has("font")) {
                    fontName = data.getString("font");

                    // a uuid names a downloaded font file
                    if(fontName.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
                        if(data.has("fontObject")) {
                            // fontObject's file holds the font's source URL, later mapped to a
                            // downloaded path; an absent file key gives an empty string.
                            fontFile = data.optJSONObject("fontObject").optString("file", "");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A uuid font with a file name is loaded as a Typeface only if the file exists, otherwise
        // no font is set; any other name, or a uuid without a file, is passed to setFont(String).
        if(fontName.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}") && !TextUtils.isEmpty(fontFile)) {
            String fontPath = MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fontFile);
            File file = new File(fontPath);
            if(file.exists()) {
                view.setFont(Typeface.createFromFile(file));
            }
        } else {
            view.setFont(fontName);
        }

        // setData comes last, after colors, font and layout are in place.
        view.setLayout(layout);
        view.setData(rooms, showCurrentDate, oneAgendaPerRoom);

        rootLayout.addView(view);
    }

    /**
     * Turns a list of image, video and website items into MixedMedia entries for
     * MediaSlideshowView, merging each run of consecutive videos into one MixedMediaVideo.
     */
    private void createMixedPlaylistModule(Timeline item) {
        Log.i("TAG_DEBUG_SCREENSHOT", "CREATE MIXED PLAYLIST MODULE");

        List<MixedMedia> media = new ArrayList<MixedMedia>();

        String scaling = "stretch";
        boolean mute = false;
        int bgColor = 0;

        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                JSONArray items = data.optJSONArray("items");

                // Buffers for the open run of videos; null means no run is open.
                List<String> videoSources = null;
                List<Integer> videoVolumes = null;
                List<JSONObject> videoMetadatas = null;

                // A missing "items" array makes items null, which leaves the playlist empty.
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject model = items.optJSONObject(i);
                    // Items without a type key, and types other than image, video and website, add
                    // nothing.
                    if (model.has("type")) {
                        String type = model.optString("type");
                        if (type.equals("image")) {
                            // if video playlist is not null
                            if (videoSources != null) {
                                MixedMediaVideo mediaVideo = new MixedMediaVideo();
                                mediaVideo.setType(MixedMedia.TYPE_VIDEO);
                                mediaVideo.setSources(videoSources);
                                mediaVideo.setVolumes(videoVolumes);
                                mediaVideo.setMetadatas(videoMetadatas);
                                media.add(mediaVideo);

                                // reset
                                videoSources = null;
                                videoVolumes = null;
                                videoMetadatas = null;
                            }

                            JSONObject config = null;
                            try {
                                // config is a JSON string inside the item with '{}' as default; a
                                // malformed string leaves config null, and the default time
                                // applies.
                                config = new JSONObject(model.optString("config", "{}"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            MixedMediaImage mediaImage = new MixedMediaImage();
                            mediaImage.setType(MixedMedia.TYPE_IMAGE);

                            if (config != null && config.has("slideshow_duration")) {
                                // Slide time defaults to 5 when config has no slideshow_duration.
                                mediaImage.setImage_slide_time(config.optInt("slideshow_duration", 5));
                            } else {
                                mediaImage.setImage_slide_time(5);
                            }

                            String url = model.optString("src");
                            Log.i("TAG_DEBUG_MIXED", "IMAGE URL: " + url);
                            String source;
                            if (usbMode) {
                                source = new File(MyApplication.getInstance().getUsbFolder() + File.separator + url).getAbsolutePath();
                            } else {
                                source = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(context, url)).getAbsolutePath();
                            }

                            Log.i("TAG_DEBUG_MIXED", "IMAGE SOURCE: " + source);

                            File f = new File(source);
                            // A missing file leaves the image entry without a source, but the
                            // entry is still added.
                            if(f != null && f.exists()) mediaImage.setSource(source);

                            mediaImage.setMetadata(model);

                            media.add(mediaImage);
                        } else if (type.equals("video")) {
                            // The first video of a run creates all three lists together.
                            if (videoSources == null) {
                                videoSources = new ArrayList<String>();
                            }
                            if (videoVolumes == null) {
                                videoVolumes = new ArrayList<Integer>();
                            }
                            if (videoMetadatas == null) {
                                videoMetadatas = new ArrayList<JSONObject>();
                            }

                            String url = model.optString("src");
                            Log.i("TAG_DEBUG_MIXED", "VIDEO URL: " + url);
                            String source;
                            if (usbMode) {
                                source = new File(MyApplication.getInstance().getUsbFolder() + File.separator + url).getAbsolutePath();
                            } else {
                                source = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(context, url)).getAbsolutePath();
                            }

                            Log.i("TAG_DEBUG_MIXED", "VIDEO SOURCE: " + source);

                            File f = new File(source);
                            if(f != null && f.exists()) {
                                // Only files that exist are added to sources, volumes and
                                // metadatas, so the three lists stay in step.
                                videoSources.add(source);
                                videoVolumes.add(model.optInt("volume", 100));
                                videoMetadatas.add(model);
                            }
                        } else if (type.equals("website")) {
                            // if video playlist is not null
                            if (videoSources != null) {
                                MixedMediaVideo mediaVideo = new MixedMediaVideo();
                                mediaVideo.setType(MixedMedia.TYPE_VIDEO);
                                mediaVideo.setSources(videoSources);
                                mediaVideo.setVolumes(videoVolumes);
                                mediaVideo.setMetadatas(videoMetadatas);
                                media.add(mediaVideo);

                                // reset
                                videoSources = null;
                                videoVolumes = null;
                                videoMetadatas = null;
                            }

                            JSONObject config = null;
                            try {
                                config = new JSONObject(model.optString("config", "{}"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            MixedMediaWebsite mediaWebsite = new MixedMediaWebsite();
                            mediaWebsite.setType(MixedMedia.TYPE_WEBSITE);

                            // Website time defaults to 5 when config has no duration.
                            if (config != null && config.has("duration")) {
                                mediaWebsite.setWebsite_time(config.optInt("duration", 5));
                            } else {
                                mediaWebsite.setWebsite_time(5);
                            }

                            mediaWebsite.setSource(model.optString("src"));
                            mediaWebsite.setMetadata(model);

                            media.add(mediaWebsite);
                        }
                    }
                }

                // if video playlist is not null
                if (videoSources != null) {
                    MixedMediaVideo mediaVideo = new MixedMediaVideo();
                    mediaVideo.setType(MixedMedia.TYPE_VIDEO);
                    mediaVideo.setSources(videoSources);
                    mediaVideo.setVolumes(videoVolumes);
                    mediaVideo.setMetadatas(videoMetadatas);
                    media.add(mediaVideo);
                }

                if (data.has("transparent") && data.optString("transparent").equals("transparent")) {
                    bgColor = Color.TRANSPARENT;
                } else if (data.has("bgcolor")) {
                    if (!data.getString("bgcolor").equals(""))
                        try {
                            bgColor = Color.parseColor("#" + data.optString("bgcolor", "000000"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                }

                if (data.has("is_mute"))
                    if (data.getBoolean("is_mute"))
                        mute = data.getBoolean("is_mute");

                if (data.has("crop")) {
                    scaling = data.optString("crop", "stretch");
                } else {
                    scaling = "stretch";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Built even when the media list is empty, such as for missing items or unparsable JSON.
        RelativeLayout slideshowView = new MediaSlideshowView(context, bgColor, (int) width, (int) height, media, mute, scaling);

        // Consumes every touch and reports the current timeline on ACTION_UP.
        slideshowView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (clickListener != null) {
                        clickListener.onTimelineClick(block.getTimelines().get(currentIndex));
                    }
                }
                return true;
            }
        });

        rootLayout.addView(slideshowView);
    }

    /**
     * Builds a QueueView showing a number of digit boxes under a title; each setting falls back to
     * a default when its key is missing.
     */
    private void createQueueModule(Timeline item) {
        QueueView queueCallView = new QueueView(context, (int) width, (int) height);

        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());

                // orientation defaults to landscape.
                queueCallView.setOrientation(data.has("orientation") ? data.optString("orientation", "landscape") : "landscape");

                if (data.has("transparent") && data.optString("transparent").equals("transparent")) {
                    queueCallView.setBackgroundColor(Color.TRANSPARENT);
                } else if (data.has("bgcolor")) {
                    try {
                        queueCallView.setBackgroundColor(Color.parseColor("#" + data.optString("bgcolor", "000000")));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Example: JSON with only quantity 3 gives three digit views titled Queue, white
                // text on black, default bold font.
                int quantity = data.has("quantity") ? data.optInt("quantity", 5) : 5;
                String title = data.has("text") ? data.optString("text") : "Queue";
                String titleBgColor = data.has("title_bgcolor") ? data.optString("title_bgcolor") : "000000";
                String titleColor = data.has("title_color") ? data.optString("title_color") : "FFFFFF";
                String numberBgColor = data.has("number_bgcolor") ? data.optString("number_bgcolor") : "000000";
                String numberTextColor = data.has("color") ? data.optString("color") : "FFFFFF";
                String font = data.has("font") ? data.optString("font") : "default";
                String fontStyle = data.has("textstyle") ? data.optString("textstyle") : "bold";

                // Reached only when the JSON parses; unparsable JSON skips initDigitViews, unlike
                // empty JSON below.
                queueCallView.initDigitViews(quantity, title, titleColor, titleBgColor, numberTextColor, numberBgColor, font, fontStyle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Missing or empty JSON uses the same defaults as the keys above.
            queueCallView.initDigitViews(5, "Queue", "FFFFFF", "000000", "FFFFFF", "000000", "default", "bold");
        }

        rootLayout.addView(queueCallView);
    }

    /**
     * Handle RSS Feed Scrolling
     *
     * @param item timeline holding the feed settings
     */
    private void createRssFeedModule(Timeline item) {
        Log.i("TAG_DEBUG_RSSFEED", "CREATE RSS FEED SCROLLING");

        // Defaults match the marquee module: red background, white text, speed 6, leftward
        // scrolling, athiti regular.
        int bgColor = Color.parseColor("#ff0000");
        String txtColor = "#ffffff";
        String url = "", speed = "6", direction = "left", fontName = "athiti", fontStyle = "regular";
        String fontFile = "";

        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                // url is required: getString throws when it is missing, which skips every setting
                // after it and leaves url empty.
                url = data.getString("url");
                if (data.has("color")) {
                    txtColor = "#" + data.getString("color");
                }
                if (data.has("transparent") && data.optString("transparent").equals("transparent"))
                    bgColor = Color.TRANSPARENT;
                else if (data.has("bgcolor"))
                    try {
                        bgColor = Color.parseColor("#" + data.optString("bgcolor", "000000"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                if (data.has("speed")) speed = data.getString("speed");
                if (data.has("direction")) direction = data.getString("direction");
                if (data.has("font")) {
                    fontName = data.getString("font");

                    // a uuid names a downloaded font file
                    if(fontName.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
                        if(data.has("fontObject")) {
                            // The file is kept only for uuid font names; other names use the
                            // bundled font files.
                            fontFile = data.optJSONObject("fontObject").optString("file", "");
                        }
                    }
                }

                if (data.has("style")) fontStyle = data.getString("style");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        WebView webView = new WebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(bgColor);

        // Capitalized names are used for asset lookup, while fontName, fontStyle and fontFile are
        // also passed on unchanged.
        String displayFontName = fontName.substring(0, 1).toUpperCase() + fontName.substring(1);
        String displayFontStyle = fontStyle.substring(0, 1).toUpperCase() + fontStyle.substring(1);

        String style = displayFontStyle;
        // Same rule as the marquee: these four fonts always use Regular.
        if (displayFontName.toLowerCase().equals("chonburi") || displayFontName.toLowerCase().equals("pattaya") || displayFontName.toLowerCase().equals("itim") || displayFontName.toLowerCase().equals("sriracha"))
            style = "Regular";

        // The web view is attached before loading, so loadRssFeed's parent check passes on this
        // first call.
        rootLayout.addView(webView);

        // Cleared for each new feed module.
        feedText = "";
        loadRssFeed(webView, url, txtColor, speed, direction, fontName, fontStyle, fontFile, displayFontName, style);
    }

    /**
     * Handle Slideshow Module
     *
     * @param item timeline holding the slideshow settings
     */
    private void createSlideshowModule(Timeline item) {
        // Defaults: accordion transition, hidden indicator and 4000 ms per slide, overridden by
        // JSON keys below.
        SliderLayout slider = new SliderLayout(context);
        slider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        slider.setCustomAnimation(new DescriptionAnimation());
        slider.setDuration(4000);
        slider.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int value) {
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
            }
        });
        if (item.getJsondata() != null && !item.getJsondata().isEmpty()) {
            Log.i("TAG_DEBUG_SLIDESHOW", "JSONDATA NOT EMPTY");
            try {
                JSONObject data = new JSONObject(item.getJsondata());
                String scaletype = null;
                if (data.has("scaletype")) scaletype = data.getString("scaletype");
                // duration is in seconds and converted to milliseconds, for example 6 becomes
                // 6000.
                if (data.has("duration")) slider.setDuration(data.getInt("duration") * 1000);
                if (data.has("direction")) slider.setDirection(data.getString("direction"));
                // An unknown animation name falls back to the Default transformer; without the
                // key, Accordion stays.
                if (data.has("animation")) {
                    String style = data.getString("animation");
                    if (style.equals("accordion")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
                    } else if (style.equals("background2foreground")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.Background2Foreground);
                    } else if (style.equals("cubein")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.CubeIn);
                    } else if (style.equals("depthpage")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.DepthPage);
                    } else if (style.equals("fade")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.Fade);
                    } else if (style.equals("fliphorizontal")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.FlipHorizontal);
                    } else if (style.equals("flippage")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.FlipPage);
                    } else if (style.equals("forground2background")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.Foreground2Background);
                    } else if (style.equals("rotatedown")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.RotateDown);
                    } else if (style.equals("rotateup")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.RotateUp);
                    } else if (style.equals("stack")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.Stack);
                    } else if (style.equals("tablet")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.Tablet);
                    } else if (style.equals("zoomin")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.ZoomIn);
                    } else if (style.equals("zoomoutslide")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
                    } else if (style.equals("zoomout")) {
                        slider.setPresetTransformer(SliderLayout.Transformer.ZoomOut);
                    } else {
                        slider.setPresetTransformer(SliderLayout.Transformer.Default);
                    }
                }
                if (data.has("slideshow")) {
                    JSONArray slideshow = data.getJSONArray("slideshow");
                    // getJSONObject throws on a non-object entry, which stops adding slides and
                    // skips the background settings.
                    for (int i = 0; i < slideshow.length(); i++) {
                        JSONObject slideData = slideshow.getJSONObject(i);
                        BaseSliderView slide = new DefaultSliderView(context);
                        if (slideData.has("name")) slide.description(slideData.getString("name"));

                        String filepath;

                        if (usbMode) {
                            filepath = MyApplication.getInstance().getUsbFolder() + File.separator + slideData.optString("src");
                        } else {
                            filepath = MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(context, slideData.optString("src"));
                        }

                        Log.i("TAG_DEBUG_SLIDESHOW", "FILEPATH: " + filepath);
                        File file = new File(filepath);
                        // A missing file still adds the slide, only without an image or scale
                        // type.
                        if (file != null && file.exists()) {
                            slide.image(file);
                            // Only centercrop gives CenterCrop; any other value, including null,
                            // gives FitCenterCrop, and the literal-first equals accepts a null
                            // scaletype.
                            slide.setScaleType("centercrop".equals(scaletype) ? BaseSliderView.ScaleType.CenterCrop : BaseSliderView.ScaleType.FitCenterCrop);
                        }
                        slide.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(BaseSliderView clickedSlide) {
                                if (clickListener != null)
                                    clickListener.onTimelineClick(block.getTimelines().get(currentIndex));
                            }
                        });
                        slider.addSlider(slide);
                    }
                }

                if (data.has("transparent") && data.optString("transparent").equals("transparent")) {
                    slider.setBackgroundColor(Color.TRANSPARENT);
                } else if (data.has("bgcolor")) {
                    try {
                        slider.setBackgroundColor(Color.parseColor("#" + data.optString("bgcolor", "000000")));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.i("TAG_DEBUG_SLIDESHOW", "JSONDATA IS EMPTY");
        }

        // Added even when no slides were made.
        rootLayout.addView(slider);
    }

    /**
     * Returns a frame from the current video-type module, or null. It assumes the module is the
     * first child of rootLayout. The playlist and stream views that some devices build instead
     * give no frame, so they return null.
     */
    public Bitmap getBitmapScreenshotForVideoFeature() {
        // Reads the timeline at currentIndex, so the result matches the module shown right now; an
        // empty timeline list makes get throw.
        Timeline item = block.getTimelines().get(currentIndex);

        if (item.getFeatureName().equals("video_program")) {
            if (rootLayout.getChildAt(0) instanceof VideoProgramView) {
                return ((VideoProgramView) rootLayout.getChildAt(0)).getScreenshot();
            } else {
                return null;
            }
        } else if (item.getFeatureName().equals("video")) {
            if (rootLayout.getChildAt(0) instanceof LoopingVideoView) {
                return ((LoopingVideoView) rootLayout.getChildAt(0)).getScreenshot();
            } else {
                return null;
            }
        } else if (item.getFeatureName().equals("video_streaming")) {
            if (rootLayout.getChildAt(0) instanceof LoopingVideoView) {
                return ((LoopingVideoView) rootLayout.getChildAt(0)).getScreenshot();
            } else {
                return null;
            }
        } else if (item.getFeatureName().equals("mixed_playlist")) {
            if (rootLayout.getChildCount() > 0) {
                return ((MediaSlideshowView) rootLayout.getChildAt(0)).getScreenshot();
            } else {
                return null;
            }
        }

        // Other features, such as image or web_url, give no frame.
        return null;
    }

    /**
     * Returns the left offset given to the constructor, unchanged.
     */
    public float getLeftPosition() {
        return this.left;
    }

    public float getTopPosition() {
        return this.top;
    }

    /**
     * Releases resources when the view leaves its window: the player field, the pending timeline
     * switch, and every module through removeAllViews.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (youtubePlayer != null) {
            youtubePlayer.release();
            youtubePlayer = null;
        }

        // stop switching timelines once the view is gone
        if (handler != null) {
            handler.removeCallbacks(slideTimer);
            handler = null;
        }

        removeAllViews();
    }

    /**
     * Releases each module in rootLayout by its exact class and then empties rootLayout;
     * getClass() equality means a subclass of one of these views gets no release step.
     */
    @Override
    public void removeAllViews() {
        Log.i("TAG_DEBUG_MODULE", "REMOVE ALL VIEWS");

        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            // The image view is set to a transparent color so it no longer shows the decoded
            // bitmap.
            if (rootLayout.getChildAt(i).getClass() == AnimatedIconView.class) {
                ((AnimatedIconView) rootLayout.getChildAt(i)).setImageResource(android.R.color.transparent);
            } else if (rootLayout.getChildAt(i).getClass() == SliderLayout.class) {
                // Slider cleanup: remove its views, stop the auto cycle, then drop all sliders.
                SliderLayout layout = ((SliderLayout) rootLayout.getChildAt(i));
                layout.removeAllViews();
                layout.stopAutoCycle();
                layout.removeAllSliders();
            } else if (rootLayout.getChildAt(i).getClass() == LoopingVideoView.class) {
                ((LoopingVideoView) rootLayout.getChildAt(i)).releasePlayer();
                ((LoopingVideoView) rootLayout.getChildAt(i)).removeAllViews();
            } else if (rootLayout.getChildAt(i).getClass() == VideoProgramView.class) {
                ((VideoProgramView) rootLayout.getChildAt(i)).release();
                ((VideoProgramView) rootLayout.getChildAt(i)).removeAllViews();
            } else if (rootLayout.getChildAt(i).getClass() == MediaSlideshowView.class) {
                ((MediaSlideshowView) rootLayout.getChildAt(i)).pause();
            } else if (rootLayout.getChildAt(i).getClass() == VideoPlayerLayout.class) {
                ((VideoPlayerLayout) rootLayout.getChildAt(i)).release();
                ((VideoPlayerLayout) rootLayout.getChildAt(i)).removeAllViews();
            } else if (rootLayout.getChildAt(i).getClass() == ModuleWebView.class) {
                // The WebView is paused on API 11 and above, has its history and cache cleared, is
                // detached through its own detach and is pointed at about:blank.
                Log.i("TAG_DEBUG_MODULE", "FOUND WEBVIEW");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ((ModuleWebView) rootLayout.getChildAt(i)).onPause();
                }

                ((ModuleWebView) rootLayout.getChildAt(i)).clearHistory();
                ((ModuleWebView) rootLayout.getChildAt(i)).clearCache(true);
                ((ModuleWebView) rootLayout.getChildAt(i)).detach();
                ((ModuleWebView) rootLayout.getChildAt(i)).loadUrl("about:blank");
            } else if (rootLayout.getChildAt(i).getClass() == com.google.android.youtube.player.YouTubePlayerView.class) {
                if (youtubePlayerView != null)
                    youtubePlayerView = null;
            } else if (rootLayout.getChildAt(i).getClass() == com.google.android.youtube.player.YouTubePlayerView.class) {
                if (youtubePlayerView != null)
                    youtubePlayerView = null;
            } else if (rootLayout.getChildAt(i).getClass() == PlayerView.class) {
                // The player set up in createLivestreamModule is stopped, released and unlinked
                // here.
                PlayerView view = (PlayerView) rootLayout.getChildAt(i);
                if(view != null && view.getPlayer() != null) {
                    view.getPlayer().stop();
                    view.getPlayer().release();
                    view.setPlayer(null);
                }
                view.removeAllViews();
            } else if (rootLayout.getChildAt(i).getClass() == QueueView.class) {
                ((QueueView) rootLayout.getChildAt(i)).unregisterCallReceiver();
            } else if (rootLayout.getChildAt(i).getClass() == YouTubePlayerView.class) {
                ((LifecycleOwner) context).getLifecycle().removeObserver((YouTubePlayerView) rootLayout.getChildAt(i));
                ((YouTubePlayerView) rootLayout.getChildAt(i)).release();
            }
        }

        // Empties rootLayout, not this LinearLayout, so the inflated frame stays in place for the
        // next module.
        rootLayout.removeAllViews();
    }

    /**
     * Receives the timeline that is on screen when its module is tapped.
     */
    public interface TimelineClickListener {
        public void onTimelineClick(Timeline timeline);
    }
}
