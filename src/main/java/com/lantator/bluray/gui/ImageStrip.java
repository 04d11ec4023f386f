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
  protected static final byte INDEX_FRAME_NAME_LIST = 0;
  protected static final byte INDEX_FRAME_RECT_LIST = 1;
  protected static final byte INDEX_FRAME_SOURCE_LIST = 2;
  protected static final byte INDEX_LAYER_NAME_LIST = 3;
  protected static final byte INDEX_LAYER_PATH_LIST = 4;
  protected static final byte INDEX_IMAGE_REF_LIST = 5;
  public static final String SINGEL_PNG_FRAME_ID = "Frame 0";
  protected AssetManager am;
  protected String language = null;
  protected String profile = null;
  protected String name;
  protected List cachedImages = new ArrayList();
  protected List imageSources = new ArrayList();
  protected ArrayList frameRects = new ArrayList();
  protected ArrayList frameNames = new ArrayList();
  protected ArrayList frameSources = new ArrayList();
  protected ArrayList layerIds = new ArrayList();
  protected ArrayList layerPaths = new ArrayList();
  protected ArrayList imageRefs = new ArrayList();
  protected int globalFrameWidth;
  protected int globalFrameHeight;
  protected int imageType = 0;
  private Hashtable frameIndexMap = new Hashtable();

  private String resourceId;

  protected ImageStrip()
  {
  }

  public ImageStrip(String paramString, AssetManager paramAssetManager)
    throws IOException
  {
    this(paramString, paramAssetManager, 0);
  }

  public ImageStrip(String paramString, AssetManager paramAssetManager, int paramInt)
    throws IOException
  {
    this.am = paramAssetManager;

    String fileName = paramAssetManager.getResource(paramString);

    this.imageType = paramInt;
    // Any resource that is not a strip file becomes a one-frame strip named "Frame 0" covering the
    // whole image.
    if (!fileName.endsWith(".stp"))
    {
      String str = paramAssetManager.getOriginalImageSource(paramAssetManager.getIdLanguageProfileFromFileName(fileName));
      this.imageSources.add(paramString);
      this.frameNames.add("Frame 0");
      this.frameSources.add(str);
      this.cachedImages = new ArrayList();
      CachedImage localCachedImage = paramAssetManager.getImage(paramString, this.imageType);
      this.cachedImages.add(localCachedImage);
      Image localImage = localCachedImage.getImage(paramAssetManager, true);
      // A single image that cannot be loaded is a hard failure here, unlike initialize, which
      // returns quietly.
      if (localImage == null)
      {
        throw new RuntimeException("Could not load CachedImage with src " + paramString);
      }
      this.globalFrameWidth = localImage.getWidth(null);
      this.globalFrameHeight = localImage.getHeight(null);
      this.frameRects.add(new Rectangle(this.globalFrameWidth, this.globalFrameHeight));
      this.name = paramString;
      return;
    }
    XMLParser localXMLParser = paramAssetManager.getXMLParser(fileName);
    try
    {
      localXMLParser.parse(new ImageStripLoader(paramAssetManager, this, paramInt));
    }
    catch (ParserException localParserException)
    {
      // Parse errors are rethrown as IOException, keeping only the message.
      localXMLParser.releaseStream();
      throw new IOException(localParserException.getMessage());
    }
    localXMLParser.releaseStream();
    // A strip file without a name attribute is named after the requested path, always starting
    // with "/".
    if (this.name == null)
    {
      this.name = paramString;
      if (!this.name.startsWith("/"))
        this.name = ("/" + paramString);
    }
  }

  /**
   * Wraps an already cached image as one frame at the origin with the image's full size.
   */
  public ImageStrip(CachedImage paramCachedImage, AssetManager paramAssetManager, String paramString)
  {
    this.am = paramAssetManager;
    this.name = paramString;
    this.cachedImages = new ArrayList();
    this.cachedImages.add(paramCachedImage);
    this.imageSources.add(paramString);
    Image localImage = paramCachedImage.getImage(paramAssetManager, true);
    int i = localImage.getWidth(null);
    int j = localImage.getHeight(null);
    addFrameRect(0, 0, i, j);
    this.globalFrameWidth = i;
    this.globalFrameHeight = j;
  }

  /**
   * Only records sources; cachedImages stays empty until initialize is called.
   */
  public ImageStrip(String paramString, List paramList, AssetManager paramAssetManager)
  {
    this.name = paramString;
    this.imageSources = paramList;
    this.am = paramAssetManager;
  }

  private void addFrameRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.frameRects.add(new Rectangle(paramInt1, paramInt2, paramInt3, paramInt4));
  }

  private void addFrameRect(Rectangle paramRectangle)
  {
    this.frameRects.add(paramRectangle);
  }

  /**
   * All per-frame lists are parallel and indexed by frame, so each must lose the same entry.
   * layerPaths is checked first because it may be shorter.
   */
  public void removeFrame(String paramString)
  {
    int i = getFrameIndex(paramString);
    if ((i < 0) || (i >= this.frameNames.size()))
      return;

    this.frameNames.remove(i);
    this.layerIds.remove(i);
    if (this.layerPaths.size() > i)
      this.layerPaths.remove(i);
    this.frameSources.remove(i);
    this.frameRects.remove(i);
    this.imageRefs.remove(i);

    ImageStrip localImageStrip = this;

    // Removing a frame shifts every later index down by one, so the whole name-to-index map is
    // rebuilt.
    localImageStrip.frameIndexMap.clear();
    for (int j = 0; j < localImageStrip.frameNames.size(); j++)
      localImageStrip.frameIndexMap.put(localImageStrip.frameNames.get(j), new Integer(j));
  }

  private void addFrameEntry(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    // An unnamed frame is named after its position, e.g. "Frame 3" for the fourth frame.
    if (paramString1 == null)
      paramString1 = "Frame " + this.frameNames.size();
    // The map entry is written before the add, so the stored index equals the new name's position
    // in frameNames.
    this.frameIndexMap.put(paramString1, new Integer(this.frameNames.size()));
    this.frameNames.add(paramString1);
    this.frameSources.add(paramString2);
    this.layerIds.add(paramString3);
    this.layerPaths.add(paramString4);
  }

  public void addFrameData(String paramString1, String paramString2, String paramString3, String paramString4, Rectangle paramRectangle, int paramInt)
  {
    addFrameEntry(paramString1, paramString2, paramString3, paramString4);
    addFrameRect(paramRectangle);
    this.imageRefs.add(this.imageSources.get(paramInt));
  }

  public void addFrameData(String paramString1, String paramString2, String paramString3, String paramString4, Rectangle paramRectangle, String paramString5)
  {
    addFrameEntry(paramString1, paramString2, paramString3, paramString4);
    addFrameRect(paramRectangle);
    this.imageRefs.add(paramString5);
  }

  public void addFrameData(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    addFrameEntry(paramString1, paramString2, paramString3, paramString4);
    addFrameRect(paramInt1, paramInt2, paramInt3, paramInt4);
    this.imageRefs.add(this.imageSources.get(paramInt5));
  }

  public void addFrameData(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt1, int paramInt2, int paramInt3, int paramInt4, String paramString5)
  {
    addFrameEntry(paramString1, paramString2, paramString3, paramString4);
    addFrameRect(paramInt1, paramInt2, paramInt3, paramInt4);
    this.imageRefs.add(paramString5);
  }

  /**
   * Looks up the map first; names missing from it are found by a linear scan of frameNames, and -1
   * means not found.
   */
  public final int getFrameIndex(String paramString)
  {
    if (paramString == null)
      return -1;

    Object localObject = this.frameIndexMap.get(paramString);
    if (localObject != null)
      return ((Integer)localObject).intValue();

    for (int i = 0; i < this.frameNames.size(); i++)
      if (this.frameNames.get(i).equals(paramString))
        return i;

    return -1;
  }

  public String getFrameName(int paramInt)
  {
    if ((paramInt >= 0) && (this.frameNames != null) && (paramInt < this.frameNames.size()))
    {
      return (String)this.frameNames.get(paramInt);
    }
    return "Frame " + paramInt;
  }

  public String[] getFrameNames()
  {
    if (this.frameNames != null)
    {
      String[] arrayOfString = new String[this.frameNames.size()];
      for (int i = 0; i < this.frameNames.size(); i++)
      {
        arrayOfString[i] = ((String)this.frameNames.get(i));
      }
      return arrayOfString;
    }
    return new String[0];
  }

  public String[] getAllFrameNamesForRect(Rectangle paramRectangle)
  {
    ArrayList localArrayList = new ArrayList();
    for (int i = 0; i < this.frameRects.size(); i++)
    {
      Rectangle localRectangle = (Rectangle)this.frameRects.get(i);
      if (paramRectangle.equals(localRectangle))
        localArrayList.add(this.frameNames.get(i));
    }
    String[] arrayOfString = new String[localArrayList.size()];
    for (int j = 0; j < arrayOfString.length; j++)
      arrayOfString[j] = localArrayList.get(j).toString();
    // Several frames may share one rectangle; all their names are returned in frame order.
    return arrayOfString;
  }

  public int[] getAllFrameIndicesForRect(Rectangle paramRectangle)
  {
    ArrayList localArrayList = new ArrayList();
    for (int i = 0; i < this.frameRects.size(); i++)
    {
      Rectangle localRectangle = (Rectangle)this.frameRects.get(i);
      if (paramRectangle.equals(localRectangle))
        localArrayList.add(new Integer(i));
    }
    int[] arrayOfInt = new int[localArrayList.size()];
    for (int j = 0; j < arrayOfInt.length; j++)
      arrayOfInt[j] = ((Integer)localArrayList.get(j)).intValue();
    return arrayOfInt;
  }

  public String getLayerId(int paramInt)
  {
    if ((paramInt >= 0) && (paramInt < this.layerIds.size()))
      return (String)this.layerIds.get(paramInt);
    return "";
  }

  /**
   * Returns null for an unknown name, while getLayerId(int) returns an empty string for a bad
   * index.
   */
  public String getLayerId(String paramString)
  {
    for (int i = 0; i < this.layerIds.size(); i++)
      if (this.frameNames.get(i).equals(paramString))
        return (String)this.layerIds.get(i);
    return null;
  }

  public String[] getLayerIds()
  {
    String[] arrayOfString = new String[this.layerIds.size()];
    for (int i = 0; i < this.layerIds.size(); i++)
      arrayOfString[i] = ((String)this.layerIds.get(i));
    return arrayOfString;
  }

  public String getLayerPath(int paramInt)
  {
    if ((paramInt >= 0) && (paramInt < this.layerPaths.size()))
      return (String)this.layerPaths.get(paramInt);
    return "";
  }

  public String getLayerPath(String paramString)
  {
    for (int i = 0; i < this.layerPaths.size(); i++)
      if (this.frameNames.get(i).equals(paramString))
        return (String)this.layerPaths.get(i);
    return null;
  }

  public String[] getLayerPaths()
  {
    String[] arrayOfString = new String[this.layerPaths.size()];
    for (int i = 0; i < this.layerPaths.size(); i++)
      arrayOfString[i] = ((String)this.layerPaths.get(i));
    return arrayOfString;
  }

  public int getLayerIndex(String paramString)
  {
    for (int i = 0; i < this.layerIds.size(); i++)
      if (this.layerIds.get(i).equals(paramString))
        return i;
    return -1;
  }

  public int getLayerPathIndex(String paramString)
  {
    for (int i = 0; i < this.layerPaths.size(); i++)
      if (this.layerPaths.get(i).equals(paramString))
        return i;
    return -1;
  }

  public String getFrameSource(int paramInt)
  {
    if ((paramInt >= 0) && (paramInt < this.frameSources.size()))
      return (String)this.frameSources.get(paramInt);
    return null;
  }

  public String getFrameSource(String paramString)
  {
    // Same fallback as getFrameRect(String): a numeric string is used as an index, anything else
    // becomes 0.
    int i = this.frameNames.indexOf(paramString);
    if (i == -1)
    {
      i = 0;
      try
      {
        i = Integer.parseInt(paramString);
      }
      catch (NumberFormatException localNumberFormatException)
      {
      }
    }
    return getFrameSource(i);
  }

  public String[] getFrameSources()
  {
    String[] arrayOfString = new String[this.frameSources.size()];
    for (int i = 0; i < this.frameSources.size(); i++)
      arrayOfString[i] = ((String)this.frameSources.get(i));
    return arrayOfString;
  }

  /**
   * Prefers the explicit rectangles; the computed grid count is used only when there are none.
   */
  public int getFrameCount()
  {
    int i = 0;
    if ((this.frameRects != null) && (this.frameRects.size() > 0))
    {
      return this.frameRects.size();
    }

    if (this.am == null) {
      return 0;
    }

    // With no rectangles, the count is derived from the grid of each loaded image. Example: a 300
    // by 200 image with 100 by 100 frames counts 3 * 2 = 6.
    for (int j = 0; j < this.imageSources.size(); j++)
    {
      Image localImage;
      if ((localImage = this.am.getImage((String)this.imageSources.get(j)).getImage(null, false)) != null)
      {
        // A width or height of zero or less means the whole image is one frame in that direction.
        int k = this.globalFrameWidth <= 0 ? localImage.getWidth(null) : this.globalFrameWidth;
        int m = this.globalFrameHeight <= 0 ? localImage.getHeight(null) : this.globalFrameHeight;
        int n = localImage.getWidth(null) / k;
        i += n * (localImage.getHeight(null) / m);
      }
    }
    return i;
  }

  public int getFrameCountFromRectList()
  {
    return this.frameRects.size();
  }

  public int getFrameCountFromFrameList()
  {
    return this.frameNames.size();
  }

  public Rectangle getFrameRect(int paramInt)
  {
    if ((paramInt >= 0) && (this.frameRects != null) && (paramInt < this.frameRects.size()))
    {
      return (Rectangle)this.frameRects.get(paramInt);
    }
    if ((this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      if (this.am != null)
      {
        for (int i = 0; i < this.cachedImages.size(); i++)
        {
          Image localImage;
          if ((localImage = ((CachedImage)this.cachedImages.get(i)).getImage(this.am, false)) != null)
          {
            // Fallback grid layout, used only when no rectangle exists for the index: frames run
            // left to right, then top to bottom. Example: a 300 pixel wide image with 100 pixel
            // frames has 3 columns, so index 4 gives x = 100 and y = one frame height.
            if (this.globalFrameWidth > 0)
            {
              int j = localImage.getWidth(null) / this.globalFrameWidth;
              // A frame wider than the image gives zero columns, and the division below would
              // fail, so an empty rectangle is returned.
              if ((j == 0) || (paramInt < 0)) {
                return new Rectangle(0, 0, 0, 0);
              }
              return new Rectangle(paramInt % j * this.globalFrameWidth, paramInt / j * this.globalFrameHeight, this.globalFrameWidth, this.globalFrameHeight);
            }

            // Without a global frame width, the whole first loaded image is the frame.
            return new Rectangle(localImage.getWidth(null), localImage.getHeight(null));
          }

        }

      }

    }

    return new Rectangle(0, 0, 0, 0);
  }

  public Rectangle getFrameRect(String paramString)
  {
    // A strip with one rectangle returns it for any name, even an unknown one.
    if (this.frameRects.size() == 1)
    {
      return (Rectangle)this.frameRects.get(0);
    }
    int i = 0;
    // An unknown name is tried as a numeric index; text that is not a number falls back to index
    // 0.
    if ((this.frameNames != null) && ((i = getFrameIndex(paramString)) == -1))
    {
      try
      {
        i = Integer.parseInt(paramString);
      }
      catch (NumberFormatException localNumberFormatException)
      {
        i = 0;
      }
    }
    return getFrameRect(i);
  }

  public Rectangle[] getFrameRectangles()
  {
    return (Rectangle[])this.frameRects.toArray(new Rectangle[this.frameRects.size()]);
  }

  public boolean hasFrame(String paramString)
  {
    for (int i = 0; i < this.frameNames.size(); i++)
    {
      if (this.frameNames.get(i).equals(paramString))
        return true;
    }
    return false;
  }

  /**
   * Decided by the name alone: any name not ending in the strip extension, or no name at all,
   * counts as a single image.
   */
  public boolean isSingleImage()
  {
    if ((this.name == null) || (!this.name.endsWith(".stp")))
    {
      return true;
    }
    return false;
  }

  public void setCachedImage(int paramInt, CachedImage paramCachedImage)
  {
    this.cachedImages.set(paramInt, paramCachedImage);
  }

  /**
   * The index is clamped into range, so -1 from a failed source lookup yields the first image.
   */
  public CachedImage getCachedImage(int paramInt)
  {
    if ((this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      if (paramInt < 0)
        paramInt = 0;
      if (paramInt >= this.cachedImages.size())
        paramInt = this.cachedImages.size() - 1;
      return (CachedImage)this.cachedImages.get(paramInt);
    }
    return null;
  }

  public CachedImage getCachedImageForSource(String paramString)
  {
    if ((this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      int i = getImageSourceIndex(paramString);
      return getCachedImage(i);
    }
    return null;
  }

  public CachedImage getCachedImageForFrame(String paramString)
  {
    if ((this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      String str = getFrameImageRef(paramString);
      return getCachedImageForSource(str);
    }
    return null;
  }

  public List getCachedImages()
  {
    return this.cachedImages;
  }

  public void cacheImages()
  {
    if (this.am != null)
      for (int i = 0; i < this.cachedImages.size(); i++)
        ((CachedImage)this.cachedImages.get(i)).getImage(this.am, true);
  }

  public void setImageSources(List paramList)
  {
    this.imageSources = paramList;
  }

  public void setImageSource(int paramInt, String paramString)
  {
    this.imageSources.set(paramInt, paramString);
  }

  public void addImageSource(String paramString)
  {
    this.imageSources.add(paramString);
  }

  public List getImageSources()
  {
    return this.imageSources;
  }

  public String getImageSource(int paramInt)
  {
    return (String)this.imageSources.get(paramInt);
  }

  public int getImageSourceIndex(String paramString)
  {
    for (int i = 0; i < this.imageSources.size(); i++)
    {
      if (this.imageSources.get(i).equals(paramString))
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
   * An unknown frame name gives index -1, which set rejects with an exception.
   */
  public void setFrameImageRef(String paramString1, String paramString2)
  {
    int i = getFrameIndex(paramString1);
    this.imageRefs.set(i, paramString2);
  }

  public String getFrameImageRef(String paramString)
  {
    int i = getFrameIndex(paramString);
    return getFrameImageRef(i);
  }

  /**
   * An out-of-range index yields the first image reference instead of null, as long as any exist.
   */
  public String getFrameImageRef(int paramInt)
  {
    if (this.imageRefs != null)
    {
      if ((paramInt >= 0) && (paramInt < this.imageRefs.size()))
      {
        return (String)this.imageRefs.get(paramInt);
      }
      if (this.imageRefs.size() > 0)
        return (String)this.imageRefs.get(0);
    }
    return null;
  }

  public int getImageRefIndex(String paramString)
  {
    for (int i = 0; i < this.imageSources.size(); i++)
    {
      if (this.imageSources.get(i).equals(paramString))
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

  public void setFileName(String paramString)
  {
    this.name = paramString;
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
   * Replaces the name at an existing index or appends when the index equals the size; a larger
   * index makes the insert throw.
   */
  public void setFrameName(int paramInt, String paramString)
  {
    if (paramInt < this.frameNames.size())
    {
      this.frameIndexMap.remove(this.frameNames.get(paramInt));
      this.frameNames.remove(paramInt);
    }
    this.frameNames.add(paramInt, paramString);
    this.frameIndexMap.put(paramString, new Integer(paramInt));
  }

  /**
   * Same replace-or-insert rule as setFrameName, applied to the layer id list.
   */
  public void setLayerId(int paramInt, String paramString)
  {
    if (paramInt < this.layerIds.size())
      this.layerIds.remove(paramInt);
    this.layerIds.add(paramInt, paramString);
  }

  public void setLayerPath(int paramInt, String paramString)
  {
    if (paramInt < this.layerPaths.size())
      this.layerPaths.remove(paramInt);
    this.layerPaths.add(paramInt, paramString);
  }

  public void setFrameSource(int paramInt, String paramString)
  {
    if (paramInt < this.frameSources.size())
      this.frameSources.remove(paramInt);
    this.frameSources.add(paramInt, paramString);
  }

  public void setGlobalFrameWidth(int paramInt)
  {
    this.globalFrameWidth = paramInt;
  }

  public void setGlobalFrameHeight(int paramInt)
  {
    this.globalFrameHeight = paramInt;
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

  public AssetManager getAsseManager()
  {
    return this.am;
  }

  public void setResourceId(String paramString)
  {
    this.resourceId = paramString;
  }

  /**
   * The positions 0 to 5 match the INDEX_ constants. Each list is a shallow clone, so the
   * rectangles themselves are shared with this strip.
   */
  public ArrayList getAllFrameData()
  {
    ArrayList localArrayList = new ArrayList();
    localArrayList.add(0, this.frameNames.clone());
    localArrayList.add(1, this.frameRects.clone());
    localArrayList.add(2, this.frameSources.clone());
    localArrayList.add(3, this.layerIds.clone());
    localArrayList.add(4, this.layerPaths.clone());
    localArrayList.add(5, this.imageRefs.clone());
    return localArrayList;
  }

  /**
   * The lists are adopted without copying, so later changes by the caller show up in this strip.
   * Expects the layout written by getAllFrameData.
   */
  public void setAllFrameData(ArrayList paramArrayList)
  {
    this.frameNames = ((ArrayList)paramArrayList.get(0));
    this.frameRects = ((ArrayList)paramArrayList.get(1));
    this.frameSources = ((ArrayList)paramArrayList.get(2));
    this.layerIds = ((ArrayList)paramArrayList.get(3));
    this.layerPaths = ((ArrayList)paramArrayList.get(4));
    this.imageRefs = ((ArrayList)paramArrayList.get(5));
  }

  /**
   * Loads one cached image per source, in source order, so cachedImages indices line up with
   * imageSources.
   */
  public void initialize(AssetManager paramAssetManager)
    throws IOException
  {
    if (this.imageSources != null)
    {
      this.cachedImages = new ArrayList();
      for (int i = 0; i < this.imageSources.size(); i++)
      {
        if (Log.isTraceEnabled())
          Log.trace("IMAGESTRIP INITIALIZE: " + (String)this.imageSources.get(i));
        this.cachedImages.add(paramAssetManager.getImage((String)this.imageSources.get(i), this.language, this.profile));
        if (Log.isTraceEnabled()) {
          Log.trace("IMAGESTRIP INITIALIZE 2");
        }
      }
      if (this.cachedImages.size() > 0)
      {
        Image localImage;
        // A first image that cannot be loaded leaves the frame size unset without an error.
        if ((localImage = ((CachedImage)this.cachedImages.get(0)).getImage(paramAssetManager, true)) == null)
          return;
        // The first image's size becomes the frame size only when no frame rectangles were given
        // and no size was set.
        if (this.frameRects.isEmpty())
        {
          if (this.globalFrameWidth == 0)
            this.globalFrameWidth = localImage.getWidth(null);
          if (this.globalFrameHeight == 0)
            this.globalFrameHeight = localImage.getHeight(null);
        }
      }
    }
  }

  public void prepareFrame()
  {
    for (int i = 0; i < this.cachedImages.size(); i++)
      ((CachedImage)this.cachedImages.get(i)).getImage(AssetManager.getDefault(), true);
  }

  public void draw(Graphics2D paramGraphics2D, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean1, boolean paramBoolean2, int paramInt5, IRenderManager paramIRenderManager, Object paramObject)
  {
    // A strip file with several frames needs a frame name; a single image is drawn even when no
    // name is given.
    if ((!isSingleImage()) && ((paramString == null) || ("".equals(paramString))))
    {
      return;
    }

    CachedImage localCachedImage = getCachedImageForFrame(paramString);
    // With exactly one frame, an unresolved image reference still draws from the first cached
    // image.
    if ((localCachedImage == null) && 
      (this.frameNames.size() == 1) && 
      (this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      localCachedImage = getCachedImage(0);
    }

    if (localCachedImage != null)
    {
      Image localImage;
      if ((localImage = localCachedImage.getImage(this.am, false)) == null)
      {
        return;
      }

      Rectangle localRectangle = getFrameRect(paramString);

      // Scale factors are fixed point with 1024 meaning 1.0, so this branch draws the frame at its
      // own size, unflipped, by clipping to the frame and shifting the whole sheet left and up by
      // the frame's offset.
      if ((paramInt3 == 1024) && (paramInt4 == 1024) && (!paramBoolean1) && (!paramBoolean2))
      {
        paramGraphics2D.clipRect(paramInt1, paramInt2, localRectangle.width, localRectangle.height);
        if (paramIRenderManager != null)
        {
          paramIRenderManager.drawImage(paramObject, paramGraphics2D, localImage, paramInt1 - localRectangle.x, paramInt2 - localRectangle.y, paramInt5);
        }
        else {
          paramGraphics2D.drawImage(localImage, paramInt1 - localRectangle.x, paramInt2 - localRectangle.y, null);
        }
      } else {
        int i;
        // Rounds to the nearest pixel: width 100 at scale 1536 gives (153600 + 512) >> 10 = 150.
        if (paramInt3 != 1024)
          i = localRectangle.width * paramInt3 + 512 >> 10;
        else
          i = localRectangle.width;
        int j;
        if (paramInt4 != 1024)
          j = localRectangle.height * paramInt4 + 512 >> 10;
        else
          j = localRectangle.height;
        paramGraphics2D.clipRect(paramInt1, paramInt2, i, j);
        int k;
        int m;
        // Horizontal flip swaps the left and right destination corners; drawImage then mirrors the
        // source into them.
        if (paramBoolean1)
        {
          k = paramInt1 + i;
          m = paramInt1;
        }
        else
        {
          k = paramInt1;
          m = paramInt1 + i;
        }
        int n;
        int i1;
        // Vertical flip swaps the top and bottom destination corners in the same way.
        if (paramBoolean2)
        {
          n = paramInt2 + j;
          i1 = paramInt2;
        }
        else
        {
          n = paramInt2;
          i1 = paramInt2 + j;
        }
        if (paramIRenderManager == null)
          paramGraphics2D.drawImage(localImage, k, n, m, i1, localRectangle.x, localRectangle.y, localRectangle.x + localRectangle.width, localRectangle.y + localRectangle.height, null);
        else
          paramIRenderManager.drawImage(paramObject, paramGraphics2D, localImage, k, n, m, i1, localRectangle.x, localRectangle.y, localRectangle.x + localRectangle.width, localRectangle.y + localRectangle.height, paramInt5);
      }
    }
  }

  public void draw(Graphics2D paramGraphics2D, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, IRenderManager paramIRenderManager, Object paramObject)
  {
    CachedImage localCachedImage = getCachedImageForFrame(paramString);
    if ((localCachedImage == null) && 
      (this.frameNames.size() == 1) && 
      (this.cachedImages != null) && (this.cachedImages.size() > 0))
    {
      localCachedImage = getCachedImage(0);
    }

    if (localCachedImage != null)
    {
      Image localImage;
      if ((localImage = localCachedImage.getImage(this.am, false)) == null)
        return;

      Rectangle localRectangle = getFrameRect(paramString);

      // The source offsets are relative to the frame's top-left corner, so a sub-area of the frame
      // can be drawn into the destination box.
      if (paramIRenderManager == null)
        paramGraphics2D.drawImage(localImage, paramInt1, paramInt2, paramInt3, paramInt4, localRectangle.x + paramInt5, localRectangle.y + paramInt6, localRectangle.x + paramInt7, localRectangle.y + paramInt8, null);
      else
        paramIRenderManager.drawImage(paramObject, paramGraphics2D, localImage, paramInt1, paramInt2, paramInt3, paramInt4, localRectangle.x + paramInt5, localRectangle.y + paramInt6, localRectangle.x + paramInt7, localRectangle.y + paramInt8, paramInt9);
    }
  }

  class ImageStripLoader
    implements DocHandler
  {
    private ImageStrip strip;
    private AssetManager assetManager;
    private int imageType;

    ImageStripLoader(AssetManager paramAssetManager, ImageStrip paramImageStrip, int paramInt)
    {
      this.assetManager = paramAssetManager;
      this.imageType = paramInt;
      this.strip = paramImageStrip;
    }

    public void startDocument()
      throws ParserException
    {
    }

    public void endDocument()
      throws ParserException
    {
    }

    public void startElement(String paramString, Hashtable paramHashtable)
      throws ParserException
    {
      if (paramString.equals("imagestrip"))
      {
        this.strip.language = ((String)paramHashtable.get("language"));
        this.strip.profile = ((String)paramHashtable.get("profile"));
        String str;
        if ((str = (String)paramHashtable.get("src")) != null)
        {
          this.strip.cachedImages = new ArrayList();
          // The outer strip's list is used here; it is the same object as this.strip only when the
          // loader was built for the enclosing instance, as the constructor does.
          ImageStrip.this.cachedImages.add(this.assetManager.getImage(str, this.strip.language, this.strip.profile, this.imageType));
          this.strip.imageSources.add(str);
        }
        this.strip.name = ((String)paramHashtable.get("name"));
        this.strip.globalFrameWidth = parseIntAttribute(paramHashtable, "framewidth", 0);
        this.strip.globalFrameHeight = parseIntAttribute(paramHashtable, "frameheight", 0);
      } else if (paramString.equals("image"))
      {
        // Without an id the image is appended; with an id it is inserted at that position,
        // shifting later sources.
        int i = parseIntAttribute(paramHashtable, "id", this.strip.imageSources.size());
        String str;
        if ((str = (String)paramHashtable.get("src")) != null)
        {
          this.strip.imageSources.add(i, str);
          this.strip.cachedImages.add(i, this.assetManager.getImage(str, this.strip.language, this.strip.profile, this.imageType));
        }
      } else if (paramString.equals("frame"))
      {
        // Frame width and height default to the strip's global size, so the imagestrip element
        // must come before its frames.
        int j = parseIntAttribute(paramHashtable, "imageId", 0);
        this.strip.addFrameData((String)paramHashtable.get("name"), (String)paramHashtable.get("src"), (String)paramHashtable.get("layer"), (String)paramHashtable.get("layerPath"), parseIntAttribute(paramHashtable, "x", 0), parseIntAttribute(paramHashtable, "y", 0), parseIntAttribute(paramHashtable, "width", this.strip.globalFrameWidth), parseIntAttribute(paramHashtable, "height", this.strip.globalFrameHeight), j);
      }
    }

    /**
     * A missing attribute gives parseInt a null and a malformed one a bad string; both throw, and
     * the default is returned.
     */
    private static int parseIntAttribute(Hashtable paramHashtable, String paramString, int paramInt)
    {
      try
      {
        return Integer.parseInt((String)paramHashtable.get(paramString));
      }
      catch (Exception localException)
      {
      }

      return paramInt;
    }

    public void text(String paramString)
      throws ParserException
    {
    }

    public void endElement(String paramString)
      throws ParserException
    {
    }
  }
}
