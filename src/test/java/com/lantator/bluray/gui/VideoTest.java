package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.bluray.system.RegisterAccess;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lantator.bluray.VideoPlayer;

import standin.Launcher;

/**
 * Playback of the stand-in disc's playlists through VideoPlayer: each letter key of the screen
 * runs a playback command, and the screen collects the player's events in $events.
 */
public class VideoTest {

	static TestXlet xlet;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("bluray.vfs.root", new File("target/test-classes/disc").getAbsolutePath());
		xlet = TestXlet.start("video");
	}

	@AfterClass
	public static void stop() throws Exception {
		xlet.destroyXlet(true);
	}

	@Before
	public void clearEvents() {
		// Each test sees only the events of its own keys.
		xlet.getCommandHandler().getVM().setVar("$events", "");
	}

	static long ms() {
		// The media time is in nanoseconds: 2 500 000 000 gives 2500 ms.
		return VideoPlayer.getInstance().getMediaTime() / 1000000L;
	}

	/**
	 * Sends the key and checks that playback goes on from the time: the media time has come no
	 * further from it than the time that has passed since the key was sent.
	 */
	static void assertPlaysFrom(long from, char key) throws Exception {
		long sent = System.currentTimeMillis();
		xlet.key(key);
		long now = ms();
		// The upper bound allows for the play time while waiting: from 1000 with 40 ms passed
		// gives 1000 to 1040.
		assertTrue(now + " ms", now >= from && now <= from + System.currentTimeMillis() - sent);
	}

	static void playUntil(final long time) throws Exception {
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return ms() >= time;
			}
		});
	}

	static int psr(int n) {
		return RegisterAccess.getInstance().getPSR(n);
	}

	@Test
	public void playlistsStartFromTheStartAMarkOrATime() throws Exception {
		// the module property startPlaylist started playlist 3
		assertEquals(3, psr(6));
		xlet.key('A');
		xlet.waitForEvents("S1;P1;");
		assertEquals("1", xlet.var("$currentPlaylist"));
		assertEquals(1, psr(6));
		// mark 2 of playlist 1 is at 1 s
		assertPlaysFrom(1000, 'B');
		// 2 s and 12 frames at 24 frames a second
		assertPlaysFrom(2500, 'C');
		xlet.key('D');
		assertEquals(3, psr(6));
		// 'D' plays playlist 3 from 1000 s or later.
		assertTrue(ms() >= 1000000);
		// a malformed time starts at 0
		assertPlaysFrom(0, 'T');
		// a playlist the disc lacks changes nothing
		xlet.key('Q');
		assertEquals(3, psr(6));
		assertEquals("3", xlet.var("$currentPlaylist"));
	}

	@Test
	public void stopPauseAndResume() throws Exception {
		xlet.key('D');
		xlet.key('E');
		xlet.waitForEvents("X;");
		xlet.key('F');
		// R0.0 is a rate of 0, that is paused; R1.0 is normal play.
		xlet.waitForEvents("R0.0;");
		xlet.key('G');
		xlet.waitForEvents("R1.0;");
		// resumePlaylist continues at the time kept when playback stopped
		xlet.key('A');
		xlet.key('H');
		assertEquals(3, psr(6));
		assertTrue(ms() >= 1000000);
		// loading an image pauses playback and restores the rate afterwards
		clearEvents();
		xlet.key('Y');
		xlet.waitForEvents("R0.0;");
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return VideoPlayer.getInstance().getRate() == 1.0f;
			}
		});
	}

	@Test
	public void playlistEndsAndLoops() throws Exception {
		xlet.key('A');
		xlet.waitForEvents("E1;");
		// playlist 2 from its second mark, looping: it starts again at the mark after its end
		xlet.key('O');
		xlet.waitForEvents("E2;S2;");
		assertTrue(ms() >= 500);
	}

	@Test
	public void chaptersAndMarks() throws Exception {
		xlet.key('A');
		// passing the marks and the second play item
		xlet.waitForEvents("M1;M2;M3;I1;");
		xlet.key('I');
		// PSR 5 holds the chapter number.
		assertEquals(3, psr(5));
		assertEquals("3", xlet.var("$currentChapter"));
		xlet.key('K');
		assertEquals(2, psr(5));
		xlet.key('J');
		assertEquals(3, psr(5));
		// the link points are at 2.2 s and 3.5 s; paused, the time stays where the keys put it
		xlet.key('F');
		xlet.key('L');
		xlet.key('L');
		assertTrue(ms() >= 3500);
		xlet.key('M');
		assertTrue(ms() >= 2200 && ms() < 3500);
		xlet.key('S');
		assertEquals("2", xlet.var("$currentChapter"));
		// a chapter past the last mark is refused, and the menu goes on
		Launcher.sendKey('R');
		// Waits for two frames instead of $done, giving the refused action time to run; 'N' then
		// shows that the menu still answers keys.
		xlet.waitForFrames();
		xlet.key('N');
		assertEquals("2", xlet.var("$currentChapter"));

		// the chapter keys arrive as user events; the player ignores presses less than a second
		// apart
		Launcher.sendKey(Launcher.VK_TRACK_NEXT);
		xlet.waitForEvents("N;");
		// 1100 ms keeps the two presses more than the one-second interval apart.
		Thread.sleep(1100);
		Launcher.sendKey(Launcher.VK_TRACK_PREV);
		xlet.waitForEvents("B;");

		// a registered time code is reported while fast-forwarding
		xlet.key('D');
		xlet.key('U');
		xlet.key('V');
		xlet.waitForEvents("M7;");
		xlet.key('X');
		// after a second of normal play, and a second of fast forward through a playlist without
		// registered time codes, the check still runs: the time code is reported again
		playUntil(ms() + 1000);
		xlet.key('A');
		xlet.key('V');
		// An absolute time: 2 s into playlist 1.
		playUntil(2000);
		xlet.key('X');
		clearEvents();
		xlet.key('D');
		xlet.key('V');
		xlet.waitForEvents("M7;");
		xlet.key('X');
	}

	@Test
	public void ratesAndTime() throws Exception {
		xlet.key('D');
		xlet.key('V');
		xlet.key('V');
		xlet.waitForEvents("R2.0;R4.0;");
		xlet.key('W');
		xlet.waitForEvents("R-2.0;");
		xlet.key('X');
		xlet.waitForEvents("R1.0;");
		xlet.key('N');
		long time = Long.parseLong(xlet.var("$time"));
		// 1 000 000 000 000 ns is 1000 s.
		assertTrue(time >= 1000000000000L);
		// 3 600 000 000 000 ns is one hour.
		assertEquals(3600000000000L, VideoPlayer.getInstance().getDuration());
	}
}
