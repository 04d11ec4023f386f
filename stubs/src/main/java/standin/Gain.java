/*
 * Stand-in for the Blu-ray player: the gain control of its players.
 */
package standin;

import java.awt.Component;

import javax.media.GainChangeListener;
import javax.media.GainControl;

/**
 * A gain control that keeps a level from 0 to 1 and a mute flag.
 */
public class Gain implements GainControl {

	private float level = 1.0f;
	private boolean mute;

	public synchronized float setLevel(float l) {
		level = Math.max(0.0f, Math.min(1.0f, l));
		return level;
	}

	public synchronized float getLevel() {
		return level;
	}

	public synchronized void setMute(boolean m) {
		mute = m;
	}

	public synchronized boolean getMute() {
		return mute;
	}

	public float setDB(float db) {
		return (float) (20 * Math.log10(setLevel((float) Math.pow(10, db / 20))));
	}

	public float getDB() {
		return (float) (20 * Math.log10(getLevel()));
	}

	/**
	 * Listeners are dropped and never told of changes, unlike JMF.
	 */
	public void addGainChangeListener(GainChangeListener listener) {
	}

	public void removeGainChangeListener(GainChangeListener listener) {
	}

	public Component getControlComponent() {
		return null;
	}
}
