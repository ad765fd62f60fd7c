/*
 * Plays a list of mixed media items one after another, looping back to the first, inside a layout
 * that stacks a video player, two image views and, for websites, a web view. The constructor
 * builds the child views and shows item 0. showCurrent then displays whatever item currentIndex
 * points at and arranges for advance to run when that item is done. Images and websites finish on
 * a timer posted to slideHandler, and videos finish through the player's playlist callback. pause
 * cancels the timers and stops the player; currentIndex, slideHandler and the child views are
 * state shared by all these paths.
 */
package app.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvavel.model.MixedMedia;
import com.jalvavel.model.MixedMediaImage;
import com.jalvavel.model.MixedMediaVideo;
import com.jalvavel.model.MixedMediaWebsite;

import display.VideoProgramView;

import java.io.File;
import java.util.Date;
import java.util.List;

public class MediaSlideshowView extends RelativeLayout {
    private Context context;
    private List<MixedMedia> mediaList;
    private VideoProgramView videoView;
    private int backgroundColor;
    private int width;
    private int height;
    private String scaleMode;
    private ImageView primaryImage;
    private ImageView secondaryImage;
    /**
     * Index of the item on screen; -1 means nothing has been shown, which stays the case while the
     * list is empty.
     */
    private int currentIndex = -1;

    private ModuleWebView websiteView;
    private VideoPlaylistView htmlVideoView;

    private boolean autoPlay = false;
    /**
     * Holds the timer for the current image or website item; it is replaced for each such item and
     * cleared by pause.
     */
    private Handler slideHandler;

