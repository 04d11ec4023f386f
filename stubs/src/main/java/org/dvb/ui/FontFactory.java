/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.ui;

import java.awt.Font;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates the fonts of the disc's font index, BDMV/AUXDATA/dvb.fontindex under bluray.vfs.root:
 * a fontdirectory of font entries, each with its name, fontformat, the filename of its font file
 * in BDMV/AUXDATA and, optionally, its style (a font without one serves every style).
 */
public class FontFactory {

	private static final String[] STYLES = {"PLAIN", "BOLD", "ITALIC", "BOLD_ITALIC"};

	private File dir = new File(System.getProperty("bluray.vfs.root", "."), "BDMV/AUXDATA");
	private NodeList fonts;

	public FontFactory() throws FontFormatException, IOException {
		File index = new File(dir, "dvb.fontindex");
		if (!index.isFile()) {
			throw new IOException("The disc has no font index: " + index);
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the index names its DTD on the web; a player reads it without
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			fonts = factory.newDocumentBuilder().parse(index).getElementsByTagName("font");
		} catch (Exception e) {
			throw new IOException("Cannot read the font index: " + e.getMessage());
		}
	}

	private static String text(Element font, String tag) {
		NodeList l = font.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	public Font createFont(String name, int style, int size) throws FontNotAvailableException, FontFormatException, IOException {
		for (int i = 0; i < fonts.getLength(); i++) {
			Element font = (Element) fonts.item(i);
			String fontStyle = text(font, "style");
			if (text(font, "name").equals(name) && (fontStyle == null || fontStyle.equals(STYLES[style & 3]))) {
				try {
					return Font.createFont(Font.TRUETYPE_FONT, new File(dir, text(font, "filename"))).deriveFont(style, size);
				} catch (java.awt.FontFormatException e) {
					throw new FontFormatException(e.getMessage());
				}
			}
		}
		throw new FontNotAvailableException("No font " + name + " on the disc");
	}
}
