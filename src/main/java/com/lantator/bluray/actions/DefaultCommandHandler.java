/*
 * Turns scripted commands from GUI components into effects on the component tree, the video
 * player, a variable store and persistent storage, and it maps named player registers to text for
 * that store. A handler is built around one VideoPlayer and one VirtualMachine, and it hands
 * itself to the VM through setRegisterAccess. runCommand resolves the first two parameters through
 * the VM and switches on the command type. Each case then acts on a component found by
 * findComponent, or calls the player, the VM, FileManager or RegisterAccess. getRegisterValue and
 * setRegisterValue translate $-prefixed names into reads and writes of player, asset manager and
 * register state. Most failures are logged or ignored rather than thrown.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.FileManager;
import com.lantator.bluray.Log;
import com.lantator.bluray.SystemInfoManager;
import com.lantator.bluray.VideoPlayer;
import com.lantator.bluray.gui.RadioButtonGroup;
import com.lantator.bluray.gui.SComponent;
import com.lantator.bluray.gui.Screen;
import com.lantator.bluray.gui.ScrolledPanel;
import com.lantator.util.StringUtil;

import org.bluray.system.RegisterAccess;

import java.awt.Rectangle;

import org.bluray.storage.StorageManager;

/**
 * Implements CommandHandler; both fields are set once in the constructor and used by every command
 * run through this instance.
 */
public class DefaultCommandHandler implements CommandHandler {
	// ---------- fields -----------
	private VideoPlayer player;
	/**
	 * Resolves command parameters to values and holds the variables written by the variable,
	 * string, storage and register commands.
	 */
	private VirtualMachine vm;

	// ---------- methods -----------

	public DefaultCommandHandler(VideoPlayer player, VirtualMachine vm) {
		this.player = player;
		this.vm = vm;
        // The fields are assigned before this call, so the VM receives a handler whose player and
        // vm are already set.
        this.vm.setRegisterAccess(this);

	}
	
	public DefaultCommandHandler(VideoPlayer player) {
		// Gives this handler its own newly created VirtualMachine.
		this(player, new VirtualMachine());
	}

	public VirtualMachine getVM() { return this.vm; }
	public VideoPlayer getVideoPlayer() { return player; }
	
	/**
	 * Find target component for a command.
	 * 
	 * @see com.lantator.bluray.gui.SComponent
	 */
	private static SComponent findComponent(SComponent comp, String id) {
		// The checks run in a fixed order. A null id yields null. An exact match on comp's own id
		// wins next, then the keywords parent, this and /, then the root container's id, and only
		// then a child lookup. For example, id "parent" returns comp.getParent() unless comp
		// itself has the id "parent". A miss logs a warning and returns null.
		SComponent target = null;
		
		if (id == null) {
			// nothing to do here
		} else if (id.equals(comp.getId())) {
			target = comp;
		} else if (id.equals("parent")) {
			target = comp.getParent();
		} else if (id.equals("this")) {
			target = comp;	// same as id.equals(comp.getId())
		} else if (id.equals("/")) {
			target = comp.getRootContainer();
		} else if (id.equals(comp.getRootContainer().getId())) {
			target = comp.getRootContainer();
		} else {
			if ((target = comp.getChild(id)) == null) {
				Log.warning("getTarget for " + id + " failed to find component");
			}
		}
		
		return target;
	}
	
	/**
	 * Helper to get parameter i from the command and perform "this"
	 * substitution.
	 * 
	 * @param comp Component executing this command.
	 * @param i index of param to return.
	 * @return the resolved parameter value.
	 */
	protected String getParam(SComponent comp, Command cmd, int i) {
		// The raw parameter is first resolved through the VM, and only the resolved value is
		// compared with "this", which becomes the executing component's fully qualified id. The
		// result may be null, which several callers check for, for example the animation suffix.
		String param = vm.getValue(cmd.getParam(i));
		if ("this".equals(param))
			param = comp.getFQId();
		return param;    		
	}

