/*
 * Records each frame's draw calls as comparable operations and repaints only the areas that
 * changed since the previous frame, into an off-screen buffer that is then copied to the screen
 * region by region. Each public draw method first lets analyzeOperations mark as dirty the areas
 * of last frame's operations that were not repeated. It then builds an operation whose set() looks
 * it up in operationIndex and marks its area dirty if it is new. During an analysis iteration
 * operations are only recorded; otherwise executeOperation draws them clipped to each dirty
 * region, and drawBuffer copies those regions out and calls swapFrame, which makes the recorded
 * operations the next frame's comparison set.
 */
package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.gui.fonts.GraphicFont;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

import org.dvb.ui.DVBColor;
import org.havi.ui.HScene;

public class RenderManager implements IRenderManager {
	/**
	 * Guards the operation lists, operationIndex and the dirty-region clearing in swapFrame; the
	 * draw methods also synchronize on this instance.
	 */
	private final Object lock = new Object();
	private static final DVBColor DEBUG_COLOR = new DVBColor(0, 200, 0, 100);
	private final Color INIT_COLOR = new Color(0.2f, 0.2f, 0.2f, 0.8f);
	private final Color CLEAR_COLOR = new Color(0.4f, 0.4f, 0.4f, 0.8f);
	/**
	 * While true, draw calls record operations and mark dirty areas without drawing anything, and
	 * analyzeOperations does nothing.
	 */
	public boolean isAnalysisIteration = false;
	private Hashtable occupiedBounds = new Hashtable();
	/**
	 * Operations recorded during the current frame; swapFrame turns this list into operations.
	 */
	private ArrayList nextOperations = new ArrayList();
	/**
	 * Operations of the previous frame, kept so that matching operations of this frame need not be
	 * repainted.
	 */
	private ArrayList operations = new ArrayList();
	/**
	 * Maps each previous-frame operation to itself, so an equal new operation finds the stored
	 * instance through hashCode and equals.
	 */
	private HashMap operationIndex = new HashMap();

	private HScene scene;

	public RenderManager(HScene scene) {

		this.scene = scene;
	}

	/**
	 * The caller must call one of the set overloads, which reinitialise the fields a recycled
	 * operation still holds.
	 */
	private DrawingOperation obtainOperation() {

		return operationPool.isEmpty() ? new DrawingOperation() : (DrawingOperation) operationPool.pop();
	}

	/**
	 * Ends a frame: previous operations go back to the pool, this frame's list becomes the indexed
	 * comparison set, the emptied list is reused for the next recording, dirty rectangles are
	 * released, and analyzed is cleared so the next frame's first draw call runs analyzeOperations
	 * again.
	 */
	public synchronized void swapFrame() {
		synchronized (lock) {
			ArrayList swapper = nextOperations;
			for (int i = operations.size(); --i > -1;) {
				recycleOperation((DrawingOperation) operations.get(i));
			}
			operations.clear();
			nextOperations = operations;
			operations = swapper;
			operationIndex.clear();
			for (int i = operations.size(); --i > -1;) {
				DrawingOperation oldOp = (DrawingOperation) operations.get(i);
				operationIndex.put(oldOp, oldOp);
			}
			for (int i = dirtyRegions.size(); --i > -1;) {
				Rectangle rect = (Rectangle) dirtyRegions.get(i);
				RectanglePool.releaseRectangle(rect);
			}
			dirtyRegions.clear();
			analyzed = false;
		}
	}
	/**
	 * Recycled operations; their rectangles have already been released and nulled.
	 */
	private Stack operationPool = new Stack();

	/**
	 * Fields are nulled so a pooled operation keeps no reference to a rectangle that may be handed
	 * out again.
	 */
	private void recycleOperation(DrawingOperation op) {
		if (op != null) {
			RectanglePool.releaseRectangle(op.clip);
			// For text operations clip and destBounds are the same rectangle, so it is released
			// only once.
			if (op.destBounds != op.clip) {
				RectanglePool.releaseRectangle(op.destBounds);
			}

			RectanglePool.releaseRectangle(op.sourceBounds);

			op.sourceBounds = null;
			op.destBounds = null;
			op.clip = null;
			operationPool.push(op);
		}
	}

