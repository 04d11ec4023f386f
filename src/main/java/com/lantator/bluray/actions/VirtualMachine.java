/*
 * Stores script variables as strings and carries out the arithmetic, string and comparison
 * operations on them. A name that starts with "$" is a variable. If it is a register, its value
 * goes through the RegisterAccessProvider; otherwise it is kept in a local table. Any other text
 * is a literal. Every operation reads through getValue and writes through setVar.
 * setRegisterAccess must be called before registers are read, because reading one with no provider
 * throws.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.Log;
import com.lantator.bluray.gui.SComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class VirtualMachine {
    
  /**
   * A Hashtable takes no null values, which is why setVar turns a null value into "" first.
   */
  private final Map customVars = new Hashtable();
    private RegisterAccessProvider registerAccess;
    
    /**
     * A list copy of REGISTERS, used for the membership check in isRegister.
     */
    private static final List registerNames = new ArrayList();
    static {
        for (int i=0; i<RegisterAccessProvider.REGISTERS.length; i++)
            registerNames.add(RegisterAccessProvider.REGISTERS[i]);
    }
    
    public void setRegisterAccess(RegisterAccessProvider access) {
        registerAccess = access;
    }
    
    // ------------------ SET ------------------------------
    public void setVar(String name, String s) {
        if (name==null)
            throw new IllegalArgumentException("Variable name cannot be null");
        if (s==null)
            s = "";
        // Register writes go to the provider, and any exception is ignored, including the one
        // thrown when no provider is set.
        if (isRegister(name)) {
            try {
                registerAccess.setRegisterValue(name, s);
            } catch(Exception ex) {}
        } else {
            // Names are stored as given. getValue only looks up names that start with "$", so a
            // name without it can be set but reads back as itself.
            if (s != null)
                customVars.put(name, s);
        }
    }
    
    public void setVar(String name, long l) {
        setVar(name, Long.toString(l));
    }
    
    public void setVar(String name, boolean flag) {
        setVar(name, Boolean.valueOf(flag).toString());
    }
    
    /**
     * Stores the component's id, so comp must not be null.
     */
    public void setVar(String name, SComponent comp) {
        setVar(name, comp.getId());
    }
    
    // ------------------ OPS ------------------------------
    
    public void addVar(String name, long l) {
        // Reads, changes and writes the value as a long. A missing or non-numeric value counts as
        // 0, so adding 5 to an unset "$x" stores "5". Overflow wraps around as long arithmetic
        // does.
        setVar(name, getValueLong(name) + l);
    }
    
    public void subVar(String name, long l) {
        setVar(name, getValueLong(name) - l);
    }
    
    public void mulVar(String name, long l) {
        setVar(name, getValueLong(name) * l);
    }
    
    public void divVar(String name, long l) {
        // A zero divisor leaves the variable unchanged. Division truncates toward zero, so -7 / 2
        // gives -3 and -7 % 2 gives -1.
        if (l != 0)
            setVar(name, getValueLong(name) / l);
    }
    
    public void modVar(String name, long l) {
        if (l != 0)
            setVar(name, getValueLong(name) % l);
    }
    
    // ------------------- UTILS -----------------------------
    
    public boolean hasCustomVar(String name) {
        return customVars.containsKey(name);
    }
    
    // ------------------- STRINGS ---------------------------
    
    public void stringConcat(String dest, String a, String b) {
        // debug
        if (Log.isDebugEnabled())
            Log.debug("Concat to "+dest+": \""+a+"\" and \""+b+"\"");
        
        if (a == null)
            a = "";
        if (b == null)
            b = "";
        // a and b are joined as written, not resolved through getValue, while stringAppend and
        // stringPrepend do read the current value of dest.
        setVar(dest, ""+a+b);
    }
    
    public void stringAppend(String dest, String a) {
        String v = getValue(dest);
        if (v==null) v = "";
        if (a==null) a = "";
        setVar(dest, ""+v+a);
    }
    
    public void stringPrepend(String dest, String a) {
        String v = getValue(dest);
        if (a==null) a = "";
        if (v==null) v = "";
        setVar(dest, ""+a+v);
    }
    
    public void stringSubstring(String dest, String source, int start, int end) {
        if (source == null)
            source = "";
        
        // start is raised to 0 if negative, and end is cut to the length. A negative end means "to
        // the end": for "hello" with 1 and -1, end becomes 5 and the result is "ello". If start is
        // past end, substring throws and the result is "".
        start = Math.max(start, 0);
        end = Math.min(end, source.length());
        if (end < 0) end = source.length();
        
        String result = null;
        try {
            result = source.substring(start, end);
        } catch(Exception ex) {
            result = "";
        }
        
        setVar(dest, result);
    }
    
    public void stringIndexOf(String dest, String source, String strToFind) {
        // A string that is not found gives -1, which is stored as "-1".
        int i = source.indexOf(strToFind);
        setVar(dest, i);
    }
    
    // ------------------ GET ------------------------------
    public String getValue(String name) {
        if (name == null || name.length() == 0)
            return null;
        
        String s = name;
        
        // Only "$" names are looked up, and any other text is returned as a literal, so "42" stays
        // "42". A null register value becomes "null", and an unknown custom variable gives null.
        if (name.charAt(0) == '$') {
            if (isRegister(s))
                s = ""+ registerAccess.getRegisterValue(s);
            else
                s = (String)customVars.get(s);
        }
        return s;
    }
    
    public long getValueLong(String name) {
        try {
            // A null or non-numeric value gives 0 instead of throwing.
            return Long.parseLong(getValue(name));
        } catch(Exception ex) {
            return 0;
        }
    }
    
    public boolean getValueBoolean(String name) {
        try {
            // The match ignores case, so the literal "TRUE" also counts as true.
            return "true".equalsIgnoreCase(getValue(name));
        } catch(Exception ex) {
            return false;
        }
    }
    
    // --------------- COMPARISON --------------------------
    public boolean equals(String a, String b) {
        
        a = getValue(a);
        b = getValue(b);
        
        try {
            // Two values that both parse as int are compared as numbers, so "010" equals "10".
            // Otherwise they are compared as strings with null treated as "", so an unset variable
            // equals "".
            return Integer.parseInt(a) == Integer.parseInt(b);
        } catch(NumberFormatException nfx) {
            // Try string compare
            if (a == null)
                a = "";
            if (b == null)
                b = "";
            return a.equals(b);
        }
    }
    
    public boolean equalsComponent(SComponent src, String a, String b) {
        
        a = getValue(a);
        b = getValue(b);
        
        try {
            // Both resolved values are used as component paths from src and are equal only when
            // they give the same instance. If both lookups return null, they also count as equal.
            SComponent c1 = src.getChild(a);
            SComponent c2 = src.getChild(b);
            
            return c1 == c2;
        } catch(Exception ex) {
            return false;
        }
    }
    
    /**
     * Both values are compared as long, and any that do not parse count as 0.
     */
    public boolean lessThan(String a, String b) {
        if(getValueLong(a) < getValueLong(b))
            return true;
        return false;
    }
    
    public boolean greaterThan(String a, String b) {
        if(getValueLong(a) > getValueLong(b))
            return true;
        return false;
    }
    
    public boolean lessOrEqual(String a, String b) {
        if(getValueLong(a) <= getValueLong(b))
            return true;
        return false;
    }
    
    public boolean greaterOrEqual(String a, String b) {
        if(getValueLong(a) >= getValueLong(b))
            return true;
        return false;
    }
    
    // ---------------- UTIL ------------------------------
    public static boolean isRegister(String varname) {
        if (varname == null)
            throw new IllegalArgumentException("Variable name cannot be null");
        
        // True for a listed name, or for a GPR or PSR prefix followed by text that parses as int.
        // "$gpr3" matches; "$gprX" and the bare "$gpr" do not.
        if (registerNames.contains(varname)) {
            return true;
        } else if (varname.startsWith(RegisterAccessProvider.GPR) ||
                varname.startsWith(RegisterAccessProvider.PSR)) {
            try {
                Integer.parseInt(varname.substring(4));
                return true;
            } catch(Exception ex) {
                
            }
        }
        
        return false;
    }
    
    public void dumpState() {
        if (Log.isInfoEnabled()) {
            Log.info("===== Virtual Machine State =====");
            // Logs only custom variables, sorted by name. Register values are not included.
            Vector keys = new Vector(customVars.keySet());
            Collections.sort(keys);
            
            for (Iterator it = keys.iterator(); it.hasNext(); ) {
                String key = (String)it.next();
                String val = (String)customVars.get(key);
                Log.info(key+" = "+val);
            }
            Log.info("=================================");
        }
    }
}
