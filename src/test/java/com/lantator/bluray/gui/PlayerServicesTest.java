/*
 * One xlet of the "player" module is shared by every test: start sets the disc root and the
 * language, deletes the stored file and starts it once, and stop destroys it after the last test.
 * Each test presses letter keys through TestXlet.key, which clears $done and waits until the
 * screen's key action sets it to the key's code, so the variables and the file read after a key
 * reflect the finished action.
 */
package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.media.Controller;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.GainControl;
import javax.media.Player;
import javax.media.StartEvent;

import org.bluray.system.RegisterAccess;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.SoundEffect;

import standin.media.content.audio.x_wav.Handler;

/**
 * Registers, persistent storage and sound effects on a profile 2.0 player.
 */
public class PlayerServicesTest {

	static TestXlet xlet;
	static File info;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("bluray.vfs.root", new File("target/test-classes/disc").getAbsolutePath());
		// Set before start; registers then checks that the audio, subtitle and menu language
		// variables all read back fra.
		System.setProperty("bluray.language", "fra");
		// the binding unit area of the test disc
		info = new File("target/storage/buda/7fff0001/abcd/info.txt");
		// Deleted so that a file left by an earlier run cannot satisfy the checks in
		// valuesAreKeptInTheBindingUnitArea.
		info.delete();
		xlet = TestXlet.start("player");
	}

	@AfterClass
	public static void stop() throws Exception {
		xlet.destroyXlet(true);
	}

	@Test
	public void registers() throws Exception {
		assertEquals("fra", xlet.var("$audioLanguage"));
		assertEquals("fra", xlet.var("$subtitleLanguage"));
		assertEquals("fra", xlet.var("$playerMenuLanguage"));
		assertEquals("2.0", xlet.var("$playerProfile"));
		assertEquals("true", xlet.var("$playerHasBdlive"));
		assertEquals("true", xlet.var("$playerHasPIP"));
		xlet.key('f');
		// 0x646575 holds the ASCII codes of d, e and u, one per byte, which key g then reads back
		// as $lang deu.
		assertEquals(0x646575, RegisterAccess.getInstance().getGPR(10));
		xlet.key('g');
		assertEquals("deu", xlet.var("$lang"));
		// a GPR number out of range is refused
		xlet.key('h');
		assertEquals("deu", xlet.var("$lang"));
	}

	@Test
	public void valuesAreKeptInTheBindingUnitArea() throws Exception {
		xlet.key('a');
		assertEquals("color,blue", new String(Files.readAllBytes(info.toPath())).trim());
		xlet.key('b');
		assertEquals("blue", xlet.var("$loaded"));
		xlet.key('d');
		assertEquals("", xlet.var("$missing"));
		xlet.key('c');
		// After key c the file still exists but holds nothing.
		assertEquals("", new String(Files.readAllBytes(info.toPath())).trim());
		xlet.key('e');
		assertTrue(xlet.var("$storage"), xlet.var("$storage").indexOf("/") > 0);
	}

	static Player player(SoundEffect sound) throws Exception {
		// Reads the private player field by reflection; for a sound that could not be loaded it is
		// null, as the check after key k shows.
		Field f = SoundEffect.class.getDeclaredField("player");
		f.setAccessible(true);
		return (Player) f.get(sound);
	}

	@Test
	public void soundsPlayForTheirLength() throws Exception {
		// the precached sound is the one played
		SoundEffect click = AssetManager.getDefault().getSoundEffect("/sounds/click.wav");
		final Player player = player(click);
		assertNotNull(player);
		// A one-element array, so the anonymous listener can set a flag that this method reads.
		final boolean[] started = new boolean[1];
		player.addControllerListener(new ControllerListener() {
			public void controllerUpdate(ControllerEvent event) {
				if (event instanceof StartEvent) {
					started[0] = true;
				}
			}
		});
		xlet.key('i');
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return started[0];
			}
		});
		// Gain and panning are read after the StartEvent, while the sound plays.
		assertEquals(0.5f, ((GainControl) player.getGainControl()).getLevel(), 0.001f);
		Handler.Panning panning = (Handler.Panning) player.getControl("org.bluray.media.PanningControl");
		assertEquals(-1f, panning.getX(), 0.001f);
		assertEquals(0.5f, panning.getY(), 0.001f);
		// 2400 frames at 8 kHz: 0.3 s
		assertEquals(300000000L, player.getDuration().getNanoseconds());
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return player.getState() != Controller.Started;
			}
		});
		// The same instance comes back, so the asset manager keeps the sound effect and plays the
		// one it had precached.
		assertTrue(click == AssetManager.getDefault().getSoundEffect("/sounds/click.wav"));

		xlet.key('j');
		Player disc = player(AssetManager.getDefault().getSoundEffect("bd://SOUND:1"));
		// 100000000 ns is 0.1 s.
		assertEquals(100000000L, disc.getDuration().getNanoseconds());
		// a missing sound has no player
		xlet.key('k');
		assertEquals(null, player(AssetManager.getDefault().getSoundEffect("/sounds/none.wav")));
	}
}
