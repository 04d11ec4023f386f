package com.lantator.bluray.gui;

/**
 * Implemented by children of DynScrolledPanel so they can receive their entry from the panel's
 * data array.
 */
public interface DynamicItem {

    /**
     * Used to set data in the object. You have to specify an application specific structure.
     * A target data structure has to be used by objects implementing this interface to interpret
     * the data.
     * @param data
     */
    public void setData(Object data);
}
