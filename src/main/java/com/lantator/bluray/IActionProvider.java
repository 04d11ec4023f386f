package com.lantator.bluray;

import com.lantator.bluray.actions.Action;

import java.util.List;

/**
 * Objects implementing this interface are providing an {@link Action} to something else.
 */
public interface IActionProvider {

	/**
	 * Returns an id for the action provider.
	 */
	abstract String getId();

	/**
	 * Gets the action with the given id.
	 * 
	 * @param actionId
	 */
	abstract Action getAction(String actionId);
	
	/**
	 * Gets the list of actions from this provider
	 */
	public List getActions();

	/**
	 * Adds an action.
	 * @param action
	 */
	abstract void addAction(Action action);
	
	/**
	 * Removes the action with the given id and returns it.
	 * @param actionId
	 */
	abstract Action removeAction(String actionId);
	
	
	public void renameAction(String actionId, String newActionId);
	
	/**
	 * interactiveComponentConstant names the interactive component to check.
	 */
	abstract boolean isComponentProhibitedSet(int interactiveComponentConstant);

}
