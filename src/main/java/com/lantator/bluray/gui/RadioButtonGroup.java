package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Kaleidoscopelet;
import com.lantator.bluray.Log;
import com.lantator.bluray.actions.CommandHandler;
import com.lantator.bluray.actions.VirtualMachine;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the radio button group widget.
 *
 */
public class RadioButtonGroup extends ScrolledPanel {
    public static String PROPERTY_LINKED_VARIABLE = "linkedVariable";
    public static String PROPERTY_LINKED_VARIABLE_OFFSET = "linkedVariableOffset";
    public static String PROPERTY_LINKED_VARIABLE_VALUE = "linkedVariableValue";
    public static String PROPERTY_LINKED_VARIABLE_READONLY = "linkedVariableReadOnly";
    public static String PROPERTY_ACTIVE_INDEX = "activeIndex";
    public static String PROPERTY_DEFAULT_INDEX = "defaultIndex";
    public static String PROPERTY_DEFAULT_POSITION = "defaultPosition";
    public static String PROPERTY_DISABLE_SELECTION = "disableSelection";
    public static String PROPERTY_ACTIVATE_BTN_ON_SEL_INDEX = "activateBtnOnSelectIndex";

    public static String ANIMATION_DEACTIVATED = "ani_deactivate";
    
    private String linkedVariableName;
    private int selectedIndex = -1;
    // the button last selected, a copy in a looping list, before selectedIndex is reduced
    private int selectedButton = -1;
	private int variableOffset;
    private boolean selectionDisabled;
    private int defaultPosition = 0;
    
	/**
	 * the checkbox components of the group, kept sorted, for direct access when the selection changes
	 */
	private List checkboxes = new ArrayList();
	
    private boolean indexApplied;
	
    // if true, the button is activated when the index is set other than by a user action
    protected boolean activateButtonOnSelectIndex = false;
    
    public void initialize(AssetManager assetManager) {
        try {            
            // find out a variable, this button uses to store selected option
            linkedVariableName = getProperty(PROPERTY_LINKED_VARIABLE);
            if (linkedVariableName == null) {
                // Without an explicit linked variable the group uses "$" + id + "_activeIndex", so
                // every group gets its own variable.
                linkedVariableName = "$" + getId() + "_" + PROPERTY_ACTIVE_INDEX;
            }
            String direction = getProperty(RadioButtonGroup.PROPERTY_DIRECTION);
            // A missing direction, like any other value, gives a vertical group.
            if("buttonorder".equals(direction)){
                type = TYPE_BUTTON_ORDER;
            } else if ("horizontal".equals(direction)) {
                type = TYPE_HORIZONTAL;
            } else {
                type = TYPE_VERTICAL;
            }      
            
      
            activateButtonOnSelectIndex = false;
            if ("true".equals(getProperty(PROPERTY_ACTIVATE_BTN_ON_SEL_INDEX))) {
                activateButtonOnSelectIndex = true;
            }
            
			// get the default position
			try {
                defaultPosition = Integer.parseInt(getProperty(PROPERTY_DEFAULT_POSITION));
			} catch (Exception ex) {
				// empty, it is ok
			}
			
			//get the variable offset 
			try {
				// A missing or non-numeric offset leaves the previous value, initially 0.
				variableOffset = Integer.parseInt(getProperty(PROPERTY_LINKED_VARIABLE_OFFSET));
			} catch (Exception ex) {
				// empty by design and ok
			}
            
			// check if the active index is specified
			int target;
			try {
                // a missing or non-numeric activeIndex falls back to defaultPosition
                target = Integer.parseInt(getProperty(PROPERTY_ACTIVE_INDEX)) - variableOffset;
			} catch (Exception ex) {
				target = defaultPosition;
			}
			
			// initialize the variable with the right value: the index plus the offset, as
			// setSelectedIndex stores it
            VirtualMachine vm = getVirtualMachine();
            if (vm != null) {
                vm.setVar(linkedVariableName, target + variableOffset);
            }
            
            selectionDisabled = "true".equals(getProperty(PROPERTY_DISABLE_SELECTION));

			//get the checboxes
			checkboxes.clear();
			collectCheckboxes(getCheckboxChildren());
            
			if (Log.isDebugEnabled()) {
				Log.debug("Initialize " + getId() + "///" + linkedVariableName + ", " + buttons.size() + " btns, " + checkboxes.size() + " chkboxes");
			}
        } catch (Exception ex){
			if (Log.isErrorEnabled()) Log.error("error in init radiobutton group", ex);
		}
        // Any failure above is only logged, so the container is always initialized and
        // indexApplied reset.
        super.initialize(assetManager);   
        indexApplied = false;
    }
	    
	public void update(int msec) {
		super.update(msec);
    	// The initial index is applied on the first update, after initialization has run, rather
    	// than in initialize.
    	if (!indexApplied) {
    		indexApplied = true;
	    	// the index should be set only once 		
	    	String activeIdx = getProperty(PROPERTY_ACTIVE_INDEX);
    		
	    	// An explicit activeIndex wins; otherwise the selection follows the current linked
	    	// variable.
	    	if (activeIdx != null) {
	    		int target;
				try {
					target = Integer.parseInt(activeIdx) - variableOffset;
				} catch (Exception ex) {
					target = defaultPosition;
				}
	    		setSelectedIndex(target, false);
	    	} else {
	    		applyLinkedVariable();
	    	}
    	}
	}

	
	public void setVisible(boolean b) {
		if (b) {
			//set the selected index in case the linked variable was modified
			applyLinkedVariable();
		}
		super.setVisible(b);
	}
	
