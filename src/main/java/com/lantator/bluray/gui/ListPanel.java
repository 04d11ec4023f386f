/*
 * Shows a list of text entries on a small, fixed pool of button widgets stacked inside a clipping
 * container. It scrolls either a page at a time or keeps the focus near the middle. initialize
 * reads the panel's properties and, through createButtons, builds enough buttons to fill the panel
 * plus two spares; entries are kept as {label, item} pairs. Changes to entries or selection only
 * raise flags through markDirty; the next update call turns them into a scroll offset and focus
 * row, relabels or rotates the buttons, moves the container and sets focus. The panel listens to
 * its own buttons, so up and down key presses move the selection by one.
 */
package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Log;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

public class ListPanel extends Panel implements GUIEventListener
{
  /**
   * Keys into the panel's property list; initialize reads the scroll type, button widget,
   * indicators, save-focus flag, button spacing and entry list.
   */
  public static String PROPERTY_SCROLL_ANIMATION = "scrollAnimation";
  public static String   PROPERTY_INDICATOR_UP = "indicatorUp";
  public static String   PROPERTY_INDICATOR_DOWN = "indicatorDown";
  public static String   PROPERTY_SCROLLTYPE = "scrollType";
  public static String   PROPERTY_NUM_VISIBLE = "numVisible";
  public static String   PROPERTY_DIRECTION = "direction";
  public static String   PROPERTY_CURRENT_SELECTION = "selectedIndex";
  public static String   PROPERTY_BTN_WIDGET_NAME = "buttonWidgetName";
  public static String   PROPERTY_SAVE_FOCUS = "saveFocusPos";
  public static String   PROPERTY_ENTRY_LIST = "entryList";
  public static String   PROPERTY_BTN_OFFSET = "buttonSpace";

  /**
   * initialize only ever chooses ST_PAGEFLIP or ST_CENTERFOCUS, and update treats every value
   * other than ST_PAGEFLIP as center focus.
   */
  public static final int ST_PAGEFLIP = 0;
  public static final int ST_CENTERFOCUS = 1;
  public static final int ST_ASNEEDED = 2;
  public static final int SHIFT_UP = 0;
  public static final int SHIFT_DOWN = 1;
  /**
   * Only an exact "pageflip" selects page flipping; any other value, or none, gives center focus.
   */
  public static final String SCROLLTYPE_PAGEFLIP = "pageflip";
  public static final String SCROLLTYPE_CENTERFOCUS = "centerfocus";

  // Properties read by the panel from its property list
  private String buttonWidgetName;


  /**
   * Looked up by name in the root container; setVisible(false) hides them with the panel, but
   * showing the panel leaves them as they are.
   */
  private SComponent indicatorUp;
  private SComponent indicatorDown;
  /**
   * Created once and holds every button; in center-focus mode update moves it vertically to
   * scroll.
   */
  private SContainer buttonContainer;


  /**
   * Set by markDirty and cleared by update, which does the actual work.
   */
  private boolean needsUpdate = false;
  private boolean entriesChanged = false;
  private boolean saveFocusPos = false;
  private boolean focusRequested = false;

  /**
   * Two less than the button count, because one spare sits above and one below the visible rows.
   */
  private int numVisible;
  private int selectedIndex = 0;
  /**
   * An offset no real page can have, so the first page-flip update always relabels.
   */
  private int lastTopIndex = -1; // init with invalid value
  /**
   * Index of the entry shown in the top visible row.
   */
  private int scrollOffset;
  /**
   * Y of the lowest button, where shiftButtons parks a button rotated to the bottom.
   */
  private int bottomY;
  /**
   * Visible row the focus stays on while the list scrolls under it.
   */
  private int centerIndex;
  private int scrollType;
  private int buttonSpace;
  /**
   * Container y when the last entry is selected; at most zero, since createButtons makes the
   * visible rows at least as tall as the panel.
   */
  private int scrollRange;
  /**
   * Vertical distance between buttons: the widget height plus buttonSpace.
   */
  private int buttonStep;

