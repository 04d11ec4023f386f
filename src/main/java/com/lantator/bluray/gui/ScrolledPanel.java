package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Log;
import com.lantator.util.StringUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Panel that scrolls its navigable children.
 * 
 * Scroll types:<br>
 * - <code>pageflip</code>, scrolls one page at a time<br>
 * - <code>centerfocus</code>, selected item always remains in the center, scrolling continuously.<br>
 * - <code>asneeded</code>, selected item never leaves the visible area of the panel, scrolling continuously.<br>
 * 
 */
public class ScrolledPanel extends Panel {
	
	public static String PROPERTY_SCROLL_ANIMATION = "scrollAnimation";
	public static String PROPERTY_INDICATOR_UP = "indicatorUp";
	public static String PROPERTY_INDICATOR_DOWN = "indicatorDown";
	public static String PROPERTY_SCROLLTYPE = "scrollType";
	public static String PROPERTY_NUM_VISIBLE = "numVisible";
	public static String PROPERTY_DIRECTION = "direction";
	public static String PROPERTY_CURRENT_SELECTION = "selectedIndex";
	public static String PROPERTY_SCROLL_TIME = "scrollTime";
	public static String PROPERTY_CENTER_FOCUS_CLAMP = "centerFocusClamp";
	public static String PROPERTY_SCROLL_ANIM_GLOBAL = "scrollAnimGlobal";
	public static String PROPERTY_LOOPING_LIST = "loopingList";
	public static String PROPERTY_FOCUS_AFTER_ANI = "setFocusAfterAnimation";
	public static String PROPERTY_IGNORE_KEYPRESSES_DURING_ANI = "ignoreKeypressesDuringAnimation";
	public static final int TYPE_VERTICAL = 0;
	public static final int TYPE_HORIZONTAL = 1;
	public static final int TYPE_BUTTON_ORDER = 2;
	public static final int ST_PAGEFLIP = 0;
	public static final int ST_CENTERFOCUS = 1;
	public static final int ST_ASNEEDED = 2;
	
	/**
	 * Direction of the last scroll in a looping list (SCROLL_LEFT or SCROLL_RIGHT)
	 */
	protected int scrollDirection = TYPE_VERTICAL;
	/**
	 * Means we're scrolling left
	 */
	protected static final int SCROLL_LEFT = TYPE_HORIZONTAL + 2;
	/**
	 * Means we're scrolling right
	 */
	protected static final int SCROLL_RIGHT = TYPE_HORIZONTAL + 3;
	/**
	 * True if we can scroll indefinitely
	 */
	protected boolean loopingList = false;
	/**
	 * Set to true if an animation in this scrolled panel is currently running
	 */
	protected boolean animationRunning = false;

	/**
	 * The default time to scroll from one item to the other
	 */
	public static final int SCROLL_TIME = 200;
	/**
	 * True while a setPosition call is being processed; focus events are ignored meanwhile.
	 */
	protected boolean stopReentrance;
	
	/**
	 * in a looping list this is the pixel offset to apply during scrolling
	 */
	protected int posOffset = 0;
	/**
	 * value for pageflip scroll type
	 */
	public static final String SCROLLTYPE_PAGEFLIP = "pageflip";
	/**
	 * value for center focus scroll type
	 */
	public static final String SCROLLTYPE_CENTERFOCUS = "centerfocus";
	/**
	 * value for "as needed" scroll type
	 */
	public static final String SCROLLTYPE_ASNEEDED = "asneeded";
	/**
	 * The name for the animation used while scrolling
	 */
	private String animationName;
	/**
	 * True if the scroll animations should be applied on the screen
	 */
	protected boolean scrollAnimGlobal = false;
	/**
	 * Component which displays an "up" indicator (optional)
	 */
	private SComponent indicatorUp;
	/**
	 * Component which displays a "down" indicator (optional)
	 */
	private SComponent indicatorDown;
	/**
	 * The buttons which the user can select
	 */
	protected Vector buttons = new Vector();
	/**
	 * The original relative positions of the buttons
	 * (used for the scroll logic)
	 */
	private Point[] buttonOrigPositions;
	/**
	 * The original positions of the children of this component
	 * (used for the scroll logic)
	 */
	private Point[] childOrigPositions;
	/**
	 * The top of the virtual list. This may not be equal to the top of the first button (text labels in the first button)
	 */
	protected int topPosition;
	/**
	 * The absolute position of this scroller in the scroll direction
	 */
	protected int absPos;
	/**
	 * The number of visible buttons
	 */
	protected int numVisible = 1;
	/**
	 * The current VISIBLE position of the list
	 */
	protected int position;
	/**
	 * The starting position of the list
	 * (used for scrolling)
	 */
	protected int startingPos;
	/**
	 * The position the list is scrolling to
	 */
	protected int targetPos;
	/**
	 * The elapsed time in ms of the current scroll
	 */
	protected int scrollElapsed;
	/**
	 * The number of ms to scroll
	 */
	protected int scrollTime;
	/**
	 * My (usable) size in the direction specified by this.type
	 */
	protected int mySize;
	/**
	 * The total size of the virtual list (try to imagine a list of buttons, all in one column, and the size of this column)
	 * All values are relative to the top of the component
	 */
	protected int totalSize;
	/**
	 * The previous selected item
	 */
	protected int previousSelection;
	/**
	 * The current selected item
	 */
	protected int currentSelection;
	/**
	 * Only used for centering scroll type components
	 */
	protected int centerPosition;
	
	/**
	 * The maximum offset for centered clamping
	 */
	protected int maxOffsetCenterClamp;
	
	/**
	 * Type of scroller that this is (vertical, horizontal or button order)
	 */
	protected int type = TYPE_VERTICAL;
	/**
	 * The scrolling type specified in the gui definition
	 */
	protected int scrollType = ST_PAGEFLIP;

	/**
	 * True if centerFocus clamping is enabled (the scroller can scroll out of view to keep the focused element centered)
	 */
	protected boolean centerFocusClamp;
	/**
	 * true after applying the loop offset
	 */
	private boolean loopOffsetApplied;
	/**
	 * true after setup
	 */
	private boolean panelInitialized = false;
	/**
	 * The nav handler for scrolling up
	 */
	private SComponent topNavHandler;
	/**
	 * The nav handler for scrolling down
	 */
	private SComponent bottomNavHandler;
	/** True when the focus should be transferred to the focused item after an animation is finished */
	private boolean focusAfterAnimation = false;
	/** Set to true if keypresses should be ignored while an animation is running */
	private boolean ignoreKeypressesDuringAnimation = false;
	
	/** The number of child copy sets added to the children of a looping ScrolledPanel. */ 
	private int numberOfExtraChildSets = 0;
	
	/**
	 * The number of the ORIGINAL children that are part of the scroll cycle.
	 */
	private int origNumberOfChildrenWithNavigation = 0;

	/**
	 * True if the navigation for this component wraps. This is set when the nextleft / nextright or nexttop / nextbottom
	 * properties of the first and last button both point to children of this panel.
	 */
	private boolean navigationWraps = false;	
		
