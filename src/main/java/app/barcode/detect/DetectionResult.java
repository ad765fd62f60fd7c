/*
 * Holds the bit matrix that detection searched, together with one array of eight corner points for
 * each guard-pattern match found in that matrix.
 */
package app.barcode.detect;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import java.util.List;

public final class DetectionResult {
    private final BitMatrix matrix;
    private final List<ResultPoint[]> patterns;

    public DetectionResult(BitMatrix matrix, List<ResultPoint[]> patterns) {
        this.matrix = matrix;
        this.patterns = patterns;
    }

    public BitMatrix getMatrix() {
        return this.matrix;
    }

    public List<ResultPoint[]> getPatterns() {
        return this.patterns;
    }
}
