/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.media;

import java.awt.Rectangle;

import javax.media.Control;

public interface VideoPresentationControl extends Control {

	Rectangle setClipRegion(Rectangle clipRect);
}
