package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Log;
import com.lantator.util.StringUtil;

import java.awt.Point;
import java.util.List;

/**
 * DynamicListPanel
 * implementation for handling Panels with dynamically inserted
 * user data.
 *
 * The first DynamicListItem child is used as template for a row. A pool of
 * copies of this template (every visible row plus two buffer rows) is
 * scrolled over the data set and filled with the matching data objects.
 */
public class DynamicListPanel extends SContainer {
    public static final String PROPERTY_SCROLL_TIME = "scrolltime";
    public static final String PROPERTY_SCROLL_TYPE = "scrolltype";
    /** a component to focus on, when no data are set to the list */
    public static final String PROPERTY_FOCUS_ON_EMPTY_LIST = "focusOnEmptyList";
    /** scroll only when the selected entry leaves the visible area (scrollTo) */
    public static final String SCROLL_TYPE_ASNEEDED      = "asneeded";
    /** every time skip a whole list page when scrolling up/down (scrollTo) */
    public static final String SCROLL_TYPE_PAGE_FLIP     = "pageflip";
    /** try to move the selected entry to the center of the list (scrollTo) */
    public static final String SCROLL_TYPE_CENTER_FOCUS  = "centerfocus";
    /** property naming the indicator arrow [top/up] */
    public static final String PROPERTY_INDICATOR_UP = "indicatorup";
    /** property naming the indicator arrow [bottom/down] */
    public static final String PROPERTY_INDICATOR_DOWN = "indicatordown";
    /** property name of the current selected entry */
    public static final String PROPERTY_CURRENT_SELECTION = "selectedIndex";
    /** property marking a looping list */
    public static final String PROPERTY_LOOPING_LIST = "loopingList";
    
    public static final int ST_PAGEFLIP        = 0;
    public static final int ST_CENTERFOCUS     = 1;
    public static final int ST_ASNEEDED        = 2;
    
    public static final int DEF_SCROLLING_TIME = 200;

