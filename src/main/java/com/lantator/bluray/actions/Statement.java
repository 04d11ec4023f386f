/*
 * Base class for executable statements that belong to a Block. It holds the parent block, a
 * comment and an enabled flag, and it leaves running and asset precaching to each subclass.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.gui.SComponent;

public abstract class Statement {
  
  protected Block parent;
  protected String comment;
  protected boolean enabled = true;
  
  public Statement() {
    
  }
  
  
  
  /**
   * The user-generated flag is passed through to the subclass, which decides what it means.
   */
  public abstract void run(CommandHandler ch, SComponent src, boolean userGenerated);
  
  public void setParent(Block block) {
    parent = block;
  }
  
  public Block getParent() {
    return parent;
  }
  
  public void setComment(String comment) {
    this.comment = comment;
  }
  
  public String getComment() {
    return comment;
  }
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
  public boolean isEnabled() {
    return enabled;
  }
  
  /**
   * superHash and superEquals give Object's identity hash and equality, even if a subclass
   * overrides hashCode or equals.
   */
  public int superHash() {
    return super.hashCode();
  }
  
  public boolean superEquals(Object obj) {
    return super.equals(obj);
  }
  
  public abstract void precacheAssets(AssetManager am);
  
  
}
