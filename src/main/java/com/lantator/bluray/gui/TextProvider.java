/*
 * Pairs a text with its rectangle bounds, set together from a hint rectangle and read back
 * separately.
 */
package com.lantator.bluray.gui;

import java.awt.Rectangle;

public interface TextProvider {
	public void setTextBounds(String text, Rectangle hintBounds);
	public String getBoundsText();
	public Rectangle getTextBounds();
}
