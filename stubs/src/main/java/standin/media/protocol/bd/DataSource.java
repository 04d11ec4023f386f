/*
 * Stand-in for the Blu-ray player: the JMF data source of bd: locators.
 */
package standin.media.protocol.bd;

import java.io.IOException;

import javax.media.Time;

import org.bluray.net.BDLocator;

/**
 * The source of a bd:// locator. Its content type names the handler JMF picks: bluray/playlist
 * for a playlist, bluray/sound for a sound of the disc.
 */
public class DataSource extends javax.media.protocol.DataSource {

	private BDLocator locator;

	public String getContentType() {
		return locator != null && locator.getSoundId() >= 0 ? "bluray/sound" : "bluray/playlist";
	}

	public void connect() throws IOException {
		try {
			locator = new BDLocator(getLocator().toExternalForm());
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	public void disconnect() {
	}

	public void start() throws IOException {
	}

	public void stop() throws IOException {
	}

	public Object getControl(String name) {
		return null;
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Time getDuration() {
		return DURATION_UNKNOWN;
	}
}
