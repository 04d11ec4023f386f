package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Log;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The DynScrolledPanel extends the ScrolledPanel class by providing a dynamic list behavior.
 * Depending on the data available and the number of children within the DynScrolledPanel
 * additional children will be created or spare children will be hidden.
 * Children implementing DynamicItem are used as data carriers for the dynamic data.
 */
public class DynScrolledPanel extends ScrolledPanel {

	/**
	 * The current set of buttons, sorted by their position
	 */
	private SComponent[] buttonArray;
	/**
	 * the data Object that is displayed by the DynamicItems
	 */
	private Object[] data;

	/**
	 * the handle to the assetManager instance
	 */
	private AssetManager assetManager;
	
	/**
	 * The index within the buttonArray that the data(0) point to. we search the whole array for the value data(0)
	 */
	protected int firstElementIndex = 0;

	/**
	 * Indicates that the number of children still has to be adjusted when data is set.
	 */
	private boolean needsChildAdjust = true;

	/**
	 * This boolean is to indicate that we are within a "looping" scenario for the list.
	 */
	private boolean loopingActive = false;

	/**
	 * Controls whether the current selection gets the focus when data is set.
	 */
	private boolean delegateFocus = true;
	
	/**
	 * Set while setData() arranges the children, so that onChildReArrange() does not assign data.
	 */
	private boolean dataUpdating = false;

	public static final String PROPERTY_DELEGATE_FOCUS = "delegateFocus";
	
	/**
	 * @param assetManager
	 */
	public void initialize(AssetManager assetManager) {

		/**
		 * The assetManager instance is set before calling super.initialize().
		 */
		this.assetManager = assetManager;

		super.initialize(assetManager);

		if (Log.isDebugEnabled())
			Log.debug("DSP: init() with delegateFocus: " + delegateFocus);

		/**
		 * Hide all children until data is available. The arrangement of the children
		 * takes place in the setData() method.
		 */
		hideSpareButtons(0);
		
		addEventListener(this);
	}
	
	public void setProperty(String propertyName, String propertyValue) {
		if(PROPERTY_DELEGATE_FOCUS.equals(propertyName)) {
			// Any value other than "true", null included, turns delegation off.
			delegateFocus = "true".equals(propertyValue);
		}
		super.setProperty(propertyName, propertyValue);		
	}
	
	public String getDefaultProperty(String propertyName) {
		String ret = super.getDefaultProperty(propertyName);
		// if we don't have a custom default value, provide the default value here
		if(ret == null) {
			// Default value "true", but only when the superclass provides no default of its own.
			if(PROPERTY_DELEGATE_FOCUS.equals(propertyName)) {
				ret = Boolean.TRUE.toString();
			}
		}
		return ret;
	}

