/*
 * Drives one TestPAXlet through the launcher: start waits for its first screen, then each test
 * sends keys and reads VM variables or screen components. All tests work on the same running xlet,
 * so the list, selection or playback rate one test leaves is what the next one finds. key and
 * waitFor form a handshake in which a key counts as handled once $done holds its code.
 */
package com.lantator.bluray.pureaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lantator.bluray.VideoPlayer;
import com.lantator.bluray.gui.Button;
import com.lantator.bluray.gui.SComponent;

import standin.Launcher;

/**
 * PAXlet reads /misc/data.dat of the test disc into the VM, preselects audio streams by colour
 * key and fills its track lists.
 */
public class PAXletTest {

	static TestPAXlet xlet;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("bluray.vfs.root", new File("target/test-classes/disc").getAbsolutePath());
		xlet = (TestPAXlet) Launcher.start(TestPAXlet.class.getName(), new String[0]);
		// A null value waits only for the first screen; $done is not checked yet.
		waitFor("$done", null);
	}

	@AfterClass
	public static void stop() throws Exception {
		xlet.destroyXlet(true);
	}

	static String var(String name) {
		return xlet.getCommandHandler().getVM().getValue(name);
	}

	static void waitFor(String name, String value) throws Exception {
		// Polls every 50 ms, at most 200 times (about 10 s), until a screen is current and, for a
		// non-null value, the variable equals it.
		for (int i = 0; i < 200 && (xlet.getCurrentScreen() == null || (value != null && !value.equals(var(name)))); i++) {
			Thread.sleep(50);
		}
		// Checked again after the loop, so a timeout fails with the variable's current value in
		// the message.
		assertTrue(name + " is " + var(name), xlet.getCurrentScreen() != null && (value == null || value.equals(var(name))));
	}

	static void key(char c) throws Exception {
		// Clearing $done first keeps the previous key's report from ending the wait at once when
		// the same key is sent twice, as 'd' is below.
		xlet.getCommandHandler().getVM().setVar("$done", "");
		Launcher.sendKey(c);
		// The expected report is the decimal char code, so key('a') waits for "97".
		waitFor("$done", "" + (int) c);
	}

	static String caption(String id) {
		// Fails with a ClassCastException if the child is not a Button.
		return ((Button) xlet.getCurrentScreen().getChild(id)).getLabel().getProperty("caption");
	}

	@Test
	public void configurationIsInTheVM() throws Exception {
		assertEquals("3", var("$numTracks"));
		assertEquals("3", var("$numStreams"));
		assertEquals("2", var("$audio_green_index"));
		assertEquals("red", var("$audio_1_color"));
		assertEquals("Commentary", var("$audio_3_text"));
		assertEquals("true", var("$hasFeatureBOOKLET"));
		assertEquals("false", var("$hasFeatureLYRICS"));
	}

	@Test
	public void colourKeysPreselectAudio() throws Exception {
		// green was pressed while the configuration loaded
		waitFor("$lastAudioSelect", "2");
		// 403 to 406 are the red, green, yellow and blue key codes; red picks stream 1, whose
		// colour is red in configurationIsInTheVM.
		Launcher.sendKey(405);
		waitFor("$lastAudioSelect", "3");
		// no stream is blue
		Launcher.sendKey(406);
		// A colour that no stream has gives -1.
		waitFor("$lastAudioSelect", "-1");
		Launcher.sendKey(403);
		waitFor("$lastAudioSelect", "1");
	}

	@Test
	public void trackLists() throws Exception {
		key('a');
		assertEquals("Song", var("$title1"));
		assertEquals("u2", var("$title4"));
		key('b');
		// the second column, with the separator before the second track
		assertEquals("   1. Einleitung", caption(".list.track1"));
		assertEquals("      Part two", caption(".list.track2"));
		assertFalse(xlet.getCurrentScreen().getChild(".list.track2").isEnabled());
		assertEquals("   2. Lied", caption(".list.track3"));
		assertEquals("   3. Schluss", caption(".list.track4"));
		// Three tracks and the separator fill four rows, so the fifth row is hidden.
		assertFalse(xlet.getCurrentScreen().getChild(".list.track5").isVisible());
		key('c');
		assertEquals("4", var("$currentListIndex"));
		key('h');
		SComponent grid = xlet.getCurrentScreen().getChild("grid");
		assertTrue(grid.getChild("this.track3").isVisible());
		assertFalse(grid.getChild("this.track4").isVisible());
		assertEquals("2", grid.getProperty("VISIBLEROWS"));
	}

	/**
	 * Traced: two 'd' presses reach 4.0, 'e' then gives -2.0, after 'f' another 'e' still leaves
	 * -2.0, and 'g' returns to 1.0.
	 */
	@Test
	public void fastForwardStepsThroughTheRates() throws Exception {
		key('j');
		key('d');
		key('d');
		assertEquals(4.0f, VideoPlayer.getInstance().getRate(), 0.001f);
		key('e');
		assertEquals(-2.0f, VideoPlayer.getInstance().getRate(), 0.001f);
		key('f');
		key('e');
		assertEquals(-2.0f, VideoPlayer.getInstance().getRate(), 0.001f);
		key('g');
		assertEquals(1.0f, VideoPlayer.getInstance().getRate(), 0.001f);
	}
}
