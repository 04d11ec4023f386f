package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Kaleidoscopelet;
import com.lantator.bluray.Log;
import com.lantator.bluray.VideoPlayer;
import com.lantator.bluray.actions.CommandHandler;
import com.lantator.bluray.actions.RegisterAccessProvider;
import com.lantator.util.xml.SimpleParser;
import com.lantator.util.xml.XMLParser;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * A Screen represents a complete user screen
 */

public class Screen extends SContainer implements KeyListener {

	/** The file extension of screen definitions, including the period character */
	public static final String FILE_EXTENSION = ".scr";

	/**
	 * The name of the standard property indicating whether the component should receive default focus.
	 */
	public static final String PROPERTY_FOCUS = "focus";

	/**
	 * The name of the standard property used to mark a region to be cleared before the screen is drawn.
	 */
	public static final String PROPERTY_CLEARREGION = "clearRegion";
	
	/**
	 * The name of the standard property providing access to the actual primary audio stream register.
	 */
	public static final String PROPERTY_PRIMARY_AUDIO_STREAM = "primaryAudioStream";
	
	/**
	 * The name of the standard property providing access to the actual secondary audio stream register.
	 */
	public static final String PROPERTY_SECONDARY_AUDIO_STREAM = "secondaryAudioStream";
	
	/**
	 * The name of the standard property providing access to the actual subtitle stream register.
	 */
	public static final String PROPERTY_SUBTITLE_STREAM = "subtitleStream";

	
	/** 
	 * The currently focused component 
	 */
	private SComponent currentFocus;

	/** 
	 * The focused component by default 
	 */
	private SComponent defaultFocus;


    /**
     * The table of known hotkeys. Contains mappings from key codes
     * to the ids of the components to activate.
     */	
    private Hashtable hotkeys = new Hashtable();
    
    /**
     * The command handler responsible for processing navigation events.
     */
    private CommandHandler commandHandler;
    
    private RegisterAccessProvider registerAccess;

    /**
     * The region to be cleared before it is drawn.
     */
    private Rectangle clearRegion;
    
    /**
     * The Xlet this screen belongs to.
     */
    private Kaleidoscopelet xlet;
    
    private boolean wasVisible;
    
	/**
	 * {@inheritDoc}
	 */
	public SComponent deepCopy(boolean copyAnimations, boolean copyEvents, boolean copyChildren) throws InstantiationException, IllegalAccessException {
		// Child components, properties and animations are copied by the superclass; only the
		// fields declared here are copied below.
		Screen clone = (Screen)super.deepCopy(copyAnimations, copyEvents, copyChildren);
		// The clear region gets its own Rectangle so that changing the clone's region leaves this
		// screen's region untouched.
		if ( clearRegion != null) {
			clone.clearRegion = new Rectangle(clearRegion);
		}
		// Deep-copy the hotkeys
		for (Enumeration en = hotkeys.keys(); en.hasMoreElements();) {
			Object key = en.nextElement();
			clone.hotkeys.put(key, hotkeys.get(key));
		}
		return clone;
	}


	public void setRegisterAccess(RegisterAccessProvider registerAccess) {
		this.registerAccess = registerAccess;
	}

	public RegisterAccessProvider getRegisterAccess() {
		return this.registerAccess;
	}
	
	/**
	 * Returns the command handler responsible for navigation events.
	 */
	public CommandHandler getCommandHandler() {
		return commandHandler;
	}


	/**
	 * Sets the command handler responsible for navigation events.
	 */
	public void setCommandHandler(CommandHandler commandHandler) {
		this.commandHandler = commandHandler;
	}


	/**
	 * Releases all resources allocated by this screen so the screen can be safely
	 * removed.
	 */
	public void invalidate() {
		super.invalidate();
	}
	
	/**
	 * Loads this screen from the specified URL.
	 */
	public void load(String url, AssetManager assetManager) throws Exception {
		XMLParser parser = assetManager.getXMLParser(url);
		parser.parse(new WidgetLoader(assetManager, this, 0));
		parser.releaseStream();
	}

