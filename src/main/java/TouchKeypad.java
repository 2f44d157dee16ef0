/**
 * Turns touch events into key press and release calls on a GameCanvas owner, so that keypad-driven
 * screens can be worked by touch. The onTouch methods rotate each point and store it with its kind
 * in static fields, and they pass it to MenuController at once; the hit tests here only read those
 * fields inside update, so only the last event before an update is acted on. Each update first
 * counts down a hold or sends the releases queued by the previous update. It then rebuilds the
 * current screen's buttons, command rectangles and touch slots when the screen changes or a redraw
 * was requested. Finally it tests the stored touch against buttons, then commands, then slots. A
 * press is usually sent at once and its release queued for the next update, while the circular pad
 * on screen 16 maps the touch angle to a digit key code.
 */
public final class TouchKeypad {
    /**
     * Shared output rectangle for GameCanvas.measureSprite, read back as x, y, width and height
     * and handed straight to setButton; being static, its contents only mean something right after
     * a measure call.
     */
    private static int[] tmpRect = new int[4];

    /**
     * Screen seen by the previous update. It starts at -1, so the first update counts as a screen
     * change unless currentScreen is also -1.
     */
    private int lastState = -1;

    private int lastSubState = -1;

    private int lastMode = -1;

    /**
     * Set at the start of each update when the screen differs from lastState; the screen cases
     * then rebuild their layout on that same update.
     */
    private boolean stateChanged = true;

    /**
     * One flag per button row. queueButtonRelease marks the row whose key code matches, and the
     * next update sends that key's release and clears the flag.
     */
    private boolean[] pendingRelease = new boolean[14];

    /**
     * Set whenever a pendingRelease flag is raised, so update only scans the flags when something
     * is queued.
     */
    private boolean releasePending = false;

    /**
     * While true, update does nothing but count holdCounter down: no touch is hit-tested and no
     * queued release is sent until the hold fires. Both handleButtonTouch and dispatchCommand can
     * start a hold.
     */
    static boolean holdActive = false;

    /**
     * Frames left in the current hold. update decrements before testing, so a start value of 5
     * fires on the sixth update after the hold began.
     */
    private int holdCounter = -1;

    /**
     * 1 fires the key of buttons[activeButton] when the hold ends, 2 fires heldValue; set together
     * with holdActive.
     */
    private int holdType = 0;

    private boolean frameReady = false;

    /**
     * The screen cases in update react to touch only while this is negative. clearTouch sets it to
     * -1, and update lowers any non-negative value by one per frame when the screen has not
     * changed.
     */
    private int cooldown = 0;

    /**
     * Makes the current screen rebuild its layout on the next update as if just entered, but
     * without the full reset a screen change performs.
     */
    private boolean forceRedraw = false;

    // each row: x, y, width, height, key code, state (0 hidden, 1 shown, 2 pressed), hit type, hold frames
    private int[][] buttons = new int[][] {
        {
            -1, -1, -1, -1, 48, 0, 0, 0
        }, {
            -1, -1, -1, -1, 49, 0, 0, 0
        }, {
            -1, -1, -1, -1, 50, 0, 0, 0
        }, {
            -1, -1, -1, -1, 51, 0, 0, 0
        }, {
            -1, -1, -1, -1, 52, 0, 0, 0
        }, {
            -1, -1, -1, -1, 53, 0, 0, 0
        }, {
            -1, -1, -1, -1, 54, 0, 0, 0
        }, {
            -1, -1, -1, -1, 55, 0, 0, 0
        }, {
            -1, -1, -1, -1, 56, 0, 0, 0
        }, {
            -1, -1, -1, -1, 57, 0, 0, 0
        }, {
            -1, -1, -1, -1, 35, 0, 0, 0
        }, {
            -1, -1, -1, -1, 42, 0, 0, 0
        }, {
            -1, -1, -1, -1, -6, 0, 0, 0
        }, {
            -1, -1, -1, -1, -7, 0, 0, 0
        }
    };

    /**
     * Button whose key a type 1 hold fires when holdCounter runs out.
     */
    private int activeButton = -1;

    /**
     * State written into buttons[activeButton][5] when the hold fires, if bit 2 of buttonFlags is
     * set.
     */
    private int buttonValue = -1;

    /**
     * Bits for a type 1 hold: 1 clears the touch, 2 stores buttonValue as the button state, 4
     * queues the key's release. Both hold starts in handleButtonTouch set 7, so all three happen.
     */
    private int buttonFlags = 0;

    /**
     * Index of the button last pressed or fired, which isButtonActive still reports while
     * pressTimer stays above zero.
     */
    private int lastPressed = -1;

    /**
     * setLastPressed sets it to 1 and each handleButtonTouch call lowers it first, so a button
     * counts as just pressed only until the next such call. On screens 12 and 6, processTouch
     * makes an extra call from the screen switch.
     */
    private int pressTimer = 0;

    /**
     * Number of filled entries in commands, at most 20 because addCommand refuses more.
     */
    private int commandCount;

    // five ints per command: x, y, width, height, key code
    private int[] commands = new int[100];

    /**
     * Command under the last down or move, or -1. A release fires a command only when it lands on
     * this same command.
     */
    private int selectedCommand;

    /**
     * When above zero, a release on a command starts a hold of this many frames instead of
     * pressing at once. resetCommands zeroes it, so screens set it after their commands are added.
     */
    private int repeatCount = 0;

    /**
     * Key code a type 2 hold presses and then queues for release.
     */
    private int heldValue = 0;

    // six ints per slot: key, x, y, width, height, flags (1 active, 2 enabled, 4 touched)
    private int[] touchSlots = new int[120];

    /**
     * Filled entries in touchSlots; layoutTouchSlots never grows it past 20.
     */
    private int slotCount = 0;

    /**
     * Kind last handled by updateTouchSlots. The -9999 start differs from -1, so the first idle
     * call still clears the touched bits.
     */
    private int touchMode = -9999;

    /**
     * Last point given to updateTouchSlots; computeKeyFromAngle measures the pad angle from touchX
     * and touchY.
     */
    private int touchX = -9999;

    /**
     * Where the current drag started inside a slot; set only while dragDx or dragDy is -9999.
     */
    private int downX = -9999;

    private int touchY = -9999;

    private int downY = -9999;

    /**
     * Index of the slot under the last down or move, or -1. It is reset on each updateTouchSlots
     * call that gets past its guards.
     */
    private int hoverSlot = -1;

    /**
     * hoverSlot as seen by the previous screen switch pass; a change away from a valid value
     * closes the pad selection through releaseKeySelection.
     */
    private int prevHover = -1;

    /**
     * Key field, not index, of the slot a release landed on, or -1. The screen cases in update
     * call releaseKeySelection for it and then set it back to -1.
     */
    private int pressedSlot = -1;

    /**
     * Offset of the touch from downX and downY. -9999 in either field means no drag is under way,
     * and a release sets both back to -9999.
     */
    private int dragDx = -9999;

    private int dragDy = -9999;

    private int tapCount;

    private Hotspot[] hotspots = new Hotspot[20];

    private int lastHotspot = -1;

    private Hotspot hitSpot;

    private int cursorX = -9999;

    private int cursorY = -9999;

    private int lastCursorIndex = -1;

    private int pendingX = -9999;

    private int pendingY = -9999;

    private boolean transitionDone = false;

    private int[] scratchA = new int[] { 0, 0, 0, 0 };

    private int[] scratchB = new int[] { 0, 0, 0, 0 };

    /**
     * Requested visibility of the soft-key buttons 12 and 13. setSoftKeyVisibility stores it and
     * only updateSoftKeys turns it into button rectangles.
     */
    private boolean leftVisible = false;

    private boolean rightVisible = false;

    /**
     * Selects the second placement in updateSoftKeys. That placement sets it back to false as soon
     * as either soft key is hidden.
     */
    private boolean softKeysSwapped = false;

