/*
 * Handles the result of one RSS fetch for a timeline's scrolling feed and keeps the polling going.
 * It stores every loadRssFeed argument, so each follow-up runnable can call loadRssFeed again with
 * the same settings. An error retries after ten seconds. A result whose joined titles match the
 * timeline's feedText waits a minute and fetches again. New text is turned into marquee HTML,
 * loaded one second later and fetched again a minute after that.
 */
package app.display;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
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
    final TimelineView timeline;
    final WebView webView;
    final String feedUrl;
    final String textColor;
    final String scrollAmount;
    final String direction;
    final String rawFontName;
    final String rawFontStyle;
    final String fontFile;
    final String fontName;
    final String fontStyle;

    RssFeedCallback(TimelineView timeline, WebView webView, String feedUrl, String textColor, String scrollAmount, String direction,
                    String rawFontName, String rawFontStyle, String fontFile, String fontName, String fontStyle){
        this.timeline = timeline;
        this.webView = webView;
        this.feedUrl = feedUrl;
        this.textColor = textColor;
        this.scrollAmount = scrollAmount;
        this.direction = direction;
        this.rawFontName = rawFontName;
        this.rawFontStyle = rawFontStyle;
        this.fontFile = fontFile;
        this.fontName = fontName;
        this.fontStyle = fontStyle;
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        Log.i("TAG_DEBUG_RSS", "FEED ERROR");
        new Handler().postDelayed(new ReloadFeedOnErrorRunnable(this), 10000);
    }

    @Override
    public void onFeedLoaded(List<RssItem> items) {
        // A web view without a parent is no longer on screen; returning here posts no follow-up,
        // so the polling stops.
        if (webView.getParent() == null) return;
        Log.i("TAG_DEBUG_JSON", new Gson().toJson(items));
        // Titles are HTML-escaped and joined with a spaced bullet. For example, "A&B" and "C" give
        // "A&amp;B&nbsp;&nbsp;•&nbsp;&nbsp;C".
        String summaryText = "";
        for (int i = 0; i < items.size(); i++) {
            RssItem item = items.get(i);
            if(!summaryText.equals("")){
                summaryText += "&nbsp;&nbsp;•&nbsp;&nbsp;";
            }
            summaryText += TextUtils.htmlEncode(String.valueOf(item.getTitle()));
        }
        Log.i("TAG_DEBUG_RSSFEED", "SUMMARY: "+summaryText);

        // feedText remembers the last rendered text, so an unchanged feed does not reload the page
        // or restart the marquee.
        if(timeline.feedText.equals(summaryText)){
            Log.i("TAG_DEBUG_RSSFEED", "SAME OLD");
            ((Activity)timeline.context).runOnUiThread(new ReloadFeedTask(this));
        }else {
            Log.i("TAG_DEBUG_RSSFEED", "NEW NEWS");
            timeline.feedText = summaryText;

            // The four Regular-only families use their Regular asset. A rawFontName shaped like a
            // lower-case UUID, together with a non-empty fontFile, uses the downloaded file in the
            // download directory. Anything else uses an asset such as "fonts/Athiti-Bold.ttf" for
            // Athiti and Bold.
            String fontFace = "";
            if(fontName.toLowerCase().equals("chonburi")
                    || fontName.toLowerCase().equals("pattaya")
                    || fontName.toLowerCase().equals("itim")
                    || fontName.toLowerCase().equals("sriracha")) {
                fontFace = "fonts/"+fontName+"-Regular.ttf";
            } else if(rawFontName.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}") && !TextUtils.isEmpty(fontFile)) {
                fontFace = MyApplication.getInstance().getDownloadDirectory()+ File.separator + DownloadObject.getLocalPathBySourceURL(timeline.context, fontFile);
            } else {
                fontFace = "fonts/"+fontName+"-"+fontStyle+".ttf";
            }

            String style = "style='padding: 0px; margin: 0px;'";
            // Converts the timeline height from pixels to CSS pixels for the line height, e.g. 120
            // px at density 2.0 gives 60px.
            final float density = timeline.getResources().getDisplayMetrics().density;
            int lineHeight = (int)(timeline.height/density);
            // The marquee font is 55% of the view height, and the text colour, direction and
            // scroll amount go into the HTML as given.
            final String html = "<html><head><style type='text/css'>@font-face { font-family: 'CustomFont'; src: url('"+fontFace+"'); } body { font-family: CustomFont; }</style></head><body "+style+">" +
                    "<marquee style='height: 100%;  font-size: 55vh; color: "+textColor+"; line-height: "+lineHeight+"px;' behavior='scroll' direction='"+direction+"' scrollamount='"+scrollAmount+"'>"+summaryText+"</marquee></body></html>";

            ((Activity)timeline.context).runOnUiThread(new LoadHtmlRunnable(this, html));
        }

    }
}
