/*
 * Lifecycle of a pluggable feature: start with parameters, update by elapsed milliseconds, draw
 * each frame, then stop.
 */
package com.lantator.bluray;

import com.lantator.bluray.gui.RenderManager;

import java.awt.Graphics2D;

public interface Feature {

	void startFeature(String parameter[]);

	void stopFeature();

	void update(int deltaMillis);

	void drawFrame(Graphics2D g2d, RenderManager renderManager);

	/**
	 * Receives a reference to the xlet.
	 */
	void setXlet(Kaleidoscopelet xlet);
	
}
