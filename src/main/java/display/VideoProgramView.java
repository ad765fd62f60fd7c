/*
 * Plays a list of video paths or URLs one after another through a single MediaPlayer drawing onto
 * a full-size TextureView, scaling each video by a matrix according to the scale mode. Playback of
 * an item goes through playCurrent, which resets the player, sets the per-video volume, reads the
 * video size to set the transform and prepares asynchronously; onPrepared starts it, and
 * completion or most errors call playNext to advance. Playback begins when the surface texture
 * becomes available or when a playVideos method is called. A Handler check every 60 seconds asks
 * the application to restart the device after 30 unchanged position readings, and several failure
 * paths relaunch the splash screen and finish the host Activity. release() or surface destruction
 * frees the player and sets it to null.
 */
package display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvavel.activity.SplashScreenActivity;
import com.jalvavel.application.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The TextureView surface callbacks and the MediaPlayer buffering, completion, prepared and size
 * callbacks are methods of this object, while the info, timed text and error listeners are
 * anonymous classes set in the main constructor.
 */
public class VideoProgramView extends LinearLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Used to start the splash screen and cast to Activity to finish it, and passed to
     * restartDevice, so failure paths need an Activity here.
     */
    private Context context;
    /**
     * Indexed by currentIndex; each entry goes to the player, to MediaMetadataRetriever and, on
     * load failure, to File, so it may be a local path.
     */
    private List<String> videoUrls;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    /**
     * The size given at construction, not the measured view size; applyScale computes every ratio
     * and pivot from these values.
     */
    private int viewWidth, viewHeight;
    /**
     * Percentages per index, divided by 100, so 75 gives 0.75 on both channels; a missing entry
     * leaves the previous volume in place.
     */
    private List<Integer> volumes;
    /**
     * "stretch", "fit" or a crop anchor; applyScale treats any other value as a centred crop.
     */
    private String scaleMode;
    private boolean muted = false;
    /**
     * Errors since the last successful prepare; at five the splash screen is relaunched.
     */
    private int errorCount = 0;
    /**
     * Consecutive 60-second checks that found the position unchanged while playing.
     */
    private int stuckCount = 0;
    /**
     * -1 means no reading yet for the current video, so the first check never counts as stuck.
     */
    private int lastPosition = -1;
    /**
     * Holds the pending position check; it is replaced on each schedule so at most one check is
     * pending through it.
     */
    private Handler checkHandler;
    /**
     * Only its size is compared with currentIndex; its contents are not read here.
     */
    private List<JSONObject> metadata;
    /**
     * -1 until a non-empty list is given; playCurrent uses it directly as an index.
     */
    private int currentIndex = -1;
    /**
     * Time in milliseconds when the current video was started, or -1 when cleared.
     */
    private long startTime = -1;
    /**
     * Non-null only while a start check is pending after the first rendered frame.
     */
    private Handler startHandler;
    private PlaybackListener listener;
    /**
     * Set only when the surface is destroyed, so release() can free the texture that
     * onSurfaceTextureDestroyed declined to release.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Wraps the texture for the player; it is released and cleared when the texture is destroyed.
     */
    private Surface customSurface;

    public VideoProgramView(Context context, int viewWidth, int viewHeight, List<String> videoUrls, boolean muted, String scaleMode) {
        // Delegates with the default six-digit background string and no volume list.
        this(context, "000000", viewWidth, viewHeight, videoUrls, muted, scaleMode);
    }

    /**
     * Posted 100 ms after the first rendered frame; it reports a start only if the player is still
     * playing then, and nothing posts it again otherwise.
     */
    private Runnable startCheckRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("TAG_DEBUG_CHK", "VIDEO START PLAYING");
            if (mediaPlayer != null &&  mediaPlayer.isPlaying()) {
                if (listener != null) {
                    if (startHandler != null) {
                        // Dropping the handler lets the next rendering-start event create a fresh
                        // one.
                        startHandler.removeCallbacks(startCheckRunnable);
                        startHandler = null;
                    }
                    listener.onPlaybackStarted();
                }
            }
        }
    };

    public VideoProgramView(Context context, int viewWidth, int viewHeight, List<String> videoUrls, List<Integer> volumes, boolean muted, String scaleMode) {
        this(context, "000000", viewWidth, viewHeight, videoUrls, volumes, muted, scaleMode);
    }

    public VideoProgramView(Context context, String bgColor, int viewWidth, int viewHeight, List<String> videoUrls, boolean muted, String scaleMode) {
        this(context, bgColor, viewWidth, viewHeight, videoUrls, null, muted, scaleMode);
    }

    /**
     * Watchdog run every 60 seconds. With the position unchanged on 30 consecutive checks, about
     * 30 minutes of frozen playback, it requests a device restart and returns without
     * rescheduling. While not playing it compares nothing but keeps rescheduling.
     */
    private Runnable positionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.i("TAG_DEBUG_HANG", "CURRENT VIDEO POSITION: " + mediaPlayer.getCurrentPosition() + ", " + mediaPlayer.getDuration());
                // The position is read again here, apart from the logged value, and compared with
                // the previous check's reading.
                if (lastPosition == mediaPlayer.getCurrentPosition()) {
                    stuckCount++;
                    Log.i("TAG_DEBUG_HANG", "YOU GOT THE PROBLEM AT: " + stuckCount);
                    if (stuckCount == 30) {
                        Log.i("TAG_DEBUG_HANG", "RESTART DEVICE!");
                        Log.i("TAG_DEBUG_AUTO_RESTART", "HERE5");
                        MyApplication.getInstance().restartDevice(context);
                        return;
                    }
                }
                else {
                    stuckCount = 0;
                }
                lastPosition = mediaPlayer.getCurrentPosition();
            }
            // Reached on every path except the restart, so the check keeps repeating.
            schedulePositionCheck();
        }
    };

    public VideoProgramView(Context context, String bgColor, int viewWidth, int viewHeight, List<String> videoUrls, List<Integer> volumes, boolean muted, String scaleMode) {
        super(context);
        this.context = context;
        // The watchdog starts before any video is loaded; playCurrent cancels it while preparing
        // and onPrepared restarts it.
        schedulePositionCheck();
        this.scaleMode = scaleMode;

        setGravity(Gravity.CENTER_VERTICAL);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only a six-character string is used, prefixed with "#"; any other length keeps the
        // default background, and non-hex characters make parseColor throw.
        if (bgColor != null && bgColor.length() == 6) {
            setBackgroundColor(Color.parseColor("#" + bgColor));
        }

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.videoUrls = videoUrls;
        this.volumes = volumes;

        // One player serves the whole list; after release() or surface destruction it is null.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i("TAG_DEBUG_HANG", "ON INFO: WHAT: " + what + ", EXTRA: " + extra);
                // On the first rendered frame, any pending start check is cancelled and a new one
                // posted 100 ms later, but only when a listener is set.
                if(what==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (listener != null) {
                        if (startHandler != null) {
                            startHandler.removeCallbacks(startCheckRunnable);
                            startHandler = null;
                        }

                        startHandler = new Handler();
                        startHandler.postDelayed(startCheckRunnable, 100);
                    }
                }
                return false;
            }
        });
        mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                Log.i("TAG_DEBUG_HANG", "ON TIMED TEXT: " + text.getText());
            }
        });
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("TAG_DEBUG_HANG", "ON ERROR AT WHAT: " + what + ", EXTRA: " + extra);
                // A dead media server triggers a device restart rather than a skip.
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    Log.i("TAG_DEBUG_AUTO_RESTART", "HERE6");
                    MyApplication.getInstance().restartDevice(context);
                    return true;
                }

                // Every other error skips to the next video. After five errors in a row the splash
                // screen is relaunched and the host activity finished, which requires the context
                // to be an Activity. A successful prepare resets errorCount.
                errorCount++;
                if (errorCount >= 5) {
                    Intent intent = new Intent(VideoProgramView.this.context, SplashScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    VideoProgramView.this.context.startActivity(intent);
                    ((Activity) VideoProgramView.this.context).finish();
                }
                else {
                    playNext();
                }
                return true;
            }
        });

        // The texture view's availability callback is what starts playback for a list given to the
        // constructor.
        textureView = new TextureView(getContext());
        textureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textureView.setSurfaceTextureListener(this);
        this.muted = muted;

        // Set Default Volume.
        if (muted) {
            // When muted, per-video volumes are skipped later by the !muted checks, so the volume
            // stays at zero.
            mediaPlayer.setVolume(0, 0);
        }

        // Replaces the CENTER_VERTICAL gravity set earlier.
        setGravity(Gravity.CENTER);

        // Start from the first video once the surface is ready
        if (videoUrls != null && videoUrls.size() > 0) {
            // Only with a non-empty list; otherwise currentIndex stays -1 and playCurrent returns
            // early when the surface appears.
            currentIndex = 0;
            startTime = new Date().getTime();
        }

        // Add TextureView to layout
        addView(textureView);
    }

    /**
     * Called on completion and on most errors. It clears the stall counter so each video starts
     * with a fresh count.
     */
    private void playNext() {
        stuckCount = 0;

        lastPosition = -1;

        Log.i("TAG_DEBUG_MIXED", "COMPLETED VIDEO");

        // startTime is cleared only when metadata has an entry for the index; it is set again
        // below whenever another video starts.
        if (startTime > -1 && metadata != null && metadata.size() > currentIndex) {
            startTime = -1;
        }

        // End of list: for three URLs and currentIndex 2, 2 + 1 >= 3. With a listener the list is
        // reported finished and the player stopped, and nothing here restarts it; without one
        // playback loops back to index 0.
        if (videoUrls != null && currentIndex + 1 >= videoUrls.size()) {
            if (listener != null) {
                listener.onPlaylistFinished();

                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                }
            }
            else {
                currentIndex = 0;
                startTime = new Date().getTime();
                Log.i("TAG_DEBUG_VIDEOPROGRAM", "CURRENT VIDEO PLAYING: " + currentIndex);
                playCurrent();
            }

            return;
        }

        // A null videoUrls also reaches here, and playCurrent then returns at once.
        currentIndex++;
        startTime = new Date().getTime();

        Log.i("TAG_DEBUG_VIDEOPROGRAM", "CURRENT VIDEO PLAYING: " + currentIndex);

        playCurrent();
    }

    /**
     * Loads videoUrls[currentIndex] and prepares it asynchronously; onPrepared starts it. Needs
     * currentIndex in range and a non-null player.
     */
    private void playCurrent() {
        if (videoUrls == null || videoUrls.size() <= 0) {
            return;
        }

        Log.i("TAG_DEBUG_VIDEOPROGRAM", "URL: " + videoUrls.get(currentIndex));

        try {
            // Stopping first moves the player out of the playing state before reset.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // Devices reporting one particular manufacturer get the same sequence run 500 ms later
            // on a new Handler; all others run it immediately.
            if (!Build.MANUFACTURER.toLowerCase().equals("hisilicon")) {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(videoUrls.get(currentIndex));

                if (volumes != null && !muted && volumes.size() > currentIndex) {
                    float volumeAmount = volumes.get(currentIndex) / 100.0f;
                    mediaPlayer.setVolume(volumeAmount, volumeAmount);
                }

                readMetadata(videoUrls.get(currentIndex));

                // The watchdog is cancelled during prepare so a slow prepare cannot count as a
                // stall; onPrepared schedules it again.
                if (checkHandler != null) {
                    checkHandler.removeCallbacks(positionCheckRunnable);
                    checkHandler = null;
                }

                mediaPlayer.prepareAsync();
            }
            else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // released or surface destroyed while this was pending
                        if (mediaPlayer == null) {
                            return;
                        }

                        try {
                            if (checkHandler != null) {
                                checkHandler.removeCallbacks(positionCheckRunnable);
                                checkHandler = null;
                            }

                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(videoUrls.get(currentIndex));

                            if (volumes != null && !muted && volumes.size() > currentIndex) {
                                float volumeAmount = volumes.get(currentIndex) / 100.0f;
                                mediaPlayer.setVolume(volumeAmount, volumeAmount);
                            }

                            readMetadata(videoUrls.get(currentIndex));

                            mediaPlayer.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On load failure an existing local file is deleted and the splash
                            // screen relaunched; a path with no file behind it just returns.
                            File file = new File(videoUrls.get(currentIndex));
                            if (!file.exists()) {
                                return;
                            }

                            file.delete();

                            Intent intent = new Intent(VideoProgramView.this.context, SplashScreenActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            VideoProgramView.this.context.startActivity(intent);
                            ((Activity) VideoProgramView.this.context).finish();
                        }
                    }
                }, 500);
            }
        } catch (IOException e) {
            if (e.getLocalizedMessage().contains("setDataSource failed")) {

            }
            e.printStackTrace();

            File file = new File(videoUrls.get(currentIndex));
            if (!file.exists()) {
                return;
            }

            file.delete();

            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            ((Activity) context).finish();
        } catch (IllegalStateException e) {
            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            ((Activity) context).finish();
        }
    }

    // Read the video dimensions and apply the matching matrix transformation
    // to the texture view
    private void readMetadata(String url) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            // A separate retriever opens the source only to read its dimensions, independent of
            // the player.
            mmr.setDataSource(url);
            String videoHeightStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String videoWidthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // Released before parsing, so a parse failure does not leave it open.
            mmr.release();

            // A missing key gives null, which Float.parseFloat rejects with a NullPointerException
            // caught below as a RuntimeException; on any failure applyScale is skipped and the
            // previous transform stays.
            float vdoWidth = Float.parseFloat(videoWidthStr);
            float vdoHeight = Float.parseFloat(videoHeightStr);

            applyScale(vdoWidth, vdoHeight, scaleMode);
        }
        catch (NumberFormatException ex) {
            Log.d("TAG_ERROR", ex.getMessage());
            ex.printStackTrace();
        }
        catch (RuntimeException ex) {
            Log.i("TAG_DEBUG_ERROR_VIDEO", "RUNTIME EXCEPTION ON METADATA RETRIEVER");
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels any pending check and posts a new one 60 seconds out, on the looper of the calling
     * thread.
     */
    private void schedulePositionCheck() {
        if (checkHandler != null) {
            checkHandler.removeCallbacks(positionCheckRunnable);
            checkHandler = null;
        }

        checkHandler = new Handler();
        checkHandler.postDelayed(positionCheckRunnable, 60 * 1000);
    }

    public void playVideos(List<String> videoUrls, PlaybackListener listener) {
        playVideosWithMetadata(videoUrls, null, listener);
    }

    public void playVideosWithMetadata(List<String> videoUrls, List<JSONObject> metadata, PlaybackListener listener) {
        playVideosWithVolumes(videoUrls, null, metadata, listener);
    }

    /**
     * Replaces the list, volumes, listener and metadata and restarts from index 0 immediately,
     * interrupting any current video; videoUrls must not be null.
     */
    public void playVideosWithVolumes(List<String> videoUrls, List<Integer> volumes, List<JSONObject> metadata, PlaybackListener listener) {
        this.videoUrls = videoUrls;
        this.volumes = volumes;
        this.listener = listener;
        this.metadata = metadata;

        if (videoUrls.size() <= 0) {
            // an empty run ends at once; posted, so a list of empty runs doesn't recurse
            if (listener != null) new Handler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlaylistFinished();
                }
            });
            return;
        }

        // Start from the first video
        currentIndex = 0;
        startTime = new Date().getTime();
        playCurrent();
    }

    /**
     * Returns the current frame, or null before the surface exists.
     */
    public Bitmap getScreenshot() {
        if (!textureView.isAvailable()) {
            return null;
        }

        return textureView.getBitmap();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    // Advance to the next video when playback completes
    @Override
    public void onCompletion(MediaPlayer mp) {
        playNext();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The watchdog gets a fresh 60-second window, the video starts, and only after the
        // listener call is the error streak cleared.
        Log.i("TAG_DEBUG_HANG", "ON PREPARED");
        if (mp != null) {
            schedulePositionCheck();
            mp.start();
            if (listener != null) {
                listener.onVideoPrepared();
            }
            errorCount = 0;
        }
        else {
            // A null player in the callback is treated like a fatal error: splash screen
            // relaunched, Activity finished.
            Intent intent = new Intent(VideoProgramView.this.context, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            VideoProgramView.this.context.startActivity(intent);
            ((Activity) VideoProgramView.this.context).finish();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Wraps the new texture for the player, then plays the current index; with no list
        // playCurrent returns early.
        customSurface = new Surface(surface);

        Log.d("TAG_DEBUG", "onSurfaceTextureAvailable");
        try {
            mediaPlayer.setSurface(customSurface);
            playCurrent();
        } catch (IllegalArgumentException e) {
            // Failures attaching the surface are only shown as a toast; playback does not start.
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (checkHandler != null) {
            checkHandler.removeCallbacks(positionCheckRunnable);
            checkHandler = null;
        }

        Log.i("TAG_DEBUG_HANG", "ON SURFACE TEXTURE DESTROYED");
        textureView.setSurfaceTextureListener(null);

        surfaceTexture = surface;

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.setSurface(null);
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }

        mediaPlayer = null;

        if (customSurface != null) {
            customSurface.release();
            customSurface = null;
        }

        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    public void setMetadata(List<JSONObject> metadata) {
        this.metadata = metadata;
    }

    public void setVideoList(List<String> videoUrls) {
        playVideos(videoUrls, null);
    }

    public void applyScale(float vdoWidth, float vdoHeight, String scaleMode) {
        // Zero or NaN dimensions leave the current transform unchanged.
        if (vdoWidth == 0f || vdoHeight == 0f || Double.isNaN(vdoWidth) || Double.isNaN(vdoHeight)) {
            return;
        }

        // Stretch keeps the TextureView's default fill of the whole view, or whatever matrix a
        // previous video set.
        if (scaleMode.equals("stretch")) {
            return;
        }

        Matrix matrix;

        // Fit letterboxes: for a 1920x1080 view (ratio 1.778) and a 1080x1080 video (ratio 1.0)
        // the else branch gives 1080x1080, so the matrix scales x by 0.5625 and y by 1.0 about the
        // centre, undoing the default stretch to full view.
        if (scaleMode.equals("fit")) {
            float viewRatio = ((float)viewWidth) / viewHeight;
            float videoRatio = vdoWidth / vdoHeight;

            float finalWidth, finalHeight;

            if (videoRatio > viewRatio) {
                // Auto have padding on top and bottom of the view
                finalWidth = viewWidth;

                // Adjust finalHeight follow finalWidth
                finalHeight = finalWidth / videoRatio;
            }
            else {
                // Auto have padding on left and right of the view
                finalHeight = viewHeight;

                // Adjust finalWidth follow finalHeight
                finalWidth = finalHeight * videoRatio;
            }

            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + viewWidth + ", HEIGHT: " + viewHeight + ", VDO WIDTH: " + vdoWidth + ", HEIGHT: " + vdoHeight);
            Log.i("TAG_DEBUG_VIDEO", "VIEW RATIO: " + viewRatio + ", VIDEO RATIO: " + videoRatio + ", WIDTH FIT TO VIEW: " + finalWidth + ", HEIGHT: " + finalHeight);
            Log.i("TAG_DEBUG_VIDEO", "SCALE X: " + viewWidth / finalWidth + ", Y: " + viewHeight / finalHeight);
            matrix = new Matrix();

            matrix.setScale(finalWidth / viewWidth, finalHeight / viewHeight, viewWidth / 2.0f, viewHeight / 2.0f);

        }
        else {
            // case for crop mode
            float finalWidth = viewWidth;
            // Crop fills the view: finalWidth is the view width and finalHeight the height the
            // video would have at that width.
            float videoRatio = vdoWidth / vdoHeight;

            float finalHeight = finalWidth / videoRatio;

            float scaleY = 1;
            float scaleX = 1;

            if (finalWidth > viewWidth && finalHeight > viewHeight) {
                scaleX = finalWidth / viewWidth;
                scaleY = finalHeight / viewHeight;
            }
            else if (finalWidth < viewWidth && finalHeight < viewHeight) {
                scaleX = viewHeight / finalHeight;
                scaleY = viewWidth / finalWidth;
            } else {
                // View 1080x1920, video 1920x1080: finalHeight is 607.5, below the view height, so
                // scaleX = 1920 / 607.5 ≈ 3.16 and the 1.778 aspect is restored at full height.
                if (viewWidth > finalWidth) {
                    scaleY = viewWidth / finalWidth / (viewHeight / finalHeight);
                } else {
                    if (viewHeight > finalHeight) {
                        scaleX = viewHeight / finalHeight / (viewWidth / finalWidth);
                    } else {
                        // View 1920x1080, video 1080x1080: finalHeight 1920 exceeds 1080, so
                        // scaleY ≈ 1.778 and the square video overflows vertically.
                        if (viewHeight < finalHeight) {
                            scaleY = finalHeight / viewHeight;
                        } else {
                            if (viewWidth < finalWidth) {
                                scaleX = finalWidth / viewWidth;
                            }
                        }
                    }
                }

            }

            Log.i("TAG_DEBUG_VIDEO", "CROP : " + scaleMode);
            String crop = scaleMode;
            // Any mode other than the five anchors is treated as a centred crop.
            if (!crop.equals("center") && !crop.equals("topleft") && !crop.equals("topright") && !crop.equals("bottomleft") && !crop.equals("bottomright")) {
                crop = "center";
            }
            Log.i("TAG_DEBUG_VIDEO", "CROP : " + crop);

            int cropX = 0, cropY = 0;
            // Integer division, so a 1081-pixel width gives a pivot of 540.
            cropX = viewWidth / 2;
            cropY = viewHeight / 2;

            if (crop.equals("topleft")) {
                cropX = cropY = 0;
            }
            else if (crop.equals("topright")) {
                cropX = viewWidth;
                cropY = 0;
            }
            else if (crop.equals("bottomleft")) {
                cropX = 0;
                cropY = viewHeight;
            }
            else if (crop.equals("bottomright")) {
                cropX = viewWidth;
                cropY = viewHeight;
            }

            Log.i("TAG_DEBUG_VIDEO",
                    "VIEW WIDTH: " + viewWidth + ", HEIGHT: " + viewHeight + ", VDO WIDTH: " + vdoWidth + ", HEIGHT: " + vdoHeight + ", " +
                            "SCALE X: " + scaleX + ", Y: " + scaleY + ", PIVOT POINT X: " + cropX + ", Y: " + cropY);

            Log.i("TAG_DEBUG_VIDEO",
                    "VIEW WIDTH: " + viewWidth + ", HEIGHT: " + viewHeight + ", VDO FIT WIDTH: " + finalWidth + ", HEIGHT: " +
                            finalHeight + ", SCALE X: " + scaleX + ", Y: " + scaleY + ", PIVOT POINT X: " + cropX + ", Y: " + cropY);

            matrix = new Matrix();
            // Scaling about the anchor keeps that point fixed; with topleft the overflow is cut at
            // the right and bottom.
            matrix.setScale(scaleX, scaleY, cropX, cropY);
        }

        textureView.setTransform(matrix);
    }

    /**
     * Stops the watchdog, frees the player, releases any stored texture and paints the view black;
     * the view cannot play again afterwards since the player is null.
     */
    public void release() {
        Log.i("TAG_DEBUG_HANG", "DESTROY MEDIA PLAYER");
        if (checkHandler != null) {
            checkHandler.removeCallbacks(positionCheckRunnable);
            checkHandler = null;
        }

        // startTime is cleared only when metadata covers the index and a positive time has
        // elapsed.
        if (startTime > -1 && metadata != null && metadata.size() > currentIndex) {
            long endTime = new Date().getTime();
            if (endTime - startTime > 0) {
                startTime = -1;
            }
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.setSurface(null);
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        mediaPlayer = null;

        // Non-null only after the surface was destroyed, since that callback stores it.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        // Clears the last frame; null when the texture view has no surface.
        Canvas canvas = textureView.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            textureView.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * onVideoPrepared fires after each video starts, onPlaybackStarted 100 ms after the first
     * rendered frame if still playing, and onPlaylistFinished at the end of the list or, posted,
     * for an empty one. Setting a listener also turns end-of-list looping into stopping.
     */
    public interface PlaybackListener {
        void onPlaylistFinished();
        void onPlaybackStarted();
        void onVideoPrepared();
    }
}
