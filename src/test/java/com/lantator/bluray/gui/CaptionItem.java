package com.lantator.bluray.gui;

/**
 * A row of a DynamicListPanel for the tests: shows its data object in its child label "label".
 */
public class CaptionItem extends DynamicListItem {

	/**
	 * Counts onItemSelected calls.
	 */
	int selected;

	/**
	 * Shows the row index and the data, as "0:a"; ContainerTest looks rows up by these captions.
	 */
	public void setData(Object data, int current, int numberOfListEntries) {
		((Label) getChild("label")).setDefaultPropertyAndApply("caption", current + ":" + data);
	}

	public void onItemSelected() {
		selected++;
	}
}