	public void initialize(AssetManager assetManager) {
		initialize(assetManager, true);
	}
	/** 
	 * Sets up the scroller once, if it has any children
	 */
	public void initialize(AssetManager assetManager, boolean recursive) {
		// Panels without children stay uninitialized, so a later call can still set them up.
		if (getChildren() == null || getChildren().size() == 0) return;
		// Runs setup only once; the rest would add navigation handlers and copied children again.
		if (panelInitialized) return;
		
		super.initialize(assetManager);

		loopingList = false;
		centerFocusClamp = false;

		initPositionCalculationValues();
		initDimensionCalculationValues();
		initCenterFocusCalculationValues();
		scrollTime = 0;

		layoutSpacing = getIntProperty("layoutSpacing", 0);

		animationName = getProperty(PROPERTY_SCROLL_ANIMATION);
		if (!hasAnimation(animationName)) {
			// Ignore an animation name that is not defined for this component
			animationName = null;
		}
		if ("true".equals(getProperty(PROPERTY_SCROLL_ANIM_GLOBAL))) {
			scrollAnimGlobal = true;
		}

		String type = getProperty(PROPERTY_DIRECTION);
		if ("buttonorder".equals(type)) {
			this.type = TYPE_BUTTON_ORDER;
		} else if ("horizontal".equals(type)) {
			this.type = TYPE_HORIZONTAL;
		} else {
			this.type = TYPE_VERTICAL;
		}
		
		String scrollType = getProperty(PROPERTY_SCROLLTYPE);
		if (SCROLLTYPE_PAGEFLIP.equals(scrollType)) {
			this.scrollType = ST_PAGEFLIP;
		} else if (SCROLLTYPE_CENTERFOCUS.equals(scrollType)) {
			this.scrollType = ST_CENTERFOCUS;
			centerFocusClamp = !"false".equals(getProperty(PROPERTY_CENTER_FOCUS_CLAMP));
		} else if (SCROLLTYPE_ASNEEDED.equals(scrollType)) {
			this.scrollType = ST_ASNEEDED;
		}

		loopingList = "true".equals(getProperty(PROPERTY_LOOPING_LIST));

		// Counted before adjustNumberOfChildren adds copies, so later modulo arithmetic uses the
		// original set size.
		setOrigNumberOfChildrenWithNavigation(getChildrenWithNavigation().size());
		adjustNumberOfChildren();
		
		SContainer root = getRootContainer();
		indicatorUp = root.getChild(getProperty(PROPERTY_INDICATOR_UP));
		indicatorDown = root.getChild(getProperty(PROPERTY_INDICATOR_DOWN));
		// Must follow adjustNumberOfChildren so the copied children become buttons too.
		initButtons(recursive);
		
		try { numVisible = Integer.parseInt(getProperty(PROPERTY_NUM_VISIBLE)); } catch(Exception ex) { }
		
		try {
			scrollTime = Integer.parseInt(getProperty(PROPERTY_SCROLL_TIME));
		} catch(Exception ex) {
			scrollTime = SCROLL_TIME;
		}
		
		// No scroll is pending initially.
		scrollElapsed = scrollTime;
		// Needs the buttons from initButtons; the handlers and layout below use these sizes.
		calculateDimensionAndPositionValues();
		// Design time skips the nav handlers so the stored navigation properties are not
		// rewritten.
		if (!AssetManager.getDefault().isDesignTime()) {
			addNavigationHandlers();
			changeChildNavigationToNavigationHandler();
		}
		arrangeChildren();
		if (this.scrollType == ST_CENTERFOCUS) {
			calculateCenterPosition();
			calculateMaxOffsetForCenterClamp();
		}

		focusAfterAnimation  = "true".equals(getProperty(PROPERTY_FOCUS_AFTER_ANI));
		ignoreKeypressesDuringAnimation = "true".equals(getProperty(PROPERTY_IGNORE_KEYPRESSES_DURING_ANI));
		setPosition(currentSelection, false, true);
		setIndicators();
		
		panelInitialized = true;		
	}

	/**
	 * Resets the values for calculating the position i.e. <code>posOffset, position, startingPos, targetPos, scrollElapsed, previousSelection, currentSelection</code>
	 */
	protected void initPositionCalculationValues() {
		posOffset = 0;
		position = 0;
		startingPos = 0;
		targetPos = 0;
		scrollElapsed = 0;
		previousSelection = 0;
		currentSelection = 0;
	}
	
	/**
	 * Resets the values for calculating the dimensions i.e. <code>absPos, topPosition, mySize, totalSize</code>
	 */
	protected void initDimensionCalculationValues() {
		absPos = 0;
		topPosition = 0;
		mySize = 0;
		totalSize = 0;	
	}
	
	/**
	 * Resets the values needed for the center focus scroll type i.e. <code>centerPosition, maxOffsetCenterClamp</code>
	 */
	protected void initCenterFocusCalculationValues() {
		centerPosition = 0;
		maxOffsetCenterClamp = 0;
	}
	
	protected void initButtons(boolean recursive) {
		buttons.clear();
		findButtons(getChildren(), recursive);
		onButtonFound();
		calculateButtonOrigPositions();
		calculateChildrenOrigPositions();
	}
	
	/**
	 * Calculates <code>totalSize</code>, <code>mySize</code>, <code>absPos</code> and <code>topPosition</code>
	 * from the buttons.
	 * @see #initDimensionCalculationValues()
	 */
	protected void calculateDimensionAndPositionValues(){
		if (buttons.size() > 0) {
			Point pos = ((SComponent)buttons.lastElement()).getRelativePosition(this);
			Rectangle rect = ((SComponent)buttons.lastElement()).getBounds();
			if (type == TYPE_VERTICAL) {
				totalSize = pos.y + rect.height;
				mySize = bounds.height;
				absPos = getAbsolutePosition().y;
			}
			if (type == TYPE_HORIZONTAL) {
				totalSize = pos.x + rect.width;
				mySize = bounds.width;
				absPos = getAbsolutePosition().x;
			}
			
			Point buttonPos = ((SComponent)buttons.firstElement()).getRelativePosition(this);
			if (type == TYPE_VERTICAL) {
				topPosition = buttonPos.y;
			}
			if (type == TYPE_HORIZONTAL) {
				topPosition = buttonPos.x;
			}
		}
	}
	
	protected void arrangeChildren() {
		if (!loopingList || AssetManager.getDefault().isDesignTime()) {
			return;
		}
		if (scrollType == ST_PAGEFLIP) {
			childWrapIndices = new ArrayList();
			List childrenToWrap = new ArrayList();
			for (int i=0;i<getOrigNumberOfChildrenWithNavigation();i++) {
				childrenToWrap.add(getChildrenWithNavigation().get(i));
			}
			// look for wrap boundary
			if (childrenToWrap.size() != 0) {
				childWrapIndices.add(new Integer(childrenToWrap.size()-1)); // the last component will always be on the last page
				
				SComponent c = (SComponent)childrenToWrap.get(childrenToWrap.size()-1);
				int height = 0;
				int position = 0;
				if (type == TYPE_VERTICAL) {
					height = c.getBounds().height;
					position = buttonOrigPositions[childrenToWrap.size()-1].y;
				}
				if (type == TYPE_HORIZONTAL) {
					height = c.getBounds().width;
					position = buttonOrigPositions[childrenToWrap.size()-1].x;
				}
				
				// Start of the last page: the far edge of the last button minus the panel size.
				int lastPage = position+height - mySize; // take the height of the last element
				// Walks backwards and stops before index 0, so the first button never starts a
				// wrap group here.
				for (int i = childrenToWrap.size()-2;i>0;i--) {
					c = (SComponent)childrenToWrap.get(i);
					if (type == TYPE_VERTICAL) {
						height = c.getBounds().height;
						position = buttonOrigPositions[i].y;
					}
					if (type == TYPE_HORIZONTAL) {
						height = c.getBounds().width;
						position = buttonOrigPositions[i].x;
					}
					Log.debug("Limit: "+lastPage+" pos: "+position);
					// Every button that starts before the current page limit starts a new page,
					// and the limit then moves back a full panel size.
					if (position < lastPage) { // compare with the upper limit of the last page 
						childWrapIndices.add(new Integer(i));
						lastPage = position - mySize;
					}
				}
				Collections.sort(childWrapIndices);
			}
			calculateButtonWrapIndices();
		}

		List children = getChildren();
		int childrenSize = children.size();
		if (type == TYPE_VERTICAL) {
			for (int i = 0; i < childrenSize; i++) {
				SComponent comp = (SComponent) children.get(i);
				// The screen height is used as the wrap limit for vertical lists.
				int newY = wrapChildPosition(comp, childOrigPositions[i].y, comp.getSize().y, 1080); // wrap this child if it's off the bottom of the scrolled panel
				comp.setDefaultPropertyAndApply("y", ""+newY);
			}
		}
		
		if (type == TYPE_HORIZONTAL) {
			for (int i = 0; i < childrenSize; i++) {
				SComponent comp = (SComponent) children.get(i);
				// The screen width is used as the wrap limit for horizontal lists.
				int newX = wrapChildPosition(comp, childOrigPositions[i].x, comp.getSize().x, 1920); // wrap this child if it's off the right of the scrolled panel
				comp.setDefaultPropertyAndApply("x", ""+newX);
			}
		}
	}
	