    /**
     * With the constants in layoutTouchSlots this puts the pad slot's top at 180, so its 340 by
     * 340 square spans y 180 to 520 and is centred on y 350.
     */
    private static int panelHeight = 330;

    /**
     * Three key codes per quadrant, with groups starting at 0, 3, 6 and 9 as chosen by
     * computeKeyFromAngle. Within a group the entries are for a shallow, a middle and a steep
     * slope of the turned offset. The values 48 to 57 are the character codes of '0' to '9'.
     */
    private static int[] keyCodeZones = new int[] {
    54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};

    /**
     * Vertical centre of the pad, 330 + 20 = 350, matching the middle of the slot laid out by
     * layoutTouchSlots. The horizontal centre, 130, is written in computeKeyFromAngle.
     */
    private static int centerY = panelHeight + 20;

    /**
     * Set on screen 16 after the pad slot is laid out. While true, update runs updateKeySelection
     * after the screen switch, and releaseKeySelection is allowed to fire a key.
     */
    private static boolean overlayActive = false;

    /**
     * Key code the pad angle gives for the current touch: -9999 inside the dead zone, -1 when
     * idle.
     */
    public static int activeKey = -1;

    /**
     * Key code the pad currently holds down on the owner, or -1. Under key modes 5 and 8 it can
     * differ from activeKey, because corner codes are folded.
     */
    private static int shownKey = -1;

    /**
     * updateKeySelection works only while this is 0, and releaseKeySelection only while it is not.
     * layoutTouchSlots sets it to 0.
     */
    private static int keyState = -1;

    private static boolean overlayFlag = false;

    /**
     * Command index from the last down or move that hit a command.
     */
    public static int lastHitIndex = -1;

    /**
     * Command index from the last release that dispatchCommand accepted.
     */
    public static int lastPressedIndex = -1;

    /**
     * Receives every key press and release this class sends.
     */
    private static GameCanvas owner;

    // -1 none, 0 down, 1 up, 2 move
    public static int inputKind = -1;

    private static TouchKeypad instance;

    /**
     * Last touch point after rotateTouchCoords, or -9999 after clearTouch.
     */
    public static int touchPosX;

    public static int touchPosY;

    /**
     * Creates the single instance on the first call. Later calls return that instance and ignore
     * their argument, so the first caller fixes the owner.
     */
    public static TouchKeypad init(final GameCanvas gameCanvas) {
        if (TouchKeypad.instance == null) {
            TouchKeypad.instance = new TouchKeypad(gameCanvas);
        }
        return TouchKeypad.instance;
    }

    /**
     * Stores the owner in a static field, so the key calls of any instance go to the last owner
     * passed here.
     */
    private TouchKeypad(final GameCanvas owner) {
        TouchKeypad.owner = owner;
        TouchKeypad.touchPosX = -9999;
        TouchKeypad.touchPosY = -9999;
    }

    /**
     * Records a down event for the next update. An event not yet handled is overwritten, so a down
     * and an up arriving between two updates leave only the up for the hit tests, although
     * MenuController sees each event at once.
     */
    final void onTouchDown(final int x, final int y) {
        final int[] rotateTouchCoords = rotateTouchCoords(x, y);
        TouchKeypad.touchPosX = rotateTouchCoords[0];
        TouchKeypad.touchPosY = rotateTouchCoords[1];
        TouchKeypad.inputKind = 0;
        MenuController.handlePress(TouchKeypad.touchPosX, TouchKeypad.touchPosY);
    }

    final void onTouchMove(final int x, final int y) {
        final int[] rotateTouchCoords = rotateTouchCoords(x, y);
        TouchKeypad.touchPosX = rotateTouchCoords[0];
        TouchKeypad.touchPosY = rotateTouchCoords[1];
        TouchKeypad.inputKind = 2;
        MenuController.handleDrag(TouchKeypad.touchPosX, TouchKeypad.touchPosY);
    }

    /**
     * A lift is kept as kind 1 until update handles it. If no button, command or slot takes it, it
     * stays stored; the idle pass of updateTouchSlots only runs once the kind is -1.
     */
    final void onTouchUp(final int x, final int y) {
        final int[] rotateTouchCoords = rotateTouchCoords(x, y);
        TouchKeypad.touchPosX = rotateTouchCoords[0];
        TouchKeypad.touchPosY = rotateTouchCoords[1];
        TouchKeypad.inputKind = 1;
        MenuController.handleRelease(TouchKeypad.touchPosX, TouchKeypad.touchPosY);
    }

    /**
     * Marks the stored touch as consumed, so later hit tests in the same update skip it. Setting
     * cooldown to -1 lets the screen cases react on the next update.
     */
    public final void clearTouch() {
        TouchKeypad.touchPosX = -9999;
        TouchKeypad.touchPosY = -9999;
        TouchKeypad.inputKind = -1;
        this.cooldown = -1;
    }

