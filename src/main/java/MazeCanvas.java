import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All display methods + main game loop.
 */
public class MazeCanvas extends Canvas implements Runnable {
    // Sound-related fields
    Vector pendingSounds;
    Vector soundGroups = new Vector();
    Vector players = new Vector();
    Vector soundIds = new Vector();
    Vector soundKinds = new Vector();
    Hashtable soundCache = new Hashtable();

    // Current game state
    public GameState gameState;

    // Set after every paint
    public boolean needsRepaint = true;

    int tickBase;

    // Game loop thread handle
    public Thread gameThread = null;

    // Target frame duration = 1000/rate  (set in setFrameDelay)
    int frameDelayMs = 0;

    // When set, the arrow keys report their own bits instead of the digit keys' bits
    public boolean altKeyMode = false;

    // Sine table loaded from resource 5
    public byte sineTable[];

    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;
    public static final int FLAG_256 = 256;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_2048 = 2048;
    public static final int FLAG_4096 = 4096;
    public static final int FLAG_8192 = 8192;
    public static final int FLAG_16384 = 16384;
    public static final int FLAG_32768 = 32768;
    public static final int FLAG_65536 = 65536;
    public static final int FLAG_131072 = 131072;
    public static final int FLAG_262144 = 262144;
    public static final int FLAG_524288 = 524288;
    public static final int FLAG_1048576 = 1048576;
    public static final int FLAG_2097152 = 2097152;
    public static final int FLAG_4194304 = 4194304;
    public static final int FLAG_8388608 = 8388608;
    public static final int FLAG_16777216 = 16777216;
    public static final int FLAG_33554432 = 33554432;
    public static final int FLAG_67108864 = 67108864;

    public static final int FLAG_22 = 2;

    // Soft key codes read at startup:
    // softKeyCodes[0] = first soft key code, [1] = second soft key code
    public int[] softKeyCodes = new int[2];

    // Bitmask encoding which keys are currently held
    public long keyState;

    // Intro thread handle
    Thread introThread = null;

    // Progress 1-100
    public int loadProgress = 1;
    // Intro image, later the source image of the loading bar
    Image introImage = null;
    // True only the very first time the game starts (controls intro image)
    public boolean firstLaunch = true;
    // Color used to fill the progress bar
    public int progressColor = 0;
    // Position and size of the progress bar on screen (pixels)
    int progressX = 1;
    /**
     * Field initializers run during construction, so the bar position uses the canvas size at that
     * moment.
     */
    int progressY = getHeight() - 6;
    int progressWidth = getWidth() - 2;
    int progressHeight = 5;

    // Outline color of the progress bar
    int progressBorderColor = 0;

    boolean paused = false;
    // True once the intro image has been shown
    boolean introPlayed = false;

    // Offscreen image used to compose the progress bar before painting
    Image introBuffer;
    static final int SPRITE_PAD = 4;
    // Fixed-point scale of the enemy line coordinates
    static final int FIXED_SCALE = 32;
    // Starting lives at game beginning
    static final int LIVES_START = 5;
    // Wall flags stored per grid cell
    static final byte DIR_HORIZONTAL = 1;
    static final byte DIR_VERTICAL = 2;
    // Current level number (1-based)
    int level = 1;

    // Player cursor position in pixels
    int ballX, ballY;
    // Player lives remaining
    int lives = LIVES_START;
    // Cursor step per frame in X and Y
    int stepX, stepY;
    // Per-level background image
    Image levelImage = null;
    // Off-screen board buffer
    Image backBuffer = null;

    // Graphics of the off-screen board buffer
    Graphics bufferGraphics;

    // Direction the player will turn at the next grid intersection
    int turnX = 0, turnY = 0;
    int retries = 0;
    // Current movement direction
    int dirX = 0;
    int dirY = 0;
    // Movement direction at the last grid intersection
    int prevDirX = 0, prevDirY = 0;

    // Grid cell where current drawing started
    int startCellX, startCellY;

    // Segments of the line the player is drawing
    Vector currentPath = new Vector();
    // Segments of completed lines
    Vector finishedPaths = new Vector();
    // Last positions of the bouncing enemy line
    Vector trail = new Vector();
    // Ring diameters of the death animation
    Vector deathRings = new Vector();

    // First endpoint of the enemy line (fixed point)
    int segStartX, segStartY;
    // Second endpoint of the enemy line (fixed point)
    int segEndX, segEndY;

    // Velocity of the first endpoint
    int startVelX, startVelY;
    // Velocity of the second endpoint
    int endVelX, endVelY;

    // Cell pixel size width and height
    int cellWidth, cellHeight;
    //Monotonic frame counter (incremented every game frame)
    int frameCount = 0;
    //frameCount value when the ball died
    int deathFrame = 0;
    // Pixel offset of the playable field on the screen
    int originX, originY;
    // Playable field size in pixels
    int fieldWidth, fieldHeight;
    // Number of grid points per row and per column
    int gridCols, gridRows;
    // Count = (gridCols-1) * (gridRows-1)   (interior fillable cell count)
    int gridSize;
    // Two-bit flags per grid cell  index = row*gridCols + col
    byte[] wallFlags;
    // Flood-fill scratch buffer (same size as wallFlags)
    byte[] fillMask;
    // Per-cell occupation flag: 1 = claimed  0 = empty
    // Index = row*gridCols + col
    byte[] filledCells;

    //Set when the player is actively drawing a segment
    boolean drawing = false;
    //True for the death animation
    boolean dying = false;
    // Game-over state
    boolean gameOver = false;
    // Set when the fire key is pressed after game over
    boolean restartRequested = false;

    // Per-level background revealed cell by cell
    TiledLayer tiledLayer;
    // Per-cell tile index array for the TiledLayer
    byte[] cellBuffer;
    // Last grid cell of the first endpoint (-2 = not set yet)
    int prevCellX = -2, prevCellY = -2;
    // Last grid cell of the second endpoint (-2 = not set yet)
    int prevCell2X = -2, prevCell2Y = -2;

    //HUD
    Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * The drawn segment that follows the cursor. null means the next intersection reached while
     * drawing starts a new segment.
     */
    Bounds activeSegment = null;

    /**
     * Cursor diameter in pixels; it also sizes the life dots and the spacing of the death rings.
     */
    int ballSize;
    //percent field to cover (required value)
    int targetPercent;
    //Current fill percentage
    int percentFilled = 0;
    // Number of claimed cells
    int filledTotal = 0;
    //Level complete (covering % is reached)
    boolean levelCompleted = false;
    //Indicates that the background/level graphic needs to be redrawn in full
    boolean redrawBoard = true;
    //Height of the HUD strip below the game field
    int hudHeight;

    public void setState(GameState g) {
        gameState = g;
    }

    public void paint(Graphics g) {
        render(g);
        needsRepaint = true;
    }

    /**
     * Alias of startSound(id,false).  Use for non-looping sounds.
     */
    public void playSound(int resId) {
        startSound(resId, false);
    }

    public void startSound(int id, boolean loop) {
        // Do nothing while sound is switched off
        if (!gameState.soundOn) {
            return;
        }
        // Only one sound plays at a time: every cached player is stopped first. With sound off the
        // method returns before this, so running sounds keep playing.
        stopSounds(); // stop all current sounds
        InputStream is = null;
        String type = null;
        int soundType = 0;
        // Sounds are cached by id: the index of the id in soundIds selects its kind and its
        // Player.
        if (soundIds.indexOf(new Integer(id)) > -1) {
            // Sound already loaded
            soundType = ((Integer) soundKinds.elementAt(soundIds.indexOf(new Integer(id)))).intValue();

            try {
                Player thisPlayer = (Player) players.elementAt(soundIds.indexOf(new Integer(id)));
                if (thisPlayer != null) {
                    // A cached player keeps the loop count it got on first use; the loop argument
                    // is not applied again.
                    thisPlayer.start();
                }
            } catch (Exception ex) {
            }
        } else {
            // First use of this sound: try MIDI, then iMelody, else WAV
            is = getClass().getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + ".mid");
            // Resource names are the upper-case hex id. For example, id 26 tries /_1A.mid, then
            // /_1A.txt.
            if (is != null) {
                type = "audio/midi";
                soundType = 3;
            }
            if (is == null) {
                is = getClass().getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + ".txt");
                if (is != null) {
                    type = "audio/imelody";
                    soundType = 5;
                } else {
                    // When neither stream exists, WAV is assumed without checking for the file.
                    // Creation failures below are only printed.
                    soundType = 4;
                }
            }

