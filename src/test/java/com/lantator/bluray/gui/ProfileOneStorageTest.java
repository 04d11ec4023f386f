package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A profile 1.0 player has no binding unit area: values are kept in the application data area,
 * and there is no storage status.
 */
public class ProfileOneStorageTest {

	@Test
	public void valuesAreKeptInTheApplicationDataArea() throws Exception {
		System.setProperty("bluray.vfs.root", new File("target/test-classes/disc").getAbsolutePath());
		// Profile 1.0 only, with profile 2 off, so the player has no binding unit area.
		System.setProperty("bluray.profile.1", "YES");
		System.setProperty("bluray.p1.version.minor", "0");
		System.setProperty("bluray.profile.2", "NO");
		File info = new File("target/storage/ada/7fff0001/4000/info.txt");
		info.delete();
		TestXlet xlet = TestXlet.start("player");
		assertEquals("1.0", xlet.var("$playerProfile"));
		// Cleared so that keyAndWait waits for this key's value, not one left over from the start.
		xlet.getCommandHandler().getVM().setVar("$done", "");
		// Each key sets $done to its own character code.
		xlet.keyAndWait('a', "$done", "" + (int) 'a');
		assertEquals("color,blue", new String(Files.readAllBytes(info.toPath())).trim());
		xlet.keyAndWait('e', "$done", "" + (int) 'e');
		assertEquals("N/A", xlet.var("$storage"));
		xlet.destroyXlet(true);
	}
}
