package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import org.bluray.system.RegisterAccess;
import org.bluray.ti.DiscManager;
import org.havi.ui.HScreen;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lantator.bluray.SystemInfoManager;
import com.lantator.bluray.TopMenuXlet;

import standin.Launcher;

/**
 * The top menu key, title selection, disc events and the background plane.
 */
public class TopMenuTest {

	static TestXlet xlet;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the start, so the xlet reads the test disc.
		System.setProperty("bluray.vfs.root", new File("target/test-classes/disc").getAbsolutePath());
		xlet = TestXlet.start("topmenu");
	}

	@AfterClass
	public static void stop() throws Exception {
		xlet.destroyXlet(true);
	}

	/**
	 * The colour of the middle of the background plane, as the launcher shows it.
	 */
	static int background() {
		// A small plane; 96,54 is its middle.
		BufferedImage plane = new BufferedImage(192, 108, BufferedImage.TYPE_INT_RGB);
		Graphics g = plane.getGraphics();
		HScreen.getDefaultHScreen().getDefaultHBackgroundDevice().paintPlane(g, 192, 108);
		g.dispose();
		// The mask drops the alpha byte, so callers compare 0xRRGGBB values.
		return ImageTest.color(plane, 96, 54) & 0xffffff;
	}

	/**
	 * Presses the top menu key, with the title to select, and waits until the menu has counted
	 * the press. Returns the count.
	 */
	static int topMenu(String title) throws Exception {
		String before = xlet.var("$topMenu");
		// An unset count means no press has been counted yet, so the first press expects 1; "4"
		// expects 5.
		int count = before == null ? 1 : Integer.parseInt(before) + 1;
		Launcher.topMenu(title);
		xlet.waitForValue("$topMenu", "" + count);
		return count;
	}

	@Test
	public void topMenuKeyReachesTheMenu() throws Exception {
		int count = topMenu(null);
		// a wrong IXC path finds nothing: the next press is the only one counted
		Launcher.start(TopMenuXlet.class.getName(), Launcher.TOP_MENU_APP_ID, new String[] {"7fff0001/9999"});
		assertEquals(count + 1, topMenu(null));
	}

	@Test
	public void titlesAreSelected() throws Exception {
		// the player started the menu xlet in the disc's first title
		assertEquals("1", xlet.var("$currentTitle"));
		topMenu("3");
		// PSR 4 follows the selected title.
		assertEquals(3, RegisterAccess.getInstance().getPSR(4));
		assertEquals("3", xlet.var("$currentTitle"));
		xlet.key('a');
		assertEquals("2", xlet.var("$currentTitle"));
		// a title the disc lacks, or an unset variable, changes nothing
		xlet.key('b');
		xlet.key('g');
		topMenu("9");
		assertEquals("2", xlet.var("$currentTitle"));
		try {
			// The title is parsed as a number before any key is sent, so nothing is counted.
			Launcher.topMenu("three");
			fail("a title that is not a number");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void discEvents() throws Exception {
		DiscManager.getDiscManager().eject();
		xlet.keyAndWait('z', "$disc", "ejected");
		DiscManager.getDiscManager().insert("000000000000000000000000000042ab");
		// The screen reports the last four characters of the disc id, here 42ab.
		xlet.keyAndWait('z', "$disc", "42ab");
		// the binding unit folder is named by the disc the xlet started with
		assertEquals(new File(System.getProperty("bluray.bindingunit.root"), "7fff0001/abcd").getPath(),
				SystemInfoManager.getInstance().getBindingUnitPath());
	}

	@Test
	public void backgroundPlane() throws Exception {
		// the module property backgroundImage shows the blue still
		assertEquals(0x0000ff, background());
		// Each key sets another background; 'c' brings back the module's still.
		xlet.key('d');
		assertEquals(0x000000, background());
		xlet.key('e');
		assertEquals(0xff0000, background());
		xlet.key('c');
		assertEquals(0x0000ff, background());
		// a missing image changes nothing
		xlet.key('f');
		assertEquals(0x0000ff, background());
	}
}
