/*
 * Runs a screen-based menu for a Blu-ray disc application. Module properties configure the
 * background, the loading indicator, the first screen and the resources to precache. A dedicated
 * loading thread animates a loading screen or widget in 100 ms steps until stopLoading clears its
 * flag and joins it. drawFrame and update choose what to show from loadingScreen, loadingThread
 * and loadingThreadRunning. Screen changes are deferred: setCurrentScreen only stores nextScreen,
 * and update promotes it at the start of a frame once loading is over. The inner action handler
 * runs screen commands and turns player, stream and disc events into GUIEvents queued on the
 * current screen; initVideoControls must run before initLoadingScreen and init, which use
 * videoPlayer and the props and am set by initLoadingScreen.
 */
package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Kaleidoscopelet;
import com.lantator.bluray.Log;
import com.lantator.bluray.VideoPlayer;
import com.lantator.bluray.actions.Command;
import com.lantator.bluray.actions.CommandHandler;
import com.lantator.bluray.actions.KaleidoscopeletCommandHandler;
import com.lantator.bluray.actions.RegisterAccessProvider;
import com.lantator.bluray.feature.FeatureTimeCoordinator;
import com.lantator.util.StringUtil;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EventObject;
import java.util.List;
import java.util.Properties;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.RateChangeEvent;
import javax.media.StartEvent;
import javax.media.StopEvent;
import javax.tv.media.MediaSelectEvent;
import javax.tv.media.MediaSelectListener;
import javax.tv.xlet.XletStateChangeException;

import org.bluray.media.AngleChangeEvent;
import org.bluray.media.AngleChangeListener;
import org.bluray.media.PiPStatusEvent;
import org.bluray.media.PiPStatusListener;
import org.bluray.media.PlaybackListener;
import org.bluray.media.PlaybackMarkEvent;
import org.bluray.media.PlaybackPlayItemEvent;
import org.bluray.ti.Disc;
import org.bluray.ti.DiscEjectedEvent;
import org.bluray.ti.DiscInsertedEvent;
import org.bluray.ti.DiscManager;
import org.bluray.ti.DiscStatusEvent;
import org.bluray.ti.DiscStatusListener;
import org.davic.media.MediaPresentedEvent;
import org.davic.media.MediaTimePositionChangedEvent;
import org.dvb.media.SubtitleListener;
import org.dvb.media.SubtitleNotSelectedEvent;
import org.dvb.media.SubtitleSelectedEvent;

/**
 * Listens to its own key events for the debug log keys, to GUI events for the loading screen's
 * fade-out, and to asset loading progress; the same object is also the Runnable of the loading
 * thread.
 */
