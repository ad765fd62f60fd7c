/*
 * Plays a video with the platform VideoView inside a fixed-size layout, looping it and optionally
 * muting it. The mute flag and looping are applied in the prepared listener, so the setters in
 * playSource and playUri store mute before giving the view a new source. Playback is restarted
 * from the completion listener, which covers devices where looping is left off. positionWatcher
 * checks the playback position for a stall and, after enough stalled checks, asks the application
 * to restart the device; release removes it from handler and stops playback.
 */
package app.display;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.jalvavel.application.MyApplication;

/**
 * Plays a looping video in a {@link VideoView}.
 */
public class VideoPlayerLayout extends LinearLayout {
    private VideoView videoView;
    private boolean mute = false;

    private Handler handler;
    private Context context;

    MediaMetadataRetriever metaRetriever;

    public VideoPlayerLayout(Context context, int width, int height, String scaleMode) {
        // An empty source means nothing plays until playSource, playUri or setVideoPath is called.
        this(context, "000000", width, height, scaleMode, "");
    }

    public VideoPlayerLayout(Context context, String bgColor, int width, int height, String scaleMode, String source) {
        super(context);
        this.context = context;
        setGravity(Gravity.CENTER_VERTICAL);
        this.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        if (bgColor != null && bgColor.length() == 6) {
            this.setBackgroundColor(Color.parseColor("#" + bgColor));
        }

        // "stretch" picks AspectVideoView; any other mode uses the plain VideoView.
        videoView = scaleMode.equals("stretch") ? new AspectVideoView(getContext()) : new VideoView(getContext());
        videoView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mediaplayer) {
                // Looping is skipped for these two manufacturers, so on them only the completion
                // listener's start call restarts the video.
                if (!Build.MANUFACTURER.toLowerCase().equals("rockchip") && !Build.MANUFACTURER.toLowerCase().equals("allwinner")) {
                    mediaplayer.setLooping(true);
                }
                if (mute) {
                    mediaplayer.setVolume(0, 0);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaplayer) {
                if (videoView.isPlaying())
                    Log.i("TAG_DEBUG_VIDEO", "ON COMPLETION WORK - VIDEO IS PLAYING");
                // Calls start again after each completion, restarting playback from the completion
                // listener.
                videoView.start();
                Log.i("TAG_DEBUG_VIDEO", "ON COMPLETION WORK - START A VIDEO");
            }
        });
        if (!source.isEmpty()) {
            loadMetadata(source);
            videoView.setVideoPath(source);
            videoView.start();
        }
        setGravity(Gravity.CENTER);
        addView(videoView);
    }

    private void loadMetadata(String source) {
        try {
            metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(source);
            String verticalHeightStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String horizontalWidthStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            metaRetriever.release();

            float videoWidth = Float.parseFloat(horizontalWidthStr);
            float videoHeight = Float.parseFloat(verticalHeightStr);
        } catch (NumberFormatException e) {
            Log.d("TAG_ERROR", e.getMessage());
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts at -1 so the first check cannot match a real playback position, which is never
     * negative.
     */
    private int lastPosition = -1;
    private int stuckCount = 0;
    /**
     * Each run compares the current position with the one recorded on the previous run while the
     * video plays. A repeated position adds to stuckCount, and on the 30th repeat the device
     * restart is requested and the run ends without recording the position.
     */
    private Runnable positionWatcher = new Runnable() {
        @Override
        public void run() {

            if (videoView != null && videoView.isPlaying()) {
                Log.i("TAG_DEBUG_HANG", "CURRENT VIDEO POSITION: " + videoView.getCurrentPosition() + ", " + videoView.getDuration());

                if (lastPosition == videoView.getCurrentPosition()) {
                    stuckCount++;
                    Log.i("TAG_DEBUG_HANG", "YOU GOT THE PROBLEM AT: " + stuckCount);
                    if (stuckCount == 30) {
                        Log.i("TAG_DEBUG_HANG", "RESTART DEVICE!");
                        Log.i("TAG_DEBUG_AUTO_RESTART", "HERE7");
                        MyApplication.getInstance().restartDevice(context);
                        return;
                    }
                }

                lastPosition = videoView.getCurrentPosition();
            }
        }
    };

    /**
     * Stops the watcher before playback so no check runs against a stopped view.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacks(positionWatcher);
            handler = null;
        }

        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    public void playSource(String source, boolean isMute) {
        loadMetadata(source);
        // Stored before the new path is set, so the prepared listener for this source sees the new
        // value.
        this.mute = isMute;

        videoView.setVideoPath(source);
        videoView.start();
    }

    public void playUri(Uri uri, boolean isMute) {
        // Reads metadata from the URI's path part, which points to the file only for file URIs.
        loadMetadata(uri.getPath());
        this.mute = isMute;

        videoView.setVideoURI(uri);
        videoView.start();
    }

    /**
     * Always plays with sound; use playSource to mute.
     */
    public void setVideoPath(String source) {
        loadMetadata(source);
        playSource(source, false);
    }
}