  /** Item attached to the selected entry. */
  protected Object selectionItem = null;


  protected AssetManager am;
  /**
   * Each element is an Object[2] of {label String, attached item}.
   */
  protected List entryList = new ArrayList();
  /**
   * Ordered top to bottom; index 0 is the spare above the visible area, so visible row k is
   * buttons.get(k + 1).
   */
  protected List buttons = new ArrayList();
  /**
   * Zero-based visible row that holds the selected entry.
   */
  private int focusIndex = 0;

  // //////////////////////////////////////////////////////////////////////
  //                SComponent methods
  // //////////////////////////////////////////////////////////////////////

  public void initialize(AssetManager am)
  {
    super.initialize(am);
    // Kept because createButtons fetches widget instances from it.
    this.am = am;

    // the followig part is only executed at runtime
    if (am.isDesignTime())
    {
      // At design time no buttons are made, so setSelection does nothing there.
      return;
    }

    Rectangle bounds = getBounds();
    SContainer rootContainer = getRootContainer();

    if (SCROLLTYPE_PAGEFLIP.equals(getProperty(PROPERTY_SCROLLTYPE)))
    {
      scrollType = ST_PAGEFLIP;
    }
    else
    {
      // SCROLLTYPE_CENTRFOCUS by default
      scrollType = ST_CENTERFOCUS;
    }

    getProperty(PROPERTY_SCROLL_ANIMATION);
    buttonWidgetName = getProperty(PROPERTY_BTN_WIDGET_NAME);
    if (buttonWidgetName == null)
    {
      if (Log.isErrorEnabled())
      {
        Log.error("no button-widget specified. Can't initialize listPanel " + getId());
      }
      // Leaves buttons empty, so later setSelection calls return at once.
      return;
    }

    // Only the literal "true" enables it.
    saveFocusPos = "true".equals(getProperty(PROPERTY_SAVE_FOCUS));
    buttonSpace = getIntProperty(PROPERTY_BTN_OFFSET, 0);
    
    // indicator images - can be any Object with width and heights
    setProperty("clip", "true");  // only draw the children in the listpanels area
    String indicatorName = getProperty(PROPERTY_INDICATOR_UP);
    indicatorUp = rootContainer.getChild(indicatorName);
    indicatorName = getProperty(PROPERTY_INDICATOR_DOWN);
    indicatorDown = rootContainer.getChild(indicatorName);

    // Created only on the first initialize; createButtons then clears any earlier buttons out of
    // it.
    if (buttonContainer == null)
    {
      // Init internal container, clip children 
      buttonContainer = new SContainer();
      buttonContainer.setId( getId() + "_btnContainer");
      buttonContainer.setDefaultPropertyAndApply("x", "0");
      buttonContainer.setDefaultPropertyAndApply("y", "0");
      buttonContainer.setDefaultPropertyAndApply("width", bounds.width + "");
      buttonContainer.setDefaultPropertyAndApply("height", bounds.height + "");
      buttonContainer.setProperty("clip", "true");
      this.addChild(buttonContainer);
    }

    // Must follow the container's creation, since each new button is added to it.
    createButtons();

    // initialize with entries read from property list
    String entryString = getProperty(PROPERTY_ENTRY_LIST);
    // Entries are ';'-terminated: "A;B;" adds "A" and "B" with no item, and text after the last
    // ';' is not added.
    if (entryString != null)
    {
      try
      {
        do
        {
          addEntry(entryString.substring(0, entryString.indexOf(';')), null);
        }
        while ((entryString = entryString.substring(entryString.indexOf(';') + 1)) != "");
      }
      catch (Exception e)
      {
      }
    }
  }

  public void setProperty(String name, String value)
  {
    super.setProperty(name, value);
  }
  
