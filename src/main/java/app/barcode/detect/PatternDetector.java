package app.barcode.detect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class PatternDetector {
    private static final int[] BOTTOM_SCAN_OFFSETS = new int[]{7, 1, 1, 3, 1, 1, 1, 2, 1};
    private static final int[] BOTTOM_SLOT_INDEXES = new int[]{6, 2, 7, 3};
    private static final int[] TOP_SCAN_OFFSETS = new int[]{8, 1, 1, 1, 1, 1, 1, 3};
    private static final int[] TOP_SLOT_INDEXES = new int[]{0, 4, 1, 5};

    private static void placePoints(ResultPoint[] dest, ResultPoint[] src, int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            dest[indexes[i]] = src[i];
        }
    }

    private static List<ResultPoint[]> findPatternRows(boolean append, BitMatrix bits) {
        List<ResultPoint[]> patternMatches = new ArrayList<>();
        int startRow = 0;
        int nextRow = 0;
        boolean foundGuard = false;
        while (startRow < bits.getHeight()) {
            ResultPoint[] rowPatterns = findPatternPoints(bits, startRow, nextRow);
            if (rowPatterns[0] != null || rowPatterns[3] != null) {
                foundGuard = true;
                patternMatches.add(rowPatterns);
                if (!append) {
                    break;
                }
                if (rowPatterns[2] != null) {
                    nextRow = (int) rowPatterns[2].getX();
                    startRow = (int) rowPatterns[2].getY();
                } else {
                    nextRow = (int) rowPatterns[4].getX();
                    startRow = (int) rowPatterns[4].getY();
                }
            } else if (foundGuard) {
                for (ResultPoint[] patternPoints : patternMatches) {
                    if (patternPoints[1] != null) {
                        startRow = (int) Math.max((float) startRow, patternPoints[1].getY());
                    }
                    if (patternPoints[3] != null) {
                        startRow = Math.max(startRow, (int) patternPoints[3].getY());
                    }
                }
                startRow += 5;
                nextRow = 0;
                foundGuard = false;
            } else {
                break;
            }
        }
        return patternMatches;
    }

    public static DetectionResult detect(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean append) throws NotFoundException {
        BitMatrix bitmap = image.getBlackMatrix();
        List<ResultPoint[]> points = findPatternRows(append, bitmap);
        if (points.isEmpty()) {
            bitmap = bitmap.clone();
            bitmap.rotate180();
            points = findPatternRows(append, bitmap);
        }
        return new DetectionResult(bitmap, points);
    }

    private static int[] findRunRange(BitMatrix matrix, int offset, int row, int valid, boolean allowBackscan, int[] targetPattern, int[] scanBuffer) {
        Arrays.fill(scanBuffer, 0, scanBuffer.length, 0);
        int i = 0;
        while (matrix.get(offset, row) && offset > 0 && i < 3) {
            i++;
            offset--;
        }
        int patternLength = targetPattern.length;
        boolean isWhite = allowBackscan;
        int counterPosition = 0;
        int offset2 = offset;
        int x = offset;
        for (; x < valid; x++) {
            if (matrix.get(x, row) ^ isWhite) {
                scanBuffer[counterPosition] = scanBuffer[counterPosition] + 1;
            } else {
                if (counterPosition == patternLength - 1) {
                    if (patternVariance(scanBuffer, targetPattern, 0.8f) < 0.42f) {
                        return new int[]{offset2, x};
                    }
                    offset2 += scanBuffer[0] + scanBuffer[1];
                    System.arraycopy(scanBuffer, 2, scanBuffer, 0, patternLength - 2);
                    scanBuffer[patternLength - 2] = 0;
                    scanBuffer[patternLength - 1] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                scanBuffer[counterPosition] = 1;
                isWhite = !isWhite;
            }
        }
        if (counterPosition == patternLength - 1 && patternVariance(scanBuffer, targetPattern, 0.8f) < 0.42f) {
            return new int[]{offset2, x - 1};
        }
        return null;
    }

    private static ResultPoint[] findEdgePoints(BitMatrix matrix, int startRow, int endRow, int width, int height, int[] patternBuffer) {
        ResultPoint[] resultPoints = new ResultPoint[4];
        int[] scanBuffer = new int[patternBuffer.length];
        int row = width;
        boolean found = false;
        while (true) {
            if (row >= startRow) {
                break;
            }
            int[] loc = findRunRange(matrix, height, row, endRow, false, patternBuffer, scanBuffer);
            if (loc != null) {
                // move up while the pattern is still found on the row above
                while (row > 0) {
                    int[] newLoc = findRunRange(matrix, height, row - 1, endRow, false, patternBuffer, scanBuffer);
                    if (newLoc == null) {
                        break;
                    }
                    loc = newLoc;
                    row--;
                }
                resultPoints[0] = new ResultPoint((float) loc[0], (float) row);
                resultPoints[1] = new ResultPoint((float) loc[1], (float) row);
                found = true;
                break;
            } else {
                row += 5;
            }
        }
        int lastRow = row + 1;
        if (found) {
            int[] stopRange = new int[]{(int) resultPoints[0].getX(), (int) resultPoints[1].getX()};
            int lastRange = 0;
            for (; lastRow < startRow; lastRow++) {
                int[] range = findRunRange(matrix, stopRange[0], lastRow, endRow, false, patternBuffer, scanBuffer);
                if (range == null || Math.abs(stopRange[0] - range[0]) >= 5 || Math.abs(stopRange[1] - range[1]) >= 5) {
                    if (lastRange > 25) {
                        break;
                    }
                    lastRange++;
                } else {
                    stopRange = range;
                    lastRange = 0;
                }
            }
            lastRow -= lastRange + 1;
            resultPoints[2] = new ResultPoint((float) stopRange[0], (float) lastRow);
            resultPoints[3] = new ResultPoint((float) stopRange[1], (float) lastRow);
        }
        if (lastRow - row < 10) {
            for (int i = 0; i < 4; i++) {
                resultPoints[i] = null;
            }
        }
        return resultPoints;
    }

    private static ResultPoint[] findPatternPoints(BitMatrix matrix, int startRow, int width) {
        int endRow = matrix.getHeight();
        int endColumn = matrix.getWidth();
        ResultPoint[] resultPoints = new ResultPoint[8];
        placePoints(resultPoints, findEdgePoints(matrix, endRow, endColumn, startRow, width, TOP_SCAN_OFFSETS), TOP_SLOT_INDEXES);
        if (resultPoints[4] != null) {
            width = (int) resultPoints[4].getX();
            startRow = (int) resultPoints[4].getY();
        }
        placePoints(resultPoints, findEdgePoints(matrix, endRow, endColumn, startRow, width, BOTTOM_SCAN_OFFSETS), BOTTOM_SLOT_INDEXES);
        return resultPoints;
    }

    private static float patternVariance(int[] counters, int[] pattern, float maxIndividualVariance) {
        int i;
        int digitCounterSum;
        int length = counters.length;
        int totalDigitCounterSum = 0;
        int pixelSum = 0;
        for (i = 0; i < length; i++) {
            totalDigitCounterSum += counters[i];
            pixelSum += pattern[i];
        }
        if (totalDigitCounterSum < pixelSum) {
            return Float.POSITIVE_INFINITY;
        }
        float unitBarWidth = ((float) totalDigitCounterSum) / ((float) pixelSum);
        float maxIndividualVariance2 = maxIndividualVariance * unitBarWidth;
        float totalVariance = 0.0f;
        int index = 0;
        while (index < length) {
            digitCounterSum = counters[index];
            float scaledPatternLength = ((float) pattern[index]) * unitBarWidth;
            if (((float) digitCounterSum) > scaledPatternLength) {
                scaledPatternLength = ((float) digitCounterSum) - scaledPatternLength;
            } else {
                scaledPatternLength -= (float) digitCounterSum;
            }
            if (scaledPatternLength > maxIndividualVariance2) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += scaledPatternLength;
            index++;
        }
        return totalVariance / ((float) totalDigitCounterSum);
    }
}
