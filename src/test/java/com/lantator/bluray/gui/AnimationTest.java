package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.havi.ui.HSceneFactory;
import org.junit.Test;

/**
 * Key frame animations interpolate linear, quadratic, bezier and hard, in frames or ms, looped,
 * with markers; alpha and clipping show in the drawn pixels.
 */
public class AnimationTest {

	private Screen screen;

	/**
	 * Starts animation "a": it begins on the next update, shows its start frame on the one
	 * after, and then advances by the given time.
	 */
	private SComponent play(String id, int ms) {
		SComponent c = screen.getChild(id);
		c.setCurrentAnimation("a");
		// Two zero updates: the first starts the animation, the second shows its start frame.
		c.update(0);
		c.update(0);
		c.update(ms);
		return c;
	}

	private int xAfter(String id, int ms) {
		return play(id, ms).getBounds().x;
	}

	@Test
	public void animationsInterpolateKeyFrames() throws Exception {
		TestXlet xlet = TestXlet.start("animations");
		// the test advances the animations itself
		xlet.pauseXlet();
		screen = xlet.getCurrentScreen();
		assertEquals(50, xAfter("lin", 500));
		assertEquals(25, xAfter("quad", 500));
		assertEquals(87, xAfter("bez", 500));
		// Hard keeps its start value halfway.
		assertEquals(0, xAfter("hard", 500));
		assertEquals(50, xAfter("frames", 500));
		// key frames 1 and 40 stay apart: halfway from 40 ms to 1600 ms
		assertEquals(54, xAfter("frames40", 820));
		assertEquals(50, xAfter("loop", 1500));

		xAfter("marked", 400);
		// the marker event is queued and handled on the next update
		screen.getChild("marked").update(0);
		assertEquals("am", xlet.var("$marker"));

		// a frame action runs when the time reaches its key frame, and the animation ends at its
		// last key frame
		SComponent timed = play("timed", 50);
		// At 50 ms the frame action is not yet reached.
		timed.update(0);
		assertEquals(null, xlet.var("$fired"));
		assertEquals(null, xlet.var("$ended"));
		// 50 + 60 = 110 ms passes the key frame at 100, so its action runs.
		timed.update(60);
		assertEquals("100", xlet.var("$fired"));
		timed.update(200);
		// Like the marker, the end event is handled on the next update.
		timed.update(0);
		assertEquals("yes", xlet.var("$ended"));

		play("fade", 500);
		// Draws the faded component into the plane.
		xlet.updateFrame();
		BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
		// The top byte of an ARGB pixel is its alpha.
		int alpha = plane.getRGB(305, 305) >>> 24;
		// Half of 255, within 2 for rounding in the blend.
		assertEquals(128, alpha, 2);
		// the clipping container cuts its wide child
		assertEquals(0xffff0000, plane.getRGB(405, 305));
		// 0 is a fully transparent pixel: nothing was drawn there.
		assertEquals(0, plane.getRGB(430, 305));
		xlet.destroyXlet(true);
	}
}
