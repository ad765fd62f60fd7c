/*
 * Shows one block of a signage layout as a rotating series of timelines, each drawn as a freshly
 * built view inside one RelativeLayout. onCreateView reads the block from the arguments and calls
 * showCurrentTimeline. That method releases the previous views through clearViews, picks one of
 * the add*View builders by the timeline's feature name, and then scheduleNext posts a Runnable
 * that advances currentIndex cyclically after that timeline's duration. Each builder parses the
 * timeline's JSON settings, resolves media files from either the USB folder or the download
 * directory, and may report taps through OnTimelineClickListener. The RSS builder starts a fetch
 * loop, carried by RssFeedCallback and the small Runnable classes beside it, that keeps calling
 * loadRssFeed until its WebView is detached.
 */
package app.signage.display;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Toast;

import app.display.AnimatedIconView;
import app.display.FontMarqueeTextView;
import app.display.LoopingVideoView;
import app.display.MediaSlideshowView;
import app.display.ModuleWebView;
import app.display.VideoPlayerLayout;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Block;
import com.jalvavel.model.Campaign;
import com.jalvavel.model.DownloadObject;
import com.jalvavel.model.MixedMedia;
import com.jalvavel.model.MixedMediaImage;
import com.jalvavel.model.MixedMediaVideo;
import com.jalvavel.model.MixedMediaWebsite;
import com.jalvavel.model.Timeline;

import display.VideoProgramView;

import slider.SliderLayout;

