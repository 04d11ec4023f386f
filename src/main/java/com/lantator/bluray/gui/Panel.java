/*
 * Panel adds a caption to a container through a Label that is created only when a non-empty
 * caption arrives. setProperty and setDefaultProperty store each value on the container first,
 * then pass it to the label, except "image" (and "hotkey" for defaults). The label is not a child:
 * position, bounds, parent, invalidate, initialize, draw and prepareFrame are each repeated on it
 * by hand, so it covers the panel's own bounds.
 */
package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.gui.fonts.GUIFont;
import com.lantator.bluray.gui.fonts.GraphicFont;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An SContainer that can display a caption through an attached label,
 * which receives the panel's properties.
 *
 */
public class Panel extends SContainer {
	/**
	 * Null until a caption is set; because the label is not a child, every overriding method below
	 * must keep it in step.
	 */
	protected Label label;
    
	@Override
	public SComponent deepCopy(boolean copyAnimations, boolean copyEvents, boolean copyChildren) throws InstantiationException, IllegalAccessException {        
        Panel panel = (Panel)super.deepCopy(copyAnimations, copyEvents, copyChildren);
        if (label != null) {
            panel.label = (Label)label.deepCopy(copyAnimations, copyEvents);
            // The copied label takes the copy's parent, matching what setParent does, not the
            // copied panel itself.
            panel.label.parent = panel.parent;
        }
        return panel;
	}
	
	public Label getLabel() {
		return label;
	}

	public void invalidate()	{
		super.invalidate();
		if (label != null) label.invalidate();
	}
	
	public void setProperty(String key, String value) {
		
		super.setProperty(key, value);
		if ("image".equals(key)) {
			return;
		}
		
		if ("caption".equals(key)){
			if (value != null && value.length() > 0) {
				if (label == null) {
					// a non-empty caption needs a label to display it
					createLabel();
				}
			}
		}
		
		if (label != null) {
			// Caption and every other key not filtered above reach an existing label; before the
			// label exists, only the panel keeps them, and createLabel copies them later.
			label.setProperty(key, value);
		}
	}

	public void setDefaultProperty(String key, String value) {
		super.setDefaultProperty(key, value);
		if ("image".equals(key)) {
			return;
		}
		// Hotkey defaults stay on the panel, the same filter createLabel uses.
		if ("hotkey".equals(key)) {
			return;
		}
		
		if ("caption".equals(key)){
			if (value != null && value.length() > 0) {
				if (label == null) {
					// a non-empty caption needs a label to display it
					createLabel();
				}
			}
		}
		
		if (label != null) {
			label.setDefaultProperty(key, value);
		}
	}
	
	public String getProperty(String key, String def) {
		String v = super.getProperty(key, def);
		if (v == null) {
			// The label is asked only when the container's lookup returns null.
			if (label != null) v = label.getProperty(key, def);
		}
		return v;
	}
	
	private void createLabel() {
		label = (Label)AssetManager.getDefault().getWidgetInstanceClass(Label.class.getName());
		Rectangle b = getBounds();
		label.setBounds(b.x, b.y, b.width, b.height);
		label.setParent(parent);
		// For a panel with id "menu" the label id is "menu_label".
		label.setId(getId() + "_label");
		// Copies the current properties, then the defaults, so a label created late still starts
		// with everything set so far.
		Enumeration keys = properties.keys();
		while (keys.hasMoreElements()) {
			String k = (String)keys.nextElement();
			if ("image".equals(k)) continue;
			if ("hotkey".equals(k)) continue;
			
			label.setProperty(k, (String)properties.get(k));
		}
		
		Map m = getDefaultProperties();
		Map.Entry entry = null;
		Set s = m.entrySet();

		Iterator it = s.iterator();
		while (it.hasNext()){
			entry = (Map.Entry)it.next();
			if ("image".equals(entry.getKey())) continue;
			if ("hotkey".equals(entry.getKey())) continue;
			
			label.setDefaultProperty((String)entry.getKey(), (String)entry.getValue());
		}	
	}

	public void initialize(AssetManager assetManager) {
		if (label != null) {
			// The label is initialized before the container.
			label.initialize(assetManager);
		}
		super.initialize(assetManager);
	}

	public boolean isAnimatableProperty(String propertyName) {
					
			boolean ret = false;
			
			if (label != null) ret = label.isAnimatableProperty(propertyName);

			// A property counts as animatable if either the label or the container accepts it.
			if (ret || super.isAnimatableProperty(propertyName)) {
				return true;
			} else {
				return false;
			}
	}
	
	public Dimension getPreferredSize() {
		Dimension ret = super.getPreferredSize();
		
		// Without a label, ret is compared with itself and stays the same; a 100x40 panel with a
		// 120x30 label gives 120x40.
		Dimension labelSize = (label != null)? label.getPreferredSize() : ret;

		ret.width = Math.max(ret.width, labelSize.width);
		ret.height = Math.max(ret.height, labelSize.height);

		return ret;
	}
	
	public void draw(Graphics2D g, IRenderManager renderer) {
		// draw the component only if it is visible 
		if ((!isVisible()) && !renderer.drawInvisibleComponents()) return;
        
		// The label is drawn after the container, so it paints over the container's contents.
		super.draw(g, renderer);

		if (label != null) {
			label.draw(g, renderer);
		}
	}

    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        if (label != null) {
            label.setPosition(x, y);
        }
    }
    
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		if (label != null) {
			label.setBounds(x, y, w, h);
		}
	}

    public void setParent(SContainer parent) {
        super.setParent(parent);
		if (label != null) {
            label.setParent(parent);
		}
    }
    
	/**
	 * Prepares the children's image strips, and a label's GraphicFont image strip.
	 */
	public void prepareFrame() {
		super.prepareFrame();
		if (label != null) {
			GUIFont f = label.getFont();
			// Only a GraphicFont has an image strip to prepare; other fonts need nothing here.
			if (f != null && f instanceof GraphicFont) {
				((GraphicFont)f).getImageStrip().prepareFrame();	
			}
		}
	}
    
}