  public void setState(int state, SComponent relatedComponent, boolean userGenerated)
  {
    super.setState(state, relatedComponent, userGenerated);

    switch (state)
    {
      // On SELECTED the selection is reset to 0, or kept when saveFocusPos is set, and a full
      // refresh is forced.
      case SELECTED:
        // forceUpdate is also passed to markDirty as entriesChanged, so update relabels every
        // button rather than shifting them, and focus is always requested.
        setSelection(((saveFocusPos) ? getSelection() : 0), true);
        
        break;
        
      default:
        break;
    }
  }

  /**
   * Replaces entries with label-only pairs; unlike the Object[][] form it does not call markDirty,
   * so captions change only after a later dirty mark.
   */
  public void setEntries(String[] entries)
  {
    entryList.clear();
    for (int i = 0; i < entries.length; i++)
    {
      entryList.add(new Object[] {entries[i], null});
    }
  }

  /**
   * focusRequested and entriesChanged only go from false to true here; a pending request survives
   * later calls until update clears it.
   */
  private void markDirty(boolean entriesChanged, boolean initSelection)
  {
    // only init focus change if set to true
    if (!focusRequested)
    {
      this.focusRequested = initSelection;
    }
    this.entriesChanged = this.entriesChanged || entriesChanged;
    // Nothing is redrawn here; update picks the flags up on its next call.
    needsUpdate = true;
  }

  /**
   * Copies the first two elements of each row, so every row needs at least two; the selected index
   * is not adjusted to the new size.
   */
  public void setEntries(Object[][] entries)
  {
    entryList.clear();
    for (int i = 0; i < entries.length; i++)
    {
      entryList.add(new Object[] {entries[i][0], entries[i][1]});
    }
    markDirty(true, false);
  }

  public void addEntry(String entry)
  {
    addEntry(entry, null);
  }

  /**
   * Appends without touching the selection; the new label appears on the next update.
   */
  public void addEntry(String entry, Object target)
  {
    entryList.add(new Object[] {entry, target});
    markDirty(true, false);
  }

