/*
 * Full-screen WebView showing either a URL or inline HTML, with JavaScript, DOM storage and
 * multi-window requests enabled. The constructor registers backReceiver for local "back-pressed"
 * broadcasts and sets the application-wide webViewModuleOnScreen flag, and detach reverses both,
 * so each constructed instance needs a matching detach. Requests to open new windows are loaded in
 * this same view instead. Geolocation and other web permission requests are always denied. URL
 * loading waits, retrying every two seconds, until a network connection is available.
 */
package app.display;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvavel.application.MyApplication;

public class ModuleWebView extends WebView {
    public ModuleWebView(final Context context, String bgColor, int width, int height, final String data, boolean isLoadByUrl) {
        super(context);
        // Registered at construction; detach has to unregister it, or the receiver stays
        // registered with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(backReceiver, new IntentFilter("back-pressed"));
        MyApplication.webViewModuleOnScreen = true;
        Log.i("TAG_DEBUG_WEB", "SET IS WEBVIEW MODULE ON SCREEN TRUE [MODULE]");
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (bgColor != null && bgColor.length() == 6) {
            try {
                this.setBackgroundColor(Color.parseColor("#" + bgColor));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Drops cached content and back history so every module instance starts with a fresh
        // state.
        clearCache(true);
        clearHistory();
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                // The hit test extra holds the URL of the element that was tapped; it is loaded in
                // this view, and returning false tells the WebView no new window was made.
                String data = view.getHitTestResult().getExtra();
                Log.i("TAG_DEBUG_WEB", "DATA: " + data);
                loadUrl(data);
                return false;
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Denies the location request, and the final false means the answer is not
                // remembered, so the page may ask again.
                callback.invoke(origin, false, false);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest permissionRequest) {
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            permissionRequest.deny();
                        }
                    }
                });
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load, the first input field gets focus and target attributes are
                // removed from links, so links open in this view rather than asking for a new
                // window.
                view.loadUrl("javascript:document.getElementsByTagName('input')[0].focus();");
                view.loadUrl("javascript:document.querySelectorAll('a').forEach(b=>b.removeAttribute('target'));");
                view.requestFocus();
                super.onPageFinished(view, url);
            }
        });

        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSupportMultipleWindows(true);
        setHorizontalScrollBarEnabled(false);
        getSettings().setGeolocationEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        // With a wide viewport and overview mode, a scale of 1 makes the WebView zoom out until
        // the page's width fits the view.
        setInitialScale(1);
        getSettings().setBuiltInZoomControls(true);

        // With isLoadByUrl false, data is treated as a UTF-8 HTML document rather than a URL.
        if (isLoadByUrl) {
            if (!isNetworkAvailable(getContext()))
                retryLoad(data);
            else
                loadUrl(data);
        } else
            loadData(data, "text/html; charset=utf-8", "utf-8");
    }

    public static boolean isNetworkAvailable(final Context context) {
        // Counts as online only when there is an active network that is both available and
        // connected.
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    private void retryLoad(final String url) {
        // The Handler uses the looper of the thread that created it, and each attempt checks
        // connectivity again and schedules another one two seconds later until a network appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isNetworkAvailable(getContext())) {
                    retryLoad(url);
                } else  {
                    loadUrl(url);
                }
            }
        }, 2000);
    }

    /**
     * Undoes the constructor's receiver registration and on-screen flag; the web content itself is
     * left as it is.
     */
    public void detach() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(backReceiver);
        MyApplication.webViewModuleOnScreen = false;
        Log.i("TAG_DEBUG_WEB", "SET IS WEBVIEW MODULE ON SCREEN FALSE [MODULE]");
    }

    private BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes back one page in this WebView's history if it can; otherwise the broadcast is
            // only logged.
            if (ModuleWebView.this.canGoBack()) {
                Log.i("TAG_DEBUG_WEB", "CAN GO BACK");
                goBack();
            } else
                Log.i("TAG_DEBUG_WEB", "CANNOT GO BACK");
        }
    };

    @Override
    public void clearHistory() {
        Log.i("TAG_DEBUG_WEB", "clearHistory");
        super.clearHistory();
    }

    /**
     * Pauses the WebView, clears history and cache, then loads about:blank so the previous page
     * stops showing.
     */
    public void resetView() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            onPause();
        }

        clearHistory();
        clearCache(true);
        loadUrl("about:blank");
    }
}
