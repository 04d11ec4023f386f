package com.lantator.bluray.gui;

import java.awt.Point;

/**
 * Factory for Point instances, like RectanglePool. Pooling is disabled: every request creates
 * a new Point, because callers keep the points they get.
 */
public class PointPool {

    /**
     * Always a new Point, so a point is never handed to two callers.
     */
    private static synchronized Point allocate() {
        return new Point();
    }

    public static Point newPoint() {
        return allocate();
    }

    public static Point newPoint(int x, int y) {
        Point p = allocate();

        p.x = x;
        p.y = y;

        return p;
    }

    /**
     * Releasing keeps nothing, so callers may still hold and use the point.
     */
    public static void releasePoint(Point p) {
    }
}
