/*
 * Two no-argument callbacks, startLoading and stopLoading, for implementers to receive.
 */
package com.lantator.bluray.gui;

public interface LoadProgressListener
{
  public void startLoading();
  public void stopLoading();
}
