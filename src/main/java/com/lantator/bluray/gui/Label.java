/*
 * Draws a text caption inside a GUI component, turning property strings into font, color,
 * alignment, margin, spacing, underline and wrap settings. Changes arrive through setProperty,
 * which releases font bindings made with the old lines or color and then calls calcLineWrap.
 * calcLineWrap resolves a %key% caption through the AssetManager, applies an echo character and
 * splits the text into drawCaption, with one LineTextProvider per line. draw, getFontBounds,
 * getImageBounds and getPreferredSize measure and paint those lines, using getFontYPosition for
 * the first baseline and getFontXPosition for each line. The recalcBounds flag, set when bindings
 * are released, is passed to the font's width measurements and cleared after them.
 */
package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Log;
import com.lantator.bluray.gui.fonts.GUIFont;
import com.lantator.bluray.gui.fonts.GraphicFont;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import org.dvb.ui.DVBColor;

public class Label extends SComponent implements TextProvider
{
	/**
	 * Property keys read through getProperty and setProperty; getDefaultProperty gives a fallback
	 * for every key here except caption and echoChar.
	 */
	public final static String PROPERTY_CAPTION = "caption";
	public final static String PROPERTY_ECHO_CHAR = "echoChar"; 
	public final static String PROPERTY_MARGIN_LEFT = "font.margin.left";
	public final static String PROPERTY_MARGIN_TOP = "font.margin.top";
	public final static String PROPERTY_MARGIN_RIGHT = "font.margin.right";
	public final static String PROPERTY_MARGIN_BOTTOM = "font.margin.bottom";
	public final static String PROPERTY_FONT = "font";
	public final static String PROPERTY_FONT_SIZE = "font.size";
	public final static String PROPERTY_FONT_COLOR = "font.color";
	public final static String PROPERTY_FONT_HALIGN = "font.halign";
	public final static String PROPERTY_FONT_VALIGN = "font.valign";
	public final static String PROPERTY_FONT_AA = "font.aa";
	public final static String PROPERTY_TEXT_TYPE = "type";

	public final static String PROPERTY_LINE_SPACING = "linespacing";
	public final static String PROPERTY_LETTER_SPACING = "letterspacing";
	
	public final static String PROPERTY_LINEWRAP = "linewrap";
	
	public final static String PROPERTY_UNDERLINE = "underline";
	public final static String PROPERTY_UNDERLINE_OFFSET = "underline.offset";
	public final static String PROPERTY_UNDERLINE_STRENGTH = "underline.strength";
	public final static String PROPERTY_UNDERLINE_COLOR = "underline.color";
	
	public final static String PROPERTY_OFFSET_ASCENT = "offsetascent";
	public final static String PROPERTY_OFFSET_DESCENT = "offsetdescent";
	
	public final static String ATTRIBUTE_LEFT = "left";
	public final static String ATTRIBUTE_RIGHT = "right";
	public final static String ATTRIBUTE_TOP = "top";
	public final static String ATTRIBUTE_BOTTOM = "bottom";
	public final static String ATTRIBUTE_CENTER = "center";
	
	public final static String ATTRIBUTE_DYNAMIC = "dynamic";
	public final static String ATTRIBUTE_STATIC = "static";

	
	public final static int ATTRIBUTE_DEFAULT_FONT_SIZE = 24;
	
	/**
	 * When true, calcLineWrap replaces a caption that starts and ends with "%" by the AssetManager
	 * string for it.
	 */
	public boolean _doStrReplace = true;
	
	protected final static int TEXT_TYPE_DYNAMIC = 0;
	protected final static int TEXT_TYPE_STATIC = 1;
	
	public final static int BINDING_STYLE_NONE = 0;
	public final static int BINDING_STYLE_AA = 1;
	
	/**
	 * Static text is bound to the font in draw on first paint at runtime; dynamic text is never
	 * bound here.
	 */
	protected int textType = TEXT_TYPE_DYNAMIC;
	
	
	public static final String DEFAULT_TEXT_TYPE = ATTRIBUTE_DYNAMIC;
	
	
	protected boolean useAA = false;
	
	protected String caption = "";
	protected GUIFont font;
	protected DVBColor color;
	
	
	/**
	 * Margins are in pixels; left and right also narrow the width used for word wrapping.
	 */
	protected int marginTop, marginLeft, marginRight, marginBottom;
	
	//vertical: 1 = top, 7 = bottom, 4 = center
	protected int vAlign = 4;
	//horizontal: 3 = left, 5 = right, 4 = center
	protected int hAlign = 4;
	
	/**
	 * On: lines are split to fit the inner width. Off: lines are split only on '\n'.
	 */
	protected boolean lineWrap = false;
	
	protected int lineSpacing = 0;
	protected int letterSpacing = 0;
	
	protected boolean underline = false;
	
	protected int underlineOffset = 0;
	protected int underlineStrength = 1;
	
	protected DVBColor underlineColor;
	
	protected int fontXoffset = 0;
	protected int offsetAscent = 0;
	protected int offsetDescent = 0;

	protected boolean needsRebinding = false;
	
	/**
	 * Set by draw once every line of static text is bound; releaseAllBindings clears it, and only
	 * then are the old lines released from the font.
	 */
	protected  boolean isBound = false;
	/**
	 * Passed as the recompute flag to the font's width measurements; set when bindings are
	 * released and cleared after the next measurement.
	 */
	protected boolean recalcBounds = true;
	
	/**
	 * When set, getPreferredSize uses its width and height instead of the measured text.
	 */
	protected Rectangle preferredSize;
	
	
	/**
	 * Caption after %key% lookup and echo-character masking, before it is split into lines.
	 */
	protected String transCaption = caption;
	/**
	 * Lines actually painted; null until calcLineWrap first runs.
	 */
	protected String[] drawCaption;
	
	/**
	 * Parallel to drawCaption: entry i is the TextProvider passed to the font for line i.
	 */
	protected LineTextProvider[] drawCaptionTextProvider;
	
