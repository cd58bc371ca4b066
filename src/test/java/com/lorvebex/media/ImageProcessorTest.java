/*
 * Checks picture preparation: ImageProcessor.prepareJpegForUpload turns PNG or oversized JPEG
 * bytes into a JPEG scaled to 640 wide, returns a small JPEG untouched and rejects other data,
 * JpegEncoder.encode trades size for quality, and decodeScaled and resizeRgb shrink pictures for
 * the screen. Inputs are the harness's generated gradient picture or random noise, and every
 * output is decoded again with ImageIO, so sizes and pixels are judged by a separate decoder.
 */
package com.lorvebex.media;

import com.lorvebex.ui.AppHarness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Preparing pictures for upload, with JpegEncoder, and scaling them for the screen. */
public class ImageProcessorTest extends AppHarness {

    /**
     * ImageIO.read gives null when no installed reader knows the bytes, so an unreadable output
     * fails at the first size check with a NullPointerException.
     */
    static BufferedImage decode(byte[] jpeg) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    @Test
    public void pngBecomesAJpegOfTheSamePictureScaledTo640() throws Exception {
        byte[] png = picture("png", 1280, 960);
        byte[] out = ImageProcessor.prepareJpegForUpload(png, 640);
        assertTrue(ImageProcessor.isJpeg(out));
        BufferedImage got = decode(out), want = decode(png);
        assertEquals(640, got.getWidth());
        assertEquals(480, got.getHeight());
        // Output pixel (x, y) is compared with source pixel (2x, 2y), since 1280 to 640 halves
        // both sides; shifts 0, 8 and 16 pick blue, green and red and leave alpha out.
        long err = 0;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int a = got.getRGB(x, y), b = want.getRGB(x * 2, y * 2);
                for (int s = 0; s < 24; s += 8) err += Math.abs(((a >> s) & 255) - ((b >> s) & 255));
            }
        }
        // Dividing by 640 × 480 × 3, every channel of every pixel, gives a mean difference on the
        // 0–255 scale, rounded down, that must stay below 10 despite JPEG loss.
        assertTrue("mean error " + err / (640 * 480 * 3), err / (640 * 480 * 3) < 10);
    }

    @Test
    public void lowerQualityGivesFewerBytesThatStillDecode() throws Exception {
        // Neither 203 nor 117 is a multiple of 8, so the encoder has to handle partial blocks at
        // the right and bottom edges.
        BufferedImage src = decode(picture("png", 203, 117));
        int[] argb = src.getRGB(0, 0, 203, 117, null, 0, 203);
        byte[] q70 = JpegEncoder.encode(argb, 203, 117, 70), q45 = JpegEncoder.encode(argb, 203, 117, 45);
        assertTrue(q45.length + " < " + q70.length, q45.length < q70.length);
        assertEquals(117, decode(q45).getHeight());
        assertEquals(203, decode(q70).getWidth());
    }

    @Test
    public void smallJpegGoesAsItIsLargeJpegIsReencodedOthersRefused() throws Exception {
        byte[] small = picture("jpg", 320, 240);
        assertSame(small, ImageProcessor.prepareJpegForUpload(small, 640));

        // Random noise saved at quality 1 compresses badly, giving a file over the 450 KiB
        // asserted below so the re-encoding path is taken; the fixed seed makes the size the same
        // on each run.
        BufferedImage noise = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(1);
        for (int y = 0; y < 600; y++) for (int x = 0; x < 800; x++) noise.setRGB(x, y, r.nextInt());
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(1f);
        w.setOutput(new MemoryCacheImageOutputStream(big));
        w.write(null, new IIOImage(noise, null, null), p);
        assertTrue(big.size() > 450 * 1024);
        byte[] out = ImageProcessor.prepareJpegForUpload(big.toByteArray(), 640);
        assertEquals(640, decode(out).getWidth());

        // A GIF header, an empty array and null must each throw with one of the two messages; fail
        // throws AssertionError, an Error, so the catch cannot swallow it.
        for (byte[] bad : new byte[][] { "GIF89a....".getBytes(), {}, null }) {
            try {
                ImageProcessor.prepareJpegForUpload(bad, 640);
                fail("accepted " + bad);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().equals("Unsupported Image Format") || e.getMessage().equals("Empty image data"));
            }
        }
    }

    @Test
    public void decodeScaledFitsTheBoxKeepingShapeAndNeverEnlarges() throws Exception {
        byte[] jpeg = picture("jpg", 640, 480);
        // The smaller ratio wins: 176/640 = 0.275 beats 144/480 = 0.3, so width fills the box and
        // height is 480 × 0.275 = 132.
        Image fit = ImageProcessor.decodeScaled(jpeg, 176, 144);
        assertEquals(176, fit.getWidth());
        assertEquals(132, fit.getHeight());
        // Here 100/480 ≈ 0.208 is smaller, so height fills the box and width is 640 × 0.208 =
        // 133.3, cut to 133.
        Image tall = ImageProcessor.decodeScaled(jpeg, 500, 100);
        assertEquals(133, tall.getWidth());
        assertEquals(100, tall.getHeight());
        assertEquals(640, ImageProcessor.decodeScaled(jpeg, 800, 600).getWidth());
        // Halving a 4 × 4 grid keeps the top-left value of each 2 × 2 block, 1, 3, 9 and 11, so
        // resizeRgb samples single pixels rather than averaging.
        assertArrayEquals(new int[] { 1, 3, 9, 11 }, ImageProcessor.resizeRgb(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, 4, 4, 2, 2));
    }
}
