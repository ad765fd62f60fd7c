/*
 * Downloads the main application's APK and installs it, using the same steps as the watchdog
 * updater but a different file name and default URL. The constructor fixes the URL, from the
 * stored hostname plus /app.apk or the application's own default, and the target folder.
 * doInBackground streams the body to that folder and reports a percentage computed from the
 * server's Content-Length. After a successful download, onPostExecute calls installUpdate, which
 * either schedules a splash-screen relaunch and runs an external command on rooted devices, or
 * opens the package installer.
 */
package app.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jalvavel.activity.SplashScreenActivity;
import com.jalvavel.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateTask extends AsyncTask<String, Integer, Boolean> {
    private ProgressDialog progressDialog = null;
    private Context context = null;
    private String downloadDir = ""; //that's where the APK file will be downloaded to
    private URL url = null;

    /**
     * Toasts are shown here, so construction must happen on a Looper thread. A
     * MalformedURLException is caught and leaves url null, which makes doInBackground return
     * false.
     */
    public UpdateTask(Context context) {
        this.context = context;
        downloadDir = this.context.getExternalFilesDir(null).getAbsolutePath();
        try {
            SharedPreferences sharedPreferences = this.context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
            // The preference wins only when it exists and is non-empty; without a scheme in it,
            // the URL cannot be built.
            if (sharedPreferences.contains("server_setting_hostname") && !sharedPreferences.getString("server_setting_hostname","").equals("")) {
                Toast.makeText(this.context, "URL: " + sharedPreferences.getString("server_setting_hostname","") + "/app.apk",Toast.LENGTH_LONG).show();
                url = new URL(sharedPreferences.getString("server_setting_hostname","") + "/app.apk");
            }else{
                Toast.makeText(this.context, "URL: " + MyApplication.getInstance().appUrl,Toast.LENGTH_LONG).show();
                url = new URL(MyApplication.getInstance().appUrl);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Uses the downloadDir it is passed, which onPostExecute supplies from the field, and expects
     * app.apk inside it.
     */
    void installUpdate(String downloadDir){
        Log.i("TAG_DEBUG", "UPDATE NEW VERSION");
        if(MyApplication.isRooted()){
            Log.i("TAG_DEBUG", "IS ROOTED");
            try {
                if(context != null){
                    Intent intent = new Intent(context, SplashScreenActivity.class);
                    // The alarm relaunches the splash screen after the install command replaces
                    // the running app. The flag satisfies the mutability rule for PendingIntents
                    // on newer Android versions.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 15000, pendingIntent);
                    Toast.makeText(context,"Brightpanel is updating and will be restart within 30 seconds",Toast.LENGTH_LONG).show();
                }
                Log.i("TAG_DEBUG", "COMMAND SU INSTALL");
                // The command runs asynchronously, and its exit status is never read. Only a
                // failure to start it reaches the catch block and the installer fallback.
                Runtime.getRuntime().exec(new String[]{"", "", "" + downloadDir + ""});
                Log.i("TAG_DEBUG", "COMMAND SU INSTALL DONE");
            } catch (IOException e) {
                Log.i("TAG_DEBUG", "ERROR IO: " + e.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(downloadDir, "app.apk")), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The ACTION_VIEW intent carries the APK MIME type so that the package installer
                // handles it. FLAG_ACTIVITY_NEW_TASK is needed because context may not be an
                // Activity.
                context.startActivity(intent);
            }
        }else {
            Log.i("TAG_DEBUG", "IS NOT ROOTED, SO INSTALL WITH PK MANAGER");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(downloadDir, "app.apk")), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
        try {
            if(url == null){
                return false;
            }
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            //this is the directory name and the file name that we will save for later installation
            File dir = new File(downloadDir);
            dir.mkdirs();
            File file = new File(dir, "app.apk");
            // Deleting the old file first means a failed download cannot leave a stale app.apk for
            // a later install.
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream output = new FileOutputStream(file); InputStream input = c.getInputStream()) {
                // getContentLength returns -1 when the server sends no length, or when the length
                // does not fit in an int; then no progress is published at all.
                int totalSize = c.getContentLength();
                byte[] buffer = new byte[1024];
                int len = 0;
                int total = 0;
                while ((len = input.read(buffer)) != -1) {
                    total += len;
                    output.write(buffer, 0, len);
                    // Long arithmetic avoids int overflow on big files. For example, 512 of 2048
                    // bytes gives 512 × 100 / 2048 = 25.
                    if (totalSize > 0) publishProgress((int) (total * 100L / totalSize));
                }
            }
            return true;

        } catch (Exception e) {
            Log.i("TAG_DEBUG","Update Error: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result){
        super.onPostExecute(result);
        if(this.context != null && this.progressDialog != null) progressDialog.dismiss();

        /**
         * Installation
         */
        if (result) installUpdate(downloadDir);

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if(this.context != null && this.progressDialog != null) {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(values[0]);
            String message = "Finishing... ";
            if (values[0] > 99) {
                message = "Finishing... ";
                Log.i("TAG_DEBUG", "FINISH DOWNLOADED");
            } else {
                message = "Downloading... " + values[0] + "%";
            }
            Log.i("TAG_DEBUG", "DOWNLOADING: " + message);
            progressDialog.setMessage(message);
        }else{
            String message = "Finishing... ";
            if (values[0] > 99) {
                message = "Finishing... ";
                Log.i("TAG_DEBUG", "FINISH DOWNLOADED");
            } else {
                message = "Downloading... " + values[0] + "%";
            }
            Log.i("TAG_DEBUG", "DOWNLOADING: " + message);
        }
    }
}