  public void handleEvent(GUIEvent e)
  {
    super.handleEvent(e);
    if (e.getID() == GUIEvent.KEY_PRESSED)
    {
      // Argument 0 carries the key code as a decimal string; keys other than up and down are
      // ignored here.
      switch (Integer.parseInt(e.getArg(0)))
      {
        case KeyEvent.VK_UP:
          // setSelection clamps, so pressing up at entry 0 stays at 0 and, with the index
          // unchanged, marks nothing.
          setSelection(selectedIndex - 1, false);
          break;
        case KeyEvent.VK_DOWN:
          setSelection(selectedIndex + 1, false);
          break;
      }
    }
  }

  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
    if (!visible)
    {
      if (indicatorUp != null) indicatorUp.setVisible(visible);
      if (indicatorDown != null) indicatorDown.setVisible(visible);
    }
  }


  public void setSelection(int index, boolean forceUpdate)
  {
    // With no buttons yet, as before initialize or at design time, the call is ignored.
    if (buttons.size() == 0) return;
    
    // Clamps into the list: with 5 entries, 7 becomes 4 and -1 becomes 0, and an empty list gives
    // 0.
    index = Math.max(0, Math.min(index, entryList.size() - 1));
    if (forceUpdate || index != selectedIndex)
    {
      selectedIndex = index;
      // The item is null when the list is empty.
      Object[] entry = (entryList.size() == 0) ? null : (Object[]) entryList.get(selectedIndex);
      setSelectionItem((entry == null) ? null : entry[1]);
      markDirty(forceUpdate, true);
      }
  }

  public void finishSelection()
  {
    
      }

  public int getSelection()
  {
    return selectedIndex;
  }

  public Object getSelectionItem()
  {
    return selectionItem;
  }
  public void setSelectionItem(Object item)
  {
    selectionItem = item;
  }


  public void update(int currentTime)
  {
    if (needsUpdate)
    {
      needsUpdate = false;

      if (scrollType == ST_PAGEFLIP)
      {
        // ////////////////////////////
        // simplest scroll-type
        scrollOffset = (selectedIndex / numVisible) * numVisible;
        focusIndex = (selectedIndex - scrollOffset);

        // Relabels only when the page or the entries changed.
        if (scrollOffset != lastTopIndex || entriesChanged)
        {
          refreshCaptions();
        }
      }
      else
      {
        // ////////////////////////////////
        // center-focus scrollType
        boolean scrollNeeded = entryList.size() > numVisible;

        // Example with 7 buttons (numVisible 5, centerIndex 2) and 10 entries: selectedIndex 1
        // gives row 1 at offset 0, and 5 gives row 2 at offset 3. Index 8 is among the last three,
        // so the offset stops at 5 and the focus moves down to row 3.
        if ((selectedIndex > centerIndex) && scrollNeeded)
        {
          // last (n) entries
          if (selectedIndex >= (entryList.size() - (numVisible - centerIndex)))
          {
            // first item should be moved down
            focusIndex = selectedIndex - (entryList.size() - (numVisible - centerIndex)) + centerIndex;
            scrollOffset = entryList.size() - numVisible;
          }
          else
          {
            focusIndex = centerIndex;
            scrollOffset = selectedIndex - centerIndex;
          }
        }
        else
        {
          focusIndex = selectedIndex;
          scrollOffset = 0;
        }

        // don't animate if all items should be repainted
        if (entriesChanged)
        {
          refreshCaptions();
        }
        else if (scrollOffset < lastTopIndex)
        {
          // With unchanged entries the buttons rotate one row per call, which matches the
          // one-entry offset change of a single key press.
          shiftButtons(SHIFT_UP);
        }
        else if (scrollOffset > lastTopIndex)
        {
          shiftButtons(SHIFT_DOWN);
        }

        // move the button container if scrolling is needed
        if (scrollNeeded)
        {
          // Moves the container linearly from 0 to scrollRange across the list; with scrollRange
          // -20 and 10 entries, selectedIndex 4 gives (int)(-8.9) = -8.
          int yTarget = (int) (scrollRange * (selectedIndex / (double) (entryList.size() - 1)));
          buttonContainer.setPosition(buttonContainer.getBounds().x, yTarget);
        }
      }
    
      // Kept for the next call's comparison.
      lastTopIndex = scrollOffset;

      if (focusRequested)
      {
        // The +1 skips the spare button above the visible rows.
        getScreen().setFocus((Button) buttons.get(focusIndex + 1));
      }
      entriesChanged = false;
      focusRequested = false;
    }
    // Runs on every call, whether or not anything was dirty.
    super.update(currentTime);
  }

  public int getFocusIndex()
  {
    return focusIndex;
  }

  public Button getSelectedButton()
  {
    if (Log.isDebugEnabled())
    {
      Log.debug("try to get Button " + (focusIndex + 1));
    }
    // Null when focusIndex + 1 falls outside the button list.
    return ((focusIndex + 1) < 0 || (focusIndex + 1) >= buttons.size()) ? null : (Button) buttons.get(focusIndex + 1);
  }

  private void refreshCaptions()
  {
    int buttonIndex;
    for (int i = 0; i < buttons.size(); i++)
    {
      // Button i shows entry i + scrollOffset - 1, so the top spare gets the entry above the view;
      // out-of-range indexes get "" through getEntryLabel.
      buttonIndex = i + scrollOffset - 1;
      ((SComponent) buttons.get(i)).setDefaultPropertyAndApply("caption", getEntryLabel(buttonIndex)); 
    }
  }

  private void shiftButtons(int direction)
  {
    // Up: the bottom button is taken out and parked at -height above the top, and every other
    // button moves down one step. The moved button then takes the entry just above the view and
    // index 0.
    if (direction == SHIFT_UP)
    {
      SComponent buttonToMove = (SComponent) buttons.remove(buttons.size() - 1);
      Rectangle bounds = buttonToMove.getBounds();
      buttonToMove.setDefaultPropertyAndApply("y", -bounds.height + "");
      
      for (int i = 0; i < buttons.size(); i++)
      {
        SComponent button = (SComponent) buttons.get(i);
        bounds = button.getBounds();
        button.setDefaultPropertyAndApply("y", bounds.y + buttonStep + "");
      }
      buttonToMove.setDefaultPropertyAndApply("caption", getEntryLabel(scrollOffset - 1));
      buttons.add(0, buttonToMove);
    }
    else if (direction == SHIFT_DOWN)
    {
      // Down: the top button goes to bottomY and the rest move up one step; with n buttons it
      // takes entry scrollOffset + n - 2, the one just below the last visible row.
      SComponent buttonToMove = (SComponent) buttons.remove(0);
      Rectangle bounds = buttonToMove.getBounds();
      buttonToMove.setDefaultPropertyAndApply("y", bottomY + "");
      for (int i = 0; i < buttons.size(); i++)
      {
        SComponent button = (SComponent) buttons.get(i);
        bounds = button.getBounds();
        button.setDefaultPropertyAndApply("y", bounds.y - buttonStep + "");
      }
      buttonToMove.setDefaultPropertyAndApply("caption", getEntryLabel(scrollOffset + buttons.size() - 1));
      buttons.add(buttonToMove);
    }
  }

  private String getEntryLabel(int i)
  {
    // Empty string for any index outside the list.
    return ((i >= 0 && i < entryList.size()) ? (String) ((Object[]) entryList.get(i))[0]: "");
  }

  private void createButtons()
  {
    Rectangle bounds;

    // removeChildren
    if (buttons.size() > 0)
    {
      // Old buttons are removed so a repeated initialize does not stack them.
      for (int i = 0; i < buttons.size(); i++)
      {
        buttonContainer.removeChild((Button) buttons.get(i));
      }
      buttons.clear();
    }

    int i = 0;

    // Init Buttons
    bounds = getBounds();
    // Only the panel's width and height are used from here on.
    bounds.setLocation(0, 0);
    bottomY = 0;

    // Makes buttons until they cover the panel height plus two steps; a panel height of 180 with a
    // step of 40 stops after 7 buttons at bottomY 280.
    do
    {
      Button b = (Button) am.getWidgetInstance(buttonWidgetName);
      Rectangle btnBounds = b.getBounds();
      // Taken from each new instance, so the last one made sets the step.
      buttonStep = b.getBounds().height + buttonSpace;
      b.setId(getId() + "_btn" + i);
      b.setDefaultPropertyAndApply("caption", " ");
      b.setDefaultPropertyAndApply("x", "0");
      // The first button lands at -height, above the view, and each later one starts a step lower.
      b.setDefaultPropertyAndApply("y", (bottomY - btnBounds.height) + "");
      b.setDefaultPropertyAndApply("width", bounds.width + "");
      b.setDefaultPropertyAndApply("height", btnBounds.height + "");
      // Copies the panel's left and right neighbours, so sideways navigation leaves the list from
      // any row.
      b.setProperty("nextleft", getProperty("nextleft"));
      b.setProperty("nextright", getProperty("nextright"));
      // This is how handleEvent receives the buttons' key presses.
      b.addEventListener(this);
      b.getLabel().setDefaultPropertyAndApply("type", "0");
      b.getLabel().setDefaultPropertyAndApply("linewrap", "true");

      buttonContainer.addChild(b);
      buttons.add(b);
      bottomY += buttonStep;
      i++;
    }
    while (bottomY < bounds.height + (buttonStep << 1));

    // Brings bottomY to the last button's y: 280 - 80 = 200 in that example, where the seventh
    // button sits.
    bottomY -= (2 * buttonStep - buttonSpace);
    numVisible = buttons.size() - 2;
    // Rounds half the visible rows minus one up, so 5 rows give 2 and 4 rows give 1.
    centerIndex = (int) Math.ceil(Math.max(0, numVisible) / (double) 2 - 1);
    buttonContainer.setDefaultPropertyAndApply("height", numVisible * (buttonStep) + "");
    // The negative of how much taller the container is than the panel: 5 rows of 40 in a 180-high
    // panel give -20.
    scrollRange = -(Integer.parseInt(buttonContainer.getProperty("height")) - bounds.height);
  }
}
