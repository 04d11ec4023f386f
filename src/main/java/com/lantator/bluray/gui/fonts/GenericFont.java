/*
 * Implements GUIFont on an AWT Font and takes every metric from the default toolkit's FontMetrics
 * for that font. Heights use the maximum ascent and descent and widths use the metrics' string
 * width; pivots, text providers and rotation are ignored. bindText renders a tinted string once
 * into a transparent DVB buffered image and reference-counts it. drawString blits that image when
 * its key is bound and otherwise draws the text live, through an IRenderManager when one is given
 * or directly on the Graphics2D.
 */
package com.lantator.bluray.gui.fonts;

import com.lantator.bluray.gui.IRenderManager;
import com.lantator.bluray.gui.TextProvider;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

import org.dvb.ui.DVBBufferedImage;

public class GenericFont extends GUIFont {



	public static final String DEFAULT_GENERIC_FONT="SansSerif";
	protected Font genericFont;
	protected FontMetrics genericFontMetrics;
	
	public GenericFont(Font f) {
		genericFont = f;
		genericFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(genericFont);
        fontType = GUIFont.TYPE_GENERIC;
	}
    
    /**
     * Hides the base class's static helper and returns p itself, unrotated; static methods are not
     * overridden, so calls made through GUIFont still reach the rotating version.
     */
    public static Point getRotatedPoint(Point p, Point pivot, int angle) {
        return p;
    }

	@Override
	public int stringWidth(String s) {
		return genericFontMetrics.stringWidth(s);
	}

	@Override
	public int stringBoundsWidth(String s) {
		return genericFontMetrics.stringWidth(s);
	}
	
    @Override
    public int stringBoundsWidth(String s, boolean ignorePivots, TextProvider textProvider) {
        return genericFontMetrics.stringWidth(s);
    }	

	@Override
	public int stringBoundsHeight(String s, boolean ignorePivots) {
		return getAbsoluteHeightValue();
	}

    @Override
    public int stringBoundsHeight(String s, boolean ignorePivots, TextProvider textProvider) {
        return getAbsoluteHeightValue();
    }

    public int stringBoundsHeight(String s) {
        return getAbsoluteHeightValue();
    }

	/**
	 * Maximum ascent plus maximum descent, with no leading; bound images have this height too.
	 */
	@Override
    public int getHeight() {
        return genericFontMetrics.getMaxAscent() + genericFontMetrics.getMaxDescent();
    }

	@Override
    public int getAscent() {
        return genericFontMetrics.getMaxAscent();
    }

	@Override
    public int getAbsoluteAscentValue() {
        // expects pure positive values (abs)!
        return Math.abs(genericFontMetrics.getMaxAscent());
    }

	@Override
    public int getDescent() {
        return genericFontMetrics.getMaxDescent();
    }

	@Override
    public int getAbsoluteDescentValue() {
        // expects pure positive values (abs)!
        return Math.abs(genericFontMetrics.getMaxDescent());
    }


	@Override
    public int getLeading() {
        return genericFontMetrics.getLeading();
    }

	@Override
    public int getAbsoluteLeadingValue() {
        return Math.abs(genericFontMetrics.getLeading());
    }

    /**
     * The family and the font's face name, joined by one space.
     */
    @Override
    public String getName() {
        StringBuffer buf = new StringBuffer();
        buf.append(genericFont.getFamily()).append(" ").append(genericFont.getName());
        return buf.toString();
    }

    /**
     * An AWT font has no fixed character list, so this reports the empty string.
     */
    @Override
    public String getCharacters() {
        return "";
    }

    /**
     * Draws s with its baseline at y. When bindText has bound the same text and tint, the cached
     * image is drawn with its top at y minus the maximum ascent, because it was rendered with its
     * baseline at that ascent. Alpha applies only on this path, as an SRC_OVER composite or, with
     * a render manager, as a value from 0 to 256 (alpha 0.5 gives 128). Unbound text is drawn live
     * in the tint colour and ignores alpha.
     */
    @Override
    public void drawString(java.awt.Graphics2D g, String s, Color tint, int x, int y, float alpha, IRenderManager renderManager, TextProvider textProvider) {
        Composite prevComposite = null;
        String key = getBindingKey(s, tint);
        if (bindings.containsKey(key)) {
            // We don't want a tint, it was applied before...
            if (alpha < 1.0f) {
            	prevComposite = g.getComposite();
            	g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            }

            // use the renderManager if there is one, otherwise simple g.drawImage
            if (renderManager!=null) {
                renderManager.drawImage(textProvider, g, (Image) bindings.get(key), x, y-genericFontMetrics.getMaxAscent(), (int)(alpha*256));
            } else {
                g.drawImage((Image) bindings.get(key), x, y-genericFontMetrics.getMaxAscent(), null);
            }
        } else {
            // Saves the caller's colour and restores it afterwards so the tint does not carry into
            // later drawing.
            Color prevColor = g.getColor();
            // apply tint
            g.setColor(tint);
            if (renderManager!=null){
                renderManager.drawAWTText(textProvider, g, genericFont, s,x,y, stringBoundsWidth(s), this.getHeight());
            } else {
                g.setFont(genericFont);
                g.drawString(s, x, y);
            }
            // restore
            g.setColor(prevColor);
        }

        // Only set when alpha was below 1 on the bound path, so the composite is restored exactly
        // when it was changed.
        if (prevComposite != null) {
            g.setComposite(prevComposite);
        }
    }

    /**
     * Renders s in tint once and caches it under its binding key; a repeat call only raises the
     * reference count. Empty text is skipped, as in releaseBinding, and ignorePivots has no
     * effect.
     */
    @Override
    public void bindText(String s, Color tint, boolean ignorePivots) {
    	if ("".equals(s)) {
    		return;
    	}
        String key = getBindingKey(s, tint);
        if (bindings.containsKey(key)) {
            // already bound: just add a reference
            Integer refcount = (Integer) bindingRefCounts.get(key);
            refcount = new Integer(refcount.intValue()+1);
            bindingRefCounts.put(key, refcount);
        } else {
            int bindingWidth = stringBoundsWidth(s);
            int bindingHeight = getHeight();

            // The image is as wide as the string and as high as maximum ascent plus maximum
            // descent, so the text fits with its baseline at the maximum ascent.
            DVBBufferedImage dummyImage = new DVBBufferedImage(bindingWidth, bindingHeight);
            Image bindingImg = dummyImage.getImage();

            Graphics2D tg = (Graphics2D) bindingImg.getGraphics();
            tg.setColor(COLOR_TRANSPARENT);
            tg.fillRect(0, 0, bindingWidth, bindingHeight);
            tg.setColor(tint);

            // Draws with the baseline at the maximum ascent, the offset drawString subtracts when
            // it blits. The key is not yet in bindings, so this call takes the live-text path;
            // adding the image to the map only afterwards keeps it from drawing into itself.
            drawString(tg, s, tint, 0, genericFontMetrics.getMaxAscent(), 1.0f);
            tg.dispose();

            bindings.put(key, bindingImg);
            // A new binding starts with one reference.
            bindingRefCounts.put(key, new Integer(1));
        }
    }

	@Override
	public int getRotation() {
		return 0;
	}
    
}
