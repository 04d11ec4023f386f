package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is a base class for all gui-components which can contain children.
 */
public class SContainer extends SComponent {
  public static final String PROPERTY_LAYOUT_TYPE = "layout";
  public static final String PROPERTY_LAYOUT_SPACING = "layoutSpacing";
  public static final String PROPERTY_VALUE_LAYOUT_NONE = "none";
  public static final String PROPERTY_VALUE_LAYOUT_HORIZONTAL = "horizontal";
  public static final String PROPERTY_VALUE_LAYOUT_VERTICAL = "vertical";

  public final int LAYOUT_NONE = 0;
  public final int LAYOUT_HORIZONTAL = 1;
  public final int LAYOUT_VERTICAL = 2;

  protected int layoutType = LAYOUT_NONE;

  protected List children = new ArrayList();

  public SComponent deepCopy() throws InstantiationException, IllegalAccessException {
    return deepCopy(true, true, true);
  }

  /**
   * The copy gets its own children list with deep-copied children whose parent is the copy, so
   * changes to the copy's tree leave this tree alone.
   */
  public SComponent deepCopy(boolean copyAnimations, boolean copyEvents, boolean copyChildren) throws InstantiationException, IllegalAccessException {
    SContainer copy = (SContainer) super.deepCopy();
    copy.layoutType = layoutType;
    
    if (copyChildren) {
      // copy children
      copy.children = new ArrayList(children.size());
      for (int i = 0; i < children.size(); i ++) {
        SComponent child = (SComponent) children.get(i);
        SComponent c = child.deepCopy();
        c.setParent(copy);
        copy.children.add(c);
      }
    }

    // copy the focus navigation ids
    copy.setProperty("nexttop", getProperty("nexttop"));
    copy.setProperty("nextbottom", getProperty("nextbottom"));
    copy.setProperty("nextleft", getProperty("nextleft"));
    copy.setProperty("nextright", getProperty("nextright"));
    
    return copy;
  }

  /**
   * Draws this container and its children, clipped to the container bounds
   * if clipping is enabled.
   * @param g
   * @param manager
   */
  public void draw(Graphics2D g, IRenderManager manager) {
    if (_isEditorHidden) {
      return;
    }

    // check visibility
    if (!isVisible() && !manager.drawInvisibleComponents()) {
      return;
    }
    
    super.draw(g, manager);
    
    Rectangle clip = g.getClipBounds();
    Point p = getAbsolutePosition();

    // setup clip test
    if (clipToBounds) {
      // The clip was saved before narrowing it here and is restored after the children are drawn,
      // so siblings drawn later are not cut to this container's bounds.
      g.clipRect(p.x, p.y, bounds.width, bounds.height);
    }

    // render children
    for (int i = 0; i < children.size(); i ++) {
      SComponent c = (SComponent) children.get(i);
      
      // skip children outside the clip area
      if (clip == null || !clipToBounds || clip.intersects(c.getAbsoluteBounds()) || manager.drawClippedComponents()) {
        c.draw(g, manager);
      }
    }

    g.setClip(clip);
  }

  /**
   * Children are initialized before layout() runs, so the layout sees their initialized bounds.
   */
  public void initialize(AssetManager assetManager) {
    super.initialize(assetManager);
    for (int i = 0; i < children.size(); i ++) {
      SComponent c = (SComponent) children.get(i);
      c.initialize(assetManager);
    }
    layout();
  }

  public void setProperty(String name, String value) {
    super.setProperty(name, value);
    // A layout value other than the three known ones leaves layoutType as it was, but the children
    // are still laid out again.
    if (PROPERTY_LAYOUT_TYPE.equals(name)) {
      if (PROPERTY_VALUE_LAYOUT_NONE.equals(value) || value == null) {
        layoutType = LAYOUT_NONE;
      }
      if (PROPERTY_VALUE_LAYOUT_HORIZONTAL.equals(value)) {
        layoutType = LAYOUT_HORIZONTAL;
      }
      if (PROPERTY_VALUE_LAYOUT_VERTICAL.equals(value)) {
        layoutType = LAYOUT_VERTICAL;
      }
      layout();
    } else if (PROPERTY_LAYOUT_SPACING.equals(name)) {
      layout();
    }
  }

