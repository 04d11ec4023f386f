/*
 * A fixed pairing of a handler, the media-time stamp at which the coordinator fires it, and opaque
 * data handed back unchanged.
 */
package com.lantator.bluray.feature;

public class FeatureTimeEvent {
  private FeatureTimeHandler handler;
  private long timeStamp;
  private Object data;

  public FeatureTimeEvent(FeatureTimeHandler handler, long timeStamp, Object data) {
    this.handler = handler;
    this.timeStamp = timeStamp;
    this.data = data;
  }

  public FeatureTimeHandler getHandler() {
    return handler;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public Object getData() {
    return data;
  }
}
