package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.media.GainControl;
import javax.media.Player;

import org.bluray.media.PiPControl;
import org.bluray.system.RegisterAccess;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lantator.bluray.VideoPlayer;

/**
 * Audio, subtitle and angle streams, picture in picture, gain and video size on playlist 4 of
 * the test disc (audio eng deu fra, secondary audio eng jpn, subtitles eng and deu as text, three
 * angles, two picture-in-picture streams).
 */
public class StreamsTest {

	static TestXlet xlet;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("bluray.vfs.root", new File("target/test-classes/disc").getAbsolutePath());
		xlet = TestXlet.start("streams");
		// a plays playlist 4, which PSR 6 then holds; every test expects it to be playing.
		xlet.key('a');
	}

	@AfterClass
	public static void stop() throws Exception {
		xlet.destroyXlet(true);
	}

	@Before
	public void clearEvents() {
		// Each test waits for its own events, so those of earlier tests must not remain.
		xlet.getCommandHandler().getVM().setVar("$events", "");
	}

	static int psr(int n) {
		return RegisterAccess.getInstance().getPSR(n);
	}

	static Player player() {
		return VideoPlayer.getInstance().getVideoPlayer();
	}

	@Test
	public void audioStreams() throws Exception {
		xlet.key('b');
		xlet.waitForEvents("A;");
		assertEquals("2", xlet.var("$primaryAudioStream"));
		assertEquals("deu", xlet.var("$primaryAudioStreamLanguage"));
		// a stream the playlist lacks is refused
		xlet.key('c');
		assertEquals("2", xlet.var("$primaryAudioStream"));
		xlet.key('d');
		assertEquals("3", xlet.var("$primaryAudioStream"));
		xlet.key('e');
		assertEquals("2", xlet.var("$secondaryAudioStream"));
		assertEquals("jpn", xlet.var("$secondaryAudioStreamLanguage"));
		assertEquals("true", xlet.var("$secondaryAudioEnabled"));
		xlet.key('f');
		assertEquals("1", xlet.var("$secondaryAudioStream"));
		xlet.key('w');
		assertEquals("false", xlet.var("$secondaryAudioEnabled"));
	}

	@Test
	public void subtitles() throws Exception {
		final SComponent check2 = xlet.getCurrentScreen().getChild("check2");
		// from stream 1 with subtitles off
		xlet.key('i');
		xlet.key('h');
		xlet.key('x');
		// Cleared after the setup keys so only the events of g and h are awaited.
		clearEvents();
		xlet.key('g');
		assertEquals("2", xlet.var("$subtitleStream"));
		assertEquals("deu", xlet.var("$subtitleStreamLanguage"));
		xlet.key('h');
		xlet.waitForEvents("Ttrue;U2;");
		assertEquals("true", xlet.var("$subtitling"));
		// the radio button group linked to $subtitleStream shows stream 2
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return check2.isVisible();
			}
		});
		xlet.key('i');
		assertEquals("1", xlet.var("$subtitleStream"));
		xlet.key('j');
		// Bit 30 of PSR 2 is set.
		assertTrue((psr(2) & 0x40000000) != 0);
		// stream 0 switches subtitles off, also for a playlist not played before
		xlet.key('g');
		xlet.key('h');
		xlet.key('y');
		xlet.key('z');
		// Bit 31 of PSR 2 is clear: subtitles are off.
		assertEquals(0, psr(2) & 0x80000000);
		// a plays playlist 4 again for the tests that follow.
		xlet.key('a');
	}

	@Test
	public void angles() throws Exception {
		xlet.key('k');
		xlet.waitForEvents("G2;");
		assertEquals("2", xlet.var("$currentAngle"));
		// an angle the playlist lacks is refused
		xlet.key('l');
		assertEquals("2", xlet.var("$currentAngle"));
	}

	@Test
	public void pictureInPicture() throws Exception {
		assertEquals("true", xlet.var("$playerHasPIP"));
		xlet.key('m');
		xlet.waitForEvents("Qtrue;");
		assertEquals("true", xlet.var("$pipDisplayOn"));
		xlet.key('n');
		xlet.waitForEvents("W2;");
		// The PiP control reports stream 2 as the event did.
		PiPControl pip = (PiPControl) player().getControl(PiPControl.class.getName());
		assertEquals(2, pip.getCurrentStreamNumber());
		xlet.key('o');
		xlet.key('p');
	}

	@Test
	public void gain() throws Exception {
		xlet.key('q');
		xlet.key('r');
		assertEquals(0.5f, ((GainControl) player().getControl("org.bluray.media.PrimaryGainControl")).getLevel(), 0.001f);
		assertEquals(0.25f, ((GainControl) player().getControl("org.bluray.media.SecondaryGainControl")).getLevel(), 0.001f);
	}

	@Test
	public void videoBoundsAndResolution() throws Exception {
		xlet.key('s');
		// Event V gives the x, y, width and height of the video.
		xlet.waitForEvents("V100,50,960,540;");
		// bounds that leave the screen are cut to the part the player can show
		xlet.key('A');
		xlet.waitForEvents("V1800,0,120,300;");
		xlet.key('u');
		xlet.waitForEvents("Z1280,720;");
		// fractions of the new resolution
		xlet.key('t');
		// Half of 1280 by 720 is 640 by 360.
		xlet.waitForEvents("V0,0,640,360;");
	}

	@Test
	public void streamsAreKeptForEachPlaylist() throws Exception {
		xlet.key('d');
		xlet.key('k');
		xlet.key('v');
		// v switches to playlist 2, which keeps its own primary audio stream, 1.
		assertEquals(2, psr(6));
		assertEquals("1", xlet.var("$primaryAudioStream"));
		xlet.key('a');
		assertEquals(4, psr(6));
		// Back on playlist 4, its audio stream 3 and angle 2 return.
		assertEquals("3", xlet.var("$primaryAudioStream"));
		assertEquals("2", xlet.var("$currentAngle"));
		// No action reported an error along the way.
		assertFalse(xlet.var("$events").indexOf("error") >= 0);
	}
}