  /**
   * Children are placed one after another from the container's origin-adjusted corner. With
   * spacing 5 and horizontal children 30 and 50 wide, the first goes at offset 0 and the second at
   * 35. The other axis stays at offset 0.
   */
  protected void layout() {
    int spacing = getIntProperty(PROPERTY_LAYOUT_SPACING, 0);
    
    // don't play with the children if layout is none
    if (layoutType == LAYOUT_NONE) {
      return;
    }

    if (layoutType == LAYOUT_HORIZONTAL || layoutType == LAYOUT_VERTICAL) {
      int pos = 0;
      int posy = 0;

      // origin-adjusted location of this container
      Rectangle b = getBounds();
      b.y = 0;
      b.x = 0;
      Rectangle tbounds = adjustLocationToOrigin(b);

      // arrange children
      int count = children.size();
      for (int i = 0; i < count; i ++) {
        SComponent c = (SComponent) children.get(i);
        Rectangle cb = c.getBounds();
        cb.x = 0;
        cb.y = 0;
        // Subtracting the child's own origin offset makes its adjusted corner, not its raw x/y,
        // land on the running position.
        Rectangle cbbounds = c.adjustLocationToOrigin(cb);

        c.setDefaultPropertyAndApply("x", Integer.toString((tbounds.x + pos) - cbbounds.x));
        c.setDefaultPropertyAndApply("y", Integer.toString((tbounds.y + posy) - cbbounds.y));

        // The size is read again after x/y were applied, so the advance uses the child's bounds as
        // they are once placed.
        if (layoutType == LAYOUT_HORIZONTAL) {
          pos += c.getBounds().width + spacing;
        } else {
          posy += c.getBounds().height + spacing;
        }
        // Rectangles from adjustLocationToOrigin go back to RectanglePool here. Keep no reference
        // to them after release.
        RectanglePool.releaseRectangle(cbbounds);
      }

      RectanglePool.releaseRectangle(tbounds);
    }
  }

  public void invalidate() {
    int count = children.size();
    for (int i = 0; i < count; i ++) {
      SComponent c = (SComponent) children.get(i);
      c.invalidate();
    }
  }

  public void prepareFrame() {
    super.prepareFrame();
    int count = children.size();
    for (int i = 0; i < count; i ++) {
      SComponent c = (SComponent) children.get(i);
      c.prepareFrame();
    }
  }

  /**
   * Updates this component and then all of its children.
   * @param delta
   */
  public void update(int delta) {
    super.update(delta);
    int count = children.size();
    for (int i = 0; i < count; i ++) {
      SComponent c = (SComponent) children.get(i);
      c.update(delta);
    }
  }
  
  public void setCurrentAnimation(String name, boolean animateBorders) {
    // set the current animation for all children, too
    int count = children.size();
    for (int i = 0; i < count; i ++) {
      SComponent c = (SComponent) children.get(i);
      c.setCurrentAnimation(name, animateBorders);
    }
    super.setCurrentAnimation(name, animateBorders);
  }

  public void setCurrentAnimation(String name, boolean animateBorders, boolean keepState) {
    // set the current animation for all children, too
    int count = children.size();
    for (int i = 0; i < count; i ++) {
      SComponent c = (SComponent) children.get(i);
      c.setCurrentAnimation(name, animateBorders, keepState);
    }
    super.setCurrentAnimation(name, animateBorders, keepState);
  }

  public void setAnimationDirection(int direction) {
    int count = children.size();
    for (int i = 0; i < count; i ++) {
      SComponent c = (SComponent) children.get(i);
      c.setAnimationDirection(direction);
    }
    super.setAnimationDirection(direction);
  }

  public void setCurrentTime(int time) {
    int count = children.size();
    for (int i = 0; i < count; i ++) {
      SComponent c = (SComponent) children.get(i);
      c.setCurrentTime(time);
    }
    super.setCurrentTime(time);
  }

