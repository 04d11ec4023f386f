/*
 * Acts as the pixel source of an AWT Image made with Toolkit.createImage, and passes pixels pushed
 * from outside to the one consumer it keeps. Registering a consumer sends it the size and the
 * default ARGB color model. After that, newPixels delivers whole rows and setFinished ends the
 * image; both do nothing while no consumer is set.
 */
package com.lantator.bluray.tga;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public class MemoryTGASource implements ImageProducer
{

    private final int width;
    private final int height;
    /**
     * TGAImage and TGALoader poll this field to wait until something asks for the image.
     */
    public ImageConsumer consumer;

    public MemoryTGASource(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public synchronized void addConsumer(ImageConsumer consumer)
    {
        // A later consumer replaces the earlier one; only one is fed.
        this.consumer = consumer;
        this.consumer.setDimensions(width, height);
        this.consumer.setHints(30);
        this.consumer.setColorModel(ColorModel.getRGBdefault());
    }

    public synchronized boolean isConsumer(ImageConsumer consumer)
    {
        return this.consumer.equals(consumer);
    }

    public synchronized void removeConsumer(ImageConsumer consumer)
    {
    }

    public void startProduction(ImageConsumer consumer)
    {
        addConsumer(consumer);
    }

    public void requestTopDownLeftRightResend(ImageConsumer consumer)
    {
    }

    public void newPixels(int[] pixels, int offset, int lineCount)
    {
        if (consumer != null)
        {
            // offset is the y of the first row; the array holds lineCount full rows from index 0,
            // with a scan width of width pixels per row.
            consumer.setPixels(0, offset, width, lineCount, ColorModel.getRGBdefault(), pixels, 0, width);
        }
    }

    public void setFinished()
    {
        if (consumer != null)
        {
            consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
        }
    }
}
