package com.jalvavel.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.display.TimelineView;
import app.signage.display.BlockFragment;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Block;
import com.jalvavel.model.CampaignLayout;
import com.jalvavel.model.DownloadObject;
import com.jalvavel.model.Timeline;

import java.io.File;

/**
 * Plays the downloaded campaigns the way USBPlayerActivity plays USB media, with one TimelineView
 * per block and media taken from the download cache.
 */
public class MainActivity extends USBPlayerActivity {

    @Override
    protected File getAudioFile(CampaignLayout layout) {
        // The audio file is the cached copy stored under the local path recorded for its source
        // URL.
        return new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(this, layout.getAudio()));
    }

    @Override
    protected void addBlock(LinearLayout linearLayout, Block block, final BlockFragment.OnTimelineClickListener listener) {
        // Block size and position are screen percentages, converted to pixels.
        TimelineView timelineView = new TimelineView(this, block, percentToWidth(block.getWidth()), percentToHeight(block.getHeight()), percentToWidth(block.getX()), percentToHeight(block.getY()), false);
        timelineView.setOnClickTimelineListener(new TimelineView.TimelineClickListener() {
            @Override
            public void onTimelineClick(Timeline timeline) {
                // Clicks on any timeline go to the single listener shared by all blocks.
                listener.onTimelineSelected(timeline);
            }
        });
        linearLayout.addView(timelineView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Runs at second 0 of every minute.
     */
    @Override
    protected void restartIfCampaignChanged() {
        // This is sent before the parent's check, so it goes out every minute whatever that check
        // does next.
        sendBroadcast(new Intent("ZERO_SEC_BROADCAST_ACTION"));
        super.restartIfCampaignChanged();
    }

    /**
     * While a web page module is on screen, back goes back in its history instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (MyApplication.webViewModuleOnScreen) {
            // Only receivers registered with LocalBroadcastManager in this process see this. The
            // activity stays open.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("back-pressed"));
        } else {
            super.onBackPressed();
        }
    }
}