	/**
	 * Bounds text and rectangle for the caption as a whole, used when the Label itself is passed
	 * as the TextProvider.
	 */
	private String boundsText;
	private Rectangle textBounds;
	
	/**
	 * Characters after which wrapLine may break a line, keeping the character at the end of that
	 * line.
	 */
	private static char breakChars[];
	
	
	/**
	 * Holds a bounds text and rectangle for a single wrapped line, so measurements of different
	 * lines do not share one slot.
	 */
	class LineTextProvider implements TextProvider
	{

		public String getBoundsText() 
		{
			return boundsText;
		}
		public Rectangle getTextBounds() 
		{
			return textBounds;
		}	
		
		public void setTextBounds(String text, Rectangle bounds) 
		{
			this.boundsText = text;
			this.textBounds = bounds;
		}
	    private String boundsText;
	    private Rectangle textBounds;
	}
	
	
	
	/**
	 * Copies every Label setting onto the superclass copy; font and colors are shared references,
	 * while preferredSize and the line arrays get new containers.
	 */
	public SComponent deepCopy(boolean copyChildren,
			boolean initComponent) throws InstantiationException,
			IllegalAccessException 
	{
		Label cpy = (Label)super.deepCopy(copyChildren, initComponent);
		//copy Label fields...
		cpy._doStrReplace = this._doStrReplace;
		
		cpy.textType = this.textType;
		cpy.useAA = this.useAA;
		cpy.caption = this.caption;
		cpy.font = this.font;
		cpy.color = this.color;
		
		//margins, alignment
		cpy.marginTop = this.marginTop;
		cpy.marginLeft = this.marginLeft;
		cpy.marginRight = this.marginRight;
		cpy.marginBottom = this.marginBottom;
		cpy.vAlign = this.vAlign;
		cpy.hAlign = this.hAlign;
		//line wrapping
		cpy.lineWrap = this.lineWrap;
		//line spacing
		cpy.lineSpacing = this.lineSpacing;
		cpy.letterSpacing = this.letterSpacing;
		//underline
		cpy.underline = this.underline;
		cpy.underlineColor = this.underlineColor;
		cpy.underlineOffset = this.underlineOffset;
		cpy.underlineStrength = this.underlineStrength;
		
		cpy.fontXoffset = this.fontXoffset;
		cpy.offsetAscent = this.offsetAscent;
		cpy.offsetDescent = this.offsetDescent;
		
		cpy.transCaption  = this.transCaption;
		
		if (this.preferredSize != null)
			cpy.preferredSize = new Rectangle(this.preferredSize);
		
		// A new array with the same String elements, so editing one label's array does not affect
		// the other.
		if (this.drawCaption != null)
		{
			cpy.drawCaption = new String [this.drawCaption.length];
			System.arraycopy(this.drawCaption,  0,  cpy.drawCaption, 0, this.drawCaption.length);
		}
		
		if (this.drawCaptionTextProvider != null)
		{
			// System.arraycopy copies references, so both labels share the same LineTextProvider
			// objects until either one runs calcLineWrap.
			cpy.drawCaptionTextProvider = new LineTextProvider [this.drawCaptionTextProvider.length];
			System.arraycopy(this.drawCaptionTextProvider,  0, cpy.drawCaptionTextProvider, 0, this.drawCaptionTextProvider.length);
		}
		
		cpy.needsRebinding = this.needsRebinding;
		cpy.isBound = this.isBound;
		cpy.recalcBounds = this.recalcBounds;
		
		cpy.boundsText = this.boundsText;
		cpy.textBounds = this.textBounds;
		
		return cpy;
	}
	
	public Label()
	{
		
	}
	
	/**
	 * Loads the font in bold at the configured size, default 24, then resolves colors and passes
	 * letter spacing to the font before the superclass finishes initialization.
	 */
	public void initialize(AssetManager assets)
	{
		try
		{
			// If loading fails, the error is logged and font stays as it was, possibly null.
			font = assets.getFont(getProperty(PROPERTY_FONT, "SansSerif"), Font.BOLD, getIntProperty(PROPERTY_FONT_SIZE, 24));
		}
		catch (Exception ex)
		{
			if (Log.isErrorEnabled())
				Log.error("Label " + getId() + ": cannot load font " + getProperty(PROPERTY_FONT, "SansSerif"), ex);
		}
		
		/*
		 * set up variable based on properties read from xml
		 */
		color = getColorProperty(PROPERTY_FONT_COLOR, "ffffffff");
		// The underline color falls back to the default from getDefaultProperty when the property
		// is unset.
		underlineColor = getColorProperty(PROPERTY_UNDERLINE_COLOR, getDefaultProperty(PROPERTY_UNDERLINE_COLOR));
		
		if (font != null)
			font.setCurrentAdditionalLetterSpacing(this.letterSpacing);
		
		super.initialize(assets);
	}
	
	public void invalidate()
	{
		
	}
	
	
	public void setCaption(String caption)
	{
		setProperty(PROPERTY_CAPTION, caption);
	}
	

	/**
	 * Releases each current line from the font with the current color, so it has to run before
	 * drawCaption or color is replaced. It does nothing unless a font exists and the text was
	 * bound.
	 */
	protected void releaseAllBindings()
	{
		if (font == null)
			return;

		if (!isBound)
			return;
		
		for (int i = 0; i < drawCaption.length; i++)
		{
			font.releaseBinding(drawCaption[i], color);
		}
		
	    isBound = false;
	    // Forces the next width measurement to recompute instead of reusing earlier bounds.
	    recalcBounds = true;
	}

