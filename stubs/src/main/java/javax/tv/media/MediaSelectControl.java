/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.media;

import javax.media.Control;

public interface MediaSelectControl extends Control {

	void addMediaSelectListener(MediaSelectListener listener);
}
