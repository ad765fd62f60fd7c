/*
 * Two receivers log and call onAppUpdated: the outer one on any broadcast it receives, the legacy
 * one only when the intent's data names this app's own package.
 */
package com.jalvavel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {
    /**
     * Called when the app has been updated.
     */
    public static void onAppUpdated(Context context) {
        Log.d("LOG", "Current app updated");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TAG_DEBUG", "ON RECEIVE UPDATE RECEIVER");
        onAppUpdated(context);
    }

    public static class LegacyUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            Log.i("TAG_DEBUG", "ON RECEIVE UPDATE RECEIVER");
            if(intent != null && intent.getData() != null)
            {
                // For data such as package:com.example.app the scheme-specific part is
                // com.example.app, the package name alone.
                if(context.getPackageName().equals(intent.getData().getSchemeSpecificPart()))
                {
                    onAppUpdated(context);
                }
            }
        }
    }
}
