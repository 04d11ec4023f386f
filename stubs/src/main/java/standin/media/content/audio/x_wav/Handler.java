/*
 * Stand-in for the Blu-ray player: its player of wav sound effects.
 */
package standin.media.content.audio.x_wav;

import java.io.File;
import java.net.URL;

import javax.media.GainChangeListener;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.protocol.DataSource;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.bluray.media.PanningControl;

import standin.ClockPlayer;

/**
 * Plays a wav file on the player's clock for its length (the machine has no audio device), and
 * keeps the gain and the panning position it was given.
 */
public class Handler extends ClockPlayer {

	private Gain gain = new Gain();
	private Panning panning = new Panning();

	public Handler() {
		controls.addElement(gain);
		controls.addElement(panning);
	}

	public void setSource(DataSource source) throws IncompatibleSourceException {
		super.setSource(source);
		try {
			open(new File(new URL(source.getLocator().toExternalForm()).getPath()));
		} catch (Exception e) {
			throw new IncompatibleSourceException(e.getMessage());
		}
	}

	/**
	 * Reads the length of the sound in the file.
	 */
	protected void open(File file) throws Exception {
		AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
		setDuration((long) (format.getFrameLength() * 1000000000.0 / format.getFormat().getFrameRate()));
	}

	class Gain implements GainControl {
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

		public void addGainChangeListener(GainChangeListener listener) {
		}

		public void removeGainChangeListener(GainChangeListener listener) {
		}

		public java.awt.Component getControlComponent() {
			return null;
		}
	}

	/**
	 * The position of the sound: x from left (-1) to right (1), y from back to front.
	 */
	public class Panning implements PanningControl {
		private float x;
		private float y;

		public synchronized void setPosition(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public synchronized float getX() {
			return x;
		}

		public synchronized float getY() {
			return y;
		}

		public java.awt.Component getControlComponent() {
			return null;
		}
	}
}