	/**
	 * An explicit preferredSize wins; otherwise the text bounds are used with a minimum width of
	 * 20. Slice insets are added, then each side is raised to the superclass value. Example: text
	 * 12x30 with no slices gives 20x30.
	 */
	public Dimension getPreferredSize() 
	{
		Dimension pref = new Dimension(1, 1);
		
		if (preferredSize != null)
		{
			pref.width = preferredSize.width;
			pref.height = preferredSize.height;
		}
		else if (caption != null)
		{
			pref = getFontBounds();
			pref.width = Math.max(pref.width, 20); //give it at least 20 pixels width
		}
		
		if (useSlices && slices != null)
		{
			pref.width += (slices.x + slices.width);
			pref.height += (slices.y + slices.height);
		}
		
		Dimension supPref = super.getPreferredSize();
		pref.width = Math.max(supPref.width, pref.width);
		pref.height = Math.max(supPref.height, pref.height);
		
		return pref;
	}
	
	
	/**
	 * Without wrapping, the width is the widest line and the height is the tallest single line or
	 * the font height, not the sum of all lines. With wrapping it reports width 0 and one line
	 * height. A missing font gives 0x0.
	 */
	public Dimension getFontBounds()
	{
		Dimension fontSize = new Dimension();
		
		if (font == null)
			return fontSize;
		
		
		int width = 0;
		
		if (lineWrap)
		{
			//for word-wrapped text only a single line height is reported
			fontSize.width = 0;
			fontSize.height = font.getHeight();
		}
		else 
		{
			int maxW = 0;
			int maxH = 0;
			
			// Rebuilds the lines first so the measurement matches the current caption and
			// settings.
			calcLineWrap();
			
			for (int i = 0; i < drawCaption.length; i++)
			{
				// Only the width call passes recalcBounds; the height call never asks for a
				// recompute.
				maxW = Math.max(maxW, font.stringBoundsWidth(drawCaption[i], recalcBounds, drawCaptionTextProvider[i]));
				maxH = Math.max(maxH, font.stringBoundsHeight(drawCaption[i], false, drawCaptionTextProvider[i]));
			}
			
			width = maxW;
			
			maxH = Math.max(maxH, getFontHeight());
			
			fontSize.width = width;
			fontSize.height = maxH;
		}
		
		// Any recompute requested has now been done.
		recalcBounds = false;
		
		return fontSize; 
	}

	
	/**
	 * The superclass stores the value first, so the getProperty calls in each branch below read
	 * the new value; each branch updates the matching field and returns.
	 */
	public void setProperty(String property, String value) 
	{
		super.setProperty(property, value);
		
		// A new font or size makes existing bindings invalid, so they are released on the old font
		// before it is replaced.
		if (PROPERTY_FONT.equals(property) || PROPERTY_FONT_SIZE.equals(property))
		{
			//release existing bindings
			releaseAllBindings();

			try
			{
				// A failed load is ignored and the previous font is kept.
				font = AssetManager.getDefault().getFont(getProperty(PROPERTY_FONT, "SansSerif"), Font.BOLD, getIntProperty(PROPERTY_FONT_SIZE, 24));
			} 
			catch (Exception ex) 
			{
			}
			
			calcLineWrap();
			
			return;
		}
		else if (PROPERTY_CAPTION.equals(property))
		{
			// Bindings are released before caption and drawCaption change, because releasing walks
			// the old lines.
			String newCaption = getProperty(PROPERTY_CAPTION);
			if (!caption.equals(newCaption))
			{
				releaseAllBindings();
			}
			
			// A removed caption becomes the empty string, so caption is never null.
			caption = (newCaption == null ? "" : newCaption);
			
			calcLineWrap();
			
			return;
		}
		else if (PROPERTY_TEXT_TYPE.equals(property))
		{
			//dynamic/static type binding
			
			int newTextType = ATTRIBUTE_STATIC.equalsIgnoreCase(value) ? TEXT_TYPE_STATIC : TEXT_TYPE_DYNAMIC;
			
			// Only an actual change of type drops bindings; setting the same value keeps them.
			if (newTextType != textType)
			{
				//rebind required
				releaseAllBindings();
			}
				
			
			textType = newTextType;
			
			return;
		}
		else if (PROPERTY_FONT_AA.equals(property))
		{
			//anti-aliasing

			boolean newUseAA = "true".equalsIgnoreCase(value);
			
			// Antialiasing is applied when text is bound, so a change forces rebinding on the next
			// draw.
			if (newUseAA != useAA)
			{
				//rebind required
				releaseAllBindings();
				
				useAA = newUseAA;
			}
			
			return;
		}
		else if (PROPERTY_FONT_COLOR.equals(property))
		{
			// Bindings were made with the old color, so it is released before color is replaced.
			DVBColor newColor = getColorProperty(PROPERTY_FONT_COLOR, "ffffffff");
			if (!newColor.equals(color))
			{
				releaseAllBindings();
			}
			
			color = newColor;
			
			return;
		}
		else if (PROPERTY_LINEWRAP.equals(property))
		{
			// Only "true", in any case, turns wrapping on; any other value turns it off.
			lineWrap = getProperty(PROPERTY_LINEWRAP, "false").toLowerCase().equals("true");
			releaseAllBindings();
			calcLineWrap();
			return;
		}
		else if (PROPERTY_ECHO_CHAR.equals(property))
		{
			// The mask changes every line, so bindings are dropped and lines rebuilt even though
			// the echo char is read inside calcLineWrap.
			releaseAllBindings();
			calcLineWrap();
			return;
		}
		else if (PROPERTY_LETTER_SPACING.equals(property))
		{
			// Letter spacing changes glyph positions, so the font is told the new spacing and
			// bindings are rebuilt only when the value differs.
			int lsp = getIntProperty(PROPERTY_LETTER_SPACING, 0);
			if (lsp != letterSpacing)
			{
				//bindings need to be re-generated!
				releaseAllBindings();
				
				letterSpacing = lsp;
				
				font.setCurrentAdditionalLetterSpacing(letterSpacing);
			}
			return;
		}
		else if (PROPERTY_LINE_SPACING.equals(property))
		{
			// Line spacing, underline and ascent/descent offsets are read at draw time, so no
			// rewrap or rebind is needed.
			lineSpacing = getIntProperty(PROPERTY_LINE_SPACING, 0);
			return;
		}
		else if (PROPERTY_UNDERLINE.equals(property))
		{
			underline = getProperty(PROPERTY_UNDERLINE, "false").toLowerCase().equals("true");
			return;
		}
		else if (PROPERTY_UNDERLINE_OFFSET.equals(property))
		{
			underlineOffset = getIntProperty(PROPERTY_UNDERLINE_OFFSET, 0);
			return;
		}
		else if (PROPERTY_UNDERLINE_STRENGTH.equals(property))
		{
			underlineStrength = getIntProperty(PROPERTY_UNDERLINE_STRENGTH, 1);
			return;
		}
		else if (PROPERTY_UNDERLINE_COLOR.equals(property))
		{
			DVBColor newULColor = getColorProperty(PROPERTY_UNDERLINE_COLOR, getDefaultProperty(PROPERTY_UNDERLINE_COLOR));

			if (!newULColor.equals(underlineColor))
			{
				releaseAllBindings();
			}
			
			underlineColor = newULColor; 
			return;
		}
		else if (PROPERTY_OFFSET_ASCENT.equals(property))
		{
			offsetAscent = getIntProperty(PROPERTY_OFFSET_ASCENT, 0);
			return;
		}
		else if (PROPERTY_OFFSET_DESCENT.equals(property))
		{
			offsetDescent = getIntProperty(PROPERTY_OFFSET_DESCENT, 0);
			return;
		}
		else if (PROPERTY_FONT_HALIGN.equals(property))
		{
			// Any value other than "left" or "right", including null, centers the text.
			String halignAttr = getProperty(PROPERTY_FONT_HALIGN);
			if (ATTRIBUTE_LEFT.equals(halignAttr))
				hAlign = 3;
			else if (ATTRIBUTE_RIGHT.equals(halignAttr))
				hAlign = 5;
			else
				hAlign = 4;
			
			return;
		}
		else if (PROPERTY_FONT_VALIGN.equals(property))
		{
			// Any value other than "top" or "bottom", including null, centers the text vertically.
			String valignAttr = getProperty(PROPERTY_FONT_VALIGN);
			if (ATTRIBUTE_TOP.equals(valignAttr))
				vAlign = 1;
			else if (ATTRIBUTE_BOTTOM.equals(valignAttr))
				vAlign = 7;
			else 
				vAlign = 4;
			
			return;
		}
		else if (PROPERTY_MARGIN_TOP.equals(property))
		{
			marginTop = getIntProperty(PROPERTY_MARGIN_TOP, 0);
			return;
		}
		else if (PROPERTY_MARGIN_LEFT.equals(property))
		{
			// Left and right margins change the wrap width, so the lines are rebuilt; top and
			// bottom margins do not.
			marginLeft = getIntProperty(PROPERTY_MARGIN_LEFT, 0);
			calcLineWrap();
			return;
		}
		else if (PROPERTY_MARGIN_RIGHT.equals(property))
		{
			marginRight = getIntProperty(PROPERTY_MARGIN_RIGHT, 0);
			calcLineWrap();
			return;
		}
		else if (PROPERTY_MARGIN_BOTTOM.equals(property))
		{
			marginBottom = getIntProperty(PROPERTY_MARGIN_BOTTOM, 0);
			return;
		}
	}
	
	
	/**
	 * Fast path for integer properties: the superclass gets the first chance. Keys it leaves are
	 * stored directly in the fields without going through setProperty.
	 */
	public boolean setPropertyInt(String property, int value)
	{
		boolean handled =  super.setPropertyInt(property, value);
		
		if (!handled)
		{
			if (PROPERTY_MARGIN_TOP.equals(property))
			{
				marginTop = value;
				return true;
			}
			else if (PROPERTY_MARGIN_LEFT.equals(property))
			{
				marginLeft = value;
				return true;
			}
			else if (PROPERTY_MARGIN_RIGHT.equals(property))
			{
				marginRight = value;
				return true;
			}
			else if (PROPERTY_MARGIN_BOTTOM.equals(property))
			{
				marginBottom = value;
				return true;
			}
			else if (PROPERTY_FONT_SIZE.equals(property))
			{
				try
				{
					// Bindings are released on the old font before it is replaced.
					releaseAllBindings();
					// The font is reloaded with the name and size read through getIntProperty; a
					// failed load keeps the old font.
					font = AssetManager.getDefault().getFont(getProperty(PROPERTY_FONT, "SansSerif"), Font.BOLD, getIntProperty(PROPERTY_FONT_SIZE, 24));
				}
				catch (Exception ex)
				{
				}
				
				return true;
			}
			else if (PROPERTY_UNDERLINE_STRENGTH.equals(property))
			{
				underlineStrength = value;
				return true;
			}
			else if (PROPERTY_UNDERLINE_OFFSET.equals(property))
			{
				underlineOffset = value;
				return true;
			}
			else if (PROPERTY_OFFSET_ASCENT.equals(property))
			{
				offsetAscent = value;
				return true;
			}
			else if (PROPERTY_OFFSET_DESCENT.equals(property))
			{
				offsetDescent = value;
				return true;
			}
		}
		else
		{
			// Width is handled by the superclass; the lines are re-split because wrapping depends
			// on bounds.width, and with wrapping on the old bound lines are released first.
			if ("width".equals(property))
			{
				// wrapped lines change with the width
				if (lineWrap)
					releaseAllBindings();
				calcLineWrap();
			}
			
		}
		
		return false;
	}
	
	
	/**
	 * Superclass defaults take precedence; these only fill in keys it does not know.
	 */
	public String getDefaultProperty(String property)
	{
		String def = super.getDefaultProperty(property);
		
		if (def == null)
		{
			if (PROPERTY_FONT_AA.equals(property))
				return "false";
			else if (PROPERTY_FONT.equals(property))
				return "SansSerif";
			else if (PROPERTY_FONT_SIZE.equals(property))
				return Integer.toString(ATTRIBUTE_DEFAULT_FONT_SIZE);
			else if (PROPERTY_FONT_COLOR.equals(property))
				return "FFFFFFFF";
			else if (PROPERTY_MARGIN_TOP.equals(property))
				return "0";
			else if (PROPERTY_MARGIN_LEFT.equals(property))
				return "0";
			else if (PROPERTY_MARGIN_RIGHT.equals(property))
				return "0";
			else if (PROPERTY_MARGIN_BOTTOM.equals(property))
				return "0";
			else if (PROPERTY_FONT_HALIGN.equals(property))
				return "center";
			else if (PROPERTY_FONT_VALIGN.equals(property))
				return "center";
			else if (PROPERTY_TEXT_TYPE.equals(property))
				return DEFAULT_TEXT_TYPE;
			else if (PROPERTY_LINEWRAP.equals(property))
				return "false";
			else if (PROPERTY_LETTER_SPACING.equals(property))
				return "0";
			else if (PROPERTY_LINE_SPACING.equals(property))
				return "0";
			else if (PROPERTY_UNDERLINE.equals(property))
				return "false";
			else if (PROPERTY_UNDERLINE_STRENGTH.equals(property))
				return "1";
			else if (PROPERTY_UNDERLINE_OFFSET.equals(property))
				return "0";
			else if (PROPERTY_UNDERLINE_COLOR.equals(property))
				return "FF000000";
			else if (PROPERTY_OFFSET_ASCENT.equals(property))
			{
				return "0";
			}
			else if (PROPERTY_OFFSET_DESCENT.equals(property))
			{
				return "0";
			}
		}
		
		return def;
	}
	
	
	/**
	 * Registers these keys in the inherited INT_PROPERTY_LIST.
	 */
	static 
	{
		//all INT-typed properties go here!
		INT_PROPERTY_LIST.add(PROPERTY_UNDERLINE_STRENGTH);
		INT_PROPERTY_LIST.add(PROPERTY_UNDERLINE_OFFSET);
		INT_PROPERTY_LIST.add(PROPERTY_FONT_SIZE);
		INT_PROPERTY_LIST.add(PROPERTY_FONT_COLOR);
	}
	
	
	/**
	 * Wrap, echo char, spacing and antialiasing are not listed, so they are never reported as
	 * animatable here.
	 */
	public boolean	isAnimatableProperty(String property)
	{
		if (super.isAnimatableProperty(property))
			return true;
		
		if (property.equals(PROPERTY_CAPTION))
			return true;
		
		if (property.equals(PROPERTY_FONT))
			return true;
		
		if (property.equals(PROPERTY_FONT_SIZE))
			return true;
		
		if (property.equals(PROPERTY_FONT_HALIGN))
			return true;
		
		if (property.equals(PROPERTY_FONT_VALIGN))
			return true;
		
		if (property.equals(PROPERTY_UNDERLINE))
			return true;
		
		if (property.equals(PROPERTY_UNDERLINE_OFFSET))
			return true;
		
		if (property.equals(PROPERTY_UNDERLINE_STRENGTH))
			return true;
		
		if (property.equals(PROPERTY_UNDERLINE_COLOR))
			return true;
		
		if (property.equals(PROPERTY_FONT_COLOR))
			return true;
		
		if (property.equals(PROPERTY_MARGIN_TOP))
			return true;
		
		if (property.equals(PROPERTY_MARGIN_LEFT))
			return true;
		
		if (property.equals(PROPERTY_MARGIN_RIGHT))
			return true;
		
		if (property.equals(PROPERTY_MARGIN_BOTTOM))
			return true;
		
		if (property.equals(PROPERTY_TEXT_TYPE))
			return true;
		
		if (property.equals(PROPERTY_OFFSET_ASCENT))
			return true;
		
		if (property.equals(PROPERTY_OFFSET_DESCENT))
			return true;
		
		return false;
	}

	
	/*
	 * Bounds of the drawn text: position as used by 'draw', width of the
	 * widest line and height of all lines.
	 */

