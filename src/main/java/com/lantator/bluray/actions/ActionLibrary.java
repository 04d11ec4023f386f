/*
 * Holds an ordered list of Action objects under an id and builds one from an XML document.
 * loadLibrary gets an XMLParser from the AssetManager and drives it with an ActionLibraryLoader.
 * The loader creates the library at the actionlibrary element and hands each action element to an
 * Action.ActionLoader. It then adds each finished action, or replaces the one with the same id. A
 * library named by a src attribute is taken from the AssetManager and marked loaded, and at its
 * end tag each action's prohibition bits are folded in.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.IActionProvider;
import com.lantator.util.xml.DocHandler;
import com.lantator.util.xml.ParserException;
import com.lantator.util.xml.XMLParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ActionLibrary
  implements IActionProvider
{
  public static final String TAG_ACTIONLIBRARY = "actionlibrary";
  public static final String FILE_EXTENSION = ".kal";
  private String id;
  /**
   * getActions and getActionList return this same list, so changes made through them alter the
   * library.
   */
  private List actions = new ArrayList();
  /**
   * Set only through markLoaded, for a library taken from a src attribute; the loader's end tag
   * reads it.
   */
  private boolean loaded = false;

  public ActionLibrary(String id) {
    this.id = id;
  }

  public String getId() {
    return this.id;
  }

  public void addAction(Action action) {
    this.actions.add(action);
  }

  /**
   * The library itself reports no prohibition, whatever bits are passed.
   */
  public boolean isComponentProhibitedSet(int prohibitions) {
    return false;
  }

  /**
   * Removes only the first action with a matching id; a null id or no match returns null.
   */
  public Action removeAction(String id) {
    if (id == null) {
      return null;
    }
    for (int i = 0; i < this.actions.size(); i++) {
      Action action = (Action)this.actions.get(i);
      if (id.equals(action.getId())) {
        this.actions.remove(action);
        return action;
      }
    }
    return null;
  }

  /**
   * An unknown or null oldId leaves every action unchanged.
   */
  public void renameAction(String oldId, String newId)
  {
    Action action = getAction(oldId);
    if (action == null) {
      return;
    }
    action.setId(newId);
  }

  public List getActions()
  {
    return this.actions;
  }

  public boolean hasAction(String id) {
    if (id == null) return false; if (this.actions == null) return false;

    for (int i = 0; i < this.actions.size(); i++) {
      if (id.equals(((Action)this.actions.get(i)).getId())) {
        return true;
      }
    }

    return false;
  }

  public Action getAction(String id) {
    if (id == null) return null; if (this.actions == null) return null;

    for (int i = 0; i < this.actions.size(); i++) {
      Action action = (Action)this.actions.get(i);
      if (id.equals(action.getId())) {
        return action;
      }
    }
    return null;
  }

  /**
   * Returns null when parsing throws, because the exception is caught here. It also returns null
   * when the document has no actionlibrary element, because the loader's library is still null.
   */
  public static ActionLibrary loadLibrary(String libraryId, String libraryFile, String targetFile, AssetManager assetManager) throws Exception
  {
    XMLParser parser = assetManager.getXMLParser(libraryId, libraryFile, targetFile);
    try {
      ActionLibraryLoader loader = new ActionLibraryLoader(assetManager, libraryId);
      parser.parse(loader);
      return ActionLibraryLoader.getLibrary(loader);
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * ORs bits in, so bits already set stay set; for example 4 | 1 gives 5.
   */
  protected void applyLoadFromTemplate()
  {
    for (int i = 0; i < this.actions.size(); i++) {
      Action action = (Action)this.actions.get(i);
      action.actionProhibited |= action.actionProhibitions;
    }
  }

  static boolean markLoaded(ActionLibrary library)
  {
    library.loaded = true;
    return true;
  }

  static boolean isLoaded(ActionLibrary library)
  {
    return library.loaded;
  }

  static List getActionList(ActionLibrary library)
  {
    return library.actions;
  }

  public static class ActionLibraryLoader
    implements DocHandler
  {
    /**
     * Non-null only between an action start tag and its end tag; while set, each start tag is
     * forwarded to it.
     */
    private Action.ActionLoader actionLoader = null;
    private ActionLibrary library = null;
    private AssetManager assetManager;
    private String libraryId;

    public ActionLibraryLoader(AssetManager assetManager, String libraryId)
    {
      this.assetManager = assetManager;
      this.libraryId = libraryId;
    }

    public void startDocument() throws ParserException {
    }

    public void endDocument() throws ParserException {
    }

    public void startElement(String name, Hashtable atts) throws ParserException {
      if (this.actionLoader != null) {
        this.actionLoader.startElement(name, atts);
        return;
      }

      if ("actionlibrary".equals(name)) {
        String source = (String)atts.get("src");
        if (source != null) {
          // With src, libraryId is not used, and this document's actions are added to or replace
          // entries in the returned library.
          this.library = this.assetManager.getActionLibrary(source, null, null, false);

          ActionLibrary.markLoaded(this.library);
        } else {
          this.library = new ActionLibrary(this.libraryId);
        }
      }
      else if ("action".equals(name)) {
        this.actionLoader = new Action.ActionLoader(AssetManager.getDefault().isDesignTime(), AssetManager.getDefault().isDesignTime());

        // The action element's own start tag is forwarded too, so the ActionLoader sees its
        // attributes.
        this.actionLoader.startElement(name, atts);
      }
    }

    public void endElement(String name) throws ParserException
    {
      if ("actionlibrary".equals(name)) {
        // Runs after this document's actions are in the list, so their bits are folded as well.
        if (ActionLibrary.isLoaded(this.library))
          this.library.applyLoadFromTemplate();
      }
      else if ("action".equals(name)) {
        // An action ending before any library exists is dropped.
        if (this.library == null) return;
        Action action = this.actionLoader.getAction();

        // Same id replaces in place and keeps order: with [a, b] and a new b, index is 1 and
        // position 1 is overwritten; otherwise it appends.
        int index = -1;
        for (int j = 0; j < ActionLibrary.getActionList(this.library).size(); j++) {
          if (((Action)ActionLibrary.getActionList(this.library).get(j)).getId().equals(action.getId())) {
            index = j;
            break;
          }
        }

        if (index == -1)
          ActionLibrary.getActionList(this.library).add(action);
        else {
          ActionLibrary.getActionList(this.library).set(index, action);
        }

        // Cleared so the next start tag is handled here rather than forwarded.
        this.actionLoader = null;
      }
      else if (this.actionLoader != null) {
        this.actionLoader.endElement(name);
      }
    }

    public void text(String str)
      throws ParserException
    {
    }

    static ActionLibrary getLibrary(ActionLibraryLoader loader)
    {
      return loader.library;
    }
  }
}