	/**
	 * Loads this screen from the specified URL.
	 */
	public void load(String url, AssetManager assetManager, WidgetLoader loader) throws Exception {
		XMLParser parser = assetManager.getXMLParser(url);
		parser.parse(loader);
		parser.releaseStream();
	}
	
	/**
	 * Loads the screen specified by the given path, name and extension.
	 * 
	 * @param path
	 * @param name
	 * @param ext
	 * @param assetManager
	 * @throws Exception
	 */
	public void load(String path, String name, String ext, AssetManager assetManager) throws Exception {
		XMLParser parser = assetManager.getXMLParser(path, name, ext);
		parser.parse(new WidgetLoader(assetManager, this, 0));
		parser.releaseStream();
	}
	
	/**
	 * Loads this component from the specified reader using the SimpleParser.
	 */
	public void load(Reader reader, AssetManager assetManager) throws Exception {
		// Parsing into a screen that already holds content would merge old and new widgets, so
		// children, properties and animation state are reset first.
		children.clear();
		properties = new Hashtable();
		defaultAnimation = new Animation("default");
		animations = new Hashtable();
		currentAnimation = null;
		animationTime = 0;
		currentAnimationRoot = null;
	
		SimpleParser parser = new SimpleParser(reader);
		parser.parse(new WidgetLoader(assetManager, this, 0));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Dimension getMinimumSize() {
		return new Dimension(bounds.width, bounds.height);
	}
	
	
	/**
	 * Sets up the navigation links and hotkeys of all widgets in the given container
	 * and returns the component to be focused by default
	 */
	private SComponent setupNavigation (SContainer container){
		// Only the first focus candidate found in a nested container is kept, so earlier children
		// take precedence over later ones.
		SComponent result = null;
		ListIterator iterator = container.children.listIterator();
		while (iterator.hasNext()){
			SComponent component = (SComponent) iterator.next();
				String value = null;
				// When several components are marked with focus="true", the last one visited wins,
				// because each overwrites defaultFocus.
				if ("true".equals(component.getProperty(PROPERTY_FOCUS))) {
					if (Log.isDebugEnabled()) {
						Log.debug("defaultFocus = "+component.getId());
					}
					this.defaultFocus = component;
				}
				value = component.getProperty("nextleft");
				if (value != null) {
					// Link targets are looked up by id on the whole screen.
					component.nextLeft = component.getChild(value, true);
				}
				value = component.getProperty("nexttop");
				if (value != null) {
					component.nextTop = component.getChild(value, true);
				}
				value = component.getProperty("nextright");
				if (value != null) {
					component.nextRight = component.getChild(value, true);
				}
				value = component.getProperty("nextbottom");
				if (value != null) {
					component.nextBottom = component.getChild(value, true);
				}
				value = component.getProperty("hotkey");
				if (value != null) {
					// The hotkey property must be a decimal key code; addHotkey throws
					// NumberFormatException on anything else.
					addHotkey(value, component.getId());
				}
				
				if (component instanceof SContainer){
					SComponent possibleFocus = setupNavigation ((SContainer) component);
					if (result == null && possibleFocus != null) {
						// Nothing found so far, use possibleFocus
						result = possibleFocus;
					}
				}				
		}
		// Fall back to the container's first child.
		if (result == null && !container.children.isEmpty()) {
			result = (SComponent)container.children.get(0);
		}
		return result;
	}

	/**
	 * Draws this component at the specified position using the provided graphics object.
	 * The transformation has already been applied, so drawings can be done in local coordinates.
	 *
	 * @param g the graphics context to draw to
	 * @param renderManager the optional render manager
	 */
	public void draw(Graphics2D g, IRenderManager renderManager) {
		// On the first frame after the screen becomes visible, its whole area is marked dirty,
		// which forces a full redraw and not just the changed parts.
		if (!wasVisible && isVisible) {
			if (renderManager != null) {
				renderManager.addDirtyRegion(new Rectangle(getAbsoluteBounds()));
			}
			if (Log.isDebugEnabled()) {
				Log.debug(this + ": Force full redraw");
			}
		}
		wasVisible = isVisible;
		
		Rectangle currentAbsoluteBounds = getAbsoluteBounds();

		// Remove all transparency from the screen canvas
		if (!AssetManager.getDefault().isDesignTime()) {
			// Src writes the fill colour and alpha directly, replacing whatever was behind it; at
			// design time the current composite is kept.
			g.setComposite(AlphaComposite.Src);
		}
		// Now fill the screen's clear region, or else the screen, at full alpha
		Rectangle clear = clearRegion != null ? clearRegion : currentAbsoluteBounds;
		if (renderManager == null) {
			g.fillRect(clear.x, clear.y, clear.width, clear.height);
		} else {
			renderManager.fillRect("_screenClear", g, 0, clear.x, clear.y, clear.width, clear.height, 0);
		}
		// Children are then blended normally over the cleared background.
		g.setComposite(AlphaComposite.SrcOver);

		// When the screen is invisible, renderManager is dereferenced here, so it must not be null
		// in that case.
		if (isVisible() || renderManager.drawInvisibleComponents())
			super.draw(g, renderManager);
	}

        /**
         * Initializes the screen and it's child widgets
         */
	public void initialize(AssetManager assetManager, Kaleidoscopelet xlet) {
		// The xlet must be set before initialization, because update uses it for colour-key
		// mapping and the timeout clock.
		this.setXlet(xlet);
		super.initialize(assetManager);
		initializeNavigation();
		if (xlet instanceof GUIXlet) {
			bufferKeyPresses = ((GUIXlet)xlet).isBufferKeyPresses();
		}
		else {
			bufferKeyPresses = false;
		}
	}

	public void initializeNavigation() {
		// Any default focus already set, for example by a focus property, is kept; the traversal
		// result is used only as a fallback.
		SComponent startFocus = setupNavigation(this);
		if (defaultFocus == null) {
			defaultFocus = startFocus;
		}		
		// Focus is forced even when the target is hidden or disabled, so the screen always starts
		// with the default component focused.
		setFocus (defaultFocus, true);
	}

	
	/**
	 * Makes the component with the given name focused, if it exists and is visible
	 * 
	 * @param name
	 */
	public void setFocus(String name) {
		setFocus (name, false);
	}
	
	/**
	 * Makes the component with the given name focused, if it exists 
	 * 
	 * @param name
	 * @param withInvisible is this component allowed to be invisible
	 */
	public void setFocus(String name, boolean withInvisible) {
		setFocus (getChild(name), withInvisible);		
	}

	
	/**
	 * Sets focus on the specified component if it is visible
	 * 
	 * @param component the component to focus
	 */
	public void setFocus(SComponent component) {
		moveFocus(component, false, null, false);
	}

	/**
	 * Sets focus on the specified component without checking whether the component is visible
	 * 
	 * @param component the component to focus
	 */
	public void setFocusDirectly(SComponent component) {
		 currentFocus = component;
	}

	
	/**
	 * Sets focus on the specified component
	 * 
	 * @param component the component to focus
	 * @param withInvisible is this component allowed to be invisible
	 */
	public void setFocus(SComponent component, boolean withInvisible) {
		moveFocus(component, withInvisible, null, false);
	}

	/**
	 * Moves the focus onto the given component, using either the goToInvisible flag or searching along the given direction until
	 * a visible component is found.
	 * 
	 * @param component the component to focus
	 * @param goToInvisible should the focus be moved to the component regardless of its visibility
	 * @param direction the direction name to try ("nextleft", "nexttop", "nextright" or "nextbottom") or <code>null</code>
	 * @param generateFocusEvents whether the state changes should generate focus events
	 */
	private void moveFocus(SComponent component, boolean goToInvisible, String direction, boolean generateFocusEvents) {
		if (component == null) {
			return;
		}
		SComponent newFocus = component;
		// A hidden or disabled target is skipped by following its link in the given direction.
		// With a null direction no link is followed, so newFocus becomes null and focus stays
		// unchanged.
		if (!goToInvisible && (!component.isVisible() || !component.isEnabled())) {
			List visited = new ArrayList();
			do {
				if (newFocus.isVisible() && newFocus.isEnabled()) {
					// Found a visible component
					break;
				}

				// Try the next component in the given direction, if any
				visited.add(newFocus);
				if ("nexttop".equals(direction)) {
					newFocus = newFocus.nextTop;
				}
				else if ("nextleft".equals(direction)) {
					newFocus = newFocus.nextLeft;
				}
				else if ("nextright".equals(direction)) {
					newFocus = newFocus.nextRight;
				}
				else if ("nextbottom".equals(direction)) {
					newFocus = newFocus.nextBottom;
				}
				if (newFocus == null) {
					// Cannot go any further
					return;
				}
				// The visited list stops loops in the navigation links, for example A.right=B and
				// B.right=A with both hidden.
				if (visited.contains(newFocus)) {
					// Made a full circle
					return;
				}
			} while(true);
		}
		if (currentFocus != null) {
			// The old focus is unfocused before the new one is focused, and each is passed the
			// other component as the related one.
			currentFocus.setState(DESELECTED, newFocus, generateFocusEvents);
		}
		SComponent oldFocus = currentFocus;
		currentFocus = newFocus;
		newFocus.setState(SELECTED, oldFocus, generateFocusEvents);
	}

	/**
	 * Reset focus to the last default focus
	 */
	public void resetFocus(){
		moveFocus(defaultFocus, true, null, false);
	}

	
	/**
	 * Return the currently focused component
	 * 
	 * @return the currently focused component
	 */
	public SComponent getFocus(){
		return currentFocus;
	}

	
	/**
	 * Unfocuses currently focused component without setting a new focused component 
	 */
	public void clearFocus() {
		if (currentFocus != null) {
			currentFocus.setState(DESELECTED, null, false);
		}
		currentFocus = null;
	}
	
	/**
	 * Sets the property with the given value.
	 * 
	 * @param name of the property to set
	 * @param value new value of the property
	 */
	public void setProperty(String name, String value) {
		super.setProperty(name, value);
		if (PROPERTY_FOCUS.equals(name)) {
			setFocus(value, true);
		}
		if (PROPERTY_CLEARREGION.equals(name)) {
			try {
				// The value has the form "x,y,width,height", for example "0,0,1920,1080". A
				// malformed or null value leaves the previous clear region unchanged.
				int comma1 = value.indexOf(',');
				int comma2 = value.indexOf(',', comma1+1);
				int comma3 = value.indexOf(',', comma2+1);
				this.clearRegion = new Rectangle( Integer.parseInt(value.substring(0, comma1)), Integer.parseInt(value.substring(comma1+1, comma2)), Integer.parseInt(value.substring(comma2+1, comma3)),Integer.parseInt(value.substring(comma3+1)));
			}
			catch(Exception e) {
				return;
			}
		}
	}


	/**
	 * Sets the property with the given value.
	 * 
	 * @param name of the property to set
	 * @param value new value of the property
	 */
	public boolean setPropertyInt(String name, int value) {
		return super.setPropertyInt(name, value);
	}

	
	/**
	 * Returns the value of the property. If the property does not exist, null is returned.
	 * 
	 * @param name the name of the property to return
	 * @return the value of the given property or default value if none exists
	 */
	public String getProperty(String name) {
		if (registerAccess != null) {
			if (PROPERTY_PRIMARY_AUDIO_STREAM.equals(name)) {
				// These three properties are read live from the player registers rather than the
				// stored properties. They fall back to stored values only when no register access
				// is set.
				return "" + registerAccess.getRegisterValue("$primaryAudioStream");
			} else if (PROPERTY_SECONDARY_AUDIO_STREAM.equals(name)) {
				return "" + registerAccess.getRegisterValue("$secondaryAudioStream");
			} else if (PROPERTY_SUBTITLE_STREAM.equals(name)) {
				return "" + registerAccess.getRegisterValue("$subtitleStream");
			}
		}
		return super.getProperty(name);
	}

	
	/**
	 * Sets the visibilty of this component. If the component is hidden, child components are not updated or drawn.
	 * This method is equivalent to <code>setProperty(PROPERTY_VISIBLE, value)</code>.
	 * 
	 * @param isVisible visible
	 */
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
	}

