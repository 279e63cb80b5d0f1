/*
 * Checks how StringLoader.load refuses bad files and how it fills its string table.
 */
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.*;

public class StringLoaderTest {
    @Test
    public void aMissingOrMiscountedFileIsRefused() {
        try {
            // A missing resource fails with its path and "File not found". A file with the wrong
            // number of entries fails with the count it found, here 1.
            StringLoader.load("/no-such-file");
            fail();
        } catch (IOException e) {
            assertEquals("/no-such-file: File not found", e.getMessage());
        }
        try {
            StringLoader.load("/short-lng");
            fail();
        } catch (IOException e) {
            assertEquals("Wrong string count: 1", e.getMessage());
        }
    }

    @Test
    public void entriesAreCutAtTheirLengths() throws IOException {
        StringLoader.load("/lng");
        // Entries may be empty, and entry 50 keeps a %d placeholder.
        assertEquals("", StringLoader.strings[33]);
        assertEquals("NEW GAME", StringLoader.strings[34]);
        assertEquals("", StringLoader.strings[35]);
        assertTrue(StringLoader.strings[50].contains("%d"));
    }
}
