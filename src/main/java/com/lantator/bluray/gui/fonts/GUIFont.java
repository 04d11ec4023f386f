/*
 * Defines the common contract for GUI fonts: measuring text bounds and font metrics, drawing a
 * string with a tint and alpha, and a cache of pre-rendered text keyed by tint and text.
 * Subclasses supply the metrics and drawing. The base keeps the shared bindings and
 * bindingRefCounts maps, which a subclass's bindText fills and releaseBinding empties, so each
 * bindText for a string and tint should be matched by one releaseBinding. By default there is no
 * pivot offset, no ascent offset and no effect margin, and getRotatedPoint rotates a point in
 * fixed-point arithmetic.
 */
package com.lantator.bluray.gui.fonts;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.gui.IRenderManager;
import com.lantator.bluray.gui.TextProvider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

public abstract class GUIFont {
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_GENERIC = 0;
    public static final int TYPE_GRAPHIC = 1;
    /**
     * Starts as TYPE_UNKNOWN; GenericFont sets TYPE_GENERIC in its constructor.
     */
    protected int fontType = -1;

    protected static final Color COLOR_TRANSPARENT = new Color(0, 0, 0, 0);
    /**
     * Maps a binding key from getBindingKey to the pre-rendered object for that text and tint; the
     * map is raw, so the subclass casts its values.
     */
    protected Map bindings = new HashMap();
    /**
     * Uses the same keys as bindings, each mapped to an Integer count of outstanding bindText
     * calls; a key is in both maps or in neither.
     */
    protected Map bindingRefCounts = new HashMap();
    protected int currentAdditionalLetterSpacing = 0;

    public abstract int stringWidth(String s);

    public abstract int stringBoundsWidth(String s);

    public abstract int stringBoundsHeight(String s);

    public abstract int stringBoundsHeight(String s, boolean ignorePivots);

    public abstract int stringBoundsHeight(String s, boolean ignorePivots, TextProvider textProvider);

    /**
     * Rotates p about pivot by angle degrees in 16.16 fixed point: sine and cosine are scaled by
     * 65536 and each product is shifted right by 16. Example: angle 90 gives sinVal 65536 and
     * cosVal 0, so p (10,0) around pivot (0,0) becomes (0,10). A null p yields (0,0), and a null
     * pivot or zero angle returns a new point equal to p. Offsets from the pivot must stay within
     * about ±32767 or the int products overflow.
     */
    public static Point getRotatedPoint(Point p, Point pivot, int angle) {

        int px = 0;
        int py = 0;
        if (p != null) {
            px = p.x;
            py = p.y;
            if (pivot != null && angle != 0) {
                // Now we have to do the rotation (16.16 fixed point):
                int originX = px - pivot.x;
                int originY = py - pivot.y;
                int sinVal = (int) (256.0 * 256.0 * Math.sin(Math.PI * (double) angle / 180.0));
                int cosVal = (int) (256.0 * 256.0 * Math.cos(Math.PI * (double) angle / 180.0));
                px = ((pivot.x + ((cosVal * originX) >> 16)) - (sinVal * originY >> 16));
                py = ((pivot.y + ((sinVal * originX) >> 16))) + (cosVal * originY >> 16);
            }
        }
        return new Point(px, py);
    }

    public abstract int getRotation();

    public abstract int stringBoundsWidth(String s, boolean ignorePivots, TextProvider textProvider);

    public int getCurrentAdditionalLetterSpacing() {
        return currentAdditionalLetterSpacing;
    }

    public void setCurrentAdditionalLetterSpacing(int currentAdditionalLetterSpacing) {
        this.currentAdditionalLetterSpacing = currentAdditionalLetterSpacing;
    }

    public boolean isEmptyString(String s) {
        return false;
    }

    public Point getPivotOffset(String s, boolean ignorePivots) {
        return new Point(0, 0);
    }

    public Point getPivotOffset(String s, boolean ignorePivots, TextProvider textProvider) {
        return new Point(0, 0);
    }

    public abstract int getHeight();

    public abstract int getAscent();

    public int getAscentOffset() {
        return 0;
    }

    /**
     * The subclass's ascent plus its ascent offset, which is zero unless overridden.
     */
    public int getActualAscent() {
        return getAscent() + getAscentOffset();
    }

    public abstract int getDescent();

    public abstract int getLeading();

    public abstract int getAbsoluteAscentValue();

    public abstract int getAbsoluteDescentValue();

    public abstract int getAbsoluteLeadingValue();

    public int getAbsoluteHeightValue() {
        // use this abs-method since real height means, that it
        // consists both ascend and descent values. since both values are
        // real world values these will be both positive anyway!
        return getAbsoluteAscentValue() + getAbsoluteDescentValue();
    }


    /**
     * Returns four zero margins unless a subclass overrides it.
     */
    public int[] getEffectMargins() {
        return new int[]{0, 0, 0, 0};
    }

    public int getFontType() {
        return fontType;
    }

    public abstract String getName();

    public abstract String getCharacters();

    /**
     * Passes a null render manager and text provider, which GenericFont takes as a request to draw
     * straight onto g.
     */
    public void drawString(java.awt.Graphics2D g, String s, Color tint, int x, int y, float alpha) {
        drawString(g, s, tint, x, y, alpha, null, null);
    }

    public abstract void drawString(java.awt.Graphics2D g, String s, Color tint, int x, int y, float alpha, IRenderManager renderManager, TextProvider textProvider);

    public abstract void bindText(String s, Color tint, boolean ignorePivots);

    /**
     * Drops one reference to the binding for s and tint, and removes both map entries when the
     * count reaches zero. Empty strings are never bound, so they return at once, and at design
     * time bindings are kept. Releasing a key that is not bound does nothing.
     */
    public void releaseBinding(String s, Color tint) {
        if ("".equals(s)) {
            return;
        }
        // We don't release text at design time!
        if (AssetManager.getDefault().isDesignTime()) {
            return;
        }

        // The count drops by one; the entry is removed when no binding is left.
        String key = getBindingKey(s, tint);
        if (bindings.containsKey(key)) {
            int refcount = ((Integer) bindingRefCounts.get(key)).intValue() - 1;
            if (refcount > 0) {
                bindingRefCounts.put(key, new Integer(refcount));
            } else {
                bindings.remove(key);
                bindingRefCounts.remove(key);
            }
        }
    }

    /**
     * Builds the key as the tint's ARGB in lowercase hex, an underscore, then the text; for
     * example, opaque red and "Play" give "ffff0000_Play". tint must not be null.
     */
    protected String getBindingKey(String s, Color tint) {
        StringBuffer buf = new StringBuffer();
        buf.append(Integer.toHexString(tint.getRGB())).append("_").append(s);
        String key = buf.toString();
        return key;
    }
}
