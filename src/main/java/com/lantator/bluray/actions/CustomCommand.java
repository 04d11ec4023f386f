/*
 * Command logic supplied as an implementation, run with the Kaleidoscopelet, VirtualMachine,
 * component and parameter strings.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.Kaleidoscopelet;
import com.lantator.bluray.gui.SComponent;

public abstract interface CustomCommand
{
  public abstract void run(Kaleidoscopelet kaleidoscopelet, VirtualMachine vm, SComponent component, String[] params);
}