	/**
	 * dx/dy are the destination corners and sx/sy the source corners, as in the ten-argument
	 * Graphics.drawImage; alpha is stored as the operation's type and only takes part in
	 * comparisons.
	 */
	public void drawImage(Object component, Graphics2D graphics, Image im, int dx1, int dy1, int dx2, int dy2, int sx1,
		int sy1, int sx2, int sy2, int alpha) {
		analyzeOperations();
		executeOperation(component, graphics, createImageOperation(graphics, im, dx1, dy1, dx2, dy2, sx1, sy1, sx2,
			sy2, alpha, component.toString()), im, DRAW_IMAGE);
	}

	/**
	 * Drawing kinds that pick executeOperation's switch branch; they are separate from an
	 * operation's type field, which holds alpha or a text colour.
	 */
	private static final int DRAW_IMAGE_SMART = 0;
	private static final int DRAW_IMAGE = 1;
	private static final int DRAW_BACKGROUND = 2;
	private static final int DRAW_TEXT = 3;
	private static final int DRAW_GRAPHIC_TEXT = 5;
	private static final int DRAW_LINE = 4;

	/**
	 * y is the baseline: x=10, y=30, height=12 gives text bounds (10,18,w,12) and a clip reaching
	 * 2 pixels lower, (10,18,w,14).
	 */
	public void drawAWTText(Object component, Graphics2D graphics, Font font, String text, int x, int y, int width,
		int height) {
		analyzeOperations();
		String componentName = component.toString();
		Rectangle clip = RectanglePool.newRectangle(x, y - height, width, height + 2);

		Rectangle bounds = RectanglePool.newRectangle(x, y - height, width, height);
		// the colour drawn in is recorded, so a change of colour alone redraws the text
		executeOperation(component, graphics, obtainOperation().set(clip, bounds, font, text,
			graphics.getColor().getRGB(), componentName), null, DRAW_TEXT);

	}

	/**
	 * The provider's text bounds are relative to (x, y): a bounds y of -12 with y=40 gives a draw
	 * area starting at 28.
	 */
	public void drawText(GraphicFont font, Graphics2D graphics, String text, int x, int y, int alpha,
		TextProvider provider) {
		analyzeOperations();
		Rectangle bounds = provider.getTextBounds();
		String componentName = text;

		Rectangle drawBounds = RectanglePool.newRectangle(x, y, bounds.width, bounds.height);

		// Only the position is kept, as sourceBounds; the draw area serves as both clip and
		// destBounds.
		Rectangle offset = RectanglePool.newRectangle(x, y, 0, 0);

		drawBounds.y += bounds.y;

		Rectangle clip = graphics.getClipBounds();
		// Text wholly outside the current clip gets no operation, so executeOperation returns at
		// once and nothing is recorded.
		DrawingOperation operation = clip != null && !clip.intersects(drawBounds) ? null : obtainOperation().set(
			drawBounds, offset, font, text, alpha, componentName);

		executeOperation(provider, graphics, operation, null, DRAW_GRAPHIC_TEXT);

	}

	public void drawImage(Object component, Graphics2D graphics, Image im, int dx1, int dy1, int alpha) {
		analyzeOperations();
		int width = im.getWidth(null);
		int height = im.getHeight(null);
		executeOperation(component, graphics, createImageOperation(graphics, im, dx1, dy1, dx1 + width, dy1 + height, 0,
			0, width, height, alpha, component.toString()), im, DRAW_IMAGE_SMART);
	}

