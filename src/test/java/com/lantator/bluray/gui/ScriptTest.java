/*
 * Starts the "script" module afresh for each test, presses a key whose action the script engine
 * runs, and reads back the variables the action sets. The first test waits on $frameFired before
 * reading the others, so they are read only after the action has run.
 */
package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The script engine runs a screen's actions from the remote's keys.
 */
public class ScriptTest {

	private TestXlet xlet;

	@Before
	public void start() throws Exception {
		xlet = TestXlet.start("script");
	}

	@After
	public void stop() throws Exception {
		xlet.destroyXlet(true);
	}

	@Test
	public void actionRunsBlocksTermsAndCommands() throws Exception {
		// Set before the key, because the action's if and elseif branches test it.
		xlet.getCommandHandler().getVM().setVar("$flag", "true");
		xlet.keyAndWait(KeyEvent.VK_ENTER, "$frameFired", "yes");
		assertEquals("1", xlet.var("$n"));
		long r = Long.parseLong(xlet.var("$r"));
		// $r must lie between 100 and 109 inclusive.
		assertTrue(r >= 100 && r < 110);
		assertEquals(">Hello world!", xlet.var("$s"));
		assertEquals("Hello", xlet.var("$sub"));
		assertEquals("7", xlet.var("$idx"));
		// $flag is true, so "not $flag" fails and the elseif runs
		assertEquals("elseif", xlet.var("$branch"));
		assertEquals("else", xlet.var("$second"));
		assertEquals("helper:abc", xlet.var("$helped"));
		assertEquals("lib:xyz", xlet.var("$fromLibrary"));
	}

	@Test
	public void inlineEventRunsItsCommand() throws Exception {
		xlet.keyAndWait(KeyEvent.VK_RIGHT, "$selected", ".run");
	}
}