    public MediaSlideshowView(Context context,
                              int backgroundColor,
                              int theWidth,
                              int theHeight,
                              List<MixedMedia> mediaList,
                              boolean autoPlay,
                              String scaleMode){
        super(context);

        this.context = context;
        this.mediaList = mediaList;
        this.backgroundColor = backgroundColor;
        this.scaleMode = scaleMode;
        this.width = theWidth;
        this.height = theHeight;
        this.autoPlay = autoPlay;

        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(backgroundColor);

        // On these two models HTML-based playback is used in place of VideoProgramView, and every
        // later video, pause and screenshot path checks the same model test.
        if(Build.MODEL.toLowerCase().equals("tx6") || Build.MODEL.toLowerCase().equals("hidptandroid")){
            htmlVideoView = new VideoPlaylistView(context, width, height, scaleMode);
            htmlVideoView.setBackgroundColor(Color.BLACK);
            htmlVideoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.addView(htmlVideoView);
        }else {
            videoView = new VideoProgramView(this.context, width, height, null, autoPlay, scaleMode);
            videoView.setBackgroundColor(Color.BLACK);
            videoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.addView(videoView);
        }

        // Two image views take turns holding the current image; both start hidden until an image
        // item is shown.
        primaryImage = new ImageView(context);
        secondaryImage = new ImageView(context);
        secondaryImage.setBackgroundColor(backgroundColor);
        primaryImage.setBackgroundColor(backgroundColor);
        primaryImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        secondaryImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(primaryImage);
        this.addView(secondaryImage);
        primaryImage.setVisibility(GONE);
        secondaryImage.setVisibility(GONE);

        // "center" fills the view and crops, "stretch" distorts the image to fill it, and any
        // other value fits the whole image inside the view.
        if (this.scaleMode.equals("center")) {
            primaryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            secondaryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (this.scaleMode.equals("stretch")) {
            primaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
            secondaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            primaryImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            secondaryImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Only a non-empty list starts the cycle: item 0 is shown at once, while an empty list
        // never schedules anything.
        if(this.mediaList.size()>0){
            currentIndex = 0;
            showCurrent();
        }
    }

    /**
     * Steps to the next item and shows it; the image timer, the website timer and both video end
     * callbacks call it, so the cycle keeps itself going.
     */
    private void advance() {
        currentIndex++;
        if (currentIndex >= this.mediaList.size()) {
            // loop back to the first item
            currentIndex = 0;
        }
        showCurrent();
    }

    private void showCurrent() {
        // With an empty list the index goes back to -1 and no timer or playback starts.
        if (this.mediaList.size()<=0) {
            currentIndex = -1;
            return;
        }

        // Clamps an out-of-range index to the nearest valid one, e.g. 5 on a three-item list
        // becomes 2 and -3 becomes 0.
        if(currentIndex < 0){
            currentIndex = 0;
        }
        if(currentIndex >= this.mediaList.size()){
            currentIndex = this.mediaList.size()-1;
        }

        if(this.mediaList.get(currentIndex) instanceof MixedMediaImage) {
            new Date().getTime();
            MixedMediaImage thisMediaImage = ((MixedMediaImage) this.mediaList.get(currentIndex));
            Bitmap bitmap = null;
            // A null or missing source leaves bitmap null, so the slide shows only the background
            // colour for its duration.
            if(thisMediaImage.getSource() != null && new File(thisMediaImage.getSource()).exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                bitmap = BitmapFactory.decodeFile(thisMediaImage.getSource(), options);
            }

            // Whichever image view is showing is hidden and emptied, and the bitmap goes into the
            // other one, which is brought to the front so it draws above the video and web views.
            if (this.primaryImage.getVisibility() == VISIBLE) {
                this.primaryImage.setVisibility(GONE);
                this.primaryImage.setImageResource(android.R.color.transparent);
                this.secondaryImage.setImageBitmap(bitmap);
                this.secondaryImage.bringToFront();
                this.secondaryImage.setVisibility(VISIBLE);
            } else {
                this.secondaryImage.setVisibility(GONE);
                this.secondaryImage.setImageResource(android.R.color.transparent);
                this.primaryImage.setImageBitmap(bitmap);
                this.primaryImage.bringToFront();
                this.primaryImage.setVisibility(VISIBLE);
            }

            // Removes the pending slide timer from the old handler before posting a new one, so
            // the previous image timer does not fire as well.
            if (this.slideHandler != null) {
                this.slideHandler.removeCallbacks(this.slideRunnable);
                this.slideHandler = null;
            }
            this.slideHandler = new Handler();
            // Slide time is in seconds: a value of 8 posts slideRunnable 8000 ms later.
            this.slideHandler.postDelayed(slideRunnable, ((MixedMediaImage) this.mediaList.get(currentIndex)).getImage_slide_time() * 1000);
        }else if(this.mediaList.get(currentIndex) instanceof MixedMediaVideo){
            MixedMediaVideo thisMedia = ((MixedMediaVideo) this.mediaList.get(currentIndex));

            primaryImage.setVisibility(GONE);
            secondaryImage.setVisibility(GONE);
            primaryImage.setImageResource(android.R.color.transparent);
            secondaryImage.setImageResource(android.R.color.transparent);

            // On the two HTML-playback models the playlist view is created if missing, given the
            // item's sources and brought to the front; its end callback hides it and moves on.
            if(Build.MODEL.toLowerCase().equals("tx6") || Build.MODEL.toLowerCase().equals("hidptandroid")){
                if(htmlVideoView == null){
                    htmlVideoView = new VideoPlaylistView(context, width, height, scaleMode);
                    htmlVideoView.setBackgroundColor(backgroundColor);
                    htmlVideoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    this.addView(htmlVideoView);
                }

                htmlVideoView.setPlaylist(thisMedia.getSources(), new VideoPlaylistView.PlaylistListener(){
                    @Override
                    public void onPlaylistEnded() {
                        htmlVideoView.setVisibility(View.GONE);
                        advance();
                    }
                });
                htmlVideoView.setVisibility(View.VISIBLE);
                htmlVideoView.bringToFront();
            }else {
                if (videoView == null) {
                    videoView = new VideoProgramView(context, width, height, null, autoPlay, scaleMode);
                    videoView.setBackgroundColor(backgroundColor);
                    videoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    this.addView(videoView);
                }

                // Plays the item's sources with their volumes and metadata; the view is made
                // visible only once playback starts, and when the whole playlist finishes it is
                // hidden and advance runs.
                videoView.playVideosWithVolumes(thisMedia.getSources(), thisMedia.getVolumes(), thisMedia.getMetadatas(), new VideoProgramView.PlaybackListener() {
                    @Override
                    public void onVideoPrepared() {
                        Log.i("TAG_DEBUG_HANG", "ON PREPARED");
                    }

                    @Override
                    public void onPlaybackStarted() {

                        videoView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPlaylistFinished() {
                        videoView.setVisibility(View.GONE);
                        advance();
                    }
                });
                videoView.bringToFront();
            }
        }else if(this.mediaList.get(currentIndex) instanceof MixedMediaWebsite){
            MixedMediaWebsite thisMedia = ((MixedMediaWebsite) this.mediaList.get(currentIndex));

            primaryImage.setVisibility(GONE);
            secondaryImage.setVisibility(GONE);
            primaryImage.setImageResource(android.R.color.transparent);
            secondaryImage.setImageResource(android.R.color.transparent);

            Log.i("TAG_DEBUG_MIXED", "WEBSITE URL: "+thisMedia.getSource());

            // A new view is added on each showing. The timer below removes it; it runs on the
            // slide handler, so pause() cancels it.
            websiteView = new ModuleWebView(context, null, width, height, thisMedia.getSource(), true);
            this.addView(websiteView);

            // The website stays up for getWebsite_time() seconds, e.g. 30 gives 30000 ms; after
            // that the page is reset, detached, removed and the next item shown.
            this.slideHandler = new Handler();
            this.slideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    websiteView.resetView();
                    websiteView.detach();
                    removeView(websiteView);
                    advance();
                }
            }, thisMedia.getWebsite_time()*1000);


        }
    }

