package slider;

import android.content.Context;

/**
 * A slideshow whose automatic cycle steps forward, or back when the direction is "right".
 */
public class SliderLayout extends com.daimajia.slider.library.SliderLayout {
    private boolean reverse;

    public SliderLayout(Context context) {
        super(context);
    }

    public void setDirection(String direction) {
        // The match is case-sensitive. Any other value, including null, keeps forward order.
        reverse = "right".equals(direction);
    }

    /**
     * The library's cycle timer calls this for every step.
     */
    @Override
    public void moveNextPosition(boolean smooth) {
        if (reverse) {
            // Stepping back wraps around the slides the same way stepping forward does.
            super.movePrevPosition(smooth);
        } else {
            super.moveNextPosition(smooth);
        }
    }
}
