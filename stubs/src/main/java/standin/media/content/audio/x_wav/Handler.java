/*
 * Stand-in for the Blu-ray player: its player of wav sound effects.
 */
package standin.media.content.audio.x_wav;

import java.io.File;
import java.net.URL;

import javax.media.IncompatibleSourceException;
import javax.media.protocol.DataSource;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.bluray.media.PanningControl;

import standin.ClockPlayer;
import standin.Gain;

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

	/**
	 * The position of the sound: x from left (-1) to right (1), y from back to front.
	 */
	public class Panning implements PanningControl {
		private float x;
		private float y;

		/**
		 * Only stored in this stub, which outputs no sound; a player moves the sound to the
		 * position.
		 */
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
