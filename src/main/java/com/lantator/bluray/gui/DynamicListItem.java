package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;

import java.util.List;

/**
 * List item whose children can take the focus.
 * The item registers itself as event listener of its children, so their events come here.
 */

public abstract class DynamicListItem extends SContainer {

	private SComponent innerNavigation;
    
    public void initialize(AssetManager assetManager) {
    	super.initialize(assetManager);
    	addListenersToChildren(this);
    }
    

    public void handleEvent(GUIEvent e) {
		SComponent source = e.getSource() != null ? (SComponent)e.getSource() : null;
		e.getArg(0);
		
		if(e.getID() == GUIEvent.SELECTED) {
			// A focus event coming from one of this item's own children is ignored, so focus is
			// not taken away from that child.
			if(isForeignChild(source)) {
				// do nothing...
			} else {
				super.handleEvent(e);
				if(innerNavigation != null) {
					/** we forward focus here to the innerNavigation object */
					getScreen().setFocus(innerNavigation);
				}
			}
		} else if(e.getID() == GUIEvent.DESELECTED) {
			// Deactivation of the item itself, or of an unrelated source, is handled; only an
			// unrelated source notifies a parent DynamicListPanel first, because the item is
			// deactivated while the focus moves on within the list, such as to its inner
			// navigation.
			if(!isForeignChild(source)) {
				 if(source != this && parent != null && parent instanceof com.lantator.bluray.gui.DynamicListPanel) {
					((com.lantator.bluray.gui.DynamicListPanel)parent).onChildDeactivate();
				}
				super.handleEvent(e);
			}
		} 
		else {
			super.handleEvent(e);
		}
	}
    
    /**
     * call this method to remove all animations on the deactivation of this object
     */
    public void deactivateFromList() {
    	setAnimationInternal(null, true);

    	List children = getChildren();
        
        for(int i = 0; i < children.size(); i++) {
        	SComponent s = (SComponent)children.get(i);
        	s.setAnimationInternal(null, true);
        }
    }

	/**
	 * Checks whether the source is a child of this item, other than the item itself.
	 */
	private boolean isForeignChild(SComponent source) {
		if(source != null) {
			String id = source.getId();
			// The item's own id is excluded, so an event from the item itself never counts as
			// coming from a child.
			boolean match = id != null && !id.equals(getId()) && findChild(id) != null;
			if(match) {
				return true;
			}
		}
		return false;
	}

	/**
     * Called when this item has been selected.
     */
    public abstract void onItemSelected();
	
	/**
	 * Sets the data of this item together with its position within the list.
	 * 
	 * @param data
	 * @param current
	 * @param numberOfListEntries
	 *            The total number of the list items.
	 */
	public abstract void setData(Object data, int current, int numberOfListEntries);

	public void setInnerNavigation(String inInnerNavigationId) {
		if(inInnerNavigationId != null) {
			// An id that is not found leaves innerNavigation set to whatever findChild returns. A
			// null id keeps the previous value.
			innerNavigation = findChild(inInnerNavigationId);		
		}
	}
	
	public boolean hasInnerNavigation() {
		if(innerNavigation != null) {
			return true;
		} else {
			return false;
		}
	}
	
	private void addListenersToChildren(SContainer instance) {
		List children = instance.getChildren();
		for (int i=0; i<children.size(); i++) {
			SComponent child = (SComponent)children.get(i);
			child.addEventListener(this);
		}
	}
	
	public SComponent deepCopy() throws InstantiationException, IllegalAccessException {
		SComponent deepCopy = super.deepCopy();
		// The copy listens to its own children.
		((DynamicListItem)deepCopy).addListenersToChildren((SContainer)deepCopy);
		return deepCopy;
	}
	
}
