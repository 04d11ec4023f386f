/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.xlet;

public interface XletContext {

	public static final String ARGS = "javax.tv.xlet.args";

	Object getXletProperty(String key);
}
