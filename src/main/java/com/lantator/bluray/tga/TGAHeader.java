/*
 * Reads the fixed 18-byte TGA header and throws UnsupportedOperationException for any image that
 * has a color map, is not uncompressed RGB, or is not 32 bits per pixel. The constructor parses at
 * once, so a constructed header describes an accepted image. Its getters then give the size, the
 * length of the ID field that follows the header, and the row order.
 */
package com.lantator.bluray.tga;

public class TGAHeader
{

    public static final byte NO_IMAGE_DATA = 0x00;
    public static final byte UC_COLOR_MAPPED = 0x01;
    public static final byte UC_RGB = 0x02;
    public static final byte UC_BLACK_AND_WHITE = 0x03;
    public static final byte RL_COLOR_MAPPED = 0x09;
    public static final byte RL_RGB = 0x0A;
    public static final byte C_BLACK_AND_WHITE = 0x0B;
    public static final byte C_COLOR_MAPPED = 0x20;
    public static final byte C_COLOR_MAPPED_4PASS = 0x21;
    private final byte[] data;
    //data in header
    private byte identFieldLength;
    private byte colorMapType;
    private byte imageType;
    private int width;
    private int height;
    private byte pixelDepth;
    private byte imageDescriptor;

    public TGAHeader(byte[] data)
    {
        this.data = data;
        parse();
    }

    /**
     * parse all relevant data in the header
     */
    public void parse()
    {
        this.identFieldLength = data[0];
        this.colorMapType = data[1];
        if (colorMapType != 0)
        {
            throw new UnsupportedOperationException("colorMapped TGAs are not supported yet!");
        }

        this.imageType = data[2];
        if (imageType != UC_RGB)
        {
            throw new UnsupportedOperationException("TGAs of type " + imageType + " are not supported yet!");
        }

        // Width and height are little-endian 16-bit values. Masking with 0xFF stops sign
        // extension, so the bytes 0x80, 0x02 give 0x0280 = 640 rather than a negative number.
        this.width = (data[12] & 0xFF) | ((data[13] & 0xFF) << 8);
        this.height = (data[14] & 0xFF) | ((data[15] & 0xFF) << 8);

        this.pixelDepth = data[16];
        if (pixelDepth != 32)
        {
            throw new UnsupportedOperationException("TGAs must have 32Bit colors, other types are not supported yet!");
        }

        this.imageDescriptor = data[17];
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public byte getIdentFieldLength()
    {
        return identFieldLength;
    }

    public boolean isUpperLeftOrigin()
    {
        // Only bits 5, 4 and 1 are tested: the result is true when bit 5 is set and bits 4 and 1
        // are clear. For example, 0x28 masks to 0x20 and gives true, while 0x08 masks to 0 and
        // gives false.
        if ((imageDescriptor & 0x32) == 0x20)
        {
            return true;
        }
        return false;
    }
}
