/*
 * Finds pairs of guard patterns in a binarized image and returns their corner points. detect takes
 * the image's black matrix and calls findPatternRows, which calls findPatternPoints once per
 * search position. findPatternPoints uses findEdgePoints to locate the start pattern and then the
 * stop pattern to its right. findEdgePoints scans rows with findRunRange, which compares measured
 * run widths against the pattern through patternVariance. If the upright image gives no match, the
 * whole search is repeated on a copy rotated by 180 degrees. Every method is static, and no state
 * is kept between calls.
 */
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
    /**
     * Relative widths of alternating bars and spaces, starting with a bar, since every scan passes
     * whiteFirst as false. The stop pattern spans 18 modules and the start pattern spans 17.
     */
    private static final int[] STOP_PATTERN = new int[]{7, 1, 1, 3, 1, 1, 1, 2, 1};
    /**
     * These index tables map findEdgePoints' order (top-left, top-right, bottom-left,
     * bottom-right) into the eight-slot array. The start pattern fills slots 0, 4, 1, 5 and the
     * stop pattern fills slots 6, 2, 7, 3, so slots 0 and 3 are the outer corners of a match.
     */
    private static final int[] STOP_PATTERN_INDEXES = new int[]{6, 2, 7, 3};
    private static final int[] START_PATTERN = new int[]{8, 1, 1, 1, 1, 1, 1, 3};
    private static final int[] START_PATTERN_INDEXES = new int[]{0, 4, 1, 5};

    /**
     * Copies src[i] to dest[indexes[i]]. src must hold at least indexes.length entries, and null
     * entries are copied as null.
     */
    private static void placePoints(ResultPoint[] dest, ResultPoint[] src, int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            dest[indexes[i]] = src[i];
        }
    }

    /**
     * Collects match arrays from the top of the matrix downward. With append false, it returns
     * after the first match; otherwise it keeps going until a search finds nothing while no match
     * is pending.
     */
    private static List<ResultPoint[]> findPatternRows(boolean append, BitMatrix bits) {
        List<ResultPoint[]> patternMatches = new ArrayList<>();
        int startRow = 0;
        int startColumn = 0;
        // Set when a match has been found since the last jump downward, so a failed search means
        // "move below the matches" and not "stop".
        boolean foundGuard = false;
        while (startRow < bits.getHeight()) {
            ResultPoint[] rowPatterns = findPatternPoints(bits, startRow, startColumn);
            // findEdgePoints sets or clears all four corners of a pattern together, so slot 0
            // tells whether the start was found and slot 3 whether the stop was found.
            if (rowPatterns[0] != null || rowPatterns[3] != null) {
                foundGuard = true;
                patternMatches.add(rowPatterns);
                if (!append) {
                    break;
                }
                // The next search resumes at the top-right corner of the stop pattern, or of the
                // start pattern when no stop was found. One of the two is always set here because
                // slot 0 or slot 3 is.
                if (rowPatterns[2] != null) {
                    startColumn = (int) rowPatterns[2].getX();
                    startRow = (int) rowPatterns[2].getY();
                } else {
                    startColumn = (int) rowPatterns[4].getX();
                    startRow = (int) rowPatterns[4].getY();
                }
            } else if (foundGuard) {
                // Jumps to the lowest bottom edge of any match found so far, whether start (slot
                // 1) or stop (slot 3), so the next search cannot find those same patterns again.
                for (ResultPoint[] patternPoints : patternMatches) {
                    if (patternPoints[1] != null) {
                        startRow = (int) Math.max(startRow, patternPoints[1].getY());
                    }
                    if (patternPoints[3] != null) {
                        startRow = Math.max(startRow, (int) patternPoints[3].getY());
                    }
                }
                // Five rows of margin below the found patterns. The column resets so that the next
                // block is searched across the full width.
                startRow += 5;
                startColumn = 0;
                foundGuard = false;
            } else {
                // No match in a fresh block ends the scan, so the search stops at the first
                // vertical gap with no pattern.
                break;
            }
        }
        return patternMatches;
    }

    /**
     * If no match is found, the returned result holds the rotated matrix, and all its points are
     * in that rotated matrix's coordinates. The list may still be empty after both tries.
     */
    public static DetectionResult detect(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean append) throws NotFoundException {
        BitMatrix bitmap = image.getBlackMatrix();
        List<ResultPoint[]> points = findPatternRows(append, bitmap);
        if (points.isEmpty()) {
            // The rotation is done on a clone so that the matrix the bitmap returned is left
            // unchanged.
            bitmap = bitmap.clone();
            bitmap.rotate180();
            points = findPatternRows(append, bitmap);
        }
        return new DetectionResult(bitmap, points);
    }

    /**
     * Returns {start, end} columns of the first run of bars and spaces on this row that fits
     * targetPattern, searching from offset, or null if there is none. scanBuffer must be the same
     * length as the pattern and is overwritten.
     */
    private static int[] findRunRange(BitMatrix matrix, int offset, int row, int width, boolean whiteFirst, int[] targetPattern, int[] scanBuffer) {
        Arrays.fill(scanBuffer, 0, scanBuffer.length, 0);
        int i = 0;
        // Steps left by up to 3 pixels while the pixel is black, so that a bar already begun just
        // left of offset is measured from its real edge.
        while (matrix.get(offset, row) && offset > 0 && i < 3) {
            i++;
            offset--;
        }
        int patternLength = targetPattern.length;
        boolean isWhite = whiteFirst;
        int counterPosition = 0;
        int patternStart = offset;
        int x = offset;
        for (; x < width; x++) {
            // True while the pixel's colour matches the run being counted (black when isWhite is
            // false), so the current counter grows.
            if (matrix.get(x, row) ^ isWhite) {
                scanBuffer[counterPosition] = scanBuffer[counterPosition] + 1;
            } else {
                if (counterPosition == patternLength - 1) {
                    // The pattern's run count is complete. The match is accepted when no single
                    // run is off by more than 0.8 module and the average error is below 0.42 of a
                    // module.
                    if (patternVariance(scanBuffer, targetPattern, 0.8f) < 0.42f) {
                        return new int[]{patternStart, x};
                    }
                    // On a miss, the window slides by one bar-space pair: the start moves past the
                    // first two runs, and the remaining counters shift down by two so that the
                    // next colour change extends the window again.
                    patternStart += scanBuffer[0] + scanBuffer[1];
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
        // The row can end while the last run is still being counted, so that window is tested too,
        // ending at the last column.
        if (counterPosition == patternLength - 1 && patternVariance(scanBuffer, targetPattern, 0.8f) < 0.42f) {
            return new int[]{patternStart, x - 1};
        }
        return null;
    }

    /**
     * Returns the top-left, top-right, bottom-left and bottom-right corners of one tall column of
     * pattern rows, or four nulls. Rows are probed every 5 from startRow; the top is refined
     * upward and the bottom traced downward.
     */
    private static ResultPoint[] findEdgePoints(BitMatrix matrix, int height, int width, int startRow, int startColumn, int[] pattern) {
        ResultPoint[] resultPoints = new ResultPoint[4];
        int[] scanBuffer = new int[pattern.length];
        int row = startRow;
        boolean found = false;
        while (true) {
            if (row >= height) {
                break;
            }
            // A miss skips 5 rows, so a pattern fewer than 5 rows tall can fall between probes.
            int[] loc = findRunRange(matrix, startColumn, row, width, false, pattern, scanBuffer);
            if (loc != null) {
                // move up while the pattern is still found on the row above
                while (row > 0) {
                    int[] newLoc = findRunRange(matrix, startColumn, row - 1, width, false, pattern, scanBuffer);
                    if (newLoc == null) {
                        break;
                    }
                    loc = newLoc;
                    row--;
                }
                resultPoints[0] = new ResultPoint(loc[0], row);
                resultPoints[1] = new ResultPoint(loc[1], row);
                found = true;
                break;
            } else {
                // When this skip moves past the bottom of the matrix, found stays false.
                row += 5;
            }
        }
        // If nothing was found, row is at least height here, so lastRow - row is 1 and the height
        // check below keeps all corners null.
        int lastRow = row + 1;
        if (found) {
            int[] stopRange = new int[]{(int) resultPoints[0].getX(), (int) resultPoints[1].getX()};
            int skippedRows = 0;
            for (; lastRow < height; lastRow++) {
                int[] range = findRunRange(matrix, stopRange[0], lastRow, width, false, pattern, scanBuffer);
                // A row extends the pattern only if both ends lie within 4 pixels of the previous
                // good row. Up to 26 consecutive bad rows are tolerated, and the 27th ends the
                // trace.
                if (range == null || Math.abs(stopRange[0] - range[0]) >= 5 || Math.abs(stopRange[1] - range[1]) >= 5) {
                    if (skippedRows > 25) {
                        break;
                    }
                    skippedRows++;
                } else {
                    stopRange = range;
                    skippedRows = 0;
                }
            }
            // Steps back over the trailing bad rows to the last good one. For example, if row 100
            // is good and rows 101 to 127 are bad, the loop ends at 127 with 26 skipped, and 127 -
            // 27 gives 100.
            lastRow -= skippedRows + 1;
            resultPoints[2] = new ResultPoint(stopRange[0], lastRow);
            resultPoints[3] = new ResultPoint(stopRange[1], lastRow);
        }
        // Matches spanning fewer than 10 rows from top to bottom are discarded as noise.
        if (lastRow - row < 10) {
            for (int i = 0; i < 4; i++) {
                resultPoints[i] = null;
            }
        }
        return resultPoints;
    }

    /**
     * The stop pattern is only searched for to the right of and below the start pattern's
     * top-right corner when a start exists. Otherwise it is searched from the caller's position.
     */
    private static ResultPoint[] findPatternPoints(BitMatrix matrix, int startRow, int startColumn) {
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        ResultPoint[] resultPoints = new ResultPoint[8];
        placePoints(resultPoints, findEdgePoints(matrix, height, width, startRow, startColumn, START_PATTERN), START_PATTERN_INDEXES);
        if (resultPoints[4] != null) {
            startColumn = (int) resultPoints[4].getX();
            startRow = (int) resultPoints[4].getY();
        }
        placePoints(resultPoints, findEdgePoints(matrix, height, width, startRow, startColumn, STOP_PATTERN), STOP_PATTERN_INDEXES);
        return resultPoints;
    }

    /**
     * Returns the average absolute error per pixel between counters and pattern scaled to the same
     * total width, or infinity if any single run is off by more than maxIndividualVariance
     * modules. For start counters {17,2,2,2,2,2,2,5}, total 34 over 17 modules gives 2 pixels a
     * module; the errors are 1,0,0,0,0,0,0,1, so the result is 2/34, about 0.06.
     */
    private static float patternVariance(int[] counters, int[] pattern, float maxIndividualVariance) {
        int i;
        int counter;
        int length = counters.length;
        int totalDigitCounterSum = 0;
        int patternSum = 0;
        for (i = 0; i < length; i++) {
            totalDigitCounterSum += counters[i];
            patternSum += pattern[i];
        }
        // Fewer pixels than modules means a module would be under one pixel wide, which is
        // rejected outright.
        if (totalDigitCounterSum < patternSum) {
            return Float.POSITIVE_INFINITY;
        }
        float unitBarWidth = (float) totalDigitCounterSum / patternSum;
        float scaledMaxVariance = maxIndividualVariance * unitBarWidth;
        float totalVariance = 0.0f;
        int index = 0;
        while (index < length) {
            counter = counters[index];
            float scaledPatternLength = pattern[index] * unitBarWidth;
            if (counter > scaledPatternLength) {
                scaledPatternLength = counter - scaledPatternLength;
            } else {
                scaledPatternLength -= counter;
            }
            if (scaledPatternLength > scaledMaxVariance) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += scaledPatternLength;
            index++;
        }
        return totalVariance / totalDigitCounterSum;
    }
}
