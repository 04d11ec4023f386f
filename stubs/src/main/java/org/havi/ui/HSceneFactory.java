/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui;

/**
 * Gives the one full-screen scene of the graphics plane, 1920x1080.
 */
public class HSceneFactory {

	private static HSceneFactory instance = new HSceneFactory();

	private HScene scene;

	private HSceneFactory() {
	}

	public static HSceneFactory getInstance() {
		return instance;
	}

	public synchronized HScene getDefaultHScene() {
		if (scene == null) {
			scene = new HScene(1920, 1080);
		}
		return scene;
	}

	public synchronized void dispose(HScene s) {
		s.dispose();
		if (s == scene) {
			scene = null;
		}
	}
}
