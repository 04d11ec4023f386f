/*
 * Streams the rows of a 32-bit TGA from an input stream into a MemoryTGASource in chunks, so the
 * returned AWT Image fills in as data is read. Reading waits until a consumer registers on the
 * source. It then pushes chunks until every row is delivered or the stream runs out, then signals
 * completion and closes the stream. readData does this work either on its own thread through
 * startLoading or on TGALoader's thread; currentLine is the shared progress count.
 */
package com.lantator.bluray.tga;

import com.lantator.bluray.Log;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;

public class TGAImage implements Runnable
{

    private final TGAHeader header;
    private final InputStream inputStream;
    private final MemoryTGASource memorySource;
    private Image image;
    private int currentLine = 0;
    private Thread thread = null;
    private int linesPerChunk;

    public TGAImage(TGAHeader header, InputStream inputStream)
    {
        this.header = header;
        this.inputStream = inputStream;
        // Rows per chunk, so that one chunk holds at most 64 KiB of 4-byte pixels: width 1920
        // gives 65536 / 7680 = 8 rows. Widths over 16384 give 0 rows, which loadNextChunk treats
        // as the end of the image.
        this.linesPerChunk = (65536/(header.getWidth()<<2));
        this.memorySource = new MemoryTGASource(header.getWidth(), header.getHeight());
        this.image = Toolkit.getDefaultToolkit().createImage(memorySource);
    }

    public TGAHeader getHeader()
    {
        return header;
    }

    public InputStream getIs()
    {
        return inputStream;
    }

    public MemoryTGASource getMTS()
    {
        return memorySource;
    }

    public Image getImage()
    {
        return image;
    }

    public void loadNextChunk() throws IOException
    {
        int[] pixels;
        try
        {
            pixels = TGALoader.getInstance().readDataChunk(inputStream, linesPerChunk * header.getWidth());
        } catch (IOException e)
        {
            // a stream that fails ends the image as one that ends early does
            if (Log.isErrorEnabled())
            {
                Log.error("error reading tga data", e);
            }
            pixels = new int[0];
        }
        
        // Integer division drops a trailing partial row, which is never sent.
        int lineCount = pixels.length / header.getWidth(); // calculate read line count

        memorySource.newPixels(pixels, currentLine, lineCount);
        currentLine += lineCount;
        // A stream that ends before the last row ends the image; the rows it lacks stay empty.
        if (lineCount == 0)
        {
            currentLine = header.getHeight();
        }
        
        // Completion is signalled before the stream is closed, so the image is finished even if
        // close throws.
        if (isLoaded())
        {
            memorySource.setFinished();
            inputStream.close();
        }
    }

    public boolean isLoaded()
    {
        if (currentLine == header.getHeight())
        {
            return true;
        } else
        {
            return false;
        }
    }

    public int getCurrentLine()
    {
        return currentLine;
    }

    public void startLoading()
    {
        thread = new Thread(this);
        thread.start();
    }

    public void run()
    {
        readData();
        thread = null;
    }

    public void readData()
    {
        while (!isLoaded())
        {
            // Nothing is read until something registers as a consumer; until then the loop checks
            // every 10 ms.
            if (memorySource.consumer != null)
            {
                try
                {
                    // Read errors are handled inside loadNextChunk, so an IOException here can
                    // only come from closing the stream after the last chunk. By then the image
                    // counts as loaded and the loop ends.
                    loadNextChunk();
                } catch (IOException e)
                {
                }
            } else
            {
                try
                {
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                }
            }
        }
    }
}
