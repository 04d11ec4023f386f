/*
 * Builds and evaluates boolean expression trees for script conditions. Each Term has a type code
 * and a list of operands, where each operand is either a String or a nested Term. Evaluation asks
 * the VirtualMachine to resolve the strings and compare them. Tag names map to type codes so that
 * parsed markup can build a Term. The editing methods keep parent links up to date, and they fold
 * a connective that has only one Term operand left into its parent Term or into the owning Block's
 * condition.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.gui.SComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class Term {
    
    /**
     * TAGS
     */
    public static final String TAG_AND = "and";
    public static final String TAG_OR = "or";
    public static final String TAG_NOT = "not";
    public static final String TAG_EQUALS = "equals";
    public static final String TAG_NOTEQUALS = "notequals";
    public static final String TAG_LESSTHAN = "lessthan";
    public static final String TAG_GREATERTHAN = "greaterthan";
    public static final String TAG_LESSOREQUAL = "lessorequal";
    public static final String TAG_GREATEROREQUAL = "greaterorequal";
    public static final String TAG_EQUALS_COMPONENT = "equalscomponent";
    
    /**
     * The position of each tag must match its type constant (AND = 0 up to EQUALS_COMPONENT = 9),
     * because the tag lookup and getTermTag both use the array index as the type code.
     */
    private static String tagNames[] = {TAG_AND, TAG_OR, TAG_NOT, TAG_EQUALS,
            TAG_NOTEQUALS, TAG_LESSTHAN, TAG_GREATERTHAN, TAG_LESSOREQUAL, TAG_GREATEROREQUAL, TAG_EQUALS_COMPONENT};
    
    // type descriptors
    public static final int BASE = -1;
    public static final int AND = 0;
    public static final int OR = 1;
    public static final int NOT = 2;
    public static final int EQUALS = 3;
    public static final int NOTEQUALS = 4;
    public static final int LESSTHAN = 5;
    public static final int GREATERTHAN = 6;
    public static final int LESSOREQUAL = 7;
    public static final int GREATEROREQUAL = 8;
    public static final int EQUALS_COMPONENT = 9;
    
    private static final HashMap tagIndexes = new HashMap();
    
    static {
      for(int i=0; i<tagNames.length; i++)
        tagIndexes.put(tagNames[i], new Integer(i));
    }
    
    private static int tagIndex(String tag) {
      Integer i;
      
      if((i = (Integer)tagIndexes.get(tag))!=null)
        return i.intValue();
      
      // An unknown tag gets BASE. A Term built from it evaluates its first operand as a plain
      // boolean.
      return BASE;
    }
    
    public static boolean isTermTag(String tag) {
      if(tagIndex(tag)!=BASE)
        return true;
      return false;
    }
    
    /**
     * The type must be between 0 and 9. BASE (-1) throws ArrayIndexOutOfBoundsException here.
     */
    public static String getTermTag(int type) {
      return tagNames[type];
    }
    
    /**
     * MEMBER VARIABLES ------------------------------------------------------------------------------------------
     */
    
    private int type;
    /**
     * The parent is either a Term or a Block, and removeTerm casts it to one or the other.
     */
    private Object parent;
    
    
    private String comment;
    
    private List terms = new ArrayList();
    
    /**
     * CONSTRUCTORS
     */
    public Term(int type, Object op1, Object op2) {
      this.type = type;
      // addTerm skips nulls, so a null operand simply leaves the Term with fewer operands.
      addTerm(op1);
      addTerm(op2);
    }
    
    public Term(String tag, Hashtable params) {
      type = tagIndex(tag);
      
      // Operands read from markup are always strings. Nested Terms have to be added afterwards.
      String op1Str = (String)params.get("arg0");
      if(op1Str != null)
        addTerm(op1Str);
      
      String op2Str = (String)params.get("arg1");
      if(op2Str != null)
        addTerm(op2Str);
    }
    
    /**
     * Makes a deep copy in which each nested Term is copied and linked to this copy. The copy's
     * own parent is left unset, and any operand that is neither a String nor a Term is dropped.
     */
    public Term(Term orig) {
      this.comment = orig.comment;
      this.type = orig.type;
      
      for (int i=0; i<orig.terms.size(); i++) {
        Object o;
        if((o = orig.terms.get(i)) instanceof Term) {
          Term origTerm = (Term)o;
          
          Term t = new Term(origTerm);
          t.setParent(this);
          
          terms.add(t);
        } else if(o instanceof String){
          terms.add((String)o);
        }
      }
    }
    
    /**
     * ASSEMBLE ------------------------------------------------------------------------------------------
     */
    
    public void addTerm(Object t) {
      addTerm(t, terms.size());
    }
    
    public void addTerm(Object t, int index) {
      
      if(t!=null) {
        // The index must be between 0 and the current size, or the list throws
        // IndexOutOfBoundsException. A Term operand is linked back to this term as its parent.
        terms.add(index, t);
        if(t instanceof Term)
          ((Term)t).setParent(this);
      }
      
    }
    
    /**
     * EVALUATE ----------------------------------------------------------------------------------------------
     */
    private static boolean evalOperand(VirtualMachine vm, Object op, SComponent src) {
      boolean result = false;
      
      if(op instanceof Term) {
        result = ((Term)op).eval(vm, src);
      } else if(op instanceof String) {
        // A string operand is resolved by the VM; it counts as true if its value is "true".
        result = vm.getValueBoolean((String)op);
      }
      
      return result;
    }
    
    private String resolveString(int n, SComponent src) {
      Object o;
      
      // A Term operand has no string form, so it gives null.
      if(!((o = terms.get(n)) instanceof String))
        return null;
      
      String str = (String)o;
      SComponent target;
      
      // Strings that are "/" or that start with "this" or "parent" are treated as component paths
      // from src and replaced by the found component's full id. If no component is found, the text
      // is kept as written. src must not be null in this case.
      if(str!=null && ("/".equals(str) || str.startsWith("this") || str.startsWith("parent"))) {
        if((target = src.getChild(str))!=null)
          return target.getFQId();
      }
      
      return str;
    }
    
    public boolean eval(VirtualMachine vm, SComponent src) {
      // Every type reads operand 0, so a Term with no operands throws IndexOutOfBoundsException.
      Object o = terms.get(0);
      String first = resolveString(0, src);
      
      switch(type) {
        case(AND):
        {
          boolean result = evalOperand(vm, o, src);
          
          // AND stops at the first false operand. For example, "$a" set to "true" and "$b" unset
          // gives false, and nothing after "$b" is evaluated.
          for(int i=1; (result) && i<terms.size(); i++) {
            Object t = terms.get(i);
            result &= evalOperand(vm, t, src);
          }
          
          return result;
        }
        case(OR):
        {
          boolean result = evalOperand(vm, o, src);
          
          // OR has no early exit, so every operand is evaluated, including each nested Term.
          for(int i=1; i<terms.size(); i++) {
            Object t = terms.get(i);
            result |= evalOperand(vm, t, src);
          }
          
          return result;
        }
        case(NOT):
        {
          // NOT only looks at its first operand.
          if(!evalOperand(vm, o, src))
            return true;
          else
            return false;
        }
        case(EQUALS):
        {
          // Both sides are resolved through the VirtualMachine and compared as numbers when both
          // parse as int, so "07" equals "7". Otherwise they are compared as strings.
          return vm.equals(first, resolveString(1, src));
        }
        case(NOTEQUALS):
        {
          if(!vm.equals(first, resolveString(1, src)))
            return true;
          else
            return false;
        }
        case(LESSTHAN):
        {
          // The ordering comparisons read both sides as long, and a side that does not parse
          // counts as 0.
          return vm.lessThan(first, resolveString(1, src));
        }
        case(GREATERTHAN):
        {
          return vm.greaterThan(first, resolveString(1, src));
        }
        case(LESSOREQUAL):
        {
          return vm.lessOrEqual(first, resolveString(1, src));
        }
        case(GREATEROREQUAL):
        {
          return vm.greaterOrEqual(first, resolveString(1, src));
        }
        case(EQUALS_COMPONENT):
        {
          return vm.equalsComponent(src, first, resolveString(1, src));
        }
        default:
        {
          // tries to resolve contents as either register, literal, or boolean expression
          return vm.getValueBoolean(first);
          
        }
      }
      
    }
    
    /**
     * GET/SET ----------------------------------------------------------------------------------------------
     */
    
    public List getTerms() {
      return terms;
    }
    
    public Object getTerm(int selector) {
      return terms.get(selector);
    }
    
    public int getType() {
      return type;
    }
    
    public void setType(int type) {
      this.type = type;
    }
    
    public Object getParent() {
      return parent;
    }
    
    public void setParent(Object p) {
      this.parent = p;
    }
    
    /**
     * Only AND, NOT and OR are connectives. Every other type, including BASE, counts as basic.
     */
    public boolean isBasicType() {
      if(type==AND || type==NOT || type==OR) {
        return false;
      } else {
        return true;
      }
    }
    
    /**
     * Removes a term without collapsing any boolean parents
     */
    public int removeTermOnly(Term term) {
      // Returns the operand's former index, or -1 if it is absent, and leaves the rest of the tree
      // as it is. contains and indexOf use the structural equals below, so the first equal operand
      // is the one matched.
      if(!terms.contains(term))
        return -1;
      
      int result = terms.indexOf(term);
      terms.remove(term);
      return result;
    }
    
    public void removeTerm(Term term) {
      if(!terms.contains(term))
        return;
      
      // Removing a NOT operand unwraps it: the NOT is replaced by its inner operand, which must be
      // a Term or the cast throws.
      if(term.getType()==Term.NOT && term.getTerms().size()>0) {
        // unwrap a NOT term: replace it by its operand
        replaceTerm(term, (Term)term.getTerm(0));
        return;
      }
      
      terms.remove(term);
      
      // A NOT that loses its operand is removed itself. If a Block owns it, that block is removed
      // from its parent block; otherwise the NOT is removed from its parent Term, which can
      // collapse further up the tree.
      if(type == Term.NOT) {
        if(parent instanceof Block) {
          Block block = (Block)parent;
          block.getParent().removeStatement(block, true);
        } else {
          ((Term)parent).removeTerm(this);
        }
        
        return;
      }
      
      // collapse parent terms when a single Term operand is left
      if(terms.size() != 1 || !(getTerm(0) instanceof Term))
        return;
      Term t1 = (Term)getTerm(0);
      
      if(parent instanceof Block) {
        ((Block)parent).setCondition(t1);
        return;
      }
      
      ((Term)parent).replaceTerm(this, t1);
    }
    
    public void setTerm(int n, Object o) {
      terms.set(n, o);
      
      if(o instanceof Term)
        ((Term)o).setParent(this);
    }
    
    public void replaceTerm(Term oldterm, Term newterm) {
      int n;
      
      // Nothing changes if oldterm is not an operand of this term.
      if((n = terms.indexOf(oldterm))!= -1) {
        terms.set(n, newterm);
        newterm.setParent(this);
      }
    }
    
    /**
     * EQUALS -------------------------------------
     */
    public int hashCode() {
      // Hash and equality are structural. They depend only on the type and the operands, compared
      // recursively through List.equals, and ignore the comment and parent. superHash and
      // superEquals give identity instead.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((terms == null) ? 0 : terms.hashCode());
      result = prime * result + type;
      return result;
    }
    
    public int superHash() {
      return super.hashCode();
    }
    
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Term other = (Term) obj;
      if (terms == null) {
        if (other.terms != null)
          return false;
      } else if (!terms.equals(other.terms))
        return false;
      if (type != other.type)
        return false;
      return true;
    }
    
    public boolean superEquals(Object obj) {
      return super.equals(obj);
    }
    
    /**
     * UTILITY ----------------------------------------------------------------------------------------------- 
     */
    
    public String getComment() {
      return comment;
    }
    
    public void setComment(String str) {
      comment = str;
    }
    
    public String toString() {
      StringBuffer sb = new StringBuffer();
      
      // NOT prints only its first operand. Other types join their operands with the tag, for
      // example "Term [$a and $b]". An empty operand list throws.
      if(type==NOT) {
        sb.append(" not ");
        sb.append(terms.get(0).toString());
      } else {
        for(int i=0; i<terms.size()-1; i++) {
          sb.append(terms.get(i).toString());
          sb.append(' ');
          sb.append(getTermTag(type));
          sb.append(' ');
        }
        sb.append(terms.get(terms.size()-1).toString());
      }
      
      return new StringBuffer("Term [").append(sb.toString()).append("]").toString();
    }
    
}
