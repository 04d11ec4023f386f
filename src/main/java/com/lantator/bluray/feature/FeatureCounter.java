/*
 * Carries one countdown for the time coordinator: the handler to call, an opaque data object, the
 * remaining time, and flags that let it tick while not playing or hold it paused.
 */
package com.lantator.bluray.feature;

public class FeatureCounter {
  private FeatureTimeHandler handler;
  private Object data;
  
  private boolean forced;
  private boolean paused;
  
  /**
   * Decremented directly by the coordinator on each update.
   */
  public int time;
  
  public FeatureCounter(FeatureTimeHandler handler, int time, Object data, boolean forceUpdate) {
    this.handler = handler;
    this.time = time;
    this.data = data;
    this.forced = forceUpdate;
    this.paused = false;
  }

  public FeatureTimeHandler getHandler() {
    return handler;
  }

  public Object getData() {
    return data;
  }
  
  public boolean forceUpdate() {
    return this.forced;
  }
  
  public boolean pausing() {
    return this.paused;
  }
  
  public void pause(boolean paused) {
    this.paused = paused;
  }
}
