/*
 * Shows a toast for any received broadcast and, once boot completes, opens a startup screen chosen
 * by the device's model name.
 */
package com.jalvavel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.jalvavel.activity.BootWaitingActivity;
import com.jalvavel.activity.SplashScreenActivity;

public class BootLoadedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the action check, so every broadcast shows it.
        Toast.makeText(context, "RUN ON BOOTED", Toast.LENGTH_LONG).show();
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Intent i;
            String deviceModel = Build.MODEL;
            // Only these two exact model strings get the waiting screen.
            if(deviceModel.equals("T95UPRO") || deviceModel.equals("ZC-328")){
                i = new Intent(context, BootWaitingActivity.class);
            } else {
                i = new Intent(context, SplashScreenActivity.class);
            }
            // A receiver's context has no activity task, so a new one is required.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
