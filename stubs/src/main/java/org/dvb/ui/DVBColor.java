/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.ui;

import java.awt.Color;

public class DVBColor extends Color {

	private static final long serialVersionUID = 1L;

	public DVBColor(int r, int g, int b, int a) {
		super(r, g, b, a);
	}

	public DVBColor(float r, float g, float b, float a) {
		super(r, g, b, a);
	}

	public DVBColor(int argb, boolean hasAlpha) {
		super(argb, hasAlpha);
	}

	public DVBColor(Color c) {
		super(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
	}
}
