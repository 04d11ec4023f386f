/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui;

import java.awt.Component;

public class HComponent extends Component {

	private static final long serialVersionUID = 1L;

	public HComponent() {
		super();
	}
}