  /**
   * Creates a sorted list of keyframes combined from this component and all
   * of its children.
   * @param animationName
   * @return
   */
  public KeyFrame[] getCombinedKeyFrames(String animationName) {
    // Frames of all children are appended to this component's frames and then sorted together. A
    // parent with 2 frames and a child with 3 gives 5 frames. Duplicates are kept.
    KeyFrame[] parents = super.getCombinedKeyFrames(animationName);
    int count = children.size();
    for (int i = 0; i < count; i ++) {
      SComponent c = (SComponent) children.get(i);
      KeyFrame[] childFrames = c.getCombinedKeyFrames(animationName);
      if (childFrames.length > 0) {
        KeyFrame[] combined = new KeyFrame[parents.length + childFrames.length];
        System.arraycopy(parents, 0, combined, 0, parents.length);
        System.arraycopy(childFrames, 0, combined, parents.length, childFrames.length);
        parents = combined;
      }
    }
    // Arrays.sort needs KeyFrame to be Comparable, or it throws ClassCastException.
    Arrays.sort(parents);
    return parents;
  }

  public KeyFrame[] getCombinedKeyFrames(String animationName, int overallAnimationLength) {
    KeyFrame[] parents = super.getCombinedKeyFrames(animationName, overallAnimationLength);
    int count = children.size();
    for (int i = 0; i < count; i ++) {
      SComponent c = (SComponent) children.get(i);
      KeyFrame[] childFrames = c.getCombinedKeyFrames(animationName, overallAnimationLength);
      if (childFrames.length > 0) {
        KeyFrame[] combined = new KeyFrame[parents.length + childFrames.length];
        System.arraycopy(parents, 0, combined, 0, parents.length);
        System.arraycopy(childFrames, 0, combined, parents.length, childFrames.length);
        parents = combined;
      }
    }
    Arrays.sort(parents);
    return parents;
  }

  /**
   * Every change to the child list runs layout() again, so a horizontal or vertical container
   * repositions its children right away.
   */
  public void addChild(SComponent component) {
    component.setParent(this);
    children.add(component);
    layout();
  }

  public void addChild(int index, SComponent component) {
    component.setParent(this);
    children.add(index, component);
    layout();
  }

  public void removeChild(SComponent component) {
    if (component == null) {
      return;
    }
    // The parent link is cleared even when the component is not in this list.
    component.parent = null;
    children.remove(component);
    layout();
  }

  public void removeAllChildren() {
    children.clear();
    layout();
  }

  /**
   * Counts every descendant, not only direct children. A container holding two children, one of
   * them a container with three, gives 5.
   */
  public int getChildCount() {
    // traverse through children to count the whole tree
    int count = children.size();
    for (int i = 0; i < children.size(); i ++) {
      SComponent c = (SComponent) children.get(i);
      if (c instanceof SContainer) {
        count += ((SContainer) c).getChildCount();
      }
    }
    return count;
  }

  public int getDirectChildCount() {
    return children.size();
  }
  
  public SComponent getDirectChild(String id) {
    for (int i = 0; i < children.size(); i ++) {
      SComponent comp = (SComponent) children.get(i);
      // id must not be null. A child without an id never matches.
      if (id.equals(comp.getId())) {
        return comp;
      }
    }
    return null;
  }

  /**
   * Finds the component with the given id in the tree. Each direct child is
   * compared first, then the search continues inside it if it is a container.
   * @param id
   * @return
   */
  public SComponent findChild(String id) {
    // Each level checks its direct children first, then searches inside a container child, so a
    // match higher in one branch wins over a deeper one.
    for (int i = 0; i < children.size(); i ++) {
      SComponent comp = (SComponent) children.get(i);
      if (id.equals(comp.getId())) {
        return comp;
      }
      if (comp instanceof SContainer) {
        SContainer container = (SContainer) comp;
        SComponent childComp = container.getChild(id);
        if (childComp != null) {
          return childComp;
        }
      }
    }

    return null;
  }

  public Dimension getMinimumSize() {
    return super.getMinimumSize();
  }