	/**
	 * Updates this component and all enabled child components.
	 *
	 * @param time the elapsed game time in milliseconds.
	 */
	public void update(int time) {		
		// Key events are queued by keyPressed and handled here on the update thread, in arrival
		// order.
		while(!pendingKeyEvents.isEmpty()) {
			KeyEvent keyEvent = (KeyEvent)pendingKeyEvents.get(0);
			pendingKeyEvents.remove(0);
			int keyCode = keyEvent.getKeyCode();
			// Key code 461 fires the popup menu event on the screen, and the focus-based handling for
			// that key is skipped.
			if (keyCode == 461) {
				fireEvent(new GUIEvent(this, GUIEvent.POPUP_MENU, (String) null, true));
				continue;
			}
			if (currentFocus != null) { 
				// The component is captured before navigation, so key and navigation events go to
				// the component that had focus when the key was pressed, not to the new one.
				SComponent focusedComp = currentFocus; // we need to resolve the current focus here, because it's going to get changed in the navigation actions
				switch (keyCode) {
				case KeyEvent.VK_ENTER: {
					if (currentFocus.isVisible() && currentFocus.isEnabled()) {
						currentFocus.setState(ACTIVATED, currentFocus, true);
					}
					break;
				}				
				case KeyEvent.VK_RIGHT: {
					moveFocus(currentFocus.nextRight, false, "nextright", true);
					break;
					}
				case KeyEvent.VK_LEFT: {
					moveFocus(currentFocus.nextLeft, false, "nextleft", true);
					break;
					}
				case KeyEvent.VK_UP: {
					moveFocus(currentFocus.nextTop, false, "nexttop", true);
					break;
					}
				case KeyEvent.VK_DOWN: {
					moveFocus(currentFocus.nextBottom, false, "nextbottom", true);
					break;
					}
				}
				if (focusedComp.isVisible() && focusedComp.isEnabled()) {
					// only throw key events when the component can handle it
					// the focused componet is not passing up the key events
					focusedComp.fireEvent(new GUIEvent(focusedComp, GUIEvent.KEY_PRESSED, ""+keyCode, true));
					// Fire the navigation event for the direction key
					switch (keyCode) {
					case KeyEvent.VK_RIGHT: {
						focusedComp.fireEvent(new GUIEvent(focusedComp, GUIEvent.KEY_RIGHT_PRESSED, (String) null, true));
						break;
						}
					case KeyEvent.VK_LEFT: {
						focusedComp.fireEvent(new GUIEvent(focusedComp, GUIEvent.KEY_LEFT_PRESSED, (String) null, true));
						break;
						}
					case KeyEvent.VK_UP: {
						focusedComp.fireEvent(new GUIEvent(focusedComp, GUIEvent.KEY_UP_PRESSED, (String) null, true));
						break;
						}
					case KeyEvent.VK_DOWN: {
						focusedComp.fireEvent(new GUIEvent(focusedComp, GUIEvent.KEY_DOWN_PRESSED, (String) null, true));
						break;
						}
					}
				}
			}
			
			// Check the hotkey table
			String componentName = (String)hotkeys.get(new Integer(keyCode));
			// Now check for the absolute color key codes
			switch (keyCode) {
			// For key codes 403 to 406 the xlet maps the code first; a hotkey bound to the mapped
			// code overrides a binding on the raw code.
			case 403:
			case 404:
			case 405:
			case 406:
				int mappedKeycode = xlet.mapColorKeyCode(keyCode);
				String colorKeyComponentName = (String)hotkeys.get(new Integer(mappedKeycode));
				if (colorKeyComponentName != null) {
					// This key was explicitly assigned, override
					componentName = colorKeyComponentName;
				}
				break;
			}
			if (componentName != null) {
				SComponent destination = getChild(componentName);
				// getChild is assumed to find the component; a hotkey naming an unknown id would
				// throw here.
				if (destination.isEnabled() && destination.isVisible()) {
					setFocus(destination);
					// The activated state is applied only after focus has moved to the hotkey's
					// target.
					destination.setState(ACTIVATED, currentFocus, true);
				}
			}
		}

		// Let the video player handle the key press
		if (!AssetManager.getDefault().isDesignTime()) {
			VideoPlayer.getInstance().handleKeyPressed();
		}
		
		// Update the child components
		super.update(time);

	    // The following code handles the global timeout started by startGlobalTimeout
		if (globalTimeout > 0){
			// The countdown uses the xlet's measured elapsed time, not the time argument. The
			// global timeout event fires once, and then the timeout is switched off.
			timeoutRemaining -= xlet.getActualElapsedTime();
			if (timeoutRemaining <= 0) {
				fireEvent(new GUIEvent(this, GUIEvent.GLOBAL_TIMEOUT));
				globalTimeout = 0;
			}
		}
		
	}
	