	protected void adjustNumberOfChildren() {

		if (com.lantator.bluray.Log.isDebugEnabled())
			com.lantator.bluray.Log.debug("DSP: calling adjustNumberOfChildren() for " + getId());
		
		
		// In looping mode the children are adjusted only once. After that, setData() just
		// re-arranges them.
		if (loopingList) {
			
			if (needsChildAdjust) {
				if (com.lantator.bluray.Log.isDebugEnabled())
					com.lantator.bluray.Log.debug("DSP: calling super.adjustNumberofChildren() with looping approach.");
				
				super.adjustNumberOfChildren();
				needsChildAdjust = false;
			}
			
		} else {

			/**
			 * If there is no data available we can leave this method
			 */
			if (data == null || data.length == 0 || assetManager.isDesignTime()) {

				hideSpareButtons(buttons.size());
				
				if (com.lantator.bluray.Log.isDebugEnabled())
					com.lantator.bluray.Log.debug("There is no data yet. so we do not adjust the number of children. ");
				
				return;
				
			}
					
			calculateDimensionAndPositionValues();
			// screen size and child size along the scroll direction
			int myDim = 0, childDim = 0;
			// The screen extent is fixed at 1080 vertically and 1920 horizontally. The first child's
			// size is taken as the size of every item.
			if (type == TYPE_VERTICAL) {
				myDim = 1080;
				childDim = ((SComponent)getChildren().get(0)).bounds.height;
			}
			else if (type == TYPE_HORIZONTAL) {
				myDim = 1920;
				childDim = ((SComponent)getChildren().get(0)).bounds.width;
			}

			/**
			 * Decide based on data.length, childDim and mySize how many children are needed.
			 */
			if (data.length * childDim > mySize) {

				if (com.lantator.bluray.Log.isDebugEnabled()) {
					com.lantator.bluray.Log.debug("DSP: info cannot be displayed within the bounds of the DSP");
					com.lantator.bluray.Log.debug("childbounds: " + childDim);
					com.lantator.bluray.Log.debug("data.length * child.bounds: " + data.length * childDim);
					com.lantator.bluray.Log.debug("mySize: " + mySize);
				}

					// Fits on screen: one child per data entry is created, without looping.
					if(data.length * childDim <= myDim) {
						if (com.lantator.bluray.Log.isDebugEnabled())
							com.lantator.bluray.Log.debug("DSP: info can be displayed within the bounds of the Screen.");

						initPositionCalculationValues();
						initDimensionCalculationValues();
						initCenterFocusCalculationValues();

						createChildren(data.length);
						initButtons(true);
						calculateDimensionAndPositionValues();

						if(!AssetManager.getDefault().isDesignTime()) {
							changeChildNavigationToNavigationHandler();
						}

						arrangeChildren();

						if (scrollType == ST_CENTERFOCUS) {
							calculateCenterPosition();
							calculateMaxOffsetForCenterClamp();
						}
						
						setIndicators();
						return;
					}
				else {
					if (com.lantator.bluray.Log.isDebugEnabled())
						com.lantator.bluray.Log.debug("DSP: info can NOT be displayed within the bounds of the Screen.");
					
					/**
					 * Switch to the looping mode and let the looping approach create the children,
					 * then re-arrange the children once more.
					 */
					loopingList = true;
					needsChildAdjust = true;
					loopingActive = true;
					initPositionCalculationValues();
					initDimensionCalculationValues();
					initCenterFocusCalculationValues();
					
					// Recursive call, now in the looping branch with needsChildAdjust set, so
					// super.adjustNumberOfChildren() runs exactly once.
					adjustNumberOfChildren();
					initButtons(true);
					calculateDimensionAndPositionValues();

					if(!AssetManager.getDefault().isDesignTime()) {
						changeChildNavigationToNavigationHandler();
					}

					arrangeChildren();

					if (scrollType == ST_CENTERFOCUS) {
						calculateCenterPosition();
						calculateMaxOffsetForCenterClamp();
					}
					
					setIndicators();
					return;
				}
				
			}
				
			
			else {
				if (com.lantator.bluray.Log.isDebugEnabled())
					com.lantator.bluray.Log.debug("DSP: info can be displayed within the bounds of the DynScrolledPanel.");
				
				/**
				 * if we got here, then the DynList needs just very few children.
				 * So make sure we have them available and hide the spare ones.
				 */
				initPositionCalculationValues();
				initDimensionCalculationValues();
				initCenterFocusCalculationValues();

				createChildren(data.length);
				initButtons(true);
				calculateDimensionAndPositionValues();

				if(!AssetManager.getDefault().isDesignTime()) {
					changeChildNavigationToNavigationHandler();
				}

				arrangeChildren();

				if (scrollType == ST_CENTERFOCUS) {
					calculateCenterPosition();
					calculateMaxOffsetForCenterClamp();
				}
				
				// Hides the buttons that have no data entry.
				hideSpareButtons(data.length);
				setIndicators();
				
			}
		}
	}


	/**
	 * Hide all buttons starting at the given index.
	 */
	private void hideSpareButtons(int availableListElements) {
		int i = availableListElements;
		
		if (com.lantator.bluray.Log.isDebugEnabled())
			com.lantator.bluray.Log.debug("DSP: disable spare children, that hold no data. " + i + " buttons.size: " + buttons.size());

		for (int j = i; j < buttons.size(); j++) {
			SComponent child = (SComponent) (buttons.get(j));
			
			child.setDefaultPropertyAndApply("visible", "false");
		}
	}


