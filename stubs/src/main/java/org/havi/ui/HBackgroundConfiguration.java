/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A configuration of the background plane that fills it with one colour.
 */
public class HBackgroundConfiguration {

	private Color color = Color.black;

	public void setColor(Color color) {
		this.color = color;
	}

	void paint(Graphics g, int width, int height) {
		g.setColor(color);
		g.fillRect(0, 0, width, height);
	}
}
