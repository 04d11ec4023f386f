/*
 * Stand-in for the Blu-ray player: its player of the disc's playlists, with the BD-J controls.
 */
package standin.media.content.bluray.playlist;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Vector;

import javax.media.IncompatibleSourceException;
import javax.media.Time;
import javax.media.protocol.DataSource;
import javax.tv.media.AWTVideoSize;
import javax.tv.media.AWTVideoSizeControl;
import javax.tv.media.MediaSelectControl;
import javax.tv.media.MediaSelectEvent;
import javax.tv.media.MediaSelectListener;

import org.bluray.media.AngleChangeEvent;
import org.bluray.media.AngleChangeListener;
import org.bluray.media.AngleControl;
import org.bluray.media.AudioControl;
import org.bluray.media.InvalidAngleException;
import org.bluray.media.InvalidPlayListException;
import org.bluray.media.PiPControl;
import org.bluray.media.PiPStatusEvent;
import org.bluray.media.PiPStatusListener;
import org.bluray.media.PlayListChangeControl;
import org.bluray.media.PlaybackControl;
import org.bluray.media.PlaybackListener;
import org.bluray.media.PlaybackMarkEvent;
import org.bluray.media.PlaybackPlayItemEvent;
import org.bluray.media.PrimaryAudioControl;
import org.bluray.media.PrimaryGainControl;
import org.bluray.media.SecondaryAudioControl;
import org.bluray.media.SecondaryGainControl;
import org.bluray.media.StreamNotAvailableException;
import org.bluray.media.SubtitlingControl;
import org.bluray.net.BDLocator;
import org.bluray.system.RegisterAccess;
import org.bluray.ti.CodingType;
import org.davic.media.LanguageNotAvailableException;
import org.davic.media.MediaPresentedEvent;
import org.davic.media.MediaTimePositionChangedEvent;
import org.davic.media.MediaTimePositionControl;
import org.dvb.media.SubtitleListener;
import org.dvb.media.SubtitleNotSelectedEvent;
import org.dvb.media.SubtitleSelectedEvent;

import standin.ClockPlayer;
import standin.Gain;
import standin.DiscModel;

/**
 * Plays the playlists of the disc model on the player's clock. It writes the status registers
 * a player writes (PSR 1, 2, 3, 5, 6, 7, 8, 12, 14), reports marks and play items as they are
 * passed, and keeps the streams, angle, picture-in-picture state, gain and video size that the
 * controls select.
 */
public class Handler extends ClockPlayer {

	private DiscModel.Playlist playlist;

	private Vector playbackListeners = new Vector();
	private Vector subtitleListeners = new Vector();
	private Vector selectListeners = new Vector();
	private Vector pipListeners = new Vector();
	private Vector angleListeners = new Vector();

	private PlaylistChange playlistChange = new PlaylistChange();
	private Playback playback = new Playback();
	private Position position = new Position();
	private Audio primaryAudio = new PrimaryAudio();
	private Audio secondaryAudio = new SecondaryAudio();
	private Gain primaryGain = new PrimaryGain();
	private Gain secondaryGain = new SecondaryGain();
	private Subtitles subtitles = new Subtitles();
	private Angle angle = new Angle();
	private PiP pip = new PiP();
	private VideoSize videoSize = new VideoSize();
	private Select select = new Select();

	public Handler() {
		// the primary audio control comes first, so that it answers for AudioControl
		controls.addElement(primaryAudio);
		controls.addElement(secondaryAudio);
		controls.addElement(primaryGain);
		controls.addElement(secondaryGain);
		controls.addElement(playlistChange);
		controls.addElement(playback);
		controls.addElement(position);
		controls.addElement(subtitles);
		controls.addElement(angle);
		controls.addElement(pip);
		controls.addElement(videoSize);
		controls.addElement(select);
	}

	/**
	 * Takes the playlist of the bd://PLAYLIST: locator.
	 */
	public void setSource(DataSource source) throws IncompatibleSourceException {
		super.setSource(source);
		try {
			selectPlaylist(new BDLocator(source.getLocator().toExternalForm()));
		} catch (Exception e) {
			throw new IncompatibleSourceException(e.getMessage());
		}
	}

	private static RegisterAccess psr() {
		return RegisterAccess.getInstance();
	}

	private static void setBits(int psr, int mask, int value) {
		psr().setPSR(psr, (psr().getPSR(psr) & ~mask) | (value & mask));
	}

