/**
 * The game's canvas and the owner of the touch keypad. It hands the phone's touches to the keypad,
 * runs the game's frames and keeps the key that the game holds down. Only what TouchKeypad uses is
 * here: the rest of the game is not in this project, so the game state below holds placeholder
 * values, and nothing here changes screens or answers keys.
 */
public final class GameCanvas {
    /**
     * The screen on show. Placeholder: 0, a screen without a touch layout.
     */
    public static int currentScreen = 0;

    // Placeholder game state, read or set by TouchKeypad: the game's own values are missing.
    public static int menuVariant = 0;

    /**
     * -1 when no item has the focus.
     */
    public static int focusedItem = -1;

    public static boolean hasBanner = false;

    public static int bannerMode = 0;

    public static int bannerY = 0;

    public static int bannerH = 60;

    public static boolean showAlt = false;

    public static boolean hasPopup = false;

    /**
     * The keypad button row (0-13) that the popup's icon stands for.
     */
    public static int popupIcon = 5;

    public static int popupId = 0;

    public static boolean compactLayout = false;

    public static boolean isFull = false;

    public static boolean isHardMode = false;

    public static int itemCount = 3;

    public static int itemOffset = 0;

    /**
     * Only its length is read. Placeholder: three options.
     */
    public static String[] optionList = new String[] { "1", "2", "3" };

    public static int blockCount = 0;

    public static int selectedSide = 0;

    public static boolean sideChanged = false;

    public static int pendingCount = 0;

    public static boolean hasBonusSlots = false;

    public static boolean hasExtraSlots = false;

    public static boolean hasExtraRow = false;

    public static int cursorSlot = 0;

    public static int slotBase = 0;

    public static int keyMode = 0;

    /**
     * Table, row, column: column 2 is x, 3 is y and 6 the sprite frame that measureSprite takes.
     * Placeholder: every table puts row r on a grid of four columns, at x 30 + 190 * (r % 4) and
     * y 40 + 130 * (r / 4), frame 0.
     */
    public static short[][][] layoutTable = new short[14][9][7];

    /**
     * The game's sprites by number. Placeholders: only 126, 129 and 134, the ones the keypad
     * measures, are there.
     */
    public static Sprite[] sprites = new Sprite[135];

    /**
     * Placeholders: eight slots, each with a 150x100 image.
     */
    public static SlotSprite[] slotSprites = new SlotSprite[8];

    static {
        // All 14 tables get the same grid. Column 6 is left at 0, so every row draws frame 0.
        for (int i = 0; i < GameCanvas.layoutTable.length; ++i) {
            for (int j = 0; j < GameCanvas.layoutTable[i].length; ++j) {
                // Rows run four to a line. Row 5 sits at x 30 + 190 = 220, y 40 + 130 = 170, and
                // row 8 at x 30, y 300. The largest values, 600 and 300, fit a short.
                GameCanvas.layoutTable[i][j][2] = (short) (30 + 190 * (j % 4));
                GameCanvas.layoutTable[i][j][3] = (short) (40 + 130 * (j / 4));
            }
        }
        // Only these three indexes are filled, and every other entry of sprites is null. Their
        // sizes set the far corners the tests tap, as in (30 + 160, 170 + 100) for sprite 126 on
        // row 4.
        GameCanvas.sprites[126] = new Sprite(160, 100);
        GameCanvas.sprites[129] = new Sprite(120, 80);
        GameCanvas.sprites[134] = new Sprite(140, 90);
        for (int i = 0; i < GameCanvas.slotSprites.length; ++i) {
            GameCanvas.slotSprites[i] = new SlotSprite(new Sprite(150, 100));
        }
    }

    /**
     * The key the game holds down, read by its loop each frame; -1 when none.
     */
    public static int heldKey = -1;

    final TouchKeypad keypad;

    public GameCanvas() {
        // Every pointer method and every tick go straight to this keypad. The canvas keeps no
        // touch state of its own.
        this.keypad = TouchKeypad.init(this);
    }

    public void keyPressed(final int keyCode) {
        // Only one key is held at a time: a new press replaces the held key without releasing it.
        GameCanvas.heldKey = keyCode;
    }

    /**
     * A release of another key than the one held leaves it held.
     */
    public void keyReleased(final int keyCode) {
        if (GameCanvas.heldKey == keyCode) {
            GameCanvas.heldKey = -1;
        }
    }

    public void pointerPressed(final int x, final int y) {
        this.keypad.onTouchDown(x, y);
    }

    public void pointerDragged(final int x, final int y) {
        this.keypad.onTouchMove(x, y);
    }

    public void pointerReleased(final int x, final int y) {
        this.keypad.onTouchUp(x, y);
    }

    /**
     * Runs one frame of the game.
     */
    public void tick() {
        // A frame here is nothing but the keypad's update.
        this.keypad.update();
    }

    /**
     * Writes into rect the x, y, width and height that the sprite's frame covers drawn at (x, y)
     * with the given transform. A placeholder sprite has one blank frame of its own size, and the
     * keypad draws untransformed (0), so frame and transform change nothing here.
     */
    public static void measureSprite(final Sprite sprite, final int[] rect, final int frame, final int transform, final int x, final int y) {
        // Frame and transform are never read. Sprite 134 at (220, 170) gives rect {220, 170, 140,
        // 90}, and rect needs at least four entries.
        rect[0] = x;
        rect[1] = y;
        rect[2] = sprite.width;
        rect[3] = sprite.height;
    }

    /**
     * A sprite of the game's art. The art is missing: a placeholder is blank and carries only its
     * size.
     */
    public static final class Sprite {
        public final int width;

        public final int height;

        public Sprite(final int width, final int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final class SlotSprite {
        /**
         * The tests read this image's size to find a slot button's far corner.
         */
        public final Sprite image;

        public SlotSprite(final Sprite image) {
            this.image = image;
        }
    }
}