	/**
	 * Create copies of the first child until the given number of children is available.
	 */
	private void createChildren(int totalNeededChildren) {

		int additionalChildren = 0;
		// Never shrinks the list and never copies without a template. An empty list, or a count
		// already large enough, creates nothing.
		if (buttons == null || buttons.size() == 0 || totalNeededChildren <= buttons.size()) {
			additionalChildren = 0;
		} else {
			additionalChildren = totalNeededChildren - buttons.size();
		}
		
		if (com.lantator.bluray.Log.isDebugEnabled())
			com.lantator.bluray.Log.debug("DSP: calling createChildren() ");
		
		if (additionalChildren <= 0) {
			if (com.lantator.bluray.Log.isDebugEnabled())
				com.lantator.bluray.Log.debug("DSP: we do not need to create additional children.");
			return;
		} else if (com.lantator.bluray.Log.isDebugEnabled()) {
			com.lantator.bluray.Log.debug("DSP: weneed to create " + additionalChildren + " additional children."); 
		}

		int newPos;
		// New copies are placed after the current last child, one child size apart along the
		// scroll direction.
		Point initPos = ((SComponent)getChildren().get(getChildren().size() - 1)).getRelativePosition(this);
		Rectangle initDim = ((SComponent)getChildren().get(getChildren().size() - 1)).getBounds();
		// copies made by an earlier call keep their numbers
		int counterID = buttons.size();
		if (type == TYPE_VERTICAL) {
			newPos = initPos.y + initDim.height;
			absPos = getAbsolutePosition().y;
		} else {
			newPos = initPos.x + initDim.width;
			absPos = getAbsolutePosition().x;
		}

		for (int i = 0; i < additionalChildren; i++) {
			SComponent child = null;
			try {
				// Every copy comes from the first child. If deepCopy fails, child stays null and
				// the following property call throws.
				child = ((SComponent)getChildren().get(0)).deepCopy();
				
				} catch (Exception e) {
					if (com.lantator.bluray.Log.isErrorEnabled())
						com.lantator.bluray.Log.error("Could not create deep copy of " + children.get(i), e);
				}

			int inc = 0;
			if (type == TYPE_VERTICAL) {
				inc = ((SComponent)getChildren().get(0)).bounds.height;
				child.setDefaultPropertyAndApply("y", String.valueOf(newPos));
			} else {
				inc = ((SComponent)getChildren().get(0)).bounds.width;
				child.setDefaultPropertyAndApply("x", String.valueOf(newPos));
			}
			child.setDefaultPropertyAndApply("focus", "false");
			// The suffix counts on from the copies already made, so ids stay unique.
			child.setId(child.getId() + "copy" + counterID++);
			
			addChild(child);
			
			if (com.lantator.bluray.Log.isDebugEnabled())
				com.lantator.bluray.Log.debug("SP: adding new component: " + child.getId() + " pos: " + child.bounds.y);
			
			newPos = newPos + inc;
		}
		
		// Navigation is re-linked once after all copies have been added.
		adjustChildrenNavigation();
	}


	protected void onButtonFound() {
		
	}

