/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.ui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates fonts by family name from the fonts the machine has.
 */
public class FontFactory {

	private Set families = new HashSet();

	public FontFactory() throws FontFormatException, IOException {
		String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int i = 0; i < names.length; i++) {
			families.add(names[i].toLowerCase());
		}
		String[] logical = {"dialog", "dialoginput", "monospaced", "serif", "sansserif"};
		for (int i = 0; i < logical.length; i++) {
			families.add(logical[i]);
		}
	}

	public Font createFont(String name, int style, int size) throws FontNotAvailableException, FontFormatException, IOException {
		if (name == null || !families.contains(name.toLowerCase())) {
			throw new FontNotAvailableException("No font " + name);
		}
		return new Font(name, style, size);
	}
}