	public void setProperty(String key, String value) {
		if (PROPERTY_CURRENT_SELECTION.equals(key)) {
			int sel = 0;
			try { sel = Integer.parseInt(value); } catch (NumberFormatException nfx) { }
			setPosition(sel, true, false);
		} else if (PROPERTY_SCROLL_ANIMATION.equals(key)) {
			animationName = value;
		} else if (PROPERTY_SCROLL_ANIM_GLOBAL.equals(key)) {
			scrollAnimGlobal = "true".equals(value);
		} else if (PROPERTY_SCROLL_TIME.equals(key)) {
			try { 
				scrollTime = Integer.parseInt(value);
			} catch(Exception ex) {
				scrollTime = SCROLL_TIME;
			}
		} else if (PROPERTY_INDICATOR_UP.equals(key)) {
			indicatorUp = getChild(value);
		} else if (PROPERTY_INDICATOR_DOWN.equals(key)) {
			indicatorDown = getChild(value);
		}
		super.setProperty(key, value);
	}
	
	/**
	 * Overriden setVisible method in order
	 * to disable the indicators when this
	 * scrolled panel is invisible.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible) {
			if (indicatorUp != null) {
				indicatorUp.setVisible(false);
			} 
			if (indicatorDown != null) {
				indicatorDown.setVisible(false);
			}
		} else {
			setIndicators();
		}
	}
	
	protected void setIndicators() {
		if (childOrigPositions == null || childOrigPositions.length == 0) {
			setIndicators(false, false);
			return;
		}
		if (animationName != null && !navigationWraps && !loopingList) {
			// position holds a button index here
			setIndicators(position > 0, position < buttons.size() - numVisible);
			return;
		}
		// Wrapping lists always show both indicators.
		if ((navigationWraps || loopingList)) { // wrapping lists always show both indicators
			setIndicators(true, true);
			return;
		}		
		// Up shows when scrolled past the first button, down while the list end is still beyond
		// the panel.
		setIndicators(position > topPosition, position < totalSize-mySize-topPosition);
	}
	
	protected void setIndicators(boolean up, boolean down) {
		if (indicatorUp != null) {
			indicatorUp.setVisible(up);
		}
		if (indicatorDown != null) {
			indicatorDown.setVisible(down);
		}
	}
	
	protected void addSorted(List list, SComponent c) {
		if (Log.isDebugEnabled()) { Log.debug(c.getId()+": "+c.getPosition().y+" - "+c.getBounds().y); }
		// Button order keeps insertion order; otherwise buttons are sorted by position, with equal
		// positions staying in insertion order.
		if (type == TYPE_BUTTON_ORDER) {
			list.add(c);
			return;
		}
		int insertPos = 0;
		while (insertPos < list.size() && 
				((type == TYPE_VERTICAL && c.getBounds().y >= ((SComponent)list.get(insertPos)).getBounds().y) ||
				 (type == TYPE_HORIZONTAL && c.getBounds().x >= ((SComponent)list.get(insertPos)).getBounds().x))) {
			insertPos++;
		}
		list.add(insertPos, c);
	}

	protected void findButtons(List children, boolean recursive) {
		Rectangle bounds = getBounds();
		bounds.x = 0;
		bounds.y = 0;
        // Counts only buttons fully inside the panel's own area; a numVisible property read later
        // overrides this.
        numVisible = 0;
		for (int i = 0; i < children.size(); i++ ) {			
			if (Log.isDebugEnabled()) { Log.debug("loop: "+(i+1)); }
			SComponent child = (SComponent)children.get(i);
			// Nested containers are searched first, so their buttons are added before the
			// container itself.
			if (child instanceof SContainer && recursive) {
				findButtons(((SContainer)child).getChildren(), true);
			}
			if (!hasNavigation(child)) {
				continue;
			}
			if (Log.isDebugEnabled()) { Log.debug("Add child: "+child.getId()); }
			addSorted(buttons, child);
			// The panel rectangle was moved to 0,0, so it is compared in the panel's own
			// coordinates with child bounds.
			if (bounds.contains(child.getBounds())) {
                numVisible++;
			}
			child.addEventListener(this);
		}
	}
	
	private static boolean hasNavigation(SComponent child) {
		String nav;
		
		nav = child.getProperty("nexttop");
		// A navigation value counts only if it is non-null, non-empty and not the placeholder "-No
		// Navigation-".
		if (nav != null && nav.length() > 0 && !nav.equals("-No Navigation-")) {
			return true;
		}
		
		nav = child.getProperty("nextbottom");
		if (nav != null && nav.length() > 0 && !nav.equals("-No Navigation-")) {
			return true;
		}
		
		nav = child.getProperty("nextleft");
		if (nav != null && nav.length() > 0 && !nav.equals("-No Navigation-")) {
			return true;
		}
		
		nav = child.getProperty("nextright");
		if (nav != null && nav.length() > 0 && !nav.equals("-No Navigation-")) {
			return true;
		}
		return false;
	}
	
	public void handleEvent(GUIEvent event) {
		super.handleEvent(event);
		SComponent comp = (SComponent) event.getSource();
		// Only a SELECTED event moves the selection, and never while setPosition is running.
		if (event.getID() != GUIEvent.SELECTED || stopReentrance) return;
		
		// if an animation is running and keypresses are ignored during animation,
		// simply make sure that the focus is in the right place and return
		if (ignoreKeypressesDuringAnimation && animationRunning) {
			if (!focusAfterAnimation) {
				// Uses a child index, which matches the button index only when every child is a
				// button.
				SComponent c = (SComponent)getChildren().get(currentSelection);
				if (!getScreen().getFocus().equals(c)) {
					getScreen().setFocus(c);
				}
			}
			return;
		}
		
		// the nav handlers receive the focus when the user navigates past the
		// current element; move the selection accordingly
		
		if (comp==topNavHandler) {
			int newSel;

			// At the first button, moving up wraps to the last only for looping or wrapping lists;
			// otherwise the selection stays and focus is set back on it.
			if (currentSelection == 0) {
				if (loopingList || navigationWraps) {
					newSel = buttons.size()-1;
				}
				else {
					newSel = currentSelection;					
				}
			}
			else {
				newSel = currentSelection-1;
			}

			if (newSel != currentSelection) {
				// With focusAfterAnimation the focus waits for animFinished rather than moving
				// now.
				setPosition(newSel, !focusAfterAnimation, false);
			}
			else {
				setPosition(newSel, true, false);				
			}
		}
		else if (comp==bottomNavHandler) {
			int newSel;
			// At the last button, moving down wraps to the first only for looping or wrapping
			// lists.
			if (currentSelection == buttons.size()-1) {
				if (loopingList || navigationWraps) {
					newSel = 0;					
				}
				else {
					newSel = currentSelection;					
				}
			}
			else {
				newSel = currentSelection+1;				
			}

			if (newSel != currentSelection) {
				setPosition(newSel, !focusAfterAnimation, false);
			}
			else {
				setPosition(newSel, true, false);				
			}
		}
		else if (children.contains(comp) && buttons.contains(comp)) {
			// if an element gained focus by some other means...
			currentSelection = buttons.indexOf(comp);
			// ...set the position with fastforward
			setPosition(currentSelection, false);
		}
	}
	
	/**
	 * Calls the <code>setPosition</code> method with <code>fastforward = true</code>.
	 * @param selection the button index to select
	 * @param requestFocus true if the selected button should get the focus
	 */
	public void setPosition(int selection, boolean requestFocus){
		setPosition(selection, requestFocus, true);
	}
	
