/*
 * Checks image signatures, decodes images to fit a bounding box for display, and prepares image
 * bytes for upload as JPEG. Both decode paths read the full ARGB pixel array, shrink it with
 * resizeRgb and drop references to earlier buffers as they go. Each turns an OutOfMemoryError into
 * an ordinary Exception.
 */
package com.lorvebex.media;

import javax.microedition.lcdui.Image;

public class ImageProcessor {
    public static boolean isJpeg(byte[] data) {
        if (data == null || data.length < 3) {
            return false;
        }
        return (data[0] & 0xFF) == 0xFF
                && (data[1] & 0xFF) == 0xD8
                && (data[2] & 0xFF) == 0xFF;
    }

    /**
     * Only the leading signature bytes are compared, so a corrupt body still passes here.
     */
    public static boolean isSupportedImage(byte[] data) {
        if (isJpeg(data)) {
            return true;
        }
        if (data == null || data.length < 4) {
            return false;
        }
        if ((data[0] & 0xFF) == 0x89
                && data[1] == 0x50
                && data[2] == 0x4E
                && data[3] == 0x47) {
            return true;
        }
        return false;
    }

    public static Image decodeScaled(byte[] data, int maxW, int maxH) throws Exception {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            Image source = Image.createImage(data, 0, data.length);
            int sw = source.getWidth();
            int sh = source.getHeight();
            // Images already inside the box are returned as decoded and are never enlarged.
            if (sw <= maxW && sh <= maxH) {
                return source;
            }
            int dw = sw;
            int dh = sh;
            // Cross-multiplying picks the tighter side without division. For example, 640 by 480
            // into 176 by 144 gives 92160 against 84480, so width binds and the result is 176 by
            // 132.
            if (sw * maxH > sh * maxW) {
                dw = maxW;
                dh = (sh * maxW) / sw;
            } else {
                dh = maxH;
                dw = (sw * maxH) / sh;
            }
            if (dw < 1) {
                dw = 1;
            }
            if (dh < 1) {
                dh = 1;
            }
            int[] src = new int[sw * sh];
            source.getRGB(src, 0, sw, 0, 0, sw, sh);
            source = null; // release original Image before allocating scaled pixel buffer
            int[] dst = resizeRgb(src, sw, sh, dw, dh);
            src = null;
            return Image.createRGBImage(dst, dw, dh, false);
        } catch (OutOfMemoryError oom) {
            System.gc();
            throw new Exception("Out of Memory while loading image");
        }
    }

    public static byte[] prepareJpegForUpload(byte[] data, int maxDimension) throws Exception {
        if (data == null || data.length == 0) {
            throw new Exception("Empty image data");
        }
        if (!isSupportedImage(data)) {
            throw new Exception("Unsupported Image Format");
        }
        // JPEG input up to 450 KB is sent unchanged; larger JPEGs and all other formats are
        // decoded and re-encoded.
        if (isJpeg(data) && data.length <= 450 * 1024) {
            return data;
        }

        try {
            Image source = Image.createImage(data, 0, data.length);
            int sw = source.getWidth();
            int sh = source.getHeight();
            int[] src = new int[sw * sh];
            source.getRGB(src, 0, sw, 0, 0, sw, sh);
            source = null;

            int outW = sw;
            int outH = sh;
            int[] work = src;

            // The longer side is scaled to maxDimension and the aspect ratio is kept, so 1600 by
            // 1200 with 640 becomes 640 by 480. Neither side drops below 8.
            if (sw > maxDimension || sh > maxDimension) {
                if (sw >= sh) {
                    outW = maxDimension;
                    outH = (sh * maxDimension) / sw;
                } else {
                    outH = maxDimension;
                    outW = (sw * maxDimension) / sh;
                }
                if (outW < 8) {
                    outW = 8;
                }
                if (outH < 8) {
                    outH = 8;
                }
                work = resizeRgb(src, sw, sh, outW, outH);
                src = null;
            }

            // Encoding runs with 70 first and again with 45 only if the result exceeds 450 KB;
            // anything still over 2 MB is rejected.
            byte[] encoded = JpegEncoder.encode(work, outW, outH, 70);
            if (encoded.length > 450 * 1024) {
                encoded = JpegEncoder.encode(work, outW, outH, 45);
            }
            if (encoded.length > 2048 * 1024) {
                throw new Exception("Image Too Large (max 2 MB)");
            }
            return encoded;
        } catch (OutOfMemoryError oom) {
            System.gc();
            // When memory runs out during re-encoding, a JPEG up to 2 MB is sent as it came rather
            // than failing.
            if (isJpeg(data) && data.length <= 2048 * 1024) {
                return data;
            }
            throw new Exception("Out of Memory");
        }
    }

    /**
     * Nearest-neighbour sampling with integer maths: each target pixel copies the source pixel at
     * the proportionally scaled coordinate, so shrinking width 4 to 2 takes columns 0 and 2. The
     * source must hold exactly srcW times srcH entries.
     */
    public static int[] resizeRgb(int[] source, int srcW, int srcH, int dstW, int dstH) {
        int[] dst = new int[dstW * dstH];
        for (int y = 0; y < dstH; y++) {
            int sy = (y * srcH / dstH) * srcW;
            int row = y * dstW;
            for (int x = 0; x < dstW; x++) {
                int sx = x * srcW / dstW;
                dst[row + x] = source[sy + sx];
            }
        }
        return dst;
    }
}