	public Rectangle getImageBounds()
	{			
		calcLineWrap();
		
	    int lineXOffset, curYOffset;
	    lineXOffset = bounds.x + this.getFontXPos(); 
	    curYOffset = bounds.y + this.getFontYPos() - font.getAscent();
	    int maxWidth = 0;
	    int lineWidth;

	    for (int i = 0; i < drawCaption.length; i++)
	    {
	    	String line = drawCaption[i];
	    	   
	    	lineWidth = font.stringBoundsWidth(line, recalcBounds, drawCaptionTextProvider[i]);
	    	maxWidth = Math.max(maxWidth, lineWidth);
	    }	
	    int imgHeight = drawCaption.length * font.getHeight();
	    
	    recalcBounds = false;
	    
	    Rectangle imageBounds = new Rectangle(lineXOffset, curYOffset, bounds.width, bounds.height);
	    
	    // Only the location of this rectangle is kept; the size is replaced by the text width and
	    // height.
	    imageBounds = adjustLocationFromOrigin(imageBounds, this.origin);
	    
	    return new Rectangle(imageBounds.x, imageBounds.y, maxWidth, imgHeight);
	}
	
	/**
	 * Paints each line from the first baseline down, binding static text once at runtime,
	 * optionally drawing the clipped part faintly and an underline. The caller's clip and
	 * composite are restored at the end.
	 */
	public void draw(Graphics2D g, IRenderManager renderer) 
	{
		if (!isVisible() && !renderer.drawInvisibleComponents())
			return;
		
		if (_isEditorHidden)
			return;
			
		// The superclass paints first so the text lies on top of it.
		super.draw(g, renderer);
		
		if (drawCaption == null)
			return;

		
		// Saved so the clip narrowed below can be restored after all lines.
		Shape s = g.getClip();
		
		
		Rectangle absBounds = getAbsoluteBounds();
		
	    if (clipToBounds)
	      g.clipRect(absBounds.x, absBounds.y, absBounds.width, absBounds.height);
	    
	    // Baseline of the first line relative to the component top.
	    int curYOffset = absBounds.y + getFontYPosition(drawCaption.length);
	    
	    if (drawCaption.length > 0)
	    {
		    // For image-strip fonts, the y frame offsets of every character in the first line are
		    // summed and the start is raised by that total.
		    if (font instanceof GraphicFont)
		    {
		    	int max = 0;
		    	
		    	//sum up the vertical frame offsets of the first line
		    	
		    	for (int i = 0; i < drawCaption[0].length(); i++)
		    	{
		    		Point p = ((GraphicFont)font).getFrameOffset(drawCaption[0].charAt(i));
		    		
		    		if (p != null)
		    			max += p.y;
		    	}
		    	curYOffset -= max;
		    }
	    }
	    
		// Absolute alpha on a 0..256 scale becomes a fraction: 128 gives 0.5.
		float alpha = (float)getAbsoluteAlpha() / 256;
		
		boolean compSet = false;
		Composite oldComposite = null;
		
		// The composite is replaced only for nearly transparent text or when invisible components
		// are shown; otherwise alpha goes only to drawString.
		if (alpha < 0.1f || renderer.drawInvisibleComponents())
		{
			oldComposite = g.getComposite();
			
			// When invisible components are shown, a hidden or nearly transparent label is still
			// drawn at 0.2 so it can be seen.
			if (renderer.drawInvisibleComponents() && (alpha <= 0.1f || !isVisible()))
				alpha = 0.2f;
			
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			compSet = true;
		}

	    
	    boolean textBound = false;
	    
	    for (int i = 0; i < drawCaption.length; i++)
		{
	    	String line = drawCaption[i];
	    	
	    	int curXOffset = absBounds.x + getFontXPosition(line, drawCaptionTextProvider[i]) - fontXoffset;
	    	
	    	// Static text is bound line by line during the first runtime paint; isBound is only
	    	// set after the loop, so every line of this pass is bound. Design time skips binding.
	    	if (textType == TEXT_TYPE_STATIC && !isBound && !AssetManager.getDefault().isDesignTime())
		    {
		    	if (color == null)
		    		color = new DVBColor(0, 0, 0, 0);
		    	
		    	font.bindText(line, color, useAA);
		    	textBound = true;
		    }
		    
	    	font.drawString(g, line, color, curXOffset, curYOffset, alpha, renderer, drawCaptionTextProvider[i]);
	    	 
	    	
	    	// When the current clip cuts into the text, the line is drawn again at 0.3 alpha
	    	// inside the image bounds, and the clip is then set to the component bounds.
	    	if (renderer.drawClippedComponents())
		    {
		    	Rectangle r = getAbsoluteImageBounds();
		    	
		    	Rectangle clip = g.getClipBounds();
		    	
		    	if (clip != null && !clip.contains(r))
		    	{
		    		g.setClip(r);
		    		
		    		font.drawString(g, line, color, curXOffset, curYOffset, 0.3f, renderer, drawCaptionTextProvider[i]);
		    		
			    	g.setClip(absBounds);
		    	}
		    }


	    	// The underline starts underlineOffset pixels below the baseline and is
	    	// underlineStrength pixels thick, in the underline color.
	    	if (underline)
	    	{
	    		Color oldColor = g.getColor();
	    		
	    		g.setColor(underlineColor);
	    		
	    		
	    		int lineXOffset = curXOffset;
	    		int lineYOffset = curYOffset + underlineOffset;
	    		
	    		//for font rotation (vert. label)
	    		int centerX = lineXOffset;
	    		int centerY = lineYOffset;
	    		
	    		
	    		// Unrotated text gets one filled rectangle as wide as the line.
	    		if (font.getRotation() == 0)
	    		{
	    			if (renderer != null)
	    			{
	    				renderer.fillRect(this, g, underlineColor.getRGB(), lineXOffset, lineYOffset, 
	    						font.stringBoundsWidth(line, recalcBounds, this), underlineStrength,
	    						underlineColor.getAlpha());
	    			}
	    			else
	    			{
	    				g.fillRect(lineXOffset, lineYOffset, font.stringBoundsWidth(line, recalcBounds, this), underlineStrength);
	    			}
	    		}
	    		else
	    		{ 
	    			// Rotated text gets one line per pixel of strength, each rotated around the
	    			// start of the underline, moving down one pixel after each.
	    			for (int i2 = 0; i2 < underlineStrength; i2++)
	    			{
	    				Point u1 = new Point(lineXOffset, lineYOffset); 
	    				
	    				u1 = GUIFont.getRotatedPoint(u1, new Point(centerX, centerY), font.getRotation());
	    				
	    				int lineEndX = curXOffset + font.stringWidth(line);
	    				int lineEndY = lineYOffset;
	    				Point u2 = GUIFont.getRotatedPoint(new Point(lineEndX, lineEndY), new Point(centerX, centerY), font.getRotation());
	    				
	        			if (renderer != null)
	    	    		{
	    	    			renderer.drawLine(this, g, underlineColor.getRGB(), u1.x, u1.y, u2.x, u2.y,
	    	    					underlineColor.getAlpha());
	    	    		}
	    	    		else
	    	    		{
	    	    			g.drawLine(u1.x, u1.y, u2.x, u2.y);
	    	    		}
	    	    		
	    	    		lineYOffset++;
	    			}

	    		}
	    		
	    		g.setColor(oldColor);
	    	}

	    	
	    	
	    	// Next baseline: font height plus line spacing, matching the height used in
	    	// getFontYPosition.
	    	curYOffset += (font.getHeight() + lineSpacing);
		}
	    
	    if (textBound)
	    {
	    	isBound = true;
	    }
	    
	    g.setClip(s);
	    if (compSet)
	    	g.setComposite(oldComposite);
	}
	
		
	
