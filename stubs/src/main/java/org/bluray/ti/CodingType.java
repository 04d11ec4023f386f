/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.ti;

public class CodingType {

	public static final CodingType PRESENTATION_GRAPHICS = new CodingType("PRESENTATION_GRAPHICS");
	public static final CodingType TEXT_SUBTITLE = new CodingType("TEXT_SUBTITLE");

	private String name;

	private CodingType(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
