package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.havi.ui.HSceneFactory;
import org.junit.Test;

import standin.Launcher;

/**
 * Layouts, scrolled panels, lists, radio button groups and lists filled from code.
 */
public class ContainerTest {

	private static String caption(SComponent c) {
		return c instanceof Button ? ((Button) c).getLabel().transCaption : ((Label) c).transCaption;
	}

	@Test
	public void containersArrangeAndScrollTheirChildren() throws Exception {
		final TestXlet xlet = TestXlet.start("containers");
		final Screen screen = xlet.getCurrentScreen();
		// vertical layout with 10 pixels between the children
		assertEquals(30, screen.getChild("c2").getBounds().y);
		assertEquals(60, screen.getChild("c3").getBounds().y);

		xlet.keyAndWait(KeyEvent.VK_ENTER, "$moved", "yes");
		assertEquals("1", xlet.var("$choice"));
		// the panel scrolled so that the fourth button is at its top
		assertEquals(0, screen.getChild("s4").getBounds().y);

		screen.setFocus(screen.getChild("s1"));
		for (int i = 2; i <= 5; i++) {
			final String next = "s" + i;
			Launcher.sendKey(KeyEvent.VK_DOWN);
			TestXlet.waitFor(new TestXlet.Check() {
				public boolean done() {
					return screen.getFocus().getId().equals(next);
				}
			});
		}
		// the focused button is scrolled into the panel
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				int y = screen.getChild("s5").getBounds().y;
				return y >= 0 && y <= 80;
			}
		});

		// an animated move scrolls the panel back over its scroll time and leaves the focus
		final SComponent s4 = screen.getChild("s4");
		screen.setFocus(screen.getChild("cmd"));
		xlet.keyAndWait('a', "$animated", "yes");
		assertEquals("cmd", screen.getFocus().getId());
		assertTrue(s4.getBounds().y < 120);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return s4.getBounds().y > 0;
			}
		});

		ListPanel list = (ListPanel) screen.getChild("list");
		assertEquals("one", caption(screen.getChild("list_btn1")));
		assertEquals("three", caption(screen.getChild("list_btn3")));
		list.setSelection(3, false);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return "four".equals(caption(screen.getChild("list_btn1")));
			}
		});

		((DynamicListPanel) screen.getChild("dynlist")).setData(new Object[] {"a", "b", "c"});
		((DynScrolledPanel) screen.getChild("dynscroll")).setData(new Object[] {"x", "y", "z"});
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return "0:a".equals(caption(screen.getChild("row_copy_1").getChild("label")))
						&& "y".equals(caption(screen.getChild("itemcopy1").getChild("label")));
			}
		});
		xlet.destroyXlet(true);
	}

	@Test
	public void screenClearsItsClearRegion() throws Exception {
		TestXlet xlet = TestXlet.startAndDraw("clear");
		BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
		assertEquals(0xffff0000, plane.getRGB(140, 140));
		// the box vanishes beyond the screen's bounds too
		xlet.getCurrentScreen().getChild("box").setProperty("visible", "false");
		xlet.updateFrame();
		assertEquals(0, plane.getRGB(140, 140));
		xlet.destroyXlet(true);
	}
}
