package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.havi.ui.HSceneFactory;
import org.junit.Test;

import com.lantator.bluray.AssetManager;

import standin.Launcher;

/**
 * The screen commands change properties, states, focus and screens, and start animations and
 * timers whose events reach the screen's actions.
 */
public class ScreenCommandsTest {

	@Test
	public void screenCommandsAndTheirEvents() throws Exception {
		final TestXlet xlet = TestXlet.start("commands");
		// The load action has run once at the start.
		assertEquals("1", xlet.var("$loads"));
		xlet.keyAndWait(KeyEvent.VK_ENTER, "$global", "done");
		assertEquals("1", xlet.var("$shows"));
		assertEquals("changed", xlet.var("$caption"));
		assertEquals("yes", xlet.var("$disabled"));
		// Only the first three letters of the states are fixed.
		assertEquals("SDA", xlet.var("$states").substring(0, 3));
		assertEquals("blink", xlet.var("$anim"));
		// the animation's and the timer's events come on later frames
		xlet.waitForValue("$markerSeen", "blinkhalf");
		xlet.waitForValue("$ended", "blink");
		xlet.waitForValue("$timers", "t1");
		assertEquals("other", xlet.getCurrentScreen().getFocus().getId());

		// an unknown focus target changes nothing
		xlet.keyAndWait(KeyEvent.VK_RIGHT, "$keyCode", "39");
		assertEquals("other", xlet.getCurrentScreen().getFocus().getId());
		xlet.keyAndWait(KeyEvent.VK_2, "$hidden", "label");
		// Hiding a label leaves the current screen as it was.
		assertEquals("commands", xlet.getCurrentScreen().getId());

		xlet.keyAndWait(KeyEvent.VK_ENTER, "$loaded2", "yes");
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return "commands2".equals(xlet.getCurrentScreen().getId());
			}
		});
		assertEquals("target", xlet.getCurrentScreen().getFocus().getId());
		Launcher.sendKey(KeyEvent.VK_ENTER);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return "first".equals(xlet.getCurrentScreen().getFocus().getId());
			}
		});
		Launcher.sendKey(KeyEvent.VK_ENTER);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return xlet.getCurrentScreen().getFocus() == null;
			}
		});

		xlet.destroyXlet(true);
		// The destroy action still runs and sets its variable.
		assertEquals("yes", xlet.var("$destroyed"));
	}

	@Test
	public void missingScreenIsShownEmpty() throws Exception {
		final TestXlet xlet = TestXlet.start("commands");
		xlet.keyAndWait(KeyEvent.VK_ENTER, "$global", "done");
		// the screen file does not exist: an empty screen is shown and the menu goes on
		Launcher.sendKey(KeyEvent.VK_1);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				// The empty screen has no id.
				return xlet.getCurrentScreen().getId() == null;
			}
		});
		xlet.destroyXlet(true);
	}

	@Test
	public void widgetsTakeTheFocusRedrawAndAnimate() throws Exception {
		TestXlet xlet = TestXlet.start("widgets");
		// without a focus property the first child of the nested menu takes the focus
		assertEquals("b1", xlet.getCurrentScreen().getFocus().getId());
		// an empty suffix from a variable plays the whole animation
		xlet.keyAndWait(KeyEvent.VK_ENTER, "$faded", "yes");
		// the event's shortcut animates its own widget
		xlet.keyAndWait(KeyEvent.VK_RIGHT, "$glowed", "yes");

		// Paused so that frames are drawn only by the explicit calls below.
		xlet.pauseXlet();
		xlet.updateFrame();
		Screen screen = xlet.getCurrentScreen();
		BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
		int x = 0;
		// Finds the first white column on row 340, a pixel of the text.
		while (ImageTest.color(plane, x, 340) != 0xffffffff) {
			x++;
		}
		// a change of the text colour alone is drawn
		screen.getChild("text").setProperty("font.color", "ffff0000");
		// One step of the loop with an elapsed time of 0, then the drawing.
		xlet.update(0);
		xlet.updateFrame();
		assertEquals(0xffff0000, ImageTest.color(plane, x, 340));
		// the images of the button and the panel are freed as the cache evicts them, then drawn
		// elsewhere
		AssetManager.getDefault().getImage("/images/blue.gif").freeImage();
		AssetManager.getDefault().getImage("/images/red.png").freeImage();
		screen.getChild("b1").setProperty("x", "50");
		screen.getChild("panel").setProperty("x", "50");
		xlet.update(0);
		xlet.updateFrame();
		// The blue button and the red panel are drawn at their new x of 50.
		assertEquals(0xff0000ff, ImageTest.color(plane, 55, 105));
		assertEquals(0xffff0000, ImageTest.color(plane, 55, 205));
		xlet.destroyXlet(true);
	}
}
