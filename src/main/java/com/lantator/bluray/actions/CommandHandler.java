/*
 * Executes commands for a component and supplies the VirtualMachine that Block conditions evaluate
 * against.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.gui.SComponent;

public abstract interface CommandHandler extends RegisterAccessProvider
{
  public abstract void runCommand(SComponent component, Command command);

  public abstract VirtualMachine getVM();
}
