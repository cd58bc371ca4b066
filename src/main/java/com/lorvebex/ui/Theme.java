/*
 * Holds the colour palette that UiCanvas passes to every screen's paint, filled in place by apply
 * from a theme index, plus a static mapping from a story's background key to a fill colour.
 */
package com.lorvebex.ui;

public class Theme {
    public int bg;
    public int surface;
    public int surfaceAlt;
    public int accent;
    public int accentDark;
    public int textPrimary;
    public int textSecondary;
    public int border;
    public int online;
    public int danger;

    /**
     * Index 1 and 2 choose alternate palettes and any other value, including out-of-range ones,
     * gets the default; online and danger are the same in every palette.
     */
    public void apply(int index) {
        if (index == 1) {
            bg = 0x000000;
            surface = 0x111827;
            surfaceAlt = 0x1F2937;
            accent = 0x8B5CF6;
            accentDark = 0x6D28D9;
            textPrimary = 0xFFFFFF;
            textSecondary = 0x9CA3AF;
            border = 0x374151;
        } else if (index == 2) {
            bg = 0x0F172A;
            surface = 0x1E293B;
            surfaceAlt = 0x334155;
            accent = 0x7C3AED;
            accentDark = 0x5B21B6;
            textPrimary = 0xF8FAFC;
            textSecondary = 0x94A3B8;
            border = 0x475569;
        } else {
            bg = 0x0B1020;
            surface = 0x141B33;
            surfaceAlt = 0x1E294B;
            accent = 0x7C3AED;
            accentDark = 0x5B21B6;
            textPrimary = 0xFFFFFF;
            textSecondary = 0x9CA3AF;
            border = 0x2D3A5E;
        }
        online = 0x22C55E;
        danger = 0xEF4444;
    }

    public static int storyGradientColor(String key) {
        if ("g2".equals(key)) return 0x2563EB;
        if ("g3".equals(key)) return 0xDB2777;
        if ("g4".equals(key)) return 0x059669;
        if ("g5".equals(key)) return 0xD97706;
        // Unknown or null keys, including any key not listed, fall back to the same colour the
        // default and index-2 palettes use as accent.
        return 0x7C3AED;
    }
}
