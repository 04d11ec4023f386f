package com.lantator.bluray.pureaudio;

import java.util.Properties;

import standin.Launcher;

/**
 * PAXlet with the module properties of the tests; the user presses the green key while the
 * configuration loads.
 */
public class TestPAXlet extends PAXlet {

	protected Properties getModuleProperties(String moduleId, boolean reload) {
		return super.getModuleProperties("paxlet", reload);
	}

	public void loadConfigFile() {
		// Green is sent before the configuration loads, so it arrives while loading runs.
		Launcher.sendKey(404);
		super.loadConfigFile();
	}
}
