/*
 * Checks MainCanvas.wrapText and setLabels against the large font of the running emulator. The
 * widths are measured with that font, so the cases hold whatever the glyph sizes.
 */
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class WrapTextTest extends Emulator {
    static Font font;

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        font = MainCanvas.largeFont;
    }

    @Test
    public void aNewlineEndsALineAndATrailingOneAddsNone() {
        assertArrayEquals(new String[] {"ab", "cd"}, MainCanvas.wrapText("ab\ncd", 170, font));
        assertArrayEquals(new String[] {"ab"}, MainCanvas.wrapText("ab\n", 170, font));
    }

    @Test
    public void anOverflowBreaksAfterTheLastSpaceAndDropsIt() {
        int width = font.stringWidth("WWW W");
        // A width that fits "WWW W" cannot hold the whole line, so it breaks at the space, and the
        // space is dropped.
        assertArrayEquals(new String[] {"WWW", "WWW"}, MainCanvas.wrapText("WWW WWW", width, font));
    }

    @Test
    public void punctuationStaysOnTheLineItOverflows() {
        // The full stop stays on the line it would overflow. Without punctuation, six W's in the
        // width of four split three and three.
        int width = font.stringWidth("WWW.");
        assertArrayEquals(new String[] {"WWW.", "WW"}, MainCanvas.wrapText("WWW.WW", width, font));
        width = font.stringWidth("WWWW");
        assertArrayEquals(new String[] {"WWW", "WWW"}, MainCanvas.wrapText("WWWWWW", width, font));
    }

    @Test
    public void aSoftLabelTakesItsSpaceFromTheDigitStrip() {
        // The left panel's width comes from GO BACK here: 4 + 5 + 5 + 4 + 4 + 4 + 4 = 30.
        MainCanvas.setLabels("YES", "GO BACK");
        // G 4, O 5, space 5, B 4, A 4, C 4, K 4 in the small strips, with no gap in style 2
        assertEquals(30, MainCanvas.leftPanel.getWidth());
    }
}
