import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the keypad as the game does: touches through the canvas's pointer methods, frames
 * through its tick, and the held key read back from the canvas. The keypad is a single instance,
 * so one canvas serves every test.
 */
public class TouchKeypadTest {
    private static GameCanvas canvas;

    /**
     * Eight frames with no key held, the same length that frames(8) returns.
     */
    private static final int[] NOTHING = new int[] { -1, -1, -1, -1, -1, -1, -1, -1 };

    /**
     * A delayed press of key 53: six quiet frames after the lift, the press, then the release.
     */
    private static final int[] FIRE_AFTER_HOLD = new int[] { -1, -1, -1, -1, -1, -1, 53, -1 };

    @BeforeClass
    public static void createCanvas() {
        TouchKeypadTest.canvas = new GameCanvas();
    }

    @After
    public void putGameStateBack() {
        // The canvas and keypad are shared by every test, so these game fields are set back after
        // each one. Otherwise one test's layout choices would carry into the next.
        GameCanvas.compactLayout = false;
        GameCanvas.selectedSide = 0;
        GameCanvas.pendingCount = 0;
        GameCanvas.menuVariant = 0;
        GameCanvas.keyMode = 0;
    }

    /**
     * Leaves whatever the last test left (a screen without a layout flushes pending keys), then
     * shows the screen and runs its first frame, which builds its layout.
     */
    private static void show(final int screen) {
        GameCanvas.currentScreen = 0;
        TouchKeypadTest.frames(8);
        GameCanvas.currentScreen = screen;
        TouchKeypadTest.frames(1);
    }

    /**
     * Runs n frames and returns the key held after each, -1 for none.
     */
    private static int[] frames(final int n) {
        final int[] held = new int[n];
        for (int i = 0; i < n; ++i) {
            TouchKeypadTest.canvas.tick();
            // The key is read after the tick, so a key pressed and released within the same frame
            // never shows.
            held[i] = GameCanvas.heldKey;
        }
        return held;
    }

    // The touch helpers take a point of the landscape layout and hand it to the canvas in the
    // phone's portrait frame.
    private static void down(final int x, final int y) {
        // Landscape (30, 380) goes to portrait (480 - 380, 30) = (100, 30). That is the raw point
        // the first test presses, which comes back as pressX 30 and pressY 380.
        TouchKeypadTest.canvas.pointerPressed(480 - y, x);
    }

    private static void move(final int x, final int y) {
        TouchKeypadTest.canvas.pointerDragged(480 - y, x);
    }

    private static void up(final int x, final int y) {
        TouchKeypadTest.canvas.pointerReleased(480 - y, x);
    }

    private static void tap(final int x, final int y) {
        TouchKeypadTest.down(x, y);
        // The finger stays down for one frame, so the keypad sees the press before the lift.
        TouchKeypadTest.frames(1);
        TouchKeypadTest.up(x, y);
    }

    @Test
    public void touchesAreTurnedLandscapeAndToldToTheMenusAtOnce() {
        TouchKeypadTest.show(5);
        // Portrait (x, y) becomes landscape (y, 480 - x). For example, (110, 40) gives (40, 370).
        // On screen 44 the same raw point reaches the menus unturned.
        TouchKeypadTest.canvas.pointerPressed(100, 30);
        assertEquals(30, MenuController.pressX);
        assertEquals(380, MenuController.pressY);
        assertTrue(MenuController.touchDown);
        TouchKeypadTest.canvas.pointerDragged(110, 40);
        assertEquals(40, MenuController.touchX);
        assertEquals(370, MenuController.touchY);
        TouchKeypadTest.canvas.pointerReleased(120, 50);
        assertEquals(50, MenuController.touchX);
        assertFalse(MenuController.touchDown);
        TouchKeypadTest.show(44);
        TouchKeypadTest.canvas.pointerPressed(100, 30);
        assertEquals(100, MenuController.pressX);
        assertEquals(30, MenuController.pressY);
    }

    @Test
    public void aTapAnywhereSendsFireOnTheLiftAndReleasesItNextFrame() {
        for (final int screen : new int[] { 4, 5, 40, 43 }) {
            TouchKeypadTest.show(screen);
            TouchKeypadTest.down(200, 380);
            // Nothing is held while the finger is down. Fire is sent on the lift and held for only
            // one frame.
            assertArrayEquals(new int[] { -1 }, TouchKeypadTest.frames(1));
            TouchKeypadTest.up(200, 380);
            assertArrayEquals("screen " + screen, new int[] { 53, -1 }, TouchKeypadTest.frames(2));
        }
    }

