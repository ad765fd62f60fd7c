/*
 * Standby screen shown outside the active playback hours, which polls the wall clock from onResume
 * until onPause. Ticks run once per second until the clock reaches second 0, then once a minute.
 * Each minute checkStandbyTime sends the app back to the splash screen if the device year is below
 * the configured year resource or the time falls in the fixed 06:00–22:00 window. In both cases it
 * first clears the application's current campaign. Back opens an exit prompt instead of closing
 * the screen.
 */
package com.jalvavel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StandbyActivity extends AppCompatActivity {
    Handler handler = new Handler();
    /**
     * Aligns checks to whole minutes. Resumed at 10:15:42, it ticks each second until 10:16:00,
     * checks, then waits 60 s. If the delay lands on second 01, it polls per second again until
     * the next :00.
     */
    private Runnable tickRunnable =  new Runnable() {
        @Override
        public void run() {
            Log.i("TAG_DEBUG_STANDBY_ACT", "RUNNABLE FIND ZEO");
            // Removing any pending copy first keeps at most one tick queued on the handler.
            handler.removeCallbacks(tickRunnable);
            Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.SECOND) == 0) {
                checkStandbyTime();
                handler.postDelayed(tickRunnable, 60000);
            } else {
                handler.postDelayed(tickRunnable, 1000);
            }
        }
    };

    private void checkStandbyTime() {
        Calendar calendar = Calendar.getInstance();
        // A device year earlier than R.integer.current_year returns to the splash screen at once,
        // without checking the hours.
        if (calendar.get(Calendar.YEAR) < getResources().getInteger(R.integer.current_year)) {
            MyApplication.getInstance().setCurrentCampaign(null);
            Intent intent = new Intent(StandbyActivity.this, SplashScreenActivity.class);
            // CLEAR_TOP removes any activities above an existing splash screen instance, so
            // standby does not stay on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Get date and time
        final SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Parses today's date joined with an HH:mm time, giving minute precision with zero seconds
        // and milliseconds.
        final SimpleDateFormat activeStartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date currentTime = new Date();

        Log.i("TAG_DEBUG_STANDBY", "DOING HERE");
        // Fixed active hours
        JSONObject activeDuration = new JSONObject();

        // JSONObject.put only throws for a null name or a non-finite number, so these string puts
        // always succeed.
        try {
            activeDuration.put("start", "06:00");
            activeDuration.put("end", "22:00");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If this is active time, back to content display
        if (activeDuration.has("start") && activeDuration.has("end")) {
            Log.i("TAG_DEBUG_PLAYER_CONFIG", "PLAYER ACTIVE DURATION IS: " + activeDuration.optString("start") + " TO " + activeDuration.optString("end"));

            String todayActiveStart = currentDateFormat.format(currentTime) + " " + activeDuration.optString("start");
            String todayActiveEnd = currentDateFormat.format(currentTime) + " " + activeDuration.optString("end");

            Log.i("TAG_DEBUG_PLAYER_CONFIG", "TODAY ACTIVE START: " + todayActiveStart);
            Log.i("TAG_DEBUG_PLAYER_CONFIG", "TODAY ACTIVE START: " + todayActiveStart);

            try {
                Date activeStart = activeStartDateFormat.parse(todayActiveStart);
                Date activeEnd = activeStartDateFormat.parse(todayActiveEnd);

                // Both bounds are inclusive, but checks run at second 0 with some milliseconds
                // past it. So 22:00:00.120 is already after the end, and 21:59 is the last minute
                // that leaves standby. 06:00:00.120 counts as active.
                if (currentTime.getTime() >= activeStart.getTime() && currentTime.getTime() <= activeEnd.getTime()) {
                    // Active time. Go back to the splash screen
                    Log.i("TAG_DEBUG_PLAYER_CONFIG", "ACTIVE ACTIVITY FIRED");

                    MyApplication.getInstance().setCurrentCampaign(null);
                    Intent intent = new Intent(StandbyActivity.this, SplashScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Log.i("TAG_DEBUG_PLAYER_CONFIG", "NOT YET END OF STAND BY");

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Back does not finish the activity. OK stores force_exit in the app's private preferences,
     * clears the current campaign and moves the whole task to the background. Cancel just closes
     * the dialog.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("Exit an application")
                .setMessage("Do you want to exit this application?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("force_exit", true);
                        editor.commit();
                        editor.apply();
                        MyApplication.getInstance().setCurrentCampaign(null);
                        moveTaskToBack(true);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Only inflates the layout, because the clock polling is started in onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_standby);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first tick is one second after each resume. onPause cancels it.
        handler.postDelayed(tickRunnable, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }
}