	/**
	 * Baseline of the first line for the current number of lines, or for one line before any
	 * wrapping.
	 */
	public int getFontYPos()
	{
		if (drawCaption == null)
			return getFontYPosition(1);
		
		return getFontYPosition(drawCaption.length);
	}
	
	/**
	 * Measured for the whole caption, not for a single wrapped line.
	 */
	public int getFontXPos()
	{
		return getFontXPosition(caption, this);
	}
		
	public void setFontXOffset(int xOffset)
	{
		fontXoffset = xOffset;
	}
	
	/**
	 * Baseline y of the first line within the bounds, from a total text height of lines*h +
	 * (lines-1)*spacing. Example: 2 lines, h 20, spacing 4 give 44; with bottom alignment, height
	 * 100, descent 5 and no margins or offsets, this returns 100-5-(44-20)=71, putting the last
	 * baseline at 95.
	 */
	public int getFontYPosition(int lines)
	{
		if (font == null)
			return 0;
		
		int height = lines * font.getHeight() + (lines - 1) * lineSpacing;
		int leading = font.getLeading();
		
		switch (vAlign)
		{
			case TOP:
				
				// Top: ascent plus any positive leading below the top margin, raised by
				// offsetAscent.
				return font.getAscent() + (leading > 0 ? leading : 0) + marginTop - offsetAscent;
				
			case BOTTOM:
				
				// the last line sits on the bottom edge, the first one the lines above it
				return bounds.height - marginBottom - font.getDescent() + offsetDescent - (height - font.getHeight());
				
			default:
				// Center: the free space is split evenly, then moved down by the actual ascent and
				// leading; ascent and descent offsets shift it by half each.
				return marginTop + (bounds.height - marginTop - marginBottom - height)/2 + font.getActualAscent() + (leading > 0 ? leading : 0) - (offsetAscent / 2) + (offsetDescent / 2);
		}
	}
	
