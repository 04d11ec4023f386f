/*
 * Models a nested list of statements whose Block children form if, elseif and else chains, each
 * with an optional Term condition. run walks the list in order and evaluates conditions through
 * the handler's VirtualMachine. It runs Commands and the chosen Blocks, which recurse into their
 * own statements. Adding or inserting sets each child's parent to this block. Removing an if
 * repairs the branch that follows so the chain stays well formed.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.gui.SComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Block extends Statement
{
  public static final String TAG_IF = "if";
  public static final String TAG_ELSEIF = "elseif";
  public static final String TAG_ELSE = "else";
  public static final int ROOT = -1;
  public static final int IF = 0;
  public static final int ELSEIF = 1;
  public static final int ELSE = 2;
  private List statements = new ArrayList();
  private int type;
  private Term condition;

  /**
   * Deep copy: the condition and each Command or Block child are copied and re-parented; children
   * of other Statement types are not copied.
   */
  public Block(Block block)
  {
    this.type = block.type;
    this.enabled = block.enabled;

    this.comment = block.comment;

    if (block.condition != null) {
      this.condition = new Term(block.condition);
      this.condition.setParent(this);
    }

    for (int i = 0; i < block.statements.size(); i++) {
      Statement statement = (Statement)block.statements.get(i);
      if ((statement instanceof Command)) {
        Command command = new Command((Command)statement);
        command.setParent(this);
        this.statements.add(command);
      } else if ((statement instanceof Block)) {
        Block blockCopy = new Block((Block)statement);
        blockCopy.setParent(this);
        this.statements.add(blockCopy);
      }
    }
  }

  public Block(int type) {
    this.type = type;
  }

  /**
   * Any other tag, including null, gives ROOT.
   */
  public Block(String tag) {
    if (TAG_IF.equals(tag))
      this.type = IF;
    else if (TAG_ELSEIF.equals(tag))
      this.type = ELSEIF;
    else if (TAG_ELSE.equals(tag))
      this.type = ELSE;
    else
      this.type = ROOT;
  }

  public static boolean isBlockTag(String tag)
  {
    if ((TAG_IF.equals(tag)) || (TAG_ELSEIF.equals(tag)) || (TAG_ELSE.equals(tag))) {
      return true;
    }
    return false;
  }

  public void addStatement(Statement statement) {
    statement.setParent(this);
    this.statements.add(statement);
  }

  public void insertStatement(Statement statement, int index)
  {
    statement.setParent(this);
    this.statements.add(index, statement);
  }

  /**
   * The condition must not be null, since its parent is set at once.
   */
  public void setCondition(Term condition) {
    this.condition = condition;
    this.condition.setParent(this);
  }

  public void run(CommandHandler handler, SComponent component, boolean userGenerated)
  {
    if (!this.enabled) return;

    // set once a statement has run; an "if" block starts a new branch chain
    boolean doBlock = false;

    for (Iterator it = this.statements.iterator(); it.hasNext(); ) {
      Statement s = (Statement)it.next();
      boolean runStatement = false;
      if ((s instanceof Block)) {
        Block b = (Block)s;

        // Only an if resets the flag, so an elseif or else runs only when nothing since the last
        // if has run.
        if (b.type == IF) doBlock = false;


        // For [if(false), elseif(true), else] the if is skipped, the elseif runs and sets doBlock,
        // and the else is skipped. A null condition counts as true.
        runStatement = (!doBlock) && (
          (b.condition == null) || 
          (b.condition.eval(handler
          .getVM(), component)));
      } else {
        // A plain statement always runs and sets doBlock too, so an elseif or else directly after
        // it is skipped.
        runStatement = true;
      }
      if (runStatement) {
        s.run(handler, component, userGenerated);

        doBlock = true;
      }
    }
  }

  public List getStatements() {
    return this.statements;
  }

  public int getType()
  {
    return this.type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public Term getCondition() {
    return this.condition;
  }

  /**
   * Returns the former index, or -1 when absent; unlike the two-argument form, no following elseif
   * or else is adjusted.
   */
  public int removeStatement(Statement statement) {
    int index = this.statements.indexOf(statement);
    if (index == -1) {
      return index;
    }
    this.statements.remove(statement);
    return index;
  }

  /**
   * With isDeleteRequested the block's children are spliced in where it stood; without it they
   * leave with the block.
   */
  public void removeStatement(Statement statement, boolean isDeleteRequested)
  {
    int index = this.statements.indexOf(statement);
    if (index == -1) return;

    if ((statement instanceof Block)) {
      Block block = (Block)statement;

      // A following elseif becomes the new if, and a following else is dissolved with its children
      // kept in place.
      if ((block.getType() == IF) && (index < this.statements.size() - 1))
      {
        Statement next = (Statement)this.statements.get(index + 1);
        if ((next instanceof Block)) {
          Block nextBlock = (Block)next;
          if (nextBlock.getType() == ELSEIF) {
            nextBlock.type = IF;
          } else if (nextBlock.getType() == ELSE)
          {
            removeStatement(nextBlock, true);
          }
        }
      }

      // For [if{a,b}, else{c}]: the else step gives [if, c], this loop gives [if, a, b, c], and
      // the final removal leaves [a, b, c].
      if (isDeleteRequested == true) {
        List blockChildren = block.getStatements();

        for (int i = 0; i < blockChildren.size(); i++) {
          insertStatement((Statement)blockChildren.get(i), index + i + 1);
        }
      }
    }

    this.statements.remove(statement);
  }

  /**
   * Uses the same four fields as equals; comment is in neither.
   */
  public int hashCode()
  {
    int result = 1;
    result = 31 * result + (this.condition == null ? 0 : this.condition.hashCode());
    result = 31 * result + (this.enabled ? 1231 : 1237);
    result = 31 * result + (this.statements == null ? 0 : this.statements.hashCode());
    result = 31 * result + this.type;
    return result;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Block other = (Block)obj;
    if (this.condition == null) {
      if (other.condition != null)
        return false;
    } else if (!this.condition.equals(other.condition)) {
      return false;
    }if (this.enabled != other.enabled)
      return false;
    if (this.statements == null) {
      if (other.statements != null)
        return false;
    } else if (!this.statements.equals(other.statements)) {
      return false;
    }if (this.type != other.type)
      return false;
    return true;
  }

  /**
   * Each nested block recurses into its own children.
   */
  public void precacheAssets(AssetManager assetManager)
  {
    for (int i = 0; i < this.statements.size(); i++) {
      Statement stmt = (Statement)this.statements.get(i);
      stmt.precacheAssets(assetManager);
    }
  }

  /**
   * Any value other than IF, ELSEIF or ELSE maps to "root".
   */
  public static final String getBlockType(int type) {
    if (type == IF) return TAG_IF;
    if (type == ELSEIF) return TAG_ELSEIF;
    if (type == ELSE) return TAG_ELSE;
    return "root";
  }
}
