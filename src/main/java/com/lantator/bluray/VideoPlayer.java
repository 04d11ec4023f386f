package com.lantator.bluray;

import com.lantator.bluray.gui.GUIEvent;
import com.lantator.bluray.gui.GUIXlet;
import com.lantator.bluray.gui.Screen;
import com.lantator.util.StringUtil;

import org.bluray.system.RegisterAccess;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RateChangeEvent;
import javax.media.StartEvent;
import javax.media.StopEvent;
import javax.media.Time;
import javax.tv.media.AWTVideoSize;
import javax.tv.media.AWTVideoSizeControl;
import javax.tv.media.MediaSelectControl;
import javax.tv.media.MediaSelectEvent;
import javax.tv.media.MediaSelectListener;
import javax.tv.service.selection.NormalContentEvent;
import javax.tv.service.selection.ServiceContentHandler;
import javax.tv.service.selection.ServiceContext;
import javax.tv.service.selection.ServiceContextEvent;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.service.selection.ServiceContextListener;
import javax.tv.xlet.XletContext;

import org.bluray.media.AngleChangeEvent;
import org.bluray.media.AngleChangeListener;
import org.bluray.media.AngleControl;
import org.bluray.media.AudioControl;
import org.bluray.media.InvalidAngleException;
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
import org.bluray.ti.CodingType;
import org.bluray.ti.PlayList;
import org.bluray.ti.Title;
import org.davic.media.LanguageNotAvailableException;
import org.davic.media.MediaLocator;
import org.davic.media.MediaPresentedEvent;
import org.davic.media.MediaTimePositionChangedEvent;
import org.davic.media.MediaTimePositionControl;
import org.davic.media.NotAuthorizedException;
import org.dvb.event.EventManager;
import org.dvb.event.UserEvent;
import org.dvb.event.UserEventListener;
import org.dvb.event.UserEventRepository;
import org.dvb.media.SubtitleListener;

/**
 * Provides easy access to most common Blu-ray player functions via a
 * simple method interface.
 */
