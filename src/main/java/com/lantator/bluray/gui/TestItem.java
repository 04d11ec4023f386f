package com.lantator.bluray.gui;

import java.awt.Graphics2D;

public class TestItem extends SContainer implements DynamicItem {

	public void setData(Object dataObject) {
		// The data object must be a String, and a child with the id "label" must be a Label, or a
		// ClassCastException is thrown.
		String p = (String)dataObject;
		Label label = (Label)this.getChild("label");
		label.setDefaultPropertyAndApply("caption", p);
	}

	/**
	 * Draws this component at the specified position using the provided graphics object.
	 * The transformation has already been applied, so drawings can be done in local coordinates.
	 *
	 * @param g the graphics context to draw to
	 * @param renderManager the optional render manager
	 */
	public void draw(Graphics2D g, IRenderManager renderManager) {
		super.draw(g, renderManager);
	}


}
