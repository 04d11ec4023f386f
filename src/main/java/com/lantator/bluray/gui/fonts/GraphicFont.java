package com.lantator.bluray.gui.fonts;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Log;
import com.lantator.bluray.gui.IRenderManager;
import com.lantator.bluray.gui.ImageStrip;
import com.lantator.bluray.gui.PointPool;
import com.lantator.bluray.gui.TextProvider;
import com.lantator.util.IntHashMap;
import com.lantator.util.xml.DocHandler;
import com.lantator.util.xml.ParserException;
import com.lantator.util.xml.XMLParser;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.dvb.ui.DVBBufferedImage;

/**
 * A BD-Font implementation that uses an image strip as the source of the glyphs.<br>
 * <br>
 * All available font characteristics can be defined in a GFT file that is XML. Also a .KER file can be supplied
 * which will be the kerning values of the various glyphs in the font. Here is an example of a GFT file... <br>
 * <br>
 *
 * <pre>
<graphicfont fontsrc="/fonts/parent.gft">
   <property name="leading" value="6"/>
   <property name="rotation" value="45"/>
   <character char="A" charWidth="15" charAsc="13" charDesc="3" frameWidth="8"/>
   <character char="B" charWidth="12" charAsc="12" charDesc="3" frameWidth="10"/>
   <character char="C" charWidth="11" charAsc="13" charDesc="3" frameWidth="10"/>
   <character char="D" charWidth="21" charAsc="15" charDesc="3" frameWidth="20"/>
   ...
</graphicfont>
 * </pre>
 *
 *
 * In this example, the graphicfont tag is the root element and its fontsrc attribute is the id of the resource that
 * is the parent font. After that come the property tags, which define the characteristics of the font itself such as
 * color, size, rotation, etc.<br>
 * <br>
 * Then there are the character tags, which define individual character elements in the font, they define which
 * character is being described then which other attributes are tweaked like the width of the character for kerning.
 */
public class GraphicFont extends GUIFont {

    /**
     * The GFT file extension.
     */
    public static final String FILE_EXTENSION = ".gft";

    /**
     * The KER file extension.
     */
    public static final String KERNING_FILE_EXTENSION = ".ker";

    /**
     * The graphicfont tag.
     */
    public static final String TAG_GRAPHICFONT = "graphicfont";

    /**
     * The property tag.
     */
    public static final String TAG_PROPERTY = "property";

    /**
     * The character tag.
     */
    public static final String TAG_CHARACTER = "character";

    /**
     * The parent font source tag
     */
    public static final String ATTRIBUTE_SRC = "fontsrc";

    /**
     * The lineHeight tag
     */
    protected static final String ATTRIBUTE_LINEHEIGHT = "lineHeight";

    /**
     * The alpha tag
     */
    protected static final String ATTRIBUTE_ALPHA = "useAlpha";

    /**
     * The filename tag.
     */
    public static final String ATTRIBUTE_SOURCEFILE = "src";

    /**
     * The kerning tag.
     */
    public static final String ATTRIBUTE_KERNING_FILE = "kerningFile";

    /**
     * The backup tag.
     */
    protected static final String ATTRIBUTE_BACKUP = "backup";

    /**
     * The descent tag
     */
    protected static final String ATTRIBUTE_DESCENT = "descent";

    /**
     * The characters tag.
     */
    protected static final String ATTRIBUTE_CHARACTERS = "chars";

    /**
     * The name tag
     */
    protected static final String ATTRIBUTE_NAME = "name";

    /**
     * The spaceWidth tag
     */
    protected static final String ATTRIBUTE_SPACEWIDTH = "space";

    /**
     * The ascent tag
     */
    protected static final String ATTRIBUTE_ASCENT = "ascent";

    /**
     * the ascent offset for regular text and for rotated text
     */
    protected static final String ATTRIBUTE_ASCENT_OFFSET = "ascentOffset";

    /**
     * The color tag
     */
    protected static final String ATTRIBUTE_COLOR = "color";

    /**
     * The bgColor tag
     */
    protected static final String ATTRIBUTE_BG_COLOR = "backgroundColor";

    /**
     * The size tag
     */
    protected static final String ATTRIBUTE_SIZE = "size";

    /**
     * The style tag
     */
    protected static final String ATTRIBUTE_STYLE = "style";

    /**
     * The sourceFont tag.
     */
    protected static final String ATTRIBUTE_SOURCEFONT = "sourceFont";

    /**
     * The fontSpacing tag.
     */
    protected static final String ATTRIBUTE_FONTSPACING = "fontSpacing";

    /**
     * The leading tag.
     */
    protected static final String ATTRIBUTE_LEADING = "leading";

    /**
     * The kerning tag.
     */
    protected static final String ATTRIBUTE_KERNING = "kerning";

    /**
     * The rotation tag.
     */
    protected static final String ATTRIBUTE_ROTATION = "rotation";

    /**
     * The effectMargin tag
     */
    protected static final String ATTRIBUTE_EFFECT_MARGINS = "effectMargins";

    /**
     * The charWidths tag
     */
    protected static final String ATTRIBUTE_CHAR_WIDTHS = "charWidths";

    /**
     * The charAscDesc tag
     */
    protected static final String ATTRIBUTE_CHAR_ASC_DESC = "charAscDesc";

    /**
     * The frameOffsets tag.
     */
    protected static final String ATTRIBUTE_FRAME_OFFSETS = "frameOffsets";

    /**
     * The frameWidths tag
     */
    protected static final String ATTRIBUTE_FRAME_WIDTHS = "frameWidths";

    /**
     * The char tag
     */
    protected static final String ATTRIBUTE_CHARACTER = "char";

    /**
     * The charWidth tag
     */
    protected static final String ATTRIBUTE_CHAR_WIDTH = "charWidth";

    /**
     * The charAsc tag
     */
    protected static final String ATTRIBUTE_CHAR_ASC = "charAsc";

    /**
     * The charDesc tag
     */
    protected static final String ATTRIBUTE_CHAR_DESC = "charDesc";

    /**
     * The frameWidth tag
     */
    protected static final String ATTRIBUTE_FRAME_WIDTH = "frameWidth";

    /**
     * The frameOffsetX tag.
     */
    protected static final String ATTRIBUTE_FRAME_OFFSET_X = "frameOffsetX";

    /**
     * The frameOffsetY tag.
     */
    protected static final String ATTRIBUTE_FRAME_OFFSET_Y = "frameOffsetY";

    /**
     * The effect margin tag for the top
     */
    protected static final String ATTRIBUTE_EFFECT_MARGIN_TOP = "effectMarginTop";

    /**
     * The effect margin tag for the bottom
     */
    protected static final String ATTRIBUTE_EFFECT_MARGIN_BOTTOM = "effectMarginBottom";

    /**
     * The effect margin tag for the left
     */
    protected static final String ATTRIBUTE_EFFECT_MARGIN_LEFT = "effectMarginLeft";

    /**
     * The effect margin tag for the right
     */
    protected static final String ATTRIBUTE_EFFECT_MARGIN_RIGHT = "effectMarginRight";

    /**
     * The name of the property
     */
    protected static final String ATTRIBUTE_PROPERTY_NAME = "name";

    /**
     * The value of the property
     */
    protected static final String ATTRIBUTE_PROPERTY_VALUE = "value";

    /**
     * Margin names
     */
    public static final String[] MARGIN_NAMES={"Top", "Bottom", "Left", "Right"};

    /**
     * Effect margin posiion for the top
     */
    public static final byte EFFECT_MARGIN_TOP = 0;

    /**
     * Effect margin position for the bottom
     */
    public static final byte EFFECT_MARGIN_BOTTOM = 1;

    /**
     * Effect margin position for the left
     */
    public static final byte EFFECT_MARGIN_LEFT = 2;

    /**
     * Effect margin position for the right
     */
    public static final byte EFFECT_MARGIN_RIGHT = 3;

    /** Ascent is the line segment that rests on top of the baseline */
    public static final String ASC = "asc";

    /** Descent is the line segment that rests below the baseline */
    public static final String DESC = "desc";


    /** Name of the font */
    protected String name = "";

    /** Source of the GFT file */
    protected String src = "";

    /** Where the file is located */
    protected String location = "";

    /** All visible characters supported by this font */
    protected String characters = "";

    /** Name of the TTF font used as a source */
    protected String sourceFont = "";

    /** Name of the TTF font used as a backup */
    protected String backupLocation = "";

    /** Name of the imagestrip resource that contains the glyphs */
    protected String imagestripResource = "";

    /** The image strip containing all the frames */
    protected ImageStrip imageStrip;

    /** Width of the space character. */
    protected Integer spaceWidth = null;

    /** Point size of the font */
    protected float size = -1;

    /** Leading value used in GFT file */
    protected Integer leading = null;

    /** Line height, ascent+descent+leading */
    protected Integer lineHeight = null;

    /** Ascent of the font */
    protected Integer ascent = null;

