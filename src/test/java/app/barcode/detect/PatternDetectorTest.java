/*
 * Checks PatternDetector.detect against ZXing-made images. A PDF417 code from PDF417Writer must
 * yield one pattern of eight non-null points whose outer x positions fall within 3 px of the
 * code's edges. A plain filled rectangle must yield none. The image helper converts a BitMatrix
 * into the BinaryBitmap that detect takes.
 */
package app.barcode.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

public class PatternDetectorTest {
    /**
     * Set bits become black pixels and clear bits white, and HybridBinarizer turns them back into
     * a bit image.
     */
    private static BinaryBitmap image(BitMatrix m) {
        int[] px = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) px[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(m.getWidth(), m.getHeight(), px)));
    }

    @Test
    public void findsTheStartAndStopCornersOfAPdf417Barcode() throws Exception {
        BitMatrix code = new PDF417Writer().encode("signage player", BarcodeFormat.PDF_417, 400, 200);
        // Holds left, top, width and height, so box[0] + box[2] is the right edge.
        int[] box = code.getEnclosingRectangle();
        DetectionResult result = PatternDetector.detect(image(code), null, false);
        assertEquals(1, result.getPatterns().size());
        ResultPoint[] p = result.getPatterns().get(0);
        assertEquals(8, p.length);
        for (ResultPoint point : p) assertTrue(point != null);
        // Points 0 and 1 must lie on the left edge and points 2 and 3 on the right, each within 3
        // px.
        assertEquals(box[0], p[0].getX(), 3);
        assertEquals(box[0], p[1].getX(), 3);
        assertEquals(box[0] + box[2], p[2].getX(), 3);
        assertEquals(box[0] + box[2], p[3].getX(), 3);
        // Points 4 and 6 must lie strictly between the left and right edges.
        assertTrue(p[4].getX() > p[0].getX() && p[6].getX() < p[2].getX());
    }

    @Test
    public void findsNothingInAnImageWithoutABarcode() throws Exception {
        BitMatrix blank = new BitMatrix(200, 100);
        // A 60 by 40 dark block at (20, 20) has no PDF417 structure.
        blank.setRegion(20, 20, 60, 40);
        assertTrue(PatternDetector.detect(image(blank), null, true).getPatterns().isEmpty());
    }
}