    private VirtualMachine getVirtualMachine() {
    	Screen scr = getScreen();
    	if (scr == null) return null;
    	
    	CommandHandler hnd = scr.getCommandHandler();
    	if (hnd != null) {
    		return hnd.getVM();
    	}
    	
    	Kaleidoscopelet xlet = scr.getXlet();
    	if (xlet instanceof GUIXlet) {
    		hnd = ((GUIXlet)xlet).getCommandHandler();
    		if (hnd != null) return hnd.getVM();
    	}
    	return null;
    }
    
	final void applyLinkedVariable() {
		VirtualMachine vm = getVirtualMachine();
		if (vm == null) return;

		String value = vm.getValue(linkedVariableName);
		if (Log.isDebugEnabled()) {		
			Log.debug("RadioButtonGroup value of "+linkedVariableName+" is " + value);
		}
		
		setSelectedIndex(indexForValue(value), false);
	}
	   
 
	/**
	 * Resolution order: empty or null gives 0; a button whose linkedVariableValue equals the
	 * string; the string as a number minus the offset when it is within button range; a button
	 * whose linkedVariableValue equals defaultIndex; otherwise 0. With offset 1 and three buttons,
	 * "3" selects index 2.
	 */
	private int indexForValue(String value) {
		int index;
				
		if (value == null || value.length() == 0) return 0;
		
		for (int i = 0; i < buttons.size(); i++) {
			SComponent btn = (SComponent)buttons.get(i);
			if (value.equals(btn.getProperty(PROPERTY_LINKED_VARIABLE_VALUE))) {
				return i;
			}
		}		 

		try {
			index = Integer.parseInt(value) - variableOffset;
			if (index < buttons.size() && index >= 0) return index;
		} catch (Exception ex) {};
		
		try {
			//get the defaultIndex else 0
			String defaultIndex = getProperty(PROPERTY_DEFAULT_INDEX);
			for (int i = 0; i < buttons.size(); i++) {
				SComponent btn = (SComponent)buttons.get(i);
				// A missing defaultIndex throws here and is caught below, yielding 0.
				if (defaultIndex.equals(btn.getProperty(PROPERTY_LINKED_VARIABLE_VALUE))) {
					return i;
				}
			}
		} catch (Exception ex) {
			return 0 ; 
		}
		return 0;
	}

    /**
     * Set the index of the seleceted button and updates checkboxes and the variable value
	 * 
     * @param i the index of the button to be selected
     * @param userAction sign if this is user action or the action is just initialization
     */
    public void setSelectedIndex(int i, boolean userAction) {
        int prevSelection = selectedIndex;
        int prevButton = selectedButton;
        selectedIndex = i;
        selectedButton = i;
		
		
		// Checkbox k reflects button k; with no ani_selected or ani_deselected animation the
		// checkbox is shown only when selected.
		for (int k = 0; k < checkboxes.size(); k++) {
			SComponent checkbox = (SComponent)checkboxes.get(k);
			String anim = k == selectedIndex?"ani_selected":"ani_deselected";
			if (checkbox.hasAnimation(anim)) {
				checkbox.setCurrentAnimation(anim);
			} else {				
				checkbox.setVisible(k == selectedIndex);
			}
		}
		
		// Checkboxes are updated even when there are no buttons, but nothing further happens then.
		if (buttons.size() == 0) return;
		
        
        //select the button marked as selected by flag				
		SComponent nextBtn = null;
        if(i >= 0 && i < buttons.size()) nextBtn = (SComponent)buttons.get(i);

        
        // if this is not an actual user action & activateButtonOnSelectIndex == true     
		if (!userAction && activateButtonOnSelectIndex && nextBtn != null) {
			// simulate the click by calling the click callback
			nextBtn.fireActivatedEvent(false);
		}
		
		// In a looping list copies repeat the original buttons, so the index is reduced modulo the
		// original count; with 4 originals, index 6 stores 2.
		if (getOrigNumberOfChildrenWithNavigation() > 0) {
	        selectedIndex = i % getOrigNumberOfChildrenWithNavigation();
		}

        if (selectedIndex != prevSelection) {
            SComponent prevBtn = null;
            if (prevButton >= 0 && prevButton < buttons.size()) {
                prevBtn = (SComponent)buttons.get(prevButton);
            }
            
            if (prevBtn != null) {
                prevBtn.fireDeactivatedEvent(userAction);
                if (selectionDisabled) {
                    prevBtn.setEnabled(true);
                }
            }
            
            if (selectionDisabled && nextBtn != null) {
                nextBtn.setEnabled(false);
            }
            
            // The stored value is the button's linkedVariableValue, or else the index plus the
            // offset as a string; with offset 1, index 2 stores "3".
            String value = (nextBtn == null)?null:nextBtn.getProperty(PROPERTY_LINKED_VARIABLE_VALUE);
            if (value == null) {
                value = "" + (selectedIndex + variableOffset);
            }
            VirtualMachine vm = getVirtualMachine();
            if (vm != null) {
                vm.setVar(linkedVariableName, value);
            }
        }
    }