	/**
	 * Update the visibility, navigation and indicators of the buttons after the data has been set.
	 */
	private void updateButtons() {
		
		if(!loopingList && !loopingActive) {
			int index = 0;
			if (buttons.size() < data.length)
				index = buttons.size();
			else
				index = data.length;

			for (int i = 0; i < index; i++) {
				SComponent child = (SComponent) (buttons.get(i));
				child.setDefaultPropertyAndApply("visible", "true");
			}
			SComponent firstChild = (SComponent) getChildren().get(0);
			// Assumes at least data.length children. The first and last items get an empty
			// neighbour, which stops navigation at the list ends.
			SComponent lastChild = (SComponent) getChildren().get(data.length - 1);
			if (type == TYPE_VERTICAL) {
				firstChild.setDefaultPropertyAndApply("nexttop", "");
				lastChild.setDefaultPropertyAndApply("nextbottom", "");
			} else {
				firstChild.setDefaultPropertyAndApply("nextleft", "");
				lastChild.setDefaultPropertyAndApply("nextright", "");
			}
		} else {
			/**
			 * if we are within the "looping" scenario, then set the visibility of the buttons and 
			 * readjust the navigation.
			 * Additionally the indicators need to be set as well.
			 */
			int totalBtnWidth = 0;
			
			if(type == TYPE_VERTICAL) {
				totalBtnWidth = ((SComponent)this.getChildren().get(0)).bounds.height * (data.length);
			} else if(type == TYPE_HORIZONTAL) {
				totalBtnWidth = ((SComponent)this.getChildren().get(0)).bounds.width * (data.length);
			}
			// The data is wider than the panel, so all buttons are shown and the navigation
			// handler wraps through the data.
			if(totalBtnWidth > mySize) {
				/**
				 * if the complete data does not fit into the panel, then set all buttons to be visible
				 */
				for (int i = 0; i < buttons.size(); i++) {
					SComponent child = (SComponent) (buttons.get(i));
					child.setDefaultPropertyAndApply("visible", "true");
				}
				changeChildNavigationToNavigationHandler();
				setIndicators(true,true);
			} else {

				for (int i = 0; i < data.length; i++) {
					SComponent child = (SComponent) (buttons.get(i));
					child.setDefaultPropertyAndApply("visible", "true");
				}
				// Buttons beyond the data count stay hidden and do not take part in navigation.
				for (int i = data.length; i < buttons.size(); i++) {
					SComponent child = (SComponent) (buttons.get(i));
					child.setDefaultPropertyAndApply("visible", "false");
				}
				changeChildNavigationToNavigationHandler();

				SComponent firstChild = (SComponent) getChildren().get(0);
				SComponent lastChild = (SComponent) getChildren().get(data.length - 1);
				if (type == TYPE_VERTICAL) {
					firstChild.setDefaultPropertyAndApply("nexttop", "");
					lastChild.setDefaultPropertyAndApply("nextbottom", "");
				} else {
					firstChild.setDefaultPropertyAndApply("nextleft", "");
					lastChild.setDefaultPropertyAndApply("nextright", "");
				}
			
				setIndicators(false,false);
			}
			
		}
	}
	
	public void setData(Object[] data) {
		
		/**
		 * Reset the currentSelection to 0
		 */
		currentSelection = 0;

		this.data = data;
		
		// Suppresses data assignment in onChildReArrange() until all children have been arranged.
		this.dataUpdating = true;
		
		// Only the first call (or one after switching to looping) rebuilds the children. Later
		// calls reuse the existing children.
		if (needsChildAdjust) {
			if (com.lantator.bluray.Log.isDebugEnabled())
				com.lantator.bluray.Log.debug("DSP: calling adjustChildren() via setData() method. Necessary to adjust the children on the fly.");
			
			this.adjustNumberOfChildren();

		} else {
			/**
			 * If we do not need to re-adjust the children, then arrange the children with the current set of children
			 * that have already been created.
			 */

			arrangeChildren();
			
		}
		
		this.dataUpdating = false;
		
		/**
		 * The very first button of the buttons vector is not always located at the farest top, left or so.
		 * So we sort the buttons by position and find out the index of the first entry of the buttons vector.
		 */
	
		if(buttons.size() != 0) {
			
		// Made only when buttons exist. The data loop below dereferences buttonArray, so data set
		// on a panel without buttons would fail there.
		buttonArray = (SComponent[])buttons.toArray(new SComponent[buttons.size()]);

		if (type != TYPE_BUTTON_ORDER) {
			SComponent firstButton = buttonArray[0];
			// Sorting by y when vertical and by x otherwise gives the on-screen order. The original
			// first button is kept so its new slot can anchor data[0].
			Arrays.sort(buttonArray, new Comparator() {
				public int compare(Object o1, Object o2) {
					
					int aPos, bPos;
					
					if (type == TYPE_VERTICAL) {
						aPos = ((SComponent)o1).getPosition().y;
						bPos = ((SComponent)o2).getPosition().y;
					} else {
						aPos = ((SComponent)o1).getPosition().x;
						bPos = ((SComponent)o2).getPosition().x;
					}
						
					if (aPos > bPos) {
						return 1;
					} else if (aPos < bPos) {
						return -1;
					} else {
						return 0;
					}
				}
			});
			for (int i = 0; i < buttonArray.length; i++) {
				if (buttonArray[i].equals(firstButton)) {
					firstElementIndex = i;
					break;
				}
			}
		}
		
		}

		// Hides every button. updateButtons() later shows again only those that carry data.
		hideSpareButtons(0);
		
		if ((data != null && data.length != 0) || (buttonArray != null && buttonArray.length != 0)) {
			if (data != null && data.length != 0) {
				
				if (data != null && data.length > 0) {
					for (int i = 0; i < buttonArray.length; i++) {

						if (buttonArray[i] instanceof DynamicItem) {

							// Maps a button at sorted slot i to a data index relative to the slot
							// of the original first button. Example: 5 buttons, firstElementIndex
							// 2, 3 entries: slot 0 gives (0-2)%3 = -2, corrected to 1.
							int index = (i - firstElementIndex) % data.length;

							// The Java remainder keeps the sign of the dividend, so a negative
							// difference has to be shifted back into 0..data.length-1.
							while (index < 0) {
								index = index + data.length;
							}
							Log.debug("setData: DynBtn: id: " + buttonArray[i].getId() + " data: " + data[index] + " index: " + index + " i: " + i);
							
							((DynamicItem) buttonArray[i]).setData(data[index]);
							
						}
						
					}
				}
			} else {
				
				for (int i = 0; i < buttonArray.length; i++) {
					if (buttonArray[i] instanceof DynamicItem) {
						((DynamicItem) buttonArray[i]).setData(null);
					}
				}
			}
			
			if (com.lantator.bluray.Log.isDebugEnabled())
				com.lantator.bluray.Log.debug("Data is set, now put the focus on the currentSelection.");
			
				if (com.lantator.bluray.Log.isDebugEnabled())
					com.lantator.bluray.Log.debug("currentSelection: " + currentSelection);
				if (delegateFocus) {
					setPosition(currentSelection, true, false);
				} else {
					if (com.lantator.bluray.Log.isDebugEnabled())
						com.lantator.bluray.Log.debug("DSP: delegate = false. Will not put focus on the firstEntry.");
					setPosition(currentSelection, false, false);
				}
			
			// Visibility and edge navigation are only set for non-empty data. With empty data the
			// items were cleared above but remain hidden.
			if (data != null && data.length != 0)
                updateButtons();
                
		
		} else {
			if (com.lantator.bluray.Log.isDebugEnabled())
				com.lantator.bluray.Log.debug("setData() no data available. so we return.");
			return;
		}
	}
	