	public int getFontXPosition(String line, TextProvider tp)
	{
		int stringWidth =  (font == null ? 0 : font.stringBoundsWidth(line == null ? "" : line, recalcBounds, tp));
		recalcBounds = false;
		
		switch (hAlign)
		{
			case LEFT:
				return marginLeft;
				
			case RIGHT:
				return bounds.width - stringWidth - marginRight;
				
			default:
				return marginLeft + (bounds.width - marginLeft - marginRight - stringWidth)/2;
		}
	}
	
	/**
	 * Requires a loaded font.
	 */
	public int getFontHeight()
	{
		return font.getHeight();
	}
	
	
	/**
	 * Width of the whole translated caption measured as one string, not of the widest wrapped
	 * line.
	 */
	public int getCaptionWidth()
	{
		if (font == null)
			return 0;
		
		if (transCaption == null)
			calcLineWrap(); 
		
		int width = font.stringBoundsWidth(transCaption, recalcBounds, this);
		recalcBounds = false;
		return width;
	}

	/**
	 * Rebuilds transCaption and drawCaption from caption, and gives each line a new
	 * LineTextProvider, so stored per-line bounds are discarded.
	 */
	public void calcLineWrap() 
	{
		transCaption = caption;
		
		/*
		 * Resolve a string IF and ONLY IF the caption (and therefore the whole string) starts and ends
		 * with a "%" symbol
		 */

		if (this._doStrReplace && caption.startsWith("%") && caption.endsWith("%"))
		{
			transCaption = AssetManager.getDefault().getString(caption);
		}
		
		// A lookup that finds nothing leaves an empty caption instead of null.
		if (transCaption == null)
			transCaption = "";
		
		
		String echoCharProp = getProperty(PROPERTY_ECHO_CHAR);


		/*
		 * take into account ECHO CHAR property!
		 */
		if (echoCharProp != null && echoCharProp.length() > 0)
		{
			// Only the first character of echoChar is used; whitespace stays as spaces so word
			// breaks survive: "ab c" with "*" gives "** *".
			char echoChar = echoCharProp.charAt(0);
			
			StringBuffer echoCaption = new StringBuffer();
			
			for (int i = 0; i < transCaption.length(); i++)
			{
				echoCaption.append(Character.isWhitespace(transCaption.charAt(i)) ? ' ' : echoChar);
			}
			
			transCaption = echoCaption.toString();
		}
		
		
		
		if (lineWrap)
		{
			// Lines must fit between the left and right margins; a width of zero or less makes
			// wrapLine return no lines.
			int lineWrapWidth = bounds.width - marginLeft - marginRight;
			
			drawCaption = wrapLine(transCaption, lineWrapWidth);
		}
		else
		{
			drawCaption = wrapLineOnNewlines(transCaption);
		}
		
		drawCaptionTextProvider = new LineTextProvider [drawCaption.length];
		
		for (int i = 0; i < drawCaption.length; i++)
		{
			drawCaptionTextProvider[i] = new LineTextProvider();
		}
	}
	
	
	/*
	 * --- Word-wrapping code ---
	 * 
	 * 1. attempt to wrap on whitespace or after one of the break chars [-,:]
	 * 2. if nothing fits --> split by characters
	 */