    /** Descent of the font */
    protected Integer descent = null;

    /** Color of the characters in the font */
    protected int color = 0;

    /** Background color of the characters in the font */
    protected int bgColor = 0;

    /** The widths of each character in the font */
    protected IntHashMap charWidths;

    /** The ascents of each character in the font */
    protected IntHashMap charAscent;

    /** The descents of each character in the font */
    protected IntHashMap charDescent;

    /** The kerning for this font */
    protected IntHashMap kerningMap;

    /** The frame widths of each character in the font */
    protected IntHashMap frameWidthsUnrotated;

    /** Frame offset map */
    protected IntHashMap frameOffset;

    /** The file that contains the kerning */
    protected String kerningFileId = "";

    /** Style of the font */
    protected int style = -1;

    /** Amount of space between characters in the font */
    protected Integer fontSpacing = null;

    /** An offset for the vertical value of the text when drawing */
    protected Integer ascentOffset = null;

    /** Rotation degrees */
    protected Integer rotation = null;

    /** The effect margins: top, bottom, left, right */
    protected int[] effectMargins={-1,-1,-1,-1};

    /**
     * Creates a new <code>GraphicFont</code> instance.
     */
    public GraphicFont() {
        fontType = 1;
    }

    /**
     * Load the graphic font from within the asset manager. This will get the gft file, parse it and then load the
     * image strip from the asset manager if it was specified in the gft file.
     * @param fontDefinitionFile the resource id from within the asset manager
     * @param manager the asset manager that contains the resources for this font
     * @throws ParserException thrown if there is a problem parsing the font description XML
     * @throws IOException thrown if there is a problem closing the XML file
     */
    public void load(String fontDefinitionFile, AssetManager manager)
        throws ParserException, IOException {
        load(fontDefinitionFile, manager, false);
    }

    public void load(String fontDefinitionFile, AssetManager manager, boolean fontChain)
        throws ParserException, IOException {
        XMLParser parser = manager.getXMLParser(fontDefinitionFile);
        if (parser != null) {
            parser.parse(new GraphicFontLoader(this, manager, fontChain));
            parser.releaseStream();

            //now we get the kerning map
            try {
                // A missing or unreadable kerning file only logs a warning, so the font still
                // loads without file kerning.
                if(kerningFileId != null)
                    readKerningFile(manager.getResourceInputStream(manager.getResource(kerningFileId)));
            } catch(Exception e) {
                if (Log.isWarningEnabled()) {
                    Log.warning("Unable to load kerning",e);
                }
            }

            ////////////////////////////////
            // get the file, not the path //
            ////////////////////////////////
            if (name == null) {
                // The name is the file part without path and extension, so "/fonts/main.gft" gives
                // "main".
                name = fontDefinitionFile.substring(fontDefinitionFile.lastIndexOf("/") + 1,
                    fontDefinitionFile.lastIndexOf("."));
            }

            location = fontDefinitionFile;

            ////////////////////////////////
            // Get the imagestrip         //
            ////////////////////////////////
            if (imagestripResource != null) {
                if (imagestripResource.startsWith("/")) {
                    imagestripResource.substring(1);
                }

                imageStrip = manager.getImageStrip(imagestripResource);

                if (size <= 0) {
                    // Without a size, the height of the first image frame is used as the point
                    // size.
                    size = imageStrip.getFrameRect(0).height;
                }

                if ((lineHeight == null) || (lineHeight.intValue() <= 0)) {
                    // The fallback line height is the point size rounded up plus leading. Size
                    // 22.5 with leading 6 gives 29.
                    lineHeight = new Integer(((int) Math.ceil(size)) +
                            (leading == null ? 0 : leading.intValue()));
                }
            }
        } else {
            throw new ParserException("Cannot find  " + fontDefinitionFile);
        }
    }

    /**
     * Reads the kerning values from the KER file content referenced in the gft.
     * @param kerningFileResource the stream of the kerning resource
     * @throws IOException thrown if the kerning data cannot be read
     */
    public void readKerningFile(InputStream kerningFileResource)
        throws IOException {
        if (kerningFileResource == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(kerningFileResource));
        try{
            int first=0, second=0;
            // The kerning file is big-endian: a short count of first characters, then for each one
            // a char, a short count of partners, and for each partner a char and a signed byte
            // amount. A count of zero or less reads nothing, and a truncated stream throws
            // EOFException.
            short numFirstChars = in.readShort();
            for(int i=0; i<numFirstChars; i++) {
                first = in.readChar();
                short numSecondChars = in.readShort();
                for(int j=0; j < numSecondChars; j++) {
                    second = in.readChar();
                    byte amt = 0;
                    // Zero amounts are not stored, because getKerning already returns 0 for a
                    // missing pair.
                    if( (amt=in.readByte()) == 0 ) continue;
                    setKerning(first, second, amt);
                }
            }
        } finally {
            // The stream is closed even when reading fails; a failure while closing is dropped.
            try{in.close();} catch (IOException ignore) {}
        }
    }

    public void drawString(Graphics2D graphics2D, String text, Color color,
        int xLoc, int yLoc, float alpha, IRenderManager renderManager,
        TextProvider provider) {
        drawString(graphics2D, text, color, xLoc, yLoc, alpha, renderManager,
            provider, false);
    }

    public void drawString(Graphics2D graphics2D, String text, Color color,
        int xLoc, int yLoc, float alpha, IRenderManager renderManager,
        TextProvider provider, boolean useFontAscent) {
        Composite osc = null;

        // A null colour looks up the binding made with Color.black.
        String key = getBindingKey(text, color == null ? Color.black : color);

        if (bindings.containsKey(key)) {
            
            if (alpha < 1.0f) {
                osc = graphics2D.getComposite();
                graphics2D.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, alpha));
            }

            int yOffset = 0;

            if (ascent != null) {
                yOffset = ascent.intValue();
            }
            
