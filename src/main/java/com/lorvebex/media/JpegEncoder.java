/*
 * Writes a baseline JFIF file from ARGB pixels using integer arithmetic only, since CLDC 1.0 has
 * no floating point. Pixels become YCbCr with no chroma subsampling, each 8x8 block goes through a
 * fixed-point DCT, is quantised with the standard tables scaled by quality (1 to 100, higher keeps
 * more detail and gives more bytes), and is coded with the standard Huffman tables. Blocks past
 * the right or bottom edge repeat the last column or row. Alpha is ignored.
 */
package com.lorvebex.media;

import java.io.ByteArrayOutputStream;

public class JpegEncoder {

    /** Natural (row-major) index of each zigzag position. */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    /** Standard luminance and chrominance quantisation tables, row-major, for quality 50. */
    private static final int[] LUMA_Q = {
        16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99
    };
    private static final int[] CHROMA_Q = {
        17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99
    };

    /** Standard Huffman tables: code counts for lengths 1 to 16, then the symbols in order. */
    private static final int[] DC_LUMA_BITS = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
    private static final int[] DC_CHROMA_BITS = { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
    private static final int[] DC_VALS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    private static final int[] AC_LUMA_BITS = { 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d };
    private static final int[] AC_LUMA_VALS = {
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
        0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
        0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
        0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
        0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
        0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };
    private static final int[] AC_CHROMA_BITS = { 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77 };
    private static final int[] AC_CHROMA_VALS = {
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
        0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
        0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
        0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
        0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
        0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
        0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
        0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };

    /**
     * DCT[u * 8 + x] is C(u) / 2 * cos((2x + 1) u pi / 16) scaled by 8192, so a row pass and a
     * column pass together give the 1/4 C(u) C(v) factor of the forward DCT.
     */
    private static final int[] DCT = new int[64];
    static {
        // cos(j pi / 16) / 2 scaled by 8192, for j = 0 to 8.
        int[] half = { 4096, 4017, 3784, 3406, 2896, 2276, 1567, 799, 0 };
        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                int a = ((2 * x + 1) * u) % 32;
                int c;
                if (a <= 8) c = half[a];
                else if (a <= 16) c = -half[16 - a];
                else if (a <= 24) c = -half[a - 16];
                else c = half[32 - a];
                // C(0) = 1 / sqrt(2), so the u = 0 row is 8192 / (2 sqrt(2)).
                DCT[u * 8 + x] = u == 0 ? 2896 : c;
            }
        }
    }

    private final ByteArrayOutputStream out;
    private int bitBuf = 0;
    private int bitCount = 0;

    private JpegEncoder(int capacity) {
        out = new ByteArrayOutputStream(capacity);
    }

    public static byte[] encode(int[] argb, int width, int height, int quality) {
        if (quality < 1) quality = 1;
        if (quality > 100) quality = 100;
        int[] qLuma = scaleTable(LUMA_Q, quality);
        int[] qChroma = scaleTable(CHROMA_Q, quality);

        int[][] dcLuma = buildCodes(DC_LUMA_BITS, DC_VALS);
        int[][] acLuma = buildCodes(AC_LUMA_BITS, AC_LUMA_VALS);
        int[][] dcChroma = buildCodes(DC_CHROMA_BITS, DC_VALS);
        int[][] acChroma = buildCodes(AC_CHROMA_BITS, AC_CHROMA_VALS);

        JpegEncoder enc = new JpegEncoder(width * height / 4 + 1024);
        enc.writeHeaders(width, height, qLuma, qChroma);

        int[] y = new int[64];
        int[] cb = new int[64];
        int[] cr = new int[64];
        int[] work = new int[64];
        int prevY = 0, prevCb = 0, prevCr = 0;
        for (int by = 0; by < height; by += 8) {
            for (int bx = 0; bx < width; bx += 8) {
                for (int j = 0; j < 8; j++) {
                    int py = by + j < height ? by + j : height - 1;
                    for (int i = 0; i < 8; i++) {
                        int px = bx + i < width ? bx + i : width - 1;
                        int p = argb[py * width + px];
                        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                        int k = j * 8 + i;
                        y[k] = ((19595 * r + 38470 * g + 7471 * b + 32768) >> 16) - 128;
                        cb[k] = (-11059 * r - 21709 * g + 32768 * b + 32768) >> 16;
                        cr[k] = (32768 * r - 27439 * g - 5329 * b + 32768) >> 16;
                    }
                }
                prevY = enc.writeBlock(y, work, qLuma, prevY, dcLuma, acLuma);
                prevCb = enc.writeBlock(cb, work, qChroma, prevCb, dcChroma, acChroma);
                prevCr = enc.writeBlock(cr, work, qChroma, prevCr, dcChroma, acChroma);
            }
        }
        // The last byte is padded with one bits, as the format asks.
        if (enc.bitCount > 0) enc.writeBits((1 << (8 - enc.bitCount)) - 1, 8 - enc.bitCount);
        enc.out.write(0xFF);
        enc.out.write(0xD9);
        return enc.out.toByteArray();
    }

    /** Scales a base table as the usual quality formula does, keeping each entry in 1 to 255. */
    private static int[] scaleTable(int[] base, int quality) {
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        int[] t = new int[64];
        for (int i = 0; i < 64; i++) {
            int v = (base[i] * scale + 50) / 100;
            t[i] = v < 1 ? 1 : (v > 255 ? 255 : v);
        }
        return t;
    }

    /** Returns { codes, sizes }, each indexed by symbol. */
    private static int[][] buildCodes(int[] bits, int[] vals) {
        int[] codes = new int[256];
        int[] sizes = new int[256];
        int code = 0, k = 0;
        for (int len = 1; len <= 16; len++) {
            for (int i = 0; i < bits[len - 1]; i++) {
                codes[vals[k]] = code;
                sizes[vals[k]] = len;
                k++;
                code++;
            }
            code <<= 1;
        }
        return new int[][] { codes, sizes };
    }

    private void writeHeaders(int width, int height, int[] qLuma, int[] qChroma) {
        writeMarker(0xD8);
        writeMarker(0xE0);
        writeShort(16);
        writeBytes(new int[] { 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0 });

        writeMarker(0xDB);
        writeShort(2 + 2 * 65);
        out.write(0);
        for (int k = 0; k < 64; k++) out.write(qLuma[ZIGZAG[k]]);
        out.write(1);
        for (int k = 0; k < 64; k++) out.write(qChroma[ZIGZAG[k]]);

        // Three components, none subsampled; Y uses table 0 and both chroma components table 1.
        writeMarker(0xC0);
        writeShort(17);
        out.write(8);
        writeShort(height);
        writeShort(width);
        writeBytes(new int[] { 3, 1, 0x11, 0, 2, 0x11, 1, 3, 0x11, 1 });

        writeMarker(0xC4);
        writeShort(2 + 4 * 17 + DC_VALS.length * 2 + AC_LUMA_VALS.length + AC_CHROMA_VALS.length);
        writeHuffmanTable(0x00, DC_LUMA_BITS, DC_VALS);
        writeHuffmanTable(0x10, AC_LUMA_BITS, AC_LUMA_VALS);
        writeHuffmanTable(0x01, DC_CHROMA_BITS, DC_VALS);
        writeHuffmanTable(0x11, AC_CHROMA_BITS, AC_CHROMA_VALS);

        writeMarker(0xDA);
        writeShort(12);
        writeBytes(new int[] { 3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0 });
    }

    private void writeHuffmanTable(int classAndId, int[] bits, int[] vals) {
        out.write(classAndId);
        writeBytes(bits);
        writeBytes(vals);
    }

    private void writeMarker(int m) {
        out.write(0xFF);
        out.write(m);
    }

    private void writeShort(int v) {
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private void writeBytes(int[] b) {
        for (int i = 0; i < b.length; i++) out.write(b[i]);
    }

    /**
     * Transforms, quantises and codes one block of level-shifted samples; returns its DC value,
     * which the next block of the same component codes against.
     */
    private int writeBlock(int[] block, int[] work, int[] q, int prevDc, int[][] dc, int[][] ac) {
        // Rows: work keeps 3 fractional bits.
        for (int yy = 0; yy < 8; yy++) {
            for (int u = 0; u < 8; u++) {
                int s = 0;
                for (int x = 0; x < 8; x++) s += block[yy * 8 + x] * DCT[u * 8 + x];
                work[yy * 8 + u] = (s + 512) >> 10;
            }
        }
        int[] coef = new int[64];
        for (int u = 0; u < 8; u++) {
            for (int v = 0; v < 8; v++) {
                int s = 0;
                for (int yy = 0; yy < 8; yy++) s += work[yy * 8 + u] * DCT[v * 8 + yy];
                int f = (s + 32768) >> 16;
                int qv = q[v * 8 + u];
                coef[v * 8 + u] = f >= 0 ? (f + qv / 2) / qv : -((-f + qv / 2) / qv);
            }
        }

        int dcVal = coef[0];
        int diff = dcVal - prevDc;
        int cat = bitLength(diff);
        writeBits(dc[0][cat], dc[1][cat]);
        if (cat > 0) writeBits(diff > 0 ? diff : diff + (1 << cat) - 1, cat);

        int run = 0;
        for (int k = 1; k < 64; k++) {
            int v = coef[ZIGZAG[k]];
            if (v == 0) { run++; continue; }
            while (run > 15) {
                writeBits(ac[0][0xF0], ac[1][0xF0]);
                run -= 16;
            }
            int size = bitLength(v);
            int sym = (run << 4) | size;
            writeBits(ac[0][sym], ac[1][sym]);
            writeBits(v > 0 ? v : v + (1 << size) - 1, size);
            run = 0;
        }
        if (run > 0) writeBits(ac[0][0x00], ac[1][0x00]);
        return dcVal;
    }

    private static int bitLength(int v) {
        if (v < 0) v = -v;
        int n = 0;
        while (v != 0) { n++; v >>= 1; }
        return n;
    }

    /** Appends the low size bits of code; a 0xFF byte in the data is followed by a 0 byte. */
    private void writeBits(int code, int size) {
        bitBuf = (bitBuf << size) | (code & ((1 << size) - 1));
        bitCount += size;
        while (bitCount >= 8) {
            int b = (bitBuf >> (bitCount - 8)) & 0xFF;
            out.write(b);
            if (b == 0xFF) out.write(0);
            bitCount -= 8;
        }
        bitBuf &= (1 << bitCount) - 1;
    }
}
