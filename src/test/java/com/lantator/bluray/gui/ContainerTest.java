package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;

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
	public void radioGroupsStartAtTheirDefaultAndLoopTheirCheckboxes() throws Exception {
		TestXlet xlet = TestXlet.start("containers");
		// without activeIndex the default position is selected and stored
		xlet.waitForValue("$dp", "2");
		RadioButtonGroup loop = (RadioButtonGroup) xlet.getCurrentScreen().getChild("loop");
		loop.setSelectedIndex(10, false);
		// one checkbox for each of the 15 buttons, the one shown under the selected button, the
		// second of the third copied set
		int checkboxes = 0;
		for (int i = 0; i < loop.getChildren().size(); i++) {
			SComponent c = (SComponent) loop.getChildren().get(i);
			if (c.getId().indexOf("check") >= 0) {
				checkboxes++;
				if (c.isVisible()) {
					assertEquals(loop.getChild("l2copy3").getBounds().x, c.getBounds().x);
				}
			}
		}
		assertEquals(15, checkboxes);
		xlet.destroyXlet(true);
	}

	/**
	 * The row of the horizontal list that shows the caption, at x, focused if asked.
	 */
	private static boolean row(Screen screen, String caption, int x, boolean focused) {
		List rows = ((SContainer) screen.getChild("hlist")).getChildren();
		for (int i = 0; i < rows.size(); i++) {
			SComponent row = (SComponent) rows.get(i);
			if (row instanceof CaptionItem && caption.equals(caption(row.getChild("label")))) {
				return row.getBounds().x == x && (!focused || screen.getFocus().getParent() == row);
			}
		}
		return false;
	}

	@Test
	public void horizontalListsFlipTheirPagesAndRowsHandleTheirOwnEvents() throws Exception {
		final TestXlet xlet = TestXlet.start("containers");
		final Screen screen = xlet.getCurrentScreen();
		((DynamicListPanel) screen.getChild("hlist")).setData(new Object[] {"a", "b", "c", "d", "e", "f"});
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return row(screen, "0:a", 0, false) && row(screen, "1:b", 200, false) && row(screen, "2:c", 400, false);
			}
		});
		// the script makes the list flip by pages
		Launcher.sendKey('h');
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return row(screen, "0:a", 0, true);
			}
		});
		Launcher.sendKey(KeyEvent.VK_RIGHT);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return row(screen, "1:b", 200, true);
			}
		});
		xlet.keyAndWait(KeyEvent.VK_ENTER, "$row", "1:b");
		Launcher.sendKey(KeyEvent.VK_RIGHT);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return row(screen, "2:c", 400, true);
			}
		});
		Launcher.sendKey(KeyEvent.VK_RIGHT);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return row(screen, "3:d", 0, true) && row(screen, "4:e", 200, false) && row(screen, "5:f", 400, false);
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