	/**
	 * Makes the playlist of the locator current, at the start or at the locator's mark, with its
	 * first streams and angle.
	 */
	private synchronized void selectPlaylist(BDLocator locator) throws InvalidPlayListException {
		DiscModel.Playlist p = DiscModel.getCurrent().getPlaylist(locator.getPlayListId());
		if (p == null) {
			throw new InvalidPlayListException("No playlist " + locator.getPlayListId());
		}
		int mark = locator.getMarkId();
		if (mark >= p.markTimes.length) {
			throw new InvalidPlayListException("No mark " + mark + " in playlist " + p.id);
		}
		playlist = p;
		setDuration(p.duration);
		psr().setPSR(6, p.id);
		setBits(1, 0xFF, p.audio.length > 0 ? 1 : 0);
		setBits(2, 0xFFF, p.subtitles.length > 0 ? 1 : 0);
		setBits(14, 0xFFFF, (p.pipStreams > 0 ? 0x100 : 0) | (p.secondaryAudio.length > 0 ? 1 : 0));
		psr().setPSR(3, 1);
		seek(mark >= 0 ? p.markTimes[mark] : 0);
		postPiPStatus();
	}

	/**
	 * Tells the listeners whether the playlist offers picture in picture.
	 */
	private void postPiPStatus() {
		final boolean available = playlist.pipStreams > 0;
		dispatch(new Runnable() {
			public void run() {
				PiPStatusEvent e = new PiPStatusEvent(pip, available);
				Object[] l = pipListeners.toArray();
				for (int i = 0; i < l.length; i++) {
					((PiPStatusListener) l[i]).piPStatusChange(e);
				}
			}
		});
	}

	/**
	 * Moves the media time and writes the chapter, play item and time registers.
	 */
	private void seek(long time) {
		setMediaTime(new Time(time));
		writeTimeRegisters(getMediaNanoseconds());
	}

	private void writeTimeRegisters(long time) {
		int chapter = playlist.chapterAt(time);
		psr().setPSR(5, chapter == 0 ? 0xFFFF : chapter);
		psr().setPSR(7, playlist.playItemAt(time));
		// the presentation time in 45 kHz ticks
		psr().setPSR(8, (int) (time / 1000000L * 45));
	}

	protected void started() {
		post(new MediaPresentedEvent(this));
	}

	/**
	 * Reports each mark and play item the clock passed.
	 */
	protected void passed(long from, long to) {
		DiscModel.Playlist p;
		synchronized (this) {
			p = playlist;
			writeTimeRegisters(to);
		}
		if (to <= from) {
			return;
		}
		for (int i = 0; i < p.markTimes.length; i++) {
			if (p.markTimes[i] > from && p.markTimes[i] <= to) {
				postMark(i);
			}
		}
		for (int i = 1; i < p.playItems.length; i++) {
			if (p.playItems[i] > from && p.playItems[i] <= to) {
				final PlaybackPlayItemEvent e = new PlaybackPlayItemEvent(playback, i);
				dispatch(new Runnable() {
					public void run() {
						Object[] l = playbackListeners.toArray();
						for (int j = 0; j < l.length; j++) {
							((PlaybackListener) l[j]).playItemReached(e);
						}
					}
				});
			}
		}
	}

	private void postMark(int mark) {
		final PlaybackMarkEvent e = new PlaybackMarkEvent(playback, mark);
		dispatch(new Runnable() {
			public void run() {
				Object[] l = playbackListeners.toArray();
				for (int i = 0; i < l.length; i++) {
					((PlaybackListener) l[i]).markReached(e);
				}
			}
		});
	}

	private void postSubtitleEvent() {
		final boolean on = subtitles.isSubtitlingOn();
		dispatch(new Runnable() {
			public void run() {
				Object[] l = subtitleListeners.toArray();
				for (int i = 0; i < l.length; i++) {
					((SubtitleListener) l[i]).subtitleStatusChanged(on ? (java.util.EventObject) new SubtitleSelectedEvent(subtitles)
							: new SubtitleNotSelectedEvent(subtitles));
				}
			}
		});
	}

	private void postSelection() {
		final MediaSelectEvent e = new MediaSelectEvent(this);
		dispatch(new Runnable() {
			public void run() {
				Object[] l = selectListeners.toArray();
				for (int i = 0; i < l.length; i++) {
					((MediaSelectListener) l[i]).selectionComplete(e);
				}
			}
		});
	}

	private static int indexOf(String[] list, String s) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The base of the controls: none has a component.
	 */
	class Base implements javax.media.Control {
		public Component getControlComponent() {
			return null;
		}
	}

	class PlaylistChange extends Base implements PlayListChangeControl {
		public void selectPlayList(BDLocator locator) throws InvalidPlayListException {
			selectPlaylist(locator);
		}
	}

	class Playback extends Base implements PlaybackControl {
		public void addPlaybackControlListener(PlaybackListener listener) {
			playbackListeners.addElement(listener);
		}

		public void skipToMark(int mark) {
			synchronized (Handler.this) {
				if (mark < 0 || mark >= playlist.markTimes.length) {
					throw new IllegalArgumentException("No mark " + mark);
				}
				seek(playlist.markTimes[mark]);
			}
			postMark(mark);
		}

