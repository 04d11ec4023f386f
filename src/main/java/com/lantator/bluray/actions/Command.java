/*
 * Represents one instruction as an integer type plus up to eight string parameters. commandNames
 * is the name table, a name's position being its id, and a static block indexes it into
 * COMMAND_MAP so names from XML attributes resolve to ids. run passes the command to a
 * CommandHandler, which does the work. precacheAssets loads a playSound's sound ahead of time.
 * equals and hashCode compare type, enabled flag and parameters.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Log;
import com.lantator.bluray.gui.SComponent;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

public class Command extends Statement
{
  public static final String ATTRIBUTE_TYPE = "type";
  public static final String ATTRIBUTE_DISABLED = "disabled";
  /**
   * Codes for the kind of value a command parameter holds.
   */
  public static final int PARAM_SCREEN_ASSET_ID = 0;
  public static final int PARAM_SOUND_ASSET_ID = 1;
  public static final int PARAM_IMAGE_ASSET_ID = 2;
  public static final int PARAM_COMPONENT_ID = 3;
  public static final int PARAM_ANIMATION_ID = 4;
  public static final int PARAM_MARKER_ID = 5;
  public static final int PARAM_VIDEO_STREAM = 6;
  public static final int PARAM_AUDIO_STREAM = 7;
  public static final int PARAM_SUBTITLE_STREAM = 8;
  public static final int PARAM_ANGLE = 9;
  public static final int PARAM_LANGUAGE = 10;
  public static final int PARAM_PLAYLIST = 11;
  public static final int PARAM_TITLE = 12;
  public static final int PARAM_CHAPTER = 13;
  public static final int PARAM_BOOLEAN = 14;
  public static final int PARAM_INT = 15;
  public static final int PARAM_LVALUE = 16;
  public static final int PARAM_RVALUE = 17;
  public static final int PARAM_PROPERTY = 18;
  public static final int PARAM_ANY = 19;
  public static final int PARAM_CC_CLASS = 20;
  public static final int PARAM_FLOAT = 21;
  public static final int PARAM_FEATURE_ID = 22;
  public static final int PARAM_ACTION_ID = 23;
  public static final int PARAM_HEXCOLOR = 24;
  public static final int PARAM_ACTION_LIBRARY_ID = 25;
  public static final int PARAM_TIMECODE = 26;
  public static final int PARAM_OPTIONAL = 65536;
  /**
   * Each id equals its name's position in commandNames, so getCommandName(SHOW_SCREEN) is
   * "showScreen".
   */
  public static final int NO_COMMAND = 0;
  public static final int SHOW_SCREEN = 1;
  public static final int RESET_SCREEN = 2;
  public static final int START_ANIMATION = 3;
  public static final int SET_FOCUS = 4;
  public static final int STATE_ACTIVATE = 5;
  public static final int STATE_SELECT = 6;
  public static final int STATE_DESELECT = 7;
  public static final int STATE_DISABLED = 8;
  public static final int PLAY_SOUND = 9;
  public static final int SET_PROPERTY = 10;
  public static final int START_TIMER = 11;
  public static final int CANCEL_TIMER = 12;
  public static final int START_GLOBAL_TIMEOUT = 13;
  public static final int SELECT_PRIMARY_AUDIO_STREAM = 14;
  public static final int SELECT_SECONDARY_AUDIO_STREAM = 15;
  public static final int SELECT_SUBTITLE_STREAM = 16;
  public static final int SELECT_PRIMARY_AUDIO_LANGUAGE = 17;
  public static final int SELECT_SECONDARY_AUDIO_LANGUAGE = 18;
  public static final int SELECT_SUBTITLE_LANGUAGE = 19;
  public static final int START_PLAYLIST = 20;
  public static final int START_PLAYLIST_AT_TIME = 21;
  public static final int STOP_PLAYLIST = 22;
  public static final int RESUME_PLAYLIST = 23;
  public static final int SELECT_TITLE = 24;
  public static final int SET_PRIMARY_VIDEO_BOUNDS = 25;
  public static final int PAUSE_VIDEO = 26;
  public static final int RESUME_VIDEO = 27;
  public static final int JUMPTOCHAPTER = 28;
  public static final int SELECT_ANGLE = 29;
  public static final int SET_VIDEO_RESOLUTION = 30;
  public static final int SET_DISPLAY_PIP = 31;
  public static final int SELECT_PIP_STREAM = 32;
  public static final int SET_PIP_CLIP_BOUNDS = 33;
  public static final int SET_PIP_FULLSCREEN = 34;
  public static final int SET_BACKGROUND_IMAGE = 35;
  public static final int SET_BACKGROUND_COLOR = 36;
  public static final int SET_VAR = 37;
  public static final int INC_VAR = 38;
  public static final int DEC_VAR = 39;
  public static final int ADD_VAR = 40;
  public static final int SUB_VAR = 41;
  public static final int MUL_VAR = 42;
  public static final int DIV_VAR = 43;
  public static final int MOD_VAR = 44;
  public static final int SET_VAR_RANDOM = 45;
  public static final int SHOW_CONSOLE = 46;
  public static final int CUSTOM_COMMAND = 47;
  public static final int CALL_ACTION = 48;
  public static final int START_FEATURE = 49;
  public static final int STOP_FEATURE = 50;
  public static final int MOVE_SCROLLPANEL_TO = 51;
  public static final int SET_RADIOBUTTONGROUP_INDEX = 52;
  public static final int SKIP_TO_NEXT_CHAPTER = 53;
  public static final int SKIP_TO_PREV_CHAPTER = 54;
  public static final int SKIP_TO_NEXT_LINKPOINT = 55;
  public static final int SKIP_TO_PREV_LINKPOINT = 56;
  public static final int SET_PRIMARY_AUDIO_GAIN = 57;
  public static final int SET_SECONDARY_AUDIO_GAIN = 58;
  public static final int SET_PIP_SUBTITLING = 59;
  public static final int SET_SUBTITLE_DISPLAY = 60;
  public static final int CLEAR_FOCUS = 61;
  public static final int STRING_CONCAT = 62;
  public static final int STRING_APPEND = 63;
  public static final int STRING_PREPEND = 64;
  public static final int STRING_SUBSTRING = 65;
  public static final int STRING_INDEXOF = 66;
  public static final int TRACELOG = 67;
  public static final int CALL_LIBRARY_ACTION = 68;
  public static final int GET_PROPERTY = 69;
  public static final int GET_ANIMATION = 70;
  public static final int STORE_VALUE = 72;
  public static final int LOAD_VALUE = 73;
  public static final int REMOVE_VALUE = 74;
  public static final int GET_MEDIATIME = 75;
  public static final int GET_STORAGE_STATUS = 76;
  public static final int SET_CHAPTERS_FOR_ONMARK_REACHED = 77;
  public static final int GET_STRING_FROM_GPR = 78;
  public static final int SET_STRING_FOR_GPR = 79;
  /**
   * Position 71 has a name but no constant, which is why STORE_VALUE is 72; the 80 names cover ids
   * 0 to 79.
   */
  private static final String[] commandNames = { "noAction", "showScreen", "resetScreen", "startAnimation", "setFocus", "setStateActivated", "setStateSelected", "setStateDeselected", "setStateDisabled", "playSound", "setProperty", "startTimer", "cancelTimer", "startGlobalTimeout", "selectPrimaryAudioStream", "selectSecondaryAudioStream", "selectSubtitleStream", "selectPrimaryAudioLanguage", "selectSecondaryAudioLanguage", "selectSubtitleLanguage", "startPlaylist", "startPlaylistAtTime", "stopPlaylist", "resumePlaylist", "selectTitle", "setPrimaryVideoBounds", "pauseVideo", "resumeVideo", "jumpToChapter", "selectAngle", "setVideoResolution", "showPIP", "selectPIPStream", "setPIPBounds", "setPIPFullScreen", "setBackgroundImage", "setBackgroundColor", "setVar", "incVar", "decVar", "addVar", "subVar", "mulVar", "divVar", "modVar", "setVarRandom", "showConsole", "customCommand", "callAction", "startFeature", "stopFeature", "moveScrollPanelTo", "setScrollPanelIndex", "skipToNextChapter", "skipToPrevChapter", "skipToNextLinkpoint", "skipToPrevLinkPoint", "setPrimaryAudioGain", "setSecondaryAudioGain", "setPIPSubtitling", "setSubtitleDisplay", "clearFocus", "stringConcat", "stringAppend", "stringPrepend", "stringSubstring", "stringIndexOf", "traceLog", "callLibraryAction", "getProperty", "getAnimation", "setStreamConfigurationEnable", "storeValue", "loadValue", "removeValue", "getCurrentMediaTime", "getStorageStatus", "setChaptersForOnMarkReached", "getStringFromGPR", "setStringForGPR" };

  /**
   * Filled once by the static block; maps each name to its id as an Integer.
   */
  public static final HashMap COMMAND_MAP = new HashMap();
  /**
   * Length of every params array; attributes arg0 to arg7 fill slots 0 to 7.
   */
  public static final int MAX_PARAMS = 8;
  public static final String ATTRIBUTE_ARG0 = "arg0";
  public static final String ATTRIBUTE_ARG1 = "arg1";
  public static final String ATTRIBUTE_ARG2 = "arg2";
  public static final String ATTRIBUTE_ARG3 = "arg3";
  public static final String ATTRIBUTE_ARG4 = "arg4";
  public static final String ATTRIBUTE_ARG5 = "arg5";
  public static final String ATTRIBUTE_ARG6 = "arg6";
  public static final String ATTRIBUTE_ARG7 = "arg7";
  /**
   * Package-visible; -1 when a name did not resolve.
   */
  int type;
  /**
   * Slots with no value stay null.
   */
  private String[] params = new String[MAX_PARAMS];

  /**
   * Returns the table itself, so writing to it changes what getCommandName returns.
   */
  public static String[] getCommands()
  {
    return commandNames;
  }

  /**
   * A null source leaves type 0, noAction, with all params null. Otherwise the params array is
   * new, so setParam on one copy does not change the other.
   */
  public Command(final Command command) {
    if (command == null) return;
    this.type = command.type;
    this.enabled = command.enabled;

    this.comment = command.comment;

    for (int i = 0; i < MAX_PARAMS; i++) {
      this.params[i] = command.params[i];
    }
  }

  /**
   * Type becomes -1 when the name is not in the table.
   */
  public Command(String command) {
    this.type = getCommandId(command);
  }

  public Command(int type) {
    this.type = type;
  }


  /**
   * The type attribute must be present, since getCommandId calls indexOf on it. The command is
   * disabled only when disabled is exactly "true".
   */
  public Command(Hashtable attributes)
  {
    this((String)attributes.get(ATTRIBUTE_TYPE));
    setEnabled(!"true".equals(attributes.get(ATTRIBUTE_DISABLED)));

    for (int i = 0; i < MAX_PARAMS; i++) {
      // Builds "arg0" to "arg7", the same keys as the ATTRIBUTE_ARG constants; a missing arg
      // leaves its slot null.
      String arg = (String)attributes.get(new StringBuffer("arg").append(i).toString());
      if (arg != null) {
        this.params[i] = arg;
      }
    }
  }

  /**
   * A playSound command runs only for a user-generated run; every other type is passed to the
   * handler when it is not null.
   */
  public void run(CommandHandler handler, SComponent src, boolean userGenerated)
  {
    if ((userGenerated == false) && (this.type == PLAY_SOUND)) {
      return;
    }
    if (handler != null)
      handler.runCommand(src, this);
  }

  public int getType()
  {
    return this.type;
  }

  /**
   * Returns the live array, so writes to it change this command and its equals result.
   */
  public String[] getParams() {
    return this.params;
  }

  /**
   * Index must be 0 to 7; any other index throws ArrayIndexOutOfBoundsException.
   */
  public String getParam(int index) {
    return this.params[index];
  }

  public void setParam(int index, String param) {
    this.params[index] = param;
  }

  /**
   * Runs at class initialisation, so COMMAND_MAP is filled before any constructor or getCommandId
   * call.
   */
  static
  {
    int length = commandNames.length;
    for (int i = 0; i < length; i++)
    {
      COMMAND_MAP.put(commandNames[i], new Integer(i));
    }
  }

  public static int getCommandId(String command)
  {
    // Drops everything up to and including the first colon, so "x:showScreen" resolves like
    // "showScreen", to 1.
    int index = command.indexOf(':');
    if (index != -1) {
      command = command.substring(index + 1);
    }

    Integer cmd = (Integer)COMMAND_MAP.get(command);

    if (cmd != null)
    {
      // Unknown names give -1.
      return cmd.intValue(); } return -1;
  }

  /**
   * Valid for 0 to 79; -1 or any other value outside the table throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String getCommandName(int cmd)
  {
    return commandNames[cmd];
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Folds params the same way Arrays.hashCode does, then mixes in enabled and type, the fields
   * equals compares; comment is in neither.
   */
  public int hashCode()
  {
    int prime = 31;
    int arrayHash = this.params == null ? 0 : 1;
    if (this.params != null) {
      for (int i = 0; i < this.params.length; i++) {
        arrayHash = prime * arrayHash + (this.params[i] == null ? 0 : this.params[i].hashCode());
      }
    }
    int result = prime + arrayHash;
    result = prime * result + (this.enabled ? 1231 : 1237);
    result = prime * result + this.type;
    return result;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Command other = (Command)obj;
    if (this.enabled != other.enabled)
      return false;
    if (!Arrays.equals(this.params, other.params))
      return false;
    if (this.type != other.type)
      return false;
    return true;
  }

  public void precacheAssets(AssetManager assetManager)
  {
    // Only playSound precaches, passing param 0 to getSoundEffect.
    if (this.type == PLAY_SOUND)
    {
      // The message is built only when debug logging is on.
      if (Log.isDebugEnabled()) {
        Log.debug(new StringBuffer("Need to precache ").append(this.params[0]).append("?").toString());
      }

      // Null, empty or '$'-prefixed values are not loaded; the empty check also keeps charAt(0)
      // from throwing.
      if (this.params[0] == null) return;
      if (this.params[0].length() == 0) return;
      if (this.params[0].charAt(0) == '$') return;

      if (Log.isDebugEnabled()) {
        Log.debug(new StringBuffer("Precache ").append(this.params[0]).toString());
      }

      try
      {
        assetManager.getSoundEffect(this.params[0]);
      } catch (IOException ioe) {
        return;
      }
    }
  }
}
