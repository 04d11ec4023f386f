/*
 * Drives the "keys" module with remote keys and reads back the script variables its actions set,
 * to check focus moves, activation, a hotkey and keys queued while paused. Each test starts its
 * own xlet and stop destroys it, so every test begins on a fresh screen with the focus on a.
 */
package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Test;

import standin.Launcher;

/**
 * Focus and activation from the remote's keys.
 */
public class KeysTest {

	private TestXlet xlet;

	@After
	public void stop() throws Exception {
		xlet.destroyXlet(true);
	}

	private String focus() {
		return xlet.getCurrentScreen().getFocus().getId();
	}

	@Test
	public void keysMoveFocusActivateAndReachActions() throws Exception {
		xlet = TestXlet.start("keys");
		assertEquals("a", focus());
		xlet.keyAndWait(KeyEvent.VK_ENTER, "$activatedA", "1");
		// Waiting on $lastKey as well shows that the same ENTER press that activated a also
		// reached the screen's key action.
		xlet.waitForValue("$lastKey", KeyEvent.VK_ENTER + "");
		xlet.keyAndWait(KeyEvent.VK_DOWN, "$lastKey", KeyEvent.VK_DOWN + "");
		assertEquals("c", focus());
		xlet.keyAndWait(KeyEvent.VK_UP, "$up", "c");
		assertEquals("a", focus());
		xlet.keyAndWait(KeyEvent.VK_RIGHT, "$rightPressed", "1");
		assertEquals("b", focus());
		// No variable records a move to the left, so the test polls the focus itself.
		Launcher.sendKey(KeyEvent.VK_LEFT);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return "a".equals(focus());
			}
		});
		// the blue key is b's hotkey: it focuses and activates b
		xlet.keyAndWait(406, "$activated", "b");
		assertEquals("b", focus());
		xlet.keyAndWait(Launcher.VK_POPUP_MENU, "$popup", "yes");
	}

	@Test
	public void bufferedKeysAreAllHandled() throws Exception {
		xlet = TestXlet.start("keys");
		// while the update loop is paused the screen only queues keys
		xlet.pauseXlet();
		Launcher.sendKey(KeyEvent.VK_ENTER);
		Launcher.sendKey(KeyEvent.VK_ENTER);
		Launcher.sendKey(KeyEvent.VK_ENTER);
		xlet.startXlet();
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return "3".equals(xlet.var("$activatedA"));
			}
		});
	}
}