    /**
     * The point (300, 230) lies in the first command and (500, 280) in the second on every one of
     * these screens. Screen 39 sets no delay, so its fire goes out on the lift.
     */
    @Test
    public void aLiftOnTheCommandTouchedSendsFireSixFramesLater() {
        GameCanvas.pendingCount = 1;
        for (final int screen : new int[] { 3, 11, 6, 9, 12, 13, 39 }) {
            GameCanvas.compactLayout = screen != 3 && screen != 11;
            GameCanvas.selectedSide = 0;
            TouchKeypadTest.show(screen);
            TouchKeypadTest.tap(300, 230);
            // In FIRE_AFTER_HOLD, fire 53 comes in the seventh frame after the lift, at index 6.
            final int[] sent = screen == 39 ? new int[] { 53, -1, -1, -1, -1, -1, -1, -1 } : TouchKeypadTest.FIRE_AFTER_HOLD;
            assertArrayEquals("screen " + screen, sent, TouchKeypadTest.frames(8));
            // This is cleared so that the check below shows the touch on the second command set
            // it.
            GameCanvas.sideChanged = false;
            TouchKeypadTest.down(500, 280);
            TouchKeypadTest.frames(1);
            if (GameCanvas.compactLayout) {
                assertEquals(0, GameCanvas.selectedSide);
                assertTrue(GameCanvas.sideChanged);
            }
            // The finger went down on the second command but lifts on the first, so no fire is
            // sent.
            TouchKeypadTest.up(300, 230);
            assertArrayEquals("screen " + screen, TouchKeypadTest.NOTHING, TouchKeypadTest.frames(8));
        }
    }

    @Test
    public void aTouchOnAnOptionMovesTheCursorAndItsLiftSendsFire() {
        TouchKeypadTest.show(15);
        // Three options of 60 px on a 68 px pitch from y 180: the third starts at y 316.
        TouchKeypadTest.down(400, 330);
        TouchKeypadTest.frames(1);
        // The point y 330 lies in the third option, y 316 to 376, which is slot 2.
        assertEquals(2, GameCanvas.cursorSlot);
        TouchKeypadTest.up(400, 330);
        assertArrayEquals(new int[] { 53, -1 }, TouchKeypadTest.frames(2));
    }

    /**
     * Taps the far corner of the button that the screen places from the layout table's row and
     * the sprite's size.
     */
    private static void assertTapOnRowSends(final int key, final int screen, final int table, final int row, final GameCanvas.Sprite sprite) {
        TouchKeypadTest.show(screen);
        // For table 2, row 4 with sprite 126, the tap lands at (30 + 160, 170 + 100) = (190, 270).
        TouchKeypadTest.tap(GameCanvas.layoutTable[table][row][2] + sprite.width, GameCanvas.layoutTable[table][row][3] + sprite.height);
        assertArrayEquals("screen " + screen, new int[] { key, -1 }, TouchKeypadTest.frames(2));
    }

