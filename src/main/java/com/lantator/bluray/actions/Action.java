/*
 * An Action is a named script: a root Block of statements (commands, and nested blocks that can
 * carry conditions), optional argument names, and two prohibition bitmasks. Before the root block
 * runs, run binds each argument name in the handler's VirtualMachine, so the statements can read
 * those variables. ActionLoader builds an Action from XML parse callbacks. It keeps stacks of open
 * blocks and terms so that each nested element attaches to its enclosing parent. equals and
 * hashCode compare the id, the configured prohibitions and the root block, while superEquals and
 * superHashCode keep object identity available.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Log;
import com.lantator.bluray.gui.SComponent;
import com.lantator.util.xml.DocHandler;
import com.lantator.util.xml.ParserException;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class Action {

    public static final String TAG_COMMAND = "command";
    public static final String TAG_CONDITION = "condition";
    public static final String ATTR_COMMENT = "comment";
    public static final String ATTR_DISABLED = "disabled";

    private String actionId;

    private Block rootBlock;

    /**
     * The active prohibition mask; applyProhibitions ORs the configured bits into it, and nothing
     * in that method clears them.
     */
    protected int actionProhibited;

    /**
     * The configured prohibition mask, filled from the "prohibit" attribute or set through the
     * setters.
     */
    protected int actionProhibitions;

    private SComponent component;

    /**
     * Variable names that run binds by position to the args it receives.
     */
    private String[] argNames;
	
	public Action(String actionId, String[] argNames) {
        this.rootBlock = new Block(Block.ROOT);
        actionProhibited = 0;
        actionProhibitions = 0;
        this.actionId = actionId;
        this.argNames = argNames;
    }

    /**
     * The argNames array is copied, the component reference is shared, and the root block is
     * copied through Block's copy constructor.
     */
    public Action(Action action) {
        this.rootBlock = new Block(Block.ROOT);
        actionProhibited = 0;
        actionProhibitions = 0;
        this.actionId = action.actionId;
        this.actionProhibited = action.actionProhibited;
        this.actionProhibitions = action.actionProhibitions;
        if (action.argNames != null) {
            this.argNames = new String[action.argNames.length];
            System.arraycopy(action.argNames, 0, this.argNames, 0, action.argNames.length);
        }
        this.component = action.component;
        this.rootBlock = new Block(action.rootBlock);
    }

    public void run(CommandHandler ch, SComponent c, String[] args, boolean userGenerated) {
        if (Log.isDebugEnabled()) {
            // Each argument that is not null, "" or " " is logged with its index; for example,
            // {"a", "", "b"} gives ", #0: a, #2: b".
            StringBuffer buff = new StringBuffer();
            if (args != null) {
                int i = 0;
                do {
                    if (i >= args.length) {
                        break;
                    }
                    if (args[i] != null && !args[i].equals("") && !args[i].equals(" ")) {
                        buff.append(new StringBuffer(", #").append(i).append(": ").append(args[i]).toString());
                    }
                    i++;
                } while (true);
            }
            Log.debug(new StringBuffer("Action ").append(c).append(".").append(actionId).append(".run()").append(buff.toString()).toString());
        }
        // Each name gets args[i], or "" when args is null, so a non-null args must have at least
        // as many elements as argNames.
        if (argNames != null) {
            VirtualMachine vm = ch.getVM();
            for (int i = 0; i < argNames.length; i++) {
                vm.setVar(argNames[i], args == null ? "" : args[i]);
            }
        }
        // Variables are set before the root block runs, so its commands see the new values.
        rootBlock.run(ch, c, userGenerated);
    }

    public void addCommand(Command c) {
        rootBlock.addStatement(c);
    }

    public void setId(String actionId) {
        this.actionId = actionId;
    }

    public String getId() {
        return actionId;
    }

    public void applyProhibitions() {
        // Because this is an OR, repeated calls have no further effect and bits already set stay
        // set.
        actionProhibited |= actionProhibitions;
    }

    public void setComponent(SComponent component) {
        this.component = component;
    }

    public SComponent getComponent() {
        return component;
    }

    public Block getRoot() {
        return rootBlock;
    }

    public void setRoot(Block rootBlock) {
        this.rootBlock = rootBlock;
    }

    public String[] getArgNames() {
        return argNames;
    }

    public void setArgNames(String[] argNames) {
        this.argNames = argNames;
    }

    /**
     * Uses the same three fields as equals, so equal actions hash alike; actionProhibited,
     * component and argNames are ignored by both.
     */
    public int hashCode() {
        int result = 1;
        result = 31 * result + actionProhibitions;
        result = 31 * result + (actionId != null ? actionId.hashCode() : 0);
        result = 31 * result + (rootBlock != null ? rootBlock.hashCode() : 0);
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Action other = (Action) obj;
        if (actionProhibitions != other.actionProhibitions) {
            return false;
        }
        if (actionId == null) {
            if (other.actionId != null) {
                return false;
            }
        } else if (!actionId.equals(other.actionId)) {
            return false;
        }
        if (rootBlock == null) {
            if (other.rootBlock != null) {
                return false;
            }
        } else if (!rootBlock.equals(other.rootBlock)) {
            return false;
        }
        return true;
    }

    /**
     * Identity-based hash and equality, for callers that need them despite the overrides above.
     */
    public int superHashCode() {
        return super.hashCode();
    }

    public boolean superEquals(Object obj) {
        return super.equals(obj);
    }

    public void precacheAssets(AssetManager assetManager) {
        rootBlock.precacheAssets(assetManager);
    }

    public void setComment(String comment) {
        rootBlock.setComment(comment);
    }

    public String getComment() {
        return rootBlock.getComment();
    }

    public int getActionProhibitions() {
        return actionProhibitions;
    }

    public boolean isActionProhibitionSet(int prohibition) {
        if ((actionProhibitions & prohibition) != 0) {
            return true;
        }
        return false;
    }

    public void setActionProhibitions(int actionProhibitions) {
        this.actionProhibitions = actionProhibitions;
    }

    public void setActionProhibition(int prohibition, boolean yes) {
        if (yes) {
            actionProhibitions |= prohibition;
        } else {
            // XOR with 0xffffffff inverts the mask, so only the given bits are cleared; for
            // example, 0b0110 with prohibition 0b0010 gives 0b0100.
            actionProhibitions &= prohibition ^ 0xffffffff;
        }
    }

    public int getActionProhibited() {
        return actionProhibited;
    }

    public boolean isActionProhibitedSet(int prohibition) {
        if ((actionProhibited & prohibition) != 0) {
            return true;
        }
        return false;
    }

    public void setActionProhibited(int actionProhibited) {
        this.actionProhibited = actionProhibited;
    }

    /**
     * DocHandler that builds an Action while a document is parsed; afterwards getAction returns
     * the Action from the last action element.
     */
    public static class ActionLoader implements DocHandler {

        /**
         * When keepComments is false, every comment is stored as null; keepDisabled keeps disabled
         * blocks and commands in the tree, marked as not enabled.
         */
        private boolean keepComments;
        private boolean keepDisabled;
        private Action action;
        private Block block;
        private Term term;
        private Command command;
        private Stack blockStack;
        private Stack termStack; 

        public ActionLoader(boolean keepComments, boolean keepDisabled) {
            action = null;
            block = null;
            term = null;
            command = null;
            blockStack = new Stack();
            termStack = new Stack();
            this.keepComments = keepComments;
            this.keepDisabled = keepDisabled;
        }

        public void startDocument() throws ParserException {
        }

        public void endDocument() throws ParserException {
        }

        public void startElement(String name, Hashtable atts) throws ParserException {
            String comment = keepComments ? (String) atts.get("comment") : null;
            boolean disabled = "true".equals(atts.get(Action.ATTR_DISABLED));
            if ("action".equals(name)) {
                Vector v = new Vector();
                // Only param0 to param7 are read, and gaps close up: param0 and param2 give
                // {param0 value, param2 value}, so the second name binds to args[1].
                for (int i = 0; i < 8; i++) {
                    String s = (String) atts.get(new StringBuffer("param").append(i).toString());
                    if (s != null) {
                        v.add(s);
                    }
                }

                String[] argNames = null;
                // With no params, argNames stays null and run binds no variables.
                if (!v.isEmpty()) {
                    argNames = new String[v.size()];
                    v.copyInto(argNames);
                }
                String prohibit = (String) atts.get("prohibit");
                action = new Action((String) atts.get("id"), argNames);
                action.setComment(comment);
                block = action.getRoot();
                if (prohibit != null) {
                    action.actionProhibitions |= SComponent.WidgetLoader.mapProhibitions(prohibit);
                }
            } else if (Block.isBlockTag(name)) {
                Block b = new Block(name);
                b.setComment(comment);
                b.setEnabled(!disabled);
                // A disabled block that is not kept is still made current and pushed, so its
                // children attach to it and are dropped along with it.
                if (!disabled || keepDisabled) {
                    // block is null when a block tag appears before any action element; that block
                    // is then attached to nothing.
                    if (block != null) {
                        block.addStatement(b);
                    }
                }
                block = b;
                blockStack.push(b);
            } else if (Term.isTermTag(name)) {
                Term b = new Term(name, atts);
                b.setComment(comment);
                // The outermost term of a group becomes the condition of the current block; nested
                // terms are added to the term that encloses them.
                if (termStack.isEmpty()) {
                    if (block != null) {
                        block.setCondition(b);
                    }
                } else {
                    term.addTerm(b);
                }
                term = b;
                termStack.push(b);
            } else if (Action.TAG_COMMAND.equals(name)) {
                command = new Command(atts);
                command.setComment(comment);
                command.setEnabled(!disabled);
                // Type -1 marks a rejected command type; such a command is logged and not
                // attached, but getCommand still returns it.
                if (command.getType() == -1) {
                    if (Log.isErrorEnabled()) {
                        Log.error(new StringBuffer("Illegal Command type: ").append(atts.get("type")).toString());
                    }
                } else if (!disabled || keepDisabled) {
                    if (block != null) {
                        block.addStatement(command);
                    }
                }
            }
        }

        public void endElement(String name) throws ParserException {
            if (Block.isBlockTag(name)) {
                // After the pop, block reverts to the enclosing block, or to the action's root
                // once the outermost block closes.
                blockStack.pop();
                if (blockStack.size() > 0) {
                    block = (Block) blockStack.peek();
                } else if (action != null) {
                    block = action.getRoot();
                }
            } else if (Term.isTermTag(name)) {
                termStack.pop();
                if (termStack.size() > 0) {
                    term = (Term) termStack.peek();
                } else {
                    term = null;
                }
            }
        }

        public void text(String text) throws ParserException {
        }

        /**
         * These getters return whatever state the loader reached when parsing ended.
         */
        public Action getAction() {
            return action;
        }

        public Block getBlock() {
            return block;
        }

        public Term getTerm() {
            return term;
        }

        public Command getCommand() {
            return command;
        }
    }

}
