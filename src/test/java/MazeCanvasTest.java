/*
 * Drives the maze game in headless MicroEmulator: one MIDlet is started once and shared by every
 * test, and the tests run in name order, so each one starts from the canvas state the previous one
 * left. To keep results repeatable, a test stops the game thread and steps frames itself through
 * updateFrame. newGame, parkEnemy and press set up a known board, with the enemy segment pinned at
 * fixed endpoints and zero velocities so it cannot wander into the cursor's path. Pixel checks
 * render into an offscreen 176 x 176 image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it: one MIDlet for all tests, frames stepped by hand.
 * Field: 16 x 14 cells of 11 pixels at (0, 0), the cursor moves one pixel a frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MazeCanvasTest {
    static GameState midlet;
    static MazeCanvas canvas;
    /**
     * Cell size in pixels; with one pixel a frame, n * CELL frames move the cursor exactly n
     * cells.
     */
    static final int CELL = 11;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The system class loader is asked for so that the MIDlet the emulator creates can be cast
        // to the GameState class this test sees.
        Headless.main(new String[] {"--appclassloader", "system", "GameState"});
        midlet = (GameState) MIDletBridge.getCurrentMIDlet();
        // Polls at most 100 times, 100 ms apart, until the canvas is current, the intro is done
        // and loadProgress has dropped back to 0.
        for (int i = 0; i < 100 && (canvas == null || !midlet.introDone || canvas.loadProgress != 0); i++) {
            Thread.sleep(100);
            canvas = (MazeCanvas) Display.getDisplay(midlet).getCurrent();
        }
    }

    static void stopLoop() throws InterruptedException {
        // The thread is read before stopThread because stopThread clears gameThread (test08 checks
        // it is null afterwards); joining keeps the loop from racing with the frames stepped by
        // hand.
        Thread loop = canvas.gameThread;
        canvas.stopThread();
        if (loop != null) {
            loop.join();
        }
    }

    // A new game by the left soft key, the loop stopped, the enemy parked
    static void newGame(int x1, int y1, int x2, int y2) throws InterruptedException {
        // -6 is the left soft key code.
        press(-6);
        stopLoop();
        frames(17); // a death animation still running ends
        parkEnemy(x1, y1, x2, y2);
    }

    static void parkEnemy(int x1, int y1, int x2, int y2) {
        // Enemy endpoints are fixed point: pixel coordinates times FIXED_SCALE.
        canvas.segStartX = x1 * MazeCanvas.FIXED_SCALE;
        canvas.segStartY = y1 * MazeCanvas.FIXED_SCALE;
        canvas.segEndX = x2 * MazeCanvas.FIXED_SCALE;
        canvas.segEndY = y2 * MazeCanvas.FIXED_SCALE;
        // Zero velocities keep the segment still, and the trail is emptied so positions from
        // before the parking are not kept.
        canvas.startVelX = canvas.startVelY = canvas.endVelX = canvas.endVelY = 0;
        canvas.trail.removeAllElements();
    }

    static void press(int keyCode) {
        // Press and release happen before any frame runs, so the canvas must latch the press for
        // the next updateFrame to act on it.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each frame is passed 83 as its time step.
            canvas.updateFrame(83);
        }
    }

    // Down the left border to row 2, then right into the field
    static void drawRightFromRow2(int pixels) {
        // 8 moves down, 6 right, 4 left and 2 up; two cells down puts the cursor at y = 22, the
        // top of row 2.
        press(Canvas.KEY_NUM8);
        frames(2 * CELL);
        press(Canvas.KEY_NUM6);
        frames(pixels);
    }

    // The enemy parked across row 2 at x = 60, the cursor drawing into it
    static void crossEnemy() {
        // A vertical segment at x = 60 from y = 11 to 44; the line along y = 22 out to x = 64
        // passes through it.
        parkEnemy(60, CELL, 60, 4 * CELL);
        drawRightFromRow2(64);
    }

    // Paints the screen twice, as the loop does, and returns its pixel at (x, y)
    static int paint(int x, int y) {
        Image screen = Image.createImage(176, 176);
        canvas.render(screen.getGraphics());
        canvas.render(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so only the RGB value is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void test01StartFromLoadingScreen() throws Exception {
        assertTrue(midlet.introDone);
        assertEquals(0, canvas.loadProgress);
        assertEquals(7, midlet.phase);
        // 5 on the loading screen starts level 1 and the game loop, which is then stopped for the
        // later tests.
        press(Canvas.KEY_NUM5);
        assertEquals(1, midlet.phase);
        assertEquals(1, canvas.level);
        assertEquals(5, canvas.lives);
        assertEquals(60, canvas.targetPercent);
        assertNotNull(canvas.gameThread);
        stopLoop();
    }

    @Test
    public void test02SteerAndDraw() throws Exception {
        newGame(150, 140, 160, 150);
        press(Canvas.KEY_NUM6);
        // 22 frames along the top border leave the cursor at x = 22 without a line.
        frames(2 * CELL);
        assertEquals(2 * CELL, canvas.ballX);
        assertFalse("along the border", canvas.drawing);
        press(Canvas.KEY_NUM8);
        // Leaving the border starts a path with its first point.
        frames(CELL);
        assertTrue("into the field", canvas.drawing);
        assertEquals(1, canvas.currentPath.size());
        press(Canvas.KEY_NUM2);
        frames(CELL);
        // Up while moving down is ignored, so y stays at 22 and dirY stays 1.
        assertEquals("turning back is ignored", 2 * CELL, canvas.ballY);
        assertEquals(1, canvas.dirY);
    }

    @Test
    public void test03ClaimTheSideWithoutTheEnemy() throws Exception {
        newGame(100, 120, 120, 130);
        // 180 frames run past the 176-pixel field width, so the line reaches the right border and
        // closes the area above it.
        drawRightFromRow2(180);
        assertFalse(canvas.drawing);
        // Rows 0 and 1 are claimed: 2 * 100 / 14 gives 14.
        assertEquals("2 of 14 rows", 14, canvas.percentFilled);
        // filledCells rows are 17 entries wide and tiledLayer rows 16, hence the two index forms.
        assertEquals(1, canvas.filledCells[1 * 17 + 15]);
        assertTrue(canvas.tiledLayer.cells[1 * 16 + 15] != 0);
        assertEquals(0, canvas.filledCells[2 * 17]);
        assertEquals(0, canvas.tiledLayer.cells[2 * 16]);
    }

    @Test
    public void test04LoseALife() throws Exception {
        newGame(150, 140, 160, 150);
        crossEnemy();
        assertTrue(canvas.dying);
        assertEquals(4, canvas.lives);
        canvas.gameThread = new Thread(); // paints as the running loop does
        paint(0, 0);
        canvas.gameThread = null;
        assertFalse("rings", canvas.deathRings.isEmpty());
        // 17 frames end the death animation and the cursor is back at (0, 0).
        frames(17);
        assertFalse(canvas.dying);
        assertEquals(0, canvas.ballX);
        assertEquals(0, canvas.ballY);
        parkEnemy(150, 140, 160, 150);
        drawRightFromRow2(3 * CELL);
        assertEquals("a new line after the restart", 1, canvas.currentPath.size());

        // Into its own line: down, left, then up onto the first segment
        press(Canvas.KEY_NUM8);
        frames(CELL);
        press(Canvas.KEY_NUM4);
        frames(CELL);
        press(Canvas.KEY_NUM2);
        // From y = 33, twelve frames up reach y = 21, past the cursor's own segment at y = 22.
        frames(CELL + 1);
        assertTrue(canvas.dying);
        assertEquals(3, canvas.lives);
    }

    @Test
    public void test05LevelComplete() throws Exception {
        // With the enemy in rows 0 and 1, a line at y = 55 claims the 9 rows below it: 9 * 100 /
        // 14 gives 64, above the target of 60.
        newGame(100, 10, 120, 20);
        press(Canvas.KEY_NUM8);
        frames(5 * CELL);
        press(Canvas.KEY_NUM6);
        frames(180);
        assertEquals("9 of 14 rows", 64, canvas.percentFilled);
        assertTrue(canvas.levelCompleted);
        for (int i = 0; i < canvas.tiledLayer.cells.length; i++) {
            assertTrue("tile " + i + " revealed", canvas.tiledLayer.cells[i] != 0);
        }
        press(Canvas.KEY_NUM5);
        assertFalse(canvas.levelCompleted);
        assertEquals(2, canvas.level);
        // Level 2 raises the target from 60 to 63.
        assertEquals(63, canvas.targetPercent);
    }

    @Test
    public void test06GameOverAndNewGame() throws Exception {
        newGame(150, 140, 160, 150);
        // With no lives left, the next death ends the game once the animation has run.
        canvas.lives = 0;
        crossEnemy();
        frames(17);
        assertTrue(canvas.gameOver);
        // The key stays held through the frame, so a keyState of 0 afterwards shows the press was
        // cleared once the restart was taken.
        canvas.keyPressed(Canvas.KEY_NUM5);
        frames(1);
        assertEquals("a new game is asked for", 7, midlet.phase);
        assertEquals("the press is not read again", 0L, canvas.keyState);
        canvas.keyReleased(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM6);
        stopLoop();
        assertEquals(1, midlet.phase);
        assertFalse(canvas.gameOver);
        assertEquals(1, canvas.level);
        assertEquals(5, canvas.lives);
    }

    @Test
    public void test07SoftKeyStartsANewGame() throws Exception {
        newGame(150, 140, 160, 150);
        drawRightFromRow2(180);
        assertEquals(14, canvas.percentFilled);
        press(-6);
        stopLoop();
        assertEquals(0, canvas.percentFilled);
        assertEquals(0, canvas.filledCells[0]);
        assertEquals(0, canvas.ballX);
        assertEquals(0, canvas.ballY);
        assertEquals(5, canvas.lives);
    }

    @Test
    public void test08PauseAndResume() throws Exception {
        press(-6);
        Thread loop = canvas.gameThread;
        midlet.pauseApp();
        assertNull(canvas.gameThread);
        // pauseApp must end the loop thread within a second; startApp then starts a new one that
        // keeps counting frames.
        loop.join(1000);
        assertFalse(loop.isAlive());
        int frame = canvas.frameCount;
        midlet.startApp();
        assertNotNull(canvas.gameThread);
        Thread.sleep(500);
        stopLoop();
        assertTrue(canvas.frameCount > frame);
        assertEquals(1, canvas.level);
        assertEquals(5, canvas.lives);
        assertEquals(1, midlet.phase);

        // A new game asked for after GAME OVER: phase 7 once the game had been started
        canvas.gameOver = true;
        // startApp restarts the loop only while screen is not 7, so this checks that asking for a
        // new game leaves screen apart from 7.
        canvas.restartRequested = true;
        frames(1);
        midlet.pauseApp();
        midlet.startApp();
        assertNotNull("the loop runs again after a pause in phase 7", canvas.gameThread);
        stopLoop();
    }

    @Test
    public void test09Sound() {
        midlet.soundOn = false;
        // With sound off nothing is queued; two plays of the same id queue a single entry.
        canvas.playSound(1);
        assertEquals(0, canvas.soundIds.size());
        midlet.soundOn = true;
        canvas.playSound(1);
        canvas.playSound(1);
        assertEquals(1, canvas.soundIds.size());
    }

    @Test
    public void test10Screens() throws Exception {
        midlet.screen = 7;
        canvas.loadProgress = 50;
        // Pixel (20, 172) lies on the progress bar, drawn black at 50 percent.
        assertEquals("progress bar", 0, paint(20, 172));
        midlet.screen = 1;
        canvas.loadProgress = 0;

        newGame(150, 140, 160, 150);
        canvas.gameThread = new Thread(); // paints as the running loop does
        // The HUD sits below the 154-pixel-high field: gray background and a yellow life icon.
        assertEquals("HUD", 0xa0a0a0, paint(20, 170));
        assertEquals("life", 0xffff00, paint(3, 165));
        canvas.finishLevel();
        assertEquals("revealed picture", 0xc04040, paint(20, 20));
        canvas.levelCompleted = false;
        canvas.gameOver = true;
        // redrawBoard forces the board and HUD to be drawn again, now without lives.
        canvas.redrawBoard = true;
        assertEquals("no lives after GAME OVER", 0xa0a0a0, paint(3, 165));
        canvas.gameThread = null;
    }

    @Test
    public void test11SegmentsIntersect() {
        // The diagonals of a square cross; apart or parallel horizontal segments do not.
        assertTrue(canvas.segmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertFalse("apart", canvas.segmentsIntersect(0, 0, 10, 0, 20, 5, 30, 10));
        assertFalse("parallel", canvas.segmentsIntersect(0, 0, 10, 0, 0, 5, 10, 5));
    }

    @Test
    public void test12EnemyTurnsBack() throws Exception {
        newGame(150, 140, 160, 150);
        drawRightFromRow2(180);
        parkEnemy(4, 100, 100, 4 * CELL);
        // The start point moves toward the left border and the end point toward the rows claimed
        // above y = 22; 30 frames are enough for both to bounce back.
        canvas.startVelX = -MazeCanvas.FIXED_SCALE; // to the left border
        canvas.endVelY = -MazeCanvas.FIXED_SCALE;   // up to the claimed rows
        frames(30);
        assertTrue(canvas.startVelX > 0);
        assertTrue(canvas.segStartX >= 0);
        assertTrue(canvas.endVelY > 0);
        assertTrue(canvas.segEndY >= 2 * CELL * MazeCanvas.FIXED_SCALE);
    }

    @Test
    public void test13MissingResources() {
        // Id 999 has no setting and no resource, giving -1 and null.
        assertEquals(-1, midlet.readInt(999));
        assertNull(midlet.loadImage(999));
        assertNull(GameState.loadBytes(999));
    }
}