            soundIds.addElement(new Integer(id));
            soundKinds.addElement(new Integer(soundType));
            if (soundType == 3) { // MIDI
                try {
                    Player thisPlayer = Manager.createPlayer(is, type);
                    players.addElement(thisPlayer);
                    // -1 loops until stopped; 1 plays once.
                    thisPlayer.setLoopCount(loop ? -1 : 1);
                    thisPlayer.realize();
                    thisPlayer.prefetch();
                    thisPlayer.start();
                } catch (Exception ex) {
                    System.out.println("PS: " + ex);
                }
            } else if (soundType == 4) { // WAV

                try {
                    Player thisPlayer = Manager.createPlayer("resource://audio/_" + Integer.toHexString(id).toUpperCase() + ".wav?encoding=pcm&rate=8000&bits=16&channels=1");
                    players.addElement(thisPlayer);
                    thisPlayer.setLoopCount(loop ? -1 : 1);
                    thisPlayer.realize();
                    thisPlayer.prefetch();
                    thisPlayer.start();
                } catch (Exception ex) {
                    System.out.println(ex);
                }
            } else if (soundType == 5) { // iMelody
                try {
                    Player thisPlayer = Manager.createPlayer(is, type);
                    players.addElement(thisPlayer);
                    thisPlayer.setLoopCount(loop ? -1 : 1);
                    thisPlayer.realize();
                    thisPlayer.prefetch();
                    thisPlayer.start();
                } catch (Exception ex) {
                    System.out.println(ex);
                }
            }
        }

    }

    /**
     * Players are stopped but kept, so a later startSound for the same id restarts the cached one.
     */
    public void stopSounds() {
        try {
            for (int i = 0; i < players.size(); i++) {
                Player thisPlayer = (Player) players.elementAt(i);
                thisPlayer.stop();
            }
        } catch (Exception ex) {
            System.out.println("ERROR! stopSounds(): " + ex);
        }
    }

    /**
     * Returns the size of the sound group at the given index.
     */
    public int getSoundGroupSize(int index) {
        return ((Vector) soundGroups.elementAt(index)).size();
    }


    /**
     * Does nothing.
     */
    public void setSoundEnabled(boolean enabled) {
    }


    public void loadResources(GameState g) {
        setState(g);

        // Load the sine table (resource ID 5)
        sineTable = GameState.loadBytes(5);

        if (sineTable == null) {
            System.out.println("Sine table (ID 5) is missing!");
        }

        // Read the two soft key codes (IDs 5000-5001)
        // Values above 32767 are turned into negative key codes
        for (int i = 0; i < 2; i++) {
            softKeyCodes[i] = g.readInt( 5000 + i);
            // Codes are stored as unsigned 16-bit values: 65535 becomes -1 and 65530 becomes -6.
            if (softKeyCodes[i] > 32767) {
                softKeyCodes[i] -= 65536; // unsigned -> signed conversion
            }
        }
    }

    /**
     * Sets the target frame rate.
     */
    public void setFrameDelay(int fps) {
        // Integer division: 12 fps gives 83 ms. An fps of 0 throws ArithmeticException.
        frameDelayMs = 1000 / fps;
    }

    public void runLoop() {
        long lastTime = System.currentTimeMillis();
        long sleepFloor = 5L; // minimum sleep so the thread never spins
        // The loop ends once gameThread is nulled by stopThread or replaced by startThread, so an
        // old thread exits at its next check.
        while (Thread.currentThread() == gameThread && gameThread != null) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            lastTime = now;
            // Movement in updateFrame is per frame and does not use elapsed, so game speed follows
            // the actual frame rate.
            updateFrame(elapsed);
            repaint();
            serviceRepaints();
            // With an 83 ms budget and 30 ms of work the thread sleeps 53 ms. Work over budget
            // still sleeps sleepFloor, which is 5 ms.
            try {
                // Actual sleep = remaining budget after work done this frame
                Thread.sleep(Math.max(sleepFloor, frameDelayMs - (System.currentTimeMillis() - now)));
            } catch (Exception ex) {
                System.out.println("ERRIR: " + ex);
            }
        }
    }

    /**
     * Called by LCDUI when the canvas becomes visible.
     */
    public void showNotify() {
        // Clear all held keys when (re)showing to avoid stuck-key bugs
        keyState = 0L;
    }

    // Called after a key release with the new key state
    public void onKeyStateChanged(long lastKeyMask) {
    }

    /**
     * Maps keyCode (or its game action) to a bit in keyState
     * and passes the state to handleInput.
     */
    public void keyPressed(int keyCode) {

        // Soft key codes are compared first, so their bits win over a digit with the same code.
        // The bit layout is: digits 0-9 use 0x1-0x200, star 0x400, pound 0x800, and the soft keys
        // 0x4000 and 0x8000.
        if (keyCode == softKeyCodes[0]) {
            keyState |= 0x4000L;   // first soft key
        } else if (keyCode == softKeyCodes[1]) {
            keyState |= 0x8000L;   // second soft key
        } else if (keyCode == Canvas.KEY_NUM0) {
            keyState |= 0x1L;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyState |= 0x2L;
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyState |= 0x4L;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyState |= 0x8L;
        } else if (keyCode == Canvas.KEY_NUM4) {
            keyState |= 0x10L;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyState |= 0x20L;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyState |= 0x40L;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyState |= 0x80L;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyState |= 0x100L;
        } else if (keyCode == Canvas.KEY_NUM9) {
            keyState |= 0x200L;
        } else if (keyCode == Canvas.KEY_POUND) {
            keyState |= 0x800L;
        } else if (keyCode == Canvas.KEY_STAR) {
            keyState |= 0x400L;
        } else {
            int action = 0;
            // getGameAction throws IllegalArgumentException for an invalid key code. action then
            // stays 0 and no bit is set.
            try {
                action = getGameAction(keyCode);
            } catch (Exception ex) {
            }

            // Without altKeyMode the arrows and fire reuse the bits of keypad 4, 6, 2, 8 and 5, so
            // handleInput treats both alike.
            if (action == Canvas.LEFT) {
                if (altKeyMode) {
                    keyState |= 0x400000L;
                } else {
                    keyState |= 0x10L;
                }
            } else if (action == Canvas.RIGHT) {
                if (altKeyMode) {
                    keyState |= 0x800000L;
                } else {
                    keyState |= 0x40L;
                }
            } else if (action == Canvas.UP) {
                if (altKeyMode) {
                    keyState |= 0x1000000L;
                } else {
                    keyState |= 0x4L;
                }
            } else if (action == Canvas.DOWN) {
                if (altKeyMode) {
                    keyState |= 0x2000000L;
                } else {
                    keyState |= 0x100L;
                }
            } else if (action == Canvas.FIRE) {
                if (altKeyMode) {
                    keyState |= 0x4000000L;
                } else {
                    keyState |= 0x20L;
                }
            }
        }

        // handleInput runs only when at least one bit is set.
        if (keyState != 0) {
            handleInput(keyState);
        }
    }

    public final void keyReleased(int keyCode) {
        keyState = 0;

        // Clear the bit of the released key's game action
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
        }
        if (action == Canvas.LEFT) {
            if (altKeyMode) {
                keyState &= ~0x400000L;
            } else {
                keyState &= ~0x10L;
            }
        } else if (action == Canvas.RIGHT) {
            if (altKeyMode) {
                keyState &= ~0x800000L;
            } else {
                keyState &= ~0x40L;
            }
        } else if (action == Canvas.UP) {
            if (altKeyMode) {
                keyState &= ~0x1000000L;
            } else {
                keyState &= ~0x4L;
            }
        } else if (action == Canvas.DOWN) {
            if (altKeyMode) {
                keyState &= ~0x2000000L;
            } else {
                keyState &= ~0x100L;
            }
        } else if (action == Canvas.FIRE) {
            if (altKeyMode) {
                keyState &= ~0x4000000L;
            } else {
                keyState &= ~0x20L;
            }
        }

        // Clear the bit of the released key code
        if (keyCode == Canvas.KEY_NUM0) {
            keyState &= ~0x1L;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyState &= ~0x2L;
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyState &= ~0x4L;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyState &= ~0x8L;
        } else if (keyCode == Canvas.KEY_NUM4) {
            keyState &= ~0x10L;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyState &= ~0x20L;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyState &= ~0x40L;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyState &= ~0x80L;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyState &= ~0x100L;
        } else if (keyCode == Canvas.KEY_NUM9) {
            keyState &= ~0x200L;
        } else if (keyCode == Canvas.KEY_POUND) {
            keyState &= ~0x800L;
        } else if (keyCode == Canvas.KEY_STAR) {
            keyState &= ~0x400L;
        } else if (keyCode == softKeyCodes[0]) {
            keyState &= ~0x4000L;   // first soft key
        } else if (keyCode == softKeyCodes[1]) {
            keyState &= ~0x8000L;   // second soft key
        }
        onKeyStateChanged(keyState);
    }

    // Called once before the thread starts
    public void attach(GameState g) {
        // Load sine table + softkey codes
        loadResources(g);
    }

    /**
     * In phase 7, or when the first soft key is held, switches the game mode
     * if loading has not started and releases the key.
     */
    public void applyKeyState(long keyMask) {
        // initBuffers sets loadProgress to 0, so the mode switch waits until the board buffer
        // exists.
        if (gameState.phase == 7) {
            if (loadProgress == 0) {
                gameState.setMode(1);
            }
            keyReleased((int) keyMask);
        } else if ((keyMask & 0x4000L) > 0L) {

            if (loadProgress == 0) {
                gameState.setMode(1);
            }

            keyReleased((int) keyMask);
        }
    }

    public void startThread() {
        // The first start runs loadIntro on its own thread and leaves gameThread null, so render
        // keeps drawing the loading screen.
        if (firstLaunch) {
            // First launch: run the intro thread
            firstLaunch = false;
            introThread = new Thread(this);
            introThread.start();
        } else {
            // Normal resume: jump straight to the game loop
            introThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Stops both threads by nulling their handles.
     */
    public void stopThread() {
        // Nulling the handle ends runLoop at its next check; no thread is interrupted.
        gameThread = null;
        introThread = null;
    }

    public void run() {
        Thread t = Thread.currentThread();
        // run serves both threads and picks its work by comparing the current thread with the
        // stored handles. A thread matching neither returns at once.
        if (t == introThread) {
            // Intro thread: show the intro image and prepare the loading bar
            loadIntro();
        } else if (t == gameThread) {
            // Game thread: release intro images to free memory, then run loop
            introImage = null;
            // Dropping both intro images before the loop lets System.gc reclaim them.
            introBuffer = null;
            System.gc();
            runLoop();
        }
    }

    public void loadIntro() {
        try {

            // If the intro has not been shown yet, show the intro image
            if (!introPlayed) {
                introImage = gameState.loadImage(0);
                if (introImage != null) {
                    // Paint the intro image then keep it for 2 seconds
                    repaint();
                    // The intro image stays up for 2 seconds. Any exception here is swallowed, and
                    // loading continues with image 2 and the bar.
                    Thread.sleep(2000);
                }

                introPlayed = true;
            }
        } catch (Exception ex) {
        }
        introImage = gameState.loadImage(2);

        introBuffer = Image.createImage(progressWidth, progressHeight); // the part of the image under the progress bar
        // Drawing image 2 at -progressX, -progressY copies just the strip under the progress bar.
        // At 100 percent this strip is painted over the bar.
        introBuffer.getGraphics().drawImage(introImage, -progressX, -progressY, Graphics.TOP | Graphics.LEFT);

        repaint();

        // Create the game buffers once
        if (!gameState.introDone) {
            // introDone keeps the board buffer from being created a second time.
            initBuffers();
            gameState.introDone = true;
        }

        System.out.println("intro komplett");

    }

    // Sets the loading progress and repaints at once
    public void setLoadProgress(int value) {
        // Paints synchronously and sleeps 10 ms, so the bar shows the new value before the caller
        // continues.
        loadProgress = value;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(10);
        } catch (Exception ex) {
        }
    }

    public int getLevel() {
        return 0;
    }

    public void drawLoadingBar(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());

        // Intro screen: show intro image and loading bar
        if (gameState.screen == 7) {

            // First paint: draw the full intro image and free it

            if (introImage != null) {

                // Clear screen to black before drawing intro image
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());

                // Center the image on the canvas
                g.drawImage(introImage, (this.getWidth() - introImage.getWidth()) / 2, (this.getHeight() - introImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                // Whatever introImage holds is drawn on one paint and then dropped, so later
                // paints only update the bar.
                introImage = null;

            }

            // Draw progress bar based on current loadProgress
            if (loadProgress == 100) {
                // 100% -> draw the pre-composed buffer
                if (introBuffer != null) {
                    g.drawImage(introBuffer, progressX, progressY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (loadProgress > 0) {
                // Partial progress -> fill proportional rectangle
                g.setColor(progressColor);
                // Progress 1 fills nothing. With progressWidth 174, progress 50 fills 49 * 174 /
                // 100 = 85 pixels.
                g.fillRect(progressX, progressY, (loadProgress - 1) * progressWidth / 100, progressHeight);
                g.setColor(progressBorderColor);
                // drawRect covers width + 1 by height + 1 pixels, hence the -1 to match the filled
                // area.
                g.drawRect(progressX, progressY, progressWidth - 1, progressHeight - 1);
            }
        }
    }

    public void playSoundIfReady(int sndId) {
        if (gameState.soundOn) {
            playSound(sndId);
        }
    }

    public MazeCanvas(GameState g) {
        // Load sine table and read settings
        attach(g);
        // Cell size in pixels
        cellWidth = g.readInt( 1);
        cellHeight = g.readInt( 2);
        // 12 frames per second
        setFrameDelay(12);
        // Playable field width: whole cells only
        fieldWidth = (getWidth() / cellWidth) * cellWidth;
        // Playable field height: whole cells only
        fieldHeight = getHeight() / cellHeight * cellHeight;
        // H-centre: half of the leftover width becomes the left margin
        originX = (getWidth() - fieldWidth) / 2;
        // V-centre: half of the leftover height becomes the top margin
        originY = (getHeight() - fieldHeight) / 2;
        // Example: a 180 x 208 canvas, 8 x 8 cells and 2 HUD rows give fieldWidth 176, originX 2,
        // fieldHeight 208 then 192, and originY 0. Margins are split before the HUD rows are
        // removed, so the HUD strip is those rows plus the bottom margin.
        fieldHeight -= g.readInt( 4) * cellHeight;   // reserve some cell rows at the bottom for the HUD
        // number of grid points = field size / cell size + 1 (inclusive of both ends)
        gridCols = fieldWidth / cellWidth + 1;
        gridRows = fieldHeight / cellHeight + 1;

        ballSize = g.readInt( 3);
        stepX = g.readInt( 5);
        // -1 selects an eighth of the cell size; 16-pixel cells give a 2-pixel step, and cells
        // under 8 pixels give 0. Intersections are seen only where a multiple of the step lands on
        // a multiple of the cell size.
        if (stepX == -1) {
            stepX = cellWidth / 8;
            stepY = cellHeight / 8;
        } else {
            stepY = stepX;
        }

    }

 public void spawnEnemy(int level) {
     // Positions and speeds are fixed point with 32 units per pixel. The level part of each speed
     // is 32 * min(8, level) / 8: 4 units (1/8 pixel) at level 1 and 32 units (1 pixel) from level
     // 8 on. The random part grows with the cell size.
     trail.removeAllElements(); // reset trail

     // Both endpoints of the enemy line get a random start position
     segStartX = FIXED_SCALE * (originX + GameState.randomInt(fieldWidth));
     segStartY = FIXED_SCALE * (originY + GameState.randomInt(fieldHeight));
     segEndX = FIXED_SCALE * (originX + GameState.randomInt(fieldWidth));
     segEndY = FIXED_SCALE * (originY + GameState.randomInt(fieldHeight));

     // Each axis has a random direction (+1 or -1) and a random speed that grows with the level
     startVelX = (GameState.randomInt(2) == 0 ? -1 : 1) * (FIXED_SCALE * Math.min(8, level) / 8 + GameState.randomInt(FIXED_SCALE * cellWidth / 8));
     startVelY = (GameState.randomInt(2) == 0 ? -1 : 1) * (FIXED_SCALE * Math.min(8, level) / 8 + GameState.randomInt(FIXED_SCALE * cellHeight / 8));
     endVelX = (GameState.randomInt(2) == 0 ? -1 : 1) * (FIXED_SCALE * Math.min(8, level) / 8 + GameState.randomInt(FIXED_SCALE * cellWidth / 8));
     endVelY = (GameState.randomInt(2) == 0 ? -1 : 1) * (FIXED_SCALE * Math.min(8, level) / 8 + GameState.randomInt(FIXED_SCALE * cellHeight / 8));
 }

    public void initBuffers() {
        setLoadProgress(0);
        // One buffer covers the whole canvas. drawBoard paints the field and HUD into it, and
        // render copies it every frame.
        backBuffer = Image.createImage(getWidth(), getHeight()); // off-screen board buffer
        bufferGraphics = backBuffer.getGraphics();
    }

    public void resetGame() {
        gameOver = false;
        level = 1;
        startLevel(1); // rebuild background and all level structures
        lives = LIVES_START;
        redrawBoard = true; // force board redraw on next paint
    }

    /**
     * Builds everything needed to play a level: walls, filled cells,
     * background layer and the enemy line.
     */
    public void startLevel(int level) {
        spawnEnemy(level);
        // filledCells and wallFlags cover every grid point. The last column and row are border
        // points with no interior cell of their own.
        filledCells = new byte[gridCols * gridRows];
        dirX = 0;
        dirY = 0;
        turnX = 0;
        turnY = 0;
        // Cursor starts in the top left corner
        ballX = originX;
        ballY = originY;
        drawing = false;

        // Outer walls of the field
        wallFlags = new byte[gridCols * gridRows];
        // Top and bottom edges
        for (int x = 0; x < gridCols - 1; x++) {
            wallFlags[x] |= DIR_HORIZONTAL;
            // fieldHeight / cellHeight is the last grid row, gridRows - 1, so the bottom border is
            // a top-edge flag on that row. The loop stops one short because the last point has no
            // edge to its right.
            wallFlags[(fieldHeight / cellHeight) * gridCols + x] |= DIR_HORIZONTAL;
        }

        // Left and right edges
        for (int y = 0; y < gridRows - 1; y++) {
            wallFlags[y * gridCols] |= DIR_VERTICAL;
            // fieldWidth / cellWidth is the last grid column, so the right border is a left-edge
            // flag there.
            wallFlags[y * gridCols + fieldWidth / cellWidth] |= DIR_VERTICAL;
        }

        // Load this level's background image (8 images, cycling)
        levelImage = gameState.loadImage(177 + (level - 1) % 8);

        // Build a TiledLayer cut from the level image: one tile per cell.
        cellBuffer = new byte[(gridCols - 1) * (gridRows - 1)];

        tiledLayer = new TiledLayer(
                gridCols - 1, gridRows - 1, // grid size (interior cells)
                levelImage, // source image
                cellWidth, cellHeight, // tile pixel size
                cellBuffer, getWidth(), getHeight()); // backing buffer + size
        tiledLayer.setOffset(originX, originY); // align grid with field
        gridSize = (gridCols - 1) * (gridRows - 1);
        // Level 1 needs 60 percent, and each level adds 3. From level 8 on the cap of 80 applies,
        // since 60 + 21 = 81.
        targetPercent = Math.min(60 + (level - 1) * 3, 80);
        percentFilled = 0;
        filledTotal = 0;
        levelCompleted = false;
        currentPath.removeAllElements();
        finishedPaths.removeAllElements();
    }

    /**
     * Recursively marks in fillMask every cell reachable from the seed cell
     * without crossing a wall.
     */
    public void floodFill(int seedX, int seedY) {
        // A vertical flag on a cell blocks passing to its left neighbor, and a horizontal flag
        // blocks passing to the cell above. The right and bottom borders keep the fill inside the
        // field. Recursion depth grows with the region, up to one call per reachable point.
        fillMask[seedY * gridCols + seedX] = 1;
        redrawBoard = true; // this region changed -> must redraw background

        // Left neighbor, if no vertical wall on this cell's left
        if (seedX > 0 && (wallFlags[seedY * gridCols + seedX] & DIR_VERTICAL) == 0 && fillMask[seedY * gridCols + seedX - 1] == 0) {
            floodFill(seedX - 1, seedY);
        }
        // Right neighbor, if no vertical wall on the right neighbor's left
        if (seedX < gridCols - 1 && (wallFlags[seedY * gridCols + seedX + 1] & DIR_VERTICAL) == 0 && fillMask[seedY * gridCols + seedX + 1] == 0) {
            floodFill(seedX + 1, seedY);
        }
        // Top neighbor, if no horizontal wall on this cell's top
        if (seedY > 0 && (wallFlags[seedY * gridCols + seedX] & DIR_HORIZONTAL) == 0 && fillMask[(seedY - 1) * gridCols + seedX] == 0) {
            floodFill(seedX, seedY - 1);
        }
        // Bottom neighbor, if no horizontal wall on the bottom neighbor's top
        if (seedY < gridRows - 1 && (wallFlags[(seedY + 1) * gridCols + seedX] & DIR_HORIZONTAL) == 0 && fillMask[(seedY + 1) * gridCols + seedX] == 0) {
            floodFill(seedX, seedY + 1);
        }
    }

    /**
     * Marks the level complete and reveals the remaining cells of the background.
     */
public void finishLevel() {
    levelCompleted = true;
    redrawBoard = true; // request full background redraw this frame
    // Reveal every unclaimed cell of the level image
    int tile = 0;
    // tile counts interior cells only, so tile + 1 is the cell's 1-based row-major position in the
    // (gridCols - 1)-wide grid. Example: with gridCols 23, idx 23 (row 1, column 0) gets 23.
    for (int idx = 0; idx < filledCells.length; idx++) {
        // Skip cells on the last column/row (outside the playable grid)
        if (idx % gridCols >= gridCols - 1 || idx / gridCols >= gridRows - 1) {
            continue;
        }
        if (filledCells[idx] == 0) {
            tiledLayer.setCell(idx % gridCols, idx / gridCols, tile + 1);
        }
        tile++;
    }
}

    /**
     * Loses one life and starts the death animation.
     */
public void loseLife() {
    deathRings.removeAllElements();
    // Record frame the ball died for the death animation
    deathFrame = frameCount;
    dying = true;
    // Deduct one life from the pool
    lives--;
    redrawBoard = true; // force board redraw
}

    /**
     * startLevel reallocates filledCells and wallFlags and respawns the enemy. After a death the
     * level restarts with no area claimed.
     */
    public void restartLevel() {
        // Reset geometry and flood fill
        startLevel(level);
        currentPath.removeAllElements(); // unfinished player segments cleaned up
        finishedPaths.removeAllElements();
        redrawBoard = true; // full redraw next frame
        dying = false;
    }

    /**
     * Returns true if segment A crosses segment B (parametric intersection test).
     * Uses integer percentages (scaled by 100) to avoid floats.
     */
    public final boolean segmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // A zero-length segment gives cross 0 and never counts as a hit. This is the case for a
        // drawn segment that has only just been started.
        int dxA = ax2 - ax1;
        int dxB = bx2 - bx1;
        int dyA = ay2 - ay1;
        int dyB = by2 - by1;
        // num1 is the crossing point's position along B and num2 its position along A, both in
        // percent. Example: A (0,0)-(10,0) and B (2,-5)-(2,5) give cross 100, num1 50 and num2 20,
        // so they cross.
        int cross = -dxB * dyA + dxA * dyB; // cross product determinant
        if (cross == 0) {
            return false; // parallel or collinear - no single intersection
        }
        // Integer division truncates toward zero, so a parameter just below 0 percent still reads
        // as 0 and counts as touching.
        int num1 = (-dyA * (ax1 - bx1) + dxA * (ay1 - by1)) * 100 / cross;
        int num2 = (dxB * (ay1 - by1) - dyB * (ax1 - bx1)) * 100 / cross;
        if (num1 <= 100 && num1 >= 0 && num2 <= 100 && num2 >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Called every frame by the game loop.
     * Moves the enemy line, which bounces off walls and claimed cells;
     * if it touches the line being drawn, a life is lost.
     * Moves the player cursor and claims the region cut off when a line is closed.
     * Also advances frameCount (used for animations).
     */
    public void updateFrame(long elapsed) {
        // After game over, wait for a restart request
        if (gameOver) {
            // Until a restart is requested after game over, the frame does nothing, and frameCount
            // does not advance.
            if (!restartRequested) {
                return;
            }
            // Consume the restart request
            restartRequested = false;
            gameState.clearPending();
            gameState.phase = 7;
        }
        if (levelCompleted) {
            // frameCount keeps running after the level is complete so the HUD percentage can
            // blink.
            frameCount++;
            return;
        }
        if (dying) {
            // Needs 16 frame increments after the death; at the 83 ms frame delay that is about
            // 1.3 seconds of animation.
            if (frameCount - deathFrame > 15) {
                // A death that leaves lives at 0 still restarts the level. Game over comes only at
                // -1, so a LIVES_START of 5 allows six deaths.
                if (lives > -1) {
                    restartLevel();
                } else {
                    gameOver = true;
                    deathRings.removeAllElements();
                    redrawBoard = true;
                }
            }

            frameCount++;
            return;
        }
        // If trail full (4 entries), remove the oldest segment
        if (trail.size() == 4) {
            // Removing before the add keeps at most 4 positions. Collision and claim checks test
            // all of them, so the enemy line is checked at its last four placements.
            trail.removeElementAt(0);
        }

        // The trail stores whole pixels: fixed-point values are divided by FIXED_SCALE, which
        // truncates toward zero.
        Bounds newSegment = null;
        try {
            // Advance each segment endpoint by its velocity (integer fixed-point)
            segStartX += startVelX;
            segStartY += startVelY;
            segEndX += endVelX;
            segEndY += endVelY;

            // Convert fixed-point to pixel coordinates and add to the trail
            trail.addElement(newSegment = new Bounds(segStartX / FIXED_SCALE, segStartY / FIXED_SCALE, segEndX / FIXED_SCALE, segEndY / FIXED_SCALE));

            // Grid cells of both endpoints
            int curCellX = (newSegment.x - originX) / cellWidth;
            int curCellY = (newSegment.y - originY) / cellHeight;
            int curCell2X = (newSegment.endX - originX) / cellWidth;
            int curCell2Y = (newSegment.endY - originY) / cellHeight;

            // Bounce
            // When the first endpoint enters a new cell or a claimed cell: check walls and edges
            if (prevCellX != -2 && (prevCellX != curCellX || prevCellY != curCellY || filledCells[Math.max(0, curCellY) * gridCols + curCellX] != 0)) {
                // The wall test runs only when the endpoint changes cell or lies on a claimed
                // cell, so walls are tested once per cell crossing rather than every frame.
                if (curCellX < prevCellX && (curCellX < 0 || (wallFlags[Math.max(0, Math.min(gridRows - 1, curCellY)) * gridCols + prevCellX] & DIR_VERTICAL) > 0 || filledCells[prevCellY * gridCols + prevCellX] != 0)) {
                    // Moving left into a wall or claimed cell: bounce back to the right
                    startVelX = Math.abs(startVelX);
                    // The remembered cell is the one the endpoint was bounced back into, kept
                    // within 0 .. gridCols - 2.
                    curCellX = Math.max(0, prevCellX);
                    // Both horizontal bounces snap the endpoint onto the border line between the
                    // previous and current cell. They then rebuild the fixed-point value from it,
                    // which drops the sub-pixel part.
                    newSegment.x = originX + prevCellX * cellWidth;
                    segStartX = newSegment.x * FIXED_SCALE;
                } else if (curCellX > prevCellX && (curCellX > gridCols - 2 || (wallFlags[Math.max(0, Math.min(gridRows - 1, curCellY)) * gridCols + curCellX] & DIR_VERTICAL) > 0 || filledCells[Math.max(0, curCellY) * gridCols + curCellX] != 0)) {
                    // Moving right into a wall or claimed cell: bounce back to the left
                    startVelX = -Math.abs(startVelX);
                    newSegment.x = originX + curCellX * cellWidth;
                    curCellX = Math.min(gridCols - 2, prevCellX);
                    segStartX = newSegment.x * FIXED_SCALE;
                }
                if (curCellY < prevCellY && (curCellY < 0 || (wallFlags[prevCellY * gridCols + Math.min(gridCols - 1, Math.max(0, curCellX))] & DIR_HORIZONTAL) > 0
                        || filledCells[prevCellY * gridCols + prevCellX] != 0)) {
                    // Moving up into a wall or claimed cell: bounce downward
                    startVelY = Math.abs(startVelY);
                    curCellY = Math.max(0, prevCellY);
                    newSegment.y = originY + prevCellY * cellHeight;
                    segStartY = newSegment.y * FIXED_SCALE;
                } else if (curCellY > prevCellY && (curCellY > gridRows - 2 || (wallFlags[curCellY * gridCols + Math.max(0, Math.min(curCellX, gridCols - 1))] & DIR_HORIZONTAL) > 0
                        || filledCells[curCellY * gridCols + Math.max(0, curCellX)] != 0)) {
                    // Moving down into a wall or claimed cell: bounce upward
                    startVelY = -Math.abs(startVelY);
                    newSegment.y = originY + curCellY * cellHeight;
                    curCellY = Math.min(prevCellY, gridRows - 2);
                    segStartY = newSegment.y * FIXED_SCALE;
                }
                // Save current cell as the last safe position
                prevCellX = curCellX;
                prevCellY = curCellY;
            }
            // Same check for the second endpoint
            if (prevCell2X != -2 && (prevCell2X != curCell2X || prevCell2Y != curCell2Y || filledCells[Math.max(0, curCell2Y) * gridCols + curCell2X] != 0)) {
                if (curCell2X < prevCell2X && (wallFlags[Math.max(0, Math.min(curCell2Y, gridRows - 1)) * gridCols + prevCell2X] & DIR_VERTICAL) > 0 || filledCells[prevCell2Y * gridCols + prevCell2X] != 0) {
                    endVelX = Math.abs(endVelX);
                    curCell2X = Math.max(prevCell2X, 0);
                    newSegment.endX = originX + prevCell2X * cellWidth;
                    segEndX = newSegment.endX * FIXED_SCALE;
                } else if (curCell2X > prevCell2X && (curCell2X > gridCols - 2 || (wallFlags[Math.max(0, Math.min(curCell2Y, gridRows - 1)) * gridCols + curCell2X] & DIR_VERTICAL) > 0
                        || filledCells[Math.max(0, curCell2Y) * gridCols + curCell2X] != 0)) {
                    endVelX = -Math.abs(endVelX);
                    newSegment.endX = originX + curCell2X * cellWidth;
                    curCell2X = Math.min(gridCols - 2, prevCell2X);
                    segEndX = newSegment.endX * FIXED_SCALE;
                }
                if (curCell2Y < prevCell2Y && (wallFlags[prevCell2Y * gridCols + Math.max(0, Math.min(gridCols - 1, curCell2X))] & DIR_HORIZONTAL) > 0 || filledCells[prevCell2Y * gridCols + prevCell2X] != 0) {
                    endVelY = Math.abs(endVelY);
                    curCell2Y = Math.max(0, prevCell2Y);
                    newSegment.endY = originY + prevCell2Y * cellHeight;
                    segEndY = newSegment.endY * FIXED_SCALE;
                } else if (curCell2Y > prevCell2Y && (curCell2Y > gridRows - 2 || (wallFlags[curCell2Y * gridCols + Math.max(0, Math.min(curCell2X, gridCols - 1))] & DIR_HORIZONTAL) > 0
                        || filledCells[curCell2Y * gridCols + Math.max(0, curCell2X)] != 0)) {
                    endVelY = -Math.abs(endVelY);
                    newSegment.endY = originY + curCell2Y * cellHeight;
                    curCell2Y = Math.min(prevCell2Y, gridRows - 2);
                    segEndY = newSegment.endY * FIXED_SCALE;
                }
                // Save current cell of the second endpoint
                prevCell2X = curCell2X;
                prevCell2Y = curCell2Y;
            }

            // First frame: initialize both records
            if (prevCellX == -2) {
                // -2 is only the field's initial value, so on this frame cells are recorded and no
                // bounce test has run yet.
                prevCellX = curCellX;
                prevCellY = curCellY;
                prevCell2X = curCell2X;
                prevCell2Y = curCell2Y;
            }
        } catch (Exception ex) {
            // Out-of-range cells are ignored
        }
        // Each segment of the line being drawn is checked against every enemy trail position
        for (int si = 0; si < currentPath.size(); si++) {
            // A hit ends the frame at once, before frameCount++, so the death animation counts
            // from this frame's value.
            Bounds seg = (Bounds) currentPath.elementAt(si);
            for (int ti = 0; ti < trail.size(); ti++) {
                Bounds tr = (Bounds) trail.elementAt(ti);
                if (segmentsIntersect(seg.x, seg.y, seg.endX, seg.endY, tr.x, tr.y, tr.endX, tr.endY)) {
                    loseLife();
                    return;  // stop update rest of this tick
                }
            }
        }

        // Direction changes and wall building only happen on grid intersections
        if ((ballX - originX) % cellWidth == 0 && (ballY - originY) % cellHeight == 0) {
            // The cursor dies if it runs into its own line (except the current segment)
            for (int si = 0; si < currentPath.size() - 1; si++) {
                // The last segment always ends at the cursor, so it is left out. The bounding-box
                // test is exact because every drawn segment is horizontal or vertical.
                Bounds pseg = (Bounds) currentPath.elementAt(si);
                if (ballX >= Math.min(pseg.x, pseg.endX) && ballX <= Math.max(pseg.x, pseg.endX) && ballY >= Math.min(pseg.y, pseg.endY) && ballY <= Math.max(pseg.y, pseg.endY)) {
                    loseLife();
                    return;
                }
            }

            // The direction the cursor arrived with is saved before a requested turn changes
            // dirX/dirY, because the wall test below needs it.
            prevDirX = dirX;
            prevDirY = dirY;
            // wasDrawing keeps the start cell from the first edge of a line. Later edges of the
            // same line must not move the flood-fill seed.
            boolean wasDrawing = drawing;
            // At an intersection ballY - originY is a multiple of cellHeight, so gridCols * (ballY
            // - originY) / cellHeight equals gridCols * row exactly, even though the multiply runs
            // before the divide.
            if (drawing) {
                // Mark the wall of the cell edge just drawn
                if (dirX > 0) {
                    // Moving right: edge ends at the cursor
                    wallFlags[(ballX - originX) / cellWidth - 1 + gridCols * (ballY - originY) / cellHeight] |= DIR_HORIZONTAL;
                } else if (dirX < 0) {
                    // Moving left: edge starts at the cursor
                    wallFlags[(ballX - originX) / cellWidth + gridCols * (ballY - originY) / cellHeight] |= DIR_HORIZONTAL;
                } else if (dirY > 0) {
                    // Moving down: edge ends at the cursor
                    wallFlags[(ballX - originX) / cellWidth + gridCols * ((ballY - originY) / cellHeight - 1)] |= DIR_VERTICAL;
                } else if (dirY < 0) {
                    // Moving up: edge starts at the cursor
                    wallFlags[(ballX - originX) / cellWidth + gridCols * (ballY - originY) / cellHeight] |= DIR_VERTICAL;
                }
            }
            if (turnX != 0 || turnY != 0) {
                if (turnX != 0 && turnX != dirX) {
                    // Close the active segment when changing axis
                    if (dirY != 0) {
                        // Dropping the active segment starts a new one at this intersection, so
                        // each segment stays on one axis.
                        activeSegment = null;
                    }
                    // While drawing, ignore the reverse of current horizontal direction
                    if (!drawing || dirX != -turnX) {
                        dirX = turnX;
                    }
                    dirY = 0;  // move on one axis only
                } else if (turnY != 0 && turnY != dirY) {
                    // Switching to vertical axis: close horizontal active segment
                    if (dirX != 0) {
                        activeSegment = null;
                    }
                    // While drawing, ignore reversing vertical direction
                    if (!drawing || dirY != -turnY) {
                        dirY = turnY;
                    }
                    dirX = 0;
                }
            }
            // None of the wall checks below reads the flag just set for the edge the cursor
            // traveled, so a line being drawn does not close against its own last edge. They test
            // the arrival direction saved in prevDirX/prevDirY, not the direction just chosen.
            boolean hitWall = false;
            int entryCell = (ballX - originX) / cellWidth + (ballY - originY) / cellHeight * gridCols;
            if (prevDirX > 0) {
                if ((wallFlags[entryCell] & DIR_HORIZONTAL) > 0 || (wallFlags[entryCell] & DIR_VERTICAL) > 0 || ballX == originX + fieldWidth) {
                    hitWall = true;
                }
            } else if (prevDirX < 0) {
                // ballX == originX is tested first, so entryCell - 1 is not read on the left
                // border. The upward case guards entryCell - gridCols with ballY == originY the
                // same way.
                if (ballX == originX || (wallFlags[entryCell] & DIR_VERTICAL) > 0 || (wallFlags[entryCell - 1] & DIR_HORIZONTAL) > 0) {
                    hitWall = true;
                }
            } else if (prevDirY > 0) {
                if ((wallFlags[entryCell] & DIR_HORIZONTAL) > 0 || (wallFlags[entryCell] & DIR_VERTICAL) > 0 || ballY == originY + fieldHeight) {
                    hitWall = true;
                }
            } else if (prevDirY < 0) {
                if (ballY == originY || (wallFlags[entryCell] & DIR_HORIZONTAL) > 0 || (wallFlags[entryCell - gridCols] & DIR_VERTICAL) > 0) {
                    hitWall = true;
                }
            }

            // Cursor reached a wall or the boundary while drawing: the line is closed
            if (hitWall && drawing) {
                // Flood-fill from drawing start to see which region is isolated
                fillMask = new byte[gridCols * gridRows];
                // The seed is the cell beside the first drawn edge, so the fill covers one side of
                // the new line. It is stopped by the borders and by every edge flagged while
                // drawing.
                floodFill(startCellX, startCellY);

                // Collect the cells of all enemy trail endpoints as grid indices
                Vector trailCells = new Vector();
                for (int ti = 0; ti < trail.size(); ti++) {
                    Bounds tb = (Bounds) trail.elementAt(ti);
                    // Trail endpoints map to indices with the same row * gridCols + col layout as
                    // fillMask.
                    int cell1 = (tb.x - originX) / cellWidth + (tb.y - originY) / cellHeight * gridCols;
                    if (trailCells.indexOf(new Integer(cell1)) == -1) {
                        trailCells.addElement(new Integer(cell1));
                    }
                    int cell2 = (tb.endX - originX) / cellWidth + (tb.endY - originY) / cellHeight * gridCols;
                    if (trailCells.indexOf(new Integer(cell2)) == -1) {
                        trailCells.addElement(new Integer(cell2));
                    }
                }

                // Check if any reachable cell contains an enemy endpoint
                boolean enemyReachable = false;
                // One of the last four recorded endpoints inside the region is enough to count the
                // enemy as reachable.
                for (int i = 0; i < fillMask.length; i++) {
                    if (fillMask[i] == 1 && trailCells.indexOf(new Integer(i)) != -1) {
                        enemyReachable = true;
                        break;
                    }
                }

                // If the enemy is in the reached region, claim the other empty cells instead
                if (enemyReachable) {
                    // After the swap the mask holds only the empty cells the fill did not reach.
                    // The reached region and cells claimed earlier both end up 0, so only new
                    // cells are counted.
                    for (int i = 0; i < fillMask.length; i++) {
                        if (filledCells[i] == 0 && fillMask[i] == 0) {
                            fillMask[i] = 1;
                        } else if (fillMask[i] == 1) {
                            fillMask[i] = 0;
                        }
                    }
                }

                // Reveal newly claimed cells in the TiledLayer
                int tile = 0;
                int claimed = 0;
                for (int i = 0; i < fillMask.length; i++) {
                    // only cells inside the field have a tile
                    if (i % gridCols < gridCols - 1 && i / gridCols < gridRows - 1) {
                        // Numbered the same way as in finishLevel: tile advances only for interior
                        // cells.
                        if (fillMask[i] == 1) {
                            tiledLayer.setCell(i % gridCols, i / gridCols, tile + 1);
                            claimed++;
                        }
                        tile++;
                    }
                    if (fillMask[i] == 1) {
                        // filledCells is set for every marked index, border points included, while
                        // claimed counts interior cells only.
                        filledCells[i] = 1;
                    }
                }
                // Update claimed
                filledTotal += claimed;
                // The value is truncated twice. Example: 22 x 24 = 528 interior cells and
                // filledTotal 317 give 31700 / 22 = 1440, then 1440 / 24 = 60 percent.
                percentFilled = filledTotal * 100 / (gridCols - 1) / (gridRows - 1);

                // Reset cursor
                drawing = false;
                activeSegment = null;
                // Move all finished path segments to the permanent finishedPaths list
                for (int i = 0; i < currentPath.size(); i++) {
                    // Closed segments move to finishedPaths, which drawBoard paints into the board
                    // buffer.
                    finishedPaths.addElement(currentPath.elementAt(i));
                }
                currentPath.removeAllElements();
            }
            // Stop the cursor at the field edge or when it would run over a claimed cell
            if (dirX > 0 && (ballX == originX + fieldWidth || filledCells[entryCell] == 1 && (wallFlags[entryCell] & DIR_HORIZONTAL) == 0)) {
                // In the test above, && binds tighter than ||. The cursor stops at the right field
                // edge, or when the point ahead is a claimed cell whose top edge has no wall to
                // walk along.
                dirX = 0;
                turnX = 0;
            } else if (dirY > 0 && (ballY == originY + fieldHeight || filledCells[entryCell] == 1 && (wallFlags[entryCell] & DIR_VERTICAL) == 0)) {
                dirY = 0;
                turnY = 0;
            } else if (dirX < 0 && ballX > originX && filledCells[entryCell - 1] == 1 && (wallFlags[entryCell - 1] & DIR_HORIZONTAL) == 0) {
                // The left and upward cases read entryCell - 1 or entryCell - gridCols only after
                // checking ballX > originX or ballY > originY. The index therefore stays in the
                // same row or inside the array.
                turnY = 0;
                turnX = 0;
                dirX = 0;
            } else if (dirY < 0 && ballY > originY && filledCells[entryCell - gridCols] == 1 && (wallFlags[entryCell - gridCols] & DIR_VERTICAL) == 0) {
                turnY = 0;
                turnX = 0;
                dirY = 0;
            }
            // A requested turn applies to one intersection only
            turnY = 0;
            turnX = 0;

            // Drawing starts when the cursor leaves along an edge without a wall
            if (dirX > 0) {
                // Moving along an edge that already has a wall leaves drawing unchanged. The
                // cursor can travel over borders and old lines without starting a new line.
                if (ballX < originX + fieldWidth && (wallFlags[entryCell] & DIR_HORIZONTAL) == 0) {
                    drawing = true;
                    if (!wasDrawing) {
                        startCellX = (ballX - originX) / cellWidth;
                        startCellY = (ballY - originY) / cellHeight;
                    }
                }
            } else if (dirX < 0) {
                // Moving left: the edge belongs to the cell on the left
                if (ballX > originX && (wallFlags[entryCell - 1] & DIR_HORIZONTAL) == 0) {
                    drawing = true;
                    if (!wasDrawing) {
                        startCellX = (ballX - originX) / cellWidth - 1;
                        startCellY = (ballY - originY) / cellHeight;
                    }
                }
            } else if (dirY > 0) {
                if (ballY < originY + fieldHeight && (wallFlags[entryCell] & DIR_VERTICAL) == 0) {
                    drawing = true;
                    if (!wasDrawing) {
                        startCellX = (ballX - originX) / cellWidth;
                        startCellY = (ballY - originY) / cellHeight;
                    }
                }
            } else if (dirY < 0) {
                // Moving up: the edge belongs to the cell above
                if (ballY > originY && (wallFlags[entryCell - gridCols] & DIR_VERTICAL) == 0) {
                    drawing = true;
                    if (!wasDrawing) {
                        startCellX = (ballX - originX) / cellWidth;
                        startCellY = (ballY - originY) / cellHeight - 1;
                    }
                }
            }
            // Start new segment when drawing begins
            if (drawing && activeSegment == null) {
                // The new segment starts with zero length at the intersection. The cursor movement
                // below stretches its end.
                currentPath.addElement(activeSegment = new Bounds(ballX, ballY, ballX, ballY));
            }
        }

        // Move the player cursor by step amount
        if (ballX < originX + fieldWidth && dirX > 0) {
            ballX += stepX;
            // Update active segment end X
            if (activeSegment != null) {
                activeSegment.endX = ballX;
            }
        } else if (ballX > originX && dirX < 0) {
            ballX -= stepX;
            if (activeSegment != null) {
                activeSegment.endX = ballX;
            }
        }
        // Move the cursor vertically
        if (ballY < originY + fieldHeight && dirY > 0) {
            ballY += stepY;
            if (activeSegment != null) {
                activeSegment.endY = ballY;
            }
        } else if (ballY > originY && dirY < 0) {
            ballY -= stepY;
            if (activeSegment != null) {
                activeSegment.endY = ballY;
            }
        }
        // Target percentage reached: level complete
        if (percentFilled >= targetPercent) {
            // Checked after movement on every frame. The return skips frameCount++, and from then
            // on updateFrame only counts frames.
            finishLevel();
            return;
        }

        frameCount++;
    }

    /**
     * Renders a full frame to the provided Graphics g.
     */
    public void render(Graphics g) {
        // While gameThread is null, during the intro or after stopThread, only the loading screen
        // is painted.
        if (gameThread != null) {
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(0xff0000);

            if (!levelCompleted) {
                // Copy the board buffer to the screen
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xff8000);

                // Draw the line the player is drawing
                for (int i = 0; i < currentPath.size(); i++) {
                    Bounds path = (Bounds) currentPath.elementAt(i);
                    g.drawLine(path.x, path.y, path.endX, path.endY);
                }

                // Color 0x90ff, scaled by 9/10 per byte for each later entry: 0x90ff, 0x81e5,
                // 0x74ce, 0x68b9. Index 0 holds the oldest position.
                int colorA = (0x90 << 8) + 0xff; // start color of the enemy trail

                // Draw the enemy trail, each older position darker
                for (int ti = 0; ti < trail.size(); ti++) {
                    g.setColor(colorA);

                    colorA = (colorA >> 8) * 9 / 10 << 8 | (colorA & 0xff) * 9 / 10;
                    Bounds tr = (Bounds) trail.elementAt(ti);
                    g.drawLine(tr.x, tr.y, tr.endX, tr.endY);
                }

                // Draw the player cursor yellow
                g.setColor(0xffff00);
                int arcSize = ballSize;
                // The size changes every 2 frames and cycles through normal, 134 percent, about
                // 179 percent and 134 percent. With ballSize 6 that is 6, 8, 10 and 8.
                int pulseIdx = frameCount / 2 % 4;
                if (pulseIdx == 1 || pulseIdx == 3) {
                    arcSize = arcSize * 134 / 100;   // slight pulse
                } else if (pulseIdx == 2) {
                    arcSize = arcSize * 134 * 134 / 10000;   // more pulse
                }
                g.fillArc(ballX - arcSize / 2, ballY - arcSize / 2, arcSize, arcSize, 0, 360);

                // Redraw the board buffer when needed
                if (redrawBoard) {
                    // The buffer is copied above before this redraw, so a change flagged with
                    // redrawBoard appears from the next paint on.
                    drawBoard(bufferGraphics);
                    redrawBoard = false;
                }
            } else {
                // Level complete: show the revealed background and the HUD
                System.out.println("Paint");
                // Once the level is complete the board buffer is not used. The tiled layer, fully
                // revealed by finishLevel, and the HUD are painted straight to the screen.
                tiledLayer.paint(g);
                drawHud(g);
            }
            // Death animation: expanding rings
            if (dying && !gameOver) {
                // Keep only the last 5 rings
                if (deathRings.size() == 5) {
                    deathRings.removeElementAt(0);
                }
                // Record the current ring diameter
                deathRings.addElement(new Integer((frameCount - deathFrame) * ballSize * 2));

                // A ring's diameter is (frames since death) * ballSize * 2, so ballSize 6 after 10
                // frames gives 120 pixels. The newest ring is drawn first in 255 grey, then 204,
                // 163, 130 and 104. Arc angles are random on each paint.
                int colorA = 0xff; // newest ring is white

                // Draw each ring at its recorded diameter, older rings darker
                for (int ci = deathRings.size() - 1; ci >= 0; ci--) {
                    g.setColor(colorA << 16 | colorA << 8 | colorA);
                    int diameter = (Integer) deathRings.elementAt(ci);
                    g.drawArc(ballX - diameter / 2, ballY - diameter / 2, diameter, diameter, GameState.randomInt(360), GameState.randomInt(360));
                    // For grey values colorA >> 8 is 0, so only the low byte is scaled.
                    colorA = (colorA >> 8) * 8 / 10 << 8 | (colorA & 0xff) * 8 / 10;
                }
            }
        } else {
            drawLoadingBar(g);
        }
    }

    /**
     * Repaints the grid, background layer, walls and HUD into the given Graphics.
     */
    public void drawBoard(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        // The grid and tiles are clipped to the field. Dotted lines are drawn only between
        // interior rows and columns, because the border is drawn solid below.
        g.setClip(originX, originY, fieldWidth, fieldHeight);
        // Dotted grid lines
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(0x808080);
        for (int row = 1; row < fieldHeight / cellHeight; row++) {
            g.drawLine(originX, originY + row * cellHeight, originX + fieldWidth, originY + row * cellHeight);
        }
        for (int col = 1; col < fieldWidth / cellWidth; col++) {
            g.drawLine(originX + col * cellWidth, originY, originX + col * cellWidth, originY + fieldHeight);
        }
        tiledLayer.paint(g);

        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(0xff0000);
        // drawRect covers width + 1 pixels, hence the -1 to stay inside the field.
        g.drawRect(originX, originY, fieldWidth - 1, fieldHeight - 1); // field border

        // Re-draw all completed lines
        for (int i = 0; i < finishedPaths.size(); i++) {
            Bounds fp = (Bounds) finishedPaths.elementAt(i);
            g.drawLine(fp.x, fp.y, fp.endX, fp.endY);
        }

        drawHud(g);
    }

    //Draw HUD on canvas
    public void drawHud(Graphics g) {
        System.out.println("Hola\n");
        // The HUD uses the strip below the field
        hudHeight = getHeight() - originY - fieldHeight;

        // drawHud sets its own clip, so it works both from drawBoard and from render at level end.
        g.setClip(originX, originY + fieldHeight, fieldWidth, hudHeight);
        g.setColor(0);
        g.fillRect(originX, originY + fieldHeight, fieldWidth, hudHeight);
        if (getWidth() == 176) {
            g.setColor(0xa0a0a0);
            g.fillRect(originX, originY + fieldHeight, fieldWidth, hudHeight);
        }
        g.setFont(hudFont);
        if (!gameOver) {
            // Draw % target at the right edge
            g.setColor(0x808080);
            // Text is centred vertically in the HUD strip: (hudHeight - font height) / 2 below its
            // top.
            g.drawString(targetPercent + "%", originX + fieldWidth, originY + fieldHeight + (hudHeight - hudFont.getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);

            // Draw % filled left of the target, in white
            g.setColor(0xffffff);

            // Once the level is complete, the percentage shows on 2 frames out of every 4.
            if (!levelCompleted || frameCount % 4 >= 2) {
                // Blinks when the level is complete
                g.drawString(percentFilled + "%", originX + fieldWidth - hudFont.stringWidth(targetPercent + "%") - 5, originY + fieldHeight + (hudHeight - hudFont.getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
            }

            // One yellow dot per life
            g.setColor(0xffff00);
            for (int i = 0; i < lives; i++) {
                // Dots are spaced 2 * ballSize apart, so there is one ball width between them.
                g.fillArc(originX + 2 * i * ballSize, originY + fieldHeight + (hudHeight - ballSize) / 2, ballSize, ballSize, 0, 360);
            }
        } else {
            g.setColor(0xffffff);
            g.drawString("GAME OVER", getWidth() / 2, originY + fieldHeight + (hudHeight - hudFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Turn keys only set turnX/turnY; updateFrame applies them at the next intersection. Up and
     * left are refused on the top and left border, and the far borders are handled by the stop
     * checks in updateFrame. Fire starts the next level without touching lives, or flags a restart
     * after game over.
     */
    public void handleInput(long keyMask) {
        applyKeyState(keyMask);
        // Soft key presses go to applyKeyState only and never steer.
        if ((keyMask & 0x4000L) > 0L) {
            return;
        }
        if ((keyMask & 0x4L) > 0L && !dying) {
            // Turn cursor upward
            if (ballY > originY) {
                turnY = -1;
            }
            turnX = 0;
        } else if ((keyMask & 0x100L) > 0L && !dying) {
            // Turn cursor downward
            turnY = 1;
            turnX = 0;
        } else if ((keyMask & 0x10L) > 0L && !dying) {
            // Turn cursor left
            if (ballX > originX) {
                turnX = -1;
            }
            turnY = 0;
        } else if ((keyMask & 0x40L) > 0L && !dying) {
            // Turn cursor right
            turnX = 1;
            turnY = 0;
        } else if ((keyMask & 0x20L) > 0L && levelCompleted) {
            // Advance to the next level after level complete
            startLevel(++level);
        } else if ((keyMask & 0x20L) > 0L && gameOver) {
            // Request a restart; handled in updateFrame
            restartRequested = true;
        }
    }
}
