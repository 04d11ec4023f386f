package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * customCommand creates the named class and runs it with the xlet, the VM and seven arguments.
 */
public class CustomCommandTest {

	/**
	 * Seven arguments, one and two then five empty, followed by run and the xlet's class name.
	 */
	@Test
	public void customCommandRunsTheNamedClass() throws Exception {
		TestXlet xlet = TestXlet.start("console");
		xlet.keyAndWait(KeyEvent.VK_ENTER, "$after", "yes");
		assertEquals("one,two,,,,,,run," + TestXlet.class.getName(), xlet.var("$custom"));
		xlet.destroyXlet(true);
	}
}
