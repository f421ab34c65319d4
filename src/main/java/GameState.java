import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas, loads resources and settings, starts games.
 */
public class GameState extends MIDlet {
    // Sound switched on
    public boolean soundOn = true;
    // Set once the intro has been shown and the game buffers exist
    public boolean introDone = false;
    // Game phase and screen: 7 = intro and loading screen, 1 = playing
    public int phase = 7;
    public int screen = 7;

    /**
     * Static so that randomInt can be called without a MIDlet instance.
     */
    static Random random = new Random();

    // The game canvas, created on the first start
    MazeCanvas canvas = null;

    /**
     * Returns a random number from 0 to n-1.
     */
    public static int randomInt(int n) {
        // n must be positive, since Random.nextInt throws IllegalArgumentException for zero or a
        // negative bound.
        return random.nextInt(n);
    }

    /**
     * Reads the whole resource with the given name, null when there is none.
     */
    static byte[] readResource(String name) {
        try {
            InputStream is = GameState.class.getResourceAsStream(name);
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                out.write(b);
            }
            is.close();
            return out.toByteArray();
        } catch (Exception ex) {
            // A failed read gives null just as a missing resource does, so callers cannot tell the
            // two apart.
            return null;
        }
    }

    // Resources are named like sounds: "/_" + upper-case hex id + extension
    static String resourceName(int id, String extension) {
        // For example, id 26 with ".png" gives "/_1A.png".
        return "/_" + Integer.toHexString(id).toUpperCase() + extension;
    }

    public static byte[] loadBytes(int id) {
        return readResource(resourceName(id, ".bin"));
    }

    public Image loadImage(int id) {
        try {
            return Image.createImage(resourceName(id, ".png"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the integer setting with the given id from the "id=value" lines
     * of /settings.txt, -1 when there is none.
     */
    public int readInt(int id) {
        byte[] data = readResource("/settings.txt");
        if (data != null) {
            String text = new String(data);
            String key = id + "=";
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                // The key includes "=", so id 1 does not match a line "12=5". The first matching
                // line wins.
                if (line.startsWith(key)) {
                    return Integer.parseInt(line.substring(key.length()).trim());
                }
                // Skips the newline; a "\r" before it has already been removed by trim.
                start = end + 1;
            }
        }
        return -1;
    }

    /**
     * Switches to the given phase and screen and starts a new game.
     */
    public void setMode(int mode) {
        phase = mode;
        screen = mode;
        // Needs the canvas that startApp creates.
        canvas.resetGame();
        // Starts the loop only when none is running, so a new game during play keeps the single
        // loop.
        if (canvas.gameThread == null) {
            canvas.startThread();
        }
    }

    /**
     * Forgets the keys still held, so that a consumed press is not read again.
     */
    public void clearPending() {
        canvas.keyState = 0L;
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new MazeCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else if (screen != 7 && canvas.gameThread == null) {
            // Resumed after pauseApp once the game loop had been started
            canvas.startThread();
        }
    }

    public void pauseApp() {
        // Clears gameThread, which lets startApp tell that the loop has to be started again.
        canvas.stopThread();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }
}
