/*
 * Drives the log console of the console test disc with key presses and checks it through the state
 * Log reports and the text Log writes to System.out. System.out is swapped for a buffer before any
 * key is sent and restored in the finally block along with the xlet's destruction, so a failing
 * assertion does not leave later tests writing into the buffer.
 */
package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.havi.ui.HSceneFactory;
import org.junit.Test;

import com.lantator.bluray.Log;

import standin.Launcher;

/**
 * The log console is drawn over the screen and driven by the digit keys and the log commands.
 */
public class ConsoleTest {

	@Test
	public void consoleKeysAndLogCommands() throws Exception {
		final TestXlet xlet = TestXlet.start("console");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes each println reach the buffer before the test searches it.
		System.setOut(new PrintStream(out, true));
		Log.setUseSystemOut(true);
		try {
			assertTrue(Log.isHidden());
			Launcher.sendKey(KeyEvent.VK_3);
			assertFalse(Log.isHidden());
			// the frame statistics are written when the console is shown
			assertTrue(out.toString().indexOf("fps") >= 0);
			final BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
			TestXlet.waitFor(new TestXlet.Check() {
				public boolean done() {
					// the console's half transparent background covers the top left
					return (plane.getRGB(10, 10) >>> 24) > 0;
				}
			});
			// Key 1 toggles the freeze flag, so two presses restore it.
			Launcher.sendKey(KeyEvent.VK_1);
			assertTrue(Log.isFreezed());
			Launcher.sendKey(KeyEvent.VK_1);
			assertFalse(Log.isFreezed());

			Launcher.sendKey(KeyEvent.VK_RIGHT);
			TestXlet.waitFor(new TestXlet.Check() {
				public boolean done() {
					return "log".equals(xlet.getCurrentScreen().getFocus().getId());
				}
			});
			// ENTER on the focused log button runs its script, which sets $logged once it is done.
			xlet.keyAndWait(KeyEvent.VK_ENTER, "$logged", "yes");
			assertTrue(out.toString().indexOf("TRACE: shown") >= 0);
			assertEquals(-1, out.toString().indexOf("dropped"));
			assertEquals(Log.LEVEL_ALL, Log.getLogLevel());
			// Key 3 toggles the console, so the second press hides it again.
			Launcher.sendKey(KeyEvent.VK_3);
			assertTrue(Log.isHidden());
		} finally {
			Log.setUseSystemOut(false);
			System.setOut(stdout);
			xlet.destroyXlet(true);
		}
	}
}