    private DynamicListItem[] itemPool, activeItems;
    private DynamicListItem currentItem;
    private Point[] itemPositions;
    private int[] itemOffsets, itemWraps;
    private int layoutSpacing = 0, itemSize, itemPitch, visibleCount, scrollRange, loopEnd, wrapLength;
    private boolean pendingFocus = false;
    private boolean focusInList = false;
    private int targetOffset, currentOffset;
    private Object[] data;
    private int scrollType = ST_ASNEEDED, selectedIndex = 0, scrollElapsed, startOffset, scrollTime = DEF_SCROLLING_TIME;
    private boolean initialized = false;

    
    public void initialize(AssetManager assetManager) {
        // initialize children and properties
        super.initialize(assetManager);
        // super.initialize runs on every call, but the pool is built only once.
        if (initialized) {
            return;
        }
        initialized = true;

        if (assetManager.isDesignTime()) {
            return; // for design time nothing worth to mention...
        }

        // RESET & GET properties
        data         = null;
        // The empty arrays let updateActiveItems run safely if initialization stops early.
        activeItems  = itemPool = new DynamicListItem[0];
        targetOffset = currentOffset = 0;
        scrollTime = getIntProperty(PROPERTY_SCROLL_TIME, DEF_SCROLLING_TIME);
        String tmpScrollType = getProperty(PROPERTY_SCROLL_TYPE, SCROLL_TYPE_ASNEEDED);
        if (SCROLL_TYPE_ASNEEDED.equals(tmpScrollType)) {
            scrollType = ST_ASNEEDED;
        } else if (SCROLL_TYPE_CENTER_FOCUS.equals(tmpScrollType)) {
            scrollType = ST_CENTERFOCUS;
        } else {
            scrollType = ST_PAGEFLIP;
        }
        "true".equals(getProperty(PROPERTY_LOOPING_LIST));
        // find the first DynamicListItem child used as row template
        DynamicListItem template = null;
        if (getChildCount() != 0) {
            List childs = getChildren();
            for (int i = 0; i < childs.size(); i++) {
                if (childs.get(i) instanceof DynamicListItem) {
                    template = (DynamicListItem) childs.get(i);
                    break;
                }
            }
        }
        if (template == null) {
            if (Log.isErrorEnabled()) {
                Log.error("BloodyPanel::initialize >> no child found!");
            }
            return;
        }


        // Now add needed copies of the template.
        // everything visible plus two (1 previous & 1 next)
        if (layoutType == LAYOUT_NONE) {
            layoutType = LAYOUT_VERTICAL;
        }
        layoutSpacing = getIntProperty(PROPERTY_LAYOUT_SPACING, 0);

        // This rounds up, so a partly visible last row counts as well. For example, a height of
        // 300 with 40 px rows and 10 px spacing gives ceil(6.0) = 6. A horizontal list counts
        // along its width.
        if (layoutType == LAYOUT_VERTICAL) {
            visibleCount = (int) Math.ceil(getBounds().height / ((float) template.getBounds().height + layoutSpacing));
        } else {
            visibleCount = (int) Math.ceil(getBounds().width / ((float) template.getBounds().width + layoutSpacing));
        }
        // The pool holds visibleCount + 2 rows: the visible rows plus one buffer row before and
        // one after.
        int count = visibleCount + 2; // add first and last (buffer) item

        try {
            itemPool          = new DynamicListItem[count];
            activeItems       = new DynamicListItem[count];
            itemPositions     = new Point[count];
            itemOffsets       = new int[count];
            itemWraps         = new int[count];

            itemPool[0] = template;
            // create the rest of the list items
            for (int i = 1; i < count; i++) {
                itemPool[i] = (DynamicListItem) template.deepCopy();
                itemPool[i].setId(template.getId() + "_copy_" + i);
                if (Log.isDebugEnabled()) {
                    Log.debug("BloodyPanel::createPool >> adding new component: " + itemPool[i].getId());
                }
            }

            // activate all pooled items
            updateActiveItems(itemPool.length);
            
            layout();

            adjustNavigation();
            for (int i = 0; i < count; i++) {
                // save for later usage
                itemPositions[i] = itemPool[i].getPosition();
                // reset offsets and wrapCount of previous copies
                itemOffsets[i] = Integer.MAX_VALUE;
                itemWraps[i] = 0;
            }
        } catch (Exception e) {
            if (Log.isErrorEnabled()) {
                Log.error("BloodyPanel::initialize >> couldn't create childs!");
            }
            // When pool creation fails, both arrays are cleared. Later calls that index them will
            // then fail.
            activeItems = itemPool = null;
            return;
        }
                
        if (layoutType == LAYOUT_VERTICAL) {
            itemSize = itemPool[0].getSize().y;

            // loopEnd spans from the first row to the end of the last visible slot. wrapLength
            // spans the whole pool and is the distance by which a row jumps when it wraps around.
            loopEnd = itemPool[visibleCount - 1].getBounds().y + itemSize + layoutSpacing - itemPool[0].getBounds().y;
            wrapLength = itemPool[itemPool.length - 1].getBounds().y + itemSize + layoutSpacing - itemPool[0].getBounds().y;
            // scrollRange is how far the visible rows overhang the panel, i.e. the room for
            // sub-row scrolling.
            scrollRange = (loopEnd - getBounds().height) - layoutSpacing;
        } else {
            
            itemSize = itemPool[0].getSize().x;

            loopEnd = itemPool[visibleCount - 1].getBounds().x + itemSize + layoutSpacing - itemPool[0].getBounds().x;
            wrapLength = itemPool[itemPool.length - 1].getBounds().x + itemSize + layoutSpacing - itemPool[0].getBounds().x;
            scrollRange = (loopEnd - getBounds().width) - layoutSpacing;
        }
        
        itemPitch = itemSize + layoutSpacing;

        // scrollbox indicator retrieval
        SContainer rootContainer = getRootContainer();
        indicatorUp = rootContainer.getChild(getProperty(PROPERTY_INDICATOR_UP));
        indicatorDown = rootContainer.getChild(getProperty(PROPERTY_INDICATOR_DOWN));
        setIndicatorVisibility(false, false);
        // setData(null) deactivates every row until real data arrive.
        setData(null);
        setIndicatorVisibility(false, false);
    }