import rss.RssFeedFetcher;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockFragment extends Fragment {

    private static final String TAG_DEBUG = "TAG_DEBUG";

    /**
     * Parent of the current timeline's views. Every builder adds into it and clearViews empties
     * it, and that detachment is also what ends an RSS refresh loop.
     */
    private RelativeLayout container;

    /**
     * Main-thread Handler created in onCreateView. slideRunnable holds the latest rotation step
     * posted on it, so onStop can cancel that step by reference.
     */
    private Handler handler;
    private Runnable slideRunnable;

    private Block block;
    /**
     * Index into block.getTimelines() of the timeline on screen. The tap listeners read it at tap
     * time, so they report whichever timeline is currently showing.
     */
    private int currentIndex = 0;

    /**
     * Last RSS summary that was drawn. RssFeedCallback compares each new summary with it so
     * unchanged headlines are not redrawn, and addRssFeedView resets it to empty before a new feed
     * starts.
     */
    String rssSummary = "";

    /**
     * Set by the YouTube builders; youtubePlayer is assigned only once initialization succeeds.
     * clearViews releases the player and nulls both fields, which lets delayed error retries tell
     * that the player has gone.
     */
    private YouTubePlayerView playerView;
    private YouTubePlayer youtubePlayer;

    /**
     * Block size in pixels, passed to the media views. RssFeedCallback also reads height for the
     * marquee line height.
     */
    private float width;
    float height;

    private OnTimelineClickListener listener;

    /**
     * Chooses where media paths resolve. When true, the JSON src is joined directly onto the USB
     * folder; when false, the src URL is mapped through DownloadObject to a local path under the
     * download directory.
     */
    private boolean useUsbStorage;

    /**
     * The framework needs this constructor to re-create the fragment. Instances built this way
     * keep width and height at 0 and useUsbStorage false, because onCreateView reads only the
     * block from the arguments.
     */
    public BlockFragment() {

    }

    @SuppressLint("ValidFragment")
    public BlockFragment(float width, float height, float x, float y, boolean use_usb_storage) {
        this.width = width;
        this.height = height;
        this.useUsbStorage = use_usb_storage;

        Log.i(TAG_DEBUG, "USB: " + (use_usb_storage ? "TRUE" : "FALSE"));
    }

    /**
     * Builds the fragment with its size and storage flag, then stores the block and geometry in
     * the arguments Bundle. Of these, onCreateView reads back only "block"; the size comes from
     * the constructor fields.
     */
    public static BlockFragment newInstance(Block block, float width, float height, float x, float y, boolean use_usb_storage) {
        BlockFragment fm = new BlockFragment(width, height, x, y, use_usb_storage);

        Bundle bundle = new Bundle();
        bundle.putFloat("width", width);
        bundle.putFloat("height", height);
        bundle.putFloat("x", x);
        bundle.putFloat("y", y);
        bundle.putParcelable("block", block);
        fm.setArguments(bundle);

        return fm;
    }

    /**
     * Arms the switch to the next timeline. It is called once at the end of every
     * showCurrentTimeline, so in normal flow at most one rotation step is pending at a time.
     */
    private void scheduleNext() {
        // With zero or one timeline nothing rotates, so a single timeline's view stays up without
        // being rebuilt.
        if (block.getTimelines().size() <= 1) {
            return;
        }

        slideRunnable = new Runnable() {
            @Override
            public void run() {
                // Wraps around after the last timeline; with three timelines, index 2 goes back to
                // 0, and with two, the index alternates 0, 1, 0.
                if (currentIndex + 1 >= block.getTimelines().size()) {
                    currentIndex = 0;
                } else {
                    currentIndex++;
                }
                showCurrentTimeline();
            }
        };

        // The delay is the duration, in seconds, of the timeline being shown, read now before the
        // Runnable advances the index. Durations [10, 30] give waits of 10000 ms, then 30000 ms,
        // then 10000 ms again.
        handler.postDelayed(slideRunnable, block.getTimelines().get(currentIndex).getDuration() * 1000);
    }

    /**
     * Replaces whatever is on screen with the view for block.getTimelines().get(currentIndex),
     * then schedules the next switch.
     */
    private void showCurrentTimeline() {
        // Stops any running view animation, such as an image's blink or rotation, before
        // clearViews tears the views down.
        if (container.getChildCount() > 0) {
            for (int i=0; i<container.getChildCount(); i++) {
                View v = container.getChildAt(i);
                v.clearAnimation();
            }
        }

        clearViews();

        // An empty block leaves the container blank and schedules nothing, so rotation stops until
        // showCurrentTimeline is called again.
        if (block.getTimelines().size() <= 0) {
            return;
        }

        Timeline timeline = block.getTimelines().get(currentIndex);

        Log.i(TAG_DEBUG, "FEATURE: " + timeline.getFeatureName());

        // Feature names are matched exactly. An unrecognized name leaves the container empty for
        // that timeline's duration, because scheduleNext still runs afterwards.
        if (timeline.getFeatureName().equals("image")) {
            addImageView(timeline);
        } else if (timeline.getFeatureName().equals("video")) {
            addVideoView(timeline);
        } else if (timeline.getFeatureName().equals("slideshow")) {
            addSlideshowView(timeline);
        } else if (timeline.getFeatureName().equals("video_program")) {
            addVideoProgramView(timeline);
        } else if (timeline.getFeatureName().equals("datetime")) {
            addDateTimeView(timeline);
        } else if (timeline.getFeatureName().equals("marquee")) {
            addMarqueeView(timeline);
        } else if (timeline.getFeatureName().equals("web_url")) {
            addWebUrlView(timeline);
        } else if (timeline.getFeatureName().equals("youtube")) {
            addYoutubeView(timeline);
        } else if (timeline.getFeatureName().equals("youtube_playlist")) {
            addYoutubePlaylistView(timeline);
        } else if (timeline.getFeatureName().equals("rssfeed_scrolling")) {
            addRssFeedView(timeline);
        } else if (timeline.getFeatureName().equals("mixed_playlist")) {
            addMixedMediaView(timeline);
        }

        scheduleNext();
    }

    /**
     * Builds scrolling text from the timeline JSON. Each missing key keeps its default: white text
     * on red, speed 6, direction left, and the regular style of the default font.
     */
    private void addMarqueeView(Timeline timeline) {
        String text = "";
        String color = "#ffffff";
        String speed = "6";
        String direction = "left";
        String font = "athiti";
        String style = "regular";
        int bgcolor = Color.parseColor("#ff0000");

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());

                if (jsonObject.has("color")) {
                    // Colors arrive as hex without '#'; the prefix is added here, so "00ff00"
                    // becomes "#00ff00".
                    color = "#" + jsonObject.getString("color");
                }

                // A "transparent" value takes priority over bgcolor. A bgcolor that
                // Color.parseColor rejects is logged, and the red default stays.
                if (jsonObject.has("transparent") && jsonObject.optString("transparent").equals("transparent")) {
                    bgcolor = Color.TRANSPARENT;
                } else if (jsonObject.has("bgcolor")) {
                    try {
                        bgcolor = Color.parseColor("#" + jsonObject.optString("bgcolor", "000000"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (jsonObject.has("text")) {
                    // The text is URL-decoded as UTF-8, so both "%20" and "+" become spaces.
                    text = URLDecoder.decode(jsonObject.getString("text"), "UTF-8");
                }

                if (jsonObject.has("speed")) {
                    speed = jsonObject.getString("speed");
                }

                if (jsonObject.has("direction")) {
                    direction = jsonObject.getString("direction");
                }

                if (jsonObject.has("font")) {
                    font = jsonObject.getString("font");
                }

                if (jsonObject.has("style")) {
                    style = jsonObject.getString("style");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        View textView;

        // Any speed other than "default" uses the HTML marquee, where the value becomes
        // scrollamount; "default" switches to FontMarqueeTextView.
        if (!speed.equals("default")) {
            WebView wv = new WebView(getActivity());
            wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            wv.setBackgroundColor(bgcolor);
            // The font URL is relative to the asset base loaded below, so font "myfont" with style
            // "bold" resolves to fonts/Myfont-Bold.ttf in the app assets. The four font names
            // tested here always use their Regular file, whatever the style. font-size 55vh scales
            // the text to the view height, and line-height converts the pixel height to CSS
            // pixels: height 300 at density 2.0 gives 150px. font and style must be non-empty,
            // because the first letter of each is upper-cased.
            String html = "<html><head><style type='text/css'>@font-face { font-family: 'CustomFont'; src: url('fonts/" + font.substring(0, 1).toUpperCase() + font.substring(1) + "-" + ((font.substring(0, 1).toUpperCase() + font.substring(1)).toLowerCase().equals("chonburi") || (font.substring(0, 1).toUpperCase() + font.substring(1)).toLowerCase().equals("pattaya") || (font.substring(0, 1).toUpperCase() + font.substring(1)).toLowerCase().equals("itim") || (font.substring(0, 1).toUpperCase() + font.substring(1)).toLowerCase().equals("sriracha") ? "Regular" : style.substring(0, 1).toUpperCase() + style.substring(1)) + ".ttf'); } body { font-family: CustomFont; }</style></head><body style='padding: 0px; margin: 0px;'><marquee style='height: 100%; " + " font-size: 55vh; color: " + color + "; line-height: " + ((int) (height / metrics.density)) + "px;' behavior='scroll' direction='" + direction + "' scrollamount='" + speed + "'>" + text + "</marquee></body></html>";

            textView = wv;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=utf-8",
                            "utf-8", null);
                }
            }, 1000);
        } else {
            // Styling uses the values parsed above. The JSON is parsed again only as a guard, so
            // without JSON this view gets no text, colors or font.
            FontMarqueeTextView tv = new FontMarqueeTextView(getActivity(), (int) width, (int) height);

            if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                    try {
                        // color already carries the '#' prefix; an invalid value leaves the view's
                        // default text color.
                        tv.setTextColor(Color.parseColor(color));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    tv.setBackgroundColor(bgcolor);
                    tv.setText(text);
                    tv.applyFont(font, style);
                    tv.setSelected(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            textView = tv;
        }

        container.addView(textView);
    }

    /**
     * Shows a live TextClock that fills the block, with colors and a date/time format taken from
     * the JSON, and resizes its text to the view height after layout.
     */
    private void addDateTimeView(Timeline timeline) {
        final TextClock tv = new TextClock(getActivity());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER);

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                if (jsonObject.has("color")) {
                    try {
                        tv.setTextColor(Color.parseColor("#" + jsonObject.getString("color")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (jsonObject.has("transparent") && jsonObject.optString("transparent").equals("transparent")) {
                    tv.setBackgroundColor(Color.TRANSPARENT);
                } else if (jsonObject.has("bgcolor")) {
                    try {
                        tv.setBackgroundColor(Color.parseColor("#" + jsonObject.optString("bgcolor", "000000")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Both the 12-hour and 24-hour patterns are set to the same string, so the output
                // ignores the device's 24-hour setting. When JSON is present, this full
                // date-and-time pattern is the fallback for a missing or unknown format key.
                tv.setFormat12Hour("dd MMM yyyy HH:mm:ss");
                tv.setFormat24Hour("dd MMM yyyy HH:mm:ss");

                // Format keys built from d, M, Y, H, i and s map one-to-one onto TextClock
                // patterns; for example, "M d, Y H:i" becomes "MMM dd, yyyy HH:mm" and "H:i"
                // becomes "HH:mm".
                if (jsonObject.has("format")) {
                    String format = jsonObject.optString("format");

                    if (format.equals("d M Y")) {
                        tv.setFormat12Hour("dd MMM yyyy");
                        tv.setFormat24Hour("dd MMM yyyy");
                    } else if (format.equals("M d, Y")) {
                        tv.setFormat12Hour("MMM dd, yyyy");
                        tv.setFormat24Hour("MMM dd, yyyy");
                    } else if (format.equals("d M Y H:i:s")) {
                        tv.setFormat12Hour("dd MMM yyyy HH:mm:ss");
                        tv.setFormat24Hour("dd MMM yyyy HH:mm:ss");
                    } else if (format.equals("d M Y H:i")) {
                        tv.setFormat12Hour("dd MMM yyyy HH:mm");
                        tv.setFormat24Hour("dd MMM yyyy HH:mm");
                    } else if (format.equals("M d, Y H:i:s")) {
                        tv.setFormat12Hour("MMM dd, yyyy HH:mm:ss");
                        tv.setFormat24Hour("MMM dd, yyyy HH:mm:ss");
                    } else if (format.equals("M d, Y H:i")) {
                        tv.setFormat12Hour("MMM dd, yyyy HH:mm");
                        tv.setFormat24Hour("MMM dd, yyyy HH:mm");
                    } else if (format.equals("H:i:s")) {
                        tv.setFormat12Hour("HH:mm:ss");
                        tv.setFormat24Hour("HH:mm:ss");
                    } else if (format.equals("H:i")) {
                        tv.setFormat12Hour("HH:mm");
                        tv.setFormat24Hour("HH:mm");
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The starting size is a dimension chosen by the current campaign's orientation. It only
        // lasts until the first layout, when the listener below replaces it.
        int orientation = MyApplication.getInstance().getCurrentCampaign().getOrientation();
        float textSize;

        if (orientation == Campaign.ORIENTATION_PORTRAIT) {
            textSize = getResources().getDimension(R.dimen.component_text_size);
        } else {
            textSize = getResources().getDimension(R.dimen.component_text_size_land);
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // The listener runs once: it removes itself before resizing, because setTextSize triggers
        // another layout pass. The text size becomes height / 2.2 pixels, so a clock 220 px tall
        // gets 100 px text. Before Jelly Bean, only the older removal method is available.
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getHeight() / 2.2f);
            }
        });

        // Returning true consumes every touch event. The listener fires only on ACTION_UP, so each
        // tap reports once.
        tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTimelineSelected(block.getTimelines().get(currentIndex));
                    }
                }

                return true;
            }
        });

        container.addView(tv);
    }

    /**
     * Shows a single decoded image that fills the block, with an optional animation, scale type
     * and background from the JSON.
     */
    private void addImageView(Timeline timeline) {
        AnimatedIconView imageView = new AnimatedIconView(getActivity(), (int) width, (int) height);

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());

                // The path is built from src whether or not the file exists.
                // BitmapFactory.decodeFile returns null for a missing or undecodable file, which
                // leaves the view empty. ARGB_8888 keeps full color at 4 bytes per pixel.
                if (jsonObject.has("src")) {
                    String filepath;
                    if (useUsbStorage) {
                        filepath = MyApplication.getInstance().getUsbFolder() + File.separator + jsonObject.optString("src");
                    } else {
                        filepath = MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), jsonObject.optString("src"));
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap imageBitmap = BitmapFactory.decodeFile(filepath, options);
                    imageView.setImageBitmap(imageBitmap);
                }

                // Only one animation is applied; an unknown name leaves the image still.
                if (jsonObject.has("animation")) {
                    if (jsonObject.getString("animation").equals("blink")) {
                        imageView.startBlink();
                    } else if (jsonObject.getString("animation").equals("fadein")) {
                        imageView.fadeIn();
                    } else if (jsonObject.getString("animation").equals("rotate")) {
                        imageView.startSpinning();
                    } else if (jsonObject.getString("animation").equals("clockwise")) {
                        imageView.startClockwiseRotation();
                    }
                }

                // When JSON is present, the scale type is FIT_CENTER unless "centercrop" is given.
                // Without JSON, it is not set here.
                if (jsonObject.has("scaletype") && jsonObject.optString("scaletype").equals("centercrop")) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                if (jsonObject.has("transparent") && jsonObject.optString("transparent").equals("transparent")) {
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                } else if (jsonObject.has("bgcolor")) {
                    try {
                        imageView.setBackgroundColor(Color.parseColor("#" + jsonObject.optString("bgcolor", "000000")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A tap reports the timeline currently on screen, read through currentIndex at tap time.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTimelineSelected(block.getTimelines().get(currentIndex));
                }
            }
        });

        container.addView(imageView);
    }

    /**
     * Turns the "items" array into an ordered list of images, websites and grouped videos, and
     * plays that list in one MediaSlideshowView. Defaults are a transparent background, sound on,
     * and "stretch" crop.
     */
    private void addMixedMediaView(Timeline timeline) {
        int bgcolor = Color.TRANSPARENT;
        String crop = "stretch";
        boolean is_mute = false;
        List<MixedMedia> media = new ArrayList<MixedMedia>();

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                JSONArray jsonArray = jsonObject.optJSONArray("items");

                // video_urls and video_config hold a pending run of consecutive videos. Both are
                // null when no run is open, and they grow in parallel, with one config per
                // accepted file.
                List<String> video_urls = null;
                List<JSONObject> video_config = null;

                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject jsonMedia = jsonArray.optJSONObject(i);

                    if (jsonMedia.has("type")) {
                        String type = jsonMedia.optString("type");

                        // An image first closes any pending video run, which keeps the order:
                        // items [video A, video B, image C, video D] become [video(A, B), image C,
                        // video(D)].
                        if (type.equals("image")) {
                            // insert previous video from stack
                            if (video_urls != null) {
                                MixedMediaVideo mediaVideo = new MixedMediaVideo();
                                mediaVideo.setType(MixedMedia.TYPE_VIDEO);
                                mediaVideo.setSources(video_urls);
                                mediaVideo.setMetadatas(video_config);
                                media.add(mediaVideo);

                                // reset video stack
                                video_urls = null;
                                video_config = null;
                            }

                            JSONObject config = null;

                            try {
                                // config is a JSON object stored as a string inside the item. A
                                // missing key yields "{}", and a malformed one leaves config null,
                                // so the 5-second default applies.
                                config = new JSONObject(jsonMedia.optString("config", "{}"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            MixedMediaImage mediaImage = new MixedMediaImage();
                            mediaImage.setType(MixedMedia.TYPE_IMAGE);

                            if (config != null && config.has("slideshow_duration")) {
                                mediaImage.setImage_slide_time(config.optInt("slideshow_duration", 5));
                            } else {
                                mediaImage.setImage_slide_time(5);
                            }

                            String url = jsonMedia.optString("src");

                            Log.i("TAG_DEBUG_MIXED", "IMAGE URL: " + url);

                            File file;

                            if (useUsbStorage) {
                                file = new File(MyApplication.getInstance().getUsbFolder() + File.separator + url);
                            } else {
                                file = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), url));
                            }

                            Log.i("TAG_DEBUG_MIXED", "IMAGE SOURCE: " + file.getAbsolutePath());

                            // An image whose file is missing is still added to the list, just
                            // without a source.
                            if (file.exists()) {
                                mediaImage.setSource(file.getAbsolutePath());
                            }

                            mediaImage.setMetadata(jsonMedia);
                            media.add(mediaImage);
                        } else if (type.equals("video")) {
                            // A video opens or extends the pending run. Files that do not exist
                            // are skipped, so a run can close with an empty source list.
                            if (video_urls == null) {
                                video_urls = new ArrayList<String>();
                            }

                            if (video_config == null) {
                                video_config = new ArrayList<JSONObject>();
                            }

                            String url = jsonMedia.optString("src");

                            Log.i("TAG_DEBUG_MIXED", "VIDEO URL: " + url);

                            File file;

                            if (useUsbStorage) {
                                file = new File(MyApplication.getInstance().getUsbFolder() + File.separator + url);
                            } else {
                                file = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), url));
                            }

                            Log.i("TAG_DEBUG_MIXED", "VIDEO SOURCE: " + file.getAbsolutePath());

                            if (file.exists()) {
                                video_urls.add(file.getAbsolutePath());
                                video_config.add(jsonMedia);
                            }
                        } else if (type.equals("website")) {
                            // insert previous video from stack
                            if (video_urls != null) {
                                MixedMediaVideo mediaVideo = new MixedMediaVideo();
                                mediaVideo.setType(MixedMedia.TYPE_VIDEO);
                                mediaVideo.setSources(video_urls);
                                mediaVideo.setMetadatas(video_config);
                                media.add(mediaVideo);

                                // reset video stack
                                video_urls = null;
                                video_config = null;
                            }

                            JSONObject config = null;

                            try {
                                config = new JSONObject(jsonMedia.optString("config", "{}"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            MixedMediaWebsite mixedMediaWebsite = new MixedMediaWebsite();
                            mixedMediaWebsite.setType(MixedMedia.TYPE_WEBSITE);

                            // A website shows for its "duration" in seconds, 5 by default. Its src
                            // is passed on as given, without any file lookup.
                            if (config != null && config.has("duration")) {
                                mixedMediaWebsite.setWebsite_time(config.optInt("duration", 5));
                            } else {
                                mixedMediaWebsite.setWebsite_time(5);
                            }

                            mixedMediaWebsite.setSource(jsonMedia.optString("src"));
                            mixedMediaWebsite.setMetadata(jsonMedia);
                            media.add(mixedMediaWebsite);
                        }
                    }
                }

                // Closes a run that is still open when the items end, for example a list that ends
                // with two videos.
                if (video_urls != null) {
                    MixedMediaVideo mediaVideo = new MixedMediaVideo();
                    mediaVideo.setType(MixedMedia.TYPE_VIDEO);
                    mediaVideo.setSources(video_urls);
                    mediaVideo.setMetadatas(video_config);
                    media.add(mediaVideo);
                }

                // background color
                if (jsonObject.has("transparent") && jsonObject.optString("transparent").equals("transparent")) {
                    bgcolor = Color.TRANSPARENT;
                } else if (jsonObject.has("bgcolor") && !jsonObject.getString("bgcolor").equals("")) {
                    try {
                        bgcolor = Color.parseColor("#" + jsonObject.optString("bgcolor", "000000"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // video mute
                if (jsonObject.has("is_mute")) {
                    // is_mute can only switch sound off: false or a missing key leaves sound on.
                    if (jsonObject.getBoolean("is_mute")) {
                        is_mute = jsonObject.getBoolean("is_mute");
                    }
                }

                // video crop
                if (jsonObject.has("crop")) {
                    crop = jsonObject.optString("crop", "stretch");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // MediaSlideshowView receives the grouped list together with the block size, background,
        // mute flag and crop mode.
        RelativeLayout layout = new MediaSlideshowView(getActivity(), bgcolor, (int) width, (int) height, media, is_mute, crop);

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTimelineSelected(block.getTimelines().get(currentIndex));
                    }
                }

                return true;
            }
        });

        container.addView(layout);
    }

    /**
     * Sets up an RSS headline marquee. It parses styling much like addMarqueeView, adds an empty
     * WebView, and hands off to loadRssFeed, whose callbacks draw the page and keep refreshing it.
     */
    private void addRssFeedView(Timeline timeline) {
        Log.i("TAG_DEBUG_RSSFEED", "CREATE RSS FEED SCROLLING");

        String color = "#ffffff";
        String speed = "6";
        String direction = "left";
        String font = "athiti";
        String style = "regular";
        int bgcolor = Color.parseColor("#ff0000");

        String fontFile = "";

        String url = "";

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());

                // url is read with getString, so a missing url throws into the catch below. That
                // skips every later setting, leaving the defaults and an empty url.
                url = jsonObject.getString("url");

                if (jsonObject.has("color")) {
                    color = "#" + jsonObject.getString("color");
                }

                if (jsonObject.has("transparent") && jsonObject.optString("transparent").equals("transparent")) {
                    bgcolor = Color.TRANSPARENT;
                } else if (jsonObject.has("bgcolor")) {
                    try {
                        bgcolor = Color.parseColor("#" + jsonObject.optString("bgcolor", "000000"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (jsonObject.has("speed")) {
                    speed = jsonObject.getString("speed");
                }

                if (jsonObject.has("direction")) {
                    direction = jsonObject.getString("direction");
                }

                if (jsonObject.has("font")) {
                    font = jsonObject.getString("font");

                    // A font value shaped like a UUID refers to a downloaded font. Its file URL
                    // comes from fontObject.file, and RssFeedCallback turns it into a local path.
                    if (font.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
                        // font is a uuid
                        if (jsonObject.has("fontObject")) {
                            fontFile = jsonObject.optJSONObject("fontObject").optString("file", "");
                        }
                    }

                }

                if (jsonObject.has("style")) {
                    style = jsonObject.getString("style");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        WebView wv = new WebView(getActivity());
        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wv.setBackgroundColor(bgcolor);

        // fontName capitalizes the first letter of the font. fontStyle is "Regular" for the four
        // listed fonts and the capitalized style otherwise, so "bold" gives "Bold".
        String fontName = font.substring(0, 1).toUpperCase() + font.substring(1);
        String fontStyle = (fontName.toLowerCase().equals("chonburi") || fontName.toLowerCase().equals("pattaya") || fontName.toLowerCase().equals("itim") || fontName.toLowerCase().equals("sriracha")) ? "Regular" : (style.substring(0, 1).toUpperCase() + style.substring(1));

        // The WebView is attached before fetching starts, because loadRssFeed and onFeedLoaded
        // stop as soon as it has no parent.
        container.addView(wv);

        // The reset makes the first fetched summary differ from the stored one, so it gets drawn.
        // A feed with no items gives an empty summary that matches, so nothing is drawn and the
        // loop only schedules the next fetch.
        rssSummary = "";
        loadRssFeed(wv, url, color, speed, direction, font, style, fontFile, fontName, fontStyle);
    }

    /**
     * Runs one round of the refresh loop. It creates a new fetcher and an RssFeedCallback that
     * carries every setting, so the retry and refresh Runnables can call back here with the same
     * values.
     */
    final void loadRssFeed(WebView wv, String url, String color, String speed, String direction, String font, String style, String fontFile, String fontName, String fontStyle) {
        if (wv.getParent() == null) return; // its view was cleared, so this loop ends
        RssFeedFetcher fetcher = new RssFeedFetcher();
        fetcher.setListener(new RssFeedCallback(this, wv, url, color, speed, direction, font, style, fontFile, fontName, fontStyle));
        Log.i("TAG_DEBUG_RSSFEED", "URL: " + url);
        fetcher.fetch(url);
    }

    /**
     * Builds an image slider from the "slideshow" array. The defaults are an Accordion transition,
     * a hidden page indicator and 4-second slides, and each can be overridden from the JSON.
     */
    private void addSlideshowView(Timeline timeline) {
        SliderLayout layout = new SliderLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setPresetTransformer(SliderLayout.Transformer.Accordion);
        layout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        layout.setCustomAnimation(new DescriptionAnimation());
        layout.setDuration(4000);

        ViewPagerEx.OnPageChangeListener pageChangeListener = new ViewPagerEx.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {

            }
        };

        layout.addOnPageChangeListener(pageChangeListener);

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            Log.i("TAG_DEBUG_SLIDESHOW", "JSONDATA NOT EMPTY");
            try {
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());

                String scaletype = null;

                if (jsonObject.has("scaletype")) {
                    scaletype = jsonObject.getString("scaletype");
                }

                if (jsonObject.has("duration")) {
                    // duration is in seconds, so 7 becomes 7000 ms. getInt throws on a value that
                    // is not a number, which skips every later setting and all the slides.
                    layout.setDuration((jsonObject.getInt("duration")) * 1000);
                }

                if (jsonObject.has("direction")) {
                    layout.setDirection(jsonObject.getString("direction"));
                }

                // Unknown effect names fall back to the Default transformer. Each name must match
                // the JSON exactly, including the spelling "forground2background".
                if (jsonObject.has("animation")) {
                    String effect = jsonObject.getString("animation");

                    if (effect.equals("accordion")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.Accordion);
                    } else if (effect.equals("background2foreground")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.Background2Foreground);
                    } else if (effect.equals("cubein")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.CubeIn);
                    } else if (effect.equals("depthpage")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.DepthPage);
                    } else if (effect.equals("fade")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.Fade);
                    } else if (effect.equals("fliphorizontal")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.FlipHorizontal);
                    } else if (effect.equals("flippage")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.FlipPage);
                    } else if (effect.equals("forground2background")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.Foreground2Background);
                    } else if (effect.equals("rotatedown")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.RotateDown);
                    } else if (effect.equals("rotateup")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.RotateUp);
                    } else if (effect.equals("stack")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.Stack);
                    } else if (effect.equals("tablet")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.Tablet);
                    } else if (effect.equals("zoomin")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.ZoomIn);
                    } else if (effect.equals("zoomoutslide")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
                    } else if (effect.equals("zoomout")) {
                        layout.setPresetTransformer(SliderLayout.Transformer.ZoomOut);
                    } else {
                        layout.setPresetTransformer(SliderLayout.Transformer.Default);
                    }
                }

                if (jsonObject.has("slideshow")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("slideshow");

                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject slide = jsonArray.getJSONObject(i);

                        // Every entry becomes a slide, even when its file is missing; only
                        // existing files get an image and a scale type. Writing
                        // "centercrop".equals(scaletype) also covers a missing scaletype, which
                        // falls through to FitCenterCrop.
                        BaseSliderView simpleSlideView = new DefaultSliderView(getActivity());

                        if (slide.has("name")) {
                            simpleSlideView.description(slide.getString("name"));
                        }

                        String filepath;
                        if (useUsbStorage) {
                            filepath = MyApplication.getInstance().getUsbFolder() + File.separator + slide.optString("src");
                        } else {
                            filepath = MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), slide.optString("src"));
                        }

                        Log.i("TAG_DEBUG_SLIDESHOW", "FILEPATH: " + filepath);
                        File file = new File(filepath);

                        if (file.exists()) {
                            simpleSlideView.image(file);

                            if ("centercrop".equals(scaletype)) {
                                simpleSlideView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                            } else {
                                simpleSlideView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
                            }
                        }

                        // Tapping any slide reports the timeline currently on screen.
                        simpleSlideView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(BaseSliderView slideView) {
                                if (listener != null) {
                                    listener.onTimelineSelected(block.getTimelines().get(currentIndex));
                                }
                            }
                        });
                        layout.addSlider(simpleSlideView);
                    }
                }

                // The background is applied after the slides are added. "transparent" takes
                // priority over bgcolor, and an invalid bgcolor keeps the layout's own background.
                if (jsonObject.has("transparent") && jsonObject.optString("transparent").equals("transparent")) {
                    layout.setBackgroundColor(Color.TRANSPARENT);
                } else if (jsonObject.has("bgcolor")) {
                    try {
                        layout.setBackgroundColor(Color.parseColor("#" + jsonObject.optString("bgcolor", "000000")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.i("TAG_DEBUG_SLIDESHOW", "JSONDATA IS EMPTY");
        }

        container.addView(layout);
    }

    /**
     * Plays one video file that fills the block, with background, mute and crop options from the
     * JSON.
     */
    private void addVideoView(Timeline timeline) {
        int bgcolor = Color.TRANSPARENT;
        String crop = "stretch";
        boolean mute = false;
        File file = null;

        String source = null;

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());

                if (jsonObject.has("src")) {
                    if (useUsbStorage) {
                        file = new File(MyApplication.getInstance().getUsbFolder() + File.separator + jsonObject.optString("src"));
                    } else {
                        file = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), jsonObject.optString("src")));
                    }
                    source = file.getAbsolutePath();
                }

                if (jsonObject.has("transparent") && jsonObject.optString("transparent").equals("transparent")) {
                    bgcolor = Color.TRANSPARENT;
                } else if (jsonObject.has("bgcolor")) {
                    try {
                        bgcolor = Color.parseColor("#" + jsonObject.optString("bgcolor", "000000"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (jsonObject.has("is_mute")) {
                    if (jsonObject.getBoolean("is_mute")) {
                        mute = jsonObject.getBoolean("is_mute");
                    }
                }

                // A present "crop" key whose value is JSON null yields "center"; an absent key
                // keeps "stretch".
                if (jsonObject.has("crop")) {
                    crop = jsonObject.optString("crop", "center");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LinearLayout linearLayout;

        String model = Build.MODEL;

        Log.i("TAG_DEBUG_MODEL", model);

        // One specific device model, and only when the next campaign is landscape, gets a
        // VideoPlayerLayout fed a file Uri. Every other case gets a LoopingVideoView sized to the
        // block, with an explicit scale. The first path consumes all touches and reports on
        // ACTION_UP; the second uses a click listener.
        if (model.equalsIgnoreCase("NEO-X8H-PLUS") && MyApplication.getInstance().getNextCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE) {
            linearLayout = new VideoPlayerLayout(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, crop);

            VideoPlayerLayout videoLayout = (VideoPlayerLayout) linearLayout;

            videoLayout.playUri(Uri.fromFile(file), mute);
            linearLayout.setBackgroundColor(bgcolor);

            linearLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (listener != null) {
                            listener.onTimelineSelected(block.getTimelines().get(currentIndex));
                        }
                    }

                    return true;
                }
            });
        } else {
            linearLayout = new LoopingVideoView(getActivity(), (int) width, (int) height, source, mute);
            linearLayout.setBackgroundColor(bgcolor);

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onTimelineSelected(block.getTimelines().get(currentIndex));
                    }
                }
            });

            ((LoopingVideoView) linearLayout).applyScale(width, height, crop);
        }
        container.addView(linearLayout);
    }

    /**
     * Plays the "videoprogram" list of sources in sequence inside one VideoProgramView. Defaults
     * are a transparent background, sound on, and "stretch" crop.
     */
    private void addVideoProgramView(Timeline timeline) {
        int bgcolor = Color.TRANSPARENT;
        String crop = "stretch";
        boolean mute = false;
        List<String> video_urls = new ArrayList<String>();

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                Log.i("TAG_DEBUG_VIDEO", timeline.getJsondata());
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                JSONArray jsonArray = jsonObject.optJSONArray("videoprogram");

                for (int i=0; i<jsonArray.length(); i++) {
                    String url = jsonArray.optString(i);

                    Log.i("TAG_DEBUG_VIDEO", "VIDEO URL: " + url);

                    File file;

                    if (useUsbStorage) {
                        file = new File(MyApplication.getInstance().getUsbFolder() + File.separator + url);
                    } else {
                        file = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), url));
                    }

                    Log.i("TAG_DEBUG_VIDEO", "VIDEO SOURCE: " + file.getAbsolutePath());

                    // Unlike the mixed playlist, every path is passed on whether or not the file
                    // exists.
                    video_urls.add(file.getAbsolutePath());
                }

                if (jsonObject.has("transparent") && jsonObject.optString("transparent").equals("transparent")) {
                    bgcolor = Color.TRANSPARENT;
                } else if (jsonObject.has("bgcolor") && !jsonObject.getString("bgcolor").equals("")) {
                    try {
                        bgcolor = Color.parseColor("#" + jsonObject.optString("bgcolor", "000000"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (jsonObject.has("is_mute")) {
                    if (jsonObject.getBoolean("is_mute")) {
                        mute = jsonObject.getBoolean("is_mute");
                    }
                }

                if (jsonObject.has("crop")) {
                    crop = jsonObject.optString("crop", "stretch");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LinearLayout linearLayout = new VideoProgramView(getActivity(), (int) width, (int) height, video_urls, mute, crop);
        linearLayout.setBackgroundColor(bgcolor);

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTimelineSelected(block.getTimelines().get(currentIndex));
                }
            }
        });

        container.addView(linearLayout);
    }

    /**
     * Passes url and the raw bgcolor string to ModuleWebView. bgcolor has no '#' and stays empty
     * when the key is absent, so how it is treated is up to ModuleWebView.
     */
    private void addWebUrlView(Timeline timeline) {
        String bgcolor = "";
        String url = "";

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());

                if (jsonObject.has("url")) {
                    url = jsonObject.getString("url");
                }

                if (jsonObject.has("bgcolor")) {
                    bgcolor = jsonObject.optString("bgcolor", "000000");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ModuleWebView webView = new ModuleWebView(getActivity(), bgcolor, (int) width, (int) height, url, true);
        container.addView(webView);
    }

    /**
     * Embeds a single YouTube video without player controls and repeats it. The player arrives
     * asynchronously through the initialization listener, after the view has already been added.
     */
    private void addYoutubeView(Timeline timeline) {
        String youtube_id = "";
        String bgcolor = "";

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());

                if (jsonObject.has("videoid")) {
                    youtube_id = jsonObject.getString("videoid");
                }

                if (jsonObject.has("bgcolor")) {
                    bgcolor = jsonObject.optString("bgcolor", "000000");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        playerView = new YouTubePlayerView(getActivity());

        // Only a six-character value is applied as a color, so the empty default leaves the
        // background untouched.
        if (bgcolor != null && bgcolor.length() == 6) {
            try {
                playerView.setBackgroundColor(Color.parseColor("#" + bgcolor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        playerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final String finalYoutube_id = youtube_id;
        playerView.initialize(MyApplication.getInstance().getYoutubeApiKey(), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                if (player == null) return;

                // The player is stored in the field so clearViews can release it. The retry below
                // compares against this field to detect a replaced or released player.
                youtubePlayer = player;
                youtubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);

                youtubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoading() {

                    }

                    @Override
                    public void onLoaded(String s) {
                        // Playback starts as soon as the video is loaded, and onVideoEnded seeks
                        // back to 0 so the video repeats.
                        if (youtubePlayer != null) youtubePlayer.play();
                    }

                    @Override
                    public void onVideoStarted() {

                    }

                    @Override
                    public void onVideoEnded() {
                        if (youtubePlayer != null) youtubePlayer.seekTo(0);
                    }

                    @Override
                    public void onAdStarted() {

                    }

                    @Override
                    public void onError(YouTubePlayer.ErrorReason event) {
                        Log.d(TAG_DEBUG, event.toString());
                        // After an error, the video is reloaded 10 seconds later, but only if this
                        // player is still current. clearViews nulls youtubePlayer when the view
                        // goes, so a released player is not touched.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (youtubePlayer == player) youtubePlayer.loadVideo(finalYoutube_id);
                            }
                        }, 10000);
                    }
                });

                // When wasRestored is true, the player resumed an earlier state, so no new load is
                // issued.
                if (!wasRestored) {
                    if (youtubePlayer != null) youtubePlayer.loadVideo(finalYoutube_id);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                // Initialization failure only shows a toast; the empty player view stays until the
                // next rotation.
                Toast.makeText(getActivity(), "Failed to initialize.", Toast.LENGTH_LONG).show();
            }
        });

        container.addView(playerView);
    }

    /**
     * Embeds a YouTube playlist without player controls. Unlike the single video, nothing happens
     * when a video ends, and an error reloads the whole playlist after 10 seconds if the same
     * player is still current.
     */
    private void addYoutubePlaylistView(Timeline timeline) {
        String playlistId = "";
        String bgcolor = "";

        if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(timeline.getJsondata());

                if (jsonObject.has("playlistid")) {
                    playlistId = jsonObject.getString("playlistid");
                }

                if (jsonObject.has("bgcolor")) {
                    bgcolor = jsonObject.optString("bgcolor", "000000");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        playerView = new YouTubePlayerView(getActivity());

        if (bgcolor != null && bgcolor.length() == 6) {
            try {
                playerView.setBackgroundColor(Color.parseColor("#" + bgcolor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        playerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final String finalPlaylistId = playlistId;
        playerView.initialize(MyApplication.getInstance().getYoutubeApiKey(), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                if (player == null) return;

                youtubePlayer = player;
                youtubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);

                youtubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                    @Override
                    public void onPlaying() {
                        Log.i("TAG_DEBUG_PLAYLIST", "ON PLAYING");
                    }

                    @Override
                    public void onStopped() {
                        Log.i("TAG_DEBUG_PLAYLIST", "ON STOPPED");
                    }

                    @Override
                    public void onBuffering(boolean b) {
                        Log.i("TAG_DEBUG_PLAYLIST", "ON BUFFERING");
                    }

                    @Override
                    public void onPaused() {
                        Log.i("TAG_DEBUG_PLAYLIST", "ON PAUSE");
                    }

                    @Override
                    public void onSeekTo(int i) {

                    }
                });

                youtubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoading() {
                        Log.i("TAG_DEBUG_PLAYLIST", "ON LOADING");
                    }

                    @Override
                    public void onLoaded(String videoId) {
                        Log.i("TAG_DEBUG_PLAYLIST", "ON LOADED: " + videoId);
                        if (youtubePlayer != null) youtubePlayer.play();
                    }

                    @Override
                    public void onVideoStarted() {
                        Log.i("TAG_DEBUG_PLAYLIST", "ON VIDEO START");
                    }

                    @Override
                    public void onVideoEnded() {
                        Log.i("TAG_DEBUG_PLAYLIST", "ON VIDEO ENDED");
                    }

                    @Override
                    public void onAdStarted() {

                    }

                    @Override
                    public void onError(YouTubePlayer.ErrorReason event) {
                        Log.d("TAG_DEBUG_PLAYLIST", event.toString());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (youtubePlayer == player) youtubePlayer.loadPlaylist(finalPlaylistId);
                            }
                        }, 10000);
                    }
                });

                // Loads the playlist only when the player did not restore an earlier state.
                if (!wasRestored) {
                    Log.i("TAG_DEBUG_PLAYLIST", "WAS RESTORED");
                    if (youtubePlayer != null) youtubePlayer.loadPlaylist(finalPlaylistId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                Toast.makeText(getActivity(), "Failed to initialize.", Toast.LENGTH_LONG).show();
            }
        });

        container.addView(playerView);
    }

    /**
     * Releases every child view by kind, then detaches them all. It is called before each new
     * timeline and from onPause, onStop and onDestroyView, so it must tolerate an already empty
     * container.
     */
    public void clearViews() {
        List<WebView> webViews = new ArrayList<WebView>();

        for (int i = 0; i < container.getChildCount(); i++) {
            // Classes are compared exactly, so a subclass of one of these types gets no release
            // step and is only removed.
            if (container.getChildAt(i).getClass() == AnimatedIconView.class) {
                AnimatedIconView imageView = (AnimatedIconView) container.getChildAt(i);
                // Setting a transparent resource replaces the bitmap, so the view stops
                // referencing the decoded image.
                imageView.setImageResource(android.R.color.transparent);
            } else if (container.getChildAt(i).getClass() == SliderLayout.class) {
                SliderLayout layout = ((SliderLayout) container.getChildAt(i));
                layout.removeAllViews();
                // Auto cycling is stopped and the sliders removed, so the slider does not keep
                // paging after it is detached.
                layout.stopAutoCycle();
                layout.removeAllSliders();
            } else if (container.getChildAt(i).getClass() == LoopingVideoView.class) {
                LoopingVideoView linearLayout = (LoopingVideoView) container.getChildAt(i);
                linearLayout.releasePlayer();
                linearLayout.removeAllViews();
            } else if (container.getChildAt(i).getClass() == VideoProgramView.class) {
                VideoProgramView linearLayout = (VideoProgramView) container.getChildAt(i);
                linearLayout.release();
                linearLayout.removeAllViews();
            } else if (container.getChildAt(i).getClass() == VideoPlayerLayout.class) {
                VideoPlayerLayout linearLayout = (VideoPlayerLayout) container.getChildAt(i);
                linearLayout.release();
                linearLayout.removeAllViews();
            } else if (container.getChildAt(i).getClass() == WebView.class) {
                WebView wv = ((WebView) container.getChildAt(i));

                // WebViews are paused, blanked and collected here. They are destroyed only after
                // removeAllViews below, since a WebView should be detached before destroy() is
                // called.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    wv.onPause();
                }
                wv.clearHistory();
                wv.clearCache(true);
                wv.loadUrl("about:blank");
                webViews.add(wv);
            } else if (container.getChildAt(i).getClass() == YouTubePlayerView.class) {
                // Both YouTube references are dropped. Nulling youtubePlayer is what makes pending
                // error retries skip this player.
                if (playerView != null) {
                    playerView = null;
                }

                if (youtubePlayer != null) {
                    youtubePlayer.release();
                    youtubePlayer = null;
                }
            }
        }

        // Detaching every child also ends any RSS loop, because loadRssFeed and onFeedLoaded check
        // the WebView's parent.
        container.removeAllViews();

        for (WebView wv : webViews) {
            wv.destroy();
        }
    }

    /**
     * The listener may be null; every tap handler checks for that before reporting.
     */
    public void setListener(OnTimelineClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned is the RelativeLayout found by id, and all timeline views go into it.
        View rootView = inflater.inflate(R.layout.fragment_my, container, false);

        this.container = (RelativeLayout) rootView.findViewById(R.id.rootView);

        if (getArguments() != null) {
            block = getArguments().getParcelable("block");
        }

        // The Handler must exist before showCurrentTimeline runs, because scheduleNext posts on
        // it.
        handler = new Handler();
        showCurrentTimeline();

        return this.container;
    }

    /**
     * Releases the YouTube player when the view is destroyed, then tears down every remaining
     * view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (youtubePlayer != null) {
            youtubePlayer.release();
        }

        clearViews();
    }

    /**
     * Clears the views but leaves the rotation Runnable posted. If it fires before onStop removes
     * it, showCurrentTimeline builds the next timeline again.
     */
    @Override
    public void onPause() {
        super.onPause();
        clearViews();
    }

    /**
     * Cancels the pending rotation by reference, then clears the views. handler stays null until
     * onCreateView has run.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (handler != null) {
            handler.removeCallbacks(slideRunnable);
        }

        clearViews();
    }

    /**
     * Receives the timeline on screen when its view is tapped. The marquee, web URL, RSS and
     * YouTube views install no tap handler, so they never report.
     */
    public interface OnTimelineClickListener {
        void onTimelineSelected(Timeline timeline);
    }
}