	/**
	 * Either records the operation (analysis iteration) or draws it once per dirty region its clip
	 * intersects, each time clipped to the caller's clip narrowed to that region. An operation
	 * drawn at least once is kept for next frame's comparison; one that touched no dirty region
	 * goes back to the pool.
	 */
	private synchronized void executeOperation(Object component, Graphics2D graphics, DrawingOperation operation,
		Image image, int type) {
		if (operation == null)
			return;
		if (isAnalysisIteration) {
			addOperation(operation);
		} else {
			boolean executed = false;
			Rectangle logicalClip = graphics.getClipBounds();
			for (int i = dirtyRegions.size(); --i > -1;) {
				// Each region starts again from the caller's clip, because clipRect only narrows
				// the current clip.
				graphics.setClip(logicalClip);
				Rectangle rect = (Rectangle) dirtyRegions.get(i);
				// A pooled copy is intersected because intersection() overwrites its first
				// argument, leaving operation.clip unchanged.
				Rectangle intersection = rect == null || operation == null ? null : operation.clip.intersects(rect) ? intersection(
					RectanglePool.newRectangle(operation.clip), rect)
					: null;
				boolean intersects = intersection == null ? false : true;

				if (intersects) {
					if (intersection != null) {
						graphics.clipRect(intersection.x, intersection.y, intersection.width, intersection.height);
					}
					// clipRect has already taken the values, so the rectangle can return to the
					// pool before drawing.
					RectanglePool.releaseRectangle(intersection);
					switch (type) {
					case DRAW_IMAGE_SMART:
						graphics.drawImage(image, operation.destBounds.x, operation.destBounds.y, null);
						break;
					case DRAW_IMAGE:
						// sourceBounds holds sx1, sy1, sx2, sy2 in x, y, width and height, so
						// width and height are passed as the second source corner.
						graphics.drawImage(image, operation.destBounds.x, operation.destBounds.y,
							operation.destBounds.x + operation.destBounds.width, operation.destBounds.y
								+ operation.destBounds.height, operation.sourceBounds.x, operation.sourceBounds.y,
							operation.sourceBounds.width, operation.sourceBounds.height, null);
						break;
					case DRAW_BACKGROUND:
						// Fills the whole current clip, the operation's area inside this dirty
						// region; the colour's own alpha byte applies.
						graphics.setColor(new DVBColor(operation.color, true));
						Rectangle bounds = graphics.getClipBounds();
						graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
						break;
					case DRAW_LINE:
						graphics.setColor(new DVBColor(operation.color, true));
						// the line itself (kept as sourceBounds); the clip keeps it to the dirty region
						bounds = operation.sourceBounds;
						graphics.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
						break;
					case DRAW_TEXT:
						graphics.setFont((Font) operation.font);
						// sourceBounds is the text box, so its bottom edge is the baseline.
						graphics.drawString(DrawingOperation.getText(operation), operation.sourceBounds.x,
							operation.sourceBounds.y + operation.sourceBounds.height);
						break;
					case DRAW_GRAPHIC_TEXT:
						((GraphicFont) operation.font).drawText(graphics, DrawingOperation.getText(operation),
							operation.sourceBounds.x, operation.sourceBounds.y, DrawingOperation.getType(operation), null,
							(TextProvider) component);
						break;

					default:
						System.err.println("unknown draw method. abort");
						return;
					}
					executed = true;
				}
			}
			if (executed) {
				addOperation(operation);
			} else {
				recycleOperation(operation);
			}
			graphics.setClip(logicalClip);
		}
	}

	/**
	 * Set once analyzeOperations has run this frame; swapFrame clears it.
	 */
	private boolean analyzed = false;

	/**
	 * Marks dirty the area of each previous-frame operation no operation of this frame has
	 * matched, so something drawn last frame and now gone is repainted. It runs once, at the first
	 * draw call outside an analysis iteration: without a prior analysis iteration nothing is
	 * marked used yet, so every previous area becomes dirty.
	 */
	private synchronized void analyzeOperations() {
		if (isAnalysisIteration || analyzed) {
			return;
		}
		synchronized (lock) {

			for (int i = operations.size(); --i > -1;) {
				DrawingOperation operation = (DrawingOperation) operations.get(i);
				if (!operation.used) {
					addOperationDirtyRegion(operation);
				}
			}
		}
		analyzed = true;
	}

	private void addOperation(DrawingOperation operation) {
		synchronized (lock) {
			// contains uses equals, so an operation equal to one already recorded this frame is
			// not added twice.
			if (!nextOperations.contains(operation)) {
				nextOperations.add(operation);
			}
		}
	}

	/**
	 * A zero width or height yields no operation, so nothing is recorded or drawn.
	 */
	public void fillRect(Object component, Graphics2D graphics, int color, int dx, int dy, int width, int height,
		int alpha) {
		analyzeOperations();

		executeOperation(component, graphics,
			createFillOperation(color, dx, dy, width, height, alpha, component.toString()), null, DRAW_BACKGROUND);
	}

