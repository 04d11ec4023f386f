package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.Test;

import standin.Launcher;

/**
 * The screen commands change properties, states, focus and screens, and start animations and
 * timers whose events reach the screen's actions.
 */
public class ScreenCommandsTest {

	@Test
	public void screenCommandsAndTheirEvents() throws Exception {
		final TestXlet xlet = TestXlet.start("commands");
		assertEquals("1", xlet.var("$loads"));
		xlet.keyAndWait(KeyEvent.VK_ENTER, "$global", "done");
		assertEquals("1", xlet.var("$shows"));
		assertEquals("changed", xlet.var("$caption"));
		assertEquals("yes", xlet.var("$disabled"));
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
				return xlet.getCurrentScreen().getId() == null;
			}
		});
		xlet.destroyXlet(true);
	}
}
