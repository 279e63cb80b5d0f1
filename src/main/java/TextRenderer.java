/*
 * Measures and draws upper-case text from bitmap strips. setText maps each char to a cell in a
 * letter strip or, with the high bit set, in a digit strip, and sums the cell widths into width.
 * draw walks those cells, clipping to one cell and drawing the whole strip shifted so that cell
 * lands at the pen. The width tables are cumulative x offsets: cell i spans table[i] to
 * table[i+1]. The strip images are static and loaded on first use, and drawChunk draws a single
 * cell of the style 0 letter strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    /**
     * Gap in px added between glyphs, indexed by style.
     */
    public static final int[] spacing = new int[]{1, 0, 0};
    private static Image fontImage;
    private static Image fontImageAlt;
    private static Image symbolImage;
    private static Image symbolImageAlt;
    /**
     * Cumulative offsets of the 31 style 0 letter cells, A..Z followed by < > - + and space.
     */
    private static final int[] glyphWidths = new int[]{ 0, 12, 23, 34, 46, 57, 68, 80, 92, 103, 114, 126, 137, 150, 162, 174, 185, 197,
    		208, 219, 230, 242, 254, 267, 279, 290, 301, 309, 317, 328, 338, 348
    };
    /**
     * Letter strip for the other style: 28 entries give 27 cells, covering only A..Z and '<'.
     */
    private static final int[] glyphWidthsAlt = new int[]{ 0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 54, 58, 63, 67, 72, 76, 80, 84,
      88, 92, 98, 102, 106, 108, 113
    };
    /**
     * Digit strips: 11 cells each, for 1..9, 0 and a space.
     */
    private static final int[] symbolWidths = new int[]{ 0, 4, 8, 12, 16, 20, 25, 29, 34, 39, 43, 48 };
    private static final int[] symbolWidthsAlt = new int[]{ 0, 4, 10, 16, 22, 28, 34, 40, 46, 52, 57, 62 };
    private String value;
    private int[] index;
    private int width;
    public int style;

    public TextRenderer() {
    }

    public TextRenderer(String str, int style) {
        setText(str, style);
    }

    public final int getWidth() {
        return width;
    }

    public final String toString() {
        return value;
    }

    public final void setText(String str, int style) {
        reset();
        if (str == null) {
            return;
        }

        this.style = style;
        // Only upper-case glyphs exist, so the text is upper-cased first.
        value = str.toUpperCase();
        int sym;
        if (symbolImage == null) {
            symbolImage = MainCanvas.loadBankImage(1083, 239, 3);
            fontImageAlt = MainCanvas.loadBankImage(595, 272, 3);
            symbolImageAlt = MainCanvas.loadBankImage(867, 216, 3);
        }
        if (fontImage == null) {
            fontImage = MainCanvas.loadBankImage(0, 595, 3);
        }

        index = new int[value.length()];
        // Starting at minus one gap leaves n-1 gaps for n glyphs: style 0 "AB" gives -1 + 1 + 12 +
        // 1 + 11 = 24.
        width = -spacing[style];
        int[] glyphWidth = null;
        int[] tokenWidth = null;
        // Style 0 pairs the wide letters with symbolWidthsAlt; any other style uses the narrow
        // letters with symbolWidths.
        if (style == 0) {
            glyphWidth = glyphWidths;
            tokenWidth = symbolWidthsAlt;
        } else {
            glyphWidth = glyphWidthsAlt;
            tokenWidth = symbolWidths;
        }
        final int charSpacing = spacing[style];
        // Only the glyphs that the style's table measures are looked up in the main strip.
        final String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ<>-+ ".substring(0, glyphWidth.length - 1);
        
        for (sym = 0; sym < index.length; ++sym) {
            width += charSpacing;
            char ch = value.charAt(sym);
                                          
            index[sym] = letters.indexOf(ch);
            if (index[sym] < 0) {
                // Characters missing from the letters are looked up in the digit strip, and
                // anything else falls back to its last cell, the space. In the narrow style, '>',
                // '-', '+' and space end up here.
                index[sym] = "1234567890 ".indexOf(ch);
                if (index[sym] < 0) {
                    index[sym] = "1234567890 ".length() - 1;
                }

                width += tokenWidth[index[sym] + 1] - tokenWidth[index[sym]];
                // the high bit marks a glyph from the digit strip
                index[sym] |= Integer.MIN_VALUE;
            } else {
                width += glyphWidth[index[sym] + 1] - glyphWidth[index[sym]];
            }
        }

    }

    private void reset() {
        value = null;
        index = null;
    }

    public static void drawChunk(Graphics g, int tokenIndex, int x, int y, int anchor) {
        int drawX = x;
        int drawY = y;
        byte tokenHeight = 7;
        // The horizontal anchor offset uses a fixed 7 for chunks 0..2 and 10 above, not the
        // measured cell width.
        if (tokenIndex > 2) {
            tokenHeight = 10;
        }

        if ((anchor & 32) != 0) {
            drawY -= 8;
        }

        if ((anchor & 1) != 0) {
            drawX -= tokenHeight >> 1;
        } else if ((anchor & 8) != 0) {
            drawX -= tokenHeight;
        }

        int[] width = glyphWidths;
        Image image = fontImage;
        int imageX = 0;
        int imageY = 0;
        // Chunk n is letter cell n + 25, so chunk 0 is the 'Z' cell and chunk 1 the '<' cell.
        int startX = width[tokenIndex + 25];
        int tokenWidth = width[tokenIndex + 25 + 1] - startX;
        g.setClip(drawX, drawY, tokenWidth, 8);
        g.clipRect(0, 0, 176, 204);
        if (image != null) {
            g.drawImage(image, drawX - startX, drawY, 20);
        }

        g.setClip(0, 0, 176, 204);
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
    	
        if (fontImage == null) {
            fontImage = MainCanvas.loadBankImage(0, 595, 3);
        }

        int drawX = x;
        int drawY = y;
        int height = 0;
        // Only styles 0 and 2 get a height, tables and images here.
        switch (style) {
            case 0:
                height = 8;
                break;
            case 2:
                height = 6;
        }

        int spacing = TextRenderer.spacing[style];
        // Anchor bits follow Graphics: 32 (BOTTOM) lifts by the height, 1 (HCENTER) shifts left by
        // half the width and 8 (RIGHT) by the full width.
        if ((anchor & 32) != 0) {
            drawY -= height;
        }

        if ((anchor & 1) != 0) {
            drawX -= width >> 1;
        } else if ((anchor & 8) != 0) {
            drawX -= width;
        }

        int[] glyphWidth = null;
        int[] tokenWidth = null;
        switch (style) {
            case 0:
                glyphWidth = glyphWidths;
                tokenWidth = symbolWidthsAlt;
                break;
            case 2:
                glyphWidth = glyphWidthsAlt;
                tokenWidth = symbolWidths;
        }

        Image image = null;
        int imageX = 0;
        int imageY = 0;

        for (int i = 0; i < index.length; ++i) {
            int startX;
            int tokenW;
            if ((index[i] & Integer.MIN_VALUE) != 0) {
                switch (style) {
                    case 0:
                        image = symbolImage;
                        break;
                    case 2:
                        image = symbolImageAlt;
                }

                // Masking off the high bit recovers the digit cell index.
                startX = tokenWidth[index[i] & Integer.MAX_VALUE];
                tokenW = tokenWidth[(index[i] & Integer.MAX_VALUE) + 1] - startX;
            } else {
                switch (style) {
                    case 0:
                        image = fontImage;
                        break;
                    case 2:
                        image = fontImageAlt;
                }

                startX = glyphWidth[index[i]];
                tokenW = glyphWidth[index[i] + 1] - startX;
            }

            // Clips to the cell within the 176 x 204 screen, then draws the strip shifted left by
            // the cell's start.
            g.setClip(drawX, drawY, tokenW, height);
            g.clipRect(0, 0, 176, 204);
            if (image != null) {
                g.drawImage(image, drawX - startX, drawY, 20);
            }

            // Advances by the cell width plus the style's gap, which matches the sum built in
            // setText.
            drawX += tokenW + spacing;
        }

        g.setClip(0, 0, 176, 204);
    }
}
