/*
 * Callbacks the coordinator invokes when an event or counter fires.
 */
package com.lantator.bluray.feature;

public interface FeatureTimeHandler {
  public abstract void handleTimeEvent(FeatureTimeEvent event);

  public abstract void handleCounter(FeatureCounter counter);
}