	public void drawLine(Object component, Graphics2D graphics, int color, int x1, int y1, int x2, int y2, int alpha) {
		analyzeOperations();
		// The area is the bounding box grown by one pixel each way so a straight line still has
		// area: (5,10) to (20,10) gives (5,10,16,1).
		int x = Math.min(x1, x2);
		int width = Math.max(x1, x2) - x;
		int y = Math.min(y1, y2);
		int height = Math.max(y1, y2) - y;
		// The end points are kept as given, so a rising line keeps its direction.
		Rectangle line = RectanglePool.newRectangle(x1, y1, x2 - x1, y2 - y1);
		executeOperation(component, graphics, obtainOperation().set(color,
			RectanglePool.newRectangle(x, y, width + 1, height + 1), line, alpha, component.toString()), null, DRAW_LINE);
	}

	/**
	 * Returns null when the normalised destination box is empty, the graphics clip is empty, or
	 * they do not overlap; otherwise the clip is the box cut to the graphics clip. For dx1=50,
	 * dx2=20 the box is 30 wide starting at x 20, while destBounds keeps the corners as given with
	 * width -30. The image's hashCode goes into color, so a different image makes the operation
	 * differ.
	 */
	private DrawingOperation createImageOperation(Graphics2D graphics, Image im, int dx1, int dy1, int dx2, int dy2,
		int sx1, int sy1, int sx2, int sy2, int alpha, String componentName) {

		int width1 = dx2 - dx1, height1 = dy2 - dy1, dx3 = dx1, dy3 = dy1;

		if (width1 < 0) {
			width1 = Math.abs(width1);
			dx3 = dx1 - width1;
		}
		if (height1 < 0) {
			height1 = Math.abs(height1);
			dy3 = dy1 - height1;
		}

		Rectangle temp = RectanglePool.newRectangle(dx3, dy3, width1, height1);
		if (temp.width == 0 || temp.height == 0)
			return null;
		Rectangle logicalClip = graphics.getClipBounds();
		Rectangle clip = copyRectangle(temp);
		if (logicalClip != null) {
			if (logicalClip.width <= 0 || logicalClip.height <= 0) {
				return null;
			}
			if (!logicalClip.intersects(clip)) {
				return null;
			}
			clip = intersection(clip, logicalClip);
		}
		Rectangle bounds = RectanglePool.newRectangle(dx1, dy1, dx2 - dx1, dy2 - dy1);
		return obtainOperation().set(im.hashCode(), bounds, clip,
			RectanglePool.newRectangle(sx1, sy1, sx2, sy2), alpha, componentName);
	}

	/**
	 * Returns a pooled copy so the original can be released or changed on its own.
	 */
	private static Rectangle copyRectangle(Rectangle rect) {

		return RectanglePool.newRectangle(rect.x, rect.y, rect.width, rect.height);

	}

	private DrawingOperation createFillOperation(int color, int x, int y, int width, int height, int alpha,
		String componentName) {
		if (width == 0 || height == 0)
			return null;
		Rectangle bounds = RectanglePool.newRectangle(x, y, width, height);
		return obtainOperation().set(color, bounds, alpha, componentName);
	}

	private void addOperationDirtyRegion(DrawingOperation operation) {
		addDirtyRegion(operation.clip);

	}

	/**
	 * One bufferBounds instance serves every call because addDirtyRegion stores a copy.
	 */
	public void addBufferDirtyRegion(int x, int y, int width, int height) {
		bufferBounds.setBounds(x, y, width, height);
		addDirtyRegion(bufferBounds);
	}
	private Rectangle bufferBounds = new Rectangle();
	private ArrayList dirtyRegions = new ArrayList();

	/**
	 * Merges the new area with each stored region it overlaps, removing those, and stores one
	 * pooled copy of the union: adding (5,5,10,10) to a stored (0,0,10,10) leaves (0,0,15,15). The
	 * copy keeps the list apart from the caller's rectangle, such as an operation clip recycled
	 * later.
	 */
	public synchronized void addDirtyRegion(Rectangle rect) {

		Rectangle intersection;
		for (int i = dirtyRegions.size(); --i > -1;) {
			intersection = (Rectangle) dirtyRegions.get(i);
			if (intersection.intersects(rect)) {
				rect = rect.union(intersection);
				dirtyRegions.remove(i);
			}
		}
		if (rect != null)
			dirtyRegions.add(copyRectangle(rect));
	}

