/**
 * Takes every touch at once, in the 800x480 landscape frame, for the game's menus. The menus are
 * not in this project, so only the touch is kept: where it went down, where it is and whether it
 * is still down.
 */
public final class MenuController {
    /**
     * The value -9999 lies far outside the 800x480 frame and marks a point not yet touched.
     */
    public static int pressX = -9999;

    public static int pressY = -9999;

    public static int touchX = -9999;

    public static int touchY = -9999;

    public static boolean touchDown = false;

    public static void handlePress(final int x, final int y) {
        MenuController.pressX = x;
        MenuController.pressY = y;
        // The press is also the current point, so touchX and touchY equal pressX and pressY until
        // the first drag.
        MenuController.handleDrag(x, y);
        MenuController.touchDown = true;
    }

    public static void handleDrag(final int x, final int y) {
        MenuController.touchX = x;
        MenuController.touchY = y;
    }

    public static void handleRelease(final int x, final int y) {
        MenuController.handleDrag(x, y);
        MenuController.touchDown = false;
    }
}
