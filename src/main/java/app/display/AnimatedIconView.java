/*
 * Image view that fills its parent, takes an optional hex background colour and plays one of four
 * view animations. Each start method builds or loads a new animation, stores it in the shared
 * field and attaches it with setAnimation, so the last call replaces the earlier one.
 */
package app.display;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import com.jalvavel.app.R;

public class AnimatedIconView extends AppCompatImageView {

    Animation animation;

    public AnimatedIconView(Context context, int theWidth, int theHeight) {
        this(context, null, theWidth, theHeight);
    }

    public AnimatedIconView(Context context, String backgroundColor, int theWidth, int theHeight) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only a six-character string is used, with a '#' in front, so "FF8800" becomes "#FF8800";
        // null or any other length keeps the default background.
        if (backgroundColor != null && backgroundColor.length() == 6) {
            this.setBackgroundColor(Color.parseColor("#" + backgroundColor));
        }
    }

    public void startBlink(){
        this.animation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        this.setAnimation(this.animation);
    }

    public void startClockwiseRotation(){
        this.animation = AnimationUtils.loadAnimation(getContext(), R.anim.clockwise);
        this.animation.setRepeatCount(Animation.INFINITE);
        this.setAnimation(this.animation);
    }

    public void fadeIn(){
        this.animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        this.setAnimation(this.animation);
    }

    public void startSpinning(){
        // Both pivots are half of the view's own size, so it turns about its centre; one linear
        // 360-degree turn every 700 ms is about 514 degrees per second, repeated without end.
        this.animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.animation.setInterpolator(new LinearInterpolator());
        this.animation.setRepeatCount(Animation.INFINITE);
        this.animation.setDuration(700);

        this.setAnimation(this.animation);
    }
}