  /**
   * Each child's minimum size is measured from its relative position. A child at x=10 with minimum
   * width 40 makes the width at least 50. The size is only grown, never shrunk.
   */
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    // grow the size so that the min size of every child fits
    for (int i = 0; i < children.size(); i ++) {
      SComponent comp = (SComponent) children.get(i);

      Point pos = comp.getPosition();
      Dimension minSize = comp.getMinimumSize();

      // update size if x + w is bigger than max x + w
      size.width = Math.max(size.width, pos.x + minSize.width);

      // same thing for y
      size.height = Math.max(size.height, pos.y + minSize.height);
    }
    return size;
  }

  public List getChildren() {
    return children;
  }

  /**
   * Returns the position of the given child in its parent container. Z-positions are defined
   * by the position in parents list.
   * @param component
   * @return
   */
  public int getChildZPosition(SComponent component) {
    return children.indexOf(component);
  }

  /**
   * Returns all children and their children (and so on) from the tree defined by
   * current container.
   * @param namedOnly true, if only components should be returned which have an id.
   * @return all matching components.
   */
  public List getAllChildren(boolean namedOnly) {
    List childList = new ArrayList();
    getAllChildren(childList, namedOnly);
    return childList;
  }

  /**
   * Pre-order: each component is added before its descendants. With namedOnly, unnamed containers
   * are still searched.
   */
  public void getAllChildren(List childList, boolean namedOnly) {
    for (int i = 0; i < children.size(); i ++) {
      SComponent comp = (SComponent) children.get(i);
      if (!namedOnly || comp.getId() != null) {
        childList.add(comp);
      }
      if (comp instanceof SContainer) {
        SContainer container = (SContainer) comp;
        container.getAllChildren(childList, namedOnly);
      }
    }
  }

  protected void getAllAnimations(List animations) {
    super.getAllAnimations(animations);
    List children = getChildren();
    for (int i = 0; i < children.size(); i ++) {
      SComponent comp = (SComponent) children.get(i);
      comp.getAllAnimations(animations);
    }
  }

  /**
   * Returns the fully qualified ids of all named components in the tree of
   * this container.
   * @return List containing id-strings.
   */
  public List getAllChildrenIds() {
    List list = new ArrayList();
    getAllNamedChildrenIds(list);
    return list;
  }

  /**
   * Adds the fully qualified ids of all named components in the tree of this
   * container to the given list.
   * @param list
   */
  public void getAllNamedChildrenIds(List list) {
    // Ids come from getFQId, and only components with a non-null id are listed. Unnamed containers
    // are still searched.
    for (int i = 0; i < children.size(); i ++) {
      SComponent comp = (SComponent) children.get(i);
      if (comp.getId() != null) {
        list.add(comp.getFQId());
      }
      
      if (comp instanceof SContainer) {
        SContainer container = (SContainer) comp;
        container.getAllNamedChildrenIds(list);
      }
    }
  }

  /**
   * Only the direct children are listed, with no descent into containers.
   */
  public void getNamedChildrenIds(List list) {
    for (int i = 0; i < children.size(); i ++) {
      SComponent comp = (SComponent) children.get(i);
      if (comp.getId() != null) {
        list.add(comp.getFQId());
      }
    }
  }
  
  public void recalcAnimationLength(String name, boolean recursive) {
    if (!recursive) {
      super.recalcAnimationLength(name, recursive);
      return;
    }
    super.recalcAnimationLength(name, recursive);
    
    for (int i = 0; i < children.size(); i ++) {
      SComponent c = (SComponent) children.get(i);
      c.recalcAnimationLength(name, recursive);
    }
  }
  
  /**
   * Compares all animations of this container and all their children. The 
   * longest animation length is returned.
   * @param name current name of animation.
   * @param recursive true if tree traversal should be done.
   * @return
   */
  public int getAnimationLength(String name, boolean recursive) {
    // A null name gives 0 without looking at animations.
    if (name == null) {
      return 0;
    }

    int max = 0;
    Animation anim = (Animation) animations.get(name);
    if (anim != null) {
      max = anim.getLength();
    }
    if (!recursive) {
      return max;
    }
    
    for (int i = 0; i < children.size(); i ++) {
      SComponent c = (SComponent) children.get(i);
      // The result is the longest length for this name anywhere in the tree. Missing animations
      // count as 0.
      max = Math.max(max, c.getAnimationLength(name, recursive));
    }
    
    return max;
  }

  public SContainer getRootContainer() {
    // the root container has no parent
    SContainer root = super.getRootContainer();
    if (root == null) {
      root = this;
    }
    return root;
  }
  
  /**
   * Returns the top-most container at the given point which is neither hidden
   * nor locked in the editor, or null if there is none.
   * @param x
   * @param y
   * @return
   */
  public SContainer getTopMostContainer(int x, int y) {
    Point p = new Point(x, y);
    // The walk goes back to front, so the child drawn on top is tested first. Only container
    // children are candidates. Plain components are ignored here.
    for (int i = children.size() - 1; i >= 0; i --) {
      SComponent c = (SComponent) children.get(i);
      Rectangle b = c.getAbsoluteBounds();

      if (c instanceof SContainer) {
        SContainer container = (SContainer) c;
        // Nested containers are asked first, so the deepest matching container wins over its
        // parents.
        SContainer result = container.getTopMostContainer(x, y);
        if (result != null) {
          return result;
        }
        // A container that is hidden or locked in the editor is never returned, but its children
        // still can be.
        if (b.contains(p)) {
          if (!container._isEditorHidden && !container._isEditorLocked) {
            return container;
          }
        }
      }
    }

    // now check this container if it contains the point - no children
    if (getAbsoluteBounds().contains(p)) {
      if (!_isEditorHidden && !_isEditorLocked) {
        return this;
      }
    }

    // its not this container (not one of the children), so return null here
    return null;
  }
  
  public SComponent getTopMostComponent(int x, int y) {
    Point p = new Point(x, y);
    for (int i = children.size() - 1; i >= 0; i --) {
      SComponent c = (SComponent) children.get(i);
      Rectangle b = c.getAbsoluteBounds();

      if (c instanceof SContainer) {
        SContainer container = (SContainer) c;
        // Inside a container the children have priority, so the innermost pickable component wins.
        SComponent result = container.getTopMostComponent(x, y);
        if (result != null) {
          return result;
        }

        // check the container after the children - so children have priority
        // always
        if (isPickableAt(c, b, p)) {
          return c;
        }
      } else {
        if (isPickableAt(c, b, p)) {
          return c;
        }
      }
    }
    
    // now check this container if it contains the point - no children
    if (isPickableAt(this, getAbsoluteBounds(), p)) {
      return this;
    }
    
    // its not this container (not one of the children), so return null here
    return null;
  }
  
  /**
   * A component is pickable only if the point is inside it, it is neither hidden nor locked in the
   * editor, and prohibition flag 8 is not set.
   */
  private static boolean isPickableAt(SComponent c, Rectangle bounds, Point p) {
    final boolean ret = bounds.contains(p) 
        && !c._isEditorHidden 
        && !c._isEditorLocked
        && !c.isComponentProhibitedSet(8);
    
    return ret;
  }

  public List getComponentsAt(int x, int y) {
    List results = new ArrayList();

    Point p = new Point(x, y);
    // breadth-first search over all descendants containing the point
    List queue = new ArrayList();
    for (int i = 0; i < children.size(); i ++) {
      queue.add(children.get(i));
    }
    while (queue.size() > 0) {
      SComponent current = (SComponent) queue.get(0);
      Rectangle b = current.getAbsoluteBounds();
      if (b.contains(p)) {
        results.add(current);
        if (current instanceof SContainer) {
          SContainer c = (SContainer) current;
          for (int i = 0; i < c.children.size(); i ++) {
            queue.add(c.children.get(i));
          }
        }
      }
      // Removes the first entry, which is the component just handled.
      queue.remove(current);
    }
    
    return results;
  }

  /**
   * The template is applied to this component before its children.
   */
  protected void applyLoadFromTemplate() {
    super.applyLoadFromTemplate();
    for (int i = 0; i < children.size(); i ++) {
      SComponent child = (SComponent) children.get(i);
      child.applyLoadFromTemplate();
    }
  }
}