	/**
	 * Executes a bluray command on the current Xlet GUI.
	 */
	public void runCommand(SComponent comp, Command cmd) {
		// param0Raw keeps the unresolved first parameter because the variable commands use it as
		// the name of the variable to write. param0 and param1 are resolved values used as targets
		// and operands. Both are computed up front for every command type, including those that
		// ignore them.
		final String param0Raw = cmd.getParam(0);
		final String param0 = getParam(comp, cmd, 0);
		final String param1 = getParam(comp, cmd, 1);

		
		// Every case ends in break or an early return, and nothing runs after the switch. As a
		// result, an early return in a playlist or action case only abandons that command.
		switch (cmd.type) {
		case Command.START_ANIMATION:
		// -----------------------------------------------------------------
		// Start an animation on the target component.
		{
			// param0 names the component whose animation changes and param1 the animation id; when
			// no target is found, nothing happens beyond findComponent's warning.
			SComponent target = findComponent(comp, param0);

			if (target != null) {
				String animID = param1;

				// Check for an optional animation suffix and append it
				String animSuffix = getParam(comp, cmd, 2);
				// The suffix is appended only when it is non-empty. For example "fade" with
				// suffix "in" becomes "fade:in".
				if (animSuffix != null && animSuffix.length() > 0) {
					animID = animID + ":" + animSuffix;
				}
				
				// Check if a "reset" param exists
				String isResetString = cmd.getParam(3);
				// The reset flag defaults to true when the fourth parameter is absent; otherwise
				// its raw text is handed to the VM's boolean conversion.
				boolean isReset = isResetString == null ? true : vm.getValueBoolean(isResetString);
				
				if (Log.isDebugEnabled()) {
					Log.debug("StartAnimation on " + target.getFQId() + " (" + animID + ", Reset: " + isReset + ")");
				}
				 
				target.setCurrentAnimation(animID, true, isReset);
			}
			}
			break;
			
		case Command.SET_FOCUS:
		// -----------------------------------------------------------------
		// Set focus on the target component via its screen.
		{
			String targetID = param0;
			// targetID only feeds the error messages below.
			SComponent target = findComponent(comp, param0);
			
			if (target != null) {
				// Get the Screen
				final Screen screen = target.getScreen();
				// A component that has no screen cannot take focus; this is logged as an error,
				// not thrown.
				if (screen != null) {
					// Set the focus now
					screen.setFocus(target, true);
				} else if (Log.isErrorEnabled()) {
					Log.error("Could not get screen to set focus to " + targetID);
				}
			} else if (Log.isErrorEnabled()) {
				Log.error("Could not get component to set focus to " + targetID);
			}
			}
			break;
		
		case Command.STATE_ACTIVATE:
		// -----------------------------------------------------------------
		// Activate the target component
		{
			SComponent target = findComponent(comp, param0);
			
			if (target != null) {
				// The focus passed along is taken from the executing component's screen, not the
				// target's. comp.getScreen() is dereferenced directly, so for this and the next
				// three state commands the executing component must belong to a screen.
				target.setState(SComponent.ACTIVATED, comp.getScreen().getFocus(), false);
			}
			}
			break;
		
		case Command.STATE_SELECT:
		// -----------------------------------------------------------------
		// Select the target component - used for exclusive choice groups.
		{
			SComponent target = findComponent(comp, param0);
			
			if (target != null) {
				target.setState(SComponent.SELECTED, comp.getScreen().getFocus(), false);
			}
			}
			break;
			
		case Command.STATE_DESELECT:
		// -----------------------------------------------------------------
		// Deselect the target component
		{
			SComponent target = findComponent(comp, param0);
			
			if (target != null) {
				target.setState(SComponent.DESELECTED, comp.getScreen().getFocus(), false);
			}
			}
			break;
			
		case Command.STATE_DISABLED:
		// -----------------------------------------------------------------
		// Disable the target component
		{
			SComponent target = findComponent(comp, param0);
			
			if (target != null) {
				target.setState(SComponent.DISABLED, comp.getScreen().getFocus(), false);
			}
		}
		break;
		  
		case Command.PLAY_SOUND:
		// -----------------------------------------------------------------
		// Play sound reference.
		{
			try {
				// The three optional parameters go raw to getFloatParam, which resolves them
				// through the VM and falls back to 1, 0 and 1 when they are absent. Any exception
				// is caught and logged with its stack trace, for example from an unparsable number
				// or a null sound effect.
				AssetManager.getDefault()
					.getSoundEffect(param0)
					.play(getFloatParam(cmd.getParam(1), 1f), getFloatParam(cmd.getParam(2), 0f), getFloatParam(cmd.getParam(3), 1f));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("playSound " + param0 + ": " + ex, ex);
				}
			}
			}
			break;
		
		case Command.SET_PROPERTY:
		// -----------------------------------------------------------------
		// Set default property of component and apply it immediately.
		{
			String targetID = param0;
			SComponent target = findComponent(comp, param0);
	        if (Log.isDebugEnabled()) {
	        	Log.debug("Doing setProperty: " + targetID + " => " + target);
	        }
	        
			if (target != null) {
				// param1 is the property name, and the third parameter, resolved with
				// this-substitution, is the value that is set and applied.
				target.setDefaultPropertyAndApply(param1, getParam(comp, cmd, 2));
			}
			}
			break;
		
		case Command.START_TIMER:
		// -----------------------------------------------------------------
		// Start a component timer.
		{
			SComponent target = findComponent(comp, param0);
			
			if (target != null) {
				String id = param1;
				// The delay is resolved through the VM without this-substitution and must parse as
				// an int number of milliseconds. For example, "500" starts timer param1 with 500,
				// while "abc" only logs an error.
				String value = vm.getValue(cmd.getParam(2));
				// type only repeats the timer id for the log message.
				String type = id;
				try {
					target.startTimer(id, Integer.parseInt(value));
					
				} catch (NumberFormatException ex) {
					if (Log.isErrorEnabled()) {
						Log.error("Cannot start timer on " + param0 + ": " + type + ", ms: " + value);
					}
				}
			}
			}
			break;
		
		case Command.CANCEL_TIMER:
		// -----------------------------------------------------------------
		// Cancel a timer that was started.
		{
			SComponent target = findComponent(comp, param0);
			
			if (target != null) {
				// param1 is the timer id that START_TIMER was given on the same target.
				String id = param1;
				String type = id;
				try {
					target.cancelTimer(id);
					
				} catch (NumberFormatException ex) {
					if (Log.isErrorEnabled()) {
						Log.error("Cannot cancel timer on " + param0 + ": " + type);
					}
				}
			}
			}
			break;
		
		case Command.START_GLOBAL_TIMEOUT:
		// -----------------------------------------------------------------
		// Start the global timeout of the screen.
		{
			// The global timeout belongs to the executing component's screen, not to a named
			// target, and param0 is parsed as milliseconds.
			Screen screen = comp.getScreen();
			
			if (screen != null) {
				try {
					screen.startGlobalTimeout(Integer.parseInt(param0));
				} catch (NumberFormatException ex) {
					if (Log.isErrorEnabled()) {
						Log.error("startGlobalTimeout " + param0 + ": milliseconds expected");
					}
				}
			}
			}
			break;

		case Command.SELECT_PRIMARY_AUDIO_STREAM:
			try {
				// Stream numbers are passed as parsed, with no offset. A parse failure or any
				// player exception is logged with its stack trace. The same pattern repeats for
				// the subtitle stream and the three language selections below, where language
				// values are passed as text.
				player.selectPrimaryAudioStream(Integer.parseInt(param0));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("selectPrimaryAudioStream " + param0 + " failed, " + ex, ex);
				}
			}
			break;
			