	/**
	 * Overwrites and returns alias with its overlap with compound: (0,0,10,10) and (5,5,10,10)
	 * give (5,5,5,5). Far edges are long so x + width cannot overflow; without overlap the width
	 * or height is zero or negative, clamped at Integer.MIN_VALUE.
	 */
	public Rectangle intersection(Rectangle alias, Rectangle compound) {
		int aliasX, aliasY, compoundX, compoundY;
		long aliasMaxX, aliasMaxY, compoundMaxX, compoundMaxY;

		aliasX = alias.x;
		aliasY = alias.y;

		compoundX = compound.x;
		compoundY = compound.y;

		aliasMaxX = (long) aliasX + alias.width;
		aliasMaxY = (long) aliasY + alias.height;

		compoundMaxX = (long) compoundX + compound.width;
		compoundMaxY = (long) compoundY + compound.height;

		if (aliasX < compoundX) {
			aliasX = compoundX;
		}
		if (aliasY < compoundY) {
			aliasY = compoundY;
		}
		if (aliasMaxX > compoundMaxX) {
			aliasMaxX = compoundMaxX;
		}
		if (aliasMaxY > compoundMaxY) {
			aliasMaxY = compoundMaxY;
		}

		aliasMaxX -= aliasX;
		aliasMaxY -= aliasY;

		if (aliasMaxX < Integer.MIN_VALUE) {
			aliasMaxX = Integer.MIN_VALUE;
		}
		if (aliasMaxY < Integer.MIN_VALUE) {
			aliasMaxY = Integer.MIN_VALUE;
		}

		alias.x = aliasX;
		alias.y = aliasY;
		alias.width = (int) aliasMaxX;
		alias.height = (int) aliasMaxY;
		return alias;

	}

	private Image bufferImage;

	/**
	 * Creates the image at the scene's size on first use and returns the same graphics afterwards;
	 * a later scene size change does not resize it.
	 */
	public Graphics2D getBufferGraphics() {
		if (bufferImage == null) {
			Dimension size = scene.getSize();
			bufferImage = AssetManager.getDefault().createImage(size.width, size.height);
			bufferGraphics = (Graphics2D) bufferImage.getGraphics();
		}
		return bufferGraphics;
	}
	private Graphics2D bufferGraphics;

	/**
	 * The Src composite replaces destination pixels, alpha included, instead of blending; only
	 * dirty regions are copied, then swapFrame ends the frame.
	 */
	public synchronized void drawBuffer(Graphics2D graphics) {
		if (!dirtyRegions.isEmpty()) {
			Composite composite = graphics.getComposite();

			for (int i = dirtyRegions.size(); --i > -1;) {
				Rectangle rectangle = (Rectangle) dirtyRegions.get(i);
				graphics.setComposite(AlphaComposite.Src);
				graphics.setClip(rectangle);
				graphics.drawImage(bufferImage, 0, 0, null);
			}
			graphics.setComposite(composite);
		}
		swapFrame();
	}

	/**
	 * Mixes the four fields with different multipliers and folds the upper 32 bits into the lower.
	 */
	static int hashRectangle(Rectangle rect) {
		long value = Double.doubleToLongBits(rect.x) + Double.doubleToLongBits(rect.y) * 37
			+ Double.doubleToLongBits(rect.width) * 43 + Double.doubleToLongBits(rect.height) * 47;
		return (((int) value) ^ ((int) (value >> 32)));
	}

	// an operation equal to one of the previous frame is marked as used; otherwise its area becomes dirty
	static boolean reuseOperation(RenderManager manager, DrawingOperation operation) {
		// The lookup uses DrawingOperation's hashCode and equals, so hash must already be
		// computed; true means the operation is new.
		DrawingOperation reused = (DrawingOperation) manager.operationIndex.get(operation);
		boolean dirty = reused == null;
		if (reused != null) {
			reused.used = true;
		}
		if (dirty) {
			manager.addOperationDirtyRegion(operation);
		}
		return dirty;
	}

	/**
	 * Two nulls count as equal, one null as unequal.
	 */
	static boolean objectsEqual(Object o1, Object o2) {
		return (o1 == null && o2 == null) ? true : (o1 == null || o2 == null) ? false : (o1.equals(o2));
	}

