/*
 * Defines the event passed between GUI components: an AWTEvent whose id is one of 43 numbered
 * kinds (0 to 42) or one of three internal kinds from 101 up. It also carries optional string
 * arguments, a flag telling whether a user caused it, and a custom name. Two parallel static
 * tables, indexed by id, map each numbered kind to a handler name such as "onMediaEnd" and to the
 * names of its parameters, so ids and names convert both ways through the static lookups. The
 * static helpers also split ids and names into those handled at screen level and the rest.
 */
package com.lantator.bluray.gui;

import java.awt.AWTEvent;

public class GUIEvent extends AWTEvent
{
  private static final long serialVersionUID = -4253584825216801128L;
  /**
   * Stays false for events built with the two-argument constructor.
   */
  private boolean userGenerated = false;
  /**
   * No constructor sets this; it is null until setCustomEventName is called.
   */
  private String customEventName;
  /**
   * Null for events built with the two-argument constructor; otherwise it holds one entry per
   * argument, in order.
   */
  private String[] args;
  
  public final static int ACTIVATED = 0;  
  public final static int DEACTIVATED = 1;
  public final static int SELECTED = 2;
  public final static int DESELECTED = 3;  
  public final static int DISABLED = 4;  
  public final static int SCREEN_SHOWN = 5;
  public final static int SCREEN_HIDDEN = 6;
  public final static int ANIMATION_ENDED = 7;
  public final static int POPUP_MENU   = 8;
  public final static int MEDIA_ENDED  = 9;
  public final static int SCREEN_LOADED = 10;
  public final static int TIMEOUT = 11;
  public final static int KEY_PRESSED = 12;
  public final static int MARK_REACHED = 13;
  public final static int PLAY_ITEM_REACHED = 14;
  public final static int MEDIA_STARTED = 15;
  public final static int RATE_CHANGED = 16;
  public final static int GLOBAL_TIMEOUT = 17;
  public final static int TOP_MENU = 18;
  public final static int ANIMATION_MARKER_REACHED = 19;
  public final static int PIP_STATUS_CHANGED = 20;
  public final static int MEDIA_PRESENTED = 21;
  public final static int AUDIO_CHANGED = 22;
  public final static int DISC_INSERTED = 23;
  public final static int DISC_EJECTED = 24;
  public final static int MEDIA_STOPPED = 25;
  public final static int XLET_DESTROYED = 26;
  public final static int SKIP_NEXT_CHAP = 27;
  public final static int SKIP_PREV_CHAP = 28;
  public final static int ANGLE_CHANGED = 29;
  public final static int SUBTITLE_STATUS_CHANGED = 30;
  public final static int SUBTITLE_STREAM_CHANGED = 31;
  public final static int PIP_STREAM_CHANGED = 32;
  public final static int PRECACHE_FINISHED = 33;
  public final static int TOP_MENU_RETURN = 34;
  public final static int TITLE_CHANGED = 35;
  public final static int RESOLUTION_CHANGED = 36;
  public final static int PRIMARY_VIDEO_BOUNDS_CHANGED = 37;
  public final static int KEY_UP_PRESSED = 38;
  public final static int KEY_DOWN_PRESSED = 39;
  public final static int KEY_LEFT_PRESSED = 40;
  public final static int KEY_RIGHT_PRESSED = 41;
  public final static int ENABLED = 42;
  
  /**
   * Count of the numbered kinds, and the bound that every id lookup checks, so only ids 0 to 42
   * index the tables.
   */
  public final static int NUM_IDS = 43;



  // Internal event type constants
  public static final int ANIMATION_EVENT = 101;
  /**
   * These ids lie above NUM_IDS, so getEventName and getEventParamNames return null for them;
   * getEventId returns CUSTOM_EVENT for any name not in eventNames.
   */
  public static final int CUSTOM_EVENT = 102;
  public static final int BOOKMARKING_EVENT = 103;

 
  /**
   * Index i holds the handler name for id i, so the order must follow the constants above; e.g.
   * MEDIA_ENDED (9) maps to "onMediaEnd".
   */
  private static final String[] eventNames = 
  {
      "onActivate", "onDeactivate", "onSelect", "onDeselect", "onDisable", "onShow", "onHide",
     "onAnimationEnd", "onPopupMenu", "onMediaEnd", "onLoad", "onTimeOut", "onKeyPressed",
     "onMarkReached", "onPlayItemReached", "onMediaStart", "onRateChange", "onGlobalTimeout",
     "onTopMenu", "onAnimationMarkerReached", "onPipStatusChanged", "onMediaPresented",
     "onAudioChange", "onDiscInserted", "onDiscEjected", "onStop", "onXletDestroy", 
     "onSkipToNextChapter", "onSkipToPrevChapter", "onAngleChanged", "onSubtitleStatusChanged",
     "onSubtitleStreamChanged", "onPipStreamChanged", "onPrecacheFinished", "onTopMenuReturn",
     "onTitleChanged", "onResolutionChanged", "onPrimaryVideoBoundsChanged",
     "onUpPressed", "onDownPressed", "onLeftPressed", "onRightPressed", "onEnabled"
  };
  
