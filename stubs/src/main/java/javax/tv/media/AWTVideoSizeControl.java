/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.media;

import java.awt.Dimension;

import javax.media.Control;

public interface AWTVideoSizeControl extends Control {

	Dimension getSourceVideoSize();

	AWTVideoSize checkSize(AWTVideoSize size);

	boolean setSize(AWTVideoSize size);
}
