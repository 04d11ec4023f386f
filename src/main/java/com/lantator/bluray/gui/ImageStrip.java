/*
 * Holds a sprite strip: one or more source images plus an ordered set of named frames, each with a
 * rectangle inside an image, a source string, a layer id, a layer path and an image reference. A
 * strip is built from a plain image file (one frame covering the whole image), from an XML strip
 * description parsed by the inner loader, from an already loaded CachedImage, or from a list of
 * sources that initialize later loads. The per-frame lists are kept index-aligned, and
 * frameIndexMap gives a quick name-to-index lookup. Drawing resolves a frame name to its
 * CachedImage through the image reference and to its rectangle, then copies that region onto a
 * Graphics2D, optionally scaled in 1/1024 units and flipped. When no rectangles are listed, frame
 * rectangles and counts come from a grid of globalFrameWidth by globalFrameHeight cells.
 */
package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.CachedImage;
import com.lantator.bluray.Log;
import com.lantator.util.xml.DocHandler;
import com.lantator.util.xml.ParserException;
import com.lantator.util.xml.XMLParser;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ImageStrip
{
  /**
   * Suffix that marks an XML strip description; the constructor tests the resolved file name
   * against it, and isSingleImage tests the strip name.
   */
  public static final String FILE_EXTENSION = ".stp";
  protected static final String IMAGE_ATTR_ID = "id";
  protected static final String IMAGE_ATTR_SRC = "src";
  protected static final String STRIP_ATTR_LANGUAGE = "language";
  protected static final String STRIP_ATTR_PROFILE = "profile";
  public static final String TAG_IMAGESTRIP = "imagestrip";
  public static final String TAG_IMAGE = "image";
  public static final String ATTR_IMAGE_ID = "imageId";
  public static final String ATTR_X = "x";
  public static final String ATTR_Y = "y";
  public static final String ATTR_WIDTH = "width";
  public static final String ATTR_HEIGHT = "height";
  public static final String ATTR_NAME = "name";
  public static final String ATTR_SRC = "src";
  public static final String ATTR_LAYER_ID = "layer";
  public static final String ATTR_LAYER_PATH = "layerPath";
  /**
   * Positions of each per-frame list inside the list that getAllFrameData builds and
   * setAllFrameData reads back.
   */
  protected static final byte INDEX_FRAME_NAME_LIST = 0;
  protected static final byte INDEX_FRAME_RECT_LIST = 1;
  protected static final byte INDEX_FRAME_SOURCE_LIST = 2;
  protected static final byte INDEX_LAYER_NAME_LIST = 3;
  protected static final byte INDEX_LAYER_PATH_LIST = 4;
  protected static final byte INDEX_IMAGE_REF_LIST = 5;
  /**
   * Name of the only frame of a strip built from a plain image file; it matches the "Frame " +
   * index pattern that addFrameEntry and getFrameName produce for index 0.
   */
  public static final String SINGLE_PNG_FRAME_ID = "Frame 0";
  protected AssetManager am;
  protected String language = null;
  protected String profile = null;
  protected String name;
  /**
   * Loaded images, normally index-aligned with imageSources so that a source index picks its
   * CachedImage.
   */
  protected List cachedImages = new ArrayList();
  protected List imageSources = new ArrayList();
  /**
   * frameRects, frameNames, frameSources, layerIds, layerPaths and imageRefs hold one entry per
   * frame at the same index; the addFrameData methods append to all of them together.
   */
  protected ArrayList frameRects = new ArrayList();
  protected ArrayList frameNames = new ArrayList();
  protected ArrayList frameSources = new ArrayList();
  protected ArrayList layerIds = new ArrayList();
  protected ArrayList layerPaths = new ArrayList();
  protected ArrayList imageRefs = new ArrayList();
  /**
   * Grid cell size used when no frame rectangles are listed; a value of zero or less makes
   * getFrameCount treat the whole image as one cell.
   */
  protected int globalFrameWidth;
  protected int globalFrameHeight;
  protected int imageType = 0;
  /**
   * Maps frame name to Integer index; addFrameEntry and setFrameName update it, removeFrame
   * rebuilds it, and getFrameIndex consults it before scanning frameNames.
   */
  private Hashtable frameIndexMap = new Hashtable();

  private String resourceId;

  /**
   * Leaves every list empty and the asset manager null, for subclasses to fill.
   */
  protected ImageStrip()
  {
  }

  public ImageStrip(String src, AssetManager assetManager)
    throws IOException
  {
    this(src, assetManager, 0);
  }

  public ImageStrip(String src, AssetManager assetManager, int imageType)
    throws IOException
  {
    this.am = assetManager;

    // The suffix of this resolved name, not of src, decides between the plain-image path and XML
    // parsing.
    String fileName = assetManager.getResource(src);

    this.imageType = imageType;
    // Plain image: one frame named Frame 0, whose source is the original image source found from
    // the resolved file's id, language and profile.
    if (!fileName.endsWith(FILE_EXTENSION))
    {
      String originalSource = assetManager.getOriginalImageSource(assetManager.getIdLanguageProfileFromFileName(fileName));
      this.imageSources.add(src);
      this.frameNames.add(SINGLE_PNG_FRAME_ID);
      this.frameSources.add(originalSource);
      this.cachedImages = new ArrayList();
      CachedImage cachedImage = assetManager.getImage(src, this.imageType);
      this.cachedImages.add(cachedImage);
      // The image must load here because its width and height define the single frame and the cell
      // size; a null image aborts with a RuntimeException.
      Image image = cachedImage.getImage(assetManager, true);
      if (image == null)
      {
        throw new RuntimeException("Could not load CachedImage with src " + src);
      }
      this.globalFrameWidth = image.getWidth(null);
      this.globalFrameHeight = image.getHeight(null);
      // A Rectangle built from width and height alone sits at 0,0, so drawing this frame needs no
      // offset.
      this.frameRects.add(new Rectangle(this.globalFrameWidth, this.globalFrameHeight));
      this.name = src;
      return;
    }
    XMLParser parser = assetManager.getXMLParser(fileName);
    try
    {
      // The loader writes straight into this strip as elements arrive, so language, profile, name
      // and cell size from the imagestrip element are in place before image and frame elements use
      // them.
      parser.parse(new ImageStripLoader(assetManager, this, imageType));
    }
    catch (ParserException e)
    {
      // The stream is released on both the failure and the success path; a parse error is rethrown
      // as an IOException carrying its message.
      parser.releaseStream();
      throw new IOException(e.getMessage());
    }
    parser.releaseStream();
    // Without a name attribute the name falls back to src with a leading slash, e.g. "menu/a.stp"
    // becomes "/menu/a.stp".
    if (this.name == null)
    {
      this.name = src;
      if (!this.name.startsWith("/"))
        this.name = ("/" + src);
    }
  }

  /**
   * Wraps an already loaded image as a one-frame strip; the image must load, since its size is
   * read directly. Only a rectangle is added, so frameNames stays empty while frameRects has one
   * entry, and getFrameRect(String) returns that entry for any name.
   */
  public ImageStrip(CachedImage cachedImage, AssetManager assetManager, String name)
  {
    this.am = assetManager;
    this.name = name;
    this.cachedImages = new ArrayList();
    this.cachedImages.add(cachedImage);
    this.imageSources.add(name);
    Image image = cachedImage.getImage(assetManager, true);
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    addFrameRect(0, 0, width, height);
    this.globalFrameWidth = width;
    this.globalFrameHeight = height;
  }

  /**
   * Only records the sources; initialize must run before drawing so that cachedImages gets filled.
   */
  public ImageStrip(String name, List imageSources, AssetManager assetManager)
  {
    this.name = name;
    this.imageSources = imageSources;
    this.am = assetManager;
  }

  private void addFrameRect(int x, int y, int width, int height)
  {
    this.frameRects.add(new Rectangle(x, y, width, height));
  }

  private void addFrameRect(Rectangle frameRect)
  {
    this.frameRects.add(frameRect);
  }

  /**
   * An unknown name gives -1 and leaves everything unchanged; otherwise the index is removed from
   * each per-frame list, layerPaths only when it is long enough. The map is rebuilt afterwards
   * because every later frame moves down by one index.
   */
  public void removeFrame(String frameName)
  {
    int index = getFrameIndex(frameName);
    if ((index < 0) || (index >= this.frameNames.size()))
      return;

    this.frameNames.remove(index);
    this.layerIds.remove(index);
    if (this.layerPaths.size() > index)
      this.layerPaths.remove(index);
    this.frameSources.remove(index);
    this.frameRects.remove(index);
    this.imageRefs.remove(index);

    this.frameIndexMap.clear();
    for (int i = 0; i < this.frameNames.size(); i++)
      this.frameIndexMap.put(this.frameNames.get(i), new Integer(i));
  }

  /**
   * A null name becomes "Frame n" with n the new index, so a third frame added unnamed is called
   * "Frame 2". A duplicate name makes the map point at the newest index. Rectangle and image
   * reference are added by the callers, so every caller must add both to keep the lists aligned.
   */
  private void addFrameEntry(String frameName, String frameSource, String layerId, String layerPath)
  {
    if (frameName == null)
      frameName = "Frame " + this.frameNames.size();
    this.frameIndexMap.put(frameName, new Integer(this.frameNames.size()));
    this.frameNames.add(frameName);
    this.frameSources.add(frameSource);
    this.layerIds.add(layerId);
    this.layerPaths.add(layerPath);
  }

  /**
   * imageIndex must be a valid index into imageSources; that source string is stored as the
   * frame's image reference, and the lookup happens after the name and rectangle are already
   * added.
   */
  public void addFrameData(String frameName, String frameSource, String layerId, String layerPath, Rectangle frameRect, int imageIndex)
  {
    addFrameEntry(frameName, frameSource, layerId, layerPath);
    addFrameRect(frameRect);
    this.imageRefs.add(this.imageSources.get(imageIndex));
  }

  /**
   * Stores the reference as given, without checking it against imageSources.
   */
  public void addFrameData(String frameName, String frameSource, String layerId, String layerPath, Rectangle frameRect, String imageRef)
  {
    addFrameEntry(frameName, frameSource, layerId, layerPath);
    addFrameRect(frameRect);
    this.imageRefs.add(imageRef);
  }

  /**
   * The form the XML loader calls, with coordinates taken from frame attributes.
   */
  public void addFrameData(String frameName, String frameSource, String layerId, String layerPath, int x, int y, int width, int height, int imageIndex)
  {
    addFrameEntry(frameName, frameSource, layerId, layerPath);
    addFrameRect(x, y, width, height);
    this.imageRefs.add(this.imageSources.get(imageIndex));
  }

  public void addFrameData(String frameName, String frameSource, String layerId, String layerPath, int x, int y, int width, int height, String imageRef)
  {
    addFrameEntry(frameName, frameSource, layerId, layerPath);
    addFrameRect(x, y, width, height);
    this.imageRefs.add(imageRef);
  }

  /**
   * Null gives -1; the map is tried first, then a linear scan of frameNames, and -1 if neither
   * finds the name.
   */
  public final int getFrameIndex(String frameName)
  {
    if (frameName == null)
      return -1;

    Object index = this.frameIndexMap.get(frameName);
    if (index != null)
      return ((Integer)index).intValue();

    for (int i = 0; i < this.frameNames.size(); i++)
      if (this.frameNames.get(i).equals(frameName))
        return i;

    return -1;
  }

  /**
   * An out-of-range index yields the generated name "Frame " + index rather than null.
   */
  public String getFrameName(int index)
  {
    if ((index >= 0) && (this.frameNames != null) && (index < this.frameNames.size()))
    {
      return (String)this.frameNames.get(index);
    }
    return "Frame " + index;
  }

  public String[] getFrameNames()
  {
    if (this.frameNames != null)
    {
      String[] names = new String[this.frameNames.size()];
      for (int i = 0; i < this.frameNames.size(); i++)
      {
        names[i] = ((String)this.frameNames.get(i));
      }
      return names;
    }
    return new String[0];
  }

  /**
   * Rectangle.equals compares x, y, width and height, so only frames at the same place with the
   * same size match; names come back in frame order.
   */
  public String[] getAllFrameNamesForRect(Rectangle rect)
  {
    ArrayList matches = new ArrayList();
    for (int i = 0; i < this.frameRects.size(); i++)
    {
      Rectangle frameRect = (Rectangle)this.frameRects.get(i);
      if (rect.equals(frameRect))
        matches.add(this.frameNames.get(i));
    }
    String[] names = new String[matches.size()];
    for (int j = 0; j < names.length; j++)
      names[j] = matches.get(j).toString();
    return names;
  }

  /**
   * Same matching as getAllFrameNamesForRect, returning frame indexes instead of names.
   */
  public int[] getAllFrameIndicesForRect(Rectangle rect)
  {
    ArrayList matches = new ArrayList();
    for (int i = 0; i < this.frameRects.size(); i++)
    {
      Rectangle frameRect = (Rectangle)this.frameRects.get(i);
      if (rect.equals(frameRect))
        matches.add(new Integer(i));
    }
    int[] indices = new int[matches.size()];
    for (int j = 0; j < indices.length; j++)
      indices[j] = ((Integer)matches.get(j)).intValue();
    return indices;
  }

  /**
   * Out of range gives an empty string, while the name-based variant returns null for an unknown
   * frame.
   */
  public String getLayerId(int index)
  {
    if ((index >= 0) && (index < this.layerIds.size()))
      return (String)this.layerIds.get(index);
    return "";
  }

  /**
   * Walks over layerIds and compares the frame name at the same index; the first match wins.
   */
  public String getLayerId(String frameName)
  {
    for (int i = 0; i < this.layerIds.size(); i++)
      if (this.frameNames.get(i).equals(frameName))
        return (String)this.layerIds.get(i);
    return null;
  }

  public String[] getLayerIds()
  {
    String[] ids = new String[this.layerIds.size()];
    for (int i = 0; i < this.layerIds.size(); i++)
      ids[i] = ((String)this.layerIds.get(i));
    return ids;
  }

  public String getLayerPath(int index)
  {
    if ((index >= 0) && (index < this.layerPaths.size()))
      return (String)this.layerPaths.get(index);
    return "";
  }

  public String getLayerPath(String frameName)
  {
    for (int i = 0; i < this.layerPaths.size(); i++)
      if (this.frameNames.get(i).equals(frameName))
        return (String)this.layerPaths.get(i);
    return null;
  }

  public String[] getLayerPaths()
  {
    String[] paths = new String[this.layerPaths.size()];
    for (int i = 0; i < this.layerPaths.size(); i++)
      paths[i] = ((String)this.layerPaths.get(i));
    return paths;
  }

  /**
   * The result is the index of the first frame carrying this layer id, which is a frame index.
   */
  public int getLayerIndex(String layerId)
  {
    for (int i = 0; i < this.layerIds.size(); i++)
      if (this.layerIds.get(i).equals(layerId))
        return i;
    return -1;
  }

  public int getLayerPathIndex(String layerPath)
  {
    for (int i = 0; i < this.layerPaths.size(); i++)
      if (this.layerPaths.get(i).equals(layerPath))
        return i;
    return -1;
  }

  public String getFrameSource(int index)
  {
    if ((index >= 0) && (index < this.frameSources.size()))
      return (String)this.frameSources.get(index);
    return null;
  }

  /**
   * A name not in the list is tried as a number, so "3" gives frame 3's source; anything else
   * falls to index 0, meaning an unknown name returns the first frame's source, or null when there
   * are no frames.
   */
  public String getFrameSource(String frameName)
  {
    int index = this.frameNames.indexOf(frameName);
    if (index == -1)
    {
      index = 0;
      try
      {
        index = Integer.parseInt(frameName);
      }
      catch (NumberFormatException e)
      {
      }
    }
    return getFrameSource(index);
  }

  public String[] getFrameSources()
  {
    String[] sources = new String[this.frameSources.size()];
    for (int i = 0; i < this.frameSources.size(); i++)
      sources[i] = ((String)this.frameSources.get(i));
    return sources;
  }

  /**
   * Listed rectangles win. Otherwise each source image adds (imageWidth / cellWidth) times
   * (imageHeight / cellHeight) cells with integer division, e.g. a 640 by 96 image with 64 by 48
   * cells gives 10 times 2 = 20 frames; with no cell size each image counts as one frame.
   */
  public int getFrameCount()
  {
    int count = 0;
    if ((this.frameRects != null) && (this.frameRects.size() > 0))
    {
      return this.frameRects.size();
    }

    if (this.am == null) {
      return 0;
    }

    for (int j = 0; j < this.imageSources.size(); j++)
    {
      Image image;
      // Images for which this lookup returns null add no frames to the count.
      if ((image = this.am.getImage((String)this.imageSources.get(j)).getImage(null, false)) != null)
      {
        int frameWidth = this.globalFrameWidth <= 0 ? image.getWidth(null) : this.globalFrameWidth;
        int frameHeight = this.globalFrameHeight <= 0 ? image.getHeight(null) : this.globalFrameHeight;
        int columns = image.getWidth(null) / frameWidth;
        count += columns * (image.getHeight(null) / frameHeight);
      }
    }
    return count;
  }

  /**
   * Can differ from getFrameCountFromFrameList, e.g. a strip built from a CachedImage has one
   * rectangle and no names.
   */
  public int getFrameCountFromRectList()
  {
    return this.frameRects.size();
  }

  public int getFrameCountFromFrameList()
  {
    return this.frameNames.size();
  }

  /**
   * Listed rectangles are used when the index is in range. Otherwise only the first cached image
   * that returns non-null is used: with a cell width, cells are numbered row by row, so a 256-wide
   * image with 64 by 32 cells has 4 columns and index 6 maps to (128, 32, 64, 32). Without a cell
   * width the whole image is the rectangle; zero columns, a negative index or no image give an
   * empty rectangle.
   */
  public Rectangle getFrameRect(int index)
  {
    if ((index >= 0) && (this.frameRects != null) && (index < this.frameRects.size()))
    {
      return (Rectangle)this.frameRects.get(index);
    }
    if ((this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      if (this.am != null)
      {
        for (int i = 0; i < this.cachedImages.size(); i++)
        {
          Image image;
          if ((image = ((CachedImage)this.cachedImages.get(i)).getImage(this.am, false)) != null)
          {
            if (this.globalFrameWidth > 0)
            {
              int columns = image.getWidth(null) / this.globalFrameWidth;
              if ((columns == 0) || (index < 0)) {
                return new Rectangle(0, 0, 0, 0);
              }
              return new Rectangle(index % columns * this.globalFrameWidth, index / columns * this.globalFrameHeight, this.globalFrameWidth, this.globalFrameHeight);
            }

            return new Rectangle(image.getWidth(null), image.getHeight(null));
          }

        }

      }

    }

    return new Rectangle(0, 0, 0, 0);
  }

  /**
   * With exactly one rectangle, every name, even null, gets it. Otherwise the name is looked up,
   * then parsed as a number, then falls back to index 0, which getFrameRect(int) may resolve
   * through the grid.
   */
  public Rectangle getFrameRect(String frameName)
  {
    if (this.frameRects.size() == 1)
    {
      return (Rectangle)this.frameRects.get(0);
    }
    int index = 0;
    if ((this.frameNames != null) && ((index = getFrameIndex(frameName)) == -1))
    {
      try
      {
        index = Integer.parseInt(frameName);
      }
      catch (NumberFormatException e)
      {
        index = 0;
      }
    }
    return getFrameRect(index);
  }

  /**
   * The array is new but holds the same Rectangle objects, so changing one changes the strip.
   */
  public Rectangle[] getFrameRectangles()
  {
    return (Rectangle[])this.frameRects.toArray(new Rectangle[this.frameRects.size()]);
  }

  public boolean hasFrame(String frameName)
  {
    for (int i = 0; i < this.frameNames.size(); i++)
    {
      if (this.frameNames.get(i).equals(frameName))
        return true;
    }
    return false;
  }

  /**
   * True when there is no name or the name lacks the strip suffix; draw uses this to decide
   * whether a frame name is required.
   */
  public boolean isSingleImage()
  {
    if ((this.name == null) || (!this.name.endsWith(FILE_EXTENSION)))
    {
      return true;
    }
    return false;
  }

  /**
   * List.set only replaces, so the index must already exist.
   */
  public void setCachedImage(int index, CachedImage cachedImage)
  {
    this.cachedImages.set(index, cachedImage);
  }

  /**
   * The index is clamped into range: with three images, -1 becomes 0 and 7 becomes 2. An unknown
   * source, reported as -1 by getImageSourceIndex, therefore yields the first image.
   */
  public CachedImage getCachedImage(int index)
  {
    if ((this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      if (index < 0)
        index = 0;
      if (index >= this.cachedImages.size())
        index = this.cachedImages.size() - 1;
      return (CachedImage)this.cachedImages.get(index);
    }
    return null;
  }

  public CachedImage getCachedImageForSource(String source)
  {
    if ((this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      int index = getImageSourceIndex(source);
      return getCachedImage(index);
    }
    return null;
  }

  /**
   * Goes frame name, then image reference, then source index, then image. An unknown frame takes
   * the first frame's reference through getFrameImageRef, and an unmatched reference clamps to the
   * first image, so any strip with images returns one.
   */
  public CachedImage getCachedImageForFrame(String frameName)
  {
    if ((this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      String imageRef = getFrameImageRef(frameName);
      return getCachedImageForSource(imageRef);
    }
    return null;
  }

  /**
   * Returns the live list, not a copy.
   */
  public List getCachedImages()
  {
    return this.cachedImages;
  }

  /**
   * Forces every cached image to load with the true flag; does nothing without an asset manager.
   */
  public void cacheImages()
  {
    if (this.am != null)
      for (int i = 0; i < this.cachedImages.size(); i++)
        ((CachedImage)this.cachedImages.get(i)).getImage(this.am, true);
  }

  /**
   * Replaces the list itself; cachedImages is rebuilt from it only by initialize.
   */
  public void setImageSources(List imageSources)
  {
    this.imageSources = imageSources;
  }

  public void setImageSource(int index, String source)
  {
    this.imageSources.set(index, source);
  }

  public void addImageSource(String source)
  {
    this.imageSources.add(source);
  }

  public List getImageSources()
  {
    return this.imageSources;
  }

  public String getImageSource(int index)
  {
    return (String)this.imageSources.get(index);
  }

  public int getImageSourceIndex(String source)
  {
    for (int i = 0; i < this.imageSources.size(); i++)
    {
      if (this.imageSources.get(i).equals(source))
      {
        return i;
      }
    }
    return -1;
  }

  public int getImageSourcesCount()
  {
    return this.imageSources.size();
  }

  /**
   * The frame must exist, since -1 for an unknown name makes List.set throw.
   */
  public void setFrameImageRef(String frameName, String imageRef)
  {
    int index = getFrameIndex(frameName);
    this.imageRefs.set(index, imageRef);
  }

  public String getFrameImageRef(String frameName)
  {
    int index = getFrameIndex(frameName);
    return getFrameImageRef(index);
  }

  /**
   * An out-of-range index falls back to the first frame's reference, and null only when there are
   * none.
   */
  public String getFrameImageRef(int index)
  {
    if (this.imageRefs != null)
    {
      if ((index >= 0) && (index < this.imageRefs.size()))
      {
        return (String)this.imageRefs.get(index);
      }
      if (this.imageRefs.size() > 0)
        return (String)this.imageRefs.get(0);
    }
    return null;
  }

  /**
   * Same search as getImageSourceIndex: position of the first equal source, or -1.
   */
  public int getImageRefIndex(String imageRef)
  {
    for (int i = 0; i < this.imageSources.size(); i++)
    {
      if (this.imageSources.get(i).equals(imageRef))
      {
        return i;
      }
    }
    return -1;
  }

  public String getFileName()
  {
    return this.name;
  }

  public void setFileName(String name)
  {
    this.name = name;
  }

  public String getLanguage()
  {
    return this.language;
  }

  public String getProfile()
  {
    return this.profile;
  }

  /**
   * Replaces the name at index, or appends when index equals the size; the old name's map entry is
   * removed first so it no longer resolves. An index beyond the size makes List.add throw.
   */
  public void setFrameName(int index, String frameName)
  {
    if (index < this.frameNames.size())
    {
      this.frameIndexMap.remove(this.frameNames.get(index));
      this.frameNames.remove(index);
    }
    this.frameNames.add(index, frameName);
    this.frameIndexMap.put(frameName, new Integer(index));
  }

  /**
   * Same replace-or-append pattern as setFrameName, without a map to update.
   */
  public void setLayerId(int index, String layerId)
  {
    if (index < this.layerIds.size())
      this.layerIds.remove(index);
    this.layerIds.add(index, layerId);
  }

  public void setLayerPath(int index, String layerPath)
  {
    if (index < this.layerPaths.size())
      this.layerPaths.remove(index);
    this.layerPaths.add(index, layerPath);
  }

  public void setFrameSource(int index, String frameSource)
  {
    if (index < this.frameSources.size())
      this.frameSources.remove(index);
    this.frameSources.add(index, frameSource);
  }

  public void setGlobalFrameWidth(int width)
  {
    this.globalFrameWidth = width;
  }

  /**
   * Sets the cell height despite the parameter name.
   */
  public void setGlobalFrameHeight(int width)
  {
    this.globalFrameHeight = width;
  }

  public int getGlobalFrameWidth()
  {
    return this.globalFrameWidth;
  }

  public int getGlobalFrameHeight()
  {
    return this.globalFrameHeight;
  }

  public String getResourceId()
  {
    return this.resourceId;
  }

  public AssetManager getAssetManager()
  {
    return this.am;
  }

  public void setResourceId(String resourceId)
  {
    this.resourceId = resourceId;
  }

  /**
   * Each list is cloned shallowly: the lists are new, but the Rectangle objects inside are shared.
   * Adding at each INDEX_ position in rising order works because each position equals the current
   * size.
   */
  public ArrayList getAllFrameData()
  {
    ArrayList frameData = new ArrayList();
    frameData.add(INDEX_FRAME_NAME_LIST, this.frameNames.clone());
    frameData.add(INDEX_FRAME_RECT_LIST, this.frameRects.clone());
    frameData.add(INDEX_FRAME_SOURCE_LIST, this.frameSources.clone());
    frameData.add(INDEX_LAYER_NAME_LIST, this.layerIds.clone());
    frameData.add(INDEX_LAYER_PATH_LIST, this.layerPaths.clone());
    frameData.add(INDEX_IMAGE_REF_LIST, this.imageRefs.clone());
    return frameData;
  }

  /**
   * Takes the given lists themselves without copying, so later changes by the caller show in this
   * strip; the layout must match getAllFrameData.
   */
  public void setAllFrameData(ArrayList frameData)
  {
    this.frameNames = ((ArrayList)frameData.get(INDEX_FRAME_NAME_LIST));
    this.frameRects = ((ArrayList)frameData.get(INDEX_FRAME_RECT_LIST));
    this.frameSources = ((ArrayList)frameData.get(INDEX_FRAME_SOURCE_LIST));
    this.layerIds = ((ArrayList)frameData.get(INDEX_LAYER_NAME_LIST));
    this.layerPaths = ((ArrayList)frameData.get(INDEX_LAYER_PATH_LIST));
    this.imageRefs = ((ArrayList)frameData.get(INDEX_IMAGE_REF_LIST));
  }

  /**
   * Rebuilds cachedImages from imageSources using this strip's language and profile. If the first
   * image loads and no rectangles are listed, zero cell sizes are filled from its size so grid
   * lookups treat it as one cell; if it does not load, the method returns with the sizes
   * unchanged.
   */
  public void initialize(AssetManager assetManager)
    throws IOException
  {
    if (this.imageSources != null)
    {
      this.cachedImages = new ArrayList();
      for (int i = 0; i < this.imageSources.size(); i++)
      {
        if (Log.isTraceEnabled())
          Log.trace("IMAGESTRIP INITIALIZE: " + this.imageSources.get(i));
        this.cachedImages.add(assetManager.getImage((String)this.imageSources.get(i), this.language, this.profile));
        if (Log.isTraceEnabled()) {
          Log.trace("IMAGESTRIP INITIALIZE 2");
        }
      }
      if (this.cachedImages.size() > 0)
      {
        Image image;
        if ((image = ((CachedImage)this.cachedImages.get(0)).getImage(assetManager, true)) == null)
          return;
        if (this.frameRects.isEmpty())
        {
          if (this.globalFrameWidth == 0)
            this.globalFrameWidth = image.getWidth(null);
          if (this.globalFrameHeight == 0)
            this.globalFrameHeight = image.getHeight(null);
        }
      }
    }
  }

  /**
   * Loads each image through AssetManager.getDefault() rather than this strip's asset manager.
   */
  public void prepareFrame()
  {
    for (int i = 0; i < this.cachedImages.size(); i++)
      ((CachedImage)this.cachedImages.get(i)).getImage(AssetManager.getDefault(), true);
  }

  /**
   * Strips with the strip suffix need a non-empty frame name; plain-image strips may be drawn with
   * a null name. Scale values are fixed point where 1024 means 1.0.
   */
  public void draw(Graphics2D g, String frameName, int x, int y, int hscale, int vscale, boolean hflip, boolean vflip, int alpha, IRenderManager renderManager, Object component)
  {
    if ((!isSingleImage()) && ((frameName == null) || ("".equals(frameName))))
    {
      return;
    }

    // When lookup finds nothing and there is exactly one named frame, the first image is used.
    CachedImage cachedImage = getCachedImageForFrame(frameName);
    if ((cachedImage == null) && 
      (this.frameNames.size() == 1) && 
      (this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      cachedImage = getCachedImage(0);
    }

    if (cachedImage != null)
    {
      Image image;
      // With the false flag an image that is not yet available draws nothing on this call.
      if ((image = cachedImage.getImage(this.am, false)) == null)
      {
        return;
      }

      Rectangle frameRect = getFrameRect(frameName);

      // Unscaled path: clip to the frame size, then draw the whole image shifted by the frame
      // origin so the frame's corner lands at x,y. A frame at (64,32) drawn at (100,50) puts the
      // image at (36,18). clipRect intersects g's current clip and is not restored here.
      if ((hscale == 1024) && (vscale == 1024) && (!hflip) && (!vflip))
      {
        g.clipRect(x, y, frameRect.width, frameRect.height);
        if (renderManager != null)
        {
          renderManager.drawImage(component, g, image, x - frameRect.x, y - frameRect.y, alpha);
        }
        else {
          g.drawImage(image, x - frameRect.x, y - frameRect.y, null);
        }
      } else {
        // Fixed-point scaling with rounding; + binds before >>, so width 100 at scale 1536 gives
        // (153600 + 512) >> 10 = 150.
        int width;
        if (hscale != 1024)
          width = frameRect.width * hscale + 512 >> 10;
        else
          width = frameRect.width;
        int height;
        if (vscale != 1024)
          height = frameRect.height * vscale + 512 >> 10;
        else
          height = frameRect.height;
        g.clipRect(x, y, width, height);
        int left;
        int right;
        // A flip swaps the destination corners; Graphics.drawImage mirrors the source region when
        // the destination coordinates are reversed.
        if (hflip)
        {
          left = x + width;
          right = x;
        }
        else
        {
          left = x;
          right = x + width;
        }
        int top;
        int bottom;
        if (vflip)
        {
          top = y + height;
          bottom = y;
        }
        else
        {
          top = y;
          bottom = y + height;
        }
        if (renderManager == null)
          g.drawImage(image, left, top, right, bottom, frameRect.x, frameRect.y, frameRect.x + frameRect.width, frameRect.y + frameRect.height, null);
        else
          renderManager.drawImage(component, g, image, left, top, right, bottom, frameRect.x, frameRect.y, frameRect.x + frameRect.width, frameRect.y + frameRect.height, alpha);
      }
    }
  }

  /**
   * Source coordinates are relative to the frame's corner, so (0,0) to (width,height) is the whole
   * frame; scaling comes from the destination rectangle, and there is no clipping or empty-name
   * check.
   */
  public void draw(Graphics2D g, String frameName, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, int alpha, IRenderManager renderManager, Object component)
  {
    CachedImage cachedImage = getCachedImageForFrame(frameName);
    if ((cachedImage == null) && 
      (this.frameNames.size() == 1) && 
      (this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      cachedImage = getCachedImage(0);
    }

    if (cachedImage != null)
    {
      Image image;
      if ((image = cachedImage.getImage(this.am, false)) == null)
        return;

      Rectangle frameRect = getFrameRect(frameName);

      if (renderManager == null)
        g.drawImage(image, dx1, dy1, dx2, dy2, frameRect.x + sx1, frameRect.y + sy1, frameRect.x + sx2, frameRect.y + sy2, null);
      else
        renderManager.drawImage(component, g, image, dx1, dy1, dx2, dy2, frameRect.x + sx1, frameRect.y + sy1, frameRect.x + sx2, frameRect.y + sy2, alpha);
    }
  }

  /**
   * Parser callbacks that fill a strip; only startElement acts. Frame widths and heights default
   * to the cell size set by imagestrip, and imageId is resolved against imageSources when the
   * frame arrives, so image elements must come before frames that use them.
   */
  class ImageStripLoader
    implements DocHandler
  {
    private ImageStrip strip;
    private AssetManager assetManager;
    private int imageType;

    ImageStripLoader(AssetManager assetManager, ImageStrip strip, int imageType)
    {
      this.assetManager = assetManager;
      this.imageType = imageType;
      this.strip = strip;
    }

    public void startDocument()
      throws ParserException
    {
    }

    public void endDocument()
      throws ParserException
    {
    }

    public void startElement(String name, Hashtable attributes)
      throws ParserException
    {
      // A src on the imagestrip element starts a fresh image list with that image and appends its
      // source.
      if (name.equals(TAG_IMAGESTRIP))
      {
        this.strip.language = ((String)attributes.get(STRIP_ATTR_LANGUAGE));
        this.strip.profile = ((String)attributes.get(STRIP_ATTR_PROFILE));
        String src;
        if ((src = (String)attributes.get(ATTR_SRC)) != null)
        {
          this.strip.cachedImages = new ArrayList();
          ImageStrip.this.cachedImages.add(this.assetManager.getImage(src, this.strip.language, this.strip.profile, this.imageType));
          this.strip.imageSources.add(src);
        }
        // Overwrites the name even when the attribute is missing; the constructor then falls back
        // to src.
        this.strip.name = ((String)attributes.get(ATTR_NAME));
        this.strip.globalFrameWidth = parseIntAttribute(attributes, "framewidth", 0);
        this.strip.globalFrameHeight = parseIntAttribute(attributes, "frameheight", 0);
      } else if (name.equals(TAG_IMAGE))
      {
        // The id defaults to the number of sources so far, which appends; an explicit id inserts
        // at that position and shifts later entries, and must not exceed the current count.
        int id = parseIntAttribute(attributes, IMAGE_ATTR_ID, this.strip.imageSources.size());
        String src;
        if ((src = (String)attributes.get(IMAGE_ATTR_SRC)) != null)
        {
          this.strip.imageSources.add(id, src);
          this.strip.cachedImages.add(id, this.assetManager.getImage(src, this.strip.language, this.strip.profile, this.imageType));
        }
      } else if (name.equals("frame"))
      {
        // Missing attributes fall back to image 0, position 0,0 and the strip cell size; name,
        // source and layer values stay null, and a null name becomes "Frame n".
        int imageId = parseIntAttribute(attributes, ATTR_IMAGE_ID, 0);
        this.strip.addFrameData((String)attributes.get(ATTR_NAME), (String)attributes.get(ATTR_SRC), (String)attributes.get(ATTR_LAYER_ID), (String)attributes.get(ATTR_LAYER_PATH), parseIntAttribute(attributes, ATTR_X, 0), parseIntAttribute(attributes, ATTR_Y, 0), parseIntAttribute(attributes, ATTR_WIDTH, this.strip.globalFrameWidth), parseIntAttribute(attributes, ATTR_HEIGHT, this.strip.globalFrameHeight), imageId);
      }
    }

    /**
     * Any failure, including a missing attribute whose null fails to parse, gives the default:
     * "12" yields 12, while "abc" or an absent attribute yields defaultValue.
     */
    private static int parseIntAttribute(Hashtable attributes, String name, int defaultValue)
    {
      try
      {
        return Integer.parseInt((String)attributes.get(name));
      }
      catch (Exception e)
      {
      }

      return defaultValue;
    }

    public void text(String text)
      throws ParserException
    {
    }

    public void endElement(String name)
      throws ParserException
    {
    }
  }
}