	private int pendingSelection = -1;
	
	protected boolean gotArranged;
	
	private int layoutSpacing;
	
	private int childrenWithNavigationSize;

	private boolean centerClampEnabled = true;
	
	private List childWrapIndices; // indices of the wrapping children (pageflip only)
	
	private List buttonWrapIndices;
	
	/**
	 * Changes the current selection and starts the scrolling (or the scroll animation) needed to show it.
	 * @see #arrangeChildren()
	 * @see #setIndicators()
	 * @param selection
	 * @param requestFocus
	 * @param fastforward
	 */
	public void setPosition(int selection, boolean requestFocus, boolean fastforward) {
		if (buttons.isEmpty()) return;

		if (loopingList && animationRunning && !ignoreKeypressesDuringAnimation) {
			// A looping list does not start a new scroll while one is running; only the latest
			// selection is kept and replayed when the animation ends.
			pendingSelection = selection;
			return;
		}
		
		// Focus changes made below fire events back into handleEvent; this flag makes it ignore
		// them until the method returns.
		stopReentrance = true;
		
		// Clamps the selection to 0..buttons.size()-1, so out-of-range values pick the first or
		// last button.
		int newSelection = Math.max(0, Math.min(selection, buttons.size()-1));
		
		SComponent comp = (SComponent)buttons.get(newSelection);
		previousSelection = currentSelection;
		currentSelection = newSelection;
		// Calls the parent setter directly because this class's setProperty would call setPosition
		// again for the selection property.
		super.setProperty(PROPERTY_CURRENT_SELECTION, ""+newSelection); // our own setProperty would call setPosition again
		if (previousSelection != currentSelection && animationName == null) {
			// Marked as running even when no pixel scroll follows; update clears it once scrollElapsed
			// reaches scrollTime. A scroll by a named animation is not followed by update.
			animationRunning = true;
		}
		
		// request focus for the newly selected element
		if (requestFocus) {
			getScreen().setFocus(comp, true);
		}

		int numButtons = buttons.size();
		if (animationName != null) {
			switch (scrollType) {
				case ST_ASNEEDED:
					if (newSelection < position) {
						position = newSelection;
					} else if (newSelection > position+numVisible-1) {
						position = Math.max(0, newSelection-(numVisible-1));
					}
					break;
				case ST_PAGEFLIP:
					if (numVisible > 0) {
						// Rounds down to the first index of the page: with numVisible 4, selection
						// 6 gives position 4.
						position = (newSelection/numVisible)*numVisible;
					}
					break;
				case ST_CENTERFOCUS:
					// Keeps the selection in the middle slot while staying within
					// 0..numButtons-div-1; with 7 buttons and numVisible 3, selection 6 gives
					// position 5.
					int div = numVisible/2;
					position = Math.min(numButtons-div-1, Math.max(0, newSelection-div));
					break;
			}
			setIndicators();
			final Screen scr = getScreen();
			if (scrollAnimGlobal && scr != null) {
				// The animation name carries the target position as a ":" suffix, so one named
				// state must exist per reachable position.
				scr.setCurrentAnimation(animationName + ":" + position, true);
			} else {
				setCurrentAnimation(animationName + ":" + position, true);
			}
		} else {
			Point buttonPos = comp.getRelativePosition(this); 
			
			int newPos = position;
			int relPos = 0;
			int orgPos = 0;
			int height = 0;
			int tmpSelection = newSelection;
			int originOffset = 0;
			if (scrollType == ST_PAGEFLIP) {
				if (numVisible > 0) {
					// In pageflip mode the target position comes from the first button of the
					// selected page, not the selected button itself.
					tmpSelection = (newSelection / numVisible)*numVisible;
				}
			}
			if (type == TYPE_VERTICAL) {
				relPos = buttonPos.y;
				orgPos = buttonOrigPositions[tmpSelection].y;
				height = comp.getBounds().height;		
				originOffset = buttonOrigPositions[0].y;
			}
			if (type == TYPE_HORIZONTAL) {
				relPos = buttonPos.x;
				orgPos = buttonOrigPositions[tmpSelection].x;
				height = comp.getBounds().width;
				originOffset = buttonOrigPositions[0].x;
			}
			
			// for looping list, we need to calc the offset/direction here
			if (loopingList) {
				posOffset = 0;			

				// figure out which direction to go
				if (previousSelection > currentSelection) {
					if (previousSelection - currentSelection >= buttons.size()/2) {
						scrollDirection = SCROLL_RIGHT;										
					}
					else {
						scrollDirection = SCROLL_LEFT;							
					}
				}
				else if (previousSelection < currentSelection) {
					if (currentSelection - previousSelection < buttons.size()/2) {
						scrollDirection = SCROLL_RIGHT;				
					}
					else {
						scrollDirection = SCROLL_LEFT;				
					}										
				}

				// calculate the offset to get us to the right place
				int offsetIndex = previousSelection;
				int destinationIndex = currentSelection;
				int offsetStep = 0;

				if (previousSelection != currentSelection) {
					if (scrollDirection == SCROLL_RIGHT) {
						offsetStep = 1;
					}
					else if (scrollDirection == SCROLL_LEFT) {
						offsetStep = -1;
					}

					// Adds up the sizes of each button passed, wrapping the index at both ends, to
					// get the pixel distance from the previous to the new selection.
					while (offsetIndex != destinationIndex) {
						offsetIndex += offsetStep;
						// wrap it
						offsetIndex = offsetIndex % buttons.size();
						// wrap it to the end if needed
						if (offsetIndex < 0) { 
							offsetIndex += buttons.size();
						}

						if (type == TYPE_VERTICAL) {
							posOffset += ((SComponent)buttons.get(offsetIndex)).getBounds().height;
						} 
						if (type == TYPE_HORIZONTAL) {
							posOffset += ((SComponent)buttons.get(offsetIndex)).getBounds().width;
						} 	
					}

					if (scrollDirection == SCROLL_LEFT) {
						newPos = targetPos - posOffset;											
					}
					else if (scrollDirection == SCROLL_RIGHT) {
						newPos = targetPos + posOffset;											
					}
				}				
			}					
						
			switch (scrollType) {
				case ST_PAGEFLIP:
					loopOffsetApplied = false;			
					if (!loopingList) {						
						if (relPos < 0) {
							newPos = orgPos - originOffset;
						}
						else if (relPos + height > mySize) {
							newPos = orgPos - originOffset;
						}								
					}
					else {  // looped list
						// A queued selection scrolling left is handled like an item above the
						// panel even if it is currently visible.
						if (relPos < 0 || (pendingSelection >= 0 && scrollDirection == SCROLL_LEFT)) {

							// restart the nearest child wrap group so that the selected element ends at the panel's end
							int offsetValue = 0;
							int sizeValue = 0;

							SComponent sc;

							// Copies repeat the original children, so the modulo gives the index
							// inside one original set; this throws ArithmeticException if there
							// are no original children with navigation.
							int tmpSelectionIndex = currentSelection % getOrigNumberOfChildrenWithNavigation(); // index within the original children
							if ((childWrapIndices == null ) ? false : childWrapIndices.contains(Integer.valueOf(tmpSelectionIndex))) {
								sc = (SComponent) children.get(currentSelection); // ...restart the current component at the proper place
							} else { 
								sc = (SComponent) children.get(nearestChildWrapIndex(currentSelection)); 
								// ...restart the start element of the current group 
							}

							if (type == TYPE_VERTICAL) {
								offsetValue = sc.getAbsolutePosition().y;
								sizeValue = sc.bounds.height;
							}
							if (type == TYPE_HORIZONTAL) {
								offsetValue = sc.getAbsolutePosition().x;
								sizeValue = sc.bounds.width;
							}

							// Distance needed to put the wrap element's far edge on the panel's
							// far edge.
							int pos = absPos + mySize - offsetValue - sizeValue;
							newPos = targetPos - pos;
							loopOffsetApplied = true;								
						}
						else if (relPos + height > mySize || (pendingSelection >= 0 && scrollDirection == SCROLL_RIGHT)) {
							// restart the nearest button wrap group at the panel's start
							int offsetValue = 0;

							SComponent sc;

							int tmpSelectionIndex = currentSelection % getOrigNumberOfChildrenWithNavigation(); // index within the original children
							if ((buttonWrapIndices == null ) ? false : buttonWrapIndices.contains(Integer.valueOf(tmpSelectionIndex))) {
								sc = (SComponent) getChildren().get(currentSelection); // ...restart the current component at the proper place						
							} else { 
								// ...restart the start element of the current group 
								sc = (SComponent) getChildren().get(nearestButtonWrapIndex(currentSelection)); 
							}

							if (type == TYPE_VERTICAL) {
								offsetValue = sc.getRelativePosition(this).y;
							}
							if (type == TYPE_HORIZONTAL) {
								offsetValue = sc.getRelativePosition(this).x;
							}

							newPos = targetPos + offsetValue; 
							loopOffsetApplied = true;								
						}
						else {
							newPos = position;
						}
					}

					break;		
				case ST_CENTERFOCUS:
					loopOffsetApplied = false;
					if (!loopingList) {
						if (centerPosition != 0) {
							newPos = orgPos - centerPosition;
						} else {
							// Without a centerPosition the button is centered: with mySize 600 and
							// a button 100 high at 400, newPos = 400 + (100-600)/2 = 150.
							newPos = orgPos + (height - mySize)/2;
						}					
						if (!centerFocusClamp) {
							// Keeps the scroll between the first button and the point where the
							// last button touches the panel's far edge.
							newPos = Math.max(0, Math.min(maxOffsetCenterClamp, newPos));
						}
					} else { // looped list centerFocus

						if (centerPosition != 0) {
							int elementY = 0;
							if (type == TYPE_VERTICAL) {
								elementY = ((SComponent)children.get(currentSelection)).bounds.y;
							} 
							if (type == TYPE_HORIZONTAL) {
								elementY = ((SComponent)children.get(currentSelection)).bounds.x;
							} 				
							if (scrollDirection == SCROLL_LEFT) {
								int offset = centerPosition - elementY;
								newPos = position - offset;
							}
							else if (scrollDirection == SCROLL_RIGHT) {
								int offset = elementY - centerPosition;
								newPos = position + offset;

							}

							// scrollDirection still equals its initial value TYPE_VERTICAL (0)
							// until a looping scroll sets SCROLL_LEFT or SCROLL_RIGHT.
							if (scrollDirection == TYPE_VERTICAL) { // no scroll direction yet
								newPos = orgPos - centerPosition;
							}
						}
						else {
							newPos = orgPos + (height - mySize)/2;
						}

						loopOffsetApplied = true;								

						if (centerFocusClamp) {
							if (newPos > 0) {
								newPos = Math.max(0, newPos);
								// Once scrolled past zero, later negative positions are no longer
								// clamped to 0.
								centerClampEnabled  = false;
							}
							else if (newPos < 0) {
								if (centerClampEnabled) { 
									newPos = 0;					
								}																			
							}

							loopOffsetApplied = true;								
						}								

					}									
					break;
				case ST_ASNEEDED:
					if (!loopingList) {
						if (relPos < 0) {
							newPos = orgPos;
						} else if (relPos + height > mySize) {
							// Scrolls just far enough to put the button's far edge on the panel's
							// far edge.
							newPos = orgPos + height - mySize;
						}
					} else{ // looped list
						// find component ABSOLUTE position

						SComponent c = (SComponent)buttons.get(currentSelection);
						Point absOffset = c.getAbsolutePosition();

						loopOffsetApplied = false;								

						if (type == TYPE_VERTICAL) {
							if (absOffset.y < absPos) {
								int offset = absPos - absOffset.y;
								newPos = position - offset;
								loopOffsetApplied = true;								
							}
							if ((absOffset.y + c.bounds.height) > (absPos + mySize)) {
								int offset = absOffset.y + c.bounds.height - (absPos + mySize); // calculate the offset
								newPos = position + offset; 
								loopOffsetApplied = true;								
							}							
						}
						if (type == TYPE_HORIZONTAL) {
							if (absOffset.x < absPos) {
								int offset = absPos - absOffset.x;
								newPos = position - offset;
								loopOffsetApplied = true;								
							}
							if ((absOffset.x + c.bounds.width) > (absPos + mySize)) {
								int offset = (absOffset.x + c.bounds.width) - (absPos + mySize);
								newPos = position + offset;		
								loopOffsetApplied = true;								
							}														
						}						

						if (!loopOffsetApplied) {
							newPos = position;
						}			
					}

					break;
			}
			if (newPos != position) {
				startingPos = position;
				targetPos = newPos;

				scrollElapsed = 0;
				animationRunning = true;			
			}
		}
		onSetPosition(previousSelection, currentSelection, scrollDirection);
		if (fastforward) {
			// Ten seconds exceeds any normal scrollTime, so this jumps straight to the target
			// position without animating.
			update(10000);			
		}
		stopReentrance = false;
		pendingSelection = -1;
	}

