/*
 * Starts the GUIXlet itself through the launcher before each test and destroys it after, then
 * checks what it draws on the graphics plane and how its focus follows keys sent through the
 * launcher. Every check polls with TestXlet.waitFor, because drawing and key handling run on the
 * xlet's own threads, not on the test thread.
 */
package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.havi.ui.HSceneFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Launcher;

/**
 * GUIXlet started on the stand-in player shows its first screen and follows the remote's keys.
 */
public class GUIXletStartTest {

	private GUIXlet xlet;

	@Before
	public void start() throws Exception {
		xlet = (GUIXlet) Launcher.start(GUIXlet.class.getName(), new String[0]);
		// The first screen is set asynchronously; until it is, getCurrentScreen returns null and
		// the tests would fail on it.
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return xlet.getCurrentScreen() != null;
			}
		});
	}

	@After
	public void stop() throws Exception {
		xlet.destroyXlet(true);
	}

	@Test
	public void firstScreenLabelIsDrawn() throws Exception {
		final BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
		// the title label of screens/main.scr draws white text at 660,200 600x80
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				for (int y = 200; y < 280; y++) {
					for (int x = 660; x < 1260; x++) {
						// Only exact opaque white counts, so the first fully white pixel anywhere
						// in the label's area ends the wait.
						if (plane.getRGB(x, y) == 0xffffffff) {
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	@Test
	public void arrowKeyMovesFocusAndEnterActivates() throws Exception {
		// Read before any key is sent, so this is the focus the first screen starts with.
		assertEquals("play", xlet.getCurrentScreen().getFocus().getId());
		Launcher.sendKey(KeyEvent.VK_RIGHT);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return "setup".equals(xlet.getCurrentScreen().getFocus().getId());
			}
		});
		Launcher.sendKey(KeyEvent.VK_ENTER);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return "Setup pressed".equals(xlet.getCurrentScreen().getChild("title").getProperty("caption"));
			}
		});
	}
}
