/*
 * Shows an "Initializing" progress dialog over the boot waiting layout for 30 seconds, then starts
 * the splash screen and closes itself.
 */
package com.jalvavel.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvavel.app.R;

public class BootWaitingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiy_boot_waiting);

        // Show waiting dialog
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Initializing");
        progress.show();

        // Wait 30 seconds, then open the splash screen
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BootWaitingActivity.this, SplashScreenActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets the splash screen start as its own task root, so
                // finishing this activity does not leave it behind.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // The dialog is dismissed before finish() so it is not left attached to a window
                // that is closing.
                progress.dismiss();
                finish();
            }
        }, 30000);
    }
}
