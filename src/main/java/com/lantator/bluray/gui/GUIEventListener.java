/*
 * Callback through which components are handed each GUIEvent to react to.
 */
package com.lantator.bluray.gui;

import java.util.EventListener;

public interface GUIEventListener extends EventListener
{
  public void handleEvent(GUIEvent e);
}