		public boolean skipToNextMark(int type) {
			int next = -1;
			synchronized (Handler.this) {
				long now = getMediaNanoseconds();
				for (int i = playlist.markTimes.length - 1; i >= 0; i--) {
					if (playlist.markTypes[i] == type && playlist.markTimes[i] > now) {
						next = i;
					}
				}
			}
			if (next < 0) {
				return false;
			}
			skipToMark(next);
			return true;
		}

		/**
		 * Goes to the last mark of the type more than a second before the current time, so
		 * that a press at the start of a chapter goes to the chapter before.
		 */
		public boolean skipToPreviousMark(int type) {
			int previous = -1;
			synchronized (Handler.this) {
				long now = getMediaNanoseconds();
				for (int i = 0; i < playlist.markTimes.length; i++) {
					if (playlist.markTypes[i] == type && playlist.markTimes[i] < now - 1000000000L) {
						previous = i;
					}
				}
			}
			if (previous < 0) {
				return false;
			}
			skipToMark(previous);
			return true;
		}
	}

	class Position extends Base implements MediaTimePositionControl {
		public Time setMediaTimePosition(Time mediaTime) {
			int state = getState();
			Time t;
			synchronized (Handler.this) {
				seek(mediaTime.getNanoseconds());
				t = getMediaTime();
			}
			post(new MediaTimePositionChangedEvent(Handler.this, state, state, state, t));
			return t;
		}
	}

	/**
	 * The primary or the secondary audio control: the stream number is in PSR 1, or in the low
	 * byte of PSR 14.
	 */
	class Audio extends Base implements AudioControl {
		private boolean secondary;

		Audio(boolean secondary) {
			this.secondary = secondary;
		}

		private String[] streams() {
			return secondary ? playlist.secondaryAudio : playlist.audio;
		}

		public synchronized void selectStreamNumber(int num) throws StreamNotAvailableException {
			if (num < 1 || num > streams().length) {
				throw new StreamNotAvailableException("No audio stream " + num);
			}
			setBits(secondary ? 14 : 1, 0xFF, num);
			postSelection();
		}

		public int getCurrentStreamNumber() {
			return psr().getPSR(secondary ? 14 : 1) & 0xFF;
		}

		public void selectLanguage(String lang) throws LanguageNotAvailableException {
			int i = indexOf(streams(), lang);
			if (i < 0) {
				throw new LanguageNotAvailableException("No audio in " + lang);
			}
			try {
				selectStreamNumber(i + 1);
			} catch (StreamNotAvailableException e) {
				throw new LanguageNotAvailableException(e.getMessage());
			}
		}

		public String getCurrentLanguage() {
			int num = getCurrentStreamNumber();
			return num >= 1 && num <= streams().length ? streams()[num - 1] : null;
		}
	}

	class PrimaryAudio extends Audio implements PrimaryAudioControl {
		PrimaryAudio() {
			super(false);
		}
	}

	class SecondaryAudio extends Audio implements SecondaryAudioControl {
		SecondaryAudio() {
			super(true);
		}
	}

	class PrimaryGain extends Gain implements PrimaryGainControl {
	}

	/**
	 * Muting the secondary audio clears its display flag, bit 30 of PSR 14.
	 */
	class SecondaryGain extends Gain implements SecondaryGainControl {
		public synchronized void setMute(boolean m) {
			super.setMute(m);
			setBits(14, 0x40000000, m ? 0 : 0x40000000);
		}
	}

	/**
	 * Subtitles: the stream number is in bits 0-11 of PSR 2, the display flag in bit 31, the
	 * picture-in-picture mode in bit 30; the text subtitle style in PSR 12.
	 */
	class Subtitles extends Base implements SubtitlingControl {
		public void selectStreamNumber(int num) throws StreamNotAvailableException {
			if (num < 1 || num > playlist.subtitles.length) {
				throw new StreamNotAvailableException("No subtitle stream " + num);
			}
			setBits(2, 0xFFF, num);
			postSubtitleEvent();
		}

		public int getCurrentStreamNumber() {
			return psr().getPSR(2) & 0xFFF;
		}

		public void selectLanguage(String lang) throws LanguageNotAvailableException {
			int i = indexOf(playlist.subtitles, lang);
			if (i < 0) {
				throw new LanguageNotAvailableException("No subtitles in " + lang);
			}
			setBits(2, 0xFFF, i + 1);
			postSubtitleEvent();
		}

		public String getCurrentLanguage() {
			int num = getCurrentStreamNumber();
			return num >= 1 && num <= playlist.subtitles.length ? playlist.subtitles[num - 1] : null;
		}

		public boolean isSubtitlingOn() {
			return (psr().getPSR(2) & 0x80000000) != 0;
		}

