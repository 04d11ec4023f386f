package com.lantator.bluray.tga;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Log;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A singleton that decodes queued TGA images one at a time on a single background thread.
 */
public class TGALoader implements Runnable
{

    private static TGALoader instance = null;
    private List queue = new ArrayList();
    private volatile Thread thread;

    private TGALoader()
    {
    }

    /**
     * getInstance is not synchronized, so calls from two threads at once can each create an
     * instance.
     */
    public static TGALoader getInstance()
    {
        if (instance == null)
        {
            instance = new TGALoader();
        }
        return instance;
    }

    public void run()
    {
        // a thread started after this one has ended the loop takes over
        while (thread == Thread.currentThread())
        {
            TGAImage image;
            synchronized (queue)
            {
                // The head entry stays in the queue while it loads; it is removed only afterwards,
                // and an empty queue then ends the thread.
                image = (TGAImage) queue.get(0);
            }
            if (image.getMTS().consumer == null)
            {
                // an image that nothing draws yet waits behind the others
                synchronized (queue)
                {
                    queue.remove(0);
                    queue.add(image);
                }
                try
                {
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                }
                continue;
            }
            image.readData();

            synchronized (queue)
            {
                queue.remove(0);
                if (Log.isDebugEnabled())
                {
                    Log.debug("removed TGA from queue, remaining: " + queue.size());
                }
                if (queue.isEmpty())
                {
                    thread = null;
                }
            }
        }
        if (Log.isDebugEnabled())
        {
            Log.debug("TGAThread finished loading");
        }
    }

    /**
     * load a TGA image from an InputStream
     * @param stream the InputStream
     * @return the TGA or null
     */
    public Image loadTGA(InputStream stream)
    {
        try
        {
            byte[] d;
            TGAHeader header = null;
            try
            {
                if (stream == null)
                {
                    d = null;
                } else
                {
                    d = new byte[18];
                    // The return value of read is not checked, so a short read leaves the rest of
                    // the header as zeros.
                    stream.read(d);
                }
                header = new TGAHeader(d);

                if (header.isUpperLeftOrigin())
                {
                    final TGAHeader checkedHeader = header;

                    long skipped;
                    // skip can return fewer bytes than asked for; any shortfall counts as an error
                    // here.
                    if ((skipped = stream.skip(header.getIdentFieldLength())) >= 0 && skipped == checkedHeader.getIdentFieldLength())
                    {
                        // all is fine
                    } else
                    {
                        throw new IOException("Can't skip the needed amount of " + checkedHeader.getIdentFieldLength() + " bytes, just skipped " + skipped + " bytes!");
                    }
                } else
                {
                    throw new UnsupportedOperationException("LowerLeftOrigin is not supported due to performance reasons");
                }
            } catch (IOException e)
            {
                // the outer catch logs it; the image is not queued
                throw e;
            }

            TGAImage image = new TGAImage(header, stream);
            synchronized (queue)
            {
                queue.add(image);
                if (Log.isDebugEnabled())
                {
                    Log.debug("TGAQueue size: " + queue.size());
                }
                // thread is checked and set under the queue lock, where run clears it
                if (thread == null)
                {
                    if (Log.isDebugEnabled())
                    {
                        Log.debug("Starting TGALoader thread");
                    }
                    thread = new Thread(this);
                    thread.setName("TGALoaderThread");
                    thread.start();
                }
            }

            // Returns at once; the pixels arrive later on the loader thread.
            return image.getImage();

        } catch (Exception e)
        {
            if (Log.isErrorEnabled())
            {
                Log.error("error loading tga", e);
            }
            return null;
        }
    }

    public Image loadTGA(AssetManager assetManager, String key)
    {
        InputStream is = assetManager.getResourceInputStream(key);
        if (is == null)
        {
            if (Log.isErrorEnabled())
            {
                Log.error("Can't get InputStream for: " + key);
            }
            return null;
        } else
        {
            return loadTGA(is);
        }
    }

    public Image loadTGA(AssetManager assetManager, URL url)
    {
        InputStream is = null;
        try
        {
            is = url.openStream();
        } catch (IOException e)
        {
        }
        if (is == null)
        {
            if (Log.isErrorEnabled())
            {
                Log.error("Can't get InputStream for: " + url);
            }
            return null;
        } else
        {
            return loadTGA(is);
        }
    }

    /**
     * read a chunk of data
     * @param is the InputStream to read from
     * @param length the number of pixels to read
     * @return an array of integers
     * @throws IOException
     */
    public int[] readDataChunk(InputStream is, int length) throws IOException
    {
        int[] newData = new int[length];
        byte[] intByte = new byte[4]; // a byte array for reading one pixel
        for (int i = 0; i < newData.length; i++)
        {
            // Each pixel is read in full; a stream may return fewer bytes at a time. A partial
            // pixel at the end of the stream is dropped.
            int re = 0;
            for (int n; re < 4 && (n = is.read(intByte, re, 4 - re)) != -1; re += n)
                ;
            if (re < 4)
            {
                int[] correctSizeInt = new int[i];
                System.arraycopy(newData, 0, correctSizeInt, 0, i);
                return correctSizeInt;

            } else
            {
                // Bytes in file order B,G,R,A become 0xAARRGGBB, the layout of the default RGB
                // colour model.
                newData[i] |= (intByte[0] & 0xFF); // ignore the sign or else you have sign pollution
                newData[i] |= (intByte[1] & 0xFF) << 8; // shift one byte left
                newData[i] |= (intByte[2] & 0xFF) << 16; // etc
                newData[i] |= (intByte[3] & 0xFF) << 24;
            }
        }
        return newData;
    }
}