	public void setAnalysisIteration(boolean isAnalysisIteration) {
		this.isAnalysisIteration = isAnalysisIteration;

	}

	public boolean drawInvisibleComponents() {

		return false;
	}

	public boolean drawClippedComponents() {

		return false;
	}

	/**
	 * One recorded draw call, compared by geometry, type, color and text so operations of
	 * successive frames can be matched in operationIndex.
	 */
	class DrawingOperation {
		/**
		 * The enclosing manager, which the static reuseOperation needs.
		 */
		private final RenderManager owner;
		int color;
		Rectangle destBounds;
		Rectangle clip;
		Rectangle sourceBounds;
		/**
		 * Holds alpha or a text colour depending on the overload, not a drawing kind.
		 */
		private int type = -1;
		/**
		 * Set when an equal operation appears in the following frame; analyzeOperations skips used
		 * operations.
		 */
		boolean used;
		public Object font;
		private String text;
		private int hash;

		DrawingOperation() {
			owner = RenderManager.this;
		}

		/**
		 * computeHash must follow the assignments and tryReuse must follow computeHash, because
		 * the lookup uses the hash.
		 */
		public DrawingOperation set(int color, Rectangle destBounds, Rectangle clip, Rectangle sourceBounds, int type,
			String componentName) {

			font = null;
			text = null;
			this.color = color;

			this.destBounds = destBounds;
			this.clip = clip;
			this.sourceBounds = sourceBounds;

			this.type = type;
			used = false;
			computeHash();
			tryReuse();

			return this;
		}

		public DrawingOperation set(int color, Rectangle destBounds, Rectangle clip, Rectangle sourceBounds, int type,
			String componentName, Object font, String text) {

			this.font = font;
			this.text = text;
			this.color = color;

			this.destBounds = destBounds;
			this.clip = clip;
			this.sourceBounds = sourceBounds;

			this.type = type;
			used = false;
			computeHash();
			tryReuse();

			return this;
		}

		private void computeHash() {
			this.hash = destBounds != null ? hashRectangle(destBounds) : 0;
			if (clip != null) {
				hash += 3 * hashRectangle(clip);
			}

			if (sourceBounds != null) {
				hash += 5 * hashRectangle(sourceBounds);
			}
			hash += 7 * type;
			hash += 11 * color;
			if (font != null)
				hash += 13 * font.hashCode();
			if (text != null)
				hash += 17 * text.hashCode();
		}

		/**
		 * One rectangle serves as both destBounds and clip, which recycleOperation releases once.
		 */
		public DrawingOperation set(int color, Rectangle bounds, Rectangle sourceBounds, int type, String componentName) {
			return set(color, bounds, bounds, sourceBounds, type, componentName);
		}

		public DrawingOperation set(int color, Rectangle bounds, int type, String componentName) {
			return set(color, bounds, null, type, componentName);
		}

		/**
		 * font.hashCode() goes into color and the text colour into type, so equals, which skips
		 * font, still separates fonts with different hashCodes and different colours; clip is also
		 * destBounds.
		 */
		public DrawingOperation set(Rectangle clip, Rectangle sourceBounds, Font font, String text, int textColor,
			String componentName) {
			this.set(font.hashCode(), clip, clip, sourceBounds, textColor, componentName, font, text);
			return this;

		}

		public DrawingOperation set(Rectangle clip, Rectangle sourceBounds, GraphicFont font, String text, int alpha,
			String componentName) {

			this.set(font.hashCode(), clip, clip, sourceBounds, alpha, componentName, font, text);

			return this;

		}

		private boolean tryReuse() {
			return reuseOperation(owner, this);
		}

		public boolean equals(Object o) {
			if (o instanceof DrawingOperation) {
				DrawingOperation other = (DrawingOperation) o;
				boolean value = RenderManager.objectsEqual(clip, other.clip)
					&& RenderManager.objectsEqual(destBounds, other.destBounds)
					&& RenderManager.objectsEqual(sourceBounds, other.sourceBounds) && type == other.type
					&& color == other.color && RenderManager.objectsEqual(text, other.text);
				return value;
			} else {
				return super.equals(o);
			}
		}

		public int hashCode() {

			return hash;
		}

		static String getText(DrawingOperation op) {
			return op.text;
		}

		static int getType(DrawingOperation op) {
			return op.type;
		}

	}
}
