/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.media;

public interface MediaSelectListener extends java.util.EventListener {

	void selectionComplete(MediaSelectEvent event);
}
