/*
 * Finds how far a black region extends around a starting point in a bit image. It pushes each side
 * of a square outward until that side has crossed black and then rests on an all-white row or
 * column, and repeats until a whole pass moves no side. From the final square it walks short
 * diagonal probes inward from each corner to the nearest black pixel, and a() shifts the four hits
 * by one pixel into a fixed order. The constructors only set up the start square; c() does the
 * search and throws NotFoundException when a side reaches the image edge or a corner probe finds
 * no black.
 */
package c4;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

public final class b_2 {

    // image that is searched
    private final BitMatrix a;
    // image height
    private final int b;
    // image width
    private final int c;
    // top, left, bottom and right border of the start square
    private final int g;
    private final int d;
    private final int f;
    private final int e;

    /**
     * Default start square is centred on the image with initSize 10; for a 100 x 80 image it spans
     * x 45 to 55 and y 35 to 45.
     */
    public b_2(BitMatrix image) throws NotFoundException {
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public b_2(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.a = image;
        this.b = image.getHeight();
        this.c = image.getWidth();
        // Integer halving: initSize 10 and 11 both give halfsize 5, so the square runs from x - 5
        // to x + 5 and always spans an odd count of pixels.
        int halfsize = initSize / 2;
        this.d = x - halfsize;
        this.e = x + halfsize;
        this.g = y - halfsize;
        this.f = y + halfsize;
        // Rejects a start square whose borders already lie outside the image, so the first border
        // reads in c() stay within its bounds.
        if (g < 0 || d < 0 || f >= b || e >= c) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    // returns the four corners, each shifted by one pixel
    private ResultPoint[] a(ResultPoint bottomRight, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint topLeft) {

        float x1 = bottomRight.getX();
        float y1 = bottomRight.getY();
        float x2 = bottomLeft.getX();
        float y2 = bottomLeft.getY();
        float x3 = topRight.getX();
        float y3 = topRight.getY();
        float x4 = topLeft.getX();
        float y4 = topLeft.getY();

        ResultPoint[] resultPoints = new ResultPoint[4];

        // Output order is top-left, bottom-left, top-right, bottom-right, unlike the parameter
        // order; the offset pattern depends on whether the bottom-right point lies in the left
        // half, which for a width of 100 means x1 < 50.
        if (x1 < c / 2.0f) {
            resultPoints[0] = new ResultPoint(x4 - 1, y4 + 1);
            resultPoints[1] = new ResultPoint(x2 + 1, y2 + 1);
            resultPoints[2] = new ResultPoint(x3 - 1, y3 - 1);
            resultPoints[3] = new ResultPoint(x1 + 1, y1 - 1);
        } else {
            resultPoints[0] = new ResultPoint(x4 + 1, y4 + 1);
            resultPoints[1] = new ResultPoint(x2 + 1, y2 - 1);
            resultPoints[2] = new ResultPoint(x3 - 1, y3 + 1);
            resultPoints[3] = new ResultPoint(x1 - 1, y1 - 1);
        }
        return resultPoints;

    }

    // whether a black pixel lies between low and high on the given row (horizontal) or column
    private boolean b(int low, int high, int fixed, boolean horizontal) {
        // Both ends are inclusive, so top 35 to bottom 45 tests 11 pixels; when horizontal, fixed
        // is the row and x varies, otherwise fixed is the column.
        if (horizontal) {
            for (int x = low; x <= high; x++) {
                if (a.get(x, fixed)) {
                    return true;
                }
            }
        } else {
            for (int y = low; y <= high; y++) {
                if (a.get(fixed, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    // first black point on the segment from (x1, y1) to (x2, y2), or null
    private ResultPoint d(float x1, float y1, float x2, float y2) {
        // The sample count is the rounded segment length: from (10, 47) to (13, 50) the length is
        // about 4.24, giving 4 samples 0.75 pixel apart on each axis, so the end point itself is
        // never tested. The first black sample in walking order, the one nearest (x1, y1), is
        // returned.
        int middlePointCount = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));
        float stepX = (float) ((x2 - x1) / middlePointCount);
        float stepY = (float) ((y2 - y1) / middlePointCount);
        for (int i = 0; i < middlePointCount; i++) {
            int x = MathUtils.round(x1 + i * stepX);
            int y = MathUtils.round(y1 + i * stepY);
            if (a.get(x, y)) {
                ResultPoint result = new ResultPoint(x, y);
                return result;
            }
        }
        return null;
    }

    // grows the square until all its borders are white, then returns the corners of the black region
    public ResultPoint[] c() throws NotFoundException {
        int left = this.d;
        int right = this.e;
        int top = this.g;
        int bottom = this.f;
        // inwards records whether any side moved in the current pass; the outer loop repeats until
        // a full pass moves none.
        boolean inwards = true;
        boolean containsBlack = false;

        // Each side's Init flag turns true the first time that side meets black and stays true
        // across passes; before that the side keeps stepping outward over white, afterwards it
        // stops at the first all-white border.
        boolean rightInit = false;
        boolean leftInit = false;
        boolean upInit = false;
        boolean downInit = false;

        while (inwards) {

            inwards = false;

            boolean rightBorderBlack = true;
            while ((rightBorderBlack || !rightInit) && right < c) {
                rightBorderBlack = b(top, bottom, right, false);
                if (rightBorderBlack) {
                    right++;
                    inwards = true;
                    rightInit = true;
                } else if (!rightInit) {
                    right++;
                }

            }
            // A side reaching the image edge means the region is not enclosed, so the search stops
            // with containsBlack false and c() throws.
            if (right >= c) {
                containsBlack = false;
                break;
            }

            boolean bottomBorderBlack = true;
            while ((bottomBorderBlack || !downInit) && (bottom < b)) {
                // The bottom row is tested across the span the right side has just reached, so
                // growth on one side widens the border checked by the next.
                bottomBorderBlack = b(left, right, bottom, true);
                if (bottomBorderBlack) {
                    bottom++;
                    inwards = true;
                    downInit = true;
                } else if (!downInit) {
                    bottom++;
                }
            }
            if (bottom >= b) {
                containsBlack = false;
                break;
            }

            boolean leftBorderBlack = true;
            while ((leftBorderBlack || !leftInit) && (left >= 0)) {
                leftBorderBlack = b(top, bottom, left, false);
                if (leftBorderBlack) {
                    left--;
                    inwards = true;
                    leftInit = true;
                } else if (!leftInit) {
                    left--;
                }
            }
            if (left < 0) {
                containsBlack = false;
                break;
            }

            boolean topBorderBlack = true;
            while ((topBorderBlack || !upInit) && (top >= 0)) {
                topBorderBlack = b(left, right, top, true);
                if (topBorderBlack) {
                    top--;
                    inwards = true;
                    upInit = true;
                } else if (!upInit) {
                    top--;
                }
            }
            if (top < 0) {
                containsBlack = false;
                break;
            }

            // Set only in a pass where some side moved; the next pass that moves nothing leaves it
            // true and ends the loop.
            if (inwards) {
                containsBlack = true;
            }

        }

        if (containsBlack) {

            // maxSize is the square's width and bounds each corner probe; probe i cuts the corner
            // with a 45-degree segment i pixels from it, so raising i sweeps the probe diagonally
            // inward until it meets black.
            int maxSize = right - left;

            ResultPoint z = null;

            for (int i = 1; i < maxSize; i++) {
                // Bottom-left corner: with left 10 and bottom 50, i = 3 probes from (10, 47) to
                // (13, 50).
                z = d(left, bottom - i, left + i, bottom);
                if (z != null) {
                    break;
                }
            }

            if (z == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint t = null;

            for (int i = 1; i < maxSize; i++) {
                t = d(left, top + i, left + i, top);
                if (t != null) {
                    break;
                }
            }

            if (t == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint x = null;

            for (int i = 1; i < maxSize; i++) {
                x = d(right, top + i, right - i, top);
                if (x != null) {
                    break;
                }
            }

            if (x == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint y = null;

            for (int i = 1; i < maxSize; i++) {
                y = d(right, bottom - i, right - i, bottom);
                if (y != null) {
                    break;
                }
            }

            if (y == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            // z, t, x and y came from the bottom-left, top-left, top-right and bottom-right
            // corners, matching a()'s parameter order of bottom-right, bottom-left, top-right,
            // top-left.
            return a(y, z, x, t);

        } else {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}
