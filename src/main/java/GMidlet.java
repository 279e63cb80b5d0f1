import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMidlet extends MIDlet {
    static GMidlet instance = null;
    static MainCanvas game = null;
    public static String version = "0.0.0";

    public GMidlet() {
        try {
			// Strings must load before any screen is built. A missing or malformed file is only
			// logged, so entries that were never filled stay null.
			StringLoader.load("/lng");
		} catch (IOException e) {
            e.printStackTrace();
		}
        version = getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "1.0.0";
        }
    }

    public final void startApp() {
        // startApp runs again after pauseApp. Only the first call creates the canvas and starts
        // its thread; later calls show it again, unless it is still the current screen (setting it
        // again would bring a late hide notice), and resume it.
        if (instance == null) {
            instance = this;
            game = new MainCanvas();
            Display.getDisplay(this).setCurrent(game);
            Thread thread = new Thread(game);
            thread.start();
            return;
        }
        if (Display.getDisplay(this).getCurrent() != game) {
            Display.getDisplay(this).setCurrent(game);
        }
        game.resume();
    }

    public final void pauseApp() {
        if (!game.paused) {
            game.pause();
        }

    }

    public final void destroyApp(boolean unconditional) {
        MainCanvas.clearRepaintFlag();
        instance = null;
        game = null;
        notifyDestroyed();
    }
}