    /**
     * Cancels every callback posted to the current slideHandler, which covers both image and
     * website timers, then stops a current video item: the HTML view is stopped and the native
     * player released.
     */
    public void pause(){
        if (this.slideHandler != null) {
            this.slideHandler.removeCallbacksAndMessages(null);
            this.slideHandler = null;
        }

        // Runs only when currentIndex points into the list, so pausing an empty slideshow just
        // cancels timers.
        if (this.currentIndex > -1 && this.currentIndex < this.mediaList.size()) {
            // Videos and images are told apart by type code, websites by class.
            if (this.mediaList.get(currentIndex).getType() == MixedMedia.TYPE_VIDEO) {
                if(Build.MODEL.toLowerCase().equals("tx6") || Build.MODEL.toLowerCase().equals("hidptandroid")){
                    if(htmlVideoView != null){
                        htmlVideoView.stop();
                    }
                }else {
                    if (videoView != null) {
                        videoView.release();
                    }
                }

            }else if(this.mediaList.get(currentIndex).getType() == MixedMedia.TYPE_IMAGE){
                MixedMediaImage thisMediaImage = null;
                if (currentIndex > -1) {
                    thisMediaImage = ((MixedMediaImage) this.mediaList.get(currentIndex));
                }
            }else if(this.mediaList.get(currentIndex) instanceof MixedMediaWebsite){
                // The cancelled timer would have reset and detached the page.
                websiteView.resetView();
                websiteView.detach();
            }
        }
    }

    /**
     * Body of the image timer: shows the next item when the slide time is up.
     */
    private class SlideRunnable implements Runnable {
        @Override
        public void run() {
            MixedMediaImage thisMediaImage = ((MixedMediaImage) mediaList.get(currentIndex));
            advance();
        }
    }

    private Runnable slideRunnable = new SlideRunnable();

    /**
     * Returns a frame from the video view this device model uses; the constructor always creates
     * that view, so it is not null here.
     */
    public Bitmap getScreenshot(){
        if(Build.MODEL.toLowerCase().equals("tx6") || Build.MODEL.toLowerCase().equals("hidptandroid")){
            return htmlVideoView.getScreenshot();
        }else {
            return videoView.getScreenshot();
        }
    }

    /**
     * Type code of the item on screen; it needs a shown item, since an index of -1 is not a valid
     * list position.
     */
    public int getShowingContentType(){
        return this.mediaList.get(currentIndex).getType();
    }

    /**
     * Like getScreenshot, but returns null when the model's video view has not been created.
     */
    public Bitmap getVideoScreenshot(){
        if(Build.MODEL.toLowerCase().equals("tx6") || Build.MODEL.toLowerCase().equals("hidptandroid")){
            if(htmlVideoView != null) {
                return htmlVideoView.getScreenshot();
            }
        }else {
            if(videoView != null) {
                return videoView.getScreenshot();
            }
        }

        return null;
    }
}
