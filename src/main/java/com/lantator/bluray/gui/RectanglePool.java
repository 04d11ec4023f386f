package com.lantator.bluray.gui;

import java.awt.Rectangle;
import java.util.Stack;

/**
 * Factory for Rectangle instances. Pooling is disabled: every request creates a new
 * Rectangle and released rectangles are not kept.
 */
public class RectanglePool {
    /**
     * Nothing is ever pushed onto this stack, so getSize always returns 0.
     */
    private static Stack pool = new Stack();
    
    private static synchronized Rectangle allocate() {
        return new Rectangle();
    }
    
    public static Rectangle newRectangle() {
        return allocate();
    }
    
    public static Rectangle newRectangle(int x, int y, int w, int h) {
        Rectangle r = allocate();
        
        r.x = x;
        r.y = y;
        r.width = w;
        r.height = h;
        
        return r;
    }
    
    public static Rectangle newRectangle(Rectangle r) {
        return newRectangle(r.x, r.y, r.width, r.height);
    }

    /**
     * Releasing keeps nothing, so callers may still hold and use the rectangle.
     */
    public static void releaseRectangle(Rectangle r) {
    }
    
    public static int getSize() {
        return pool.size();
    }
}
