/*
 * Single-line text view that scrolls its text as a marquee, in a font file loaded from the app
 * assets. The shorter constructors supply no background, empty text and the athiti/regular font,
 * and all of them end in the full constructor. That constructor first sets a text size from a
 * dimension picked by the next campaign's orientation. A one-shot layout listener then replaces it
 * with a size taken from the measured height.
 */
package app.display;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Campaign;

public class FontMarqueeTextView extends AppCompatTextView {

    public FontMarqueeTextView(Context context, int theWidth, int theHeight) {
        this(context,null,theWidth,theHeight,"");
    }

    public FontMarqueeTextView(Context context, String textColor, int theWidth, int theHeight, String text) {
        this(context, textColor, null, theWidth, theHeight, text);
    }

    public FontMarqueeTextView(Context context, String textColor, String backgroundColor, int theWidth, int theHeight, String text) {
        this(context, textColor, backgroundColor, theWidth, theHeight, text, "athiti", "regular");
    }

    public FontMarqueeTextView(final Context context, final String textColor, final String backgroundColor, final int theWidth, final int theHeight, final String text, String fontName, String fontStyle) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A colour is used only when it has exactly six characters, with a '#' added in front;
        // null or other lengths are ignored, and six non-hex characters make parseColor throw.
        if (backgroundColor != null && backgroundColor.length() == 6) {
            this.setBackgroundColor(Color.parseColor("#" + backgroundColor));
        }
        if (textColor != null && textColor.length() == 6) {
            this.setTextColor(Color.parseColor("#" + textColor));
        }
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setLines(1);
        this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee loop forever once it scrolls.
        this.setMarqueeRepeatLimit(-1);
        this.setHorizontallyScrolling(true);
        this.setFreezesText(true);
        this.setText(text);
        if (MyApplication.getInstance().getNextCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.component_text_size));
        } else {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.component_text_size_land));
        }
        applyFont(fontName, fontStyle);
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the height-based size
                        // is applied only once, e.g. a 110 px height gives 50 px text;
                        // removeOnGlobalLayoutListener exists from Jelly Bean on, and older
                        // releases use the deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // size the text to the laid-out height
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() / 2.2F);
                    }
                });
    }

    public void applyFont(String fontName, String fontStyle){
        // Upper-cases only the first letter of name and style, so "athiti" and "regular" load
        // "fonts/Athiti-Regular.ttf"; an empty name or style makes substring throw.
        fontName = fontName.substring(0, 1).toUpperCase() + fontName.substring(1);
        fontStyle = fontStyle.substring(0, 1).toUpperCase() + fontStyle.substring(1);
        // These four families are looked up only in their Regular file, whatever style was asked
        // for.
        if(fontName.toLowerCase().equals("chonburi") || fontName.toLowerCase().equals("pattaya") ||
                fontName.toLowerCase().equals("itim") || fontName.toLowerCase().equals("sriracha")) {
            fontStyle = "Regular";
        }

        Log.i("TAG_DEBUG_FONT", "FONT NAME: "+fontName+", STYLE: "+fontStyle);
        this.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName + "-"+fontStyle+".ttf"));
        this.setLineSpacing(0, 1.4f);
    }
}