    public void setData(Object[] data) {
        setData(data, null);
    }
    /**
     * fill in data objects to the dynamic list
     * @param data list of objects to be filled in
     * @param selected a object to be selected after inserting (maybe null)
     */
    public void setData(Object[] data, Object selected) {
        this.data = data;
        // The pooled rows are activated according to the new data count before scrolling. scrollTo
        // and refresh rely on activeItems matching the data.
        updateActiveItems(hasData() ? data.length : 0);
        if (hasData()) {
            if (Log.isDebugEnabled()) {
                Log.debug("DynamicListPanel::setData >> " + data.length + " data objects added");
            }
            if (selected != null) {
                boolean found = false;
                for (int i = 0; i < data.length; i++) {
                    if (selected.equals(data[i])) {
                        found = true;
                        scrollTo(i, true, focusInList);
                        break;
                    }
                }
                if (!found) {
                    selected = null;
                }
            }
            if (selected == null) {
                // no pref data provided
                // try to keep active selected element or last one
                // if user selected last dataElement
                if (firstVisibleIndex + visibleCount >= data.length && data.length > visibleCount) {
                    // The selection is shifted back by the number of rows that go past the data
                    // end, so the last page stays filled after the data changes.
                    scrollTo(selectedIndex - (firstVisibleIndex + visibleCount - data.length), true, focusInList);
                } else {
                    scrollTo(selectedIndex, true, focusInList);
                }
            }
            refreshActiveItems();
        } else {
            if (focusInList) {
                if (Log.isDebugEnabled()) {
                    Log.debug("DynamicListPanel::setData >> incative dataSet giving back focus");
                }
                focusOnEmptyList();
            }
        }
    }

    private void updateActiveItems(int dataCount) {
        if (Log.isDebugEnabled()) {
            Log.debug("DynamicListPanel::activateScrollItems >> activate " + dataCount + " items " + itemPool.length);
        }
        for (int i = 0; i < itemPool.length; i++) {
            boolean isStaticSpace = (i == 0 || i == (itemPool.length - 1));
            // The two buffer rows at either end are needed only when the data exceed the visible
            // rows. Inner slot i is active when it holds one of the entries, i.e. i <= dataCount.
            if ((isStaticSpace && dataCount > visibleCount) || (!isStaticSpace && i < dataCount + 1)) {
                activeItems[i] = itemPool[i];
                if (!getChildren().contains(activeItems[i])) {
                    addChild(activeItems[i]);
                }
                if (Log.isDebugEnabled()) {
                    Log.debug("DynamicListPanel::activateScrollItems >> activate item " + i);
                }
            } else {
                if (activeItems[i] != null) {
                    // The row is first notified that it leaves the list, and only then detached
                    // from the container.
                    activeItems[i].deactivateFromList();
                    if (activeItems[i] != null && getChildren().contains(activeItems[i])) {
                        removeChild(activeItems[i]);
                    }
                    activeItems[i] = null;
                    if (Log.isDebugEnabled()) {
                        Log.debug("DynamicListPanel::activateScrollItems >> deactivate item " + i);
                    }
                } else {
                    if (Log.isDebugEnabled()) {
                        Log.debug("DynamicListPanel::activateScrollItems >> already deactivated item " + i);
                    }
                }
            }
            // Forces repositioning of this slot on the next update.
            itemOffsets[i] = Integer.MAX_VALUE;
        }
    }