    /**
     * Meant to run once per frame. The order matters: a hold or the queued releases come before
     * any layout, layouts are rebuilt before hit-testing, and buttons see the touch before
     * commands and slots.
     */
    public final void update() {
        if (TouchKeypad.holdActive) {
            // Example: holdCounter 5 goes 4, 3, 2, 1, 0 and reaches -1 on the sixth call, which
            // fires the key.
            if (--this.holdCounter < 0) {
                TouchKeypad.holdActive = false;
                if (this.holdType == 1) {
                    // With the flags set to 7, the delayed key is pressed, the touch consumed, the
                    // button shown again as state 1 and its release queued for the next update.
                    this.dispatchKeyPress(this.buttons[this.activeButton][4]);
                    if ((this.buttonFlags & 0x1) != 0x0) {
                        this.clearTouch();
                    }
                    if ((this.buttonFlags & 0x2) != 0x0) {
                        this.buttons[this.activeButton][5] = this.buttonValue;
                    }
                    if ((this.buttonFlags & 0x4) != 0x0) {
                        this.queueButtonRelease(this.buttons[this.activeButton][4]);
                    }
                } else if (this.holdType == 2) {
                    // Type 2 comes from a command release. Its release is queued by key code, so
                    // key 53 is released through button row 5 on the next update.
                    this.dispatchKeyPress(this.heldValue);
                    this.queueButtonRelease(this.heldValue);
                }
            }
            return;
        }
        // Sends the releases queued by the previous update. Clearing inputKind also drops any
        // touch stored since then, so it cannot be read as a new press on this update.
        if (this.releasePending) {
            this.releasePending = false;
            for (int i = 0; i < this.buttons.length; ++i) {
                if (this.pendingRelease[i]) {
                    this.dispatchKeyRelease(this.buttons[i][4]);
                    TouchKeypad.inputKind = -1;
                    this.pendingRelease[i] = false;
                }
            }
        }
        this.stateChanged = false;
        // lastSubState and lastMode are only ever -1 in this class, so only a screen change passes
        // this test.
        if (GameCanvas.currentScreen != this.lastState || -1 != this.lastMode || -1 != this.lastSubState) {
            this.lastState = GameCanvas.currentScreen;
            this.lastSubState = -1;
            this.lastMode = -1;
            this.stateChanged = true;
        }
        // A new screen starts from an empty layout. Touch, commands, buttons, slots, soft keys and
        // pad state are all cleared before the screen case below builds its own.
        if (this.stateChanged) {
            this.clearTouch();
            this.resetCommands();
            this.clearButtons();
            this.clearTouchSlots();
            this.resetHitSpot();
            this.setSoftKeyVisibility(false, false);
            this.resetButtons();
            this.transitionDone = false;
            this.cursorY = (this.cursorX = -1);
            this.lastCursorIndex = -1;
            this.pendingY = (this.pendingX = -1);
            TouchKeypad.overlayActive = false;
        }
        else if (this.cooldown >= 0) {
            --this.cooldown;
        }
        // Each case builds its layout once per entry or redraw request, then reacts to the hover
        // and release results that updateTouchSlots left on the previous update. The
        // dispatchCurrentTouch and processTouch calls in the cases find frameReady false and
        // return before reading the touch.
        switch (this.lastState) {
            case 3: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, false);
                    // Two 370 by 115 commands side by side at y 217. The repeatCount set after
                    // them makes a release fire its key through a five-frame hold.
                    this.addRowCommands(2, 20, 217, 370, 115, 390, 0);
                    this.repeatCount = 5;
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    // hoverSlot moved since the last pass, so any pad selection under way is
                    // closed by releaseKeySelection.
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    // A release landed on a slot on the previous update. The selection is closed
                    // once and the release forgotten.
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 5: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.resetCommands();
                    // One full-screen 800 by 480 command. A tap anywhere presses key code 53 at
                    // once, because resetCommands left repeatCount at 0, and the release follows
                    // on the next update.
                    this.addCommand(0, 0, 800, 480, 53);
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 17: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    // Variant 1 adds two 100 by 100 buttons on x 350 to 450, button 2 at the top
                    // and button 8 at the bottom.
                    if (GameCanvas.menuVariant == 1) {
                        this.setButton(2, 350, 30, 100, 100, 0);
                        this.setButton(8, 350, 375, 100, 100, 0);
                    }
                    this.repeatCount = 5;
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (GameCanvas.menuVariant == 2) {
                        // Slots are only tested here while neither soft-key button is pressed.
                        // This call returns early because frameReady is false, but downY is still
                        // copied from touchY.
                        if (!this.isButtonActive(12) && !this.isButtonActive(13)) {
                            this.updateTouchSlots(TouchKeypad.touchPosX, TouchKeypad.touchPosY, TouchKeypad.inputKind);
                        }
                        this.downY = this.touchY;
                    }
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 16: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.clearButtons();
                    this.resetCommands();
                    this.setSoftKeyVisibility(false, false);
                    // Online with a focused item gets both soft keys and no pad. A banner with
                    // showAlt, or a popup, gets the right soft key. Every other case lays out the
                    // pad slot and the status buttons.
                    if (GameState.isOnline && GameCanvas.focusedItem != -1) {
                        TouchKeypad.overlayActive = false;
                        this.setSoftKeyVisibility(true, true);
                        if (GameCanvas.hasBanner) {
                            if (GameCanvas.bannerMode != 2) {
                                // Centres the banner button on x 400, the middle of the 800-wide
                                // area used by the full-screen commands. For example, bannerW 300
                                // gives x 250 to 550.
                                this.setButton(5, 400 - (LayoutConfig.bannerW >> 1), 0, LayoutConfig.bannerW, LayoutConfig.bannerH, 0);
                            }
                            else {
                                this.setButton(5, 400 - (LayoutConfig.bannerW >> 1), GameCanvas.bannerY, LayoutConfig.bannerW, GameCanvas.bannerH + 30, 0);
                            }
                        }
                        if (GameCanvas.hasPopup) {
                            this.setButton(GameCanvas.popupIcon, 340, 180, 120, 120, 0);
                        }
                    }
                    else if (GameCanvas.hasBanner && GameCanvas.showAlt) {
                        this.setSoftKeyVisibility(false, true);
                        if (GameCanvas.bannerMode != 2) {
                            this.setButton(5, 400 - (LayoutConfig.bannerW >> 1), 0, LayoutConfig.bannerW, LayoutConfig.bannerH, 0);
                        }
                        else {
                            this.setButton(5, 400 - (LayoutConfig.bannerW >> 1), GameCanvas.bannerY, LayoutConfig.bannerW, GameCanvas.bannerH + 30, 0);
                        }
                    }
                    else if (GameCanvas.hasPopup) {
                        // layoutTouchSlots clears overlayActive, so it is set again after the
                        // call.
                        this.layoutTouchSlots(0);
                        TouchKeypad.overlayActive = true;
                        this.setSoftKeyVisibility(false, true);
                        // The popup button uses row 0 instead of popupIcon only for this one
                        // popupId while online.
                        if (GameState.isOnline && GameCanvas.popupId == 3429) {
                            this.setButton(0, 340, 180, 120, 120, 0);
                        }
                        else {
                            this.setButton(GameCanvas.popupIcon, 340, 180, 120, 120, 0);
                        }
                    }
                    else {
                        this.layoutTouchSlots(0);
                        TouchKeypad.overlayActive = true;
                        this.setButton(10, 640, 0, 146, 85, 0);
                        if (GameState.dialog == null) {
                            this.setButton(5, 630, LayoutConfig.dialogY, LayoutConfig.dialogW, LayoutConfig.dialogH, 0);
                        }
                        // Button 3 is left out only for classId 51 combined with at least one of
                        // the three skills checked.
                        if (GameState.player.classId != 51 || (!GameState.player.hasSkill(26) && !GameState.player.hasSkill(25) && !GameState.player.hasSkill(29))) {
                            this.setButton(3, LayoutConfig.slotX, LayoutConfig.slotY, LayoutConfig.slotW, LayoutConfig.slotH, 0);
                        }
                        if (GameState.hasMail) {
                            this.setButton(11, 480, LayoutConfig.iconY, LayoutConfig.iconW, LayoutConfig.iconH, 0);
                        }
                        // Button 0 appears only while items are pending and hasPendingDrop is
                        // false.
                        if (GameState.pendingItems > 0 && !GameState.hasPendingDrop()) {
                            this.setButton(0, LayoutConfig.listX, 140, LayoutConfig.listW, LayoutConfig.listH, 0);
                        }
                        this.setSoftKeyVisibility(false, true);
                    }
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    // This screen drives the pad through updateKeySelection. When overlayActive is
                    // set, the call after the switch runs it a second time on the same update.
                    this.updateKeySelection();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 42: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    this.repeatCount = 5;
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 43: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.resetCommands();
                    this.addCommand(0, 0, 800, 480, 53);
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 40: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.resetCommands();
                    this.addCommand(0, 0, 800, 480, 53);
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 39: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    if (GameCanvas.compactLayout) {
                        this.addRowCommands(2, 20, 214, 370, 115, 390, 0);
                    }
                    else {
                        // Rows 2 to lastRow of layout table 12 become button 1 and, when isFull is
                        // false, also button 2.
                        final int lastRow = GameCanvas.isFull ? 2 : 3;
                        for (int i = 2; i <= lastRow; ++i) {
                            final short n = GameCanvas.layoutTable[12][i][3];
                            final short n2 = GameCanvas.layoutTable[12][i][2];
                            // measureSprite fills tmpRect, which the next line turns into the
                            // button rectangle.
                            GameCanvas.measureSprite(GameCanvas.slotSprites[i].image, TouchKeypad.tmpRect, GameCanvas.layoutTable[12][i][6], 0, n2, n);
                            this.setButton(1 + (i - 2), TouchKeypad.tmpRect[0], TouchKeypad.tmpRect[1], TouchKeypad.tmpRect[2], TouchKeypad.tmpRect[3]);
                        }
                    }
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 38: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    // Rows 2..lastRow become buttons 1..lastRow-1, with lastRow capped at 5.
                    // Example: itemCount 10 and itemOffset 8 give lastRow 4, so buttons 1 to 3.
                    // When lastRow is below 2, no row button is made.
                    int lastRow = GameCanvas.itemCount - GameCanvas.itemOffset + 2;
                    if (lastRow > 5) {
                        lastRow = 5;
                    }
                    for (int j = 2; j <= lastRow; ++j) {
                        final short n4 = GameCanvas.layoutTable[9][j][3];
                        final short n5 = GameCanvas.layoutTable[9][j][2];
                        GameCanvas.measureSprite(GameCanvas.slotSprites[j].image, TouchKeypad.tmpRect, GameCanvas.layoutTable[9][j][6], 0, n5, n4);
                        this.setButton(1 + (j - 2), TouchKeypad.tmpRect[0], TouchKeypad.tmpRect[1], TouchKeypad.tmpRect[2], TouchKeypad.tmpRect[3]);
                    }
                    // Rows 7 and 8 of table 9 become buttons 10 and 11, both measured on
                    // slotSprites[7].
                    final short n6 = GameCanvas.layoutTable[9][7][3];
                    final short n7 = GameCanvas.layoutTable[9][7][2];
                    GameCanvas.measureSprite(GameCanvas.slotSprites[7].image, TouchKeypad.tmpRect, GameCanvas.layoutTable[9][7][6], 0, n7, n6);
                    this.setButton(10, TouchKeypad.tmpRect[0], TouchKeypad.tmpRect[1], TouchKeypad.tmpRect[2], TouchKeypad.tmpRect[3]);
                    final short n8 = GameCanvas.layoutTable[9][8][3];
                    final short n9 = GameCanvas.layoutTable[9][8][2];
                    GameCanvas.measureSprite(GameCanvas.slotSprites[7].image, TouchKeypad.tmpRect, GameCanvas.layoutTable[9][8][6], 0, n9, n8);
                    this.setButton(11, TouchKeypad.tmpRect[0], TouchKeypad.tmpRect[1], TouchKeypad.tmpRect[2], TouchKeypad.tmpRect[3]);
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 15: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    // The list starts 34 pixels above y 282 for each option, half the 68-pixel
                    // step, so with itemHeight 68 it is centred on y 282. Example: 3 options give
                    // commands at y 180, 248 and 316.
                    final int n10 = 282 - GameCanvas.optionList.length * 34;
                    // addGridCommands clears repeatCount and is not followed by a new value, so a
                    // release on an option presses 53 at once.
                    this.addGridCommands(GameCanvas.optionList.length, 101, n10, 600, Resources.itemHeight, 0, 68, 53);
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 13: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    // Outside compactLayout, rows 0 to 2 of table 11 become buttons 1 to 3. In
                    // compactLayout, selectedSide 1 shows only the left soft key and no commands;
                    // otherwise two side-by-side commands are added.
                    if (!GameCanvas.compactLayout) {
                        for (int k = 0; k <= 2; ++k) {
                            final short n11 = GameCanvas.layoutTable[11][k][3];
                            final short n12 = GameCanvas.layoutTable[11][k][2];
                            GameCanvas.measureSprite(GameCanvas.slotSprites[k].image, TouchKeypad.tmpRect, GameCanvas.layoutTable[11][k][6], 0, n12, n11);
                            this.setButton(k + 1, TouchKeypad.tmpRect[0], TouchKeypad.tmpRect[1], TouchKeypad.tmpRect[2], TouchKeypad.tmpRect[3]);
                        }
                    }
                    else if (GameCanvas.selectedSide == 1) {
                        this.setSoftKeyVisibility(true, false);
                    }
                    else {
                        this.addRowCommands(2, 20, 217, 370, 115, 390, 0);
                    }
                    this.repeatCount = 5;
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 12: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, false);
                    if (!GameCanvas.compactLayout) {
                        // Hard mode lays out buttons 1 to 6 from table 7, otherwise buttons 1 to 5
                        // from table 13, all measured on sprites[134].
                        for (int l = 1; l <= (GameCanvas.isHardMode ? 6 : 5); ++l) {
                            final short n13 = GameCanvas.layoutTable[GameCanvas.isHardMode ? 7 : 13][l][3];
                            final short n14 = GameCanvas.layoutTable[GameCanvas.isHardMode ? 7 : 13][l][2];
                            GameCanvas.measureSprite(GameCanvas.sprites[134], TouchKeypad.tmpRect, GameCanvas.layoutTable[GameCanvas.isHardMode ? 7 : 13][l][6], 0, n14, n13);
                            this.setButton(l, TouchKeypad.tmpRect[0], TouchKeypad.tmpRect[1], TouchKeypad.tmpRect[2], TouchKeypad.tmpRect[3]);
                        }
                        // Button 9 at the top-left corner uses hit type 2, so dragging onto it
                        // fires its key without lifting.
                        this.setButton(9, 0, 0, 100, 80, 2);
                    }
                    else {
                        this.addRowCommands(2, 20, 217, 370, 115, 390, 0);
                    }
                    this.repeatCount = 5;
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    // Here this call only lowers pressTimer, since frameReady is still false.
                    this.processTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 10: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    if (!GameCanvas.compactLayout) {
                        // Two rows of four 140 by 100 buttons, 175 apart starting at x 67. Row one
                        // at y 115 holds buttons 0 to 3 and row two at y 250 holds 4 to 7.
                        // Example: button 6 spans x 417 to 557.
                        for (int i = 0; i < 4; ++i) {
                            this.setButton(i, 67 + i * 175, 115, 140, 100);
                        }
                        for (int i = 4; i < 8; ++i) {
                            this.setButton(i, 67 + 175 * (i - 4), 250, 140, 100);
                        }
                    }
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 9: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    if (!GameCanvas.compactLayout) {
                        for (int n17 = 1; n17 <= 5; ++n17) {
                            final short n18 = GameCanvas.layoutTable[8][n17][3];
                            final short n19 = GameCanvas.layoutTable[8][n17][2];
                            GameCanvas.measureSprite(GameCanvas.sprites[134], TouchKeypad.tmpRect, GameCanvas.layoutTable[8][n17][6], 0, n19, n18);
                            // Row 3 gets no button when blockCount is 0 and isFull is set.
                            if (GameCanvas.blockCount != 0 || !GameCanvas.isFull || n17 != 3) {
                                this.setButton(n17, TouchKeypad.tmpRect[0], TouchKeypad.tmpRect[1], TouchKeypad.tmpRect[2], TouchKeypad.tmpRect[3]);
                            }
                        }
                    }
                    else if (GameCanvas.selectedSide != 1 && GameCanvas.pendingCount != 0) {
                        this.setSoftKeyVisibility(false, false);
                        this.addRowCommands(2, 20, 194, 370, 115, 390, 0);
                    }
                    else {
                        this.setSoftKeyVisibility(true, false);
                    }
                    this.repeatCount = 5;
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 6: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    if (GameCanvas.compactLayout) {
                        this.addRowCommands(2, 20, 217, 370, 115, 390, 0);
                        this.repeatCount = 5;
                    }
                    else {
                        this.resetCommands();
                        if (GameCanvas.sprites[126] != null) {
                            // Rows 1 to 4, 5 or 6 are measured depending on hasBonusSlots and
                            // hasExtraSlots. Row 5 is measured on sprites[129], and row 6 is
                            // measured but never made a button.
                            for (int n20 = 1; n20 <= (GameCanvas.hasBonusSlots ? (GameCanvas.hasExtraSlots ? 6 : 5) : 4); ++n20) {
                                final short n21 = GameCanvas.layoutTable[2][n20][3];
                                final short n22 = GameCanvas.layoutTable[2][n20][2];
                                if (n20 == 5) {
                                    GameCanvas.measureSprite(GameCanvas.sprites[129], TouchKeypad.tmpRect, GameCanvas.layoutTable[2][n20][6], 0, n22, n21);
                                }
                                else {
                                    GameCanvas.measureSprite(GameCanvas.sprites[126], TouchKeypad.tmpRect, GameCanvas.layoutTable[2][n20][6], 0, n22, n21);
                                }
                                if (n20 != 6) {
                                    this.setButton(n20, TouchKeypad.tmpRect[0], TouchKeypad.tmpRect[1], TouchKeypad.tmpRect[2], TouchKeypad.tmpRect[3]);
                                }
                            }
                        }
                    }
                    // Button 13, placed by updateSoftKeys, gets 5 hold frames. A lift on it
                    // therefore fires its key only six updates later, and clearButtons removes the
                    // setting when the screen changes.
                    this.buttons[13][7] = 5;
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.processTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 11: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    // Two 420 by 100 commands stacked at (190, 142) and (190, 242), since the step
                    // is 0 across and 100 down.
                    this.addRowCommands(2, 190, 142, 420, 100, 0, 100);
                    this.repeatCount = 5;
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 14: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    // Rows 2 to 3, or to 4 with hasExtraRow, of table 10 become buttons 1 to 2 or
                    // 1 to 3.
                    for (int n27 = 2; n27 <= (GameCanvas.hasExtraRow ? 4 : 3); ++n27) {
                        final short n28 = GameCanvas.layoutTable[10][n27][3];
                        final short n29 = GameCanvas.layoutTable[10][n27][2];
                        GameCanvas.measureSprite(GameCanvas.slotSprites[n27].image, TouchKeypad.tmpRect, GameCanvas.layoutTable[10][n27][6], 0, n29, n28);
                        this.setButton(1 + (n27 - 2), TouchKeypad.tmpRect[0], TouchKeypad.tmpRect[1], TouchKeypad.tmpRect[2], TouchKeypad.tmpRect[3]);
                    }
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 7: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.setSoftKeyVisibility(false, true);
                    this.repeatCount = 5;
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (this.stateChanged || this.forceRedraw) {
                    this.forceRedraw = false;
                    this.resetCommands();
                    this.addCommand(0, 0, 800, 480, 53);
                    this.updateSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.dispatchCurrentTouch();
                    if (this.prevHover != this.hoverSlot) {
                        if (this.prevHover >= 0) {
                            this.releaseKeySelection();
                        }
                        this.prevHover = this.hoverSlot;
                    }
                    if (this.pressedSlot >= 0) {
                        this.releaseKeySelection();
                        this.pressedSlot = -1;
                    }
                    break;
                }
                break;
            }
        }
        // Drives the pad on any screen that left overlayActive set.
        if (TouchKeypad.overlayActive) {
            this.updateKeySelection();
        }
        // frameReady is true only from here to the end. handleButtonTouch, dispatchCommand and
        // updateTouchSlots act on a touch only inside this window, so the calls made from the
        // screen switch above return before looking at the touch.
        this.frameReady = true;
        if (TouchKeypad.inputKind != -1) {
            // handleButtonTouch runs first. When a button takes the touch it may call clearTouch,
            // and dispatchCommand reads the cleared inputKind of -1. A touch consumed by a button
            // never reaches the command list.
            this.handleButtonTouch(TouchKeypad.touchPosX, TouchKeypad.touchPosY, TouchKeypad.inputKind);
            this.dispatchCommand(TouchKeypad.touchPosX, TouchKeypad.touchPosY, TouchKeypad.inputKind);
        }
        // Also runs when no touch is stored, because a kind of -1 is how the touched bits of all
        // slots are cleared after a release.
        if (this.slotCount > 0) {
            this.updateTouchSlots(TouchKeypad.touchPosX, TouchKeypad.touchPosY, TouchKeypad.inputKind);
        }
        this.frameReady = false;
    }

    public final void forceRedrawRequest() {
        this.forceRedraw = true;
    }

    /**
     * Queues a release for the first button row whose key code matches. A code found in no row is
     * dropped without notice, so commands and the pad depend on their codes appearing in buttons.
     */
    private void queueButtonRelease(final int keyCode) {
        for (int i = 0; i < this.buttons.length; ++i) {
            if (this.buttons[i][4] == keyCode) {
                this.releasePending = true;
                this.pendingRelease[i] = true;
                break;
            }
        }
    }

    public static boolean isHoldActive() {
        return TouchKeypad.holdActive;
    }

    /**
     * Hides the button by setting its state to 0; its rectangle and hit type stay.
     */
    private void resetButton(final int index) {
        this.buttons[index][5] = 0;
    }

    /**
     * Places and shows a button as state 1. Hit type 0 keeps the key down while the finger stays
     * inside, 1 fires on lift, and 2 fires on a move inside. The hold-frame column is left as it
     * was.
     */
    private void setButton(final int index, final int x, final int y, final int width, final int height, final int hitType) {
        this.buttons[index][0] = x;
        this.buttons[index][1] = y;
        this.buttons[index][2] = width;
        this.buttons[index][3] = height;
        this.buttons[index][5] = 1;
        this.buttons[index][6] = hitType;
    }

    /**
     * Uses hit type 1, which fires on lift.
     */
    private void setButton(final int index, final int x, final int y, final int width, final int height) {
        this.setButton(index, x, y, width, height, 1);
    }

    public final void resetButtons() {
        for (int i = 0; i < this.buttons.length; ++i) {
            this.resetButton(i);
        }
    }

    private void processTouch() {
        this.handleButtonTouch(TouchKeypad.touchPosX, TouchKeypad.touchPosY, TouchKeypad.inputKind);
    }

    /**
     * Tests the rows from last to first, so buttons 12 and 13 win over any other button under the
     * same point. A hidden button (state 0) neither takes nor loses a touch.
     */
    private void handleButtonTouch(final int x, final int y, int kind) {
        // pressTimer is lowered on every call, before the guards, so the just-pressed mark lasts
        // until the next call whether or not a touch is read.
        if (this.pressTimer > 0) {
            --this.pressTimer;
            if (this.pressTimer == 0) {
                this.lastPressed = -1;
            }
        }
        if (!this.frameReady) {
            return;
        }
        if (kind == -1) {
            return;
        }
        boolean hit = false;
        for (int i = this.buttons.length - 1; i >= 0; --i) {
            final int type = this.buttons[i][6];
            if (this.buttons[i][5] > 0) {
                // only the topmost button under the point takes the touch
                final boolean inside = !hit && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2]
                        && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3];
                switch (type) {
                    case 0: {
                        if (inside) {
                            hit = true;
                            // Lifting inside sends the release for the press a down or move
                            // started, and consumes the touch.
                            if (kind == 1) {
                                this.dispatchKeyRelease(this.buttons[i][4]);
                                kind = -1;
                                this.buttons[i][5] = 1;
                                this.clearTouch();
                                break;
                            }
                            if (kind != 2 && kind != 0) {
                                break;
                            }
                            // A press is sent only on the change into state 2, so repeated moves
                            // inside the button do not repeat it.
                            if (this.buttons[i][5] != 2) {
                                this.dispatchKeyPress(this.buttons[i][4]);
                            }
                            this.setLastPressed(i);
                            this.buttons[i][5] = 2;
                            break;
                        }
                        // The finger left a button it was holding, or a higher button took the
                        // touch, so the matching release is sent.
                        if (this.buttons[i][5] == 2) {
                            this.dispatchKeyRelease(this.buttons[i][4]);
                        }
                        this.buttons[i][5] = 1;
                        break;
                    }
                    case 1: {
                        if (inside) {
                            hit = true;
                            if (kind == 1) {
                                // With hold frames set, the key waits for the hold in update,
                                // which also consumes the touch and queues the release when it
                                // fires.
                                if (this.buttons[i][7] > 0) {
                                    TouchKeypad.holdActive = true;
                                    this.holdType = 1;
                                    this.holdCounter = this.buttons[i][7];
                                    this.activeButton = i;
                                    this.buttonValue = 1;
                                    this.buttonFlags = 7;
                                    break;
                                }
                                // Presses now and releases on the next update. The touch is
                                // consumed, so commands and slots ignore it.
                                this.dispatchKeyPress(this.buttons[i][4]);
                                this.clearTouch();
                                this.buttons[i][5] = 1;
                                this.queueButtonRelease(this.buttons[i][4]);
                                this.setLastPressed(i);
                                break;
                            }
                            // A down or move inside only marks the button as pressed; no key is
                            // sent before the lift.
                            if (kind != 2 && kind != 0) {
                                break;
                            }
                            this.setLastPressed(i);
                            this.buttons[i][5] = 2;
                            break;
                        }
                        this.buttons[i][5] = 1;
                        break;
                    }
                    case 2: {
                        if (inside) {
                            hit = true;
                            if (kind == 2) {
                                // Starting a hold does not leave the case, so the button is also
                                // marked pressed below.
                                if (this.buttons[i][7] > 0) {
                                    TouchKeypad.holdActive = true;
                                    this.holdType = 1;
                                    this.holdCounter = this.buttons[i][7];
                                    this.activeButton = i;
                                    this.buttonValue = 1;
                                    this.buttonFlags = 7;
                                }
                                else {
                                    this.dispatchKeyPress(this.buttons[i][4]);
                                    this.clearTouch();
                                    this.queueButtonRelease(this.buttons[i][4]);
                                    this.buttons[i][5] = 1;
                                    this.setLastPressed(i);
                                    break;
                                }
                            }
                            // A lift inside a type 2 button sends nothing.
                            if (kind != 2 && kind != 0) {
                                break;
                            }
                            this.setLastPressed(i);
                            this.buttons[i][5] = 2;
                            break;
                        }
                        this.buttons[i][5] = 1;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True while the button is held in state 2, or while it was the last one fired and pressTimer
     * has not run out. Example: after a type 1 lift the state is 1 and pressTimer is 1, so this
     * stays true until the next handleButtonTouch call.
     */
    public final boolean isButtonActive(final int index) {
        return this.buttons[index][5] == 2 || (index == this.lastPressed && this.buttons[index][5] == 1 && this.pressTimer > 0);
    }

    /**
     * Zeroes the rectangle, state, hit type and hold frames of every row.
     */
    public final void clearButtons() {
        for (int i = 0; i < this.buttons.length; ++i) {
            for (int j = 0; j < this.buttons[i].length; ++j) {
                // the key code column is kept
                if (j != 4) {
                    this.buttons[i][j] = 0;
                }
            }
        }
        this.pressTimer = 0;
    }

    private void setLastPressed(final int lastPressed) {
        this.lastPressed = lastPressed;
        this.pressTimer = 1;
    }

    public final void resetCommands() {
        this.commandCount = 0;
        this.selectedCommand = -1;
        this.repeatCount = 0;
    }

    /**
     * Adds count commands of size width x height, starting at (x, y) and stepping by (stepX,
     * stepY). Every command gets key code 53 whatever keyCode holds. The list is cleared first.
     */
    private void addGridCommands(final int count, int x, int y, final int width, final int height, final int stepX, final int stepY, final int keyCode) {
        this.resetCommands();
        for (int j = 0; j < count; ++j) {
            this.addCommand(x, y, width, height, 53);
            x += stepX;
            y += stepY;
        }
        this.selectedCommand = -1;
    }

    /**
     * Always adds exactly two commands, whatever count and stepY hold. Example: (2, 20, 217, 370,
     * 115, 390, 0) gives 370x115 commands at (20, 217) and (410, 217).
     */
    private void addRowCommands(final int count, final int x, final int y, final int width, final int height, final int stepX, final int stepY) {
        this.addGridCommands(2, x, y, width, height, stepX, stepY, 53);
    }

    /**
     * Commands beyond the twentieth are dropped without notice.
     */
    private void addCommand(final int x, final int y, final int width, final int height, final int keyCode) {
        if (this.commandCount < 20) {
            this.commands[this.commandCount * 5] = x;
            this.commands[this.commandCount * 5 + 1] = y;
            this.commands[this.commandCount * 5 + 2] = width;
            this.commands[this.commandCount * 5 + 3] = height;
            this.commands[this.commandCount * 5 + 4] = keyCode;
            ++this.commandCount;
        }
    }

    private int dispatchCurrentTouch() {
        return this.dispatchCommand(TouchKeypad.touchPosX, TouchKeypad.touchPosY, TouchKeypad.inputKind);
    }

    /**
     * Returns the index of the command under the point, or -1 when frameReady is false, no touch
     * is stored or no command matches.
     */
    private int dispatchCommand(final int x, final int y, final int kind) {
        if (!this.frameReady) {
            return -1;
        }
        if (kind == -1) {
            return -1;
        }
        int selectedCommand = -1;
        // Takes the first command containing the point, with the left and top edges inside and the
        // right and bottom edges outside.
        for (int i = 0; i < this.commandCount; ++i) {
            final int left = this.commands[i * 5];
            final int top = this.commands[i * 5 + 1];
            final int width = this.commands[i * 5 + 2];
            final int height = this.commands[i * 5 + 3];
            if (x >= left && y >= top && x < left + width && y < top + height) {
                selectedCommand = i;
                break;
            }
        }
        if (selectedCommand >= 0) {
            switch (kind) {
                // A down or move selects the command. In compactLayout command 0 picks side 1 and
                // command 1 picks side 0, and sideChanged is raised only when the side actually
                // changes; otherwise the index becomes the cursor slot.
                case 0:
                case 2: {
                    this.selectedCommand = selectedCommand;
                    lastHitIndex = selectedCommand;
                    if (GameCanvas.compactLayout) {
                        if (GameCanvas.selectedSide != (selectedCommand + 1) % 2) {
                            GameCanvas.sideChanged = true;
                            GameCanvas.selectedSide = (selectedCommand + 1) % 2;
                            break;
                        }
                        break;
                    }
                    else {
                        GameCanvas.cursorSlot = selectedCommand;
                        break;
                    }
                }
                case 1: {
                    // The release must land on the command chosen by the preceding down or move. A
                    // release on another command drops the touch.
                    if (this.selectedCommand == selectedCommand) {
                        final int left = this.commands[selectedCommand * 5];
                        final int top = this.commands[selectedCommand * 5 + 1];
                        final int width = this.commands[selectedCommand * 5 + 2];
                        final int height = this.commands[selectedCommand * 5 + 3];
                        // Unlike the scan above, this test excludes the left and top edges. A
                        // release exactly on the left edge, such as x 20 on a command at x 20,
                        // passes the scan but fires no key here.
                        if (TouchKeypad.touchPosX > left && TouchKeypad.touchPosY > top && TouchKeypad.touchPosX < left + width && TouchKeypad.touchPosY < top + height) {
                            lastPressedIndex = selectedCommand;
                            if (GameCanvas.compactLayout) {
                                GameCanvas.selectedSide = (selectedCommand + 1) % 2;
                            }
                            else if (GameCanvas.currentScreen == 12 && selectedCommand < 5) {
                                // On screen 12 the first five commands also move the cursor,
                                // offset by slotBase.
                                GameCanvas.cursorSlot = GameCanvas.slotBase + selectedCommand;
                            }
                            // With repeatCount set, a type 2 hold fires the key after that many
                            // frames. Otherwise it is pressed now and released on the next update.
                            if (this.repeatCount > 0) {
                                TouchKeypad.holdActive = true;
                                this.holdType = 2;
                                this.holdCounter = this.repeatCount;
                                this.heldValue = this.commands[selectedCommand * 5 + 4];
                                break;
                            }
                            this.dispatchKeyPress(this.commands[selectedCommand * 5 + 4]);
                            this.queueButtonRelease(this.commands[selectedCommand * 5 + 4]);
                        }
                        break;
                    }
                    else {
                        this.clearTouch();
                        break;
                    }
                }
            }
        }
        else if (this.selectedCommand >= 0) {
            this.selectedCommand = selectedCommand;
        }
        return selectedCommand;
    }

    public final void clearTouchSlots() {
        this.slotCount = 0;
    }

    /**
     * Only slots whose flags hold both 1 and 2 take part. Bit 4 marks the slot under a down or
     * move, and it is what updateKeySelection reads.
     */
    private void updateTouchSlots(final int x, final int y, final int touchMode) {
        if (!this.frameReady) {
            return;
        }
        if (this.slotCount == 0) {
            return;
        }
        int offset = 0;
        this.touchX = x;
        this.touchY = y;
        this.hoverSlot = (this.pressedSlot = -1);
        switch (touchMode) {
            case -1: {
                // Runs once per idle period: bit 4 is cleared on every slot the first time no
                // touch is seen after one.
                if (this.touchMode != -1) {
                    this.touchMode = -1;
                    for (int i = 0; i < this.slotCount; ++i) {
                        this.touchSlots[offset + 5] &= 0xFFFFFFFB;
                        offset += 6;
                    }
                    break;
                }
                break;
            }
            case 0:
            case 2: {
                this.touchMode = touchMode;
                boolean found = false;
                for (int j = 0; j < this.slotCount; ++j) {
                    if ((this.touchSlots[offset + 5] & 0x1) != 0x0 && (this.touchSlots[offset + 5] & 0x2) != 0x0) {
                        final int left = this.touchSlots[offset + 1];
                        final int top = this.touchSlots[offset + 2];
                        final int width = this.touchSlots[offset + 3];
                        final int height = this.touchSlots[offset + 4];
                        // Only the first matching slot is marked; every other slot, including a
                        // later overlapping one, loses the bit.
                        if (!found && pointInRect(x, y, left, top, width, height)) {
                            // A new drag is anchored at this point, so dragDx and dragDy start at
                            // 0 and then track the offset on each move.
                            if (this.dragDx == -9999 || this.dragDy == -9999) {
                                this.downX = this.touchX;
                                this.downY = this.touchY;
                            }
                            this.dragDx = this.touchX - this.downX;
                            this.dragDy = this.touchY - this.downY;
                            this.touchSlots[offset + 5] |= 0x4;
                            found = true;
                            this.hoverSlot = j;
                        }
                        else {
                            this.touchSlots[offset + 5] &= 0xFFFFFFFB;
                        }
                    }
                    offset += 6;
                }
                break;
            }
            case 1: {
                this.dragDx = -9999;
                this.dragDy = -9999;
                this.touchMode = touchMode;
                for (int k = 0; k < this.slotCount; ++k) {
                    // pressedSlot takes the key field of the first matching slot, and bit 4 is
                    // cleared on every slot.
                    if (this.pressedSlot < 0 && (this.touchSlots[offset + 5] & 0x1) != 0x0 && (this.touchSlots[offset + 5] & 0x2) != 0x0 && pointInRect(x, y, this.touchSlots[offset + 1], this.touchSlots[offset + 2], this.touchSlots[offset + 3], this.touchSlots[offset + 4])) {
                        this.pressedSlot = this.touchSlots[offset];
                    }
                    this.touchSlots[offset + 5] &= 0xFFFFFFFB;
                    offset += 6;
                }
                // A release on a slot consumes the touch.
                if (this.pressedSlot >= 0) {
                    this.clearTouch();
                    break;
                }
                break;
            }
        }
    }

    public final void resetHitSpot() {
        this.tapCount = 0;
        this.hitSpot = null;
    }

    /**
     * Turns leftVisible and rightVisible into buttons 12 and 13. In the first placement both
     * default to 700, 380, 100 by 100, where button 13 is tested first by handleButtonTouch and
     * takes the touch. Screen 16 moves the right key to (14, 14) and screen 42 moves it to (0,
     * 380).
     */
    private void updateSoftKeys() {
        if (!this.softKeysSwapped) {
            if (this.leftVisible) {
                if (GameCanvas.currentScreen == 16) {
                    this.setButton(12, 700, 380, 100, 100);
                }
                else {
                    this.setButton(12, 700, 380, 100, 100);
                }
            }
            else {
                this.resetButton(12);
            }
            if (this.rightVisible) {
                if (GameCanvas.currentScreen == 12) {
                    this.setButton(13, 700, 380, 100, 100);
                }
                else if (GameCanvas.currentScreen == 16) {
                    this.setButton(13, 14, 14, 80, 80);
                }
                else if (GameCanvas.currentScreen == 42) {
                    this.setButton(13, 0, 380, 100, 100);
                }
                else {
                    this.setButton(13, 700, 380, 100, 100);
                }
            }
            else {
                this.resetButton(13);
            }
        }
        else {
            // Second placement: the right key becomes a 100 by 40 strip at the top right. Hiding
            // either key returns to the first placement on the next call.
            if (this.leftVisible) {
                if (GameCanvas.currentScreen == 16) {
                    this.setButton(12, 700, 380, 100, 100);
                }
                else {
                    this.setButton(12, 700, 380, 100, 100);
                }
            }
            else {
                this.resetButton(12);
                this.softKeysSwapped = false;
            }
            if (this.rightVisible) {
                this.setButton(13, 700, 0, 100, 40);
            }
            else {
                this.resetButton(13);
                this.softKeysSwapped = false;
            }
        }
    }

    /**
     * Only records the request. The screen code calls updateSoftKeys afterwards to place the
     * buttons.
     */
    private void setSoftKeyVisibility(final boolean leftVisible, final boolean rightVisible) {
        this.leftVisible = leftVisible;
        this.rightVisible = rightVisible;
    }

    /**
     * All four edges count as outside. Example: for x 0 and width 100, px 0 and px 100 miss while
     * px 1 and px 99 hit.
     */
    public static boolean pointInRect(final int px, final int py, final int x, final int y, final int width, final int height) {
        return px > x && py > y && px < x + width && py < y + height;
    }

    /**
     * Only a down or a move counts; a lift or no touch gives false.
     */
    public static boolean isTouchInRect(final int x, final int y, final int width, final int height) {
        return (TouchKeypad.inputKind == 2 || TouchKeypad.inputKind == 0) && pointInRect(TouchKeypad.touchPosX, TouchKeypad.touchPosY, x, y, width, height);
    }

    /**
     * Places the pad slot with key 10000. It reuses a slot with that key, else the first slot
     * without the active bit, else appends one while fewer than 20 exist. Flags 3 make it active
     * and enabled but not touched, and the pad statics are reset first.
     */
    private void layoutTouchSlots(final int n) {
        TouchKeypad.overlayActive = false;
        TouchKeypad.activeKey = -1;
        TouchKeypad.shownKey = -1;
        TouchKeypad.keyState = 0;
        TouchKeypad.overlayFlag = false;
        // 330 - 150 - 20 + 20 = 180. With left -40 and size 340 the square spans x -40 to 300 and
        // y 180 to 520, centred on (130, 350), the point computeKeyFromAngle measures from.
        final int top = TouchKeypad.panelHeight - 150 - 20 + 20;
        final int width = 340;
        final int height = 340;
        final int left = -40;
        int key = 10000;
        int i = -1;
        int offset = 0;
        for (int j = 0; j < this.slotCount; ++j) {
            if (this.touchSlots[offset] == key) {
                i = j;
                break;
            }
            offset += 6;
        }
        if (i == -1) {
            offset = 0;
            for (int k = 0; k < this.slotCount; ++k) {
                if ((this.touchSlots[offset + 5] & 0x1) == 0x0) {
                    i = k;
                    break;
                }
                offset += 6;
            }
        }
        if (i == -1 && this.slotCount < 20) {
            i = this.slotCount++;
        }
        // When all 20 slots are active and none holds the key, i stays -1 and nothing is placed.
        if (i >= 0) {
            this.touchSlots[i * 6] = key;
            this.touchSlots[i * 6 + 1] = left;
            this.touchSlots[i * 6 + 2] = top;
            this.touchSlots[i * 6 + 3] = width;
            this.touchSlots[i * 6 + 4] = height;
            this.touchSlots[i * 6 + 5] = 3;
        }
        // keep the slots sorted by key
        int n9 = 0;
        final int[] swap = new int[6];
        // Each position is compared with every later one and swapped when larger, which leaves the
        // keys ascending for the binary search in updateKeySelection.
        for (int l = 0; l < this.slotCount - 1; ++l) {
            int n10 = n9 + 6;
            for (int n11 = l + 1; n11 < this.slotCount; ++n11) {
                if (this.touchSlots[n9 + 0] > this.touchSlots[n10 + 0]) {
                    System.arraycopy(this.touchSlots, n9 + 0, swap, 0, 6);
                    System.arraycopy(this.touchSlots, n10 + 0, this.touchSlots, n9 + 0, 6);
                    System.arraycopy(swap, 0, this.touchSlots, n10 + 0, 6);
                }
                n10 += 6;
            }
            n9 += 6;
        }
    }

    /**
     * Keeps the owner's pressed key in step with the pad. While the pad slot is touched it presses
     * the key for the current angle, releasing the previous key when the angle crosses into
     * another zone. Once the slot is no longer touched it releases everything.
     */
    private void updateKeySelection() {
        if (TouchKeypad.overlayActive && !GameCanvas.hasPopup) {
            if (TouchKeypad.overlayActive && TouchKeypad.keyState == 0) {
                int key = 10000;
                // binary search for the slot keyed 10000
                int lo = 0;
                int hi = this.slotCount;
                int slot;
                while (true) {
                    if (hi <= lo) {
                        slot = -1;
                        break;
                    }
                    final int mid = lo + (hi - lo >> 1);
                    final int midKey = this.touchSlots[mid * 6];
                    if (key > midKey) {
                        lo = mid;
                        continue;
                    }
                    if (key >= midKey) {
                        slot = mid;
                        break;
                    }
                    hi = mid;
                }
                // Bit 4 is set by updateTouchSlots on a down or move inside the pad.
                if (slot >= 0 && (this.touchSlots[slot * 6 + 5] & 0x4) != 0x0) {
                    TouchKeypad.activeKey = this.computeKeyFromAngle();
                    if (TouchKeypad.shownKey != TouchKeypad.activeKey) {
                        if (TouchKeypad.shownKey >= 0) {
                            this.dispatchKeyRelease(TouchKeypad.shownKey);
                            TouchKeypad.shownKey = -1;
                        }
                        // Inside the dead zone activeKey is -9999, so the old key has been
                        // released and no new one is pressed.
                        if (TouchKeypad.activeKey >= 0) {
                            TouchKeypad.shownKey = TouchKeypad.activeKey;
                            // Key modes 5 and 8 fold the corner codes: 51 and 57 press 54, and 49
                            // and 55 press 52. shownKey records the code actually pressed, so the
                            // matching one is released later.
                            if (GameCanvas.keyMode == 5 || GameCanvas.keyMode == 8) {
                                if (TouchKeypad.activeKey == 51 || TouchKeypad.activeKey == 57) {
                                    this.dispatchKeyPress(54);
                                    TouchKeypad.shownKey = 54;
                                }
                                else if (TouchKeypad.activeKey == 49 || TouchKeypad.activeKey == 55) {
                                    this.dispatchKeyPress(52);
                                    TouchKeypad.shownKey = 52;
                                }
                                else {
                                    this.dispatchKeyPress(TouchKeypad.activeKey);
                                }
                            }
                            else {
                                this.dispatchKeyPress(TouchKeypad.activeKey);
                            }
                        }
                    }
                    return;
                }
                // The pad is no longer touched. The release is sent for the folded active key and
                // for shownKey, and both are reset.
                if (TouchKeypad.activeKey >= 0) {
                    if (GameCanvas.keyMode == 5 || GameCanvas.keyMode == 8) {
                        if (TouchKeypad.activeKey == 51 || TouchKeypad.activeKey == 57) {
                            this.dispatchKeyRelease(54);
                        }
                        else if (TouchKeypad.activeKey == 49 || TouchKeypad.activeKey == 55) {
                            this.dispatchKeyRelease(52);
                        }
                        else {
                            this.dispatchKeyRelease(TouchKeypad.activeKey);
                        }
                    }
                    else {
                        this.dispatchKeyRelease(TouchKeypad.activeKey);
                    }
                }
                if (TouchKeypad.shownKey >= 0) {
                    this.dispatchKeyRelease(TouchKeypad.shownKey);
                }
                TouchKeypad.activeKey = (TouchKeypad.shownKey = -1);
            }
            return;
        }
    }

    /**
     * Fires a single tap of the key for the current angle, pressed now and released on the next
     * update, but only while keyState is non-zero. activeKey is cleared either way.
     */
    private void releaseKeySelection() {
        if (!TouchKeypad.overlayActive) {
            return;
        }
        if (TouchKeypad.overlayActive && TouchKeypad.keyState != 0 && (TouchKeypad.activeKey = this.computeKeyFromAngle()) >= 0) {
            this.dispatchKeyPress(TouchKeypad.activeKey);
            this.queueButtonRelease(TouchKeypad.activeKey);
        }
        TouchKeypad.activeKey = -1;
    }

    /**
     * Takes the offset of the last slot touch from the pad centre (130, centerY) and turns it by a
     * multiple of 90 degrees into the quadrant where both parts are non-negative. The quadrant is
     * recorded in zone, and one of its three codes is picked by the slope.
     */
    private int computeKeyFromAngle() {
        int dy = this.touchY - TouchKeypad.centerY;
        int dx = this.touchX - 130;
        int zone = 0;
        if (dx < 0 && dy < 0) {
            zone = 6;
            dx = -dx;
            dy = -dy;
        }
        else if (dx < 0) {
            zone = 3;
            final int turnedDy = -dx;
            dx = dy;
            dy = turnedDy;
        }
        else if (dy < 0) {
            zone = 9;
            final int turnedDx = -dy;
            dy = dx;
            dx = turnedDx;
        }
        else {
            zone = 0;
        }
        // Dead zone: when both turned parts are under 20, no key is chosen.
        if (dx < 20 && dy < 20) {
            return -9999;
        }
        if (dx != 0) {
            // slope is dy / dx times 256 and slopeSquared its square, also times 256. Example:
            // touch (230, 400) gives dx 100, dy 50, slope 12800 / 100 = 128 and slopeSquared
            // 16384 >> 8 = 64. That is above 54 and at most 1200, so the result is keyCodeZones[1].
            final int slope = (dy << 8) / dx;
            final int slopeSquared = slope * slope >> 8;
            // 54 / 256 and 1200 / 256 are the squared slopes at about 24.7 and 65.2 degrees, so
            // the three codes cover roughly 0 to 25, 25 to 65 and 65 to 90 degrees within the
            // quadrant.
            if (slopeSquared <= 54) {
                return TouchKeypad.keyCodeZones[zone];
            }
            if (slopeSquared <= 1200) {
                return TouchKeypad.keyCodeZones[zone + 1];
            }
            return TouchKeypad.keyCodeZones[zone + 2];
        }
        else {
            return TouchKeypad.keyCodeZones[zone + 2];
        }
    }

    /**
     * On every screen but 44 the point is given a quarter turn: (x, y) becomes (y, 480 - x).
     * Example: (100, 50) becomes (50, 380). A new array is returned on each call.
     */
    private static int[] rotateTouchCoords(final int x, final int y) {
        final int[] point = { x, y };
        if (GameCanvas.currentScreen != 44) {
            final int rotatedX = point[1];
            point[1] = 480 - point[0];
            point[0] = rotatedX;
        }
        return point;
    }

    /**
     * Every key press from this class goes through the owner's keyPressed, and every release
     * through keyReleased below.
     */
    private void dispatchKeyPress(final int keyCode) {
        TouchKeypad.owner.keyPressed(keyCode);
    }

    private void dispatchKeyRelease(final int keyCode) {
        TouchKeypad.owner.keyReleased(keyCode);
    }
}