public class GUIXlet extends Kaleidoscopelet implements
        GUIEventListener, LoadProgressListener,  KeyListener {
  public static final String MODULE_ID = "com.lantator.kaleidoscope.guixlet";

  /**
   * Read from the "firstScreen" property in init and loaded into nextScreen there.
   */
  private String firstScreenName;
  private VideoPlayer videoPlayer;
  private GUIXletActionHandler actionHandler;

  protected AssetManager am;
  protected Screen loadingScreen;
  /**
   * The screen drawn and updated once loading is over; event forwarders queue GUIEvents on it and
   * do nothing while it is null.
   */
  protected Screen currentScreen;
  /**
   * A screen waiting to become current; update promotes it only when there is neither a loading
   * screen nor a loading thread, so it can wait across many frames.
   */
  protected Screen nextScreen;

  /**
   * Drawn and animated only while loading runs without a loading screen.
   */
  private SComponent loadingWidget;
  private Thread loadingThread;
  /**
   * Set from the "loadingThreadPriority" property in init and applied by the loading thread itself
   * when it starts.
   */
  private int loadingThreadPriority = Thread.MIN_PRIORITY;
  private boolean clearScreenForLoadingWidget = true;
  /**
   * Set by the loading thread after it advances the loading screen; drawFrame uses it to clear the
   * frame once, and the end of run uses it to decide on final cleanup.
   */
  private boolean loadingFrameShown = false;

  private String startPlaylist;

  protected Properties props;

  /**
   * Guards creation, start and join of the loading thread in startLoading and stopLoading.
   */
  private Object lock = new Object();

  /**
   * Loop condition of the loading thread; set by startLoading before the thread starts and cleared
   * only by stopLoading.
   */
  private boolean loadingThreadRunning;


  private FeatureTimeCoordinator featureTimeCoordinator;

  /**
   * Only the property value "true" enables it; it is read through isBufferKeyPresses.
   */
  private boolean bufferKeyPresses;

  /**
   * The action handler's constructor registers it with the player and the disc manager, so it
   * exists from here on and destroyXlet later unregisters two of those player listeners.
   */
  public void initVideoControls() {
    videoPlayer = VideoPlayer.getInstance();
    videoPlayer.init(getContext(), this);
    videoPlayer.setControllerWorkaround(controllerWorkaround);

    actionHandler = new GUIXletActionHandler(this, videoPlayer);
  }

  public void setCurrentScreen(Screen scr) {
      setCurrentScreen(scr, null);
  }

  /**
   * Focus is set on the pending screen at once; a name with no matching child leaves its focus as
   * it is. The screen becomes current only on a later update.
   */
  public void setCurrentScreen(Screen scr, String focusToName) {
    nextScreen = scr;
    if (focusToName != null) {
      SComponent c = nextScreen.getChild(focusToName);
      if (c != null) {
        nextScreen.setFocus(c, true);
      }
    }
  }

  public void initLoadingScreen() {
    if (Log.isDebugEnabled())
      Log.debug("init GUIXlet");

    addKeyListener(this);

    try {
      am=AssetManager.getDefault();
      am.setLoadProgressListener(this);
    } catch (Exception ex) {
      if (Log.isErrorEnabled())
        Log.error(ex.toString() + ": " + ex.getMessage(), ex);
    }

    props = getModuleProperties(MODULE_ID, true);

    String s;
    // A background image that fails to load is ignored and no background is set.
    if ((s = props.getProperty("backgroundImage")) != null && s.length() > 0) {
      try {
        setBackgroundImage(am.getBackgroundImage(s));
      } catch (Exception ex) {}
    }

    // A non-numeric value is ignored and no playlist change happens; init can change the playlist
    // again through "startPlaylist".
    if ((s = props.getProperty("startLoadPlaylist")) != null) {
      try {
        videoPlayer.changePlayList(Integer.parseInt(s));
      } catch (NumberFormatException ex) {}
    }

    if ((s = props.getProperty("loadingWidget")) != null && s.length() > 0) {
      loadingWidget = am.getWidgetInstance(s, false, 1);
      // The position has the form "x,y"; "100,200" gives x "100" and y "200". A missing property
      // or a value without a comma throws in the lines below and falls back to 960,540, the middle
      // of the 1920x1080 frame that drawFrame clears.
      String pos = props.getProperty("loadingWidgetPosition");
      try {
	int i = pos.indexOf(',');
	loadingWidget.setDefaultPropertyAndApply("x", pos.substring(0, i));
	loadingWidget.setDefaultPropertyAndApply("y", pos.substring(i + 1));
      } catch (Exception e) {
	loadingWidget.setDefaultPropertyAndApply("x", "960");
	loadingWidget.setDefaultPropertyAndApply("y", "540");
      }

      // The widget plays its first animation, if it has one, for as long as it is shown.
      String[] anims = loadingWidget.getAnimations();
      if (anims.length > 0) {
	loadingWidget.setCurrentAnimation(anims[0]);
      }
      if (Log.isDebugEnabled())
        Log.debug("Loading indicator: " + s);
    }

    // Only the exact value "false" turns clearing off; a missing property or any other value such
    // as "no" keeps it on.
    clearScreenForLoadingWidget = !
      "false".equals(props.getProperty("clearScreenForLoadingWidget", 
				       "true"));

    // loadScreen also makes the loading screen a key listener, which removeLoadingScreen undoes.
    // Its show event fires here because it never passes through update's promotion; on failure it
    // stays null and the widget or plain frames are used.
    if ((s = props.getProperty("loadingScreen")) != null &&
        s.length() != 0) {
      try {
	loadingScreen = loadScreen(s);
	loadingScreen.fireOnShowEvent();
      }
      catch (Exception ex) {
	if (Log.isErrorEnabled())
	  Log.error("Exception while loading loading screen: " + ex.toString(),
		    ex);

      }
    }
  }

  /**
   * Undoes the key listener added by loadScreen and the event listener added by
   * destroyLoadingScreen. Nulling the field lets drawFrame, update and updateFrame fall through to
   * the normal screens.
   */
  private void removeLoadingScreen() {
    removeKeyListener(loadingScreen);
    loadingScreen.removeEventListener(this);
    am.invalidateSComponent(loadingScreen);
    loadingScreen = null;
  }

  public void destroyLoadingScreen() {
    // Joins the loading thread first; run's final cleanup leaves a screen that has a fadeOut
    // animation in place, so it is still here to play it while update keeps advancing it.
    stopLoading();

    if (loadingScreen==null) return;

    // if loading screen has fadeOut animation,
    // remove it at the end of that animation
    if (loadingScreen.hasAnimation("fadeOut")) {
      loadingScreen.addEventListener(this);
      loadingScreen.setCurrentAnimation("fadeOut");
    } else {
      removeLoadingScreen();
    }

  }

  public void destroyXlet(boolean unconditional) throws XletStateChangeException {
    // An exception in any step below is logged and skips the remaining steps, but
    // super.destroyXlet is still reached.
    try{
      if (currentScreen!=null) {
        // XLET_DESTROYED is sent to the current screen before the video player is stopped.
        currentScreen.fireEvent(new GUIEvent(currentScreen, GUIEvent.XLET_DESTROYED, (String)null, false));
      }

      if (videoPlayer!=null) {
        videoPlayer.removeAdditionalControllerListener(actionHandler);
        videoPlayer.removeAdditionalPlaybackControlListener(actionHandler);
        videoPlayer.stop();
      }

      // shutdown is called before and again after a 500 ms pause, with the player already stopped.
      if (featureTimeCoordinator != null)
        featureTimeCoordinator.shutdown();

      try {Thread.sleep(500L);} catch (Exception ex) {}

      if (featureTimeCoordinator != null)
        featureTimeCoordinator.shutdown();

      removeCurrentScreenHandlers();

      removeKeyListener(this);
    }
    catch (Exception ex){
        if (Log.isErrorEnabled())
            Log.error("Exception in destroyXlet: " + ex.toString(), ex);
    }
    super.destroyXlet(unconditional);
  }


  /**
   * The loading thread and any other thread share this entry; only the thread stored in
   * loadingThread runs the loading loop, all others run the inherited run.
   */
  public void run() {
    if (Thread.currentThread() != loadingThread) {
      super.run();
      return;
    }

    if (Log.isDebugEnabled())
      Log.debug("GUIXLET: LoadingThread " + Thread.currentThread() +
		" started.");

    try
      {
	// A failure to set the priority is logged and the loop still runs at the thread's current
	// priority.
	Thread.currentThread().setPriority(loadingThreadPriority);
      } 
    catch (Exception e)
      {
	if (Log.isErrorEnabled())
	  Log.error("GUIXlet: Error in run()", e);
      }

    // the loading thread runs until loadingThreadRunning
    // is cleared by stopLoading()
    while (loadingThreadRunning) {

      // Each pass advances the loading screen, or the widget when there is no loading screen, by a
      // fixed 100 ms that matches the sleep below, then draws a frame from this thread.
      if (loadingScreen != null) {
	loadingScreen.update(100);
	loadingFrameShown = true;
      } 
      else if ((loadingThreadRunning || loadingThread != null) &&
	       loadingThread == Thread.currentThread() &&
	       loadingWidget != null)
	loadingWidget.update(100);

      updateFrame();

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }

    if (Log.isDebugEnabled())
      Log.debug("GUIXLET: LoadingThread " + Thread.currentThread() +
		" finished.");

    // remove loading screen when loading is complete; one with a fadeOut animation is left to
    // destroyLoadingScreen, which plays it
    if (loadingFrameShown && (loadingScreen == null ||
			      !loadingScreen.hasAnimation("fadeOut")))
      {
	if (loadingScreen != null)
	  removeLoadingScreen();
	updateFrame();
      }

    // stopLoading also clears this; drawFrame shows the current screen only once both the flag is
    // false and this field is null.
    loadingThread = null;
  }


  public void init() {
    firstScreenName = props.getProperty("firstScreen");

    boolean handlePopup = "true".equals(props.getProperty("handlePopup"));
    boolean startHidden = "true".equals(props.getProperty("startHidden"));

    bufferKeyPresses = "true".equals(props.getProperty("bufferKeyPresses"));
    if (Log.isDebugEnabled())
      Log.debug("Buffering all key presses: " + bufferKeyPresses);

    String s;
    if ((s = props.getProperty("loadingThreadPriority")) != null) {
      // "max", "min" and "norm" map to the Thread constants; any other value is parsed and clamped
      // into 1..10, so "15" gives 10, "0" gives 1 and "abc" gives MIN_PRIORITY.
      if ("max".equals(s))
	loadingThreadPriority = Thread.MAX_PRIORITY;
      else if ("min".equals(s))
	loadingThreadPriority = Thread.MIN_PRIORITY;
      else if ("norm".equals(s))
	loadingThreadPriority = Thread.NORM_PRIORITY;
      else { 
	try {
	  loadingThreadPriority = 
	      Math.max(Math.min(Integer.parseInt(s), Thread.MAX_PRIORITY),
		       Thread.MIN_PRIORITY); 
	}
	catch (Exception e) {
	  loadingThreadPriority = Thread.MIN_PRIORITY;
	}
      }
    }

    featureTimeCoordinator = FeatureTimeCoordinator.getInstance();
    // Time emulation is on only for the exact value "true".
    featureTimeCoordinator.setTimeEmulation("true".equals(props.getProperty("featureTimeEmulation")));

    Font font = new Font("Arial", Font.BOLD, 24);

    if (Log.isDebugEnabled())
      Log.debug("GUIXLET: Loading firstScreen: " + firstScreenName);

    // Load first screen
    if (firstScreenName != null) {
      try {
        // loadScreen logs its own failures and returns null, leaving no pending screen; otherwise
        // the screen appears on the first update after loading ends.
        nextScreen = loadScreen(firstScreenName);
      }
      catch (Exception ex) {
	if (Log.isErrorEnabled())
	  Log.error("Cannot load " + firstScreenName, ex);
      }
    }

    if (Log.isDebugEnabled())
      Log.debug("GUIXLET: Free xml buffers");
    // Called again after every SHOW_SCREEN command.
    am.freeXMLBuffers();

    if ((s = props.getProperty("precacheScreens")) != null) {
      while (true) {
	int i = s.indexOf(';');
	if (i == -1)
	  i = s.length();

	String screenName = s.substring(0, i);
	// Stops only when the remaining text is empty, as for an empty property value.
	if (s.length() == 0)
	  break;

	try {
	  String resName = am.getResource(screenName);
	  if (Log.isDebugEnabled())
	    Log.debug("GUIXLET: Precaching " + resName);

	  if (resName.endsWith(".scr"))
	    am.getScreen(screenName, this);
	  else if (resName.endsWith(".jpg"))
	    am.getBackgroundImage(screenName);
	  else if (resName.endsWith(".gft"))
	    am.getGraphicFont(screenName);
	  else if (resName.endsWith(".bdmv") ||
		   resName.endsWith(".wav") ||
		   resName.startsWith("bd://")) {
	    am.getSoundEffect(screenName);
	  }
	  else if (resName.endsWith(".stp"))
	    am.getImageStrip(screenName);
	  else if (resName.endsWith(".png"))
	    am.getImage(screenName);
	  else if (resName.endsWith(".wgt"))
	    am.getWidgetInstance(screenName);
	  else {
	    if (Log.isDebugEnabled())
	      Log.debug("Don't know how to preache " + screenName +
			" (" + resName + ")");

	  }
	}
	catch (Exception ex) {
	  if (Log.isErrorEnabled())
	    Log.error("Cannot precache " + screenName, ex);
	}

	// Ends after the last entry: for "a;b" the first pass has i = 1 and s becomes "b", the second
	// has i = 1 >= 0 and stops; a trailing ";" as in "a;" also stops here with i = 1 >= 1.
	if (i >= s.length() - 1)
	  break;

	s = s.substring(i + 1);
      }
    }

    // Parsed the same way as "startLoadPlaylist"; a non-numeric value is ignored.
    startPlaylist = props.getProperty("startPlaylist");
    if (startPlaylist != null) {
      try {
        videoPlayer.changePlayList(Integer.parseInt(startPlaylist));
      } catch (NumberFormatException ex) {
      }
    }
  }

  /**
   * Drops both screen references, so update shows nothing until a new screen is set.
   */
  public void deinit() {
    nextScreen = null;
    currentScreen = null;
  }

  /**
   * Three cases: a loading screen is always drawn; after loading ends the current screen or a
   * cleared frame is drawn; during loading only calls on the loading thread itself draw the
   * widget. Calls from other threads while loading draw nothing.
   */
  public void drawFrame(Graphics2D g) {
    IRenderManager rm = getRenderManager();
    if (loadingScreen!=null) {
      loadingScreen.draw(g, rm);
    } 
    else if (!loadingThreadRunning && loadingThread == null) 
      {
	// Screen is visible after loading thread has finished
	if (currentScreen != null) {
	  currentScreen.draw(g, rm);
	} 
	else {
	  // Fill with transparency
	  g.setComposite(AlphaComposite.Src);
	  // The Src composite makes the fill replace existing pixels instead of blending with them,
	  // and SrcOver is restored for the drawing that follows.
	  rm.fillRect("_screenClear", g, 0, 0, 0, 1920, 1080, 0);
	  g.setComposite(AlphaComposite.SrcOver);
	}
      } 
    else if (loadingThread == Thread.currentThread()) {
      // Clearing first keeps earlier content from showing around the widget; with clearing off the
      // widget is drawn over the last frame.
      if (loadingWidget != null) {
	if (clearScreenForLoadingWidget) {
	  g.setComposite(AlphaComposite.Src);
	  rm.fillRect("_screenClear", g, 0, 0, 0, 1920, 1080, 0);
	  g.setComposite(AlphaComposite.SrcOver);
	}
	loadingWidget.draw(g, rm);
      } else if (loadingFrameShown) {
	// Without a widget the frame is cleared once after a loading-screen frame, which removes that
	// screen's last image, and then left alone.
	loadingFrameShown = false;
        g.setComposite(AlphaComposite.Src);
        rm.fillRect("_screenClear", g, 0, 0, 0, 1920, 1080, 0);
        g.setComposite(AlphaComposite.SrcOver);
      }
    }
  }

  /**
   * Called with the time since the previous update. Screen promotion and feature timing happen
   * only when loading is over; during loading only the loading screen or widget advances.
   */
  public void update(int elapsedMs) {
    if (loadingScreen!=null) {
      loadingScreen.update(elapsedMs);
    } else if (loadingThread!=null) {
      if (loadingWidget!=null) {
	loadingWidget.update(elapsedMs);
      }
    } else {
      // The new screen is prepared before its show event fires, and becomes current before that
      // event so handlers see it as current.
      if (nextScreen!=null) {
	currentScreen = nextScreen;
	nextScreen = null;
        currentScreen.prepareFrame();
	currentScreen.fireOnShowEvent();
      }
      if (currentScreen != null) {
        am.increaseFramecounter();
        currentScreen.update(elapsedMs);
        // If this update set a new pending screen, the rest of the tick is skipped and the next
        // update promotes it.
        if (nextScreen!=null) return;
      }
      if (currentScreen != null) {
        currentScreen.prepareFrame();
      }
      featureTimeCoordinator.update(elapsedMs);
    }
  }

  /**
   * While a screen switch is pending and no loading screen is up, no frame is pushed; frames
   * resume after update promotes nextScreen.
   */
  public void updateFrame() {
    if (nextScreen!=null && loadingScreen==null) return;

    super.updateFrame();
  }

  /**
   * One handler serves as command handler and register access for every screen loaded here.
   */
  public CommandHandler getCommandHandler() {
    return actionHandler;
  }

  public RegisterAccessProvider getRegisterAccessProvider() {
    return actionHandler;
  }

  public VideoPlayer getVideoPlayer() {
    return videoPlayer;
  }


  /**
   * Loads a screen without making it current. The current screen loses its key listener first and
   * the new one gains it, so until setCurrentScreen takes effect the old screen is shown but no
   * longer gets keys.
   */
  protected Screen loadScreen(String scrName) {

    try {
      if (Log.isDebugEnabled())
        Log.debug("GUIXLET: loadScreen() " + scrName);

      removeCurrentScreenHandlers();

      Screen scr;
      scr = am.getScreen(scrName, this);
      // Handlers and focus are set before the load event fires, so its handlers see a fully wired
      // screen.
      scr.prepareFrame();

      // Set actionhandler
      scr.setCommandHandler(actionHandler);
      scr.setRegisterAccess(actionHandler);

      // Add key listener, for handling in the screen instead of GUIXlet
      addKeyListener(scr);

      scr.resetFocus();

      // Fire load event
      scr.fireOnLoadEvent();

      return scr;
    }
    catch (Exception ex) {
      // On failure the current screen gets its keys back and null is returned; callers keep the
      // current screen.
      if (Log.isErrorEnabled())
	Log.error("Cannot load: " + ex, ex);
      // the current screen keeps the keys
      if (currentScreen != null)
        addKeyListener(currentScreen);
    }

    return null;
  }

  protected void removeCurrentScreenHandlers() {
    if (currentScreen != null) {
      removeKeyListener(currentScreen);
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }

  /**
   * Debug keys act only while logging is enabled: 0 clears, 1 freezes, 2 and 5 scroll a line, 4
   * and 6 scroll a page, 3 shows or hides, 7 and 8 dump the image cache and the VM state, 9
   * enlarges the font. Without an update thread each key repaints at once.
   */
  public void keyPressed(KeyEvent e) {
    if (!Log.isEnabled())
      return;

    if (e.getKeyCode() == KeyEvent.VK_0) {
      Log.clear();
      if (updateThread==null) updateFrame();
      if (!Log.isHidden()) return;
    }
    if (e.getKeyCode() == KeyEvent.VK_1) {
      Log.setFreezed(!Log.isFreezed());
      if (updateThread==null) updateFrame();
      if (!Log.isHidden()) return;
    }
    if (e.getKeyCode() == KeyEvent.VK_2) {
      Log.scrollUp();
      if (updateThread==null) updateFrame();
      if (!Log.isHidden()) return;
    }
    if (e.getKeyCode() == KeyEvent.VK_3) {
      Log.setHidden(!Log.isHidden());
      // Frame statistics are logged only when the key makes the log visible.
      if (!Log.isHidden()) logFrameStatistics();
      if (updateThread==null) updateFrame();
      if (!Log.isHidden()) return;
    }
    if (e.getKeyCode() == KeyEvent.VK_4) {
      Log.scrollPageUp();
      if (updateThread==null) updateFrame();
      if (!Log.isHidden()) return;
    }
    if (e.getKeyCode() == KeyEvent.VK_5) {
      Log.scrollDown();
      if (updateThread==null) updateFrame();
      if (!Log.isHidden()) return;
    }
    if (e.getKeyCode() == KeyEvent.VK_6) {
      Log.scrollPageDown();
      if (updateThread==null) updateFrame();
      if (!Log.isHidden()) return;
    }
    if (e.getKeyCode() == KeyEvent.VK_8) {
      actionHandler.getVM().dumpState();
      if (updateThread==null) updateFrame();
      if (!Log.isHidden()) return;
    }
    if (e.getKeyCode() == KeyEvent.VK_7) {
      am.dumpImageCacheState();
      if (updateThread==null) updateFrame();
      if (!Log.isHidden()) return;
    }
    if (e.getKeyCode() == KeyEvent.VK_9) {
      Log.increaseFontSize();
      if (updateThread==null) updateFrame();
      if (!Log.isHidden()) return;
    }
  }

  protected java.util.List getScreenComponents() {
    if (currentScreen != null)
      return currentScreen.getChildren();
    else
      return super.getScreenComponents();
  }

  public Screen getCurrentScreen() {
    return currentScreen;
  }

  /**
   * The thread is stored before it starts, so run can recognise it as the loading thread; a second
   * call while it exists does nothing.
   */
  public void startLoading() {
    if (loadingThread != null)
      return;

    synchronized (lock) {
      // create and start the loading thread
      loadingThread = new Thread(this, "Loading Thread");
      loadingThreadRunning = true;
      loadingThread.start();
    }
  }

  /**
   * Blocks until the loading thread ends, which can take up to one 100 ms sleep plus its cleanup.
   * Called from the loading thread itself, join would never return.
   */
  public void stopLoading() {
    if (loadingThread == null)
      return;

    synchronized (lock) {
      Thread t = loadingThread;

      // tell the loading thread that it should finish
      loadingThreadRunning = false;

      try {
	// wait for the thread to finish
	t.join();
      } catch (Exception e) {
      }

      // Cleared after the join, so a following startLoading can start a new thread.
      loadingThread = null;
    }
  }

  /**
   * ANIMATION_ENDED with the argument "fadeOut" is treated as the end of the loading screen's fade-out,
   * which started in destroyLoadingScreen.
   */
  public void handleEvent(GUIEvent e) {
    if (e.getID() == GUIEvent.ANIMATION_ENDED &&
        e.getArg(0).equals("fadeOut")) {
      removeLoadingScreen();
    }
  }

  /**
   * The event is queued, not handled at once; without a current screen the key is dropped.
   */
  public void topMenuPressed() {
    if (currentScreen!=null) {
      currentScreen.queueEvent(new GUIEvent(currentScreen, GUIEvent.TOP_MENU));
    }
  }

  public boolean isBufferKeyPresses() {
    return bufferKeyPresses;
  }

  /**
   * The mark number travels as a decimal string; the source here is the xlet, while markReached in
   * the handler uses the handler.
   */
  public void fireMarkReachedEvent(int mark) {
      if (currentScreen != null) {
          currentScreen.queueEvent(new GUIEvent(this, GUIEvent.MARK_REACHED, Integer.toString(mark), false));
          if (Log.isDebugEnabled())
            Log.debug("Fire MARK_REACHED on screen with mark: "+mark);
      }
  }

  public boolean isLoadingThreadRunning() {
    return loadingThreadRunning;
  }
  
  /**
   * Runs screen commands and forwards player and disc events to whatever screen is current at the
   * moment each event arrives.
   */
  public class GUIXletActionHandler extends KaleidoscopeletCommandHandler
          implements ControllerListener, MediaSelectListener, AngleChangeListener, PiPStatusListener, PlaybackListener, DiscStatusListener, SubtitleListener {

    /**
     * Set to the xlet that created it, the same object as GUIXlet.this for the handler made in
     * initVideoControls.
     */
    private GUIXlet xlet;

    /**
     * Registers for six kinds of player events and for disc status; destroyXlet removes only the
     * controller and playback-control registrations.
     */
    public GUIXletActionHandler(GUIXlet xlet, VideoPlayer playerInterface) {
        super(xlet, playerInterface);
        this.xlet = xlet;
        playerInterface.addAdditionalPlaybackControlListener(this);
        playerInterface.addAdditionalControllerListener(this);
        playerInterface.addAdditionalSubtitleListener(this);
        playerInterface.addAdditionalMediaSelectListener(this);
        playerInterface.addAdditionalAngleChangeListener(this);
        playerInterface.addAdditionalPipStatusListener(this);

        DiscManager.getDiscManager().addDiscStatusEventListener(this);
    }


    /**
     * Parameter 0 is resolved through the VM for every command type before the switch.
     */
    public void runCommand(SComponent c, Command command) {
      String param0 = getVM().getValue(command.getParam(0));

      switch (command.getType()) {
        case Command.SHOW_SCREEN: {
          String screenName = param0;
          // Parameter 2 decides whether all cached screens are freed before loading, followed by a
          // garbage collection request.
          boolean unloadAll = getVM().getValueBoolean(command.getParam(2));
          if (unloadAll) {
            if (Log.isDebugEnabled())
              Log.debug("Unloading screens before loading new one");
            GUIXlet.this.am.freeScreens();
            System.gc();
          }
          // The loaded screen only becomes pending; it replaces the current one on a later update.
          Screen screen = xlet.loadScreen(screenName);
          String selectButton = getVM().getValue(command.getParam(1));
          // Parameter 1 names the component to focus in the new screen; it may be null. A screen
          // that failed to load leaves the current one.
          if (screen != null)
            GUIXlet.this.setCurrentScreen(screen, selectButton);
          if (Log.isDebugEnabled())
            Log.debug("GUIXLET: Free xml buffers");
          GUIXlet.this.am.freeXMLBuffers();
          break;
        }
        case Command.RESET_SCREEN: {
          if (GUIXlet.this.currentScreen!=null) {
            // Clears the current animation and returns focus to the screen's default.
            GUIXlet.this.currentScreen.setCurrentAnimation(null, true);
            GUIXlet.this.currentScreen.resetFocus();
          }
          break;
        }
        default: {
          super.runCommand(c, command);
        }
      }
    }

    /**
     * The mark number is passed as a decimal string.
     */
    public void markReached(PlaybackMarkEvent e) {
        if (GUIXlet.this.currentScreen!=null)
            GUIXlet.this.currentScreen.queueEvent(new GUIEvent(this, GUIEvent.MARK_REACHED, Integer.toString(e.getMark()), false));
    }

    public void playItemReached(PlaybackPlayItemEvent e) {
        if (GUIXlet.this.currentScreen!=null) GUIXlet.this.currentScreen.queueEvent(new GUIEvent(this, GUIEvent.PLAY_ITEM_REACHED, Integer.toString(e.getPlayItem()), false));
    }

    public void angleChange(AngleChangeEvent e) {
        if (GUIXlet.this.currentScreen!=null) GUIXlet.this.currentScreen.queueEvent(new GUIEvent(this, GUIEvent.ANGLE_CHANGED, Integer.toString(e.getAngle()), false));
    }

  // -----------------------------------------------------------------------
  // ControllerListener for screen state update
  // -----------------------------------------------------------------------

    public void controllerUpdate(ControllerEvent ce) {
      if (Log.isDebugEnabled())
	Log.debug("GUIXlet.controllerUpdate: " + ce.getClass() + ", source " + ce.getSource());

      // Checks run in order and the first match wins; EndOfMediaEvent is a StopEvent in JMF, so it
      // is tested first and gives MEDIA_ENDED instead of MEDIA_STOPPED. The playlist number is
      // sent as the event argument.
      if (ce instanceof MediaTimePositionChangedEvent) {
	// ignored
      }
      else if (ce instanceof EndOfMediaEvent) {
        if (GUIXlet.this.currentScreen != null)
	  GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.MEDIA_ENDED, Integer.toString(videoPlayer.getCurrentPlayListNum()), false));
      }
      else if (ce instanceof StartEvent) {
        if (GUIXlet.this.currentScreen != null) 
	  GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.MEDIA_STARTED, Integer.toString(videoPlayer.getCurrentPlayListNum()), false));
      }
      else if (ce instanceof RateChangeEvent) {
        // The rate is passed as its decimal string, for example "1.0".
        if (GUIXlet.this.currentScreen != null) 
	  GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.RATE_CHANGED, String.valueOf(((RateChangeEvent)ce).getRate()), false));
      }
      else if (ce instanceof MediaPresentedEvent) {
        if (GUIXlet.this.currentScreen != null) 
	  GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.MEDIA_PRESENTED, Integer.toString(videoPlayer.getCurrentPlayListNum()), false));
      }
      else if (ce instanceof MediaPresentedEvent) {
        if (GUIXlet.this.currentScreen != null) {
	  if (Log.isDebugEnabled())
	    Log.debug("GUIXlet: onMediaPresentedEvent was fired.");

	  GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.MEDIA_PRESENTED, Integer.toString(videoPlayer.getCurrentPlayListNum()), false));
	}
      }
      else if (ce instanceof StopEvent) {
        if (GUIXlet.this.currentScreen != null) {
	  if (Log.isDebugEnabled())
	    Log.debug("GUIXlet: onStopEvent was fired.");

	  GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.MEDIA_STOPPED, Integer.toString(videoPlayer.getCurrentPlayListNum()), false));
	}
      }
    }

    /**
     * A status event is queued as "true" or "false" only when the player reports a status change,
     * and a stream event only when it also reports a stream change.
     */
    public void subtitleStatusChanged(EventObject e) {
      if (e instanceof SubtitleSelectedEvent || e instanceof SubtitleNotSelectedEvent)
	if (GUIXlet.this.currentScreen != null) {
	  if (VideoPlayer.getInstance().hasSubtitleStatusChanged()) {
	    if (VideoPlayer.getInstance().getSubtitling())
	      GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.SUBTITLE_STATUS_CHANGED, "true", false));
	    else
	      GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.SUBTITLE_STATUS_CHANGED, "false", false));

	    if (VideoPlayer.getInstance().hasSubtitleStreamChanged()) {
	      GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.SUBTITLE_STREAM_CHANGED, Integer.toString(VideoPlayer.getInstance().getSubtitleStream()), false));
	    }
	  }
	  // Visible radio button groups linked to $subtitleStream are refreshed on every selected or
	  // not-selected event, whether or not the player reported a change.
	  List children = GUIXlet.this.currentScreen.getAllChildren(false);
	  for(int idx = 0; idx < children.size(); idx++) {
	    SComponent s = (SComponent)children.get(idx);
	    if (s.isVisible()) {
	      if (s instanceof RadioButtonGroup) {
		RadioButtonGroup r = (RadioButtonGroup)s;
		if ("$subtitleStream".equals(r.getProperty(RadioButtonGroup.PROPERTY_LINKED_VARIABLE))) {
		  r.applyLinkedVariable();
		}
	      }
	    }
	  }
	}
    }

  // -----------------------------------------------------------------------
  // MediaSelectListener for stream update
  // -----------------------------------------------------------------------

  public void selectionComplete(MediaSelectEvent mse) {
    // AUDIO_CHANGED is queued only when the player reports a change of audio stream, not for every
    // completed selection.
    if (VideoPlayer.getInstance().hasAudioStreamChanged()) {
      if(Log.isDebugEnabled()) Log.debug("AudioStream has changed");
      if (GUIXlet.this.currentScreen != null) {
        GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.AUDIO_CHANGED, (String)null, false));
      }
    }
  }

  // -----------------------------------------------------------------------
  // PiPStatusListener for status update
  // -----------------------------------------------------------------------

  public void piPStatusChange(PiPStatusEvent e) {
      // The status argument is "true" or "false"; a stream event follows only when the player
      // reports a PiP stream change.
      if (GUIXlet.this.currentScreen != null) {
          GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.PIP_STATUS_CHANGED, String.valueOf( e.isPiPAvailable() ), false));
          if (VideoPlayer.getInstance().hasPiPStreamChanged()) {
            GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.PIP_STREAM_CHANGED, Integer.toString(VideoPlayer.getInstance().getPiPStream()), false));
          }
      }
  }

  // Disc status

  public void receiveDiscStatusEvent(DiscStatusEvent e) {
    if (e instanceof DiscInsertedEvent) {
      if (GUIXlet.this.currentScreen != null) {
        Disc disc;
        // Stays "-1" when there is no disc manager or no current disc.
        String discId="-1";
        DiscManager discManager = DiscManager.getDiscManager();
        if (discManager!=null) {
            if ((disc = discManager.getCurrentDisc())!=null) {
                discId = disc.getId();
            }
        }
        // The ID passes through StringUtil.cutLeadingZeroes before it is queued as the event
        // argument.
        discId = StringUtil.cutLeadingZeroes(discId);
        if (Log.isDebugEnabled()) {
	  Log.debug("Disc was inserted. ID: " + discId + " (if -1, Disc object is null)");
        }
	GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.DISC_INSERTED, discId, false));
      }
    } else if (e instanceof DiscEjectedEvent) {
      if (Log.isDebugEnabled())
	Log.debug("Disc was ejected.");

      if (GUIXlet.this.currentScreen != null) {
  	// No argument is passed; a screen gets no ID for the ejected disc.
  	GUIXlet.this.currentScreen.queueEvent(new GUIEvent(GUIXlet.this.currentScreen, GUIEvent.DISC_EJECTED, (String)null, false));
      }
    }
  }
 }
}