public class VideoPlayer implements ControllerListener, MediaSelectListener, ServiceContextListener,
		AngleChangeListener, PiPStatusListener, PlaybackListener, UserEventListener, SubtitleListener {

	private Player player = null;
	private int videoWidth = 1920;
	private int videoHeight = 1080;
	private boolean videoAspectLocked = false;
	private static VideoPlayer instance = null;
	private static Object instanceLock = new Object();
	private Object playerLock = new Object();
	private long timeOut = 1000;
	private int primaryAudioStreamNum = -1;
	private int secondaryAudioStreamNum = -1;
	private int subtitleStreamNum = -1;
	private int angleNum = -1;

	// Hold some UI state
	private String primaryAudioLanguage;
	private String secondaryAudioLanguage;
	private String subtitleLanguage;

	/**
	 * psrHolders is a Map of keys to PRSHolders, so that as the user switches
	 * back and forth from one playlist to another, he can keep his togglable
	 * media options (audio, subtitle, angle, etc) recorded.
	 *
	 */
	private Map psrHolders = new Hashtable();

	private int playListId = -1;

	private ServiceContext serviceContext;
	private Rectangle primaryVideoBounds;
	private int audioStreamSnapshot = 1;
	private int subtitleStreamSnapshot = 1;
	private int pipStreamSnapshot = 1;
	private boolean subtitlingSnapshot = false;

	private long cachedMediaTime = 0;
	private GUIXlet guiXlet;

	private ArrayList controllerListeners;
	private ArrayList playbackListeners;
	private java.util.ArrayList pipStatusListeners;
	private ArrayList mediaSelectListeners;
	private ArrayList subtitleListeners;
	private ArrayList angleChangeListeners;

	private TimecodeChecker timecodeChecker;

	private boolean markLoop;

	private int markId;

	private int markPlayListId;

	private boolean startEventFired = false;
	private boolean started = false;

	private boolean controllerWorkaround;

	private DiscTrackerThread discTracker;

	private ArrayList userEvents = new ArrayList();

	private long previousKeyTime = 0;

	private long currentKeyTime = 0;

	// -----------------------------------------------------------------------------------
	private VideoPlayer() {
	}

	private static Class primaryAudioControlClass;
	private static Class primaryGainControlClass;
	private static Class secondaryAudioControlClass;
	private static Class secondaryGainControlClass;
	private static Class subtitlingControlClass;
	private static Class angleControlClass;
	private static Class playListChangeControlClass;
	private static Class playbackControlClass;
	private static Class mediaTimePositionControlClass;
	private static Class awtVideoSizeControlClass;
	private static Class piPControlClass;
	private static Class mediaSelectControlClass;
	private static Class audioControlClass;

	// -----------------------------------------------------------------------------------

	/**
	 * Access to the singular VideoPlayer instance. VideoPlayer is a singleton
	 * class.
	 *
	 * @return the global singular VideoPlayer instance.
	 */
	public static VideoPlayer getInstance() {
		// Lazy creation under a static lock, so concurrent callers get the same instance.
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new VideoPlayer();
			}
		}
		return instance;
	}

	/**
	 * Returns the underlying player instance for direct manipulation.
	 *
	 * @return the player instance.
	 */
	public Player getVideoPlayer() {
		return player;
	}

	/**
	 * Sets the timeout for operations that wait on the player. If the timeout
	 * is reached, the operation is considered unsuccessful.
	 *
	 * @param t
	 *          is the timeout in miliseconds
	 */
	public void setTimeOut(long t) {
		timeOut = t;
	}

	/**
	 * returns a list of all available Playlists by using the Title.getPlayLists()
	 * method
	 */
	private List getTitlePlaylistIds() {
		List retval = new ArrayList();
		try {
			Title title = (Title) serviceContext.getService();
			if (title == null) {
				return retval;
			}
			PlayList[] playLists = title.getPlayLists();
			if (playLists == null) {
				return retval;
			}
			for (int i = 0; i < playLists.length; i++) {
				retval.add(StringUtil.getValidPlaylistID(Integer.toString(playLists[i].getId())));
			}
		}
		catch (Exception e) {
			if (Log.isErrorEnabled()) {
				Log.error("VideoPlayer: Exception in getTitlePlaylists()", e);
			}
		}
		return retval;
	}

	/**
	 * This is the initialization routine that should be called by the Xlet with
	 * the XletContext during initXlet.
	 *
	 * @param xctx
	 *          the XletContext for the Xlet.
	 */
	public void init(XletContext xctx, GUIXlet gui) {
		init(xctx, gui, null);
	}

	public void init(XletContext xctx, GUIXlet gui, PSRHolder[] psrs) {
		// A second call after a player exists is ignored, and so are its arguments.
		if (player != null) {
			if (Log.isErrorEnabled()) {
				Log.error("VideoPlayer: Already initialized");
			}
			return; // Already initialized.
		}

		this.guiXlet = gui;

		ServiceContextFactory factory = ServiceContextFactory.getInstance();
		try {
			serviceContext = factory.getServiceContext(xctx);

		}
		catch (Exception e) {
			if (Log.isErrorEnabled()) {
				Log.error("VideoPlayer: getServiceContext(): ", e);
			}
		}

		if (serviceContext == null) {
			if (Log.isErrorEnabled()) {
				Log.error("VideoPlayer: ServiceContext is null");
			}
			return;
		}

		// Player creation falls back through three approaches: the first title playlist, then the
		// first playlist known to SystemInfoManager, then any Player among the content handlers.
		if (player == null) {
			// try to create the player for the first playlist
			// listed by Title.getPlayLists()
			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: try to create player with Title.getPlaylists() approach");
			}
			try {
				List titlePlaylist = getTitlePlaylistIds();
				if (titlePlaylist.size() != 0) {
					String playlistId = (String) titlePlaylist.get(0);
					BDLocator locator = new BDLocator("bd://PLAYLIST:" + playlistId);
					if (Log.isDebugEnabled()) {
						Log.debug("VideoPlayer: Create Player: " + locator);
					}
					MediaLocator mediaLocator = new MediaLocator(locator);
					player = Manager.createPlayer(mediaLocator);
				}
				else {
					if (Log.isWarningEnabled()) {
						Log.warning("VideoPlayer: Cannot create Player: Cannot get list of playlists via Title.");
					}
				}
			}
			catch (Exception e) {
				if (Log.isErrorEnabled()) {
					Log.error("VideoPlayer: Cannot create Player ", e);
				}
			}
		}
		if (player == null) {
			// try to create the player for the first playlist
			// reported by the SystemInfoManager.

			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: try to create player with SIM.getAvailablePlaylists() approach");
			}
			try {

				ArrayList simPlaylist = SystemInfoManager.getInstance().getAvailablePlaylists();
				if (simPlaylist.size() != 0) {
					String TID = (String) simPlaylist.get(0);
					BDLocator locator = new BDLocator("bd://PLAYLIST:" + TID);
					if (Log.isDebugEnabled()) {
						Log.debug("VideoPlayer: Create Player: " + locator);
					}
					MediaLocator mediaLocator = new MediaLocator(locator);
					player = Manager.createPlayer(mediaLocator);
				}
				else {
					if (Log.isWarningEnabled()) {
						Log.warning("VideoPlayer: Cannot create Player: Cannot evaluate the default PlaylistIndex.");
					}
				}
			}
			catch (Exception e) {
				if (Log.isErrorEnabled()) {
					Log.error("VideoPlayer: Cannot create Player ", e);
				}
			}
		}

		if (player == null) {
			// try to use any media handler instead.
			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: try to create player with ServiceContextHandler approach");
			}
			try {
				if (serviceContext != null) {
					ServiceContentHandler[] handlers = serviceContext.getServiceContentHandlers();

					if (handlers != null) {
						// The last Player found among the handlers wins.
						for (int i = 0; i < handlers.length; i++) {
							if (handlers[i] instanceof Player) {
								player = (Player) handlers[i];
							}
						}
					}
				}
			}
			catch (Exception e) {
				if (Log.isErrorEnabled()) {
					Log.error("VideoPlayer: Cannot create player with ServiceContextHandler approach", e);

				}
			}

		}

		if (player == null) {
			if (Log.isErrorEnabled()) {
				Log.error("VideoPlayer: Could not create player with any approach.");

			}
			return;
		}
		else {
			if (Log.isDebugEnabled()) {
				Log.debug("Created player: " + player);
			}
		}

		// Listeners are registered only once a player exists. Controls the player lacks are
		// skipped.
		player.addControllerListener(this);

		PlaybackControl playbackControl = getPlaybackControl();

		if (playbackControl != null) {
			playbackControl.addPlaybackControlListener(this);
		}

		SubtitlingControl subtitlingControl = getSubtitlingControl();
		if (subtitlingControl != null) {
			subtitlingControl.addSubtitleListener(this);
		}

		MediaSelectControl mediaSelectControl = null;
		if (player != null) {
			if (mediaSelectControlClass == null) {
				mediaSelectControlClass = loadClass("javax.tv.media.MediaSelectControl");
			}
			mediaSelectControl = (MediaSelectControl) player.getControl(mediaSelectControlClass.getName());
		}

		if (mediaSelectControl != null) {
			mediaSelectControl.addMediaSelectListener(this);
		}

		PiPControl pipControl = getPiPControl();

		if (pipControl != null) {
			pipControl.addPiPStatusListener(this);
		}

		AngleControl angleControl = getAngleControl();

		if (angleControl != null) {
			angleControl.addAngleChangeListener(this);
		}

		// add UserEventListener to receive <SKIP_NEXT_CHAP> (425) and
		// <SKIP_PREV_CHAP> (424) userEvents

		UserEventRepository repository = new UserEventRepository("sofa");
		repository.addKey(425);
		repository.addKey(424);
		EventManager.getInstance().addUserEventListener(this, repository);
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Adds an additional ControllerListener. This method is useful when more than
	 * one component needs to listen to the player.
	 *
	 * @param cl
	 *          the controller listener to be added.
	 */
	public void addAdditionalControllerListener(ControllerListener cl) {
		if (controllerListeners == null) {
			controllerListeners = new ArrayList();
		}
		controllerListeners.add(cl);
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Removes an additional ControllerListener.
	 *
	 * @param cl
	 *          the controller listener to remove.
	 */
	public void removeAdditionalControllerListener(ControllerListener cl) {
		if (controllerListeners != null) {
			controllerListeners.remove(cl);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Adds an additional SubtitleListener.
	 *
	 * @param sl
	 *          the subtitle listener to be added.
	 */
	public void addAdditionalSubtitleListener(SubtitleListener sl) {
		if (subtitleListeners == null) {
			subtitleListeners = new ArrayList();
		}
		subtitleListeners.add(sl);
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Removes an additional SubtitleListener.
	 *
	 * @param sl
	 *          the subtitle listener to remove.
	 */
	public void removeAdditionalSubtitleListener(SubtitleListener sl) {
		if (subtitleListeners != null) {
			subtitleListeners.remove(sl);
		}
	}

	/**
	 * Adds an additional PiPStatusListener.
	 *
	 * @param psl
	 *          the PiP status listener to be added.
	 */
	public void addAdditionalPipStatusListener(PiPStatusListener psl) {
		if (pipStatusListeners == null) {
			pipStatusListeners = new ArrayList();
		}
		pipStatusListeners.add(psl);
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Removes an additional PiPStatusListener.
	 *
	 * @param psl
	 *          the PiP status listener to remove.
	 */
	public void removeAdditionalPipStatusListener(PiPStatusListener psl) {
		if (pipStatusListeners != null) {
			pipStatusListeners.remove(psl);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Sets the <em>source</em> video resolution, keeping the current aspect
	 * ratio setting.
	 *
	 * @param w
	 *          is the width of the source (blu-ray) video.
	 * @param h
	 *          is the height of the source (blu-ray) video.
	 */
	public void setVideoResolution(int w, int h) {
		setVideoResolution(w, h, videoAspectLocked);
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Stores the source video resolution and the aspect ratio setting.
	 *
	 * @param w
	 *          is the width of the source (blu-ray) video.
	 * @param h
	 *          is the height of the source (blu-ray) video.
	 * @param keepAspectRatio
	 *          the aspect ratio setting to store.
	 */
	public void setVideoResolution(int w, int h, boolean keepAspectRatio) {
		videoWidth = w;
		videoHeight = h;
		videoAspectLocked = keepAspectRatio;
		if (Log.isTraceEnabled()) {
			Log.trace("VideoPlayer: setVideoResolution(w,h,a): w " + w + "x h " + h);
			Log.trace("VideoPlayer: setVideoResolution(w,h,a): " + videoWidth + "x" + videoHeight);
			Log.trace("VideoPlayer: current mediaTime of player " + player.getMediaTime().getNanoseconds());
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Sets the primary video render bounds in pixels. Only works after a video
	 * has been started.
	 *
	 * @param x1
	 *          is the left coordinate of the video bounds.
	 * @param y1
	 *          is the top coordinate of the video bounds.
	 * @param x2
	 *          is the width of the video bounds.
	 * @param y2
	 *          is the height of the video bounds.
	 */
	public synchronized void setPrimaryVideoBoundsPixels(int x1, int y1, int x2, int y2) {
		if (player == null) {
			return;
		}
		// started is only set by the playlist change methods, so bounds cannot change before one
		// of them succeeds.
		if (!started) {
			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: Cannot setPrimaryVideoBounds, if no video has been started.");
				Log.debug("VideoPlayer: Please make sure to start a video before changing its size.");
			}
			return;
		}
		if (Log.isTraceEnabled()) {
			Log.trace("VideoPlayer: callingSetPrimaryVidBoundsPixels: x: " + x1 + " y: " + y1 + " w: " + x2 + "  h: " + y2);
			Log.trace("VideoPlayer: calling setPrimaryVideoBoundsPixels with PlayerState: " + player.getState());

		}

		// Waits, holding this object's monitor, until controllerUpdate reports a StartEvent. That
		// flag is written under playerLock, not under this monitor.
		while (!startEventFired) {
			try {
				if (Log.isTraceEnabled()) {
					Log.trace("VideoPlayer: wait till player fires onStartedEvent. -> onStartEventFired:  " + startEventFired);
				}
				wait(500);
			}
			catch (Exception e) {
			}
		}

		AWTVideoSizeControl sizeControl = getAWTVideoSizeControl();

		if (sizeControl != null) {
			Dimension srcSize = getAWTVideoSizeControl().getSourceVideoSize();
			if (Log.isTraceEnabled()) {
				Log.trace("VideoPlayer:  setPrimaryVideoBoundsPixels with PlayerState: " + player.getState());
				Log.trace("VideoPlayer:  SourceVideoSize: " + srcSize.width + " x " + srcSize.height);
				Log.trace("VideoPlayer: videoWidth: " + videoWidth + " videoHeight: " + videoHeight);
			}

			// try to evaluate parameters
			int sx = 0;
			int sy = 0;
			int sw = videoWidth;
			int sh = videoHeight;
			int dx = x1;
			int dy = y1;
			int dw = x2;
			int dh = y2;
			// source is the full video, destination the requested bounds
			Rectangle viewport = new Rectangle(sx, sy, sw, sh);
			primaryVideoBounds = new Rectangle(dx, dy, dw, dh);
			// set the new size
			AWTVideoSize currentSize = new AWTVideoSize(viewport, primaryVideoBounds);
			AWTVideoSize checkedSize = sizeControl.checkSize(currentSize);
			// Repeats until checkSize accepts the destination unchanged; a destination it adjusts
			// (such as one that leaves the screen) is replaced by the one it can show.
			while (!checkedSize.getDestination().equals(currentSize.getDestination())) {
				try {
					if (Log.isDebugEnabled()) {
						Log.debug("VideoPlayer: waiting for AWTSizeControl to be ready for rezising. ");
					}
					wait(200);
				}
				catch (Exception e) {
				}
				currentSize = checkedSize;
				checkedSize = sizeControl.checkSize(currentSize);
			}
			boolean setSizeResult = sizeControl.setSize(currentSize);
			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: resize successful: " + setSizeResult);
			}
			Screen screen = guiXlet.getCurrentScreen();
			if (screen != null) {

				Rectangle boundsNow = currentSize.getDestination();
				String[] bounds = new String[] { String.valueOf(boundsNow.x), String.valueOf(boundsNow.y), String.valueOf(boundsNow.width), String.valueOf(boundsNow.height) };
				// 37: store the new video bounds
				screen.queueEvent(new GUIEvent(screen, GUIEvent.PRIMARY_VIDEO_BOUNDS_CHANGED, bounds, true));

			}
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Sets the primary video render bounds as fractions of the video
	 * resolution.
	 *
	 * @param x1
	 *          is the left coordinate of the video bounds.
	 * @param y1
	 *          is the top coordinate of the video bounds.
	 * @param x2
	 *          is the width of the video bounds.
	 * @param y2
	 *          is the height of the video bounds.
	 */
	public void setPrimaryVideoBounds(float x1, float y1, float x2, float y2) {
		int px1, py1, px2, py2;
		// Fractions scale against the stored source resolution. With 1920x1080, (0.5, 0.5, 0.5,
		// 0.5) becomes (960, 540, 960, 540).
		px1 = (int) (x1 * videoWidth);
		py1 = (int) (y1 * videoHeight);
		px2 = (int) (x2 * videoWidth);
		py2 = (int) (y2 * videoHeight);
		setPrimaryVideoBoundsPixels(px1, py1, px2, py2);
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Switches the audio stream language to the n-th stream.
	 *
	 * @param streamNum
	 *          is the stream number to use.
	 * @throws StreamNotAvailableException
	 *           if the stream does not exist.
	 **/
	public void selectPrimaryAudioStream(int streamNum) throws StreamNotAvailableException {
		PrimaryAudioControl pac = getPrimaryAudioControl();
		pac.selectStreamNumber(streamNum);
		primaryAudioLanguage = pac.getCurrentLanguage();
		primaryAudioStreamNum = streamNum;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Switches to the given primary audio streams language.
	 *
	 * @param language
	 *          is the language of the audio stream.
	 * @throws LanguageNotAvailableException
	 *           if the language is not available or not supported.
	 * @throws NotAuthorizedException
	 */
	public void selectPrimaryAudioLanguage(String language) throws LanguageNotAvailableException, NotAuthorizedException {
		PrimaryAudioControl pac = getPrimaryAudioControl();
		pac.selectLanguage(language);
		primaryAudioLanguage = language;
		primaryAudioStreamNum = pac.getCurrentStreamNumber();
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Returns the currently used primary audio language.
	 */
	public String getPrimaryAudioLanguage() {
		PrimaryAudioControl pac = getPrimaryAudioControl();
		if (pac != null) {
			return pac.getCurrentLanguage();
		}
		return "";
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Sets a gain value for the primary audio stream.
	 *
	 * @param gain
	 *          is a floating point number in the range from 0.0 to 1.0.
	 */
	public void setPrimaryAudioGain(float gain) {
		PrimaryGainControl pgc = null;
		if (player != null) {
			if (primaryGainControlClass == null) {
				primaryGainControlClass = loadClass("org.bluray.media.PrimaryGainControl");
			}
			pgc = (PrimaryGainControl) player.getControl(primaryGainControlClass.getName());
		}
		// The gain is clamped to [0, 1]. For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
		if (gain < 0.0f) {
			gain = 0.0f;
		}
		else if (gain > 1.0f) {
			gain = 1.0f;
		}
		if (Log.isDebugEnabled()) {
			Log.debug("SetPrimary gain to: " + gain + " on " + pgc);
		}
		if (pgc != null) {
			pgc.setLevel(gain);
			if (Log.isDebugEnabled()) {
				Log.debug("  New Level is: " + pgc.getLevel());
			}
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Switches the secondary audio stream language to the n-th stream or mutes the
	 * secondary audio stream if the streamNum is 0 or negative.
	 *
	 * @param streamNum
	 *          is the stream number to use.
	 * @throws StreamNotAvailableException
	 *           if the stream does not exist.
	 **/
	public void selectSecondaryAudioStream(int streamNum) throws StreamNotAvailableException {
		SecondaryAudioControl sac = getSecondaryAudioControl();
		SecondaryGainControl sgc = getSecondaryGainControl();
		// Only positive stream numbers select and unmute. 0 or less just mutes and keeps the
		// previous secondary stream and language.
		if (streamNum > 0) {
			sac.selectStreamNumber(streamNum);
			secondaryAudioLanguage = sac.getCurrentLanguage();
			secondaryAudioStreamNum = streamNum;
			sgc.setMute(false);
		}
		else {
			sgc.setMute(true);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Switches to the given secondary audio streams language.
	 *
	 * @param language
	 *          is the language of the audio stream.
	 * @throws LanguageNotAvailableException
	 *           if the language is not available or not supported.
	 * @throws NotAuthorizedException
	 */
	public void selectSecondaryAudioLanguage(String language) throws LanguageNotAvailableException, NotAuthorizedException {
		SecondaryAudioControl sac = getSecondaryAudioControl();
		sac.selectLanguage(language);
		secondaryAudioLanguage = language;
		secondaryAudioStreamNum = sac.getCurrentStreamNumber();
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Returns the currently used secondary audio language.
	 */
	public String getSecondaryAudioLanguage() {
		SecondaryAudioControl sac = getSecondaryAudioControl();
		if (sac != null) {
			return sac.getCurrentLanguage();
		}
		return "";
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Sets a gain value for the secondary audio stream.
	 *
	 * @param gain
	 *          is a floating point number in the range from 0.0 to 1.0.
	 */
	public void setSecondaryAudioGain(float gain) {
		SecondaryGainControl sgc = getSecondaryGainControl();
		if (gain < 0.0f) {
			gain = 0.0f;
		}
		else if (gain > 1.0f) {
			gain = 1.0f;
		}
		if (Log.isDebugEnabled()) {
			Log.debug("SetSecondary gain to: " + gain + " on " + sgc);
		}
		if (sgc != null) {
			sgc.setLevel(gain);
			if (Log.isDebugEnabled()) {
				Log.debug("  New Level is: " + sgc.getLevel());
			}
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Switches the secondary audio stream on or off.
	 *
	 * @param enabled
	 *          is <b>true</b> if the secondary audio stream should be played.
	 **/
	public void setSecondaryAudioEnabled(boolean enabled) {
		SecondaryGainControl sgc = getSecondaryGainControl();
		if (sgc != null) {
			sgc.setMute(!enabled);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Returns true if the currently selected secondary audio stream is
	 * <em>not</em> muted.
	 *
	 * @return whether the secondary audio stream is audible.
	 */
	public boolean isSecondaryAudioEnabled() {
		SecondaryGainControl sgc = getSecondaryGainControl();
		if (sgc != null) {
			if (sgc.getMute() == false) {
				return true;
			}
			return false;
		}
		return false;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Switches the subtitling stream to the given stream.
	 *
	 * @param streamNum
	 *          is the stream number to use as subtitling.
	 * @throws StreamNotAvailableException
	 *           if the stream does not exist.
	 **/
	public void selectSubtitleStream(int streamNum) throws StreamNotAvailableException {
		SubtitlingControl sc = getSubtitlingControl();
		// A stream number of 0 or less switches subtitles off and selects no stream.
		if (sc.isSubtitlingOn() && streamNum <= 0) {
			sc.setSubtitling(false);
			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: Turned subtitling off");
			}
		}
		// The stream is reselected only when it differs from the current one, which avoids an
		// unneeded switch.
		if (streamNum > 0 && sc.getCurrentStreamNumber() != streamNum) {
			sc.selectStreamNumber(streamNum);
		}
		subtitleStreamNum = streamNum;
		subtitleLanguage = sc.getCurrentLanguage();
		if (Log.isDebugEnabled()) {
			Log.debug("VideoPlayer: set Subtitle Stream: " + streamNum);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Switches to the given subtitle language.
	 *
	 * @param lang
	 *          is the language of the subtitle.
	 * @throws LanguageNotAvailableException
	 *           if the language is not available or not supported.
	 * @throws NotAuthorizedException
	 */
	public void selectSubtitleLanguage(String lang) throws LanguageNotAvailableException, NotAuthorizedException {
		SubtitlingControl sc = getSubtitlingControl();
		getSubtitlingControl().selectLanguage(lang);
		subtitleStreamNum = sc.getCurrentStreamNumber();
		subtitleLanguage = lang;
	}

	// -----------------------------------------------------------------------------------

	/**
	 * Enables or disables the subtitle stream.
	 *
	 * @param state
	 *          is <b>true</b>, if the stream should be used, otherwise
	 *          <b>false</b>.
	 */
	public void setSubtitling(boolean state) {
		try {
			SubtitlingControl scon = getSubtitlingControl();
			if (scon != null) {
				scon.setSubtitling(state);
			}
			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: setSubtitling: " + state);
			}
		}
		catch (Exception e) {
			if (Log.isErrorEnabled()) {
				Log.error("VideoPlayer: setSubtitling: " + state + " failed, " + e, e);
			}
		}
	}

	// -----------------------------------------------------------------------------------

	/**
	 * Returns the current state of the Subtitles.
	 *
	 * @return whether Subtitles are currently displayed or not.
	 */
	public boolean getSubtitling() {
		try {
			SubtitlingControl scon = getSubtitlingControl();
			if (scon == null) {
				return false;
			}
			return scon.isSubtitlingOn();

		}
		catch (Exception e) {
			return false;
		}
	}

	public int getPrimaryAudioStream() {
		try {
			// PSR 1: primary audio stream
			return RegisterAccess.getInstance().getPSR(1);
		}
		catch (Exception e) {
			return 0;
		}

	}

	public int getSecondaryAudioStream() {
		try {
			// PSR 14: secondary audio stream in the low byte
			return RegisterAccess.getInstance().getPSR(14) & 0xFF;
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns number of the currently selected subtitle stream.
	 *
	 * @returns the stream number identifying the selected subtitle stream, or 0
	 *          if no subtitling control is available.
	 */
	public int getSubtitleStream() {
		try {
			int retval = 0;
			SubtitlingControl scon = getSubtitlingControl();
			if (scon == null) {
				return retval;
			}
			// Same 12-bit mask that PSRHolder applies to PSR 2. It drops any flag bits the control
			// reports above the stream number.
			retval = scon.getCurrentStreamNumber() & 4095;
			return retval;
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the language for the currently selected subtitle stream.
	 *
	 * @returns the language of the selected subtitle stream, or an empty String
	 *          if it is not available.
	 */
	public String getSubtitleStreamLanguage() {
		try {
			SubtitlingControl scon = getSubtitlingControl();
			if (scon == null) {
				return "";
			}
			return scon.getCurrentLanguage();
		}
		catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns a 5 character String representing the given playlist number,
	 * padded with leading zeros.
	 *
	 * @param playlist
	 *          the number of the playlist.
	 * @return the String representing the playlist number.
	 */
	private static String formatPlaylistNumber(int playlist) {
		StringBuffer sb = new StringBuffer(playlist + "");
		// Pads on the left to five characters. Longer numbers are left as they are, for example
		// 123456 stays "123456".
		while (sb.length() < 5) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * Returns a PSRHolder for the given playlist number.
	 *
	 * @param playlistNum
	 * @param autocreate
	 *          if set to true, a new PSRHolder will be autocreated.
	 * @return PSRHolder for the requested playlist num.
	 */
	private PSRHolder getPSRHolder(int playlistNum, boolean autocreate) {
		// Negative numbers, such as the initial -1 before any playlist, have no holder. This
		// returns null even with autocreate.
		if (playlistNum < 0) {
			return null;
		}
		Integer name = new Integer(playlistNum);
		PSRHolder holder = (PSRHolder) psrHolders.get(name);
		if (holder == null && autocreate) {
			holder = new PSRHolder();
			psrHolders.put(name, holder);
		}
		return holder;
	}

	/**
	 * Returns the number of the active playlist.
	 *
	 * @return the current playlist number or -1 if no playlist is active.
	 */
	public int getCurrentPlayListNum() {
		return playListId;
	}

	public int getCurrentChapter() {
		try {
			RegisterAccess psrs = RegisterAccess.getInstance();
			int chapterNum = 0;
			// PSR 5: chapter number
			chapterNum = psrs.getPSR(5) & 65535;
			if (chapterNum == 65535) {
				// STB does not provide info , so we use our chapter PSR provided by
				// PlaybackListener.markReached
				PSRHolder psrHolder = getPSRHolder(playListId, true);
				if (psrHolder != null) {
					chapterNum = psrHolder.chapter_number_via_event;
				}
			}
			return chapterNum;
		}
		catch (Exception e) {
			if (Log.isErrorEnabled()) {
				Log.error("getCurrentChapter", e);
			}
			return 0;
		}
	}

	/**
	 * Starts the player and blocks until the player is in the started state, or
	 * the timeout period occurs.
	 *
	 * @return whether the player was successfully started.
	 */
	public boolean syncStartPlayer() {
		if (player == null) {
			return false;
		}
		int currentState = player.getState();
		// Only states that can move to Started proceed. Any other state value returns false
		// without calling start().
		switch (currentState) {
		case Controller.Unrealized:
		case Controller.Realizing:
		case Controller.Realized:
		case Controller.Prefetching:
		case Controller.Prefetched:
			break;
		case Controller.Started:
			return true;
		default:
			return false;
		}
		synchronized (playerLock) {
			// start() is called while holding playerLock, so the StartEvent notify cannot slip in
			// before wait begins.
			player.start();
			long startTime = System.currentTimeMillis();
			// The deadline is fixed once before the loop. Repeated wakeups by other events still
			// end after about timeOut ms in total.
			long endTime = startTime + timeOut;
			do {
				try {
					playerLock.wait(timeOut);
				}
				catch (Exception e) {
				}
				if (System.currentTimeMillis() > endTime) {
					return false;
				}
			} while (player.getState() != Controller.Started);
			return true;
		}
	}

	/**
	 * Same as {@link #syncStartPlayer()}, but calls player.prefetch(). Note that
	 * if the player was in the "started" state, this method will stop the
	 * player (then prefetch it), which may cause side affects to the
	 * mediaTimePosition property.
	 *
	 * @return whether the player was successfully prefetched (or already in the
	 *         prefetched state).
	 */
	public boolean syncPrefetchPlayer() {
		if (player == null) {
			return false;
		}
		int currentState = player.getState();
		switch (currentState) {
		case Controller.Unrealized:
		case Controller.Realizing:
		case Controller.Realized:
		case Controller.Prefetching:
			synchronized (playerLock) {
				player.prefetch();
				do {
					// Here the deadline is recomputed on each pass. Each wakeup that leaves the
					// state unchanged grants another full timeOut.
					long startTime = System.currentTimeMillis();
					long endTime = startTime + timeOut;
					try {
						playerLock.wait(timeOut);
					}
					catch (Exception e) {
					}
					if (System.currentTimeMillis() > endTime) {
						return false;
					}
				} while (player.getState() != Controller.Prefetched);
				return true;
			}
		case Controller.Prefetched:
			return true;
		case Controller.Started:
			synchronized (playerLock) {
				// A started player is first stopped, which in JMF normally leaves it Prefetched.
				// The switch below only prefetches if it ended earlier than that.
				player.stop();
				do {
					long startTime = System.currentTimeMillis();
					long endTime = startTime + timeOut;
					try {
						playerLock.wait(timeOut);
					}
					catch (Exception e) {
					}
					if (System.currentTimeMillis() > endTime) {
						return false;
					}
				} while (player.getState() == Controller.Started);
				// prefetch now that the player has been stopped
				switch (player.getState()) {
				case Controller.Unrealized:
				case Controller.Realizing:
				case Controller.Realized:
				case Controller.Prefetching: {
					player.prefetch();
					long startTime = System.currentTimeMillis();
					long endTime = startTime + timeOut;
					do {
						try {
							playerLock.wait(timeOut);
						}
						catch (Exception e) {
						}
						if (System.currentTimeMillis() > endTime) {
							return false;
						}
					} while (player.getState() != Controller.Prefetched);
					return true;
				}
				case Controller.Prefetched:
					return true;
				default:
					return false;
				}
			}
		default:
			return false;
		}
	}

	public void controllerUpdate(ControllerEvent event) {
		if (Log.isDebugEnabled()) {
			Log.debug("VideoPlayer: ControllerEvent: " + event);
		}

		// All state changes that the sync start/prefetch waits depend on happen under playerLock,
		// so notifyAll wakes those waiters after the state changed.
		synchronized (playerLock) {
			if (event instanceof PrefetchCompleteEvent) {

				playerLock.notifyAll();
			}
			else if (event instanceof StartEvent) {
				// setPrimaryVideoBoundsPixels waits on this flag before resizing. A StopEvent or a
				// playlist change resets it.
				startEventFired = true;
				startDiscTracker();
				playerLock.notifyAll();
			}
			else if (event instanceof EndOfMediaEvent) {
				started = false;
				// With loop mode, reaching the end reselects the same playlist at the same mark.
				// That call stores markLoop again, so looping continues.
				if (markLoop) {
					changePlayListAtMark(markPlayListId, markId, markLoop);
				}

			}
			else if (event instanceof MediaTimePositionChangedEvent) {
				startDiscTracker();
			}
			else if (event instanceof StopEvent) {
				startEventFired = false;
				started = false;
				stopDiscTracker();
				playerLock.notifyAll();
			}
			else if (event instanceof ControllerClosedEvent) {
				playerLock.notifyAll();
			}
			else if (event instanceof MediaPresentedEvent) {
				startDiscTracker();
			}
		}
		if (event instanceof RateChangeEvent) {

			// Pause playback while the GUI is still loading.
			if ((guiXlet != null) && guiXlet.isLoadingThreadRunning()) {
				freeze();
			}
			else {
				float rate = getRate();

				// Rates above 1 count as fast forward. Rates between 0 and 1 and all negative
				// rates use rewind checking. Rates 0 and exactly 1 disable checking.
				if (rate > 1.0f) {
					if (timecodeChecker != null && timecodeChecker.isAlive()) {
						timecodeChecker.enableTimecodeCheck(true);
					}
					else {
						startTimecodeChecker();
					}
					timecodeChecker.setState(TimecodeChecker.FAST_FORWARD);
				}
				else if ((0 < rate && rate < 1.0f) || rate < 0) {
					if (timecodeChecker != null && timecodeChecker.isAlive()) {
						timecodeChecker.enableTimecodeCheck(true);
					}
					else {
						startTimecodeChecker();
					}
					timecodeChecker.setState(TimecodeChecker.REWIND);
				}
				else {
					// we should set the timecode checking to wait again because rate is
					// normal
					if (timecodeChecker != null) {
						timecodeChecker.enableTimecodeCheck(false);
					}

				}
			}
		}

		// Additional listeners run after the internal handling and outside playerLock, in the
		// order they were added.
		if (controllerListeners != null) { // call additional controller listeners
			for (int i = 0; i < controllerListeners.size(); i++) {
				ControllerListener cl = (ControllerListener) controllerListeners.get(i);
				cl.controllerUpdate(event);
			}
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Pauses the player.
	 */
	public void freeze() {
		if (player != null) {
			player.setRate(0.0f); // stop the player
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Resumes the player.
	 */
	public void resume() {
		if (player != null) {
			player.setRate(1.0f); // resume
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Stops the player.
	 */
	public void stop() {
		if (player == null) {
			return;
		}
		if (Log.isDebugEnabled()) {
			Log.debug("VideoPlayer: calling stop()");
		}
		PSRHolder psr = getPSRHolder(playListId, true);
		if (psr != null) {
			try {
				/*
				 * Let's store the current PSR information
				 */
				psr.keepCurrentPSR();
				psr.printInfo();
			}
			catch (Exception e) {
				// ignore
			}

		}
		player.stop();
		if (Log.isDebugEnabled()) {
			Log.debug("VideoPlayer: Finally stopped the player");
			Log.debug("VideoPlayer: current mediaTime of player " + player.getMediaTime().getNanoseconds());
		}

	}

	// -----------------------------------------------------------------------------------
	/**
	 * Returns the currently played position in nanoseconds.
	 *
	 * @return the currently played position, the cached position if the player
	 *         is not started, or 0 if no player exists.
	 */
	public long getMediaTime() {
		// Stays -1 only if neither branch runs. A non-null player always takes one of the two
		// branches, so -1 is never returned.
		long pos = -1;
		if (player != null) {
			// if player is stopped, then return cached time value.
			if (player.getState() == Controller.Started) {
				// A started player that reports exactly 0 falls back to the cached time from
				// DiscTrackerThread. This avoids a brief 0 right after a start or seek.
				pos = player.getMediaTime().getNanoseconds();
				if (pos == 0) {
					pos = cachedMediaTime;
				}
			}
			else if (player.getState() != Controller.Started) {
				pos = cachedMediaTime;
			}
			return pos;
		}
		return 0;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Returns the total duration of the player and the current media in
	 * nanoseconds.
	 *
	 * @return the total duration or 0 if no player exists.
	 */
	public long getDuration() {
		if (player != null) {
			return player.getDuration().getNanoseconds();
		}
		return 0;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Returns the currently played position in seconds.
	 *
	 * @return the currently played position or 0 if no player exists.
	 */
	public double getMediaTimeDouble() {
		if (player != null) {
			return player.getMediaTime().getSeconds();
		}
		return 0;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Jumps to the desired playlist position given in nanoseconds.
	 *
	 * @param pos
	 *          is the the desired position in nanoseconds.
	 */
	public void setMediaTime(long pos) {
		// Only positive positions seek. 0 or negative values are ignored.
		if (pos > 0) {
			MediaTimePositionControl mtpc = getMediaTimePositionControl();
			mtpc.setMediaTimePosition(new Time(pos));
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Jumps to the desired playlist position given in seconds.
	 *
	 * @param pos
	 *          is the the desired position in seconds.
	 */
	public void setMediaTime(double pos) {
		if (pos > 0) {
			MediaTimePositionControl mtpc = getMediaTimePositionControl();
			mtpc.setMediaTimePosition(new Time(pos));
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Selects a new angle for the currently playing media.
	 *
	 * @param angleNum
	 *          is the new angle to use.
	 */
	public synchronized void setAngle(int angleNum) {
		try {
			AngleControl ac = getAngleControl();
			ac.selectAngle(angleNum);
			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: selectAngle: " + angleNum);
			}
			this.angleNum = angleNum;
		}
		catch (InvalidAngleException e) {
			if (Log.isErrorEnabled()) {
				Log.error("Failed to set angle #" + angleNum + "!", e);
			}
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Returns the currently selected angle.
	 *
	 * @return the angle number that is currently played.
	 */
	public int getAngle() {
		int retval = 0;
		if (player != null) {
			AngleControl ac = getAngleControl();
			retval = ac.getCurrentAngle();
		}
		return retval;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Smoothly changes the currently played blu-ray playlist.
	 *
	 * @param playListID
	 *          is the new playlistID.
	 */
	public boolean changePlayList(int playListID) {
		return changePlayListAtTime(playListID, -1);
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Smoothly changes the currently played blu-ray playlist at the given media
	 * time.
	 *
	 * @param playListID
	 *          the new playlistID.
	 * @param mediaTime
	 *          the playtime from which on playback should start in nanoseconds.
	 */
	public boolean changePlayListAtTime(int playListID, long mediaTime) {
		if (Log.isDebugEnabled()) {
			Log.debug("VideoPlayer: changePlayListAtTime: id=" + playListID + ", mediatime=" + mediaTime);
		}

		// The outgoing playlist's PSRs and media time are saved before switching, so
		// resumePlayList can return to them later. Failures are ignored so the switch still
		// happens.
		if (this.playListId >= 0) {
			PSRHolder psr = null;

			try {

				if (Log.isDebugEnabled()) {
					Log.debug("VideoPlayer: storing PSR for Playlist: " + this.playListId);
				}
				psr = getPSRHolder(this.playListId, true);
				psr.keepCurrentPSR();
				psr.printInfo();
			}
			catch (Exception e) {
				// ignore
			}

		}

		// Cleared so setPrimaryVideoBoundsPixels waits for the StartEvent of the new playlist.
		startEventFired = false;

		// Plain time-based changes cancel any mark loop, so EndOfMediaEvent no longer restarts the
		// previous mark playlist.
		markLoop = false;

		try {
			// With the workaround on, the player is only stopped and restarted, without the
			// state-waiting helpers.
			if (!controllerWorkaround) {
				syncPrefetchPlayer();
				stopDiscTracker();
			}
			else {
				player.stop();
			}

			BDLocator locator = new BDLocator("bd://PLAYLIST:" + formatPlaylistNumber(playListID));
			PlayListChangeControl plcc = getPlayListChangeControl();
			try {
				// On a rejected locator this returns false, while playListId still holds the old
				// playlist.
				plcc.selectPlayList(locator);
			}
			catch (Exception e) {
				// invalid arguments detected
				if (Log.isErrorEnabled()) {
					Log.error("Invalid Playlist: " + locator, e);
				}
				return false;
			}
			playListId = playListID;
			// autocreate is false, so a playlist never seen before gets null. applyPSRHolder then
			// reapplies the last selected languages and streams.
			PSRHolder psrHolder = getPSRHolder(playListId, false);
			applyPSRHolder(psrHolder);
			// Positive times seek through MediaTimePositionControl. 0 or -1 starts at the
			// beginning.
			if (mediaTime > 0) {

				if (Log.isDebugEnabled()) {
					Log.debug("Trying to set the mediaTime with new approach");
				}
				setMediaTime(mediaTime);

			}
			else {

				player.setMediaTime(new Time(0));
			}

			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: start playList: " + playListID);
			}

			if (!controllerWorkaround) {

				syncStartPlayer();
			}
			else {
				player.start();
			}
			applySubtitleStyle(psrHolder);
		}
		catch (Exception e) {
			if (Log.isDebugEnabled()) {
				Log.error("changePlayListAtTime", e);
			}
			return false;
		}
		startDiscTracker();
		started = true;
		// The snapshots are reset after the switch, so the has...Changed methods compare against
		// the new playlist's streams.
		audioStreamSnapshot = getAudioStream();
		subtitleStreamSnapshot = getSubtitleStream();
		pipStreamSnapshot = getPiPStream();
		playListId = playListID;
		subtitlingSnapshot = getSubtitling();
		return true;

	}

	/**
	 * Smoothly changes the currently played blu-ray playlist at the given mark.
	 *
	 * @param playListID
	 *          the new playlistID.
	 * @param mark
	 *          is the markID to start with.
	 * @param loop
	 *          will restart the playlist if it finishes.
	 */
	public boolean changePlayListAtMark(int playListID, int mark, boolean loop) {
		if (Log.isDebugEnabled()) {
			Log.debug("VideoPlayer: changePlayListAtMark: ID=" + playListID + ", mark=" + mark + " loop= " + loop);
		}

		// Stored so that EndOfMediaEvent can reselect the same playlist and mark when loop is
		// true.
		markLoop = loop;
		markId = mark;
		markPlayListId = playListID;
		startEventFired = false;

		// This saves the state of the playlist currently playing, before playListId is replaced
		// below.
		PSRHolder psr = getPSRHolder(playListId, true);
		if (psr != null) {
			try {
				/*
				 * Let's store the current PSR information
				 */
				psr.keepCurrentPSR();
				psr.printInfo();

			}
			catch (Exception e) {
				// ignore this
			}
		}

		try {
			boolean controllerLocked;
			if (!controllerWorkaround) {
				// The disc tracker is stopped only when prefetching failed. After a successful
				// prefetch, the StopEvent already stopped it.
				controllerLocked = syncPrefetchPlayer();
				if (!controllerLocked) {
					stopDiscTracker();
				}
			}
			else {
				player.stop();
			}

			PlayListChangeControl plcc = getPlayListChangeControl();
			// A BDLocator built from playlist and mark numbers. -1 and null leave the other fields
			// unset.
			BDLocator locator = new BDLocator(null, -1, playListID, -1, mark, null);
			try {
				plcc.selectPlayList(locator);
			}
			catch (Exception e) {
				if (Log.isErrorEnabled()) {
					Log.error("Invalid Playlist: " + locator);
				}
				// invalid arguments detected
				return false;
			}
			playListId = playListID;
			PSRHolder newPSR = getPSRHolder(playListId, false);
			applyPSRHolder(newPSR);
			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: start playList: " + playListID);
			}

			if (!controllerWorkaround) {
				syncStartPlayer();
			}
			else {
				player.start();
			}
			applySubtitleStyle(newPSR);
		}
		catch (Exception e) {

			if (Log.isErrorEnabled()) {
				Log.error("changePlayListAtMark error", e);
			}
			return false;
		}
		startDiscTracker();
		started = true;
		audioStreamSnapshot = getAudioStream();
		subtitleStreamSnapshot = getSubtitleStream();
		pipStreamSnapshot = getPiPStream();
		playListId = playListID;
		subtitlingSnapshot = getSubtitling();
		return true;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Resumes the playlist with the given id at the last stored mediaTime.
	 *
	 * @param playListID
	 *          the playlist id to resume.
	 */
	public void resumePlayList(int playListID) {
		if (player != null) {
			long mediaTime = -1;
			// autocreate makes an unseen playlist get a holder with mediaTime 0, which
			// changePlayListAtTime treats as a start from the beginning.
			PSRHolder psrHolder = getPSRHolder(playListID, true);
			if (psrHolder != null) {
				mediaTime = psrHolder.mediaTime;
			}
			if (Log.isDebugEnabled()) {
				Log.debug("VideoPlayer: resumePlayList " + playListID + " at time " + mediaTime);
			}
			changePlayListAtTime(playListID, mediaTime);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Jumps to the given chapter mark.
	 *
	 * @param markId
	 *          is the chapter mark to jump to.
	 */
	public void skipToMark(int markId) {
		if (player != null) {
			PlaybackControl pc = getPlaybackControl();
			pc.skipToMark(markId);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Jumps to the next chapter mark.
	 */
	public void skipToNextChapterMark() {
		if (player != null) {
			PlaybackControl pc = getPlaybackControl();
			pc.skipToNextMark(1); // chapter marks
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Jumps to the previous chapter mark.
	 */
	public void skipToPrevChapterMark() {
		if (player != null) {
			PlaybackControl pc = getPlaybackControl();
			pc.skipToPreviousMark(1); // chapter marks
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Jumps to the next link mark.
	 */
	public void skipToNextLinkPoint() {
		if (player != null) {
			PlaybackControl pc = getPlaybackControl();
			pc.skipToNextMark(2); // link marks
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Jumps to the previous link mark.
	 */
	public void skipToPrevLinkPoint() {
		if (player != null) {
			PlaybackControl pc = getPlaybackControl();
			pc.skipToPreviousMark(2); // link marks
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Toggles the Picture In Picture mode.
	 *
	 * @param state
	 *          is <b>true</b> if PiP mode should apply.
	 */
	public void showPiP(boolean state) {
		if (Log.isDebugEnabled()) {
			Log.debug("videoPlayer.showPiP " + state);
		}
		if (player != null) {
			PiPControl pipControl = getPiPControl();
			if (pipControl != null) {
				pipControl.setDisplay(state);
			}
			else {
				if (Log.isErrorEnabled()) {
					Log.error("No PiP Control available!");
				}
			}
		}

	}

	/**
	 * @return true if PiP mode is enabled.
	 */
	public boolean getPiPDisplayState() {
		PiPControl pipControl;
		if (player != null && (pipControl = getPiPControl()) != null) {
			return pipControl.getDisplay();
		}
		return false;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Toggles the Picture In Picture controls subtitling property.
	 *
	 * @param enablePipSubtitling
	 *          is <b>true</b> if PiP subtitles should be displayed.
	 */
	public void setPiPSubtitling(boolean enablePipSubtitling) {
		SubtitlingControl sc = getSubtitlingControl();
		if (sc != null) {
			sc.setPipSubtitleMode(enablePipSubtitling);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Returns the value of the Picture In Picture controls subtitling property.
	 */
	public boolean getPiPSubtitling() {
		SubtitlingControl sc = getSubtitlingControl();
		if (sc != null) {
			return sc.isPipSubtitleMode();
		}
		return false;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Switches the PiP stream to the given stream number.
	 *
	 * @param streamNum
	 *          the stream to use as Picture In Picture.
	 */
	public void selectPiPStream(int streamNum) {
		if (Log.isDebugEnabled()) {
			Log.debug("videoPlayer.selectPiPStream " + streamNum);
		}
		if (player != null) {
			PiPControl pipControl = getPiPControl();
			if (pipControl != null) {
				try {
					pipControl.selectStreamNumber(streamNum);
				}
				catch (StreamNotAvailableException e) {
					if (Log.isErrorEnabled()) {
						Log.error("PiP Stream " + streamNum + " not available!");
					}
				}
			}
			else {
				if (Log.isErrorEnabled()) {
					Log.error("No PiP Control available!");
				}
			}
		}

	}

	// -----------------------------------------------------------------------------------
	/**
	 * Returns the currently selected PiP stream number.
	 *
	 * @return the stream number used as PiP, or -1 if not available.
	 */
	public int getPiPStream() {
		if (Log.isDebugEnabled()) {
			Log.debug("videoPlayer.getPiPStream ");
		}
		if (player != null) {
			PiPControl pipControl = getPiPControl();
			if (pipControl != null) {
				int retval = -1;
				try {
					retval = pipControl.getCurrentStreamNumber();
				}
				catch (Throwable e) {
					Log.error("VideoPlayer: getCurrentStreamNumber()" + e);

				}

				return retval;
			}
			else {
				if (Log.isErrorEnabled()) {
					Log.error("No PiP Control available!");
				}
			}
		}
		return -1;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Enables the Picture In Picture full screen mode.
	 *
	 * @param state
	 *          enables full screen mode, if <b>true</b> is given.
	 */
	public void setPiPFullScreen(boolean state) {
		if (Log.isDebugEnabled()) {
			Log.debug("videoPlayer.setPiPFullScreen " + state);
		}
		if (player != null) {
			PiPControl pipControl = getPiPControl();
			if (pipControl != null) {
				pipControl.setFullScreen(state);
			}
			else {
				if (Log.isErrorEnabled()) {
					Log.error("No PiP Control available!");
				}
			}
		}

	}

	public void setPiPClipRegion(Rectangle rect) {
		if (Log.isDebugEnabled()) {
			Log.debug("videoPlayer.setPiPClipRegion " + rect);
		}
		if (player != null) {
			PiPControl pipControl = getPiPControl();
			if (pipControl != null) {
				pipControl.setClipRegion(rect);
			}
			else {
				if (Log.isErrorEnabled()) {
					Log.error("No PiP Control available!");
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Applies the given PSRHolder settings on the player. If set to null, the
	 * currently selected values are applied.
	 */
	private void applyPSRHolder(PSRHolder psrh) {
		PrimaryAudioControl pac = getPrimaryAudioControl();
		SecondaryAudioControl sac = getSecondaryAudioControl();
		SubtitlingControl sc = getSubtitlingControl();
		AngleControl ac = getAngleControl();

		int audioStream, secStream, subtitleStream, angle;
		String audioLanguage, secLanguage, subtitleLang;
		boolean subtitlingState;

		// A null holder means no saved state for the target playlist. The languages last chosen
		// through this class are then carried over.
		if (psrh == null) { // no holder passed: apply values from current playlist
			audioStream = primaryAudioStreamNum;
			audioLanguage = primaryAudioLanguage;

			secStream = secondaryAudioStreamNum;
			secLanguage = secondaryAudioLanguage;

			subtitleStream = subtitleStreamNum;
			subtitleLang = subtitleLanguage;

			angle = angleNum;
			// With no holder, subtitles are shown only if a stream number above 0 was last
			// selected.
			subtitlingState = subtitleStreamNum > 0;

		}
		else { // apply values from given psrHolder
			audioStream = psrh.getAudioStreamNum();
			audioLanguage = null;

			// Secondary audio is never restored from a holder. Only primary audio, subtitle, angle
			// and display flag are.
			secStream = -1;
			secLanguage = null;

			subtitleStream = psrh.getSubtitleStreamNum();
			subtitleLang = null;

			angle = psrh.getAngleNum();
			subtitlingState = psrh.get_disp_s_flag();
		}

		try {
			// Each setting is applied separately so one failure does not block the others
			if (audioLanguage != null) {
				pac.selectLanguage(audioLanguage);
			}
			else {
				if (audioStream != -1) {
					pac.selectStreamNumber(audioStream);
				}
			}
		}
		catch (Exception ok) {
		}
		try {
			if (secLanguage != null) {
				sac.selectLanguage(secLanguage);
			}
			else {
				if (secStream != -1) {
					sac.selectStreamNumber(secStream);
				}
			}
		}
		catch (Exception ok) {
		}
		try {
			if (subtitleLang != null) {
				sc.selectLanguage(subtitleLang);
			}
			else {
				if (subtitleStream != -1) {
					sc.selectStreamNumber(subtitleStream);
				}
			}
			// The display flag is applied after the stream, so selecting a stream does not
			// override the saved on/off state.
			sc.setSubtitling(subtitlingState);
		}
		catch (Exception ok) {
		}
		try {
			if (angle != -1) {
				ac.selectAngle(angle);
			}
		}
		catch (Exception ok) {
		}
	}

	private void applySubtitleStyle(PSRHolder psrh) {
		// apply text style for text subtitle only.
		SubtitlingControl sc = getSubtitlingControl();
		// Styles apply only to text subtitles. Graphics subtitles keep their own look.
		if (sc.getCurrentSubtitleType() == CodingType.TEXT_SUBTITLE) {
			try {
				if (psrh != null) {

					if (Log.isDebugEnabled()) {
						Log.debug("VideoPlayer: set SubtitleStyle :" + psrh.getUserStyleNum());
					}
					sc.setSubtitleStyle(psrh.getUserStyleNum());
				}

			}
			catch (Exception ok) {
			}

		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Adds an additional playback control listener.
	 */
	public void addAdditionalPlaybackControlListener(PlaybackListener listener) {
		if (playbackListeners == null) {
			playbackListeners = new ArrayList();
		}
		playbackListeners.add(listener);
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Removes an additional playback control listener.
	 */
	public void removeAdditionalPlaybackControlListener(PlaybackListener listener) {
		if (playbackListeners != null) {
			playbackListeners.remove(listener);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Adds an additional angle change listener.
	 */
	public void addAdditionalAngleChangeListener(AngleChangeListener listener) {
		if (angleChangeListeners == null) {
			angleChangeListeners = new ArrayList();
		}
		angleChangeListeners.add(listener);
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Removes an additional angle change listener.
	 */
	public void removeAdditionalAngleChangeListener(AngleChangeListener listener) {
		if (angleChangeListeners != null) {
			angleChangeListeners.remove(listener);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Adds an additional media select listener.
	 */
	public void addAdditionalMediaSelectListener(MediaSelectListener listener) {
		if (mediaSelectListeners == null) {
			mediaSelectListeners = new ArrayList();
		}
		mediaSelectListeners.add(listener);
	}

	// -----------------------------------------------------------------------------------
	/**
	 * Removes an additional media select listener.
	 */
	public void removeAdditionalMediaSelectListener(MediaSelectListener listener) {
		if (mediaSelectListeners != null) {
			mediaSelectListeners.remove(listener);
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * @return the player's PrimaryAudioControl, or null if there is no player.
	 */
	private PrimaryAudioControl getPrimaryAudioControl() {
		PrimaryAudioControl pac;
		// The control class name is loaded once and cached in a static field. The control itself
		// is fetched again on each call.
		if (player != null) {
			if (primaryAudioControlClass == null) {
				primaryAudioControlClass = loadClass("org.bluray.media.PrimaryAudioControl");
			}
			pac = (PrimaryAudioControl) player.getControl(primaryAudioControlClass.getName());
		}
		else {
			pac = null;
		}
		return pac;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * @return the player's SecondaryAudioControl, or null if there is no player.
	 */
	private SecondaryAudioControl getSecondaryAudioControl() {
		SecondaryAudioControl sac;
		if (player != null) {
			if (secondaryAudioControlClass == null) {
				secondaryAudioControlClass = loadClass("org.bluray.media.SecondaryAudioControl");
			}
			sac = (SecondaryAudioControl) player.getControl(secondaryAudioControlClass.getName());
		}
		else {
			sac = null;
		}
		return sac;
	}

	// -----------------------------------------------------------------------------------
	/**
	 * @return the player's SecondaryGainControl, or null if there is no player.
	 */
	private SecondaryGainControl getSecondaryGainControl() {
		SecondaryGainControl sgc;
		if (player != null) {
			if (secondaryGainControlClass == null) {
				secondaryGainControlClass = loadClass("org.bluray.media.SecondaryGainControl");
			}
			sgc = (SecondaryGainControl) player.getControl(secondaryGainControlClass.getName());
		}
		else {
			sgc = null;
		}
		return sgc;
	}

	/**
	 * @return the player's SubtitlingControl, or null if there is no player.
	 */
	private SubtitlingControl getSubtitlingControl() {
		SubtitlingControl sc;
		if (player != null) {
			if (subtitlingControlClass == null) {
				subtitlingControlClass = loadClass("org.bluray.media.SubtitlingControl");
			}
			sc = (SubtitlingControl) player.getControl(subtitlingControlClass.getName());
		}
		else {
			sc = null;
		}
		return sc;
	}

	/**
	 * @return the player's AngleControl, or null if there is no player.
	 */
	private AngleControl getAngleControl() {
		AngleControl ac;
		if (player != null) {
			if (angleControlClass == null) {
				angleControlClass = loadClass("org.bluray.media.AngleControl");
			}
			ac = (AngleControl) player.getControl(angleControlClass.getName());
		}
		else {
			ac = null;
		}
		return ac;
	}

	/**
	 * @return the player's PlayListChangeControl, or null if there is no player.
	 */
	private PlayListChangeControl getPlayListChangeControl() {
		PlayListChangeControl plcc;
		if (player != null) {
			if (playListChangeControlClass == null) {
				playListChangeControlClass = loadClass("org.bluray.media.PlayListChangeControl");
			}
			plcc = (PlayListChangeControl) player.getControl(playListChangeControlClass.getName());
		}
		else {
			plcc = null;
		}
		return plcc;
	}

	/**
	 * @return the player's PlaybackControl, or null if there is no player.
	 */
	private PlaybackControl getPlaybackControl() {
		PlaybackControl plbc;
		if (player != null) {
			if (playbackControlClass == null) {
				playbackControlClass = loadClass("org.bluray.media.PlaybackControl");
			}
			plbc = (PlaybackControl) player.getControl(playbackControlClass.getName());
		}
		else {
			plbc = null;
		}
		return plbc;
	}

	/**
	 * @return the player's MediaTimePositionControl, or null if there is no
	 *         player.
	 */
	private MediaTimePositionControl getMediaTimePositionControl() {
		MediaTimePositionControl mtpc;
		if (player != null) {
			if (mediaTimePositionControlClass == null) {
				mediaTimePositionControlClass = loadClass("org.davic.media.MediaTimePositionControl");
			}
			mtpc = (MediaTimePositionControl) player.getControl(mediaTimePositionControlClass.getName());
		}
		else {
			mtpc = null;
		}

		return mtpc;
	}

	/**
	 * @return the player's AWTVideoSizeControl, or null if there is no player.
	 */
	private AWTVideoSizeControl getAWTVideoSizeControl() {
		AWTVideoSizeControl avc;
		if (player != null) {
			if (awtVideoSizeControlClass == null) {
				awtVideoSizeControlClass = loadClass("javax.tv.media.AWTVideoSizeControl");
			}
			avc = (AWTVideoSizeControl) player.getControl(awtVideoSizeControlClass.getName());
		}
		else {
			avc = null;
		}
		return avc;
	}

	/**
	 * @return the player's PiPControl, or null if there is no player.
	 */
	private PiPControl getPiPControl() {
		PiPControl pipc;
		if (player != null) {
			if (piPControlClass == null) {
				piPControlClass = loadClass("org.bluray.media.PiPControl");
			}
			pipc = (PiPControl) player.getControl(piPControlClass.getName());
		}
		else {
			pipc = null;
		}
		return pipc;
	}

	/**
	 * You can use this workaround to use the controller without the
	 * syncPrefetchPlayer() logic.
	 *
	 * @param b
	 *          if <b>true</b>, the player is stopped and started directly when
	 *          changing playlists.
	 */
	public void setControllerWorkaround(boolean b) {
		controllerWorkaround = b;
	}

	public boolean isControllerWorkaround() {
		return controllerWorkaround;
	}

	public void markReached(PlaybackMarkEvent event) {
		PSRHolder psrHolder = getPSRHolder(playListId, true);
		if (psrHolder != null) {
			// The mark index from the event is stored one higher, so mark 0 is kept as chapter 1.
			// getCurrentChapter returns this value when PSR 5 reads 65535.
			psrHolder.chapter_number_via_event = event.getMark() + 1;
		}
		if (playbackListeners != null) {
			for (int i = 0; i < playbackListeners.size(); i++) {
				PlaybackListener playbackListener = (PlaybackListener) playbackListeners.get(i);
				playbackListener.markReached(event);
			}
		}
	}

	public void playItemReached(PlaybackPlayItemEvent event) {
		if (playbackListeners != null) {
			for (int i = 0; i < playbackListeners.size(); i++) {
				PlaybackListener playbackListener = (PlaybackListener) playbackListeners.get(i);
				playbackListener.playItemReached(event);
			}
		}
	}

	public void receiveServiceContextEvent(ServiceContextEvent event) {
		if (event instanceof NormalContentEvent) {
			synchronized (this) {
				// Wakes threads waiting on this object's monitor once normal content is presented.
				notifyAll();
			}
		}
	}

	/**
	 * Tracks the media time of the player and fires chapter skip events when
	 * the media time jumps by more than four seconds.
	 */
	class DiscTrackerThread extends Thread {

		private boolean running = true;

		DiscTrackerThread() {

		}

		public void run() {
			// Resets the cache so that getMediaTime on a stopped player reports 0 until the first
			// sample is taken.
			cachedMediaTime = 0;
			long lastPlayerTime = 0;

			while (running) {

				// getMediaTime returns this same cache whenever the player is not started, so a
				// stopped player yields no jump.
				cachedMediaTime = getMediaTime();

				// All times are in nanoseconds, so 4000000000L is 4 seconds. The loop samples once
				// per second, so a forward jump of more than 4 seconds at normal rate is treated
				// as a chapter skip. Rates other than 1 are left to TimecodeChecker.
				if (lastPlayerTime > 0 && cachedMediaTime - lastPlayerTime > 4000000000L && player.getRate() == 1) {
					Screen screen = guiXlet.getCurrentScreen();
					if (screen != null) {
						if (Log.isDebugEnabled()) {
							Log.debug("VideoPlayer: Fire SKIP_NEXT_CHAP");
						}
						// 27: skip to next chapter
						screen.fireEvent(new GUIEvent(screen, GUIEvent.SKIP_NEXT_CHAP, (String) null, true));
					}
				}
				// Mirror of the forward check. A backward jump of more than 4 seconds at rate 1
				// fires the previous-chapter event. lastPlayerTime > 0 skips the first sample
				// after start.
				if (lastPlayerTime > 0 && cachedMediaTime - lastPlayerTime < -4000000000L && player.getRate() == 1) {
					Screen screen = guiXlet.getCurrentScreen();
					if (screen != null) {
						if (Log.isDebugEnabled()) {
							Log.debug("VideoPlayer: Fire SKIP_PREV_CHAP (" + lastPlayerTime + "/" + cachedMediaTime + ") ");
						}

						// 28: skip to previous chapter
						screen.fireEvent(new GUIEvent(screen, GUIEvent.SKIP_PREV_CHAP, (String) null, true));
					}

				}
				try {
					sleep(1000);
				}
				catch (Exception e) {
					if (Log.isErrorEnabled()) {
						Log.error("DiscTrackerThread: Problem in update thread. ", e);
					}
				}

				// Set after the sleep, so the next pass compares against the value from one second
				// earlier.
				lastPlayerTime = cachedMediaTime;
			}
		}

		/**
		 * Tells this DiscTrackerThread to stop cleanly.
		 */
		public void requestStop() {
			running = false;
		}
	}

	/**
	 * Checks during fast forward and rewind whether a chapter mark timecode was
	 * passed and reports the reached mark to the GUI.
	 */
	private class TimecodeChecker extends Thread {

		private boolean stopped = false;
		private volatile boolean checkEnabled = true;
		private boolean needsRecompute = true;
		/**
		 * Timecodes of current playlist sorted for practicality.
		 */
		private java.util.List sortedTimecodes;
		/**
		 * Stores all timecodes of marks for the current playlist.
		 */
		Hashtable timecodeMarks = new Hashtable();
		/**
		 * Stores all chapter marks for each playlist.<br>
		 * Has the form: <br>
		 * (Integer) playListNum -> (Hashtable) timeCodeMarks
		 */
		private Hashtable chapterMarks = new Hashtable();

		/**
		 * Media time of the next mark to check for.
		 */
		private long nextMarkTime;

		/**
		 * Current media time of the player.
		 */
		private long currentTime;
		/**
		 * Duration between markWindows, determined by checkTime - lastCheckTime
		 */
		private long markWindow;

		/**
		 * Previous Media time of the player.
		 */
		private long lastTime = 0;
		/**
		 * 1 (FAST_FORWARD) increments along marks, 2 (REWIND) decrements along
		 * marks.
		 */

		private int state = 0;
		/**
		 * The current timecode being checked.
		 */
		private Long currentTimecode;
		/**
		 * Direction Identifier for Forward checking.
		 */
		public static final int FAST_FORWARD = 1;
		/**
		 * Direction Identifier for Rewinding.
		 */
		public static final int REWIND = 2;

		/**
		 * Main Thread method that checks whether an onscreen marker was reached.<br/>
		 * This is only for chapter marks, NOT link marks.
		 *
		 */
		public void run() {
			while (!stopped) {
				/*
				 * Is checking enabled yet? Have we any marks to check for yet?
				 */
				if (checkEnabled && timecodeMarks != null && timecodeMarks.size() != 0) {
					// The first sample seeds lastTime, so the first window is 0 and cannot match.
					if (lastTime == 0) {
						lastTime = getMediaTime();
					}
					currentTime = getMediaTime();
					if (needsRecompute) {
						/*
						 * First, recompute the timecode which should be next in line.
						 */
						nextMarkTime = getNextTimecode(currentTime);
						needsRecompute = false;
					}

					if (state == FAST_FORWARD) {
						markWindow = currentTime - lastTime;
						/*
						 * Now see if we are in a range to check for a chapter mark.
						 */
						if (getMediaTime() > nextMarkTime && getMediaTime() < nextMarkTime + markWindow) {
							// currentTimecode is left by getNextTimecode as the key of the chosen
							// mark, so the lookup yields that mark's chapter number.
							Integer mark = ((Integer) timecodeMarks.get(currentTimecode));
							int markReached = mark.intValue();
							guiXlet.fireMarkReachedEvent(markReached);
							// Forces the next pass to search past the mark just reported, so the
							// same mark does not fire again.
							needsRecompute = true;
						}

						try {
							sleep(1000);
						}
						catch (Exception e) {
							if (Log.isErrorEnabled()) {
								Log.error("TimecodeChecker: Error trying to sleep", e);
							}
						}
					}
					else
						if (state == REWIND) {
							markWindow = lastTime - currentTime;
							/*
							 * See if we are reached a chapter mark.
							 */

							if (getMediaTime() < nextMarkTime && getMediaTime() > nextMarkTime - markWindow) {
								Integer mark = ((Integer) timecodeMarks.get(currentTimecode));
								int markReached = mark.intValue();
								guiXlet.fireMarkReachedEvent(markReached);
								needsRecompute = true;
							}

							try {
								sleep(1000);
							}
							catch (Exception e) {
								if (Log.isErrorEnabled()) {
									Log.error("TimecodeChecker: Error trying to sleep", e);
								}
							}
						}

					lastTime = currentTime;
				}
			}
		}

		// -----------------------------------------------------------------------------------
		/**
		 * Enables/Disables Timecode checking entirely.
		 */
		public void enableTimecodeCheck(boolean checkEnabled) {
			if (checkEnabled) {
				// Switches the active mark table to the playlist that is current now. This is null
				// when no marks were added for it; run then waits for a playlist with marks.
				timecodeMarks = (Hashtable) chapterMarks.get(new Integer(playListId));
				sortTimecodes();
			}
			this.checkEnabled = checkEnabled;
		}

		// -----------------------------------------------------------------------------------
		/**
		 * Tells this TimecodeChecker to stop cleanly.
		 */
		public void requestStop() {
			stopped = true;
		}

		// -----------------------------------------------------------------------------------
		/**
		 * Tells this TimecodeChecker to resume cleanly.
		 */
		public void requestResume() {
			stopped = false;
		}

		// -----------------------------------------------------------------------------------
		/**
		 * Indicates whether this TimecodeChecker has been stopped.
		 *
		 * @returns true, if this TimecodeChecker is undergoing stop.
		 */
		public boolean isStopped() {
			return stopped;
		}

		public void setState(int state) {
			// A direction change invalidates nextMarkTime. The next pass searches from the current
			// time in the new direction.
			needsRecompute = true;
			this.state = state;
		}

		// -----------------------------------------------------------------------------------
		/**
		 * Does the actual storing of the chapter marks.
		 *
		 * @param timecode
		 *          The time that we should jump to the provided chapterNumber.
		 * @param chapterNumber
		 *          Chapter number to associate with the given timecode.
		 * @param playlistNum
		 *          Playlist Number to associate with time code and chapter number.
		 */
		public void addChapterMark(long timecode, int chapterNumber, int playlistNum) {
			if (chapterMarks == null) {
				chapterMarks = new Hashtable();
			}
			// Marks are grouped per playlist. A repeated timecode for the same playlist replaces
			// the earlier chapter number.
			Hashtable timecodeMarks = (Hashtable) chapterMarks.get(new Integer(playlistNum));
			if (timecodeMarks == null) {
				timecodeMarks = new Hashtable();
				timecodeMarks.put(new Long(timecode), new Integer(chapterNumber));
				chapterMarks.put(new Integer(playlistNum), timecodeMarks);
			}
			else {
				timecodeMarks.put(new Long(timecode), new Integer(chapterNumber));
			}
		}

		/**
		 * neatly sorts timecode to make accessing marks easier.
		 */
		public void sortTimecodes() {
			if (timecodeMarks != null) {
				if (!timecodeMarks.keySet().isEmpty()) {
					// Keys are Long timecodes, so the natural sort orders them by time ascending.
					// An empty table keeps the previous sorted list.
					sortedTimecodes = new ArrayList(timecodeMarks.keySet());
					Collections.sort(sortedTimecodes);
				}
			}
			else {
				if (Log.isDebugEnabled()) {
					Log.debug("We have no chapters for this playlist. ");
				}
			}
		}

		/**
		 * Gets the next available timecode for the current time passed in. This
		 * only applies when marks exist for the given playlist. They must be
		 * sorted beforehand.
		 *
		 * @param currTime
		 *          the time to check
		 * @return the next available timecode, based on the time passed in. 0 if no
		 *         timecodes are available.
		 */
		private long getNextTimecode(long currTime) {
			int i;
			long nextTimecode = 0;
			// Still null when no marks were sorted. 0 is then used as the next mark time.
			if (sortedTimecodes == null) {
				return nextTimecode;
			}

			// sortedTimecodes is ascending, so forward takes the first mark after currTime. If
			// none is later, the last mark is returned.
			if (state == FAST_FORWARD) {
				for (i = 0; i < sortedTimecodes.size(); i++) {
					Object o = sortedTimecodes.get(i);
					currentTimecode = (Long) o;
					nextTimecode = currentTimecode.longValue();
					if (nextTimecode > currTime) {
						break;
					}
				}
			} // END forward time
			else
				if (state == REWIND) {
					// Rewind scans from the end and takes the last mark before currTime. If none
					// is earlier, the first mark is returned.
					for (i = sortedTimecodes.size() - 1; i >= 0; i--) {
						Object o = sortedTimecodes.get(i);
						currentTimecode = (Long) o;
						nextTimecode = currentTimecode.longValue();
						if (nextTimecode < currTime) {
							break;
						}
					}
				} // END reverse time
			return nextTimecode;
		}

	}

	// -----------------------------------------------------------------------------------------------------------
	public class PSRHolder {
		protected int audio_stream_num;
		protected int subtitle_stream_num;
		protected boolean disp_s_flag;
		protected int angle_num;
		protected int presentation_time;
		protected int user_style_num;
		protected boolean pip_pg_textST_valid_flag;
		protected int pip_pg_TextST_stream_number;
		protected int title_number;
		protected int chapter_number;
		protected int chapter_number_via_event;
		protected int playlist_id;
		protected int playitem_id;
		protected boolean disp_v_flag;
		protected boolean disp_a_flag;
		protected int secondary_video_size;
		protected int secondary_video_stream_number;
		protected int secondary_audio_stream_number;
		protected long mediaTime;

		public PSRHolder() {
			audio_stream_num = -1;
			subtitle_stream_num = -1;
			disp_s_flag = false;
			angle_num = -1;
			presentation_time = -1;
			user_style_num = -1;
			pip_pg_textST_valid_flag = false;
			pip_pg_TextST_stream_number = -1;
			title_number = -1;
			chapter_number = -1;
			chapter_number_via_event = -1;
			playlist_id = -1;
			playitem_id = -1;
			disp_v_flag = false;
			disp_a_flag = false;
			secondary_video_size = -1;
			secondary_video_stream_number = -1;
			secondary_audio_stream_number = -1;
		}

		public void keepCurrentPSR() {
			RegisterAccess psrs = RegisterAccess.getInstance();
			int[] psr = new int[15];
			// Index 0 is never read and stays 0, so psr[n] lines up with PSR n for n from 1 to 14.
			// A PSR that throws on read is stored as 0 instead of aborting the whole snapshot.
			for (int i = 1; i < psr.length; i++) {
				try {
					psr[i] = psrs.getPSR(i);
				}
				catch (Exception e) {
					psr[i] = 0;
				}
			}

			// PSR 1: primary audio, 2: PG/textST, 3: angle, 4: title, 5: chapter,
			// 6: playlist, 7: playitem, 8: time, 12: user style, 14: secondary streams
			audio_stream_num = psr[1] & 255;
			// The low 12 bits hold the stream number. For example, 0x80000003 & 4095 gives 3, and
			// the top bit is read separately as the display flag.
			subtitle_stream_num = psr[2] & 4095;
			// Integer.MIN_VALUE has only bit 31 set, so this tests the sign bit without shifting.
			// Any negative psr[2] means the flag is on.
			disp_s_flag = (psr[2] & Integer.MIN_VALUE) != 0;
			angle_num = psr[3] & 255;
			presentation_time = psr[8];
			user_style_num = psr[12] & 255;
			// 1073741824 is 1 << 30. This tests bit 30, the bit just below the one tested for
			// disp_s_flag.
			pip_pg_textST_valid_flag = (psr[2] & 1073741824) != 0;
			// Shift first and then mask, because >> binds tighter than &. For example, 0x00050000
			// >> 16 & 4095 gives 5.
			pip_pg_TextST_stream_number = psr[2] >> 16 & 4095;
			title_number = psr[4] & 0xFFFF;
			chapter_number = psr[5] & 0xFFFF;
			playlist_id = psr[6] & 0xFFFF;
			playitem_id = psr[7] & 0xFFFF;
			disp_v_flag = (psr[14] & Integer.MIN_VALUE) != 0;
			disp_a_flag = (psr[14] & 1073741824) != 0;
			// Bits 24 to 27. For example, 0x0A000000 >> 24 & 15 gives 10. The sign extension from
			// >> is cut off by the mask.
			secondary_video_size = psr[14] >> 24 & 15;
			// Bits 8 to 15 of psr[14]. The low byte is read separately on the next line as the
			// secondary audio number.
			secondary_video_stream_number = psr[14] >> 8 & 255;
			secondary_audio_stream_number = psr[14] & 255;

			try {

				// mediaTime is only overwritten while the player is started. A stopped player
				// keeps the previous value, which resumePlayList later passes as the resume
				// position.
				if (player.getState() == Controller.Started) {
					mediaTime = player.getMediaTime().getNanoseconds();
					if (Log.isDebugEnabled()) {
						Log.debug("PSRHolder: Store the mediaTime.");
					}

				}
				else {
					if (Log.isDebugEnabled()) {
						Log.debug("PSRHolder: We do not update the mediaTime. Player is not started.");
					}
				}

			}
			catch (Exception e) {
				if (Log.isErrorEnabled()) {
					Log.error("PSRHolder: Can not store the mediaTime." + " player.state: " + String.valueOf(player.getState()), e);
				}
			}
		}

		/**
		 * Returns the stored audio stream.
		 *
		 * @return the stored audio stream number
		 */
		public int getAudioStreamNum() {
			return audio_stream_num;
		}

		/**
		 * Returns the stored subtitle stream.
		 *
		 * @return the stored subtitle stream number
		 */
		public int getSubtitleStreamNum() {
			return subtitle_stream_num;
		}

		public int getAngleNum() {
			return angle_num;
		}

		public int getPresentationTime() {
			return presentation_time;
		}

		public int getUserStyleNum() {
			return user_style_num;
		}

		public boolean get_disp_s_flag() {
			return disp_s_flag;
		}

		public void printInfo() {
			if (Log.isInfoEnabled()) {
				Log.info("    audio_stream_num    = " + audio_stream_num);
				Log.info("    subtitle_stream_num = " + subtitle_stream_num);
				Log.info("    angle_num           = " + angle_num);
				Log.info("    presentation_time   = " + presentation_time);
				Log.info("    user_style_num      = " + user_style_num);
				Log.info("    disp_s_flag         = " + disp_s_flag);
				Log.info("    media_time   \t   = " + mediaTime);
			}
		}
	}

	/**************************************************************************
	 * getRate - Can be used to get the current Rate value.
	 **************************************************************************/
	public float getRate() {
		if (player == null) {
			return 0.0f;
		}
		try {
			return player.getRate();
		}
		catch (Exception e) {
			return 0.0f;
		}
	}

	// -----------------------------------------------------------------------------------------------------------
	/**************************************************************************
	 * setRate - Can be used to set the Rate.
	 **************************************************************************/
	public void setRate(float rate) {
		if (player == null) {
			return;
		}

		try {
			player.setRate(rate);
		}
		catch (Exception e) {

		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.tv.media.MediaSelectListener#selectionComplete(javax.tv.media.MediaSelectEvent)
	 */
	public void selectionComplete(MediaSelectEvent event) {
		if (mediaSelectListeners != null) {
			for (int i = 0; i < mediaSelectListeners.size(); i++) {
				MediaSelectListener selectListener = (MediaSelectListener) mediaSelectListeners.get(i);
				selectListener.selectionComplete(event);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.bluray.media.PiPStatusListener#piPStatusChange(org.bluray.media.PiPStatusEvent)
	 */
	public void piPStatusChange(PiPStatusEvent event) {
		if (pipStatusListeners != null) {
			for (int i = 0; i < pipStatusListeners.size(); i++) {
				PiPStatusListener pipStatusListener = (PiPStatusListener) pipStatusListeners.get(i);
				pipStatusListener.piPStatusChange(event);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.dvb.media.SubtitleListener#subtitleStatusChanged(java.util.EventObject)
	 */
	public void subtitleStatusChanged(EventObject event) {
		if (subtitleListeners != null) {
			for (int i = 0; i < subtitleListeners.size(); i++) {
				SubtitleListener subtitleListener = (SubtitleListener) subtitleListeners.get(i);
				subtitleListener.subtitleStatusChanged(event);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.bluray.media.AngleChangeListener#angleChange(org.bluray.media.AngleChangeEvent)
	 */
	public void angleChange(AngleChangeEvent event) {
		if (angleChangeListeners != null) {
			for (int i = 0; i < angleChangeListeners.size(); i++) {
				AngleChangeListener angleChangeListener = (AngleChangeListener) angleChangeListeners.get(i);
				angleChangeListener.angleChange(event);
			}
		}

	}

	public boolean hasAudioStreamChanged() {
		boolean playerAudioChanged = false;
		int audioStream = getAudioStream();
		// Each call updates the snapshot, so a change is reported once. The playlist change
		// methods also reset these snapshots.
		playerAudioChanged = audioStream != audioStreamSnapshot;
		audioStreamSnapshot = audioStream;
		return playerAudioChanged;
	}

	public boolean hasSubtitleStreamChanged() {
		boolean playerSubTChanged = false;
		int subtitleStream = getSubtitleStream();
		playerSubTChanged = subtitleStream != subtitleStreamSnapshot;
		subtitleStreamSnapshot = subtitleStream;
		return playerSubTChanged;
	}

	public boolean hasPiPStreamChanged() {
		boolean playerPipChanged = false;
		int pipStream = getPiPStream();
		playerPipChanged = pipStream != pipStreamSnapshot;
		pipStreamSnapshot = pipStream;
		return playerPipChanged;
	}

	public int getState() {
		return player.getState();
	}

	/**
	 * At most one tracker runs. A stop only flags the old thread, so the new one can start while
	 * the old one finishes its last sleep.
	 */
	private void startDiscTracker() {
		if (discTracker == null) {
			discTracker = new DiscTrackerThread();
			discTracker.start();
		}
	}

	private void stopDiscTracker() {
		if (discTracker != null) {
			// Cleared immediately so startDiscTracker can create a fresh thread. The old one ends
			// after its current pass.
			discTracker.requestStop();
			discTracker = null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.dvb.event.UserEventListener#userEventReceived(org.dvb.event.UserEvent)
	 */
	public void userEventReceived(UserEvent evt) {

		// queue SKIP_NEXT_CHAP (425) / SKIP_PREV_CHAP (424) key events at most once per second
		if (userEvents.isEmpty() && (evt.getCode() == 425 || evt.getCode() == 424)) {
			currentKeyTime = System.currentTimeMillis();
			// the first press has no press before it
			if (previousKeyTime == 0 || (currentKeyTime - previousKeyTime) > 1000) {
				userEvents.add(evt);
			}
			previousKeyTime = currentKeyTime;

		}
	}

	/**
	 * Handles the next queued chapter skip key event.
	 */
	public void handleKeyPressed() {
		// Takes the queued event off before acting, so a failing handler does not replay it.
		if (!userEvents.isEmpty()) {
			UserEvent event = (UserEvent) userEvents.get(0);
			int keyCode = event.getCode();
			userEvents.remove(0);
			if (keyCode == 425) {

				Screen screen = guiXlet.getCurrentScreen();
				screen.fireEvent(new GUIEvent(screen, GUIEvent.SKIP_NEXT_CHAP, (String) null, true));
				skipToNextChapterMark();
				return;
			}
			if (keyCode == 424) {
				Screen screen = guiXlet.getCurrentScreen();
				screen.fireEvent(new GUIEvent(screen, GUIEvent.SKIP_PREV_CHAP, (String) null, true));
				skipToPrevChapterMark();
				return;
			}

		}
	}

	private void startTimecodeChecker() {
		// Reuses the checker created by addChapterMarkTimecode so the marks stored there are not
		// lost.
		if (timecodeChecker == null) {
			timecodeChecker = new TimecodeChecker();
		}
		timecodeChecker.enableTimecodeCheck(true);
		// The thread is started only when the current playlist has marks. If not, the checker
		// object is kept unstarted for a later call.
		if (timecodeChecker.timecodeMarks != null && timecodeChecker.timecodeMarks.size() != 0) {
			timecodeChecker.start();
		}
	}

	public void stopTimecodeChecker() {
		if (timecodeChecker != null) {
			// Dropping the reference discards the stored chapter marks. Later adds start with an
			// empty table.
			timecodeChecker.requestStop();
			timecodeChecker = null;
		}
	}

	public void addChapterMarkTimecode(long timecode, int chapterNumber, int playlistNum) {
		if (timecodeChecker == null) {
			timecodeChecker = new TimecodeChecker();
		}
		timecodeChecker.addChapterMark(timecode, chapterNumber, playlistNum);
	}

	/**
	 *
	 * @return the current audio stream number, or -1 if not available.
	 */
	public int getAudioStream() {
		int retval = -1;
		if (player != null) {
			AudioControl audioControl = getAudioControl();
			if (audioControl != null) {
				retval = audioControl.getCurrentStreamNumber();
			}
			else {
				if (Log.isErrorEnabled()) {
					Log.error("No AudioControl available!");
				}
			}
		}

		return retval;
	}

	/**
	 *
	 * @return the player's AudioControl.
	 */
	public AudioControl getAudioControl() {

		// Unlike the other getters, this one has no player check and uses player directly.
		if (audioControlClass == null) {
			audioControlClass = loadClass("org.bluray.media.AudioControl");
		}
		AudioControl ac = (AudioControl) player.getControl(audioControlClass.getName());
		return ac;
	}

	/**
	 * @return the current title number, or null if it cannot be read.
	 */
	public String getTitle() {
		String s = null;
		try {
			// PSR 4: title number
			s = RegisterAccess.getInstance().getPSR(4) + "";
			return s;

		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String getPlayerPackageName() {
		try {

			if (player == null)
				return "player.is.null";

			return player.getClass().getName();
		}
		catch (Exception e) {
			if (Log.isErrorEnabled()) {
				Log.error("VideoPlayer: Cannot get name of player implementor.", e);
			}
		}
		return "cannot.get.playerName";
	}

	/**
	 * This method was created to help preserve the state of the overlapping
	 * subtitle popup. When the application makes the popup appear, it can invoke
	 * this method to initialize the shapshot. Then, when the application changes
	 * chapters for example, it can invoke this method again, this method should
	 * return true if the value of getSubtitling has changed since this method was
	 * last called (e.g. the last time the application initialized the snapshot).
	 *
	 * @return true if value of getSubtitling has changed since time method was
	 *         last called.
	 */
	public boolean hasSubtitleStatusChanged() {
		boolean playerSubTstatChanged = false;
		boolean subtitling = getSubtitling();
		// Same one-shot comparison as the stream checks. A second call with no change in between
		// returns false.
		playerSubTstatChanged = subtitling != subtitlingSnapshot;
		subtitlingSnapshot = subtitling;

		return playerSubTstatChanged;
	}

	public GUIXlet getGUIXlet() {
		return guiXlet;
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// A missing control class is rethrown as an Error, so callers catching Exception do
			// not catch it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
