/*
 * Measures drawing and CPU speed by counting how many times a centered image is drawn in fixed
 * one-second loops, with a one-second Linpack run between the loops. run first draws straight into
 * the supplied Graphics while the component is hidden. It then shows the component over 1920x1080,
 * repeats the loop with a toolkit sync after each draw, and hides it again. The image is held
 * statically, so each new instance replaces it for every instance. paint draws the same image and
 * wakes threads waiting on this object's monitor.
 */
package com.lantator.bluray.benchmark;

import com.lantator.bluray.Log;
import com.lantator.bluray.ProfileInformation;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;

import org.havi.ui.HComponent;
import org.havi.ui.HScene;

public final class Benchmark
extends HComponent {
    private static final long serialVersionUID = 6350726205142511076L;
    public static final int BENCHMARK_IMAGE_SIZE = 16*16;
    public static final int BENCHMARK_ROUND_SECONDS = 1;
    public static final String VERSION = "0.1";

    private static Image image = null;
    private Graphics graphics = null;
    private Rectangle bounds = new Rectangle(0, 0, 1920, 1080);

    public Benchmark(Graphics graphics, Image image) {
        super();
        this.graphics = graphics;
        Benchmark.image = image;
    }

    public final ProfileInformation getLastResult() {
        return null;
    }

    public final synchronized void paint(Graphics g) {
        drawCenteredImage();
        notifyAll();
    }

    private void drawCenteredImage() {
        // BENCHMARK_IMAGE_SIZE (256) is used as both width and height, so with the fixed bounds
        // the image lands at x = 960 - 128 = 832, y = 540 - 128 = 412.
        this.graphics.drawImage(image, bounds.x + ((bounds.width) / 2) - BENCHMARK_IMAGE_SIZE / 2, bounds.y + ((bounds.height) / 2) - BENCHMARK_IMAGE_SIZE / 2, null);
    }

    public final ProfileInformation run(HScene scene) {
		int sharpRenderPerformance = 0;
		int softRenderPerformance = 0;
		int processingPerformance = 0;

        ((Graphics2D)graphics).setColor(Color.blue);
        ((Graphics2D)graphics).setComposite(AlphaComposite.SrcOver);
		long start = System.currentTimeMillis();

		// The loop is bounded by wall-clock time, so the counter is the number of draws that fit
		// in 1000 ms.
		while((start + 1000) > System.currentTimeMillis()) {
			sharpRenderPerformance++;

			drawCenteredImage();
		}
        // The result is the number of full 5x5 factor-and-solve rounds completed in 1000 ms.
        processingPerformance = Linpack.runBenchmark(1000);

        this.setVisible(true);
		this.setBounds(0, 0, 1920, 1080);
		start = System.currentTimeMillis();
		while((start + 1000) > System.currentTimeMillis()) {
			softRenderPerformance++;

			drawCenteredImage();
            // Flushing after every draw makes this count include the cost of pushing the drawing
            // to the display.
            Toolkit.getDefaultToolkit().sync();
		}
		this.setVisible(false);

        if(Log.isDebugEnabled()) {
            Log.debug("Benchmark. Render: " + sharpRenderPerformance + ", CPU: " + processingPerformance + ", ToolkitRender: " + softRenderPerformance);
        }

        // Only the unsynced draw count and the CPU count go into the result; the synced count
        // appears only in the log.
        ProfileInformation pi = new ProfileInformation(processingPerformance, sharpRenderPerformance);
        pi.bestRenderPath = (softRenderPerformance >= 0) ? 2 : 0;
		return pi;
	}
}
