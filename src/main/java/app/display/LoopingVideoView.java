/*
 * Shows a looping video file inside a full-size layout, drawing frames through a TextureView and a
 * MediaPlayer. The constructor reads the video's pixel size up front, and applyScale uses it to
 * build a transform matrix for the TextureView. No player exists until onSurfaceTextureAvailable
 * fires; it then creates the player, wires this object as its listener and prepares it
 * asynchronously, and onPrepared starts playback. onCompletion resets the player and prepares it
 * again, so playback restarts. onSurfaceTextureDestroyed or releasePlayer tears the player down.
 */
package app.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;

/**
 * Displays a video file. MediaPlayer API is used instead of
 * VideoView class provided by the Android SDK package.
 * <p>
 * The video loops infinitely.
 */
public class LoopingVideoView extends LinearLayout implements
        TextureView.SurfaceTextureListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    /**
     * Wraps the TextureView's SurfaceTexture so the player can render into it; it is created when
     * the texture becomes available and released when it is destroyed.
     */
    private Surface videoSurface;
    private String source;
    /**
     * Applied only once the player exists; muting sets both channels to zero after the percentage
     * volume is set.
     */
    private boolean mute = false;
    /**
     * Volume as a percentage, mapped to MediaPlayer's 0.0 to 1.0 range by dividing by 100.
     */
    private int volume = 100;
    /**
     * Pixel size read from the file's metadata; it stays 0 if reading fails, and applyScale then
     * does nothing.
     */
    private float videoWidth = 0;
    private float videoHeight = 0;


    public LoopingVideoView(Context context, int viewWidth, int viewHeight, String source, boolean isMute) {
        // Uses a black background and passes on to the constructor that adds full volume.
        this(context, "000000", viewWidth, viewHeight, source, isMute);
    }

    public LoopingVideoView(Context context, String backgroundColor, int viewWidth, int viewHeight, String source, boolean isMute) {
        this(context, backgroundColor, viewWidth, viewHeight, source, isMute, 100);
    }
    public LoopingVideoView(Context context, int viewWidth, int viewHeight, String source, boolean isMute, int volume) {
        // Fills in the black background and keeps the caller's volume.
        this(context, "000000", viewWidth, viewHeight, source, isMute, volume);
    }

    public LoopingVideoView(Context context, String backgroundColor, int viewWidth, int viewHeight, String source, boolean isMute, int volume) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The colour is applied only when given as exactly six hex digits without '#'; other
        // lengths leave the default background, and non-hex characters make Color.parseColor
        // throw.
        if (backgroundColor != null && backgroundColor.length() == 6) {
            this.setBackgroundColor(Color.parseColor("#" + backgroundColor));
        }

        // Texture view the media player renders into

        textureView = new TextureView(getContext());
        // The texture keeps the fixed pixel size passed in, while this layout fills its parent and
        // centres the texture inside it.
        textureView.setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewHeight));
        // Playback setup waits for the texture's surface; this registration is what later triggers
        // onSurfaceTextureAvailable.
        textureView.setSurfaceTextureListener(this);
        this.source = source;

        this.mute = isMute;
        this.volume = volume;
        // Reads metadata synchronously before the view is attached, so applyScale can run as soon
        // as the constructor returns.
        loadVideoMetadata();

        // Overrides the CENTER_VERTICAL gravity set earlier, so the texture is centred on both
        // axes.
        setGravity(Gravity.CENTER);
        addView(textureView);
    }

    /**
     * Opens the source with MediaMetadataRetriever just to read the video's width and height, then
     * releases it. Missing or non-numeric metadata makes parsing throw; both catch blocks only
     * log, leaving the size fields at 0.
     */
    private void loadVideoMetadata() {
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(source);
            String verticalHeightStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String horizontalWidthStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            metaRetriever.release();

            videoHeight = Float.parseFloat(verticalHeightStr);
            videoWidth = Float.parseFloat(horizontalWidthStr);
        } catch (NumberFormatException e) {
            Log.d("TAG_ERROR", e.getMessage());
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets a transform matrix on the TextureView for the given scale mode. TextureView already
     * stretches the video to the view's size, so the matrix scales relative to that stretched
     * picture. "stretch" keeps the stretch by returning without setting a matrix, and a missing
     * video size does the same.
     */
    public void applyScale(float viewWidth, float viewHeight, String scaleType) {
        if (videoWidth == 0 || videoHeight == 0)
            return;

        if (scaleType.equals("stretch"))
            return;

        if (scaleType.equals("fit")) {
            // For fit, the larger side of the video is matched to the view and the other side is
            // shrunk. Example: a 1080x1920 video (ratio 0.5625) in a 1920x1080 view takes the else
            // branch, giving height 1080 and width 607.5, so the matrix scales X by about 0.316
            // and Y by 1 about the centre.
            float ratio = videoWidth / videoHeight;
            float finalWidth;
            float finalHeight;

            if (ratio > viewWidth / viewHeight) {
                finalWidth = viewWidth;
                finalHeight = viewWidth / ratio;
            } else {
                finalHeight = viewHeight;
                finalWidth = ratio * viewHeight;
            }

            Matrix m = new Matrix();
            m.setScale(finalWidth / viewWidth, finalHeight / viewHeight, (int) viewWidth / 2.0F, (int) viewHeight / 2.0F);
            textureView.setTransform(m);
            return;
        }

        // The video is fitted to the view width; its height then decides the scale
        float videoWidthZoom = viewWidth;
        float videoHeightZoom = 0f;
        float ratio = videoWidth / videoHeight;

        // Height the video would have if its width matched the view. Example: a 640x480 video in a
        // 1920x1080 view gives 1920 / 1.333 = 1440.
        videoHeightZoom = viewWidth / ratio;

        float scaleX = 1f;
        float scaleY = 1f;
        int pivotPointX = 0;
        int pivotPointY = 0;

        if (viewWidth > viewWidth && videoHeightZoom > viewHeight) {
            scaleX = viewWidth / videoWidthZoom;
            scaleY = videoHeightZoom / viewHeight;
        } else if (viewWidth < viewWidth && videoHeightZoom < viewHeight) {
            scaleY = viewWidth / videoWidthZoom;
            scaleX = viewHeight / videoHeightZoom;
        } else if (viewWidth > viewWidth) {
            scaleY = (viewWidth / videoWidthZoom) / (viewHeight / videoHeightZoom);
        } else if (viewHeight > videoHeightZoom) {
            scaleX = (viewHeight / videoHeightZoom) / (viewWidth / videoWidthZoom);
        } else if (viewHeight < videoHeightZoom) {
            scaleY = videoHeightZoom / viewHeight;
        } else if (viewWidth < viewWidth)
            scaleX = viewWidth / viewWidth;

        // Any mode name not listed here falls back to "center".
        if (!scaleType.equals("center") && !scaleType.equals("topleft") && !scaleType.equals("topright") && !scaleType.equals("bottomleft") && !scaleType.equals("bottomright")) {
            scaleType = "center";
        }

        // The pivot is the fixed point of the scaling, so it decides which part of an enlarged
        // picture stays visible: the middle for center, or the named corner.
        pivotPointX = (int) viewWidth / 2;
        pivotPointY = (int) viewHeight / 2;

        if (scaleType.equals("topleft")) {
            pivotPointX = 0;
            pivotPointY = 0;
        } else if (scaleType.equals("topright")) {
            pivotPointX = (int) viewWidth;
            pivotPointY = 0;
        } else if (scaleType.equals("bottomleft")) {
            pivotPointX = 0;
            pivotPointY = (int) viewHeight;
        } else if (scaleType.equals("bottomright")) {
            pivotPointX = (int) viewWidth;
            pivotPointY = (int) viewHeight;
        }
        Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + viewWidth + ", HEIGHT: " + viewHeight +
                ", VDO WIDTH: " + videoWidth + ", HEIGHT: " + videoHeight + ", SCALE X: " + scaleX + ", Y: " + scaleY +
                ", PIVOT POINT X: " + pivotPointX + ", Y: " + pivotPointY);
        Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + viewWidth + ", HEIGHT: " + viewHeight +
                ", VDO FIT WIDTH: " + viewWidth + ", HEIGHT: " + videoHeightZoom + ", SCALE X: " + scaleX + ", Y: " + scaleY +
                ", PIVOT POINT X: " + pivotPointX + ", Y: " + pivotPointY);

        Matrix m = new Matrix();
        m.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
        textureView.setTransform(m);
    }

    /**
     * Clears the surface before stopping and releasing the player, then nulls the field so a later
     * call or the texture-destroyed callback skips the teardown.
     */
    public void releasePlayer()
    {
        if(mediaPlayer!=null)
        {
            mediaPlayer.setSurface(null);
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            Log.d("TAG_DEBUG_LOOPING", "DESTROY MEDIA PLAYER");
            mediaPlayer = null;
        }
    }

    public Bitmap getScreenshot() {
        // Returns null until the texture has a surface; after that it copies the current frame at
        // the TextureView's size.
        if (!textureView.isAvailable())
            return null;
        return textureView.getBitmap();
    }

    /**
     * Listener provided by the <code>MediaPlayer.OnBufferingUpdateListener</code> class.
     * Indicates the percentage of video that has been buffered.
     *
     * @param mp which is the <code>MediaPlayer</code> instance that calls the event.
     * @param percent is the percentage (0-100) of the content that has been buffered.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Listener provided by the <code>MediaPlayer.onCompletion</code> class.
     * Restarts the the video in a loop
     * @param mp which is the <code>MediaPlayer</code> instance that calls the event.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Uses the mediaPlayer field rather than mp; both refer to the player created in
        // onSurfaceTextureAvailable.
        Log.d("TAG_DEBUG_LOOPING", "onCompletion");
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        // reset returns the player to its idle state, so the data source has to be set again
        // before the asynchronous prepare, which leads back to onPrepared.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Listener provided by the <code>MediaPlayer.OnPreparedListener</code> class.
     * Starts the playback with looping enabled.
     *
     * @param mp which is the <code>MediaPlayer</code> instance that calls the event.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("TAG_DEBUG_LOOPING", "onPrepared");
        // Runs on every preparation, both the first one and the one after each completion reset.
        mp.start();
        mp.setLooping(true);
    }


    /**
     * Listener provided by the <code>MediaPlayer.OnVideoSizeChangedListener</code> class.
     * The event is fired when the height and width of the video is decoded.
     *
     * @param mp which is the <code>MediaPlayer</code> instance that calls the event.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Runs once the TextureView has a SurfaceTexture; only then can a Surface be made and
        // handed to the player.
        videoSurface = new Surface(surface);
        Log.d("TAG_DEBUG_LOOPING", "onSurfaceTextureAvailable");
        try {
            mediaPlayer = new MediaPlayer();
            Log.i("TAG_DEBUG_VS", "SOURCE: " + source + ", VOLUME: " + volume);
            mediaPlayer.setDataSource(source);
            // Example: a volume of 40 sets both channels to 0.4.
            mediaPlayer.setVolume(((float)volume/100), ((float)volume/100));
            mediaPlayer.setSurface(videoSurface);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);
            // Returns at once; playback starts later in onPrepared.
            mediaPlayer.prepareAsync();

            String muteStatus = "IS NOT MUTE";
            // Muting comes after the percentage volume, so it overrides that volume.
            if (mute) {
                mediaPlayer.setVolume(0, 0);
                muteStatus = "IS MUTE";
            }
            Log.i("TAG_DEBUG", muteStatus);
        } catch (IllegalArgumentException e) {
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Unregisters the listener first so this view receives no more texture callbacks.
        textureView.setSurfaceTextureListener(null);
        if (mediaPlayer != null) {
            Log.d("TAG_DEBUG_LOOPING", "onSurfaceTextureDestroyed");
            // Player teardown follows the same steps and order as releasePlayer.
            mediaPlayer.setSurface(null);
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            Log.d("TAG_DEBUG_LOOPING", "DESTROY MEDIA PLAYER");
            mediaPlayer = null;
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }

        return false;

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