    // Helper components catching the navigation out of the list items:
    // fromNav/toNav scroll the list, deselNavFrom/deselNavTo leave it.
    private SComponent fromNav, toNav, deselNavFrom, deselNavTo, deselFromTarget, deselToTarget;
    /**
     * creates navigation helping components for the list
     */
    private void adjustNavigation() {
        if (Log.isDebugEnabled()) {
            Log.debug("BloodyPanel::adjustNavigation");
        }
        String navPrev, navNext, crossPrev, crossNext;
        if (layoutType == LAYOUT_VERTICAL) {
            // vertical loop
            navPrev = "nexttop";
            navNext = "nextbottom";
            crossPrev  = "nextleft";
            crossNext  = "nextright";
        } else {          
            // horizontal loop
            navPrev = "nextleft";
            navNext = "nextright";
            crossPrev  = "nexttop";
            crossNext  = "nextbottom";
        }

        fromNav = new SComponent();
        fromNav.setId(getId() + "_fromNav");
        addChild(fromNav);
        fromNav.addEventListener(this);

        toNav = new SComponent();
        toNav.setId(getId() + "_toNav");
        addChild(toNav);
        toNav.addEventListener(this);

        // Both helpers route the scroll-axis navigation back to the helpers. Every arrow press
        // along the list axis therefore ends in handleEvent and is turned into a scroll step.
        fromNav.setDefaultPropertyAndApply(navPrev, fromNav.getFQId());
        fromNav.setDefaultPropertyAndApply(navNext, toNav.getFQId());

        toNav.setDefaultPropertyAndApply(navPrev, fromNav.getFQId());
        toNav.setDefaultPropertyAndApply(navNext, toNav.getFQId());

        // reset looping to all
        setDefaultPropertyAndApply(navPrev, "");
        setDefaultPropertyAndApply(navNext, "");

        String deLeftTarget  = getDefaultProperty(crossPrev);
        String deRightTarget = getDefaultProperty(crossNext);

        deselFromTarget = getChild(deLeftTarget);
        if (deselFromTarget != null) {
            deselNavFrom = new SComponent();
            deselNavFrom.setId(getId() + "_deSelNav_from");
            addChild(deselNavFrom);
            deselNavFrom.addEventListener(this);
        }

        deselToTarget = getChild(deRightTarget);
        if (deselToTarget != null) {
            deselNavTo = new SComponent();
            deselNavTo.setId(getId() + "_deSelNav_to");
            addChild(deselNavTo);
            deselNavTo.addEventListener(this);
        }
        // Setup now all the items/childs
        for (int i = 0; i < itemPool.length; i++) {
            // links to helper components
            itemPool[i].setDefaultPropertyAndApply(navPrev, itemPool[i].getRelativeIDTo(fromNav));
            itemPool[i].setDefaultPropertyAndApply(navNext, itemPool[i].getRelativeIDTo(toNav));
            itemPool[i].setDefaultPropertyAndApply(crossPrev,  itemPool[i].getRelativeIDTo(deselNavFrom));
            itemPool[i].setDefaultPropertyAndApply(crossNext,  itemPool[i].getRelativeIDTo(deselNavTo));
            // link internal (item based) navigation, if child navigation was found
            linkItemNavigation(itemPool[i]);
        }
    }
    /**
     * inner item navigation
     *
     * set the first occurence of a focusable component as item default focus
     * apply the relative path to the navigation properties
     */
    private void linkItemNavigation(DynamicListItem listItem) {
        List childs = listItem.getChildren();
        // find default focus control ONLY if list item provides some navigation
        String defButton = findDefFocus(listItem);
        listItem.setInnerNavigation(defButton);
        if (defButton == null) {
            return;
        }
        for (int i = 0; i < childs.size(); i++) {
            SComponent sComp;
            if (StringUtil.hasComponentNavigation((sComp = (SComponent) childs.get(i)))) {
                // set relative first to given Item
                if (!StringUtil.isValidNavigationValue(sComp.getProperty("nexttop"))) {
                    // Only navigation values that are not already valid get the item-relative
                    // default.
                    sComp.setDefaultPropertyAndApply("nexttop", sComp.getRelativeIDTo(listItem.getChild(listItem.getProperty("nexttop"))));
                }
                if (!StringUtil.isValidNavigationValue(sComp.getProperty("nextbottom"))) {
                    sComp.setDefaultPropertyAndApply("nextbottom", sComp.getRelativeIDTo(listItem.getChild(listItem.getProperty("nextbottom"))));
                }
                if (!StringUtil.isValidNavigationValue(sComp.getProperty("nextright"))) {
                    sComp.setDefaultPropertyAndApply("nextright", sComp.getRelativeIDTo(listItem.getChild(listItem.getProperty("nextright"))));
                }
                if (!StringUtil.isValidNavigationValue(sComp.getProperty("nextleft"))) {
                    sComp.setDefaultPropertyAndApply("nextleft", sComp.getRelativeIDTo(listItem.getChild(listItem.getProperty("nextleft"))));
                }
            }
        }
    }
    /**
     * searches the children recursively for a focus property and
     * returns the id of the first component found
     */
    public String findDefFocus(SContainer container) {
        List childs = container.getChildren();
        for (int i = 0; i < childs.size(); i++) {
            SComponent sComp = (SComponent) childs.get(i);
            if ("true".equals(sComp.getProperty("focus"))) {
                return sComp.getId();
            } else if (sComp instanceof SContainer) {
                String ret;
                if (null != (ret = findDefFocus((SContainer) sComp))) {
                    return ret;
                }
            }
        }
        return null;
    } // findDefFocus

