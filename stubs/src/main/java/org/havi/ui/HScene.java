/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

/**
 * The xlet's window on the graphics plane. Its graphics draw onto an ARGB image of the plane's
 * size, which the launcher shows over the background plane. Keys the player delivers reach the key
 * listeners added to it.
 */
public class HScene extends Container {

	private static final long serialVersionUID = 1L;

	private BufferedImage plane;

	HScene(int width, int height) {
		plane = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		setSize(width, height);
	}

	/**
	 * The player hands a key of the remote to the scene's key listeners. The scene is shown
	 * through its plane, not as an AWT window, so AWT's focus manager never routes keys to it.
	 */
	public void deliverKey(KeyEvent e) {
		processKeyEvent(e);
	}

	public Graphics getGraphics() {
		Graphics2D g = plane.createGraphics();
		g.setClip(0, 0, plane.getWidth(), plane.getHeight());
		return g;
	}

	/**
	 * The graphics plane, for the launcher's window and for tests that read its pixels.
	 */
	public BufferedImage getPlane() {
		return plane;
	}

	public void dispose() {
		setVisible(false);
		KeyListener[] l = getKeyListeners();
		for (int i = 0; i < l.length; i++) {
			removeKeyListener(l[i]);
		}
	}
}