	public int getButtonIndex(SComponent comp) {
		return buttons.indexOf(comp);
	}
	
	public int getCurrentSelection() {
		return currentSelection;
	}
	
	public int getNumVisibleButtons() {
 		return numVisible;
	}

	public int getFirstVisibleButton() {
		Rectangle rect = getAbsoluteBounds();
		for (int i = 0; i < buttons.size(); i++) {
			if (rect.contains(((SComponent)buttons.get(i)).getAbsoluteBounds())) {
				return i;
			}
		}
		return -1;
	}

	public int getLastVisibleButton() {
		Rectangle rect = getAbsoluteBounds();
		for (int i = buttons.size() - 1; i >= 0; i--) {
			if (rect.contains(((SComponent)buttons.get(i)).getAbsoluteBounds())) {
				return i;
			}
		}
		return -1;
	}
	
	public SComponent getButtonForIndex(int index) {
		if (index < 0 || index > buttons.size() - 1) return null;
		return (SComponent)buttons.get(index);
	}
	
	/**
	 * Called from {@link #update(int)} if the current
	 * animation is finished
	 */
	protected void animFinished() {
		if (focusAfterAnimation) {			
			SComponent comp = (SComponent)buttons.get(currentSelection);	
			getScreen().setFocus(comp, true);			
		}
	}
	