	protected void onChildReArrange(SComponent child, int direction) {
        // Before the first setData() there is nothing to map, and even the superclass
        // re-arrangement is skipped.
        if (data == null)
            return;

		super.onChildReArrange(child, direction);

        int idx = buttons.indexOf(child);
		// While setData() arranges the children it assigns all data itself afterwards, so a
		// re-arrange during that phase must not overwrite items.
		if (idx >= 0 && child instanceof DynamicItem && !dataUpdating) {

			/**
			 * Get the correct data index from the actual button.
			 */
			
			int dataIndex = ((idx + direction * buttonArray.length) % data.length);

			while (dataIndex < 0) {
				dataIndex = dataIndex + data.length;
			}

			DynamicItem btn = ((DynamicItem) child);
            btn.setData(data[dataIndex]);
		}		
	}
	
	public void handleEvent(GUIEvent e) {
		
		// A SELECTED event from the panel itself moves focus to the current selection. Both branches
		// pass true, so delegateFocus has no effect here.
		if(e.getID() == GUIEvent.SELECTED && e.getSource() == this) {
			if(data == null || data.length == 0) {
				return;
			} else {
				if (com.lantator.bluray.Log.isDebugEnabled())
					com.lantator.bluray.Log.debug("DSP: handleEvent.SELECTED with currentSelection: " + currentSelection);
				if(delegateFocus) {
					setPosition(currentSelection, true, false);
				} else {
					setPosition(currentSelection, true, false);
				}
			}
		} else {
			super.handleEvent(e);
		}
	}	
	
	
	/**
	 * Collects all SContainer children as buttons and counts those fully inside the panel bounds.
	 */
	protected void findButtons(List children, boolean recursive) {
		
		// Bounds are shifted to the origin so they can be compared with the children's bounds,
		// which are relative to the panel. numVisible counts only children lying fully inside.
		Rectangle r = getBounds();
		r.x = 0;
		r.y = 0;
		numVisible = 0;
		for(int i=0;i<children.size();i++) {
			SComponent s = (SComponent) (children.get(i));
			if(s instanceof SContainer) {
				addSorted(buttons, s);
				if(r.contains(s.getBounds())) {
					numVisible++;
				}
				s.addEventListener(this);
			}
		}
	}

	
	/**
	 * @return the 'data' Object[]
	 */
	public Object[] getData() {
		return data;
	}
}
