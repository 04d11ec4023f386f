package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * Labels show captions from the string table of the current language, wrapped and masked as
 * set.
 */
public class LabelTest {

	@Test
	public void captionsComeFromTheStringTableOfTheLanguage() throws Exception {
		final TestXlet xlet = TestXlet.start("labels", "/index/resources.xml");
		Screen screen = xlet.getCurrentScreen();
		final Label title = (Label) screen.getChild("title");
		assertEquals("Hello world", title.transCaption);
		Label wrapped = (Label) screen.getChild("wrapped");
		assertTrue(wrapped.drawCaption.length > 2);
		// bottom aligned, the last line stands on the bottom edge
		wrapped.setDefaultPropertyAndApply("font.valign", "bottom");
		int lines = wrapped.drawCaption.length;
		// The first line's y plus one pitch, font height plus 4, for each line above the last
		// lands on 400 less the descent; with 3 lines of height 20 the last line is 48 below the
		// first.
		assertEquals(400 - wrapped.font.getDescent(),
				wrapped.getFontYPosition(lines) + (lines - 1) * (wrapped.font.getHeight() + 4));
		// The masked label shows stars instead of its caption.
		assertEquals("***", ((Label) screen.getChild("secret")).drawCaption[0]);

		// the screen is loaded again in the new language
		xlet.keyAndWait(KeyEvent.VK_ENTER, "$done", "yes");
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				Label newTitle = (Label) xlet.getCurrentScreen().getChild("title");
				// A new Label object shows the screen was loaded again, not merely given a new
				// caption.
				return newTitle != title && "Grüße".equals(newTitle.transCaption);
			}
		});
		xlet.destroyXlet(true);
	}
}