	public void update(int deltaMillis) {
		super.update(deltaMillis);
		
		if (animationName == null) {
			if (scrollElapsed < scrollTime) {
				// Clamped so the last step lands exactly on targetPos; a fastforward update(10000)
				// finishes any scroll in one call.
				scrollElapsed = Math.min(scrollTime, scrollElapsed + deltaMillis);
				// Eases from startingPos to targetPos along the first quarter of a sine wave:
				// scrollElapsed/(2*scrollTime) runs 0..0.5, so sin runs 0..1. With startingPos 0,
				// targetPos 300 and scrollTime 200, after 100 ms position is 0 + sin(PI/4)*300 =
				// 212.
				position = startingPos + (int)(Math.sin(Math.PI * scrollElapsed / (scrollTime<<1)) * (targetPos - startingPos));
				List children = getChildren();
				int childrenSize = children.size();
				
				if (type == TYPE_VERTICAL) {
					for (int i = 0; i < childrenSize; i++) {
						SComponent comp = (SComponent) children.get(i);
						int newY = childOrigPositions[i].y - position;
						if (loopingList) { // if our list is looped - reset the elements

							if (loopOffsetApplied) {
								newY = wrapChildPosition(comp, childOrigPositions[i].y - position, comp.getSize().y, 1080); // wrap this child if it's off the bottom of the scrolled panel
							} else {
								newY = wrapChildPosition(comp, childOrigPositions[i].y, comp.getSize().y, 1080); // wrap this child if it's off the bottom of the scrolled panel
							}
						}					

						comp.setDefaultPropertyAndApply("y", "" + newY);
					}
				} 
				if (type == TYPE_HORIZONTAL) {
					for (int i = 0; i < childrenSize; i++) {
						SComponent comp = (SComponent) children.get(i);
						int newX = childOrigPositions[i].x - position;
						if (loopingList) {
							if (loopOffsetApplied) {
								newX = wrapChildPosition(comp, childOrigPositions[i].x - position, comp.getSize().x, 1920); 
							} else {
								newX = wrapChildPosition(comp, childOrigPositions[i].x, comp.getSize().x, 1920); 	
							}
						}										

						comp.setDefaultPropertyAndApply("x", "" + newX);
					}
				}	
	
				setIndicators();
			}
			// Runs after the position step, so a scroll that just reached scrollTime ends here in
			// the same update; a selection queued during a looping animation is replayed before
			// animFinished.
			if (scrollElapsed >= scrollTime && animationRunning) {
				animationRunning = false;
				if (loopingList) {
					if (pendingSelection >= 0) {
						setPosition(pendingSelection, !focusAfterAnimation, false);
					}
				}
				animFinished();
			}						
		
			
			if (gotArranged) {
				gotArranged = false;			
			}
		}		
	}

	/**
	 * Re-positions a child of a looping list by whole list lengths when it is outside the visible range.
	 * @param component the child
	 * @param pos the child's position
	 * @param size the child's size
	 * @param maxSize the screen size in the scroll direction
	 * @return the new position
	 */
	private int wrapChildPosition(SComponent component, int pos, int size, int maxSize) {
		// Recorded for update, which clears it at the end of each update.
		gotArranged = true;
		boolean bounceUp = false;

		Log.isDebugEnabled();

		int wrapNumber = 0;

		// Children past the screen end move back by whole list lengths (totalSize plus
		// layoutSpacing each); children wholly before the screen start move forward.
		if (pos + absPos > maxSize) {  // moves it to the top

			if (layoutSpacing < absPos) {
				wrapNumber = (pos + size + absPos)/totalSize;
			}

			int offset = (pos + size + absPos - (wrapNumber*layoutSpacing))/totalSize;

			Log.isDebugEnabled();
			pos = pos - (totalSize + layoutSpacing)*offset; 
			onChildReArrange(component, -offset);
			bounceUp = true;
		}
		else if (pos + size + absPos < 0) { // moves it to the bottom

			int maxWraps = Math.abs((pos + size + absPos)/totalSize);

			// The +1 makes sure the moved child lands inside the visible range rather than on its
			// edge.
			int offset = Math.abs((pos + size + absPos + (maxWraps*layoutSpacing))/totalSize) + 1;

			pos = pos + (totalSize + layoutSpacing)* offset; 
			onChildReArrange(component, offset);
			bounceUp = true;
		}

		if (!bounceUp) {
			onChildReArrange(component, 0);
		}
		return pos;	
	}	

	

	protected void calculateButtonOrigPositions() {
		if (buttonOrigPositions == null || buttonOrigPositions.length != buttons.size()) {
			buttonOrigPositions = new Point[buttons.size()];
		} 

		for (int i = 0; i < buttonOrigPositions.length; i++) {
			buttonOrigPositions[i] = ((SComponent)buttons.get(i)).getRelativePosition(this);
		}
	}
	
	protected void calculateChildrenOrigPositions() {
		List children = getChildren();
		if (childOrigPositions == null || childOrigPositions.length != children.size()) {
			childOrigPositions = new Point[children.size()];
		}
		for (int i = 0; i < childOrigPositions.length; i++) {
			// Uses each child's origin, which is where update measures every scroll offset from.
			childOrigPositions[i] = ((SComponent)children.get(i)).getOrigin();			
		}
	}
	
	/**
	 * Sets <code>centerPosition</code> to the last positive button origin before the middle of the panel.
	 */
	protected void calculateCenterPosition() {
		centerPosition = 0;
		// The last positive button origin below half the panel size becomes centerPosition; 0
		// means none.
		int half = mySize / 2;
		int pos = 0;

		for (int i = 0; i < buttonOrigPositions.length; i++) {
			if (type == TYPE_VERTICAL) {
				pos = buttonOrigPositions[i].y;
			}
			if (type == TYPE_HORIZONTAL) {
				pos = buttonOrigPositions[i].x;
			}
			if (pos > 0) { 
				if (pos >= half) return;
				centerPosition = pos;				
			}
		}
	}

	protected void calculateMaxOffsetForCenterClamp() {
		if (buttons.size() == 0) return;
		maxOffsetCenterClamp = 0;
		int pos = 0;
		int height = 0;
		if (type == TYPE_VERTICAL) {
			pos = buttonOrigPositions[buttons.size()-1].y;
			height = ((SComponent)buttons.get(buttons.size()-1)).bounds.height;
		}
		if (type == TYPE_HORIZONTAL) {
			pos = buttonOrigPositions[buttons.size()-1].x;
			height = ((SComponent)buttons.get(buttons.size()-1)).bounds.width;
		}		
		// Largest scroll that keeps the last button fully inside the panel: with last button at
		// 900, height 100 and mySize 600, the value is 400.
		maxOffsetCenterClamp = pos - (mySize - height);
	}

