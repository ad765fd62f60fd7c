/*
 * Builds one two-row display slot: a title row over a number row, both using one typeface loaded
 * from the app's assets. The constructor parses the colours and creates both rows through addText.
 * When attached, onAttachedToWindow gives the slot an equal share of its parent. onSizeChanged
 * then scales both text sizes to the slot's pixel size. After that, setText and highlight change
 * only the number row.
 */
package app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One slot of the queue display: a title above a called number. Colours are six hex digits; the
 * font is an asset name such as "default" or "athiti", the style "bold", "italic" or "regular".
 */
public class DigitView extends LinearLayout {
    private TextView titleView;
    private TextView numberView;
    /**
     * Kept as parsed ARGB ints so highlight can later swap foreground and background without
     * parsing again.
     */
    private int numberColor;
    private int numberBgColor;

    public DigitView(Context context, String title, String titleColor, String titleBgColor, String numberColor,
                     String numberBgColor, String font, String fontStyle) {
        super(context);
        setOrientation(VERTICAL);
        // Color.parseColor needs the leading '#'; a malformed value makes it throw
        // IllegalArgumentException.
        this.numberColor = Color.parseColor("#" + numberColor);
        this.numberBgColor = Color.parseColor("#" + numberBgColor);

        // Capitalises only the first letter, so "athiti" loads fonts/Athiti-Regular.ttf; an empty
        // font name throws StringIndexOutOfBoundsException here.
        font = font.substring(0, 1).toUpperCase() + font.substring(1);
        // Builds the style as bit flags: "bold italic" gives BOLD | ITALIC, which equals
        // BOLD_ITALIC, and "regular" gives 0, the normal style.
        int style = (fontStyle.contains("bold") ? Typeface.BOLD : 0) | (fontStyle.contains("italic") ? Typeface.ITALIC : 0);
        // Only the Regular file is ever loaded; Typeface.create applies bold or italic on top of
        // it.
        Typeface typeface = Typeface.create(Typeface.createFromAsset(context.getAssets(), "fonts/" + font + "-Regular.ttf"), style);

        titleView = addText(title, Color.parseColor("#" + titleColor), Color.parseColor("#" + titleBgColor), typeface, 1);
        numberView = addText("", this.numberColor, this.numberBgColor, typeface, 3);
    }

    private TextView addText(String text, int color, int bgColor, Typeface typeface, float weight) {
        TextView view = new TextView(getContext());
        // Height 0 plus a weight lets the vertical layout split its height by weight, so title
        // weight 1 and number weight 3 give a quarter and three quarters of the slot.
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, weight));
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setTextColor(color);
        view.setBackgroundColor(bgColor);
        view.setTypeface(typeface);
        addView(view);
        return view;
    }

    /**
     * The slots share the queue display equally.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The weight is computed when this slot is attached: with four children in the parent,
        // each slot gets 0.25.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                1f / ((ViewGroup) getParent()).getChildCount()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Text sizes are in pixels and bounded by both dimensions. For a 400 by 800 px slot, the
        // title gets min(100, 66.7) = 66.7 px and the number gets min(300, 160) = 160 px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(h / 8f, w / 6f));
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(h * 3 / 8f, w / 2.5f));
    }

    public void setText(String text) {
        numberView.setText(text);
    }

    /**
     * Shows the number in inverted colours, setting them again on each call.
     */
    public void highlight() {
        // Only the number row changes; the title keeps its colours.
        numberView.setTextColor(numberBgColor);
        numberView.setBackgroundColor(numberColor);
    }
}
