/*
 * Video view whose measurement shrinks one side so the measured box keeps the stored video
 * width-to-height ratio.
 */
package app.display;

import android.content.Context;
import android.widget.VideoView;

public class AspectVideoView extends VideoView {
    private int videoWidth;
    private int videoHeight;

    public AspectVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int height = getDefaultSize(this.videoHeight, heightMeasureSpec);
        // Until both video sizes are positive the default sizes stand; cross-multiplying compares
        // the ratios without division, e.g. video 1920x1080 in a 1000x1000 box gives height
        // 1000*1080/1920 = 562.
        if (this.videoWidth > 0 && this.videoHeight > 0) {
            if (this.videoWidth * height > width * this.videoHeight) {
                height = width * this.videoHeight / this.videoWidth;
            } else if (this.videoWidth * height < width * this.videoHeight) {
                width = height * this.videoWidth / this.videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
