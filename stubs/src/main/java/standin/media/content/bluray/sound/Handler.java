/*
 * Stand-in for the Blu-ray player: its player of the disc's sounds.
 */
package standin.media.content.bluray.sound;

import java.io.File;

import javax.media.IncompatibleSourceException;
import javax.media.protocol.DataSource;

import org.bluray.net.BDLocator;

/**
 * Plays the sound of a bd://SOUND:N locator, which the stand-in disc keeps as the wav file
 * BDMV/AUXDATA/soundN.wav.
 */
public class Handler extends standin.media.content.audio.x_wav.Handler {

	public void setSource(DataSource source) throws IncompatibleSourceException {
		this.source = source;
		try {
			int sound = new BDLocator(source.getLocator().toExternalForm()).getSoundId();
			// A player reads the sounds from sound.bdmv instead.
			open(new File(System.getProperty("bluray.vfs.root"), "BDMV/AUXDATA/sound" + sound + ".wav"));
		} catch (Exception e) {
			throw new IncompatibleSourceException(e.getMessage());
		}
	}
}