    public void onChildDeactivate() {
        focusInList = false;
    }
    
    /**
     * handles the user interaction.
     *
     */
    public void handleEvent(GUIEvent evt) {
        // DESELECTED events that come from the scroll helpers are swallowed. Other DESELECTED
        // events go to the container.
        if (evt.getID() == GUIEvent.DESELECTED) {
            if (evt.getSource() != null &&
                (evt.getSource().equals(fromNav) || evt.getSource().equals(toNav))){
                // do nothing
            } else {
                super.handleEvent(evt);
            }
        } else if (evt.getID() == GUIEvent.SELECTED) {
            String fromId = evt.getArg(0);
            SComponent source = (SComponent) evt.getSource();
            if (source == fromNav) {
                // When scrolling is refused because there is no data, focus returns to the current
                // row.
                if (!scrollTo(selectedIndex - 1, false, true)) {
                    focusItem(currentItem);
                }
            } else if (source == toNav) {
                if (!scrollTo(selectedIndex + 1, false, true)) {
                    focusItem(currentItem);
                }
            } else if (source == deselNavFrom && deselNavFrom != null) {
                focusInList = false;
                // we need to set the component out of the list!
                // currentitem reflects the "old" navigation
                if (currentItem != null && currentItem.hasInnerNavigation()) {
                    currentItem.fireDeselectedEvent("", false);
                }
                getScreen().setFocus(deselFromTarget);
            } else if (source == deselNavTo && deselNavTo != null) {
                focusInList = false;
                getScreen().setFocus(deselToTarget);
            } else {
                // events from the pooled items themselves are ignored
                SComponent orgSource = (SComponent) evt.getSource();
                boolean fwd = false;
                if (orgSource != null && orgSource instanceof DynamicListItem) {
                    for (int i = 0; i < itemPool.length; i++) {
                        // Events that come from pooled rows are dropped here.
                        if (orgSource.equals(itemPool[i])) {
                            fwd = true;
                            break;
                        }
                    }
                }
                if (fwd) {
                    return;
                }
                
                // Focus arriving from outside: with data, the stored selection is restored and
                // focused; without data, focus goes to the empty-list target, or else back to the
                // sender.
                if (source != this || fromId == null || !fromId.equals(getFQId())) {
                    super.handleEvent(evt);
                    if (hasData()) {
                        Log.debug("DynamicListPanel::handleEvent >> from outside. active dataSet ("+data.length+") entries");
                        focusInList = true;
                        scrollTo(selectedIndex, false, true);
                    } else {
                        if (!focusOnEmptyList()) {
                            if (Log.isDebugEnabled()) {
                                Log.debug("DynamicListPanel::onSelect >> no active data set. return focus to " + evt.getArg(0));
                            }
                            getScreen().setFocus(evt.getArg(0));
                        }
                    }
                } else {
                    super.handleEvent(evt);
                }
            }
        } else {
            super.handleEvent(evt);
        }
    }
    /**
     * focuses the component named by the focus on empty list property
     * @return true if such a component was found
     */
    private boolean focusOnEmptyList() {
        String focusOnEmptyList = getProperty(PROPERTY_FOCUS_ON_EMPTY_LIST);
        SComponent focusEmpty = getChild(focusOnEmptyList);
        focusInList = false;
        if (focusEmpty != null) {
            if (Log.isDebugEnabled()) {
                Log.debug(" DynamicListPanel::onSelect >> no active data set. return focus to focusOnEmptyList <" + focusEmpty + ">");
            }
            getScreen().setFocus(focusEmpty);
            return true;
        } else {
            return false;
        }
    }

