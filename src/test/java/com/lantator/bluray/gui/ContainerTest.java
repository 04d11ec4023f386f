package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	/**
	 * Buttons show their caption through their label; any other type of component throws a
	 * ClassCastException.
	 */
	private static String caption(SComponent c) {
		return c instanceof Button ? ((Button) c).getLabel().transCaption : ((Label) c).transCaption;
	}

	/**
	 * Focuses the first of the buttons named prefix1 to prefix + last, and moves down to the last.
	 */
	private static void focusDown(final Screen screen, String prefix, int last) throws InterruptedException {
		// Each down key is waited for, so the next key starts from a known focus.
		screen.setFocus(screen.getChild(prefix + 1));
		for (int i = 2; i <= last; i++) {
			final String next = prefix + i;
			Launcher.sendKey(KeyEvent.VK_DOWN);
			TestXlet.waitFor(new TestXlet.Check() {
				public boolean done() {
					return screen.getFocus().getId().equals(next);
				}
			});
		}
	}

	@Test
	public void containersArrangeAndScrollTheirChildren() throws Exception {
		final TestXlet xlet = TestXlet.start("containers");
		final Screen screen = xlet.getCurrentScreen();
		// vertical layout with 10 pixels between the children
		assertEquals(30, screen.getChild("c2").getBounds().y);
		// a path without a leading dot starts on the screen
		assertEquals(screen.getChild("c2"), screen.getChild("cmd").getChild("column.c2"));
		// Each child starts 30 pixels below the one before.
		assertEquals(60, screen.getChild("c3").getBounds().y);

		xlet.keyAndWait(KeyEvent.VK_ENTER, "$moved", "yes");
		assertEquals("1", xlet.var("$choice"));
		// the panel scrolled so that the fourth button is at its top
		assertEquals(0, screen.getChild("s4").getBounds().y);

		focusDown(screen, "s", 5);
		// the focused button is scrolled into the panel
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				int y = screen.getChild("s5").getBounds().y;
				return y >= 0 && y <= 80;
			}
		});

		// a panel that scrolls by a named animation, and ignores keys while one runs, takes the
		// next key
		focusDown(screen, "p", 3);
		// The selection is counted from 0, so p3 is 2.
		assertEquals(2, ((ScrolledPanel) screen.getChild("slider")).getCurrentSelection());

		// an animated move scrolls the panel back over its scroll time and leaves the focus
		final SComponent s4 = screen.getChild("s4");
		screen.setFocus(screen.getChild("cmd"));
		xlet.keyAndWait('a', "$animated", "yes");
		assertEquals("cmd", screen.getFocus().getId());
		// At once the scroll is not finished; the wait below sees s4 move down past 0.
		assertTrue(s4.getBounds().y < 120);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return s4.getBounds().y > 0;
			}
		});

		ListPanel list = (ListPanel) screen.getChild("list");
		assertEquals("one", caption(screen.getChild("list_btn1")));
		assertEquals("three", caption(screen.getChild("list_btn3")));
		// Index 3 is the fourth entry, and the page now starts there, so the first button shows
		// four.
		list.setSelection(3, false);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return "four".equals(caption(screen.getChild("list_btn1")));
			}
		});
		// new entries are shown on the same page, also when the selection moves before the update
		list.setEntries(new Object[][] {{"1", null}, {"2", null}, {"3", null}, {"4", null}, {"5", null}});
		// The page still starts at index 3, so the first button shows "4" though "5" is selected.
		list.setSelection(4, false);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return "4".equals(caption(screen.getChild("list_btn1")));
			}
		});

		((DynamicListPanel) screen.getChild("dynlist")).setData(new Object[] {"a", "b", "c"});
		((DynScrolledPanel) screen.getChild("dynscroll")).setData(new Object[] {"x", "y", "z"});
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				// Row_copy_1 holds entry 0 with its index, while itemcopy1 holds the second entry
				// without one.
				return "0:a".equals(caption(screen.getChild("row_copy_1").getChild("label")))
						&& "y".equals(caption(screen.getChild("itemcopy1").getChild("label")));
			}
		});
		xlet.destroyXlet(true);
	}

	@Test
	public void radioGroupsStartAtTheirDefaultAndLoopTheirCheckboxes() throws Exception {
		TestXlet xlet = TestXlet.start("containers");
		// without activeIndex the default position is selected and stored with the offset
		xlet.waitForValue("$dp", "3");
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
					// Only the visible checkbox lines up under the selected copy.
					assertEquals(loop.getChild("l2copy3").getBounds().x, c.getBounds().x);
				}
			}
		}
		assertEquals(15, checkboxes);
		// the copies keep the background of their buttons
		assertEquals(0xff303030, loop.getChild("l2copy3").getBackgroundColor());
		// the selected copy is disabled, and enabled again when another button is selected
		assertFalse(loop.getChild("l2copy3").isEnabled());
		loop.setSelectedIndex(11, false);
		assertTrue(loop.getChild("l2copy3").isEnabled());
		xlet.destroyXlet(true);
	}

	/**
	 * The row of the horizontal list that shows the caption, at x, focused if asked.
	 */
	private static boolean row(Screen screen, String caption, int x, boolean focused) {
		// Looks only at CaptionItem rows; false when no row shows the caption, or its place or
		// focus differ.
		List rows = ((SContainer) screen.getChild("hlist")).getChildren();
		for (int i = 0; i < rows.size(); i++) {
			SComponent row = (SComponent) rows.get(i);
			if (row instanceof CaptionItem && caption.equals(caption(row.getChild("label")))) {
				// The focus is on a button inside the row, so its parent is compared.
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
				// Three rows to a page, 200 pixels apart.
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
		// Moving right past the third row flips to the next page, with d, e and f at 0, 200 and
		// 400.
		Launcher.sendKey(KeyEvent.VK_RIGHT);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return row(screen, "3:d", 0, true) && row(screen, "4:e", 200, false) && row(screen, "5:f", 400, false);
			}
		});
		// a row runs its own deselect action when the focus moves on to its button
		assertEquals("yes", xlet.var("$rowDeselected"));
		// the same data again keeps the selection on the last page
		((DynamicListPanel) screen.getChild("hlist")).setData(new Object[] {"a", "b", "c", "d", "e", "f"});
		// Nothing visible is meant to change, so the test waits for frames and not for a
		// condition.
		xlet.waitForFrames();
		assertTrue(row(screen, "3:d", 0, true));
		xlet.destroyXlet(true);
	}

	@Test
	public void screenClearsItsClearRegion() throws Exception {
		TestXlet xlet = TestXlet.startAndDraw("clear");
		BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
		// The first frame has drawn the red box.
		assertEquals(0xffff0000, plane.getRGB(140, 140));
		// the box vanishes beyond the screen's bounds too
		xlet.getCurrentScreen().getChild("box").setProperty("visible", "false");
		xlet.updateFrame();
		// After the redraw the cleared pixel is fully transparent.
		assertEquals(0, plane.getRGB(140, 140));
		xlet.destroyXlet(true);
	}
}
