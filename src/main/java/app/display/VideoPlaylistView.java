/*
 * Full-size video player that steps through a list of file paths. playNextVideo is the single
 * step: the constructor and setPlaylist call it after setting the index to -1, and each completion
 * calls it again. With no listener the list wraps around and repeats; once setPlaylist supplies a
 * listener, finishing the last video notifies it and stops instead of wrapping. The prepared
 * callback applies looping for a lone video and the mute setting.
 */
package app.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Deprecated
public class VideoPlaylistView extends LinearLayout {
    /**
     * Told when the last video finishes, only while a listener is set.
     */
    public interface PlaylistListener {
        void onPlaylistEnded();
    }

    private PlaylistListener listener;
    private VideoView videoView;
    private List<String> videoPaths;
    /**
     * -1 before the first video, so the first step lands on 0.
     */
    private int currentIndex;
    private int previousIndex;
    private boolean muted = false;

    public VideoPlaylistView(Context context, int backgroundColor, int width, int height, String resize, List<String> videos, boolean muted) {
        super(context);
        this.muted = muted;
        this.currentIndex = -1;
        this.previousIndex = -1;
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        setLayoutParams(new  ViewGroup.LayoutParams(width, height));
        setBackgroundColor(backgroundColor);
        // A resize of stretch picks AspectVideoView, any other value a plain VideoView; a null
        // resize throws.
        videoView = resize.equals("stretch") ? new AspectVideoView(getContext()) : new VideoView(getContext());
        videoView.setLayoutParams(new  ViewGroup.LayoutParams(width, height));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("TAG_DEBUG_DAKASI", "ON PREPARED");
                String manufacturer = Build.MANUFACTURER;

                // On the three excluded manufacturer and model values looping is never set, so a
                // single video there restarts through completion, which wraps currentIndex back to
                // 0.
                if(videoPaths.size() == 1 && listener == null && !(manufacturer.toLowerCase().equals("rockchip") || manufacturer.toLowerCase().equals("allwinner") || Build.MODEL.toLowerCase().equals("tx6"))) {
                    // only a lone video with nothing to report loops; otherwise completion plays the next one
                    mp.setLooping(true);
                }

                // Volume is set on each prepared player, each time a path is loaded.
                if(VideoPlaylistView.this.muted) {
                    mp.setVolume(0, 0);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i("TAG_DEBUG_DAKASI", "ON COMPLETION");
                playNextVideo();
            }
        });
        this.videoPaths = videos;
        this.currentIndex = -1;
        this.setGravity(android.view.Gravity.CENTER);
        addView(videoView);
        if(this.videoPaths != null && this.videoPaths.size() > 0){
            this.currentIndex = -1;
        }
        // The constructor has no listener yet, so its playlist can only wrap.
        playNextVideo();
    }

    public VideoPlaylistView(Context context, int width, int height, String resize) {
        this(context, android.graphics.Color.BLACK, width, height, resize, new ArrayList<String>(), false);
    }

    public VideoPlaylistView(Context context, int width, int height, String resize, List<String> videos) {
        this(context, android.graphics.Color.BLACK, width, height, resize, videos, false);
    }

    private void playNextVideo() {
        Log.i("TAG_DEBUG_DAKASI", "PLAY NEXT VIDEO");
        if(videoPaths == null || videoPaths.size() == 0){
            return;
        }
        // Example with three videos at index 2: a listener gets onPlaylistEnded and playback
        // stops; without one, the index below wraps to 0.
        if(videoPaths != null && (currentIndex+1) >= videoPaths.size() && listener != null){
            listener.onPlaylistEnded();
            if(videoView!=null && videoView.isPlaying()){
                videoView.stopPlayback();
            }
            return;
        }

        //save current position
        previousIndex = currentIndex;

        Log.i("TAG_DEBUG_DAKASI", "PREVIOUS POSITION: " + previousIndex);


        //Determine next position
        currentIndex = (currentIndex + 1) < videoPaths.size() ? (currentIndex + 1) : 0;

        Log.i("TAG_DEBUG_DAKASI", "CURRENT PLAYING: " + currentIndex);
        videoView.pause();

        videoView.setVideoPath(videoPaths.get(currentIndex));
        videoView.start();
    }

    public void stop(){
        if(videoView != null){
            videoView.stopPlayback();
        }
    }

    /**
     * Replaces list and listener together and restarts from the first video; a null or empty list
     * leaves the current playback running.
     */
    public void setPlaylist(List<String> videos, PlaylistListener listener) {
        this.videoPaths = videos;
        this.listener = listener;
        this.currentIndex = -1;
        if(this.videoPaths != null && this.videoPaths.size() > 0){
            this.currentIndex = -1;
        }
        playNextVideo();
    }

    public void setMetadata(List<JSONObject> list) {
    }

    public Bitmap getScreenshot() {
        return null;
    }
}