	/**
	 * For looping lists, adds deep copies of the children with navigation
	 * until the copies fill the screen size in the scroll direction.
	 */
	protected void adjustNumberOfChildren() {
		if (!loopingList || AssetManager.getDefault().isDesignTime()) {
			Log.isDebugEnabled();
			return;
		}
		if (getChildren().size() == 0) {
			Log.isDebugEnabled();
			return;
		}
		
		// need to know
		//		1. how many objects in the scroller (not children)
		//		2. the height of the virtual list
		//		3. the height of the individual object

		List oldChildren = getChildrenWithNavigation();
		int overwriteSize = 0;
		int offset = 0;
		int h = 0;
		SComponent lastChild = (SComponent) getChildren().get(getChildren().size()-1); 
		
		Point lastChildPos = lastChild.getRelativePosition(this);
		
		Rectangle newBounds = lastChild.getBounds();

		if (type == TYPE_VERTICAL) {
			overwriteSize = 1080;
			h = lastChildPos.y +newBounds.height;
			offset = getAbsolutePosition().y;
		}
		if (type == TYPE_HORIZONTAL) {
			overwriteSize = 1920;
			h = lastChildPos.x + newBounds.width;
			offset = getAbsolutePosition().x;
		}
		childrenWithNavigationSize = oldChildren.size();

		// test if adding more children to the scrolled panel is necessary
		int numCopies = 0;
		int totalHeight = h; // origin of next appended object is the end of the last element...

		// Counts how many extra copies of the list are needed to reach the screen size from the
		// panel's start. With h 400 and offset 100, copies are added until 400*(n+1) - 100 >=
		// 1080, so n = 2.
		while ((totalHeight - offset) < overwriteSize) {
			numCopies++;
			totalHeight = h*(numCopies+1);
		}

		// the origin of the first element gives the gap between the copies
		SComponent c1 = (SComponent) getChildrenWithNavigation().get(0);
		int newPos = 0;
		int gap = 0;
		
		
		for (int i = 0; i < numCopies; i++) {
			SComponent newChild = null; 										
			
			if (type == TYPE_VERTICAL) {									
				// Each copy set begins where the previous one ended, keeping the first child's
				// offset as the gap; copy set i is shifted by gap*(i+1).
				gap = h - c1.bounds.y + layoutSpacing;
			}
			if (type == TYPE_HORIZONTAL) { 
				gap = h - c1.bounds.x + layoutSpacing;
			}						

			for (int j = 0; j < childrenWithNavigationSize; j++) {
				newChild = null;
				try {
					// A child that fails to copy is logged and skipped.
					newChild = ((SComponent)oldChildren.get(j)).deepCopy();
				} catch (Exception msg) {
					if (Log.isErrorEnabled()) { Log.error("Could not create deep copy of " + oldChildren.get(j), msg); }
				}
				if (newChild != null) {
					
					if (type == TYPE_VERTICAL) {										
						newPos = newChild.bounds.y + gap*(i+1);
						newChild.setDefaultPropertyAndApply("y", ""+newPos);

					}
					if (type == TYPE_HORIZONTAL) { 
						newPos = newChild.bounds.x + gap*(i+1);			
						newChild.setDefaultPropertyAndApply("x", ""+newPos);
					}																						

					// Only the original child may hold the initial focus.
					newChild.setDefaultPropertyAndApply("focus", "false"); // only the original child may hold the initial focus
					// Ids get "copy" plus the set number so copies stay distinct from the
					// originals.
					newChild.setId(newChild.getId() + "copy" + (i+1));

					addChild(newChild);
					if (Log.isDebugEnabled()) { Log.debug("SP: adding new component: " + newChild.getId() + " pos: " + newChild.bounds.y); }
				}
			}					
		}

		setNumberOfExtraChildSets(numCopies);					

		if (numCopies > 0) {
			adjustChildrenNavigation();
		}
	}
	
	public void adjustChildrenNavigation() {
		List oldChildren = getChildrenWithNavigation();
		// update the next* navigation attributes of the children...
		if (type == TYPE_VERTICAL) {		
			for (int i = 0; i < oldChildren.size()-1; i++) {	
				SComponent child1 = (SComponent) oldChildren.get(i);
				SComponent child2 = (SComponent) oldChildren.get(i+1);
				child1.setDefaultPropertyAndApply("nextbottom", child2.getFQId());
				child2.setDefaultPropertyAndApply("nexttop", child1.getFQId());
			}
			SComponent first = (SComponent) oldChildren.get(0);										
			SComponent last = (SComponent) oldChildren.get(oldChildren.size()-1);	
			
			// Links the ends so the first and last children point to each other.
			if (loopingList) {
				first.setDefaultPropertyAndApply("nexttop", last.getFQId());
				last.setDefaultPropertyAndApply("nextbottom", first.getFQId());		
				
			}
			else { // unloop the list
				first.setDefaultPropertyAndApply("nexttop", null);
				last.setDefaultPropertyAndApply("nextbottom", null);
				
			}
			
			// children without sideways navigation take over the panel's navigation
			for (int i = 0;i<oldChildren.size();i++) {
				SComponent sc = (SComponent)oldChildren.get(i);
				String nextLeft = sc.getDefaultProperty("nextleft");				
				if (!StringUtil.isValidNavigationValue(nextLeft)) {					
					SComponent left = getChild(getDefaultProperty("nextleft"));
					String shouldBe = sc.getRelativeIDTo(left);
					
					sc.setDefaultPropertyAndApply("nextleft", shouldBe);
				}
				String nextRight = sc.getDefaultProperty("nextright");			
				if (!StringUtil.isValidNavigationValue(nextRight)) {
					SComponent right = getChild(getDefaultProperty("nextright"));

					sc.setDefaultPropertyAndApply("nextright", sc.getRelativeIDTo(right));
				}
			}	
		
		}						

		if (type == TYPE_HORIZONTAL) {		
			for (int i = 0; i < oldChildren.size()-1; i++) {	
				SComponent child1 = (SComponent) oldChildren.get(i);
				SComponent child2 = (SComponent) oldChildren.get(i+1);
				child1.setDefaultPropertyAndApply("nextright", child2.getFQId());
				child2.setDefaultPropertyAndApply("nextleft", child1.getFQId());
			}
			
			SComponent first = (SComponent) oldChildren.get(0);										
			SComponent last = (SComponent) oldChildren.get(oldChildren.size()-1);	
			
			if (loopingList) {
				first.setDefaultPropertyAndApply("nextleft", last.getFQId());
				last.setDefaultPropertyAndApply("nextright", first.getFQId());	
			}
			else { // unloop the list
				first.setDefaultPropertyAndApply("nextleft", null);
				last.setDefaultPropertyAndApply("nextright", null);
			}

			for (int i = 0;i < oldChildren.size(); i++) {
				SComponent sc = (SComponent)oldChildren.get(i);

				String nextTop = sc.getDefaultProperty("nexttop");
				if (!StringUtil.isValidNavigationValue(nextTop)) {
					SComponent top = getChild(getDefaultProperty("nexttop"));
					sc.setDefaultPropertyAndApply("nexttop", sc.getRelativeIDTo(top));
				}
				String nextBottom = sc.getDefaultProperty("nextbottom");
				if (!StringUtil.isValidNavigationValue(nextBottom)) {			
					SComponent bottom = getChild(getDefaultProperty("nextbottom"));

					sc.setDefaultPropertyAndApply("nextbottom", sc.getRelativeIDTo(bottom));
				}					
			}
		}		
		
	}

	/**
	 * Called after <code>setPosition</code> was called
	 * @param prev		previous selection
	 * @param current	new selection
	 * @param direction	the scroll direction of a looping list
	 */
	protected void onSetPosition(int prev, int current, int direction) {
	}
	
	/**
	 * Called after the buttons were collected
	 */							
	protected void onButtonFound() {
	}
	
	/** 
	 * Called when a child of a looping list was arranged
	 * @param child
	 * @param direction number of list lengths the child was moved by (0 if it was not moved)
	 */
	protected void onChildReArrange(SComponent child, int direction) {
	}
			
	/**
	 * Add the NavigationHandlers to this container. If we're a button order list,
	 * navigation is still handled normally
	 */
	protected void addNavigationHandlers() {
		if (type == TYPE_BUTTON_ORDER) return;
		
		topNavHandler = new SComponent();
		topNavHandler.setId(getId()+"_topNav");
		addChild(topNavHandler);
		topNavHandler.addEventListener(this);
		
		bottomNavHandler = new SComponent();
		bottomNavHandler.setId(getId()+"_bottomNav");
		addChild(bottomNavHandler);
		bottomNavHandler.addEventListener(this);
		
		// Each handler points back at itself or the other handler; handleEvent turns their focus
		// events into selection changes.
		topNavHandler.setDefaultPropertyAndApply("nexttop", topNavHandler.getFQId());
		topNavHandler.setDefaultPropertyAndApply("nextbottom", bottomNavHandler.getFQId());
		bottomNavHandler.setDefaultPropertyAndApply("nexttop", topNavHandler.getFQId());
		bottomNavHandler.setDefaultPropertyAndApply("nextbottom", bottomNavHandler.getFQId());
	}
	