    @Test
    public void aTapOnALaidOutButtonSendsItsKey() {
        TouchKeypadTest.assertTapOnRowSends(52, 6, 2, 4, GameCanvas.sprites[126]);
        TouchKeypadTest.assertTapOnRowSends(50, 9, 8, 2, GameCanvas.sprites[134]);
        TouchKeypadTest.assertTapOnRowSends(53, 12, 13, 5, GameCanvas.sprites[134]);
        TouchKeypadTest.assertTapOnRowSends(49, 13, 11, 0, GameCanvas.slotSprites[0].image);
        TouchKeypadTest.assertTapOnRowSends(50, 14, 10, 3, GameCanvas.slotSprites[3].image);
        TouchKeypadTest.assertTapOnRowSends(51, 38, 9, 4, GameCanvas.slotSprites[4].image);
        TouchKeypadTest.assertTapOnRowSends(42, 38, 9, 8, GameCanvas.slotSprites[7].image);
        TouchKeypadTest.assertTapOnRowSends(50, 39, 12, 3, GameCanvas.slotSprites[3].image);
        TouchKeypadTest.show(10);
        TouchKeypadTest.tap(600, 300);
        assertArrayEquals(new int[] { 55, -1 }, TouchKeypadTest.frames(2));
        // Screen 17's buttons hold their key while the finger is on them.
        GameCanvas.menuVariant = 1;
        TouchKeypadTest.show(17);
        TouchKeypadTest.down(400, 425);
        // Key 56 is held in every frame while the finger stays down, and it is dropped in the
        // first frame after the lift.
        assertArrayEquals(new int[] { 56, 56 }, TouchKeypadTest.frames(2));
        TouchKeypadTest.up(400, 425);
        assertArrayEquals(new int[] { -1 }, TouchKeypadTest.frames(1));
        // Screen 12's button 9, at (0, 0), sends its key when a drag moves into it.
        TouchKeypadTest.show(12);
        // The touch starts outside button 9, so only the drag brings the key.
        TouchKeypadTest.down(150, 20);
        assertArrayEquals(new int[] { -1 }, TouchKeypadTest.frames(1));
        TouchKeypadTest.move(50, 40);
        assertArrayEquals(new int[] { 57, -1 }, TouchKeypadTest.frames(2));
        // Once it has fired, the button is no longer shown pressed.
        assertFalse(TouchKeypadTest.canvas.keypad.isButtonActive(9));
    }

    /**
     * The joystick's centre is (130, 350).
     */
    @Test
    public void theJoystickHoldsTheKeyOfItsDirectionUntilTheLift() {
        TouchKeypadTest.show(16);
        // This point is offset (100, 50) from the centre. Key 57 is held from the second frame on.
        TouchKeypadTest.down(230, 400);
        assertArrayEquals(new int[] { -1, 57 }, TouchKeypadTest.frames(2));
        TouchKeypadTest.move(230, 350);
        assertArrayEquals(new int[] { 57, 54, 54 }, TouchKeypadTest.frames(3));
        // An offset of (10, 10) falls in the dead zone, so the key is released a frame later.
        TouchKeypadTest.move(140, 360);
        assertArrayEquals(new int[] { 54, -1, -1 }, TouchKeypadTest.frames(3));
        // Back out of the dead zone, the direction is held again.
        TouchKeypadTest.move(230, 350);
        assertArrayEquals(new int[] { -1, 54 }, TouchKeypadTest.frames(2));
        TouchKeypadTest.up(230, 350);
        TouchKeypadTest.frames(2);
        // With key mode 5, the same point holds 54 instead. The key stays held in the frame of the
        // lift and is dropped in the next.
        GameCanvas.keyMode = 5;
        TouchKeypadTest.down(230, 400);
        assertArrayEquals(new int[] { -1, 54 }, TouchKeypadTest.frames(2));
        TouchKeypadTest.up(230, 400);
        assertArrayEquals(new int[] { 54, -1 }, TouchKeypadTest.frames(2));
        // The HUD's button 10 at (640, 0) holds # while the finger is on it.
        TouchKeypadTest.down(700, 40);
        assertArrayEquals(new int[] { 35, 35 }, TouchKeypadTest.frames(2));
        TouchKeypadTest.up(700, 40);
        assertArrayEquals(new int[] { -1 }, TouchKeypadTest.frames(1));
    }

    @Test
    public void aTapOnTheRightSoftKeySendsItWhereTheScreenShowsIt() {
        TouchKeypadTest.show(7);
        TouchKeypadTest.tap(750, 430);
        // Key -7 is at the bottom right on screen 7, the bottom left on screen 42 and the top left
        // on screen 16. On screen 6 it only arrives after the six-frame delay.
        assertArrayEquals(new int[] { -7, -1 }, TouchKeypadTest.frames(2));
        TouchKeypadTest.show(42);
        TouchKeypadTest.tap(50, 430);
        assertArrayEquals(new int[] { -7, -1 }, TouchKeypadTest.frames(2));
        TouchKeypadTest.show(16);
        TouchKeypadTest.tap(50, 50);
        assertArrayEquals(new int[] { -7, -1 }, TouchKeypadTest.frames(2));
        TouchKeypadTest.show(6);
        TouchKeypadTest.tap(750, 430);
        assertArrayEquals(new int[] { -1, -1, -1, -1, -1, -1, -7, -1 }, TouchKeypadTest.frames(8));
    }