            if(renderManager!=null) {
                // The render manager takes alpha on a 0 to 256 scale, so 0.5f becomes 128. The
                // cached image was drawn with its baseline at the ascent, so raising by the ascent
                // puts the baseline back at yLoc.
                renderManager.drawImage(provider, graphics2D, (Image) bindings.get(key), xLoc, yLoc - yOffset, (int) (256*alpha));
            } else {
                graphics2D.drawImage((Image) bindings.get(key), xLoc, (yLoc - yOffset), null);
            }
        } else {
            if (alpha < 1.0f) {
                osc = graphics2D.getComposite();
                graphics2D.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, alpha));
            }

            // 1.0f maps to 256, the value the other drawText overloads pass for fully opaque.
            int alphaInt = (int) (alpha * 256);
            if (renderManager != null) {
                renderManager.drawText(this, graphics2D, text, xLoc,
                    yLoc, alphaInt, provider);
            } else {
                drawText(graphics2D, text, xLoc, yLoc, alphaInt, null,
                    provider, useFontAscent);
            }
        }

        // The composite is swapped only when alpha is below 1, and it is restored here on both
        // paths.
        if (osc != null) {
            graphics2D.setComposite(osc);
        }

    }

    /**
     * Performs the regular draw routine for the glyphs in this font, fully opaque and without a render manager.
     * @param graphics2D the graphics context to paint on.
     * @param text the text to be displayed
     * @param xLoc the starting x location
     * @param yLoc the starting y location
     */
    public final void drawText(Graphics2D graphics2D, String text, int xLoc,
        int yLoc) {
        drawText(graphics2D, text, xLoc, yLoc, 256, null, null);
    }

    public final void drawText(Graphics2D graphics2D, String text, int xLoc,
        int yLoc, boolean useFontAscent) {
        drawText(graphics2D, text, xLoc, yLoc, 256, null, null, useFontAscent);
    }

    /**
     * Performs the regular draw routine for the glyphs in this font.<br>
     * Alpha is taken at face value so if it needs to be percentised then it has to happen before passed in.
     * @param graphics2D the graphics context to paint on.
     * @param text the text to be displayed
     * @param xLoc the starting x location
     * @param yLoc the starting y location
     * @param alpha the transparency value
     */
    public final void drawText(Graphics2D graphics2D, String text, int xLoc,
        int yLoc, int alpha, IRenderManager renderManager, TextProvider provider) {
        drawText(graphics2D, text, xLoc, yLoc, alpha, renderManager, provider, false);
    }

    /**
     * Performs the regular draw routine for the glyphs in this font. This will look for kerning, tracking, and proportional spacing.<br>
     * <br>
     * Alpha is taken at face value so if it needs to be percentised then it has to happen before passed in.
     * @param graphics2D the graphics context to paint on.
     * @param text the text to be displayed
     * @param xLoc the starting x location
     * @param yLoc the starting y location
     * @param alpha the transparency value
     */
    public final void drawText(Graphics2D graphics2D, String text, int xLoc,
        int yLoc, int alpha, IRenderManager renderManager, TextProvider provider, boolean useFontAscent) {

        ////////////////////////////////////
        // be sure to set the clip back   //
        ////////////////////////////////////
        Shape osc = graphics2D.getClip();

        int currentX = xLoc;
        int currentY = yLoc;
        int lastUnicode = 0;

        // Bounds come from the provider when one is given; the provider is trusted to hold the
        // bounds of this text. Otherwise they are computed with the font rotation.
        Rectangle bounds=null;
        if(provider!=null){
        	bounds=provider.getTextBounds();
        }else{
        	bounds = calcStringWidthAndHeight(text,getRotation());
        }

        ///////////////////////////
        // our text back color   //
        ///////////////////////////
        if (bgColor != 0) {
        	if(renderManager!=null) {
        		renderManager.fillRect(provider,graphics2D, bgColor, xLoc - effectMargins[EFFECT_MARGIN_LEFT],
        				yLoc + bounds.y, bounds.width,
        				bounds.height,alpha);
        	}else {
                graphics2D.setColor(new Color(bgColor, true));
                graphics2D.fillRect(xLoc -effectMargins[EFFECT_MARGIN_LEFT],yLoc + bounds.y,bounds.width, bounds.height);
        	}
        }

        int charCount = text.length();

        int index = 0;
        while (index < charCount) {
            int unicode = text.charAt(index);

            /** Find the frame index for the unicode */
            int frameNumber = characters.indexOf(unicode);
            String frameIndex = text.substring(index, index + 1);

            /** Handle the kerning here */
            currentX = currentX + getKerning(lastUnicode, unicode);

            int frameWidth = 0;
            int frameX = currentX;

            // This starting value is replaced before use from the second glyph on, and for the
            // first glyph it does not enter the centring.
            frameWidth = getAscent();


            if (useFontAscent) {
                frameWidth += getAscentOffset();
            }

            /** Render each frame */
            int offsetY;
            if ((frameNumber >= 0) && (frameIndex != null)) {
            	char frameChar = frameIndex.charAt(0);
            	int imageFrameWidth = getFrameWidthUnrotated(frameChar);
            	if (imageFrameWidth <= 0) {
            		// With no frame width in the gft, the width of the frame in the strip is used.
            		imageFrameWidth = imageStrip.getFrameRect(frameIndex).width;
            	}
            	int cellWidth = imageFrameWidth;
            	
            	int tempCellWidth = getCharWidth(frameChar);
                // A positive char width from the gft defines the cell. Otherwise the cell is
                // exactly the frame width.
                if (tempCellWidth > 0) { // Cell width was stored in gft
            		cellWidth = tempCellWidth;
            	} 
            	
            	// Spacing goes between glyphs, never before the first one.
            	if(index > 0) {
	                currentX += getFontSpacing();
	
	                frameWidth = cellWidth;
            	}

                frameX = currentX;
            	
                int maxCharAscent = getCharAscent(frameChar);
                // A character without its own ascent sits with its frame top on the baseline.
                if(maxCharAscent==Integer.MIN_VALUE)
                    maxCharAscent=0;

                // Y offset based on the maximum ascent for the current character
                offsetY = currentY - maxCharAscent + (useFontAscent ? getAscentOffset() : 0); // Apply the font's ascent offset when useFontAscent is true

                if(index > 0)
					frameX += (frameWidth-imageFrameWidth)>>1;// Shift half to center the glyph in its cell
            	
                Point offset;
                if(getRotation() != 0)
                {
                    // Rotation pivots around the string origin (xLoc, yLoc) and happens before the
                    // frame offset and margin adjustments.
                    Point p = getRotatedPoint(new Point(frameX, offsetY), new Point(xLoc, yLoc), getRotation());
                    frameX = p.x;
                    offsetY = p.y;
                }
                
                if ((offset = getFrameOffset(frameChar)) != null) {                	
                    frameX += offset.x;
                    offsetY += offset.y;
                    PointPool.releasePoint(offset);
                }
                
                // Image frames include the effect padding, so the blit point moves up and left by
                // the margins to keep the glyph itself in place.
                frameX-=effectMargins[EFFECT_MARGIN_LEFT];
                offsetY-=effectMargins[EFFECT_MARGIN_TOP];
                
                imageStrip.draw(graphics2D, frameIndex, frameX, offsetY,
                		1024, 1024, false, false, alpha, renderManager, provider);
                // The clip saved on entry is restored after every glyph, so one glyph's drawing
                // cannot clip the next.
                graphics2D.setClip(osc);

                currentX += cellWidth;
                // The first glyph is not centred, so it advances by the cell width less half the
                // spare space. A 12 pixel cell with an 8 pixel frame advances 10.
                if (index == 0)
                	currentX -= (cellWidth - imageFrameWidth) >> 1;// Shift half because no fontSpacing
                
            } else {
                // Characters outside the font, including the space, advance by the space width and
                // draw nothing.
                currentX += getSpaceWidth();
            }
            // The additional letter spacing is applied after every character, including
            // unsupported ones.
            currentX += currentAdditionalLetterSpacing;
            lastUnicode = unicode;
            index++;
        }
    }

    /**
     * Binds whatever the string is that is passed in. The bound strings are
     * tracked via a reference count.
     *
     * @param s the string to be cached.
     * @param c the color to render in.
     * @param alpha whether alpha is used.
     */
    public void bindText(String s, Color c, boolean alpha) {
        // An empty string is never bound.
        if (!"".equals(s)) {
            String mapKey = getBindingKey(s, c);

            // A repeated bind of the same text and colour only raises the reference count, and the
            // existing image is reused.
            if (bindings.containsKey(mapKey)) { // If the text is already cached
                // increment its reference count
                Integer refCount = (Integer)bindingRefCounts.get(mapKey);
                refCount = new Integer(refCount.intValue() + 1);
                bindingRefCounts.put(mapKey, refCount);
            } else {
                // ...Otherwise cache it
                int width = stringBoundsWidth(s);
                int height = getHeight();

                DVBBufferedImage bufferedImage = new DVBBufferedImage(width, height);

                Image img = bufferedImage.getImage();
                Graphics2D g2d = (Graphics2D) img.getGraphics();

                // Transparent background
                g2d.setColor(COLOR_TRANSPARENT);
                g2d.fillRect(0, 0, width, height);

                // The text is drawn with its baseline at the ascent, so the image top is the
                // ascent line; drawString undoes this offset.
                drawString(g2d, s, c, 0, ascent.intValue(), 1.0f);
                g2d.dispose();

                // Place the image in the cache
                bindings.put(mapKey, img);

                // Set the reference count
                bindingRefCounts.put(mapKey, new Integer(1));
            }
        }
    }

    public Point getFrameOffsets(String text) {
    	Point pt, offset = new Point(0,0);
        for (int i = 0; i < text.length(); i++) {
            // The offsets of all characters are summed, so the result is the total shift across
            // the string.
            if ((pt = getFrameOffset(text.charAt(i))) != null) {           	
                offset.x += pt.x;
                offset.y += pt.y;
            }
        }
        return offset;
    }

    //////////////////////////////////////////////////////////////////////
    // Manage the properties for this glyph, namely character widths,   //
    // and kerning                                                      //
    //////////////////////////////////////////////////////////////////////

    /**
     * Set up the kerning.
     * @param firstUnicode the first character to consider
     * @param nextUnicode the second character to consider
     * @param kerningValue the distance that the second character needs to be closer on the x-axis
     */
    protected void setKerning(int firstUnicode, int nextUnicode,
        int kerningValue) {
        if(kerningMap == null) {
            int interactions = characters.length();
            int capacity = interactions * interactions/ 4;

            kerningMap = new IntHashMap(capacity, 0.95f);
        }

        // The pair key puts the first character in the upper 16 bits and the second in the lower
        // 16. A char never exceeds 16 bits, so two pairs cannot collide. For example 'A' (65)
        // followed by 'V' (86) gives 65 << 16 | 86 = 4259926.
        kerningMap.put((firstUnicode << 16) | nextUnicode, kerningValue);
    }

    /**
     * Gets the amount of space between the horizontal characters given the unicode for each of the characters.
     * @param firstUnicode the first character in the pair.
     * @param nextUnicode the second character in the pair.
     * @return the number of pixels needed to produce the tracking effect.
     */
    protected int getKerning(int firstUnicode, int nextUnicode) {
        int kernValue;
        if(kerningMap == null ||
           (kernValue = kerningMap.get((firstUnicode << 16) | nextUnicode)) == Integer.MIN_VALUE) return 0;
        return kernValue;
    }

    /**
     * Set the width of each character.  Each character has a specified width that is not the same as the width of the glyph, this defines the width in the cell.
     * @param unicode the character in question
     * @param width the assigned width for that character
     */
    protected void setCharWidth(int unicode, int width) {
        if (charWidths == null) {
            charWidths = new IntHashMap(characters.length(), 0.95f);
        }

        charWidths.put(unicode, width);
    }

    /**
     * Gets the width of the given character.
     * @param unicode the character in question.
     * @return the width that has been defined for that character.
     */
    public int getCharWidth(int unicode) {
        int charWidth;
        
        if ((charWidths != null) &&
                ((charWidth = charWidths.get(unicode)) != Integer.MIN_VALUE)) {
            return charWidth;
        }

        // Zero means no width was given, and callers fall back to the width of the image frame.
        return 0; // Indicator using cell width from imageframe instead
    }

    /**
     * Sets the frame width (the actual image width).
     * @param unicode the character in question.
     * @param frameWidth the actual width of the glyph.
     */
    protected void setFrameWidth(int unicode, int frameWidth) {
        if (frameWidthsUnrotated == null) {
            frameWidthsUnrotated = new IntHashMap(characters.length(), 0.95f);
        }

        frameWidthsUnrotated.put(unicode, frameWidth);
    }

    /**
     * Gets the frame width (the actual image width of the glyph).
     * @param unicode the character in question.
     * @return the actual image width.
     */
    public int getFrameWidthUnrotated(int unicode) {
        int frameWidth;
        
        if ((frameWidthsUnrotated != null) &&
                ((frameWidth = frameWidthsUnrotated.get(unicode)) != Integer.MIN_VALUE)) {
            return frameWidth;
        }

        return 0; // Indicator using cell width from imageframe instead
    }

    /**
     * Sets the maximum hieight in pinxels above the baseline for an individual glyph.
     * @param unicode the character in question.
     * @param ascent the maximum height above the baseline.
     */
    protected void setCharAscent(int unicode, int ascent) {
        if (charAscent == null) {
            charAscent = new IntHashMap(characters.length(), 0.95f);
        }

        charAscent.put(unicode, ascent);
    }

    /**
     * Gets the maximum ascent for the given character.
     * @param unicode the character in question.
     * @return the maximum height above the baseline that a specific character will go up.  For some characters that do not go above the baseline, the value will be negative.
     */
    public int getCharAscent(int unicode) {
        int maxAscent;
        
        if ((charAscent != null) &&
                ((maxAscent = charAscent.get(unicode)) != Integer.MIN_VALUE)) {
            return maxAscent;
        }

        // Integer.MIN_VALUE marks a character without its own ascent. Callers turn it into 0.
        return Integer.MIN_VALUE;
    }

    /**
     * Gets the largest ascent of the characters in the given string.
     * @param str the string to inspect
     * @return the largest character ascent, or the font ascent if none was found
     */
    public int getActualMaxCharAscent(String str) {
        // The result is the largest non-negative per-character ascent. If none was found, the font
        // ascent is returned, or -1 when that is unset too.
        int maxAscent = -1;
        
        if (charAscent != null) {
            int length = str.length();
            for (int i = 0; i < length; i++) {
                int value;
                if((value = charAscent.get(str.charAt(i)))!=Integer.MIN_VALUE)
                    maxAscent = Math.max(maxAscent, value);
            }
        }

        if ((maxAscent < 0) && (ascent != null)) {
            return ascent.intValue();
        }

        return maxAscent;
    }

    /**
     * Gets the largest descent of the characters in the given string.
     * @param str the string to inspect
     * @return the largest character descent, or the font descent if none was found
     */
    public int getActualMaxChaDescent(String str) {
        // The result is the largest non-negative per-character descent. If none was found, the
        // font descent is returned, or -1 when that is unset too.
        int maxDescent = -1;
        
        if (charDescent != null) {
            int length = str.length();
            for (int i = 0; i < length; i++) {
                int value;
                if ((value = charDescent.get(str.charAt(i))) != Integer.MIN_VALUE) {
                	maxDescent = Math.max(maxDescent, value);
                }
            }
        }

        if ((maxDescent < 0) && (descent != null)) {
            return descent.intValue();
        }

        return maxDescent;
    }

    /**
     * Sets the maximum height in pixels below the baseline for an individual glyph.
     * @param unicode the character in question.
     * @param descent the maximum depth in pixels that the character reached below the baseline.
     */
    protected void setCharDescent(int unicode, int descent) {
        if (charDescent == null) {
            charDescent = new IntHashMap(characters.length(), 0.95f);
        }

        charDescent.put(unicode, descent);
    }

    /**
     * Gets the maximum depth that a character will go below the baseline.
     * @param unicode the character in question.
     * @return the maximum depth in pixels
     */
    public int getCharDescent(int unicode) {
        int maxDescent;
        
        if ((charDescent != null) &&
                ((maxDescent = charDescent.get(unicode)) != Integer.MIN_VALUE)) {
            return maxDescent;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Supports offsetting the image strip blit point, so that rotated characters keep their pivot point.
     * The offset is packed into a single int, x in the upper 16 bits and y in the lower 16 bits.
     * @param unicode used to map the offset point for a character
     * @param offset point representing a x and y offset for the imagestrip draw.
     */
    protected void setFrameOffset(int unicode, Point offset) {
        if (frameOffset == null) {
            frameOffset = new IntHashMap(characters.length(), 0.95f);
        }

        // Both coordinates are masked to 16 bits, so each must lie within -32768..32767 to survive
        // the round trip. For example (3, -4) packs to 3 << 16 | 0xfffc = 262140. An offset of
        // (-32768, 0) packs to Integer.MIN_VALUE, which the getter treats as no entry.
        frameOffset.put(unicode, (offset.x&0xffff)<<16 | (offset.y&0xffff));
    }

    /**
     * Supports offsetting the image strip blit point, so that rotated characters keep their pivot point.
     * The returned point comes from the PointPool.
     * @param unicode used to map the offset point for a character
     * @return a offset point for use in the imagestrip draw, or null if none is defined.
     */
    public Point getFrameOffset(int unicode) {
        int value;
        if ((frameOffset != null) &&
                ((value = frameOffset.get(unicode)) != Integer.MIN_VALUE)) {
        	// The point comes from the PointPool, and every caller that receives a non-null result
        	// is expected to hand it back with PointPool.releasePoint.
        	Point pt = PointPool.newPoint();
        	// The arithmetic shift restores the sign of x. The short cast sign-extends the low
        	// half back into y, so 262140 yields (3, -4).
        	pt.x = value >> 16;
        	pt.y = (short) value;
            return pt;
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////
    // Getters and setters                                              //
    //////////////////////////////////////////////////////////////////////

    /**
     * Gets the id of the file that stores the kerning values for this font.
     * @return the kerning id.
     */
    public String getKerningFileId() {
        return kerningFileId;
    }

    /**
     * Gets the default width in pixels for the space character.
     * @return the default width in pixels of the space character.
     */
    public int getSpaceWidth() {
        if (spaceWidth != null) {
            return spaceWidth.intValue();
        }

        return 0;
    }

    /**
     * Gets the name of the font.
     * @return the name of the font.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the color defined in the gft file.
     * @return gets the color defined.
     */
    public int getColor() {
        return color;
    }

    /**
     * Fetches the background color defined in the gft file.
     * @return the background color of the font.
     */
    public int getBgColor() {
        return bgColor;
    }

    /**
     * Gets the default ascentOffset for this font
     * @return the amount to move the y position, generally postive would drop the text and negative would raise it
     */
    public int getAscentOffset() {
        if (ascentOffset != null) {
            return ascentOffset.intValue();
        }

        return 0;
    }

    /**
     * Gets the font spacing defined in the gft.
     * @return the font spacing.
     */
    public int getFontSpacing() {
        if (fontSpacing != null) {
            return fontSpacing.intValue();
        }

        return 0;
    }

    /**
     * Gets the size of this font.
     * @return the size defined in the GFT file.
     */
    public float getSize() {
        return size;
    }

    /**
     * Gets the style of the font.<br>
     * <br>
     * The style is taken from the java.awt.Font standards.
     * @return the style of the font, same as java.awt.Font
     */
    public int getStyle() {
        return style;
    }

    /**
     * Gets the list of characters that this font has classified in the gft file.
     * @return the characters that are supported.
     */
    public String getCharacters() {
        return this.characters;
    }

    /**
     * Gets the image strip of this font.
     * @return the image strip of the font.
     */
    public ImageStrip getImageStrip() {
        return this.imageStrip;
    }

    /**
     * Returns the resource path of the image strip for this font.
     * @return image strip resource path, for example "/menu/fonts/f1.imgstrip"
     */
    public String getImageStripSource() {
        return this.imagestripResource;
    }

    /**
     * Gets the name of the source font defined in the GFT file.
     * @return the source font
     */
    public String getSourceFont() {
        return sourceFont;
    }

    /**
     * The name of the backup font as present in the gft file, for the case that the above source font isn't supported on the target system.
     * When none is given it is derived from the font name with a TTF extension.
     * @return the name of the backup font, including the file extension.
     */
    public String getBackupLocation() {
        return backupLocation;
    }

    /**
     * The location of the gft file for this font.
     * @return the location of the gft file.
     */
    public String getLocation() {
        return location;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrc() {
        return this.src;
    }

    /**
     * Finds the largest character width for this font. This is based off the character widths present in the GFT file.
     * @return the largest character width
     */
    public int getMaxCharWidth() {

        int largest = 0;
        // Only widths given in the gft count. Characters that use their frame width are ignored,
        // and the result is 0 when no widths are set.
        for (int i = characters.length() - 1; i >= 0; i--) {
            int width = getCharWidth(characters.charAt(i));
            if (width > largest)
                largest = width;
        }
        return largest;
    }

    /**
     * Gets the bounds of the specified text, reusing the bounds stored in the provider when they belong to the same text.
     * @param text The String to calculate the bounds for
     * @param forceBoundsCalc whether the bounds must be recalculated
     * @param provider the text provider caching the bounds, may be null
     * @return The bounds relative to 0,0
     */
    private Rectangle cachedBounds(String text, boolean forceBoundsCalc, TextProvider provider) {
    	Rectangle bounds;
		// The bounds are recomputed when forced, or when the provider's cached bounds are missing
		// or belong to other text. The fresh result is stored back in the provider. Without a
		// provider they are always computed.
		if (forceBoundsCalc || (provider!=null && (provider.getTextBounds() == null || provider.getBoundsText()==null || !text.equals(provider.getBoundsText())))) {
			bounds = calcStringWidthAndHeight(text,getRotation());
			if(provider!=null){
				provider.setTextBounds(text, bounds);
			}
		} else {
			if(provider!=null){
				bounds = provider.getTextBounds();
			} else {
				bounds = calcStringWidthAndHeight(text,getRotation());
			}
		}
		return bounds;
	}

    public Point getPivotOffset(String text) {
    	return getPivotOffset(text, false, null);
    }
    
	public Point getPivotOffset(String text, boolean forceBoundsCalc) {
		return getPivotOffset(text,forceBoundsCalc,null);
	}

	public Point getPivotOffset(String text, boolean forceBoundsCalc, TextProvider provider) {
		return cachedBounds(text, forceBoundsCalc, provider).getLocation();
	}

	public int stringBoundsWidth(String text) {
		// The width defaults to a forced recalculation, while the height overloads below default
		// to not forcing.
		return stringBoundsWidth(text, true, null);
	}
	
    public int stringBoundsWidth(String text, boolean forceBoundsCalc) {
		return stringBoundsWidth(text,forceBoundsCalc, null);
	}
    
    public int stringBoundsWidth(String text, boolean forceBoundsCalc, TextProvider provider) {
		return cachedBounds(text, forceBoundsCalc, provider).width;
	}

	public int stringBoundsHeight(String text) {
		return stringBoundsHeight(text, false, null);
	}
    	
    public int stringBoundsHeight(String text, boolean forceBoundsCalc) {
		return stringBoundsHeight(text,forceBoundsCalc, null);
	}
    
    public int stringBoundsHeight(String text, boolean forceBoundsCalc, TextProvider provider) {
		return cachedBounds(text, forceBoundsCalc, provider).height;
	}

	public int stringWidth(String text) {
		// This width ignores the font rotation.
		return calcStringWidthAndHeight(text,0).width;
	}

	/**
	 * Calculates the bounds of the string, character by character, taking kerning, spacing, rotation and frame offsets into account.
	 * @param str the string to calculate the width for
	 * @param rotationAngle the rotation in degrees
	 * @return a rectangle with the calculated bounds
	 */
	public Rectangle calcStringWidthAndHeight(String str, int rotationAngle) {
		int currentX = 0;
        int currentY = 0;
        
        // These start at the opposite extremes, so the first measured glyph or space replaces
        // them.
        int leftMostX = Integer.MAX_VALUE;
        int topMostY = Integer.MAX_VALUE;
        int bottomMostY = Integer.MIN_VALUE;       
        int topmostBaseY = Integer.MAX_VALUE;       
        int rightMostX = Integer.MIN_VALUE;
        int leftMostBaseX = Integer.MAX_VALUE;
        int lastUnicode = 0;

        int charCount = str.length();

        int index = 0;
        while (index < charCount) {
            int unicode = str.charAt(index);

            // Find the frame index for the unicode
            int frameNumber = characters.indexOf(unicode);
            String frameIndex = str.substring(index, index + 1);

            // Handle the kerning here
            currentX = currentX + getKerning(lastUnicode, unicode);
            
            if (frameNumber >= 0) {
                char frameChar = frameIndex.charAt(0);	

                Rectangle imageFrameRect = imageStrip.getFrameRect(frameIndex);
                int frameMaxChaAscent = getCharAscent(frameChar);
                if (frameMaxChaAscent == Integer.MIN_VALUE) {
                    frameMaxChaAscent = 0; // Default to using baseline as ascent
                }

                int frameMaxChaDescent = getCharDescent(frameChar);
                if (frameMaxChaDescent == Integer.MIN_VALUE) {
                    frameMaxChaDescent = 0; // Default to using baseline as descent
                }

                int frameHeight = frameMaxChaAscent + frameMaxChaDescent;
                // The height is ascent plus descent plus the top and bottom effect margins. With
                // ascent 13, descent 3 and margins 2 and 2 that is 20. When the character has no
                // positive ascent plus descent, the height of the image frame is used instead.
                if(frameHeight > 0)
                	frameHeight += (effectMargins[EFFECT_MARGIN_TOP]+effectMargins[EFFECT_MARGIN_BOTTOM]);
                else
                	frameHeight = imageFrameRect.height;
                
                
                int frameWidth;
                
                int tempFramWidth = getFrameWidthUnrotated(frameChar);
                if (tempFramWidth > 0) {
                        // Margins are added only to a width taken from the gft. A width read from
                        // the image frame is used as is.
                        frameWidth = tempFramWidth + (effectMargins[EFFECT_MARGIN_LEFT]+effectMargins[EFFECT_MARGIN_RIGHT]);
                } else {
                	frameWidth = imageFrameRect.width;
                }
                
                // If cell width is stored in gft, use it - if it is 0 we fall back to frame width
                int cellWidth = frameWidth;
                int tempCellWidth = getCharWidth(frameChar);
                if (tempCellWidth > 0) {
                	cellWidth = tempCellWidth;
                } 
                
                // Add space inbetween characters?
                if(index > 0) {
                	currentX += getFontSpacing();
                }
                
            	int frameX = currentX;  
            	int frameY = currentY;   

	            // The ascent offset is always applied here, whereas drawText applies it only when
	            // useFontAscent is true.
	            frameY = frameY - frameMaxChaAscent + getAscentOffset(); 

	            Point offset;
	            if(rotationAngle != 0)
	            {
	                // Rotation pivots around the string origin (0,0) and happens before the frame
	                // offset is added, matching the order in drawText.
	                Point p = getRotatedPoint(new Point(frameX, frameY), new Point(0, 0), rotationAngle);
	                frameX = p.x;
	                frameY = p.y;
	            } 
	            
	            // Subtraction binds tighter than the shift, so this is (cellWidth - frameWidth) /
	            // 2. A 12 pixel cell holding an 8 pixel frame gives a shift of 2.
	            int halfCellDelta = cellWidth - frameWidth>>1; // Shift half to center the glyph in its cell
	                        
	            if ((offset = getFrameOffset(frameChar)) != null) {
	            	frameX += offset.x;
	            	frameY += offset.y;
	                PointPool.releasePoint(offset);
	            } else if(index > 0)
	            	frameX += halfCellDelta;

	            topMostY = Math.min(topMostY, frameY);    	
	            leftMostX = Math.min(leftMostX, frameX); 
	            bottomMostY = Math.max(bottomMostY, frameY+frameHeight);
	            topmostBaseY = Math.min(topmostBaseY, frameY); 
	            // The centring shift is taken back off, so the right edge is the end of the cell
	            // rather than the end of the shifted frame.
	            rightMostX = Math.max(rightMostX, frameX + cellWidth - (index > 0 ? halfCellDelta: 0));
	            leftMostBaseX = Math.min(leftMostBaseX, frameX);
	            
	            currentX += cellWidth;
            } else {
            	// Characters missing from the font count as a space of getSpaceWidth() pixels and
            	// never change the vertical extent.
            	rightMostX = Math.max(rightMostX, currentX + getSpaceWidth());
            	leftMostBaseX = Math.min(leftMostBaseX, currentX);
            	currentX += getSpaceWidth();             	
            }
            currentX += currentAdditionalLetterSpacing;
            lastUnicode = unicode;
            index++;
        }

		// The width is measured from the leftmost unshifted pen position, not from leftMostX. With
		// an empty string no sentinel is replaced: the origin stays at Integer.MAX_VALUE, and the
		// width and height wrap to Integer.MIN_VALUE - Integer.MAX_VALUE = 1.
		return new Rectangle(leftMostX, topMostY, rightMostX-leftMostBaseX, bottomMostY-topmostBaseY);
	}

    public boolean isEmptyString(String str) {
        int charCount = str.length();

        for (int index = 0; index < charCount; index++) {
            int unicode = str.charAt(index);

            // The string counts as empty when none of its characters has a glyph in this font, so
            // spaces alone are empty.
            if ((characters.indexOf(unicode)) >= 0) {
                return false;
            }
        }

        return true;
    }

    public int getHeight() {
        if (lineHeight != null) {
            return lineHeight.intValue();
        }

        return 0;
    }

    public int getAscent() {
        if (ascent != null) {
            return ascent.intValue();
        }

        return 0;
    }

    public int getAbsoluteAscentValue() {
        if (ascent != null) {
            return Math.abs(ascent.intValue());
        }

        return 0;
    }

    public int getDescent() {
        if (descent != null) {
            return descent.intValue();
        }

        return 0;
    }

    public int getAbsoluteDescentValue() {
        if (descent != null) {
            return Math.abs(descent.intValue());
        }

        return 0;
    }

    public int getLeading() {
        if (leading != null) {
            return leading.intValue();
        }

        return 0;
    }

    public int getAbsoluteLeadingValue() {
        if (leading != null) {
            return Math.abs(leading.intValue());
        }

        return 0;
    }
    
    public int getRotation() {
        if (rotation != null) {
            return rotation.intValue();
        }

        return 0;
    }
    
    public void setRotation(int rotation) {
    	// A single 360 is added to a negative angle, so -45 becomes 315, but -400 stays negative
    	// at -40.
    	if(rotation < 0)
    		this.rotation = new Integer(rotation+360);
    	else
    		this.rotation = new Integer(rotation);
    }

    /**
     * Method to get a int array of size 4 - see MARGIN_NAMES order - representing the top, bottom, left and right in that order
     * @return int[] whose indexes act as mapped above
     */
    public int[] getEffectMargins() {
        // The array is returned itself, so changes through it alter this font.
        return effectMargins;
    }

    /**
     * Override the effect margins.
     * @param effectMargins @see getEffectMargins() for array indexes
     */
    public void setEffectMargins(int[] effectMargins) {
        this.effectMargins = effectMargins;
    }

    /**
     * Allows setting each individual margin. @see EFFECT_MARGINS for index values
     * @param index complies with indexes of array provided from getEffectMargins()
     * @param value margin value
     */
    public void setEffectMargin(int index, int value) {
        // The index follows EFFECT_MARGIN_TOP through EFFECT_MARGIN_RIGHT, 0 to 3.
        this.effectMargins[index] = value;
    }


    /**
     * This is the XML file loader.
     */
    private static class GraphicFontLoader implements DocHandler {
        private GraphicFont font;
        private AssetManager manager;
        private boolean fontChain = false;

        /**
         * Create the document handler.
         * @param owner the <code>GraphicFont</code> that is loading its info from the gft file.
         */
        public GraphicFontLoader(GraphicFont owner, AssetManager manager, boolean fontChain) {
            font = owner;
            this.manager = manager;
            this.fontChain = fontChain;
        }

        public void startElement(String elementName, Hashtable attributes)
            throws ParserException {
            if (elementName.equals(TAG_GRAPHICFONT)) {
                // Check for parent font.. inheritance
                String fontsrc = (String)attributes.get(ATTRIBUTE_SRC);

                if ((fontsrc != null) && !fontsrc.equals("")) {
                    String fontResource = manager.getResource(fontsrc);

                    try {
                        // The parent font loads into this same object before any of this element's
                        // attributes are read. Fields guarded by a null check below (descent,
                        // fontSpacing, spaceWidth, ascent, ascentOffset, leading) therefore keep
                        // the parent's value. Characters, sourceFont, src, size, style and
                        // rotation are replaced by the child's value.
                        font.load(fontResource, manager, true);
                    } catch (IOException e) {
                        throw new ParserException(e);
                    }
                }

                // Dont set font src if this font is part of a chain
                if (!fontChain) {
                    font.setSrc(fontsrc);
                }

                ////////////////////////////////////////////////////////////////////
                // Load our attributes, these may override any loaded per the src //
                ////////////////////////////////////////////////////////////////////
                String name = (String)attributes.get(ATTRIBUTE_NAME);
                String characters = (String)attributes.get(ATTRIBUTE_CHARACTERS);
                String sourceFont = (String)attributes.get(ATTRIBUTE_SOURCEFONT);
                String backup = (String)attributes.get(ATTRIBUTE_BACKUP);
                String src = (String)attributes.get(ATTRIBUTE_SOURCEFILE);
                String descent = (String)attributes.get(ATTRIBUTE_DESCENT);
                String ascent = (String)attributes.get(ATTRIBUTE_ASCENT);
                String ascentOffset = (String)attributes.get(ATTRIBUTE_ASCENT_OFFSET);
                String leading = (String)attributes.get(ATTRIBUTE_LEADING);
                String alpha = (String)attributes.get(ATTRIBUTE_ALPHA);
                String fontSpacing = (String)attributes.get(ATTRIBUTE_FONTSPACING);
                String spaceWidth = (String)attributes.get(ATTRIBUTE_SPACEWIDTH);
                String bgColor = (String)attributes.get(ATTRIBUTE_BG_COLOR);
                String charWidths = (String)attributes.get(ATTRIBUTE_CHAR_WIDTHS);
                String charAscDesc = (String)attributes.get(ATTRIBUTE_CHAR_ASC_DESC);
                String frameWidths = (String)attributes.get(ATTRIBUTE_FRAME_WIDTHS);
                String kerning = (String)attributes.get(ATTRIBUTE_KERNING);
                String kerningFile = (String)attributes.get(ATTRIBUTE_KERNING_FILE);
                String size = (String)attributes.get(ATTRIBUTE_SIZE);
                String style = (String)attributes.get(ATTRIBUTE_STYLE);
                String rotation = (String)attributes.get(ATTRIBUTE_ROTATION);
                String offsets = (String)attributes.get(ATTRIBUTE_FRAME_OFFSETS);
                String effectMargins = (String) attributes.get(ATTRIBUTE_EFFECT_MARGINS);
                
                if((name != null) && !name.equals("")) {
                    font.name = name;
                }

                if (characters != null) {
                    font.characters = characters;
                }

                if ((sourceFont != null) && !sourceFont.equals("")) {
                    font.sourceFont = sourceFont;
                }

                // The image strip holding the glyphs
                if ((src != null) && !src.equals("")) {
                    font.imagestripResource = src;
                }

                // Without a backup attribute, derive the backup TTF name from the font name
                try {
                    if (backup != null) {
                        if (!backup.equals("")) {
                            font.backupLocation = backup;
                        }
                    } else {
                        String fontFile = AssetManager.getNameFromFilename(name);

                        // An all-uppercase font name gets an uppercase extension, for example
                        // "ARIAL" becomes "ARIAL.TTF" and "Arial" becomes "Arial.ttf".
                        if (fontFile.toUpperCase().equals(fontFile)) {
                            font.backupLocation = fontFile + ".TTF";
                        } else {
                            font.backupLocation = fontFile+ ".ttf";
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    if (font.descent == null) {
                        font.descent = new Integer(descent);
                    }
                } catch (Exception e) {
                }

                try {
                    if (font.fontSpacing == null) {
                        font.fontSpacing = new Integer(fontSpacing);
                    }
                } catch (Exception e) {
                }

                try {
                    if (font.spaceWidth == null) {
                        font.spaceWidth = new Integer(spaceWidth);
                    }
                } catch (Exception e) {
                }

                try {
                    if (font.ascent == null) {
                        font.ascent = new Integer(ascent);
                    }
                } catch (Exception e) {
                }

                try {
                    if (font.ascentOffset == null) {
                        font.ascentOffset = new Integer(ascentOffset);
                    }
                } catch (Exception e) {
                }

                try {
                    if ((leading != null) && (font.leading == null)) {
                        font.leading = new Integer(leading);
                    }
                } catch (Exception e) {
                }

                ////////////////////////////////////////////
                // Set the lineHeight now that we are set //
                ////////////////////////////////////////////
                try {
                    // The line height is set only when ascent, descent and leading are all known.
                    // For example 13 + 3 + 6 = 22.
                    if ((font.ascent != null) && (font.descent != null) &&
                            (font.leading != null)) {
                        font.lineHeight = new Integer(font.ascent.intValue() +
                                font.descent.intValue() +
                                font.leading.intValue());
                    }
                } catch (Exception e) {
                }

                // Do the widths - format example... "97=10;98=15;" or positional "10;15;"
                try {
                    int index = 0;
                    int charIndex = 0;

                    // Both "unicode=width;" entries and positional "width;" entries are accepted.
                    // Positional entries map to font.characters in order, so characters must
                    // already be set, and the loop stops once every character has a width. A
                    // missing charWidths attribute throws inside the try and leaves the widths
                    // untouched.
                    while ((index < (charWidths.length() - 1)) &&
                            (charIndex < font.characters.length())) {
                        int ch = 0;
                        int width = 0;
                        int equal = charWidths.indexOf("=", index);
                        int semicolon = charWidths.indexOf(";", index);

                        if (equal >= 0) {
                            ch = Integer.parseInt(charWidths.substring(index,
                                        equal));

                            if (semicolon >= 0) {
                                width = Integer.parseInt(charWidths.substring(equal +
                                            1, semicolon));

                                index = semicolon + 1;
                            } else {
                                index = charWidths.length();
                            }
                        } else {
                            try {
                                ch = (int) font.characters.charAt(charIndex);
                                width = Integer.parseInt(charWidths.substring(index,
                                            semicolon));
                            } catch (Exception e) {
                                // Ignored
                            }

                            index = semicolon + 1;
                            charIndex++;
                        }

                        font.setCharWidth(ch, width);
                    }
                } catch (Exception e) {
                    // Ignored
                }

                // Do the ascents and descents
                if (charAscDesc != null) {
                    int index = 0;
                    int charIndex = 0;
                    // A font without an ascent or descent yet gives its characters none of their
                    // own (Integer.MIN_VALUE).
                    int fontAscent = font.ascent == null ? Integer.MIN_VALUE : font.ascent.intValue();
                    int fontDescent = font.descent == null ? Integer.MIN_VALUE : font.descent.intValue();

                    while ((index < (charAscDesc.length() - 1)) &&
                            (charIndex < font.characters.length())) {
                        int ch = 0;
                        // The defaults are the font ascent and descent, so an entry without a
                        // slash still records the font-wide values for that character.
                        int asc = fontAscent;
                        int desc = fontDescent;

                        try {
                            int equal = charAscDesc.indexOf("=", index);
                            int semicolon = charAscDesc.indexOf(";", index);
                            int slash = charAscDesc.indexOf("/", index);

                            if (equal >= 0) {
                                ch = Integer.parseInt(charAscDesc.substring(index,
                                            equal));

                                if (semicolon >= 0) {
                                    // a slash of a later entry is not this entry's
                                    if (slash >= 0 && slash < semicolon) {
                                        asc = Integer.parseInt(charAscDesc.substring(equal +
                                                    1, slash));

                                        desc = Integer.parseInt(charAscDesc.substring(slash +
                                                    1, semicolon));
                                    }

                                    index = semicolon + 1;
                                } else {
                                    index = charAscDesc.length();
                                }
                            } else {
                                try {
                                    ch = (int) font.characters.charAt(charIndex);
                                    asc = Integer.parseInt(charAscDesc.substring(index,
                                                slash));
                                    desc = Integer.parseInt(charAscDesc.substring(slash +
                                                1, semicolon));
                                } catch (Exception e) {
                                    font.setCharAscent(ch, fontAscent);
                                    font.setCharDescent(ch, fontDescent);
                                }

                                index = semicolon + 1;
                                charIndex++;
                            }

                            font.setCharAscent(ch, asc);
                            font.setCharDescent(ch, desc);
                        } catch (Exception e) {
                            font.setCharAscent(ch, fontAscent);
                            font.setCharDescent(ch, fontDescent);
                            // the entry that failed is skipped
                            int next = charAscDesc.indexOf(";", index);
                            index = next >= 0 ? next + 1 : charAscDesc.length();
                        }
                    }
                } else {
                	// Without a charAscDesc attribute, every character gets the font ascent and
                	// descent, but only when neither map has been filled, for example by a parent
                	// font.
                	if(font.characters != null && font.ascent != null && font.descent != null) {
	                	if(font.charAscent == null && font.charDescent == null) {
			       			for (int i = 0; i < font.characters.length(); i++) {
							    char ch = font.characters.charAt(i);
							    font.setCharAscent(ch, font.ascent);
							    font.setCharDescent(ch, font.descent);
			                } 
		                }
                	}
                }

                // Do the frame widths - format example "97=10;98=15;"
                if (frameWidths != null) {
                    try {
                        int index = 0;
                        int charIndex = 0;

                        while ((index < (frameWidths.length() - 1)) &&
                                (charIndex < font.characters.length())) {
                            int ch = 0;
                            int width = 0;
                            int equal = frameWidths.indexOf("=", index);
                            int semicolon = frameWidths.indexOf(";", index);

                            if (equal >= 0) {
                                ch = Integer.parseInt(frameWidths.substring(index,
                                            equal));

                                if (semicolon >= 0) {
                                    width = Integer.parseInt(frameWidths.substring(equal +
                                                1, semicolon));

                                    index = semicolon + 1;
                                } else {
                                    index = frameWidths.length();
                                }
                            } else {
                                // positional form: the widths follow the characters in order
                                ch = (int) font.characters.charAt(charIndex++);
                                width = Integer.parseInt(frameWidths.substring(index,
                                            semicolon >= 0 ? semicolon : frameWidths.length()));
                                index = semicolon >= 0 ? semicolon + 1 : frameWidths.length();
                            }

                            font.setFrameWidth(ch, width);
                        }
                    } catch (Exception e) {
                        // Ignored
                    }
                }

                // Do the kerning - format example...
                // "97:98=-2,99=1,;"
                try {
                    if(kerning != null) {
                        // The format is "first:second=value,second=value,;". Every value ends with
                        // a comma, the last one of a group may end with the group, and every group
                        // ends with a semicolon. Zero values are skipped because the absence of a
                        // pair already means no kerning.
                        for(int index=0; index<kerning.length();) {
                            // Get the unicode pair to kern
                            int pairMarker = kerning.indexOf(";", index);                    

                            if (pairMarker >= 0) {                       
	                            // grab the pair of chars to pair up
	                            String pair = kerning.substring(index, pairMarker);
	                            int kerningMarker = pair.indexOf(":");
	
	                            if (kerningMarker >= 0) {
	                                int firstUnicode = Integer.parseInt(pair.substring(0, kerningMarker));
	
	                                // Parse all the kerning
	                                for (int kerningIndex=kerningMarker+1;
	                                     kerningIndex<pair.length();) {
	
	                                    int equalsIndex = pair.indexOf("=", kerningIndex);
	                                    int commaIndex = pair.indexOf(",", equalsIndex);
	                                    if ((equalsIndex >= 0) && (commaIndex < 0)) {
	                                        commaIndex = pair.length();
	                                    }
	
	                                    if ((equalsIndex >= 0) && (commaIndex >= 0)) {
	                                        int secondUnicode = Integer.parseInt(pair.substring(kerningIndex, equalsIndex));
	
	                                        int kernValue = Integer.parseInt(pair.substring(equalsIndex+1, commaIndex));
	
	                                        if(kernValue!=0) {
	                                            font.setKerning(firstUnicode, secondUnicode, kernValue);
	                                        }
	                                        kerningIndex = commaIndex+1;
	                                    } else {
	                                        kerningIndex = pair.length();
	                                    }
	                                }
	                            }
	                            index = pairMarker+1;
	                        } 
                        }
                    }
                } catch (Exception e) {
                    // Ignored
                }

                // Look for a resource file containing kerning values.
                try {
                    // A missing kerningFile attribute throws inside the try and keeps any id set
                    // by a parent.
                    if (!kerningFile.equals("")) {
                        font.kerningFileId = kerningFile;
                    }
                } catch (Exception e) {
                }

                // Background color
                try {
                    // A missing or malformed value leaves the current colour, size or style as it
                    // was.
                    font.bgColor = Integer.parseInt(bgColor);
                } catch (Exception e) {
                }

                // Size
                try {
                    font.size = new Float(size).floatValue();
                } catch (Exception e) {
                }

                // Style
                try {
                    font.style = Integer.parseInt(style);
                } catch (Exception e) {
                }
                
                try {
                	int[] margins = new int[MARGIN_NAMES.length];
                	
                	if(effectMargins != null && !effectMargins.equals("")) {
                    	
                    	int j=0;
                    	for (int i = 0; i < effectMargins.length() && j < margins.length; j++) {
                			try {
            					int end = effectMargins.indexOf(";",i);
            					margins[j] = Integer.valueOf(effectMargins.substring(i,end));
            					// Each margin must end with ';', as in "2;2;3;3;". An entry that
            					// fails to parse becomes 0. Because i is not advanced after a
            					// failure, every later margin also becomes 0.
            					i = end+1;
                			} catch (Exception e) {
                				margins[j] = 0;
                			}
                		}
                    }
                	// Only when not already set by a property
                	if (Arrays.equals(font.effectMargins, new int[]{-1,-1,-1,-1}))
                		font.setEffectMargins(margins);
        		} catch (Exception e) {
        		}
                try
                {
                	// The attribute path normalises negative angles through setRotation, while the
                	// rotation property below stores the raw value.
                	font.setRotation(Integer.parseInt(rotation));
                } catch (Exception e) {
                }

                // Frame offsets in this attribute are read only for a rotated font. A rotation
                // given later as a property does not count here, since properties are separate
                // elements that follow.
                if(font.rotation != null && font.rotation.intValue() != 0)
                {
	                // Do the offsets - format example "97=3/5;98=-4/-4;"
	                if (offsets != null) {
                        int index = 0;
                        int charIndex = 0;

                        while ((index < (offsets.length() - 1)) &&
                                (charIndex < font.characters.length())) {
                            int ch = 0;
                            int equal = 0;
                            int semicolon = 0;
                            int slash = 0;
                            // The pooled point can be released right after setFrameOffset, because
                            // the offset is stored packed into an int and not by reference.
                            Point offset = PointPool.newPoint();
                            
                            try {
                            	equal = offsets.indexOf("=", index);
                            	semicolon = offsets.indexOf(";", index);
                            	slash = offsets.indexOf("/", index);

	                            if (equal >= 0) {
	                                ch = Integer.parseInt(offsets.substring(index,
	                                            equal));
	
	                                if (semicolon >= 0) {
	                                    if (slash >= 0) {
	                                    	offset.x = Integer.parseInt(offsets.substring(equal + 1, slash));
	                                    	offset.y = Integer.parseInt(offsets.substring(slash + 1, semicolon));
	                                    }
	                                    index = semicolon + 1;
	                                } else {
	                                    index = offsets.length();
	                                }
	                            } else {
	                                // an entry without a character is skipped
	                                index = semicolon >= 0 ? semicolon + 1 : offsets.length();
	                            }
	
	                            font.setFrameOffset(ch, offset);
                            } catch (Exception e) {
                                // the entry that failed is skipped
                                index = semicolon >= 0 ? semicolon + 1 : offsets.length();
                            }
                            PointPool.releasePoint(offset);
                        }
	                }                	
                }
            } else if (elementName.equals(TAG_PROPERTY)) {
                String name = (String)attributes.get(ATTRIBUTE_PROPERTY_NAME);
                String value = (String)attributes.get(ATTRIBUTE_PROPERTY_VALUE);

                if (name != null) {
                    // The useAlpha property is accepted but sets nothing.
                    if (name.equals(ATTRIBUTE_ALPHA)) {
                    } else if (name.equals(ATTRIBUTE_ASCENT)) {
                        try {
                            font.ascent = new Integer(value);
                        } catch (Exception e) {
                        }
                    } else if (name.equals(ATTRIBUTE_ASCENT_OFFSET)) {
                        try {
                            font.ascentOffset = new Integer(value);
                        } catch (Exception e) {
                        }
                    } else if (name.equals(ATTRIBUTE_BG_COLOR)) {
                        // Colours are taken from a property only while still 0, so a colour set
                        // earlier, for example by the graphicfont attribute, wins. A colour of 0
                        // cannot be told apart from unset.
                        if (font.bgColor == 0) {
                            try {
                                font.bgColor = Integer.parseInt(value);
                            } catch (Exception e) {
                            }
                        }
                    } else if (name.equals(ATTRIBUTE_COLOR)) {
                        if (font.color == 0) {
                            try {
                                font.color = Integer.parseInt(value);
                            } catch (Exception e) {
                            }
                        }
                    } else if (name.equals(ATTRIBUTE_DESCENT)) {
                        try {
                            font.descent = new Integer(value);
                        } catch (Exception e) {
                        }
                    }else if (name.equals(ATTRIBUTE_EFFECT_MARGIN_TOP)) {
                        // Margin Top
                    	try {
                    		int margin =  Integer.parseInt(value);
                    		// Negative margins are ignored, so -1 cannot be set back through a
                    		// property.
                    		if (margin>=0)
                    			font.setEffectMargin(EFFECT_MARGIN_TOP, margin);
                    	} catch (Exception e) {}
                    }else if (name.equals(ATTRIBUTE_EFFECT_MARGIN_BOTTOM)) {
                        // Margin Bottom
                    	try {
                    		int margin =  Integer.parseInt(value);
                    		if (margin>=0)
                    			font.setEffectMargin(EFFECT_MARGIN_BOTTOM, margin);
                    	} catch (Exception e) {}
                    }else if (name.equals(ATTRIBUTE_EFFECT_MARGIN_LEFT)) {
                        // Margin Left
                    	try {
                    		int margin =  Integer.parseInt(value);
                    		if (margin>=0)
                    			font.setEffectMargin(EFFECT_MARGIN_LEFT, margin);
                    	} catch (Exception e) {}
                    }else if (name.equals(ATTRIBUTE_EFFECT_MARGIN_RIGHT)) {
                        // Margin Right
                    	try {
                    		int margin =  Integer.parseInt(value);
                    		if (margin>=0)
                    			font.setEffectMargin(EFFECT_MARGIN_RIGHT, margin);
                    	} catch (Exception e) {}
                    } else if (name.equals(ATTRIBUTE_FONTSPACING)) {
                        try {
                            font.fontSpacing = new Integer(value);
                        } catch (Exception e) {
                        }
                    }  else if (name.equals(ATTRIBUTE_LEADING)) {
                        try {
                            font.leading = new Integer(value);
                        } catch (Exception e) {
                        }
                    } else if (name.equals(ATTRIBUTE_ROTATION)) {
                        try {
                            font.rotation = new Integer(value);
                        } catch (Exception e) {
                        }
                    } else if (name.equals(ATTRIBUTE_SIZE)) {
                        try {
                            font.size = Float.parseFloat(value);
                        } catch (Exception e) {
                        }
                    } else if (name.equals(ATTRIBUTE_SPACEWIDTH)) {
                        try {
                            font.spaceWidth = new Integer(value);
                        } catch (Exception e) {
                        }
                    } else if (name.equals(ATTRIBUTE_STYLE)) {
                        try {
                            font.style = Integer.parseInt(value);
                        } catch (Exception e) {
                        }
                    }
                    
                    ////////////////////////////////////////////
                    // Set the lineHeight now that we are set //
                    ////////////////////////////////////////////
                    if ((font.ascent != null) && (font.descent != null) &&
                            (font.leading != null)) {
                        font.lineHeight = new Integer(font.ascent.intValue() +
                                font.descent.intValue() +
                                font.leading.intValue());
                    }
                }
            } else if (elementName.equals(TAG_CHARACTER)) {
                String charString = (String)attributes.get(ATTRIBUTE_CHARACTER);
                String width = (String)attributes.get(ATTRIBUTE_CHAR_WIDTH);
                String asc = (String)attributes.get(ATTRIBUTE_CHAR_ASC);
                String desc = (String)attributes.get(ATTRIBUTE_CHAR_DESC);
                String frameWidth = (String)attributes.get(ATTRIBUTE_FRAME_WIDTH);
                String frameOffsetXStr = (String)attributes.get(ATTRIBUTE_FRAME_OFFSET_X);
                String frameOffsetYStr = (String)attributes.get(ATTRIBUTE_FRAME_OFFSET_Y);
                if (charString != null) {
                    // Each character element appends to the character list. A repeated character
                    // is appended again, but lookups with indexOf always find the first
                    // occurrence. Only the first char of the attribute is given metrics.
                    font.characters = font.characters + charString; 
                    char ch = charString.toCharArray()[0];

                    if (width != null) {
                        try {
                            font.setCharWidth(ch,Integer.parseInt(width));
                        } catch (Exception e) {
                        }
                    }

                    if (frameWidth != null) {
                        try {
                            font.setFrameWidth(ch,Integer.parseInt(frameWidth));
                        } catch (Exception e) {
                        }
                    }

                    if (asc != null) {
                        try {
                            font.setCharAscent(ch,Integer.parseInt(asc));
                        } catch (Exception e) {
                        }
                    }

                    if (desc != null) {
                        try {
                            font.setCharDescent(ch,Integer.parseInt(desc));
                        } catch (Exception e) {
                        }
                    }
                    
                	if (frameOffsetXStr != null || frameOffsetYStr != null) {
                		try {
                			int fontFrameOffsetX = 0, fontFrameOffsetY = 0;
                			if(frameOffsetXStr != null) {
	                			try {
	                				fontFrameOffsetX = Integer.parseInt(frameOffsetXStr);
	                			} 
	                			catch (Exception e) { } 
                			}
                			if(frameOffsetYStr != null) {
	                			try {
	                				fontFrameOffsetY = Integer.parseInt(frameOffsetYStr);
	                			} 
	                			catch (Exception e) { }
                			}
                			font.setFrameOffset(ch, new Point(fontFrameOffsetX, fontFrameOffsetY));
                		}  catch (Exception e) {
                        }
                	}
                }
            } else if (elementName.equals("frame")) {
                String name = (String)attributes.get(ATTRIBUTE_NAME);
                // A frame element only registers its name as supported characters, without
                // metrics.
                font.characters = font.characters + name;
            }
        }

        public void text(String pcdata) throws ParserException {
        }

        public void startDocument() throws ParserException {
        }

        public void endDocument() throws ParserException {
        }

        public void endElement(String name) throws ParserException {
        }
    }
}
