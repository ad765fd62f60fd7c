/*
 * Plays the application's current campaign full-screen from media in the USB folder. onPostResume
 * measures the screen, requests an orientation and renders the first layout. Each layout becomes
 * absolutely positioned containers filled by BlockFragments, plus optional looping-free audio.
 * Multi-layout campaigns cycle on layoutHandler using each layout's duration. From onResume, a
 * second-aligned check and then a one-minute refresh compare getNextCampaign with the campaign
 * captured in onCreate and relaunch the activity when the id changes. Tapping a timeline in a
 * block relaunches with a linked campaign, and onPause cancels all three runnables.
 */
package com.jalvavel.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.signage.display.BlockFragment;
import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Block;
import com.jalvavel.model.Campaign;
import com.jalvavel.model.CampaignLayout;
import com.jalvavel.model.RepeatingCampaign;
import com.jalvavel.model.ScheduleCampaign;
import com.jalvavel.model.Timeline;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class USBPlayerActivity extends AppCompatActivity {
    /**
     * All three handlers are created with the activity on the main thread, so every runnable
     * posted here runs on the UI thread.
     */
    Handler layoutHandler = new Handler();
    Handler secondHandler = new Handler();
    Handler campaignHandler = new Handler();
    private RelativeLayout rootLayout;
    private MediaPlayer audioPlayer;
    private Campaign currentCampaign;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set by the system UI visibility listener from onResume and read by the root view's click
     * listener.
     */
    private boolean navigationVisible = false;
    /**
     * Advances and wraps the layout index. With 3 layouts, index 2 goes back to 0 and index 0 goes
     * to 1, then the new layout is shown.
     */
    private Runnable nextLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Check if this is last layout, reset to first layout again and again
            if (currentLayoutIndex + 1 >= MyApplication.getInstance().getCurrentCampaign().getLayouts().size()) {
                currentLayoutIndex = 0;
            } else {
                currentLayoutIndex++;
            }

            showCurrentLayout();
        }
    };
    /**
     * Polls once a second until the clock reads second 0, runs a campaign check, then hands over
     * to campaignRefreshRunnable every 60 s. Once at :00 it does not repost itself.
     */
    private Runnable secondCheckRunnable = new Runnable() {
        @Override
        public void run() {
            secondHandler.removeCallbacks(secondCheckRunnable);
            Calendar calendar = Calendar.getInstance();
            int second = calendar.get(Calendar.SECOND);
            Log.i("TAG_DEBUG_RUNNABLE", "FINDING SECOND 0 BUT FOUND " + second);
            if (second == 0) {
                restartIfCampaignChanged();
                campaignHandler.postDelayed(campaignRefreshRunnable, 60000);
            } else {
                secondHandler.postDelayed(secondCheckRunnable, 1000);
            }
        }
    };
    private Runnable campaignRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("TAG_DEBUG_RUNNABLE", "DISPLAY CAMPAIGNs");

            // Removing itself before reposting keeps a single minute refresh queued.
            campaignHandler.removeCallbacks(campaignRefreshRunnable);
            restartIfCampaignChanged();
            campaignHandler.postDelayed(campaignRefreshRunnable, 60000);
        }
    };
    /**
     * Stays -1 until setupOrientation, which sets it to 0 on every onPostResume. Playback
     * therefore always restarts at the first layout, even after a restored index.
     */
    private int currentLayoutIndex = -1;
    private List<Fragment> blockFragments;
    /**
     * Gates fragment add and remove transactions in addBlock and clearLayout.
     */
    private boolean isActive = true;
    private BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("resultCode", 0);

        }
    };

    private void showCurrentLayout() {
        // Reads the layout before posting, so the UI runnable renders the layout at the index of
        // this call.
        CampaignLayout currentLayout = MyApplication.getInstance().getCurrentCampaign().getLayouts().get(currentLayoutIndex);
        // The handlers run on the main thread, so runOnUiThread executes the render at once,
        // before the next layout is scheduled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderLayout(currentLayout);
            }
        });

        // If this is multi layout, schedule to show next layout
        if (MyApplication.getInstance().getCurrentCampaign().getLayouts().size() > 1) {
            // Check if duration is valid
            if (currentLayout.getDuration() > 0) {
                if (layoutHandler == null) {
                    layoutHandler = new Handler();
                }
                layoutHandler.postDelayed(nextLayoutRunnable, currentLayout.getDuration() * 1000);
            }
        }
    }

    /**
     * Compares ids only. On a change it clears the application's current campaign, so the
     * relaunched instance adopts getNextCampaign in onCreate. CLEAR_TOP with finish() means the
     * replacement is left running instead of this instance.
     */
    protected void restartIfCampaignChanged() {
        Campaign newActiveCampaign = getActiveCampaign();
        if (newActiveCampaign.getId() != currentCampaign.getId()) {
            Log.i("TAG_DEBUG_BUGGY", "CURRENT ID NOT EQUAL TO NEW CAMPAIGN");
            currentCampaign = newActiveCampaign;
            MyApplication.getInstance().setCurrentCampaign(null);
            Intent intent = new Intent(this, getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Tears down the shown layout before the next one is built: audio is stopped and reset, and
     * each fragment is cleared and removed.
     */
    private void clearLayout() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.reset();
        }

        if (blockFragments != null && blockFragments.size() > 0) {
            for (int i = 0; i < blockFragments.size(); i++) {
                // While inactive, fragments are neither cleared nor removed, but all views are
                // still dropped from rootLayout below.
                if (!this.isActive) {
                    continue;
                }

                ((BlockFragment) blockFragments.get(i)).clearViews();

                // commitAllowingStateLoss lets the removal go through even after
                // onSaveInstanceState, where commit() would throw IllegalStateException.
                getFragmentManager().beginTransaction().remove(blockFragments.get(i)).commitAllowingStateLoss();
            }
        }

        rootLayout.removeAllViews();
    }

    /**
     * Depth-first search of parent and its link-campaign tree for the uuid from
     * timeline.getLinkCampaign(). On a match it sets that campaign as current, relaunches this
     * activity and returns true; otherwise it returns false. Example: A links B and B links C, and
     * the timeline names C. A does not match, B does not match, so the search recurses into B and
     * finds C.
     */
    private boolean openLinkedCampaign(Campaign parent, Timeline timeline) {
        Intent intent;
        if (!parent.getUuid().equals(timeline.getLinkCampaign())) {
            if (parent.getLinkCampaigns() != null && parent.getLinkCampaigns().size() > 0) {
                for (int i = 0; i < parent.getLinkCampaigns().size(); i++) {
                    Campaign linkedCampaign = parent.getLinkCampaigns().get(i);
                    if (linkedCampaign.getUuid().equals(timeline.getLinkCampaign())) {
                        MyApplication.getInstance().setCurrentCampaign(linkedCampaign);
                        intent = new Intent(USBPlayerActivity.this, getClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                        return true;
                    } else {
                        if (openLinkedCampaign(linkedCampaign, timeline)) {
                            return true;
                        }
                        continue;
                    }
                }
            }
        } else {
            // The parent itself matches, so it becomes the current campaign without searching its
            // links.
            MyApplication.getInstance().setCurrentCampaign(parent);
            intent = new Intent(USBPlayerActivity.this, getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the screen for one layout: clears the old one, starts its audio, adds a container
     * and fragment per block, and rotates the root for landscape-mounted portrait playback.
     */
    private void renderLayout(CampaignLayout layout) {
        clearLayout();

        if (layout.getAudio() != null) {
            // Check if audio player in use, just kill it
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
            }
            try {
                // The layout's audio file (from the USB folder here, from the download cache in
                // MainActivity). A missing file silently plays nothing.
                File file = getAudioFile(layout);
                if (file.exists()) {
                    audioPlayer = new MediaPlayer();
                    audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    audioPlayer.setDataSource(getApplicationContext(), Uri.fromFile(file));
                    // prepare() is synchronous, so playback starts on the UI thread once the file
                    // is opened. An IOException is only logged, and the layout still renders
                    // without audio.
                    audioPlayer.prepare();
                    audioPlayer.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A fresh list for this layout; clearLayout above worked on the previous one.
        blockFragments = new ArrayList<>();
        for (int j = 0; j < layout.getBlocks().size(); j++) {
            final Block block = layout.getBlocks().get(j);
            LinearLayout linearLayout = new LinearLayout(this);
            // Percent positions and sizes become pixels. On a 1920×1080 landscape screen, x = 25
            // gives 480 px and height = 50 gives 540 px.
            linearLayout.setX(percentToWidth(block.getX()));
            linearLayout.setY(percentToHeight(block.getY()));
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(percentToWidth(block.getWidth()), percentToHeight(block.getHeight())));
            // The block id doubles as the container view id, which addBlock uses as the fragment
            // container.
            linearLayout.setId(block.getId());

            rootLayout.addView(linearLayout);
            addBlock(linearLayout, block, new BlockFragment.OnTimelineClickListener() {
                @Override
                public void onTimelineSelected(final Timeline timeline) {
                    // Look for the linked campaign in the current campaign first
                    if (!openLinkedCampaign(currentCampaign, timeline)) {
                        // Otherwise search the schedule and repeating campaigns
                        List<ScheduleCampaign> scheduleCampaigns = MyApplication.getInstance().getScheduleCampaigns();
                        if (scheduleCampaigns != null) {
                            // If no campaign matched, the listener ends without changing anything.
                            for (int i = 0; i < MyApplication.getInstance().getScheduleCampaigns().size(); i++) {
                                Campaign parentCampaign = MyApplication.getInstance().getScheduleCampaigns().get(i).getCampaign();
                                if (openLinkedCampaign(parentCampaign, timeline)) {
                                    return;
                                }
                            }
                        }

                        if (MyApplication.getInstance().getRepeatingCampaigns() != null) {
                            for (int i = 0; i < MyApplication.getInstance().getRepeatingCampaigns().size(); i++) {
                                Campaign parentCampaign = MyApplication.getInstance().getRepeatingCampaigns().get(i).getCampaign();
                                if (openLinkedCampaign(parentCampaign, timeline)) {
                                    return;
                                }
                            }
                        }
                    }
                }
            });
        }

        // Reverse display
        if (MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT
                && MyApplication.getInstance().getPlayer() != null && MyApplication.getInstance().getPlayer().getRegularPortrait() == 0) {
            int currentWidth = screenWidth;
            int currentHeight = screenHeight;

            rootLayout.setRotation(MyApplication.getInstance().getPlayer().getPortraitRotationAngle());
            rootLayout.setTranslationX((currentWidth - currentHeight) / 2);
            rootLayout.setTranslationY((currentHeight - currentWidth) / 2);
            ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
            params.height = currentWidth;
            params.width = currentHeight;
            rootLayout.requestLayout();
        }
    }

    protected File getAudioFile(CampaignLayout layout) {
        // Plain path concatenation of the USB folder and the layout's audio name, with no check
        // that the file exists; renderLayout checks that.
        return new File(MyApplication.getInstance().getUsbFolder() + File.separator + layout.getAudio());
    }

    /**
     * Fills a block's container with a BlockFragment that reads media from the USB folder.
     */
    protected void addBlock(LinearLayout linearLayout, Block block, BlockFragment.OnTimelineClickListener listener) {
        // The fragment gets its pixel size and offset from the same percent conversions as its
        // container.
        BlockFragment blockFragment = BlockFragment.newInstance(block, percentToWidth(block.getWidth()), percentToHeight(block.getHeight()), percentToWidth(block.getX()), percentToHeight(block.getY()), true);
        blockFragment.setListener(listener);
        // Recorded even while inactive, so clearLayout can find it later. It is only attached
        // while active, tagged with the block id.
        blockFragments.add(blockFragment);
        if (this.isActive) {
            getFragmentManager().beginTransaction().add(linearLayout.getId(), blockFragment, String.valueOf(block.getId())).commitAllowingStateLoss();
        }
    }

    /**
     * 0 stays 0, and 100 or more clamps to the full dimension. Other values are truncated: 33.3 of
     * 1080 gives 359 (from 359.64). Portrait campaigns scale by screenWidth because the screen
     * fields hold swapped sides or the root is rotated.
     */
    protected int percentToHeight(float percent) {
        // Check if it is 0
        if (percent == 0) {
            return 0;
        }

        if (MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE) {
            if (percent >= 100) {
                return screenHeight;
            }

            return (int) (percent * screenHeight / 100f);
        } else {
            if (percent >= 100) {
                return screenWidth;
            }

            return (int) (percent * screenWidth / 100f);
        }
    }

    /**
     * Mirror of percentToHeight. In landscape, 12.5 of 1920 gives 240. Portrait campaigns scale by
     * screenHeight.
     */
    protected int percentToWidth(float percent) {
        // Check if it is 0
        if (percent == 0) {
            return 0;
        }

        if (MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE) {
            if (percent >= 100) {
                return screenWidth;
            }

            return (int) (percent * screenWidth / 100f);
        } else {
            if (percent >= 100) {
                return screenHeight;
            }

            return (int) (percent * screenHeight / 100f);
        }
    }

    private Campaign getActiveCampaign() {
        return MyApplication.getInstance().getNextCampaign();
    }

    /**
     * Measures the screen, requests the orientation and starts the layout cycle from layout 0. It
     * is called from every onPostResume.
     */
    private void setupOrientation() {
        Resources resources = getResources();
        // Looks up the platform's navigation bar height by name. An id of 0 means none is defined,
        // and the offset stays 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int bottomOffset = 0;
        if (resourceId > 0) {
            bottomOffset = resources.getDimensionPixelSize(resourceId);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Requests portrait only for a non-landscape campaign when there is no player or its
        // regularPortrait is non-zero. A portrait campaign with regularPortrait 0 takes the
        // landscape branch and is rotated in renderLayout.
        if (MyApplication.getInstance().getCurrentCampaign().getOrientation() != Campaign.ORIENTATION_LANDSCAPE
                && (MyApplication.getInstance().getPlayer() == null || MyApplication.getInstance().getPlayer().getRegularPortrait() != 0)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Display display = getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point screenSize = new Point();
                display.getRealSize(screenSize);
                // Fills the fields swapped from the real display size: screenWidth from its y and
                // screenHeight from its x. This matches the portrait branches of the percent
                // conversions.
                screenWidth = screenSize.y;
                screenHeight = screenSize.x;
            } else {
                // Before API 17, DisplayMetrics leaves out the navigation bar, so its height is
                // added back on the side where the bar sits.
                screenHeight = metrics.heightPixels + bottomOffset;
                screenWidth = metrics.widthPixels;
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Display display = getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                screenWidth = metrics.widthPixels + bottomOffset;
                screenHeight = metrics.heightPixels;
            } else {
                Point screenSize = new Point();
                display.getRealSize(screenSize);
                screenWidth = screenSize.x;
                screenHeight = screenSize.y;
            }
        }

        // Show the campaign
        currentLayoutIndex = 0;
        showCurrentLayout();
    }

    @Override
    public void onBackPressed() {
        // Clearing the current campaign makes the next launch adopt the active campaign in
        // onCreate.
        MyApplication.getInstance().setCurrentCampaign(null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display awake for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootLayout = findViewById(R.id.rootView);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the system bars are showing, a tap hides them again in sticky immersive mode.
                // Otherwise it keeps only the layout flags, which do not hide the bars.
                if (USBPlayerActivity.this.navigationVisible) {
                    USBPlayerActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                } else {
                    USBPlayerActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
        });
        // Captured once per instance as the baseline that restartIfCampaignChanged compares
        // against.
        currentCampaign = getActiveCampaign();

        // No current campaign yet, use the active one
        if (MyApplication.getInstance().getCurrentCampaign() == null) {
            // A campaign that openLinkedCampaign set before relaunching is kept, because it is
            // non-null here. The baseline above still comes from getNextCampaign.
            MyApplication.getInstance().setCurrentCampaign(currentCampaign);
        }

        rootLayout.setBackgroundColor(Color.BLACK);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Audio is released only here; onPause merely pauses it.
        isActive = false;
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    public void onPause() {
        super.onPause();

        if (audioPlayer != null) {
            audioPlayer.pause();
        }

        // The receiver is registered in each onResume, so unregistering here keeps the
        // registrations paired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
        isActive = false;
        if (layoutHandler != null) {
            // All three runnables are cancelled, so neither layout cycling nor campaign checks run
            // while the activity is paused. onResume restarts only the second check.
            layoutHandler.removeCallbacks(nextLayoutRunnable);
        }

        if (secondHandler != null) {
            secondHandler.removeCallbacks(secondCheckRunnable);
        }

        if (campaignHandler != null) {
            campaignHandler.removeCallbacks(campaignRefreshRunnable);
        }
    }

    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs after onResume, which set isActive to false, so fragments added during
        // this rebuild are attached.
        isActive = true;

        Log.i("TAG_DEBUG", "ON POST RESUME");

        // Call config even from resume
        setupOrientation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so it does not change the baseline captured there. It only changes
        // what later getActiveCampaign calls return.
        MyApplication.getInstance().setNextCampaign(savedInstanceState.getParcelable("campaign"));
        currentLayoutIndex = savedInstanceState.getInt("current_layout_index");
    }

    protected void onResume() {
        super.onResume();

        // Start audio player again
        if (audioPlayer != null) {
            // Seeking to the current position and starting again continues the audio paused in
            // onPause from the same point.
            audioPlayer.seekTo(audioPlayer.getCurrentPosition());
            audioPlayer.start();
        }

        IntentFilter localIntentFilter = new IntentFilter("com.jalvavel.service.LoadAdvancedCampaignService");
        LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, localIntentFilter);
        // onPostResume sets this back to true before any layout is rendered.
        isActive = false;
        if (layoutHandler == null) {
            layoutHandler = new Handler();
        }

        // Start second check handler, also after a pause, which removes it and the campaign refresh
        secondHandler.postDelayed(secondCheckRunnable, 1000);

        // Set nav bar visibility
        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A cleared FULLSCREEN bit means the bars are showing, which the root click
                // listener then hides again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    USBPlayerActivity.this.navigationVisible = true;
                } else {
                    USBPlayerActivity.this.navigationVisible = false;
                }
            }
        });

        Log.i("TAG_DEBUG", "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the baseline campaign, not necessarily the linked campaign being shown, together
        // with the layout index.
        outState.putParcelable("campaign", currentCampaign);
        outState.putInt("current_layout_index", currentLayoutIndex);
    }

    protected void onStart() {
        super.onStart();

        // Stays false until onPostResume, so no fragment transactions run between onStart and the
        // end of onResume.
        isActive = false;
    }

    protected void onStop() {
        // Cleared before the superclass stops the activity, so any later clearLayout call skips
        // fragment transactions.
        isActive = false;

        super.onStop();
    }
}
