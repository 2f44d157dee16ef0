/**
 * Screen positions and sizes in the 800x480 landscape frame. Placeholder values: the game's own
 * are missing. They keep screen 16's buttons inside the frame and clear of its joystick, the
 * 340x340 square at (-40, 180).
 */
public final class LayoutConfig {
    public static int bannerW = 300;

    public static int bannerH = 60;

    public static int dialogY = 100;

    public static int dialogW = 160;

    public static int dialogH = 100;

    /**
     * The slot area spans x 480 to 580 and y 380 to 470, inside the 480 px frame height.
     */
    public static int slotX = 480;

    public static int slotY = 380;

    public static int slotW = 100;

    public static int slotH = 90;

    public static int iconY = 240;

    public static int iconW = 100;

    public static int iconH = 100;

    public static int listX = 320;

    public static int listW = 120;

    public static int listH = 80;
}