  /**
   * Parallel to eventNames, one row per id, and null where a kind has no parameters; e.g.
   * RESOLUTION_CHANGED (36) names "$width" and "$height".
   */
  private static final String[][] eventParamNames =
  {
      null, null, { "$oldFocus" }, { "$newFocus"}, null, null, null,
      {"$animation", "$marker"}, null, { "$playlist"}, null, { "$timerId"}, { "$keyCode"},
      {  "$mark" }, { "$playItem" }, {  "$playlist" }, {  "$rate" }, null, null,
      { "$animation","$marker"}, {  "$pipAvailable" }, {  "$playlist" }, null, {  "$discID" }, null,
      { "$playlist"}, null, null, null, {  "$newAngle" }, {  "$subtitlesOn" }, {  "$subtitleStreamNumber" },
      { "$pipStreamNumber" }, null, null, null, {  "$width", "$height" }, {"$primaryVideoX", "$primaryVideoY", "$primaryVideoWidth", "$primaryVideoHeight" },
      null, null, null, null, null
  };
  
  public GUIEvent(Object source, int id)
  {
    super(source, id);
  }

  public GUIEvent(Object source, int id, String param, boolean userGenerated)
  {
    super(source, id);
    this.args = new String[] {param};
    this.userGenerated = userGenerated;
  }

  public GUIEvent(Object source, int id, String[] param, boolean userGenerated)
  {
    super(source, id);
    this.args = new String[param.length];
    // Copies the array, so later changes to the caller's array do not reach the event; the strings
    // themselves are shared.
    System.arraycopy(param, 0, args, 0, param.length);
    this.userGenerated = userGenerated;
  }

  public String getCustomEventName()
  {
    return customEventName;
  }

  public void setCustomEventName(String customEventName)
  {
    this.customEventName = customEventName;
  }
  
  /**
   * Returns null for an index past the arguments, e.g. getArg(1) on an event built with one param.
   */
  public String getArg(int index) {
    if (index >=0 && index < args.length) {
      return args[index];
    }
    return null;
  }
  
  /**
   * Hands out the internal array rather than a copy, so writes to it alter this event.
   */
  public String[] getArgs() {
    return args;
  }
  
  public String paramString()
  {

    // A component source prints its class and id; any other source prints through its string form.
    if (source instanceof SComponent)
    {
      SComponent source = (SComponent) this.source;

      return new StringBuffer("Source: ").append(source.getClass().getName()).append("( ").append(
          source.getId()).append(" ), ID: ").append(eventNames[id]).append(", Param: ").append(
          args[0]).toString();
    }
    else
    {
      return new StringBuffer("Source: ").append(source).append(", ID: ").append(eventNames[id])
          .append(", Param: ").append(args[0]).toString();
    }
  }
  
  /**
   * Linear search in which the index found is the id: "onKeyPressed" gives 12, while an unknown or
   * null name gives CUSTOM_EVENT.
   */
  public static int getEventId(String name) {
    for (int i = 0; i < eventNames.length; i++) {
      if (eventNames[i].equals(name)) {
        return i;
      }
    }
    return CUSTOM_EVENT;
  }
  
  public static String getEventName(int id) {
    if (id >= 0 && id < NUM_IDS) {
      return eventNames[id];
    }
    return null;
  }

  public static String[] getEventNames() {
    return eventNames;
  }

  public static String[] getEventParamNames(int id) {
    if (id >= 0 && id < NUM_IDS) {
      return eventParamNames[id];
    }
    return null;
  }

  public boolean isUserGenerated()
  {
    return userGenerated;
  }

  /**
   * True for 25 ids, among them MEDIA_ENDED, GLOBAL_TIMEOUT and SCREEN_LOADED; false for the rest,
   * such as KEY_PRESSED, TIMEOUT, SELECTED and every internal id from 101 up.
   */
  public static boolean isScreenEventHandler(int id)
  {
    switch(id)
    {
      case POPUP_MENU: 
      case MEDIA_ENDED: 
      case SCREEN_LOADED: 
      case MARK_REACHED: 
      case PLAY_ITEM_REACHED: 
      case MEDIA_STARTED: 
      case RATE_CHANGED: 
      case GLOBAL_TIMEOUT: 
      case TOP_MENU: 
      case PIP_STATUS_CHANGED: 
      case MEDIA_PRESENTED: 
      case AUDIO_CHANGED: 
      case DISC_INSERTED: 
      case DISC_EJECTED: 
      case MEDIA_STOPPED: 
      case XLET_DESTROYED: 
      case ANGLE_CHANGED: 
      case SUBTITLE_STATUS_CHANGED: 
      case SUBTITLE_STREAM_CHANGED: 
      case PIP_STREAM_CHANGED: 
      case PRECACHE_FINISHED: 
      case TOP_MENU_RETURN: 
      case TITLE_CHANGED: 
      case RESOLUTION_CHANGED: 
      case PRIMARY_VIDEO_BOUNDS_CHANGED:
        return true;

      default:
        return false;
    }
  }


  /**
   * Exact, case-sensitive match against the 43 handler names; a null name returns false.
   */
  public static boolean isEventHandler(String eventName)
  {
    for (int i = 0; i < eventNames.length; i++)
    {
      if ( eventNames[i].equals(eventName))
      {
        return true;
      }
    }
    return false;
  }


  /**
   * Resolves the name to its index, then defers to the int overload: "onMediaEnd" gives 9 and
   * true, "onKeyPressed" gives 12 and false, and an unknown name gives false.
   */
  public static boolean isScreenEventHandler(String eventName)
  {
    for (int i = 0; i < eventNames.length; i++)
    {
      if ( eventNames[i].equals(eventName))
      {
        return isScreenEventHandler(i);
      }
    }
    return false;
  }
}