		public boolean setSubtitling(boolean on) {
			boolean old = isSubtitlingOn();
			setBits(2, 0x80000000, on ? 0x80000000 : 0);
			if (old != on) {
				postSubtitleEvent();
			}
			return old;
		}

		public boolean setPipSubtitleMode(boolean mode) {
			boolean old = isPipSubtitleMode();
			setBits(2, 0x40000000, mode ? 0x40000000 : 0);
			return old;
		}

		public boolean isPipSubtitleMode() {
			return (psr().getPSR(2) & 0x40000000) != 0;
		}

		public CodingType getCurrentSubtitleType() {
			int num = getCurrentStreamNumber();
			if (num < 1 || num > playlist.subtitles.length) {
				return null;
			}
			return playlist.textSubtitles[num - 1] ? CodingType.TEXT_SUBTITLE : CodingType.PRESENTATION_GRAPHICS;
		}

		public void setSubtitleStyle(int style) {
			setBits(12, 0xFF, style);
		}

		public void addSubtitleListener(SubtitleListener listener) {
			subtitleListeners.addElement(listener);
		}
	}

	/**
	 * The angle, in PSR 3.
	 */
	class Angle extends Base implements AngleControl {
		public void addAngleChangeListener(AngleChangeListener listener) {
			angleListeners.addElement(listener);
		}

		public void selectAngle(final int num) throws InvalidAngleException {
			if (num < 1 || num > playlist.angles) {
				throw new InvalidAngleException("No angle " + num);
			}
			psr().setPSR(3, num);
			dispatch(new Runnable() {
				public void run() {
					AngleChangeEvent e = new AngleChangeEvent(angle, num);
					Object[] l = angleListeners.toArray();
					for (int i = 0; i < l.length; i++) {
						((AngleChangeListener) l[i]).angleChange(e);
					}
				}
			});
		}

		public int getCurrentAngle() {
			return psr().getPSR(3) & 0xFF;
		}
	}

	/**
	 * Picture in picture: the display flag is bit 31 of PSR 14, the stream bits 8-15.
	 */
	class PiP extends Base implements PiPControl {
		public void addPiPStatusListener(PiPStatusListener listener) {
			pipListeners.addElement(listener);
		}

		public void setDisplay(boolean on) {
			setBits(14, 0x80000000, on && playlist.pipStreams > 0 ? 0x80000000 : 0);
			postPiPStatus();
		}

		public boolean getDisplay() {
			return (psr().getPSR(14) & 0x80000000) != 0;
		}

		public void selectStreamNumber(int num) throws StreamNotAvailableException {
			if (num < 1 || num > playlist.pipStreams) {
				throw new StreamNotAvailableException("No picture-in-picture stream " + num);
			}
			setBits(14, 0xFF00, num << 8);
			setDisplay(getDisplay());
		}

		public int getCurrentStreamNumber() {
			return (psr().getPSR(14) >> 8) & 0xFF;
		}

		/**
		 * Empty in this stub, so the picture-in-picture video is never switched to full screen and
		 * no register changes, while in BD-J this call moves the secondary video between its
		 * window and the full screen.
		 */
		public void setFullScreen(boolean on) {
		}

		/**
		 * The region as it can be used: cut to the 1920x1080 video.
		 */
		public Rectangle setClipRegion(Rectangle clipRect) {
			return clipRect.intersection(new Rectangle(0, 0, 1920, 1080));
		}
	}

	/**
	 * The size of the primary video on the 1920x1080 screen.
	 */
	class VideoSize extends Base implements AWTVideoSizeControl {
		/**
		 * Fixed at 1920x1080 in this stub, whatever the playlist holds; in Java TV this call gives
		 * the size of the source video actually being played.
		 */
		public Dimension getSourceVideoSize() {
			return new Dimension(1920, 1080);
		}

		/**
		 * The size as it can be shown: the destination cut to the screen.
		 */
		public AWTVideoSize checkSize(AWTVideoSize s) {
			Rectangle screen = new Rectangle(0, 0, 1920, 1080);
			return new AWTVideoSize(s.getSource(), s.getDestination().intersection(screen));
		}

		/**
		 * True if the size can be shown as it is.
		 */
		public boolean setSize(AWTVideoSize s) {
			// Nothing is stored in this stub, so the video never changes size. The result only
			// tells whether checkSize would leave the destination as given. For example, a
			// destination of 0,0,1920,1080 gives true and one of 1800,0,300,300 gives false. In
			// Java TV, setSize resizes the video and returns whether the change was made.
			return checkSize(s).getDestination().equals(s.getDestination());
		}
	}

	class Select extends Base implements MediaSelectControl {
		public void addMediaSelectListener(MediaSelectListener listener) {
			selectListeners.addElement(listener);
		}
	}
}