    private int firstVisibleIndex = 0;

    private void focusItem(DynamicListItem item) {
        if (item != null) {
            getScreen().setFocus(item);
        }
    }
    protected boolean setPosition(Object objPos) {
        for (int i = 0; i < data.length; i++) {
            if (objPos != null && objPos.equals(data[i])) {
                return scrollTo(i, true, focusInList);
            }
        }
        return false;
    }
    
    private boolean scrollTo(int i, boolean spring, boolean focus) {
        if (!hasData()) {
            return false;
        }
        int tPos = 0, tOffs = 0;

        int slotSize = itemSize + layoutSpacing;
        // - 1 => selected index as maxIndex!
        selectedIndex = Math.max(0, Math.min(data.length - 1, i));
        boolean needsAnimation = data != null && data.length > visibleCount;
        if (needsAnimation) {
            if (scrollType == ST_PAGEFLIP) {
                // if last is selected offset first
                // or if last screen page is selected
                if (selectedIndex >= data.length - visibleCount
                    && (selectedIndex / visibleCount) == (data.length/ visibleCount)) {
                    tPos = 0 - (data.length - visibleCount);
                    // This covers the last page. The rows are anchored so that the last entry sits
                    // at the end. tOffs then slides within scrollRange in proportion to the
                    // selected entry's distance from the end, divided by (visibleCount - 1). A
                    // visibleCount of 1 would divide by zero in float and yield infinity or NaN.
                    tOffs = 0 - (scrollRange - (int) ((float) scrollRange * (data.length - selectedIndex - 1) / (visibleCount - 1)));
                } else {
                    // select correct page 
                    tPos = -selectedIndex / visibleCount * visibleCount;
                    tOffs = 0 - (int) (scrollRange * ((float) (selectedIndex % (activeItems.length - 2)) / (visibleCount - 1)));
                }
            } else if (scrollType == ST_CENTERFOCUS) {
                // center selection
                // if we scroll back to first position
                if (selectedIndex <= visibleCount / 2) {
                    tOffs = 0 - (int) (scrollRange * ((float) (selectedIndex % (activeItems.length - 2)) / (visibleCount - 1)));
                } else 
                // scroll until last item is reached
                if (selectedIndex >= data.length - (visibleCount / 2)) {
                    tPos = 0 - (data.length - visibleCount);
                    tOffs = 0 - (scrollRange - (int) ((float) scrollRange * (data.length - selectedIndex - 1) / (visibleCount - 1)));
                } else {
                    // showing in normal state
                    tPos = 0 - (selectedIndex - (visibleCount / 2));
                    // In the middle range the selection is centred by shifting half of the
                    // overlap.
                    tOffs = (int) (0.0f - scrollRange * 0.5f);
                }
            } else if (scrollType == ST_ASNEEDED) {
                if (selectedIndex < firstVisibleIndex) {
                    // selected less then first visible index
                    tPos = 0 - selectedIndex;
                } else if (selectedIndex > firstVisibleIndex + visibleCount - 1) {
                    // selection lies behind the visible area
                    tPos = 0 - (selectedIndex - visibleCount + 1);
                    tOffs = 0 - scrollRange;
                } else {
                    // selected item is already in the visible area
                    tPos = targetOffset / slotSize;
                    tOffs = 0 - (int) (scrollRange * ((float) (selectedIndex - firstVisibleIndex) / (visibleCount - 1)));
                }
            }
        } else if (data.length == visibleCount) {
            // With exactly as many entries as visible rows there is no whole-slot scrolling, only
            // the small overlap offset.
            tOffs = 0 - (int) (scrollRange * ((float) selectedIndex / (visibleCount - 1)));
        }

        if (Log.isDebugEnabled()) {
            Log.debug("DynamicListPanel::SetPosition >> tPos<" +tPos+ "> tOffset<"+tOffs+">");
        }

        // targetOffset is in pixels: whole row slots plus the overlap offset, and it is normally
        // zero or negative. For example, with tPos -3, slot 40 and tOffs -10 the result is -130.
        targetOffset = tPos * slotSize + tOffs;

        startOffset   = currentOffset;

        // reset times
        scrollElapsed = 0;

        // Pool slot 0 is the leading buffer, so a selected index maps to slot (selectedIndex + 1)
        // modulo the pool size. Both branches of the conditional yield the same slot.
        currentItem = activeItems[(selectedIndex >= firstVisibleIndex) ?  (selectedIndex+1) % activeItems.length : (selectedIndex + 1) % activeItems.length];
        pendingFocus  = focus;
        setIndicators();

        if (currentItem != null) {
            Log.debug("DynamicListPanel::setData >> onItemSelect");
            currentItem.onItemSelected();
        } else {
            if (Log.isErrorEnabled()) {
                Log.error("DynamicListPanel::setData >> couldn't fire onItemSelect event. No current item!");
            }
        }
        if (spring) {
            // 50000 ms is far above any normal scrollTime, so the min() in update() clamps
            // scrollElapsed to scrollTime and the list lands on its target in one step.
            update(50000); // jump to the target position at once
        }
        
        return true;
    }
    private boolean hasData() {
        if (data == null || data.length <= 0) {
            return false;
        }
        return true;
    }
    public void setProperty(String key, String value) {
        super.setProperty(key, value);
        if ("layoutSpacing".equals(key)) {
            layoutSpacing = getPropertyInt(value, 0);
        } else if (PROPERTY_SCROLL_TIME.equals(key)) {
            scrollTime = getPropertyInt(value, DEF_SCROLLING_TIME);
        } else if (PROPERTY_SCROLL_TYPE.equals(key)) {
            // the same names as initialize() reads
            if (SCROLL_TYPE_ASNEEDED.equals(value)) {
                scrollType = ST_ASNEEDED;
            } else if (SCROLL_TYPE_CENTER_FOCUS.equals(value)) {
                scrollType = ST_CENTERFOCUS;
            } else {
                scrollType = ST_PAGEFLIP;
            }
        } else if (PROPERTY_FOCUS_ON_EMPTY_LIST.equals(key)) {
            // checking control
            Screen scr = getScreen();
            if (scr != null) {
                scr.getChild(value);
            }            
        }
    }
    protected int getPropertyInt(String value, int iDefaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return iDefaultValue;
        }
    }
    public void update(int tpf) {
        // scrollTime == 0 => no move.
        if (scrollElapsed < scrollTime) {
            scrollElapsed = Math.min(scrollTime, scrollElapsed + tpf);
            // Eases from startOffset to targetOffset along a quarter sine wave: at scrollElapsed
            // == scrollTime the factor is sin(PI/2) = 1, so the item lands exactly on the target.
            // scrollTime << 1 doubles the period, so a scrollTime of 200 ms gives sin(100 * PI /
            // 400) ≈ 0.707 halfway through.
            currentOffset = startOffset + (int) (Math.sin(scrollElapsed * Math.PI / (scrollTime << 1)) * (targetOffset - startOffset));
            int tmpPos   = -currentOffset / (itemSize + layoutSpacing);
            boolean changeIndicators = false;
            if (firstVisibleIndex != tmpPos) {
                firstVisibleIndex = tmpPos;
                changeIndicators = true;
            }

            if (changeIndicators) {
                setIndicators();
            }
        }

        int areaSize;
        if (layoutType == LAYOUT_VERTICAL) {
            areaSize = getSize().y;
        } else {
            areaSize = getSize().x;
        }

        final String positionProperty;
        final int tOff = currentOffset;
        if (layoutType == LAYOUT_VERTICAL) {
            positionProperty = "y";
        } else {
            positionProperty = "x";
        }
        for (int i = 0; i < activeItems.length; i++) {
            // The position is read along the layout. Subtracting one pitch places buffer slot 0
            // just before the visible area.
            int offset = (layoutType == LAYOUT_VERTICAL ? itemPositions[i].y : itemPositions[i].x) + tOff - itemPitch;
            if (activeItems[i] != null) {
                // itemOffsets starts at Integer.MAX_VALUE, so the first update after a reset
                // always repositions every active row.
                if (offset != itemOffsets[i]) {
                    itemOffsets[i] = offset;
                    int tp = itemOffsets[i];
                    final int slotSize = itemSize;
                    int wrapSteps;
                    // A row that has moved at least two pitches above the start is shifted down by
                    // whole wrapLengths. It then reappears at the far end, and its wrap count
                    // changes, which triggers a data refill.
                    if (tp <= -(2 * (slotSize + layoutSpacing))) {
                        // we need to move at least two slots
                        int bw = Math.abs(tp);
                        wrapSteps =  (bw + wrapLength - slotSize * 2 - layoutSpacing) / wrapLength;
                        tp += wrapSteps * wrapLength;
                    } else if (tp >= loopEnd + slotSize + layoutSpacing) {
                        wrapSteps = (tp + slotSize + layoutSpacing) / wrapLength;
                        tp    -= wrapSteps * wrapLength;
                    } else {
                        wrapSteps = 0;
                    }
                    // Data is rebound only when the wrap count changes. Rows that merely slide
                    // within the pool keep the entry they already show.
                    if (wrapSteps != itemWraps[i]) {
                        itemWraps[i] = wrapSteps;
                        setItemData(i);
                    }
                    activeItems[i].setDefaultPropertyAndApply(positionProperty, String.valueOf(tp));
                }
            }
        }
        // Focus is deferred until the scroll has brought the selection into the visible range.
        if (pendingFocus &&
            currentItem != null &&
            selectedIndex >= firstVisibleIndex &&
            selectedIndex <= firstVisibleIndex + visibleCount) {
            pendingFocus = false;
            getScreen().setFocus(currentItem);
        }

        super.update(tpf);
    }

    private void refreshActiveItems() {
        for (int i = 0; i < activeItems.length; i++) {
            if (activeItems[i] != null) {
                setItemData(i);
            }
        }
        
    }

    // every item copy gets the data entry matching its pool index
    // and the number of times it was wrapped around the list.
    private void setItemData(int itemIndex) {
        // A row's data index comes from how many times it has wrapped around the pool plus its own
        // pool slot. Slot 0 is the leading buffer row, hence the -1. With 6 pooled rows, slot 2
        // after one wrap shows entry (1*6 + 2 - 1) = 7, taken modulo data.length.
        int dataIndex = (itemWraps[itemIndex] * activeItems.length + itemIndex - 1) % data.length;
        // keep the index positive
        while (dataIndex < 0) {
            dataIndex += data.length;
        }
        activeItems[itemIndex].setData(data[dataIndex], dataIndex, data.length);
    }

    private SComponent indicatorUp, indicatorDown;
    protected void setIndicators() {
        boolean indUp = false, indDown = false;
        if (hasData()) {
            // The arrows show whether there are entries before or after the visible window.
            indUp = firstVisibleIndex > 0;
            indDown = (firstVisibleIndex + visibleCount) < data.length;
        }
        setIndicatorVisibility(indUp, indDown);
    }

    private void setIndicatorVisibility(boolean indUp, boolean indDown) {
        if (indicatorUp != null) {
            indicatorUp.setVisible(indUp);
        }
        if (indicatorDown != null) {
            indicatorDown.setVisible(indDown);
        }
    }

}