    @Test
    public void theQueriesTellPressesHoldsAndTouches() {
        final TouchKeypad keypad = TouchKeypadTest.canvas.keypad;
        TouchKeypadTest.show(10);
        TouchKeypadTest.down(100, 150);
        TouchKeypadTest.frames(1);
        assertTrue(keypad.isButtonActive(0));
        assertFalse(keypad.isButtonActive(1));
        // The touch at (100, 150) is inside the 20x20 rect from x 90. With a rect from x 100, it
        // falls on the left edge, which does not count.
        assertTrue(TouchKeypad.isTouchInRect(90, 140, 20, 20));
        assertFalse(TouchKeypad.isTouchInRect(100, 140, 20, 20));
        TouchKeypadTest.move(120, 150);
        assertTrue(TouchKeypad.isTouchInRect(110, 140, 20, 20));
        TouchKeypadTest.up(120, 150);
        // After the lift, no rect holds the touch.
        assertFalse(TouchKeypad.isTouchInRect(110, 140, 20, 20));
        TouchKeypadTest.show(6);
        TouchKeypadTest.tap(750, 430);
        TouchKeypadTest.frames(1);
        // One frame after the lift, the delayed fire is still pending. Seven frames later it has
        // gone out.
        assertTrue(TouchKeypad.isHoldActive());
        TouchKeypadTest.frames(7);
        assertFalse(TouchKeypad.isHoldActive());
        // The point (11, 21) lies inside the 5x5 rect at (10, 20). A point on any edge, x 10 or
        // 15, or y 20 or 25, is outside.
        assertTrue(TouchKeypad.pointInRect(11, 21, 10, 20, 5, 5));
        assertFalse(TouchKeypad.pointInRect(10, 21, 10, 20, 5, 5));
        assertFalse(TouchKeypad.pointInRect(11, 20, 10, 20, 5, 5));
        assertFalse(TouchKeypad.pointInRect(15, 21, 10, 20, 5, 5));
        assertFalse(TouchKeypad.pointInRect(11, 25, 10, 20, 5, 5));
    }

    @Test
    public void clearTouchDropsTheLiftAndARedrawRequestRebuildsTheLayout() {
        TouchKeypadTest.show(5);
        TouchKeypadTest.tap(200, 380);
        // Clearing right after the lift drops the fire that the lift would have sent.
        TouchKeypadTest.canvas.keypad.clearTouch();
        assertArrayEquals(new int[] { -1, -1 }, TouchKeypadTest.frames(2));
        TouchKeypadTest.show(17);
        // Screen 17 was laid out with menuVariant 0, so this change takes effect only after
        // forceRedrawRequest rebuilds the layout.
        GameCanvas.menuVariant = 1;
        TouchKeypadTest.down(400, 425);
        assertArrayEquals(new int[] { -1 }, TouchKeypadTest.frames(1));
        TouchKeypadTest.up(400, 425);
        TouchKeypadTest.frames(1);
        TouchKeypadTest.canvas.keypad.forceRedrawRequest();
        TouchKeypadTest.frames(1);
        TouchKeypadTest.down(400, 425);
        assertArrayEquals(new int[] { 56 }, TouchKeypadTest.frames(1));
        TouchKeypadTest.up(400, 425);
        TouchKeypadTest.frames(1);
    }

    @Test
    public void aCommandLiftOnItsLeftOrTopEdgeSendsNothing() {
        // Screen 3's first command starts at (20, 217).
        TouchKeypadTest.show(3);
        // Screen 3's first command starts at x 20 and y 217, so x 20 is its left edge and y 217
        // its top edge.
        TouchKeypadTest.tap(20, 250);
        assertArrayEquals(TouchKeypadTest.NOTHING, TouchKeypadTest.frames(8));
        TouchKeypadTest.tap(100, 217);
        assertArrayEquals(TouchKeypadTest.NOTHING, TouchKeypadTest.frames(8));
    }

    @Test
    public void aHoldingButtonIsReleasedWhenTheFingerSlidesOut() {
        GameCanvas.menuVariant = 1;
        TouchKeypadTest.show(17);
        TouchKeypadTest.down(400, 80);
        assertArrayEquals(new int[] { 50 }, TouchKeypadTest.frames(1));
        // Sliding out releases key 50 at once, even before the lift.
        TouchKeypadTest.move(400, 200);
        assertArrayEquals(new int[] { -1, -1 }, TouchKeypadTest.frames(2));
        TouchKeypadTest.up(400, 200);
    }
}