	// filled on the input thread and drained on the update thread
	private Vector pendingKeyEvents = new Vector();
	private boolean bufferKeyPresses;

	/** 
	 * Handles global key pressed event
	 */
	 public void keyPressed(KeyEvent e) {
		 switch (e.getKeyCode()) {
			case KeyEvent.VK_0:
			case KeyEvent.VK_1:
			case KeyEvent.VK_2:
			case KeyEvent.VK_3:
			case KeyEvent.VK_4:
			case KeyEvent.VK_5:
			// While the log is visible, these keys are left to it and never reach the screen.
			case KeyEvent.VK_8:
				if (!Log.isHidden()) {
					// These keys are left to the log while it is shown
					return;
				}
				break;
		}
		// Any key press restarts the global timeout countdown.
		this.timeoutRemaining = this.globalTimeout;
		// Without buffering, at most one key waits at a time; further presses are dropped until
		// update has taken the queued one.
		if (pendingKeyEvents.isEmpty() || bufferKeyPresses) {
			pendingKeyEvents.add(e);
		}
		return;
	 } 

	 public void keyReleased(KeyEvent e) {
	 }
	
	 public void keyTyped(KeyEvent e) {
	 }


	/**
	 * Adds a new hotkey/action binding.
	 */
	public void addHotkey(String keyCode, String actionDefinition) {
		int code = Integer.parseInt(keyCode);
		// There could be duplicates
		Integer codeKey = new Integer(code);
		// The first binding for a key code wins; later duplicates are ignored.
		if (!hotkeys.containsKey(codeKey)) {
			hotkeys.put(new Integer(code), actionDefinition);
		}
	}

	private int timeoutRemaining;
	private int globalTimeout;

	/**
	 * Starts the global timeout timer. Used in inputs 
	 * to enforce timeouts
	 * @param i the time to countdown to
	 */
	public void startGlobalTimeout(int i){
		// A value of zero or less disables the timeout, because update only counts down while
		// globalTimeout is positive.
		timeoutRemaining = i;
		globalTimeout = i;
	}
	
	/**
	 * Sets the Kaleidoscopelet this Screen belongs to.
	 * This is required for setting the component state when the user enters
	 * the key code for a key which refers to the A, B, C or D key.
	 * @param xlet the Kaleidoscopelet the Screen belongs to
	 */
	public void setXlet(Kaleidoscopelet xlet) {
		this.xlet = xlet;
	}

	/**
	 * Gets the Kaleidoscopelet this Screen belongs to.
	 */
	public Kaleidoscopelet getXlet() {
		return xlet;
	}
}
