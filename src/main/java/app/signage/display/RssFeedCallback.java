/*
 * Receives the result of one RSS fetch and decides the next step of the refresh loop. It holds
 * every marquee setting, so the retry and refresh Runnables can start another round with the same
 * values. On error it retries after 10 seconds. On success it joins the item titles into one
 * summary; if that matches the fragment's rssSummary it only schedules another fetch a minute
 * later, and otherwise it stores the summary, builds the marquee page and sends it to the UI
 * thread to load.
 */
package app.signage.display;

import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.DownloadObject;

import java.io.File;
import java.util.List;

import rss.RssFeedListener;
import rss.RssItem;

class RssFeedCallback implements RssFeedListener {
    final BlockFragment fragment;
    final WebView webView;
    final String url;
    final String textColor;
    final String speed;
    final String direction;
    final String font;
    final String style;
    final String fontFile;
    final String fontName;
    final String fontStyle;

    RssFeedCallback(BlockFragment fragment, WebView webView, String url,
                    String textColor, String speed, String direction,
                    String font, String style, String fontFile,
                    String fontName, String fontStyle) {
        this.fragment = fragment;
        this.webView = webView;
        this.url = url;
        this.textColor = textColor;
        this.speed = speed;
        this.direction = direction;
        this.font = font;
        this.style = style;
        this.fontFile = fontFile;
        this.fontName = fontName;
        this.fontStyle = fontStyle;
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        Log.i("TAG_DEBUG_RSS", "FEED ERROR");

        new Handler().postDelayed(new ErrorRetryTask(this), 10000);
    }

    @Override
    public void onFeedLoaded(List<RssItem> list) {
        // Stops here once clearViews has detached the WebView, so a fetch that finishes after the
        // timeline changed draws nothing and schedules nothing.
        if (webView.getParent() == null) return;
        Gson gson = new Gson();
        String json = gson.toJson(list);
        Log.i("TAG_DEBUG_JSON", json);

        String summary = "";

        // Titles are HTML-escaped and separated by a spaced bullet, so titles A and B give
        // "A&nbsp;&nbsp;•&nbsp;&nbsp;B". A null title becomes the text "null".
        for (int i=0; i<list.size(); i++) {
            RssItem rssItem = list.get(i);

            if (!summary.equals("")) {
                summary += "&nbsp;&nbsp;•&nbsp;&nbsp;";
            }
            summary += TextUtils.htmlEncode(String.valueOf(rssItem.getTitle()));
        }

        Log.i("TAG_DEBUG_RSSFEED", "SUMMARY: " + summary);

        if (fragment.rssSummary.equals(summary)) {
            Log.i("TAG_DEBUG_RSSFEED", "SAME OLD");
            // Both follow-ups go through runOnUiThread, so the Handlers they create are bound to
            // the main looper.
            fragment.getActivity().runOnUiThread(new RefreshScheduler(this));
        } else {
            Log.i("TAG_DEBUG_RSSFEED", "NEW NEWS");
            fragment.rssSummary = summary;

            String fontPath;

            // The four listed fonts always use their Regular asset file. A UUID-shaped font with a
            // file URL uses its local path in the download directory. Every other case uses an
            // asset path such as fonts/Name-Bold.ttf.
            if (fontName.toLowerCase().equals("chonburi") || fontName.toLowerCase().equals("pattaya") || fontName.toLowerCase().equals("itim") || fontName.toLowerCase().equals("sriracha")) {
                fontPath = "fonts/" + fontName + "-" + "Regular" + ".ttf";
            } else {
                if (font.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
                    if (!TextUtils.isEmpty(fontFile)) {
                        fontPath = MyApplication.getInstance().getDownloadDirectory() + File.separator + DownloadObject.getLocalPathBySourceURL(fragment.getActivity(), fontFile);
                    } else {
                        fontPath = "fonts/" + fontName + "-" + fontStyle + ".ttf";
                    }
                } else {
                    fontPath = "fonts/" + fontName + "-" + fontStyle + ".ttf";
                }
            }

            DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
            String html = "<html><head><style type='text/css'>@font-face { font-family: 'CustomFont'; src: url('" + fontPath + "'); } body { font-family: CustomFont; }</style></head><body style='padding: 0px; margin: 0px;'><marquee style='height: 100%; " + " font-size: 55vh; color: " + textColor + "; line-height: " + ((int) (fragment.height / metrics.density)) + "px;' behavior='scroll' direction='" + direction + "' scrollamount='" + speed + "'>" + fragment.rssSummary + "</marquee></body></html>";

            fragment.getActivity().runOnUiThread(new PageLoader(this, html));
        }
    }
}
