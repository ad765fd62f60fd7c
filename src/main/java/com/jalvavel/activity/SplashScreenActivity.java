/*
 * Starts the device as a chain of three steps linked by callbacks: deviceIdStep runs only when no
 * id is stored, then verifyStep, then checkStep, each starting the next from its success branch. A
 * failing step shows the error detail and reposts itself on the shared handler after five seconds.
 * The device id passes between steps through a field and is also saved in preferences.
 * Verification results go into MyApplication before the campaign check. Once the check succeeds,
 * the activity opens USBPlayerActivity if a USB folder is set, otherwise MainActivity, and
 * finishes.
 */
package com.jalvavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Business;
import com.jalvavel.model.Core;
import com.jalvavel.model.Player;
import com.jalvavel.model.ServerResponse;

import util.NetworkUtils;

/**
 * The launcher: gets a device id, verifies the device, runs the first campaign check and opens the
 * player. A failed step shows the server's message and is tried again after a short wait.
 */
public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Created on the main thread along with the activity, so the delayed retries it posts run
     * there too.
     */
    private Handler handler = new Handler();
    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * Loaded from preferences in onCreate or set by deviceIdStep; verifyStep sends it when no
     * server hostname is configured.
     */
    private String deviceId;

    private Runnable deviceIdStep = new Runnable() {
        @Override
        public void run() {
            // The spinner is shown only around this request; the later steps never change it.
            toggleLoading(true);
            Core.getNewDeviceID(SplashScreenActivity.this, new Core.OnGetNewDeviceIDResponseListener() {
                @Override
                public void onEvent(String newDeviceId, ServerResponse error) {
                    toggleLoading(false);
                    if (error != null) {
                        retry(error, deviceIdStep);
                        return;
                    }
                    deviceId = newDeviceId;
                    // Saved so that the next launch skips straight to verifyStep.
                    getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE).edit().putString("device_id", deviceId).apply();
                    verifyStep.run();
                }
            });
        }
    };

    private Runnable verifyStep = new Runnable() {
        @Override
        public void run() {
            Core.OnVerifyDeviceIDResponseListener listener = new Core.OnVerifyDeviceIDResponseListener() {
                @Override
                public void onEvent(Business business, Player player, String accessToken, ServerResponse error) {
                    if (error != null) {
                        retry(error, verifyStep);
                        return;
                    }
                    MyApplication.getInstance().setBusiness(business);
                    MyApplication.getInstance().setPlayer(player);
                    MyApplication.getInstance().setAccessToken(accessToken);
                    checkStep.run();
                }
            };
            // With a hostname set in preferences, the device is identified by its eth0 and wlan0
            // MAC addresses, each "" if that interface is missing. Otherwise the stored device id
            // is used.
            if (MyApplication.getInstance().isServerConfigured()) {
                Core.verifyMACAddress(SplashScreenActivity.this, NetworkUtils.getMacAddress("eth0"), NetworkUtils.getMacAddress("wlan0"), listener);
            } else {
                Core.verifyDeviceID(SplashScreenActivity.this, deviceId, listener);
            }
        }
    };

    private Runnable checkStep = new Runnable() {
        @Override
        public void run() {
            MyApplication.getInstance().checkCampaign(SplashScreenActivity.this, new Player.OnBooleanResponseListener() {
                @Override
                public void onEvent(boolean result, ServerResponse error) {
                    if (error != null) {
                        retry(error, checkStep);
                        return;
                    }
                    // The boolean result is ignored: any reply without an error proceeds, and any
                    // non-empty usb_folder preference selects USB playback.
                    boolean usb = !MyApplication.getInstance().getUsbFolder().equals("");
                    startActivity(new Intent(SplashScreenActivity.this, usb ? USBPlayerActivity.class : MainActivity.class));
                    // Finishing means back cannot return to the splash screen.
                    finish();
                }
            });
        }
    };

    /**
     * Shows the error's detail and runs the same step again after 5000 ms; retries continue for as
     * long as errors keep arriving.
     */
    private void retry(ServerResponse error, Runnable step) {
        messageView.setText(error.getDetail());
        handler.postDelayed(step, 5000);
    }

    public void toggleLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(this);
        messageView = new TextView(this);
        messageView.setGravity(Gravity.CENTER);
        layout.addView(progressBar);
        layout.addView(messageView);
        setContentView(layout);

        // An empty stored id means none has been fetched yet, so the id step must run first.
        deviceId = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE).getString("device_id", "");
        if (deviceId.equals("")) {
            deviceIdStep.run();
        } else {
            verifyStep.run();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending retries so that no step reruns after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
