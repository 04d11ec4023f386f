/*
 * Arranges child components named this.track1 to this.trackN as a grid and sets up their up and
 * down navigation. At design time a change of width triggers layout, which places each track by
 * its index and sets nexttop and nextbottom. At run time the VISIBLETRACKS property shows only the
 * first tracks and publishes VISIBLEROWS and ENTRYSPERROW. Both paths get the tracks per row by
 * dividing the panel width by the first track's width.
 */
package com.lantator.bluray.pureaudio;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.gui.Panel;
import com.lantator.bluray.gui.SComponent;

import java.awt.Point;

public class SLayoutPanel extends Panel {
	public void setSize(int w, int h) {
		System.out.println("SET SIZE!!!");
		super.setSize(w, h);
	}

	protected void layout() {
		if (AssetManager.getDefault().isDesignTime()) {
			System.out.println("############# LAYOUT CALLED ########################");
			final int width = getIntProperty("width");
			int childsPerRow = -1;
			int max = getChildCount();
			// With fewer than two children there is no grid to arrange.
			if (max<2) {
				return;
			}
		     SComponent cFirst = getChild("this.track1");
		     // The last track's name comes from the child count, so the children are expected to
		     // be exactly track1 to trackN.
		     SComponent cLast  = getChild("this.track"+max);


			if (cFirst==null || cLast==null) {
				System.out.println("Not all components addet yet, abort...");
				return;
			}
			// The cell width comes from the first track. The minimum of 1 avoids division by zero
			// when the panel is narrower than one cell; a first track without width yet is left to
			// the width check below.
			childsPerRow = Math.max(1,width/Math.max(1, cFirst.getSize().x));

			// Compared below with each cell's row index to detect the last row.
			int lastRow = max/childsPerRow;

			for (int i=0;i<max;i++) {
				SComponent c = getChild("this.track"+(i+1));
				if (c==null) {
					System.out.println("Could not get component for track "+i);
					continue;
				}
				final Point cSize = c.getSize();
				if (cSize.x==0) {
					System.out.println("Abort calculation, children don't have width yet...");
					return;
				}
				// pos child per row
				int idxX = i%childsPerRow;
				int idxY = i/childsPerRow;

				int posX = idxX * cSize.x;
				int posY = idxY * cSize.y;

				c.setDefaultPropertyAndApply("x",  Integer.toString(posX));
				c.setDefaultPropertyAndApply("y",  Integer.toString(posY));


				// set top:
				if (idxY==0) {
					// Top-row cells copy the first track's nexttop, so leaving the top row leads
					// where the first track leads; the first keeps its own.
					if (i>0) {
						c.setDefaultPropertyAndApply("nexttop", cFirst.getProperty("nexttop"));
					}
				} else {
					// get from above
					int idxItemAbove = (((idxY-1)*childsPerRow)+idxX);
					SComponent cAbove = getChild("this.track"+(idxItemAbove+1));
					c.setDefaultPropertyAndApply("nexttop", c.getRelativeIDTo(cAbove));
				}

				// set bottom:
				if (idxY==lastRow && i<max-1) {
					if (i<max-1) {
						c.setDefaultPropertyAndApply("nextbottom", cLast.getProperty("nextbottom"));
					}
				} else {
					int idxItemBelow = (((idxY+1)*childsPerRow)+idxX);
					if (idxItemBelow < max) {
						SComponent cBelow = getChild("this.track"+(idxItemBelow+1));
						c.setDefaultPropertyAndApply("nextbottom", c.getRelativeIDTo(cBelow));
					} else {
						c.setDefaultPropertyAndApply("nextbottom", cLast.getProperty("nextbottom"));
					}
				}
			}
		}
	}

	/**
	 * Runs after the superclass has stored the value.
	 */
	public void setProperty(String key, String val) {
		super.setProperty(key, val);
		if (AssetManager.getDefault().isDesignTime()) {
			if ("width".equals(key)) {
				layout();
			}
		} else {
			if ("VISIBLETRACKS".equals(key)) {
				// Tracks 1 to numTracks become visible and the rest hidden; every track child must
				// exist, and track1 needs a nonzero width for the division below.
				int numTracks = Integer.parseInt(val);
				int max = getChildCount();
				for (int i=0;i<max;i++) {
					SComponent c = getChild("this.track"+(i+1));
					System.out.println("Set "+c +" VISIBLE: "+(i<numTracks));
					c.setDefaultPropertyAndApply("visible", (i<numTracks)+"");
				}
				SComponent cFirst = getChild("this.track1");
				int width = getIntProperty("width");
				int childsPerRow = Math.max(1, width/cFirst.getSize().x);
				// Rounds up, so 10 tracks at 4 per row give 2 full rows plus 1, which is 3.
				int visibleRows = numTracks/childsPerRow;
				if (numTracks%childsPerRow>0) {
					visibleRows++;
				}
				setDefaultPropertyAndApply("VISIBLEROWS",visibleRows+"");
				setDefaultPropertyAndApply("ENTRYSPERROW",childsPerRow+"");
			}
		}
	}

}
