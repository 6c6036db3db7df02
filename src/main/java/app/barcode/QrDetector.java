/*
 * Finds a rectangular barcode symbol in a binary image and resamples it into a grid of modules.
 * detect chains the steps: the white-rectangle detector gives four rough corners, and orderCorners
 * puts the side with the fewest colour changes at indexes 1–2. orderAnchors then rotates them so
 * index 1 is the corner between two low-change sides, findAlignment replaces index 3 with a
 * refined fourth corner, and calculateCorners nudges all four before sampling. Every geometric
 * choice rests on countTransitions, which counts colour changes along a pixel line in the shared
 * matrix.
 */
package app.barcode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class QrDetector {
    public final BitMatrix matrix;
    public final WhiteRectangleDetector sampler;

    /**
     * Throws NotFoundException when the WhiteRectangleDetector constructor rejects the image.
     */
    public QrDetector(BitMatrix bitMatrix) throws NotFoundException {
        this.matrix = bitMatrix;
        this.sampler = new WhiteRectangleDetector(bitMatrix);
    }

    /**
     * Pushes a point one pixel away from the centre on each axis, and a coordinate equal to the
     * centre increases. Example: (10, 30) with centre (20, 20) becomes (9, 31).
     */
    public static ResultPoint expandPoint(ResultPoint point, float centerX, float centerY) {
        float x = point.getX();
        float y = point.getY();
        return new ResultPoint(x < centerX ? x - 1.0f : x + 1.0f, y < centerY ? y - 1.0f : y + 1.0f);
    }

    /**
     * Destination cell centres (0.5, 0.5), (width − 0.5, 0.5), (width − 0.5, height − 0.5) and
     * (0.5, height − 0.5) map to pointA, pointD, pointC and pointB. So A becomes the grid's
     * top-left, D top-right, C bottom-right and B bottom-left.
     */
    public static BitMatrix sampleGrid(BitMatrix bitMatrix, ResultPoint pointA, ResultPoint pointB, ResultPoint pointC, ResultPoint pointD, int width, int height) throws NotFoundException {
        return GridSampler.getInstance().sampleGrid(bitMatrix, width, height, 0.5f, 0.5f, ((float) width) - 0.5f, 0.5f, ((float) width) - 0.5f, ((float) height) - 0.5f, 0.5f, ((float) height) - 0.5f, pointA.getX(), pointA.getY(), pointD.getX(), pointD.getY(), pointC.getX(), pointC.getY(), pointB.getX(), pointB.getY());
    }

    /**
     * Moves 'from' toward 'to' by 1/(divisions + 1) of the gap. Callers pass 4 × (transitions +
     * 1), which is about a quarter module if the side holds transitions + 1 modules. Example: (0,
     * 0) toward (100, 0) with divisions 39 gives (2.5, 0).
     */
    public static ResultPoint moduleCenter(ResultPoint from, ResultPoint to, int divisions) {
        float dx = (to.getX() - from.getX()) / ((float) (divisions + 1));
        float dy = (to.getY() - from.getY()) / ((float) (divisions + 1));
        return new ResultPoint(from.getX() + dx, from.getY() + dy);
    }

    public final ResultPoint findAlignment(ResultPoint[] points) {
        // Index 1 must be the corner between the two low-change sides, as orderAnchors leaves it,
        // and index 3 is the rough opposite corner.
        ResultPoint pointA = points[0];
        ResultPoint pointB = points[1];
        ResultPoint pointC = points[2];
        ResultPoint pointD = points[3];
        int countTransitions = countTransitions(pointA, pointD);
        ResultPoint moduleCenter = moduleCenter(pointA, pointB, (countTransitions(pointB, pointD) + 1) * 4);
        ResultPoint moduleCenter2 = moduleCenter(pointC, pointB, (countTransitions + 1) * 4);
        int countTransitions2 = countTransitions(moduleCenter, pointD);
        int countTransitions3 = countTransitions(moduleCenter2, pointD);
        float divisor1 = (float) (countTransitions2 + 1);
        float divisor2 = (float) (countTransitions3 + 1);
        // Each candidate moves D by one estimated module, either along B→C or along B→A. Example:
        // D (100, 0), B (0, 100), C (100, 100) and 9 changes give candidate1 = (110, 0).
        ResultPoint candidate1 = new ResultPoint(pointD.getX() + ((pointC.getX() - pointB.getX()) / divisor1), pointD.getY() + ((pointC.getY() - pointB.getY()) / divisor1));
        ResultPoint candidate2 = new ResultPoint(pointD.getX() + ((pointA.getX() - pointB.getX()) / divisor2), pointD.getY() + ((pointA.getY() - pointB.getY()) / divisor2));
        // A candidate outside the image is dropped, and if both are outside the result is null. If
        // both are inside, candidate1 wins only when the lines from the two shifted points to it
        // cross more colour changes; ties go to candidate2.
        if (!isInside(candidate1)) {
            if (!isInside(candidate2)) {
                return null;
            }
        } else if (!isInside(candidate2) || countTransitions(moduleCenter, candidate1) + countTransitions(moduleCenter2, candidate1) > countTransitions(moduleCenter, candidate2) + countTransitions(moduleCenter2, candidate2)) {
            return candidate1;
        }
        return candidate2;
    }

    public DetectorResult detect() throws NotFoundException {
        ResultPoint[] orderCorners = orderCorners(this.sampler.detect());
        ResultPoint[] orderAnchors = orderAnchors(orderCorners);
        orderAnchors[3] = findAlignment(orderAnchors);
        if (orderAnchors[3] != null) {
            ResultPoint[] calculateCorners = calculateCorners(orderAnchors);
            ResultPoint pointA = calculateCorners[0];
            ResultPoint pointB = calculateCorners[1];
            ResultPoint pointC = calculateCorners[2];
            ResultPoint pointD = calculateCorners[3];
            // Width counts modules along A–D and height counts them along C–D, each as colour
            // changes + 1. Odd counts are then raised to even, e.g. 13 becomes 14.
            int countTransitions = countTransitions(pointA, pointD) + 1;
            int countTransitions2 = countTransitions(pointC, pointD) + 1;
            if ((countTransitions & 1) == 1) {
                countTransitions++;
            }
            if ((countTransitions2 & 1) == 1) {
                countTransitions2++;
            }
            // If each count is under 1.5 times the other, both take the larger value and the grid
            // is square. So 14 and 12 become 14 × 14, while 10 and 22 fail (88 is not below 60)
            // and stay 10 × 22.
            if (countTransitions * 4 < countTransitions2 * 6 && countTransitions2 * 4 < countTransitions * 6) {
                countTransitions = Math.max(countTransitions, countTransitions2);
                countTransitions2 = countTransitions;
            }
            ResultPoint[] corners = {pointA, pointB, pointC, pointD};
            return new DetectorResult(sampleGrid(this.matrix, pointA, pointB, pointC, pointD, countTransitions, countTransitions2), corners);
        }
        throw NotFoundException.getNotFoundInstance();
    }

    public final ResultPoint[] orderCorners(ResultPoint[] points) {
        // The points are read as 0, 1, 3, 2, so the sides compared are A–B, B–C, C–D and D–A.
        ResultPoint pointA = points[0];
        ResultPoint pointB = points[1];
        ResultPoint pointC = points[3];
        ResultPoint pointD = points[2];
        int countTransitions = countTransitions(pointA, pointB);
        int countTransitions2 = countTransitions(pointB, pointC);
        int countTransitions3 = countTransitions(pointC, pointD);
        int countTransitions4 = countTransitions(pointD, pointA);
        // After the checks, indexes 1 and 2 hold the ends of the side with the fewest changes, and
        // earlier sides win ties. Example: counts 12, 3, 11, 4 give {A, B, C, D}, putting B–C at
        // 1–2.
        ResultPoint[] ordered = {pointD, pointA, pointB, pointC};
        if (countTransitions > countTransitions2) {
            ordered[0] = pointA;
            ordered[1] = pointB;
            ordered[2] = pointC;
            ordered[3] = pointD;
            countTransitions = countTransitions2;
        }
        if (countTransitions > countTransitions3) {
            ordered[0] = pointB;
            ordered[1] = pointC;
            ordered[2] = pointD;
            ordered[3] = pointA;
            countTransitions = countTransitions3;
        }
        if (countTransitions > countTransitions4) {
            ordered[0] = pointC;
            ordered[1] = pointD;
            ordered[2] = pointA;
            ordered[3] = pointB;
        }
        return ordered;
    }

    public final ResultPoint[] orderAnchors(ResultPoint[] points) {
        ResultPoint pointA = points[0];
        ResultPoint pointB = points[1];
        ResultPoint pointC = points[2];
        ResultPoint pointD = points[3];
        int countTransitions = countTransitions(pointA, pointD);
        int countTransitions2 = (countTransitions(moduleCenter(pointB, pointC, (countTransitions + 1) * 4), pointA) < countTransitions(moduleCenter(pointC, pointB, (countTransitions + 1) * 4), pointD)) ? 1 : 0;
        // When the line from near B to A shows fewer changes than the line from near C to D, B
        // stays at index 1. Otherwise, ties included, the array shifts left so C takes index 1;
        // the input array is overwritten and returned.
        if (countTransitions2 != 0) {
            points[0] = pointA;
            points[1] = pointB;
            points[2] = pointC;
            points[3] = pointD;
        } else {
            points[0] = pointB;
            points[1] = pointC;
            points[2] = pointD;
            points[3] = pointA;
        }
        return points;
    }

    public final boolean isInside(ResultPoint point) {
        float x = point.getX();
        float y = point.getY();
        // x may run from 0 to width − 1, but y must be above 0, so a point on row 0 counts as
        // outside.
        return x >= 0.0f && x <= ((float) (this.matrix.getWidth() - 1)) && y > 0.0f && y <= ((float) (this.matrix.getHeight() - 1));
    }

    public final ResultPoint[] calculateCorners(ResultPoint[] points) {
        ResultPoint pointA = points[0];
        ResultPoint pointB = points[1];
        ResultPoint pointC = points[2];
        ResultPoint pointD = points[3];
        // These are the module counts along the sides meeting at D. They are measured from points
        // stepped off A and C toward B and rounded up to even, as in detect.
        int countTransitions = countTransitions(pointA, pointD);
        ResultPoint moduleCenter = moduleCenter(pointA, pointB, (countTransitions(pointC, pointD) + 1) * 4);
        ResultPoint moduleCenter2 = moduleCenter(pointC, pointB, (countTransitions + 1) * 4);
        int countTransitions2 = countTransitions(moduleCenter, pointD) + 1;
        int countTransitions3 = countTransitions(moduleCenter2, pointD) + 1;
        if ((countTransitions2 & 1) == 1) {
            countTransitions2++;
        }
        if ((countTransitions3 & 1) == 1) {
            countTransitions3++;
        }
        ResultPoint[] corners = new ResultPoint[4];
        float centerX = (pointA.getX() + pointB.getX() + pointC.getX() + pointD.getX()) / 4.0f;
        float centerY = (pointA.getY() + pointB.getY() + pointC.getY() + pointD.getY()) / 4.0f;
        pointA = expandPoint(pointA, centerX, centerY);
        pointB = expandPoint(pointB, centerX, centerY);
        pointC = expandPoint(pointC, centerX, centerY);
        pointD = expandPoint(pointD, centerX, centerY);
        // Each expanded corner steps toward its two neighbours by 1/(4 × count + 1) of each side.
        // A 100-pixel side with count 10 moves it 100/41 ≈ 2.44 pixels.
        corners[0] = moduleCenter(moduleCenter(pointA, pointB, countTransitions3 * 4), pointD, countTransitions2 * 4);
        corners[1] = moduleCenter(moduleCenter(pointB, pointA, countTransitions3 * 4), pointC, countTransitions2 * 4);
        corners[2] = moduleCenter(moduleCenter(pointC, pointD, countTransitions3 * 4), pointB, countTransitions2 * 4);
        corners[3] = moduleCenter(moduleCenter(pointD, pointC, countTransitions3 * 4), pointA, countTransitions2 * 4);
        return corners;
    }

    // Walks the line between the two points (Bresenham) and counts colour changes.
    public final int countTransitions(ResultPoint from, ResultPoint to) {
        boolean steep;
        // Coordinates are truncated to int, and only the end y is clamped to the last row.
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = Math.min(this.matrix.getHeight() - 1, (int) to.getY());
        int absY = Math.abs(toY - fromY);
        int absX = Math.abs(toX - fromX);
        boolean yIncreasing = false;
        if (absY > absX) {
            steep = true;
        } else {
            steep = false;
        }
        // Steep lines swap axes so the loop steps along the longer axis, and the matrix reads swap
        // them back.
        if (steep) {
            int temp = fromY;
            fromY = fromX;
            fromX = temp;
            int tempTo = toY;
            toY = toX;
            toX = tempTo;
        }
        int deltaX = Math.abs(toX - fromX);
        int deltaY = Math.abs(toY - fromY);
        int error = (-deltaX) / 2;
        if (fromY < toY) {
            yIncreasing = true;
        }
        int yStep = yIncreasing ? 1 : -1;
        int xStep = fromX < toX ? 1 : -1;
        boolean previous = this.matrix.get(steep ? fromY : fromX, steep ? fromX : fromY);
        int transitions = 0;
        // The loop ends once x reaches toX, so the end pixel is never read. A row of white, black,
        // black, white whose last pixel is the end yields 1.
        while (fromX != toX) {
            boolean current = this.matrix.get(steep ? fromY : fromX, steep ? fromX : fromY);
            if (current != previous) {
                transitions++;
                previous = current;
            }
            error += deltaY;
            if (error > 0) {
                if (fromY == toY) {
                    return transitions;
                }
                fromY += yStep;
                error -= deltaX;
            }
            fromX += xStep;
        }
        return transitions;
    }
}
