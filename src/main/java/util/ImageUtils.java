package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {
    /**
     * Decodes the image file at path; null when it cannot be decoded.
     */
    public static Bitmap loadBitmap(String path) {
        // The file is decoded at full size, with no down-sampling.
        return BitmapFactory.decodeFile(path);
    }
}