	protected void changeChildNavigationToNavigationHandler() {
		if (type == TYPE_BUTTON_ORDER) return; 
		
		if (buttons != null && buttons.size() >= 2) {
			SComponent first = (SComponent)buttons.get(0);
			SComponent last = (SComponent)buttons.get(buttons.size()-1);
			if (type == TYPE_VERTICAL) {
				String firstTop = first.getDefaultProperty("nexttop");
				String lastBottom = last.getDefaultProperty("nextbottom");
				
				if (StringUtil.isValidNavigationValue(firstTop) && StringUtil.isValidNavigationValue(lastBottom)) {
					// the navigation wraps if both targets are children of this panel
					if (isChildTarget(firstTop) && isChildTarget(lastBottom)) {
						navigationWraps = true;
					}		
				}			
			}
			if (type == TYPE_HORIZONTAL) {
				String firstLeft = first.getDefaultProperty("nextleft");
				String lastRight = last.getDefaultProperty("nextright");

				if (StringUtil.isValidNavigationValue(firstLeft) && StringUtil.isValidNavigationValue(lastRight)) {
					// the navigation wraps if both targets are children of this panel
					if (isChildTarget(firstLeft) && isChildTarget(lastRight)) {
						navigationWraps = true;
					}				
				}
			}
		}				
		
		// navigation that is missing or points to a child of this panel goes to the nav handlers
		if (type == TYPE_VERTICAL) {						
			for (int i = 0; i < buttons.size(); i++) {
				SComponent c = (SComponent)buttons.get(i);
				String nextTop = c.getDefaultProperty("nexttop");
				String nextBottom = c.getDefaultProperty("nextbottom");

				// Navigation that is missing or points to a child of this panel goes to the nav
				// handlers.
				if (!StringUtil.isValidNavigationValue(nextTop) || isChildTarget(nextTop)) {
					c.setDefaultPropertyAndApply("nexttop", topNavHandler.getFQId()); 										
				}

				if (!StringUtil.isValidNavigationValue(nextBottom) || isChildTarget(nextBottom)) {
					c.setDefaultPropertyAndApply("nextbottom", bottomNavHandler.getFQId()); 
				}
			}
			
		}		

		if (type == TYPE_HORIZONTAL) {						
			for (int i = 0; i < buttons.size(); i++) {
				SComponent c = (SComponent)buttons.get(i);
				
				String nextLeft = c.getDefaultProperty("nextleft");
				String nextRight = c.getDefaultProperty("nextright");
				
				if (!StringUtil.isValidNavigationValue(nextLeft) || isChildTarget(nextLeft)) {
					c.setDefaultPropertyAndApply("nextleft", topNavHandler.getFQId()); 
				}

				if (!StringUtil.isValidNavigationValue(nextRight) || isChildTarget(nextRight)) {
					c.setDefaultPropertyAndApply("nextright", bottomNavHandler.getFQId()); 
				}
				
			}						
		}
	}
	
	// getChildren() does not show navigation handlers
	public List getChildren() {
		// The nav handlers are left out, so child indices line up with childOrigPositions.
		List l = super.getChildren();
		ArrayList tmp = new ArrayList();
		for (int i = 0; i < l.size(); i++) {
			Object o = l.get(i);
			if (o == topNavHandler || o == bottomNavHandler)  {
				continue;
			}
			
			tmp.add(o);
		}
		return tmp;
	}
	
	/** Returns the 'initialized flag' */
	public boolean isInitialized() {
		return this.panelInitialized;
	}

	/**
	 * Returns the children that have navigation, sorted
	 */
	public List getChildrenWithNavigation() {
		List children = getChildren();
		ArrayList l = new ArrayList();
		for (int i = 0; i < children.size(); i++) {			
			SComponent child = (SComponent)children.get(i);
			if (!hasNavigation(child)) {
				continue;
			}
			addSorted(l, child);
		}
		return l;
	}

	/** Returns the number of extra child sets in the scrolled panel (can be 0 if there was no extra component added)
	 */
	public int getNumberOfExtraChildSets() {		
		return numberOfExtraChildSets;
	}

	/** Set the number of extra child sets in the scrolled panel  */
	public void setNumberOfExtraChildSets(int num) {		
		numberOfExtraChildSets = num;
	}						

	/**
	 * set the original number of the children w/ navigation
	 */
	public void setOrigNumberOfChildrenWithNavigation(int num) {
		origNumberOfChildrenWithNavigation = num;
	}
	
	public int getOrigNumberOfChildrenWithNavigation() {
		return origNumberOfChildrenWithNavigation;
	}

	private int nearestChildWrapIndex(int originalIndex) {
		int foundIndex = 0;
		int controlIndex = 0;
		// Returns the last wrap index not beyond originalIndex, or the first one above it if there
		// is none; returns 0 for an empty list.
		while ((controlIndex < childWrapIndices.size()) && (foundIndex = ((Integer)childWrapIndices.get(controlIndex)).intValue()) <= originalIndex) { 
			controlIndex++;
		}
        return(foundIndex);
	}

	// true if the last part of the navigation target is the id of a child of this panel
	private  boolean isChildTarget(String target) {
		// Keeps only the part after the last '.', so fully qualified ids are matched by their last
		// part.
		int index = target.lastIndexOf('.');
		if (index != -1) {
			target = target.substring(index+1, target.length());
		}
		
		SComponent child = getChild(target);
		if (null == child) {
			return(false);
		}
		return(true);							
	}

	// computes the indices of the buttons that start a new page
	private void calculateButtonWrapIndices() {
		int h = 0;
		int position = 0;

		buttonWrapIndices = new ArrayList();
		List childrenToWrap = new ArrayList();

		for (int i=0;i<getOrigNumberOfChildrenWithNavigation();i++) {
			childrenToWrap.add(getChildrenWithNavigation().get(i));
		}
		if (childrenToWrap.size()==0) {
			return;
		}
		// The first button always starts the first page.
		buttonWrapIndices.add(Integer.valueOf(0));
		SComponent c;

		int lastPage = mySize;

		for (int i = 0;i<childrenToWrap.size();i++) {
			c = (SComponent)childrenToWrap.get(i);
			if (type == TYPE_VERTICAL) {
				Log.debug("type vertical calc for button-index: " + i);
				h = c.getBounds().height;
				position = buttonOrigPositions[i].y;
			}
			if (type == TYPE_HORIZONTAL) {
				h = c.getBounds().width;
				position = buttonOrigPositions[i].x;
			}
			// A button that crosses the current page end starts a new page, and that page ends one
			// panel size after it.
			if (position + h > lastPage) {
				buttonWrapIndices.add(Integer.valueOf(i));
				lastPage = position + mySize;
			}
		}

    }

	private int nearestButtonWrapIndex(int originalIndex) {
		int foundIndex = 0;
		int controlIndex = buttonWrapIndices.size()-1;
		// Scans from the end for the first wrap index below originalIndex; returns 0 if every
		// index is at or above it.
		while ((controlIndex >= 0) && (foundIndex = ((Integer)buttonWrapIndices.get(controlIndex)).intValue()) >= originalIndex) { 
			controlIndex--;
		}
        return(foundIndex);
	}
	
}