	/**
	 * Collects all the checkboxes
	 */
	private void collectCheckboxes(List children) {
		Rectangle r = getBounds();
		r.x = r.y = 0;
		for (int i = 0; i < children.size(); i++) {
			SComponent cmp = (SComponent) children.get(i);
			if (cmp instanceof SContainer) {
				// collect the checkboxes of nested containers too
				collectCheckboxes(((SContainer)cmp).getChildren());
			}
			// Only ids starting with "check" are collected here, although getCheckboxChildren
			// accepts "check" anywhere in the id.
			if (cmp.getId().startsWith("check")) {
				addSorted(checkboxes, cmp);						
			}
		}
	}
 
	public void handleEvent(GUIEvent evt) {
		// An ACTIVATED event selects the source button as a user action.
		if (evt.getID() == GUIEvent.ACTIVATED) {
            // select the button that was activated
            setSelectedIndex(getButtonIndex((SComponent)evt.getSource()), true);
		}
		super.handleEvent(evt);
	}
	
	/**
	 * Returns the children whose id contains "check"; at design time all children.
	 * @return the checkbox children. 
	 */
	private List getCheckboxChildren() {
		// At design time every child is returned so the whole tree is searched.
		List chldrn = super.getChildren();
		boolean designTime = AssetManager.getDefault().isDesignTime();
		if (designTime) return chldrn;
		
		ArrayList checks = new ArrayList();		
		for (int i = 0; i < chldrn.size(); i++) {
			SComponent cmp = (SComponent)chldrn.get(i);
			if (cmp.getId().indexOf("check") != -1) {
				checks.add(cmp);
			}
		}
		return checks;
	}
	
	/**
	 * For looping lists, each extra child set gets copies of all checkboxes, shifted by the
	 * distance between the first button and the first button of the first copied set, along y for
	 * a vertical group and x otherwise.
	 */
	protected void adjustNumberOfChildren() {
		super.adjustNumberOfChildren();
        if(!loopingList) return;
		if (checkboxes == null || checkboxes.size() == 0) return;
		if (getNumberOfExtraChildSets() <= 0) return;
		
        int halfIndex = 0;
        int pos = getOrigNumberOfChildrenWithNavigation();
        SComponent btn1 = (SComponent) getChildrenWithNavigation().get(0);
        SComponent btn2 = (SComponent) getChildrenWithNavigation().get(pos);
        // each set copies the original checkboxes, which stay first in the sorted list
        int numOrigCheckboxes = checkboxes.size();
        for (int i=0;i<getNumberOfExtraChildSets();i++){
           int offset = 0; 
           if(type == TYPE_VERTICAL) offset = btn2.bounds.y - btn1.bounds.y;
           else offset = btn2.bounds.x - btn1.bounds.x;
           Log.debug("Offset to be considered when adding checkboxes: "+offset);
           List newItems = new ArrayList();
           for(int j = 0;j<numOrigCheckboxes;j++){
		        SComponent item1 = null;
		        
		        try {
                    item1 = ((SComponent)checkboxes.get(j)).deepCopy();
                    Log.debug("Checkbox to be copied: "+item1.getId());
		        }
		        catch (Exception e) {
		            if (Log.isErrorEnabled()) Log.error("Could not create deep copy of " + children.get(j), e);
		        }
		        //move the copy by the offset of its child set
		        if(item1 != null){
			        if(type == TYPE_VERTICAL){
			          // Copy set i is shifted by offset times i + 1; with offset 40, the second
			          // extra set moves 80 pixels.
			          int offelem = item1.bounds.y+offset*(i+1);
			          item1.setDefaultPropertyAndApply("y", ("" + offelem)); 
			        } else{
			          int offelem = item1.bounds.x+offset*(i+1);
			          item1.setDefaultPropertyAndApply("x", ("" + offelem));                         
			        }
			        item1.setDefaultPropertyAndApply("focus", "false");
			        // The suffix uses the checkbox position j + 1, not the set number, so copies
			        // in different sets get the same id.
			        item1.setId(item1.getId()+"copy"+(j+1));
			        newItems.add(item1); 
			        if (Log.isDebugEnabled()) Log.debug("SP: adding new checkbox: " + item1.getId() +" pos: "+item1.bounds.y);
		        }
           }

           if(newItems.size()>0){
		       for(int k = 0; k < newItems.size(); k++){
			        SComponent newComponent = (SComponent)newItems.get(k);
                    addSorted(checkboxes,newComponent);
			        addChild(newComponent);
		       }
           }

           SComponent btn0 = null;
           for(int h = 0;h<checkboxes.size();h++){                                
		          btn0 = (SComponent)checkboxes.get(h);
		          Log.debug("Checkbox: "+btn0.bounds.y);
           }
      }
  }
  
}
