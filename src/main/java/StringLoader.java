/*
 * Loads the game's 235 text entries from one resource into strings. load reads two UTF strings:
 * all the entries joined together, and a string whose chars give each entry's length. It then
 * slices the first string into entries in order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringLoader {
    public static String[] strings = new String[235];
    private static final StringLoader loader = new StringLoader();

    public static void load(String path) throws IOException {
        InputStream stream;
        if ((stream = loader.getClass().getResourceAsStream(path)) == null) {
            throw new IOException(path + ": File not found");
        }
        
        DataInputStream dis = new DataInputStream(stream);
        String str = null;
        String token;
        try {
            str = dis.readUTF();

            // each char of the second string holds the length of one entry
            token = dis.readUTF();
        } finally {
            dis.close();
        }

        int len = token.length();
        // A length string that is not 235 chars long throws before strings is changed.
        if (len != 235) {
            throw new IOException("Wrong string count: " + len);
        } else {
            int pos = 0;

            for (int i = 0; i < 235; ++i) {
                len = token.charAt(i) & '\uffff';
                // For example, lengths 3 and 5 give entries taken from 0..3 and 3..8.
                strings[i] = str.substring(pos, pos + len);
                pos += len;
            }

        }
    }
}