		case Command.SELECT_SECONDARY_AUDIO_STREAM:
			try {
				player.selectSecondaryAudioStream(Integer.parseInt(param0));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("selectSecondaryAudioStream " + param0 + " failed, " + ex, ex);
				}
			}
			break;
			
		case Command.SELECT_SUBTITLE_STREAM:
			try {
				player.selectSubtitleStream(Integer.parseInt(param0));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("selectSubtitleStream " + param0 + " failed, " + ex, ex);
				}
			}
			break;
			
		case Command.SELECT_PRIMARY_AUDIO_LANGUAGE:
			try {
				player.selectPrimaryAudioLanguage(param0);
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("selectPrimaryAudioLanguage " + param0 + " failed, " + ex, ex);
				}
			}
			break;
			
		case Command.SELECT_SECONDARY_AUDIO_LANGUAGE:
			try {
				player.selectSecondaryAudioLanguage(param0);
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("selectSecondaryAudioLanguage " + param0 + " failed, " + ex, ex);
				}
			}
			break;
			
		case Command.SELECT_SUBTITLE_LANGUAGE:
			try {
				player.selectSubtitleLanguage(param0);
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("selectSubtitleLanguage " + param0 + " failed, " + ex, ex);
				}
			}
			break;
			
		case Command.START_PLAYLIST:
		// -----------------------------------------------------------------
		// Play playlist at mark.
		{
			int playlist;
			int mark = -1;

			// playlist parameter
			try {
				// An unparsable playlist number abandons the command without touching the player.
				playlist = Integer.parseInt(param0);
			} catch (NumberFormatException nfex) {
				return;
			}
			
			// mark parameter (optional)
			if (param1 != null) {
				try {
					// The optional mark is one-based in the command and zero-based for the player,
					// so "3" becomes 2. A missing or unparsable mark leaves -1.
					mark = Integer.parseInt(param1) - 1;
				} catch (NumberFormatException ex) {
				}
			}
			
			// restart playlist flag
			boolean startFromBeginning = "true".equals(vm.getValue(cmd.getParam(2)));
						
			player.changePlayListAtMark(playlist, mark, startFromBeginning);
			}
			break;
			
		case Command.START_PLAYLIST_AT_TIME:
		// -----------------------------------------------------------------
		// Play playlist at time (nanoseconds or SMPTE timecode).
		{
			final int playlist;
			try {
				playlist = Integer.parseInt(param0);
			} catch (NumberFormatException ex) {
				return;
			}
			long startTime = 0;

			// A colon in the second parameter selects SMPTE timecode parsing. Otherwise the value
			// is read as a plain long, and a null or unparsable value also throws
			// NumberFormatException and leaves 0.
			if (param1 != null && param1.indexOf(":") != -1) {
				// TimeCode is given
				float frameRate = 0.0f;

				try {
					// The frame rate is read from the raw third parameter without VM resolution.
					// When it is absent, Float.parseFloat throws, and the exception is caught and
					// logged like any other parse error.
					frameRate = Float.parseFloat(cmd.getParam(2)); // stays zero if parsing fails
				} catch (Exception e) {
					if (Log.isErrorEnabled()) {
						Log.error("DefaultCommandHandler: Error calculating frameRate: " + e, e);
					}
				}

				startTime = StringUtil.convertSMPTEtoNanoseconds(param1, frameRate);
				// The conversion returns -1 on failure, which is mapped to a start at 0 so the
				// playlist still plays.
				if (startTime == -1) {
					startTime = 0;
					if (Log.isDebugEnabled()) {
						Log.debug("DefaultCommandHandler: Could not convert SMPTE timecode. Start PL with timecode 0.");
					}
				}
				if (Log.isDebugEnabled()) {
					Log.debug("startPlaylistAtTime with SMPTE timecode.");
				}
			} else {
				try {
					startTime = Long.parseLong(param1);
				} catch (NumberFormatException ex) {
					// startTime stays zero
				}
				if (Log.isDebugEnabled()) {
					Log.debug("startPlaylistAtTime " + startTime);
				}
			}
		
			player.changePlayListAtTime(playlist, startTime);

			}
			break;

		case Command.STOP_PLAYLIST:
		// -----------------------------------------------------------------
		{
			player.stop();
			}
			break;
			
		case Command.RESUME_PLAYLIST:
		// -----------------------------------------------------------------
		{
			int playlist;
			
			try {
				// resumePlayList receives only the playlist number; an unparsable number returns
				// without touching the player.
				playlist = Integer.parseInt(param0);
			} catch (NumberFormatException ex) {
				return;
			}
			player.resumePlayList(playlist);
			}
			break;
			
			case Command.SET_PRIMARY_VIDEO_BOUNDS:
			// -----------------------------------------------------------------
			{
				if (Log.isDebugEnabled()) {
					Log.debug("DefaultCommandHandler: setPrimaryVideoBounds() ");
				}
				
				try {
					final float x, y, w, h;
					
					x = Float.parseFloat(param0);
					y = Float.parseFloat(param1);
					w = Float.parseFloat(vm.getValue(cmd.getParam(2)));
					h = Float.parseFloat(vm.getValue(cmd.getParam(3)));
					
					
					Log.debug("x: " + x + " y: " + " w: " + " h: " + h);
					
					// The width decides the unit. Above 10, all four values are truncated to int
					// pixels, so a width of 640.7 becomes 640. At 10 or below, the values are
					// passed unchanged as floats, as in x 0.25, y 0.25, w 0.5, h 0.5. Any parse
					// failure, including a missing parameter, is caught and logged.
					if (w > 10.0f) {
						// Bounds are given in pixels
						player.setPrimaryVideoBoundsPixels((int)x, (int)y, (int)w, (int)h);
					} else {
						// Bounds are given as fractions
						player.setPrimaryVideoBounds(x, y, w, h);
					}
				} catch (Exception e) {
					if (Log.isErrorEnabled()) {
						Log.error("setPrimaryVideoBounds " + param0 + " failed, " + e, e);
					}
				}
			}
			break;
			
		case Command.PAUSE_VIDEO:
		// -----------------------------------------------------------------
		{
			try {
				player.freeze();
			} catch (Exception ex) {
			}
			}
			break;
			
		case Command.RESUME_VIDEO:
		// -----------------------------------------------------------------
		{
			try {
				player.resume();
			} catch (Exception ex) {
			}
			}
			break;
			
		case Command.JUMPTOCHAPTER:
		// -----------------------------------------------------------------
		{
			try {
				// Chapter numbers are one-based in commands and zero-based for skipToMark, so "1"
				// jumps to mark 0; an unparsable number does nothing.
				player.skipToMark(Integer.parseInt(param0) - 1);
			} catch (NumberFormatException ex) {
			}
			}
			break;
			
		case Command.SELECT_ANGLE:
		// -----------------------------------------------------------------
		{
			try {
				player.setAngle(Integer.parseInt(param0));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("selectAngle " + param0 + " failed, " + ex, ex);
				}
			}		
			}
			break;

		case Command.SET_DISPLAY_PIP:
		// -----------------------------------------------------------------
		{
			try {
				// Only the exact text "true" passes true; any other value, including null, passes
				// false.
				player.showPiP("true".equals(param0));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("showPiP failed, " + ex, ex);
				}
			}		
			}
			break;

		case Command.SELECT_PIP_STREAM:
		// -----------------------------------------------------------------
		{
			try {
				// The PiP stream number is passed as parsed, and any failure is logged with its
				// stack trace.
				player.selectPiPStream(Integer.parseInt(param0));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("selectPiPStream " + param0 + " failed, " + ex, ex);
				}
			}		
			}
			break;

		case Command.SET_PIP_CLIP_BOUNDS:
		// -----------------------------------------------------------------
		{
			try {
				int x = Integer.parseInt(param0);
				int y = Integer.parseInt(param1);
				// All four clip values must parse as ints; if any of them fails, including a
				// missing one, the error is logged and no region is set.
				int width = Integer.parseInt(vm.getValue(cmd.getParam(2)));
				int height = Integer.parseInt(vm.getValue(cmd.getParam(3)));
				player.setPiPClipRegion(new Rectangle(x, y, width, height));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("setPiPClipRegion failed, " + ex, ex);
				}
			}		
			}
			break;

		case Command.SET_PIP_FULLSCREEN:
		// -----------------------------------------------------------------
		{
			try {
				player.setPiPFullScreen("true".equals(param0));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("setPiPFullScreen failed, " + ex, ex);
				}
			}		
			}
			break;

		case Command.SET_VAR:
		// ---------------------------- variable commands -----------------------------
		{
			// The variable name is the unresolved first parameter, so the write goes to the name
			// as written, while the value is the resolved second parameter. The arithmetic
			// commands below use the same split between raw target and resolved operand.
			vm.setVar(param0Raw, param1);
			}
			break;
			
		case Command.INC_VAR:
		{
			vm.addVar(param0Raw, 1);
			}
			break;
			
		case Command.DEC_VAR:
		{
			vm.subVar(param0Raw, 1);
			}
			break;
			
		case Command.ADD_VAR:
		{
			// The resolved second parameter is converted to a long by the VM before the VM applies
			// the operation to the named variable; SUB, MUL, DIV and MOD follow the same shape.
			vm.addVar(param0Raw, vm.getValueLong(param1));
			}
			break;
		
		case Command.SUB_VAR:
		{
			vm.subVar(param0Raw, vm.getValueLong(param1));
			}
			break;
		
		case Command.MUL_VAR:
		{
			vm.mulVar(param0Raw, vm.getValueLong(param1));
			}
			break;
		
		case Command.DIV_VAR:
		{
			vm.divVar(param0Raw, vm.getValueLong(param1));
			}
			break;
		
		case Command.MOD_VAR:
		{
			vm.modVar(param0Raw, vm.getValueLong(param1));
			}
			break;
		
		case Command.SET_VAR_RANDOM:
		// Random value in [offset, offset + spread)
		{
			long spread = vm.getValueLong(param1);
			long offset = vm.getValueLong(cmd.getParam(2));
			// Math.random() lies in [0, 1), and the cast truncates before the offset is added.
			// With spread 6 and offset 1, the product is 0.0 to under 6.0, which truncates to 0 to
			// 5, so the result is 1 to 6.
			vm.setVar(param0Raw, (long)(Math.random() * spread) + offset);
			}
			break;
		
		case Command.CALL_ACTION:
		// Invoke an action of a component
		{
			// A component or action that cannot be found ends the command after an error log.
			final SComponent target = findComponent(comp, param0);
			
			if (target == null) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot find Component: " + param0);
				}
				return;
			}
			
			final Action action = target.getAction(param1);			
			if (action == null) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot find Action: " + param1 + " in Component " + target.getId());
				}
				return;
			}
			// Actions always receive exactly six parameters, taken from command positions 2 to 7
			// and each resolved with this-substitution. Absent ones become empty strings, so the
			// array holds no null.
			final String[] params = new String[6];
			for (int i = 0; i < params.length; i++) {
				params[i] = getParam(comp, cmd, i + 2);
				if (params[i] == null) {
					params[i] = "";
				}
			}
			// The action runs against the found target, with this handler passed in so the action
			// can issue further commands.
			action.run(this, target, params, true);
			}
			break;
			
		case Command.MOVE_SCROLLPANEL_TO:
		// -----------------------------------------------------------------
		// Set scroll position of a scrolled panel
		{
			final SComponent target = findComponent(comp, param0);
			// Position, animate and clamp pass through getParam and then the VM's numeric or
			// boolean conversion. A target that is not a ScrolledPanel, including null, is ignored
			// without a log.
			int position = (int)vm.getValueLong(getParam(comp, cmd, 1));
			final boolean animate = vm.getValueBoolean(getParam(comp, cmd, 2));
			final boolean clamp = vm.getValueBoolean(getParam(comp, cmd, 3));

			if(target instanceof ScrolledPanel)
			{
				final ScrolledPanel scrollPanel = (ScrolledPanel)target;
	
				// An animated move scrolls without fastforward; the clamp flag goes second.
				scrollPanel.setPosition(position, clamp, !animate);
			}
			}
			break;
			
		case Command.SET_RADIOBUTTONGROUP_INDEX:
		// -----------------------------------------------------------------
		// Set selected index of a radio button group
		{
			final SComponent target = findComponent(comp, param0);
			// The index is narrowed from long to int, and a target that is not a RadioButtonGroup
			// is ignored without a log.
			int index = (int)vm.getValueLong(getParam(comp, cmd, 1));
			if(target instanceof RadioButtonGroup)
			{
				final RadioButtonGroup buttonGroup = (RadioButtonGroup)target;
				buttonGroup.setSelectedIndex(index, false);
			}
			}
			break;
			
		case Command.SKIP_TO_NEXT_CHAPTER:
		// -----------------------------------------------------------------
		{
			try {
				player.skipToNextChapterMark();
			} catch (NumberFormatException ex) {
			}
			}
			break;
			
		case Command.SKIP_TO_PREV_CHAPTER:
		// -----------------------------------------------------------------
		{
			try {
				player.skipToPrevChapterMark();
			} catch (NumberFormatException ex) {
			}
			}
			break;

			case Command.SKIP_TO_NEXT_LINKPOINT:
				// -----------------------------------------------------------------
				{
					try {
						player.skipToNextLinkPoint();
					} catch (NumberFormatException ex) {
					}
					}
					break;

					case Command.SKIP_TO_PREV_LINKPOINT:
						// -----------------------------------------------------------------
						{
							try {
								player.skipToPrevLinkPoint();
							} catch (NumberFormatException ex) {
							}
						}
						break;

			case Command.SET_PRIMARY_AUDIO_GAIN:
			// -----------------------------------------------------------------
			{
				try {
					// getFloatParam resolves param0 through the VM and uses 1.0 when that yields
					// null. A non-numeric value throws NumberFormatException, which leaves the
					// gain unchanged; the secondary gain below works the same way.
					float gain = getFloatParam(param0,1.0f);
					player.setPrimaryAudioGain(gain);
				} catch (NumberFormatException ex) {
				}
				}
				break;
			
			case Command.SET_SECONDARY_AUDIO_GAIN:
				// -----------------------------------------------------------------
				{
					try {
						float gain = getFloatParam(param0,1.0f);
						player.setSecondaryAudioGain(gain);						
					} catch (NumberFormatException ex) {
					}
					}
					break;
					
			case Command.SET_PIP_SUBTITLING:
			// -----------------------------------------------------------------
			{
				try {
					// Player exceptions here and in the subtitle display case are swallowed
					// without logging.
					player.setPiPSubtitling("true".equals(param0));
				} catch (Exception ex) {
				}
				}
				break;
			
			case Command.SET_SUBTITLE_DISPLAY:
			// -----------------------------------------------------------------
			{
				try {
					player.setSubtitling("true".equals(param0));
				} catch (Exception ex) {
				}
				}
				break;
				
			case Command.CLEAR_FOCUS:
			// -----------------------------------------------------------------
			{
				// Focus is cleared on the executing component's screen; when there is no screen,
				// nothing happens.
				final Screen screen = comp.getScreen();
				if (screen != null) {
					screen.clearFocus();
				}
				}
				break;

			case Command.STRING_CONCAT:
			// -----------------------------------------------------------------
			{
				// The destination is the raw variable name, while both operands are resolved
				// through the VM before it concatenates them. Append and prepend below use the
				// same split.
				vm.stringConcat(param0Raw, vm.getValue(param1), vm.getValue(cmd.getParam(2)));
			}
			break;
			case Command.STRING_APPEND:
			// -----------------------------------------------------------------
			{
				vm.stringAppend(param0Raw, vm.getValue(param1));
			}
			break;
			case Command.STRING_PREPEND:
			// -----------------------------------------------------------------
			{
				vm.stringPrepend(param0Raw, vm.getValue(param1));
			}
			break;
			case Command.STRING_SUBSTRING:
			// -----------------------------------------------------------------
			{
				// A begin or end index that is missing or unparsable is passed as -1, and the VM
				// decides how -1 is handled.
				int beginIndex = -1;
				int endIndex = -1;
				try {
					beginIndex = Integer.parseInt(vm.getValue(cmd.getParam(2)));
				} catch (Exception e) { }
				try {
					endIndex = Integer.parseInt(vm.getValue(cmd.getParam(3)));
				} catch (Exception e) { }
				vm.stringSubstring(param0Raw, vm.getValue(param1), beginIndex, endIndex);
			}
			break;
			case Command.STRING_INDEXOF:
			// -----------------------------------------------------------------
			{
				vm.stringIndexOf(param0Raw, vm.getValue(param1), vm.getValue(cmd.getParam(2)));
			}
			break;

            case Command.CALL_LIBRARY_ACTION:
            // ---------------------------------------------------------
            // Invoke an action of an action library
            {
            	final String libraryName = param0;
            	final String methodName = param1;
            	
        		// The action is looked up in a library rather than on a component. It runs against
        		// the calling component and gets the same six-parameter padding as CALL_ACTION.
        		final ActionLibrary library = AssetManager.getDefault().getActionLibrary(libraryName, null, null, false);
        		// A missing library and a missing action in an existing library produce the same
        		// error message.
        		final Action action = library == null ? null : library.getAction(methodName);
        		if (action == null) {
        			if (Log.isErrorEnabled()) {
        				Log.error("Cannot find Action: " + methodName + " in ActionLibrary " + libraryName);
        			}
        			return;
        		}
        		final String[] params = new String[6];
        		for (int i = 0; i < params.length; i++) {
        			params[i] = getParam(comp, cmd, i + 2);
        			if (params[i] == null) {
        				params[i] = "";
        			}
        		}
        		action.run(this, comp, params, true);
            }
            break;
            
            case Command.GET_PROPERTY:
            // ---------------------------------------------------------
            // Get a property of a component
            {
            	// The target is the second parameter and the property name the third, because the
            	// first is the destination variable. A property with no value falls back to the
            	// component's default property, and a null result is stored as an empty string.
            	final SComponent obj = findComponent(comp, param1);
            	final String property = getVM().getValue(cmd.getParam(2));
            	if (obj != null) {
            		String value = obj.getProperty(property, obj.getDefaultProperty(property));
            		if (value == null) {
            			value = ""; // Should be "empty"
            		}
            		vm.setVar(param0Raw, value);
            	} else if (Log.isErrorEnabled()) {
            		Log.error("getProperty command failed to find target " + param1);
            	}
            }
            break;
            
            case Command.GET_ANIMATION:
            // ---------------------------------------------------------
            // Get the current animation of a component
            {
            	// The component named by param1 must exist. Its current animation, or an empty
            	// string when none is set, is written to the variable named by param0Raw.
            	final SComponent obj = findComponent(comp, param1);
            	String animation = obj.getCurrentAnimation();
            	if (animation == null) {
            		animation = ""; // Should be "empty"
            	}
            	vm.setVar(param0Raw, animation);
            }
            break;
            
			// The key is param0 and the value param1, both resolved. Success and failure are
			// reported only at debug level, and nothing is written back to a variable.
			case Command.STORE_VALUE:
            // ---------------------------------------------------------
            // Store a value in storage
            {
				// Method returns true if the value was stored
				if(FileManager.getInstance().storeValue(param0, param1)) {

					if (Log.isDebugEnabled()) {
						Log.debug("DefaultCommandHandler: Successfully stored key: "
									+ param0
									+ " with value: "
									+ param1);
					}

				} else {

					if (Log.isDebugEnabled()) {
						Log.debug("DefaultCommandHandler: Failure: Could not store key: "
									+ param0
									+ " with value: "
									+ param1);
					}
				}
            }
            break;
			
			 case Command.LOAD_VALUE:
	            // ---------------------------------------------------------
	            // Load a value from storage
	            { 	
            	 	// Key for value
					String key = param1; 
	            	// The key comes from the second parameter, and whatever loadValue returns is
	            	// stored unchanged in the variable named by param0Raw.
	            	String value = FileManager.getInstance().loadValue(key);				
					vm.setVar(param0Raw, value);

					 if (Log.isDebugEnabled()) {
						 Log.debug("DefaultCommandHandler: Successfully loaded key: "
								    + key
									+ " with value: "
									+ value); 
					 }
	            }
	            break;
	            
			case Command.REMOVE_VALUE:
            // ---------------------------------------------------------
            // Remove a value from storage
            { 	
            	
				// key for value
				String key = param0; 
			
				// Method returns true if remove was a success
				if(FileManager.getInstance().removeValue(key)) {
					 if (Log.isDebugEnabled()) {
						 Log.debug("DefaultCommandHandler: Successfully removed key: "
								    + key);
					 }
					
				} else {
					 if (Log.isDebugEnabled()) {
							Log.debug("DefaultCommandHandler: Failure: Could not remove key: "
									   + key);
					 }
				} 
            }
            break;
            
            case Command.GET_MEDIATIME:
            // ---------------------------------------------------------
            // Get the current media time
            { 	
            	
                // Media time is read from the VideoPlayer singleton rather than the injected
                // player, and it is stored as decimal text.
                long time = VideoPlayer.getInstance().getMediaTime();
				vm.setVar(param0Raw, time + "");
            }
            break;
            
            case Command.GET_STORAGE_STATUS:
            // ---------------------------------------------------------
            // Get the storage status as "free / total" in a human readable unit
            { 	
            	
            	// "N/A" remains when the player profile is exactly "1.0", and also when free space
            	// is 1024 or less, because no branch formats that case.
            	String storageSpace = "N/A";
            	
            	if(Log.isDebugEnabled()) {
            		Log.debug("========== GET STORAGE STATUS ==============");
            		Log.debug("Profile: " + SystemInfoManager.getInstance().getPlayerProfile());
            	}
            	
            	// Only handled for player version greater than 1.0 who support Storage
				if(!"1.0".equals(SystemInfoManager.getInstance().getPlayerProfile())) {
				
					if(Log.isDebugEnabled()) {
						Log.debug("Player is greater than 1.0");
					}
					// Free and total space of the binding unit data area are held as doubles, so
					// the unit divisions below keep their fractions.
					double free = StorageManager.getInstance().getBindingunitDataAreaInfo().getFreeSpace();
					double max = StorageManager.getInstance().getBindingunitDataAreaInfo().getTotalSpace();
				
					String freeHumanReadableSize = "";
					String maxHumanReadableSize = "";
				
					double freeInKiloBytes = 0;
				
					if(Log.isTraceEnabled()) {
						Log.trace("FreeMem: " + free);
						Log.trace("TotalMe: " + max);
					}
				
					// The unit is chosen from free space alone, and max is formatted in that same
					// unit. Each value is rounded to one decimal by multiplying by 10, rounding
					// and dividing by 10.0. For example, free 5,242,880 and max 10,485,760 give
					// "5.0 / 10.0 MB", and only the max part carries the unit.
					if(free > 1024) {
						if((free / 1024) < 1024) {
							if(Log.isDebugEnabled()) {
								Log.debug("KB storage");
							}
							freeInKiloBytes = free / 1024;
							freeInKiloBytes = Math.round(freeInKiloBytes * 10) / 10.0;
							freeHumanReadableSize = freeInKiloBytes + "";
						
							maxHumanReadableSize = Math.round((max / 1024) * 10) / 10.0 + " KB";
						
							storageSpace = freeHumanReadableSize + " / " + maxHumanReadableSize;
						} else if((free / (1024 * 1024)) < 1024) {
							if(Log.isDebugEnabled()) {
								Log.debug("MB storage");
							}
							freeHumanReadableSize = (Math.round((free / (1024 * 1024)) * 10) / 10.0) + "";
						
							maxHumanReadableSize = Math.round((max / (1024 * 1024)) * 10) / 10.0 + " MB";
						
							storageSpace = freeHumanReadableSize + " / " + maxHumanReadableSize;
						} else {
							if(Log.isDebugEnabled()) {
								Log.debug("GB storage");
							}
						
							freeHumanReadableSize = (Math.round((free / (1024 * 1024 * 1024)) * 10) / 10.0) + "";
						
							maxHumanReadableSize = Math.round((max / (1024 * 1024 * 1024)) * 10) / 10.0 + " GB";
						
							storageSpace = freeHumanReadableSize + " / " + maxHumanReadableSize;
						}
					}
				} else {
					if(Log.isDebugEnabled()) {
						Log.debug("Player is 1.0");
					}
				}
				// The variable is written on every path, so a previous value is replaced even when
				// only "N/A" is available.
				vm.setVar(param0Raw, storageSpace);
            }
            break;
            
            case Command.SET_CHAPTERS_FOR_ONMARK_REACHED: {

            	try {
                	// The timecode, transition duration and new chapter must all parse, and only
                	// the third is resolved through the VM here. The mark is added on the
                	// VideoPlayer singleton, not the injected player.
                	long mediaTimecode = Long.parseLong(param0);
                	int transitionDuration = Integer.parseInt(param1);
                	int newChapter = Integer.parseInt(vm.getValue(cmd.getParam(2)));

                	VideoPlayer.getInstance().addChapterMarkTimecode(mediaTimecode, transitionDuration, newChapter);
                	
            	} catch (NumberFormatException nfex) { 
                	if (Log.isErrorEnabled()) {
                		Log.error("DefaultCommandHandler: Error setChaptersForOnMarkReached: " + nfex, nfex);	
                	}
            	}
            }
            
            break;
            
            case Command.GET_STRING_FROM_GPR: {
            	// Read a language code from a GPR into a variable
            	try {
            		if(Log.isDebugEnabled()) {
                		Log.debug("==== GET_STRING_FROM_GPR ====");
                    	Log.debug("Param: " + param1);
                    	Log.debug("ParamLValue: " + param0Raw);
            		}
            		
            		
                	// The GPR number is the resolved second parameter. StringUtil reads that
                	// register through RegisterAccess, and the result goes to the variable named
                	// by param0Raw.
                	int gprno = Integer.parseInt(param1);
                	
                	String langcode = StringUtil.getLanguageFromGPR(RegisterAccess.getInstance(), gprno);	
                	
                	if(Log.isDebugEnabled()) {
                		Log.debug("Langcode: " + langcode);
                	}
                	
                	vm.setVar(param0Raw, langcode);

            	} catch (NumberFormatException nfex) { 
                	if (Log.isErrorEnabled()) {
                		Log.error("DefaultCommandHandler: Error getStringFromGPR: " + nfex, nfex);	
                	}
            	}
            }
            break;
            
            case Command.SET_STRING_FOR_GPR: {
            	// Store a language code into a GPR
            	try {
            		
            		if(Log.isDebugEnabled()) {
            			Log.debug("Param: " + param0);
            			Log.debug("Param2: " + param1);
            		}
            		String language = param0;
                	int gprno = Integer.parseInt(param1);

                	if (Log.isDebugEnabled()) {
                		Log.debug("DefaultCommandHandler: setStringForGPR: " + language + " gpr: " + gprno);	
                	}
                	
                	// A return of 0 counts as failure in the debug log. NumberFormatException
                	// extends IllegalArgumentException and is caught by the first handler, so the
                	// second handler only sees other argument errors.
                	int langcode = StringUtil.setLanguageIntoGPR(RegisterAccess.getInstance(), gprno, language);
                	
                	if (Log.isDebugEnabled()) {
                		if(langcode != 0) {
                    		Log.debug("DefaultCommandHandler: Successfully stored String in GPR " + gprno + " lang: " + langcode);	
                		} else {
                			Log.debug("DefaultCommandHandler: Could NOT store String in GPR " + gprno);
                		}
                	}

            	} catch (NumberFormatException nfex) { 
                	if (Log.isErrorEnabled()) {
                		Log.error("DefaultCommandHandler: Error setStringForGPR: " + nfex, nfex);	
                	}
            	} catch (IllegalArgumentException iaex) {
                	if (Log.isErrorEnabled()) {
                		Log.error("DefaultCommandHandler: Error setStringForGPR: " + iaex, iaex);	
                	}
            	}
            }
            break;
		}
	}
	/**
	 * Resolves a raw parameter through the VM and returns defaultValue only when that yields null.
	 * A non-numeric value throws NumberFormatException to the caller, which is why PLAY_SOUND and
	 * the gain commands wrap their calls.
	 */
	protected float getFloatParam(String param,float defaultValue) 
	{
		final String v = getVM().getValue(param);
		if(v==null)
			return defaultValue;
		return Float.parseFloat(v);
	}


	/**
	 * Maps a $-prefixed register name to its current value as text. It returns null for an unknown
	 * name, for a language register holding 0xFFFFFF, and for a $gpr or $psr suffix that does not
	 * parse.
	 */
	public String getRegisterValue(String name) {
		String retValue = null;

		AssetManager manager = AssetManager.getDefault();
		if ("$language".equals(name)) {
			retValue = manager.getLanguage();
		} else if ("$profile".equals(name)) {
			retValue = manager.getProfile();
		} else if ("$primaryAudioStream".equals(name)) {
			// Stream, language and state values come from the injected player and are turned into
			// text by concatenating an empty string.
			retValue = player.getPrimaryAudioStream() + "";
		} else if ("$primaryAudioStreamLanguage".equals(name)) {
			retValue = player.getPrimaryAudioLanguage() + "";
		} else if ("$secondaryAudioStream".equals(name)) {
			retValue = player.getSecondaryAudioStream() + "";
		} else if ("$secondaryAudioStreamLanguage".equals(name)) {
			retValue = player.getSecondaryAudioLanguage() + "";
		} else if ("$subtitleStream".equals(name)) {
			retValue = player.getSubtitleStream() + "";
		} else if ("$subtitleStreamLanguage".equals(name)) {
			retValue = player.getSubtitleStreamLanguage() + "";
		} else if ("$subtitling".equals(name)) {
			retValue = player.getSubtitling() + "";
		} else if ("$secondaryAudioEnabled".equals(name)) {
			retValue = player.isSecondaryAudioEnabled() + "";
		} else if ("$currentChapter".equals(name)) {
			retValue = player.getCurrentChapter() + "";
		} else if ("$currentAngle".equals(name)) {
			retValue = player.getAngle() + "";
		} else if ("$currentPlaylist".equals(name)) {
			retValue = player.getCurrentPlayListNum() + "";
		} else if ("$playerHasBdlive".equals(name)) {
			// This is true only when the system property holds exactly "YES".
			retValue = ("YES".equals(System.getProperty("bluray.profile.2"))) ? "true" : "false";
		} else if ("$playerHasPIP".equals(name)) {
			// PiP counts as available when the same profile property is "YES", or when both
			// version properties read "1".
			boolean isTrue = "YES".equals(System.getProperty("bluray.profile.2")) || 
               ("1".equals(System.getProperty("bluray.p1.version.major")) &&
                "1".equals(System.getProperty("bluray.p1.version.minor")));
			retValue = isTrue ? "true" : "false";
		} else if ("$pipDisplayOn".equals(name)) {
			retValue = player.getPiPDisplayState() + "";

			// Player/System register access
		} else if ("$playerProfile".equals(name)) {

			retValue = SystemInfoManager.getInstance().getPlayerProfile();

		} else if ("$audioLanguage".equals(name)) {
			
			int languageInt = RegisterAccess.getInstance().getPSR(16);
			
			// When the register value is not 0xFFFFFF, its low 24 bits are split into three bytes,
			// high byte first, and passed to getISO646String.
			if (0xFFFFFF !=  languageInt) {
				retValue = StringUtil.getISO646String(new byte [] {(byte)(languageInt >> 16), (byte)(languageInt >> 8), (byte)(languageInt)});
			}

		} else if ("$subtitleLanguage".equals(name)) {
			
			int languageInt = RegisterAccess.getInstance().getPSR(17);
                
			if (0xFFFFFF !=  languageInt) {
				// The same unpacking as $audioLanguage, applied to PSR 17.
				retValue = StringUtil.getISO646String(new byte [] {(byte)(languageInt >> 16), (byte)(languageInt >> 8), (byte)(languageInt)});
			}
		} else if ("$playerMenuLanguage".equals(name)) {

			int languageInt = RegisterAccess.getInstance().getPSR(18);
                
			if (0xFFFFFF !=  languageInt) {
				// The same unpacking as $audioLanguage, applied to PSR 18.
				retValue = StringUtil.getISO646String(new byte [] {(byte)(languageInt >> 16), (byte)(languageInt >> 8), (byte)(languageInt)});
			}
			
		} else if (name.startsWith("$gpr")) {

			// Parse register number
			try {

				// The text after the four-character prefix must be a decimal register number.
				// "$gpr12" reads GPR 12, while "$gprX" leaves null; $psr below parses the same
				// way.
				String temp = name.substring(4); // "$gpr".length
				int no = Integer.parseInt(temp);
				retValue = RegisterAccess.getInstance().getGPR(no) + "";

			} catch (NumberFormatException nfex) {
			}

		} else if (name.startsWith("$psr")) {

			// Parse register number
			try {

				String temp = name.substring(4); // "$psr".length
				int no = Integer.parseInt(temp);
				retValue = RegisterAccess.getInstance().getPSR(no) + "";

			} catch (NumberFormatException nfex) {
			}
		} else if ("$currentTitle".equals(name)) {
			// The title and the player name come from the VideoPlayer singleton rather than the
			// injected player.
			retValue = VideoPlayer.getInstance().getTitle();
		} else if ("$playerName".equals(name)) {
			retValue = VideoPlayer.getInstance().getGUIXlet().getActiveProfileName();
		}

		return retValue;
	}

	/**
	 * Writes the named register from text. Names it does not handle, such as $currentPlaylist or
	 * any $psr register, are ignored. Player settings parse the value first, and any failure is
	 * logged instead of thrown.
	 */
	public void setRegisterValue(String name, String value) {
		AssetManager manager = AssetManager.getDefault();
		if ("$language".equals(name)) {
			// $language and $profile go to the AssetManager singleton as text without parsing.
			manager.setLanguage(value);
		} else if ("$profile".equals(name)) {
			manager.setProfile(value);
		} else if ("$primaryAudioStream".equals(name)) {
			try {
				player.selectPrimaryAudioStream(Integer.parseInt(value));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot set primary audio stream: " + value, ex);
				}
			}
		} else if ("$secondaryAudioStream".equals(name)) {
			try {
				player.selectSecondaryAudioStream(Integer.parseInt(value));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot set secondary audio stream: " + value, ex);
				}
			}
		} else if ("$secondaryAudioEnabled".equals(name)) {
			try {
				// Only the exact text "true" enables the setting; any other value disables it, and
				// $subtitling below works the same way.
				player.setSecondaryAudioEnabled("true".equals(value));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot set secondaryAudioEnabled: " + value, ex);
				}
			}
		} else if ("$subtitleStream".equals(name)) {
			try {
				player.selectSubtitleStream(Integer.parseInt(value));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot set subtitle stream: " + value, ex);
				}
			}
		} else if ("$subtitling".equals(name)) {
			try {
				player.setSubtitling("true".equals(value));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot set subtitling: " + value, ex);
				}
			}
		} else if ("$currentChapter".equals(name)) {
			try {
				// As in JUMPTOCHAPTER, a one-based chapter becomes a zero-based mark, so "2"
				// selects mark 1.
				player.skipToMark(Integer.parseInt(value) - 1);
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot change chapter: " + value, ex);
				}
			}
		} else if ("$currentAngle".equals(name)) {
			try {
				player.setAngle(Integer.parseInt(value));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot set angle: " + value, ex);
				}
			}
		} else if (name.startsWith("$gpr")) {
			try {
				// Both the register number and the value must parse as ints, so "$gpr5" with value
				// "42" stores 42 in GPR 5, and any failure is logged.
				int gpr = Integer.parseInt(name.substring(4)); // 4 == "$gpr".length
				RegisterAccess.getInstance().setGPR(gpr, Integer.parseInt(value));
			} catch (Exception ex) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot set GPR" + name + " to: " + value, ex);
				}
			}
		}
	}
}