	public boolean getLineWrap() 
	{
		return lineWrap;
	}
	
	static 
	{
		breakChars = new char[] { '-', ',', ':'};
	}
	
	/**
	 * Index of the first whitespace character, or -1.
	 */
	public static int findWhiteSpace(String s) 
	{
		for (int i = 0; i < s.length(); i++) 
		{
			if (Character.isWhitespace(s.charAt(i))) 
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the first character found in breakChars, or -1.
	 */
	public static int findBreakable(String s) 
	{
		for (int i = 0; i < s.length(); i++) 
		{
			char ch = s.charAt(i);
			for (int j = 0; j < breakChars.length; j++) 
			{
				if (ch == breakChars[j]) 
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Splits only on '\n' and always adds the part after the last one: "a\nb\n" gives "a", "b" and
	 * "". Null gives an empty array.
	 */
	public String[] wrapLineOnNewlines(String line)
	{
		List wrappedLines = new ArrayList();
		
		if (line == null)
			return new String [0];
		
		int nlPos = -1;
		
		while ((nlPos = line.indexOf('\n')) >= 0) 
		{
			String curLine = line.substring(0, nlPos);
			line = line.substring(nlPos + 1);
			wrappedLines.add(curLine);
		}

		wrappedLines.add(line);

		String [] lines = new String[wrappedLines.size()];
		wrappedLines.toArray(lines);
		
		return lines;
	}
	
	
	
	/**
	 * Greedy wrap: each pass takes the longest prefix of the rest that fits maxLineWidth. It cuts
	 * before whitespace, after a break character or at a '\n', and falls back to single characters
	 * when no cut point fits. Null text or a width of zero or less gives no lines.
	 */
	public String[] wrapLine(String line, int maxLineWidth) 
	{
		List wrappedLines = new ArrayList();

		if ((line == null) || (maxLineWidth <= 0))
			return new String [0];

		int processed = 0;

		while (processed < line.length()) 
		{			
			String remaining = line.substring(processed);
			String subLine = "";


			int newPos = -1;

			//first, check for newline chars which must be processed!
			
			if ((newPos = remaining.indexOf('\n')) != -1)
			{
				String prebreak = remaining.substring(0, newPos);
				
				// A newline whose preceding text fits ends the line there; the newline itself is
				// consumed.
				if (font.stringBoundsWidth(prebreak, recalcBounds, this) <= maxLineWidth)
				{
					subLine = prebreak;
				
					processed += (newPos + 1);
					
					wrappedLines.add(subLine);

					//go back up, and check if we still have line endings...
					continue;
				}
			}
			
			//if no newlines or subLine would be too long, do word wrapping...
			
			//pos is the part of remaining to substring.
			
			int pos = 0;
			int lastCut = 0;
			
			//how far 'processed' moves forward (includes a skipped whitespace)
			int advance = 0;
			
			boolean addHyphen = false;
			
			// pos jumps from one cut point to the next while the prefix fits; lastCut and advance
			// keep the last fitting position.
			while (lastCut < remaining.length()
					&& font.stringBoundsWidth(remaining.substring(0, pos), recalcBounds, this) <= maxLineWidth)
			{
				//keep a copy
				lastCut = pos;
				advance = pos;
				
				//cut on whitespace: the whitespace itself is not kept on the line
				if (addHyphen)
					lastCut--;
				
				addHyphen = false;

				if (pos < remaining.length()) 
				{
					int cutWS = findWhiteSpace(remaining.substring(pos));
					
					int cutBreak = findBreakable(remaining.substring(pos));
					
					//no cut-off points left --> take the whole rest in next iteration
	
					if (pos >= remaining.length() || cutWS == -1 && cutBreak == -1) 
					{
						pos = remaining.length();
						continue;
					}
	
					if (cutWS == -1)
					{
						//break after the breakChar --> it stays on this line
						pos += cutBreak + 1;
						continue;
					}
					
					if (cutBreak == -1) 
					{
						addHyphen = true;
						pos += cutWS + 1;
						continue;
					}
					
					if (cutBreak < cutWS) 
					{
						pos += cutBreak + 1;
					} 
					else 
					{
						addHyphen = true;
						pos += cutWS + 1;
					}
				}
			}

			/*
			 * No usable cut-off point (or the found part is still too wide):
			 * split by characters instead.
			 */
			
			if (lastCut == 0 || font.stringBoundsWidth(remaining.substring(0, lastCut)) > maxLineWidth)
			{
				pos = 0;
				
				//first make sure we can actually accommodate a single char
				if (font.stringBoundsWidth(remaining.substring(0, 1)) < maxLineWidth)
				{
					//stop on 1st failure to accommodate next character...
					do
					{
						pos++;
					}
					while (pos < remaining.length() && font.stringBoundsWidth(remaining.substring(0, pos)) <= maxLineWidth);
					
					pos--;
				}
				else
				{
					//font can't fit a single char --> take one anyway
					pos = 1;
				}
				
				lastCut = pos;
				advance = pos;
			}
			
			
			
			//---------------------------------------------------
			//split line --> add part to wrapped lines 
			//---------------------------------------------------
			
			String substring = remaining.substring(0, lastCut);

			//move processed point forward to next part of whole string
			
			processed += advance;
			
			wrappedLines.add(substring);

		}
		
		String[] lines = new String[wrappedLines.size()];
		
		wrappedLines.toArray(lines);
		
		return lines;
	}

	public GUIFont getFont()
	{
		return font;
	}
	
	
	public Color getFontColor()
	{
		return color;
	}

	/**
	 * Copies each line into a new StringBuffer; before any wrapping, an empty array.
	 */
	public StringBuffer[] getWrappedCaption() 
	{
		if (drawCaption == null)
		{
			return new StringBuffer[0];
		}
		
		StringBuffer [] answer = new StringBuffer [drawCaption.length];
		
		for (int i = 0; i < drawCaption.length; i++)
		{
			answer[i] = new StringBuffer(drawCaption[i]);
		}
		
		return answer; 
	}

	public void setPreferredSize(Rectangle rectangle) 
	{
		preferredSize = rectangle;
	}
	
	/**
	 * An image-strip font also advances its strip for the frame.
	 */
	public void prepareFrame()
	{
		super.prepareFrame();
		if ( font == null )
			return; 
		
		if ( font instanceof GraphicFont)
			((GraphicFont)font).getImageStrip().prepareFrame();
	}

	/**
	 * TextProvider slot for measurements that pass the Label itself rather than a per-line
	 * provider.
	 */
	public void setTextBounds(String boundsText, Rectangle textBounds) 
	{
		this.textBounds = textBounds;
		this.boundsText = boundsText;
	}

	public Rectangle getTextBounds() 
	{
		return this.textBounds;
	}

	public String getBoundsText() 
	{
		return this.boundsText;
	}
}
