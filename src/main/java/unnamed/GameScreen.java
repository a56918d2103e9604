/*
 * Runs the game's front-end screens as one state machine: an animated title menu, scrolling text
 * popups, score tables, an options list, an in-game menu, confirmation popups, player-name entry
 * and a mode selector. The field state picks the screen, and setState is the single place that
 * changes it; it resets selectedIndex and prepares labels, rectangles and popups for the new
 * screen. update takes elapsed milliseconds, handleInput reads GameCanvas key bits, and paint
 * draws into a 360 by 640 area. init must run before these three, because they use the arrays and
 * sprites it builds. Pointer callbacks record touch points or turn gestures into canvas.keyPressed
 * calls, and paint and update turn the touch point into a hit rectangle and a pendingKey that the
 * next release fires.
 */
package unnamed;

import com.ralsano.midlet.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Implements CommandListener so that the name TextBox, created on a tap in state 9, reports its
 * Exit and Submit commands back to commandAction on this object.
 */
public final class GameScreen  implements CommandListener {
    /**
     * Cursor within the current list screen. In state 2 it picks which score table is drawn, and
     * in state 13 it picks which mode button is chosen. setState resets it to 0 on every change.
     */
    int selectedIndex;
    /**
     * Main-menu entry that is drawn in the banner and acted on by confirm. handleInput and the
     * banner animation copy currentLevel into it, and setState(0) copies it back into
     * currentLevel.
     */
    int mainSelection;
    /**
     * Main-menu cursor moved by the step keys in state 0. It skips entry 0 when
     * ScoreStore.progressSaved is false.
     */
    int currentLevel;
    private GameCanvas canvas;
    /**
     * Label arrays for the main menu (7 entries), options (3), in-game menu (4) and mode choice
     * (2). init fills them from stringTable, and the position of each label decides which action a
     * confirm runs.
     */
    private String[] mainItems;
    private String[] optionItems;
    private String[] pauseItems;
    private String[] modeItems;
    /**
     * Full-screen backdrop that most states other than 0 draw first. loadImages sets it, and
     * unloadImages clears it.
     */
    private Image background;
    private Image menuBackground;
    /**
     * Mode-selection animation. Its intro is sequence 1, and it ends on sequence 0, which holds
     * one frame. loadImages points both sequences at the sheet that matches
     * ScoreStore.unlockedMode.
     */
    private Animator animButton;
    /**
     * Main-menu banner. It stays still on sequence 0 and plays sequence 1 when the selection
     * moves.
     */
    private Animator bannerSprite;
    private Animator fireSprite;
    private Animator highlightSprite;
    private Animator cursorSprite;
    private Animator[] starSprites;
    private Image downArrowImage;
    private Image upArrowImage;
    private Image softKeyImage0;
    private Image softKeyImage1;
    private Image softKeyImage2;
    private Image softKeyImage3;
    /**
     * Static, so every GameScreen shares these labels. The constructor and init set them, and the
     * toggles in states 3 and 6 rewrite them along with the array entries that show them.
     */
    private static String soundLabel;
    private static String vibrationLabel;
    private String headerText;
    private String leftSoftLabel;
    private String rightSoftLabel;
    /**
     * Soft-key style used by drawLeftSoftKey and drawRightSoftKey. -1 draws nothing, and 0 to 3
     * pick softKeyImage0 to softKeyImage3; when that image is null, the matching label text is
     * drawn instead.
     */
    private int leftSoftType;
    private int rightSoftType;
    /**
     * Text panel for the popup states. update and handleInput drive it, and a new one is built
     * each time a popup state is entered.
     */
    private ScrollText popup;
    private LocaleManager stringTable;
    /**
     * Stays -1 until init calls setState(0). The switch statements in setState, update,
     * handleInput, paint and the pointer callbacks give each value its behaviour.
     */
    private int state;
    /**
     * Vertical gap in pixels placed after each list item's font height. It is used both when
     * drawing and when computeVisibleItems measures how many items fit.
     */
    private int itemSpacing;
    private int itemCount;
    private int scrollIndex;
    /**
     * 1000 draws a scrolling list of the items in the visible window. 1001 draws only the selected
     * item, centred in menuRect, and makes the banner the tap target.
     */
    private int menuMode;
    private int itemY;
    /**
     * Index of the last item that fits in menuRect, so the window shows visibleCount + 1 items
     * starting at firstVisible. scrollIndex is the last index in the window.
     */
    private int visibleCount;
    private int firstVisible;
    /**
     * Area of the current list or popup. drawMenuItems lays items out in it, and onPointerDragged
     * reacts only to drags strictly inside it.
     */
    private Rect menuRect;
    /**
     * Rectangle a pointer release must land strictly inside to fire pendingKey. drawMenuItems sets
     * it from the item under the touch, and update sets it in state 13 from the mode button under
     * the touch.
     */
    private int hitX;
    private int hitY;
    private int hitWidth;
    private int hitHeight;
    /**
     * False while the mode screen's intro animation runs. The sparks, the cursor and the tap test
     * on the mode buttons only work once update sets it.
     */
    private boolean overlayShown;
    private int blinkTimer;
    /**
     * Bookkeeping for 300 ms ticks in state 0. tickCount holds the whole ticks reached on a frame,
     * and tickRemainder carries the leftover milliseconds to the next frame.
     */
    private long tickCount;
    private long tickRemainder;
    /**
     * Meteorite speed in FixedPoint form. update multiplies it by the elapsed milliseconds to get
     * pixels, so the motion does not depend on frame rate.
     */
    private static int meteoriteSpeed = FixedPoint.divide(10, 1000);
    /**
     * Fixed-point pixels still owed to the meteorites. update spends the whole part each frame and
     * keeps the fraction.
     */
    private int timeAccumulator;
    private int frameDelta;
    /**
     * Coordinates for the three meteorites, one slot per image: the current position in posX and
     * posY, and the point each one moves toward in targetX and targetY. startX and startY seed the
     * positions in loadImages, and startX.length also bounds the update and paint loops.
     */
    private int[] startX;
    private int[] startY;
    private int[] posX;
    private int[] posY;
    private int[] targetX;
    private int[] targetY;
    private Image[] flyingImages;
    private String tempText;
    private int textY;
    /**
     * Time of the last sound toggle. A toggle within 200 ms of it is ignored, so a key held across
     * frames does not flip sound on and off.
     */
    private long lastClickTime;
    /**
     * Backdrop for state 11. It is loaded on leaving state 5 and drawn only when it is not null.
     */
    private Image screenshot;
    /**
     * Scratch values that drawMenuItems reuses for each item's centring offset and font.
     */
    private int itemOffset;
    private byte itemFont;
    /**
     * State before the latest setState call. The setup for state 2 reads it to choose its soft-key
     * labels.
     */
    private int previousState;
    /**
     * Name being entered, six characters. setState(9) fills it with underscores, commandAction
     * replaces it with typed text, and finishNameEntry turns underscores into spaces.
     */
    private StringBuffer nameBuffer;
    private ScrollText nameDialog;
    /**
     * Top-left of the name box. drawNameEntry computes it, and the tap test in state 9 reads it,
     * so the box can only be hit after at least one paint in that state.
     */
    private int nameBoxX;
    private int nameBoxY;
    private int gridRows;
    private int gridCols;
    private int gridWidth;
    private int gridLeft;
    private String nameText;
    private TextBox nameInput;
    /**
     * Text prefilled into the name TextBox. It is cleared on entering state 9 and by Exit, and set
     * to the upper-cased name on Submit.
     */
    private String nameValue;
    private Command exitCommand;
    private Command submitCommand;
    /**
     * Key code the next pointer release sends to canvas. Taps arm -5 and vertical drags set -2 or
     * -1. It goes back to 0 after every release.
     */
    private int pendingKey;
    /**
     * Drag-start values. -1 means no touch is in progress, and they are reset on every release.
     */
    private int previousDragX;
    private int pointerX;
    private int pointerY;
    /**
     * Current touch point, reset to -1 on release. paint and update hit-test against it, so a tap
     * takes effect on the next frame, not inside the pointer callback.
     */
    private int touchX;
    private int touchY;
    /**
     * Set after the first horizontal swipe in states 0 and 2, so one touch sends one step. It also
     * changes which selection a touched list item updates in drawMenuItems, and it is cleared on
     * release.
     */
    private boolean dragLocked;

    /**
     * Sets defaults only; sprites, images and item arrays come later from init. pointerX, pointerY
     * and previousDragX start at -1, but touchX and touchY start at 0 until the first release sets
     * them to -1.
     */
    public GameScreen(GameCanvas canvas) {
        headerText = "";
        // -1 marks that no screen has been entered yet. The first setState call records it as
        // previousState.
        state = -1;
        itemSpacing = 20;
        // Starts in single-item mode, the same mode setState(0) chooses for the title screen.
        menuMode = 1001;
        firstVisible = 0;
        overlayShown = false;
        blinkTimer = 0;
        tickCount = 0L;
        tickRemainder = 0L;
        timeAccumulator = 0;
        frameDelta = 0;
        tempText = "";
        itemOffset = 0;
        previousState = 0;
        new StringBuffer("_ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        gridRows = 10;
        gridCols = 6;
        // gridWidth is (0 + 10) * 6 = 60 and gridLeft is (360 - 60) / 2 = 150. Together they give
        // the strip in which drawNameEntry centres the entered name.
        gridWidth = (0 + gridRows) * gridCols;
        gridLeft = (360 - gridWidth) / 2;
        nameValue = "";
        previousDragX = -1;
        pointerX = -1;
        pointerY = -1;
        selectedIndex = 0;
        mainSelection = 0;
        currentLevel = 0;
        this.canvas = canvas;
        stringTable = LocaleManager.getInstance();
        // Starting labels only. init replaces them according to the current sound flag and the
        // forced vibration setting.
        soundLabel = stringTable.getString(40);
        vibrationLabel = stringTable.getString(41);
    }

    /**
     * Builds the menus and animations, then enters state 0. Every load sits in one try whose catch
     * is empty, so a failure leaves later fields unset, yet setState(0) still runs.
     */
    public final void init() {
        try {
            mainItems = new String[7];
            // Seven main entries. Their order matters because the switch on mainSelection in
            // handleInput maps 0 to mode select, 1 to a new game, 2 and 5 to text screens, 3 to
            // scores, 4 to options and 6 to the exit confirmation.
            mainItems[0] = stringTable.getString(56);
            mainItems[1] = stringTable.getString(9);
            mainItems[2] = stringTable.getString(10);
            mainItems[3] = stringTable.getString(11);
            mainItems[4] = stringTable.getString(12);
            mainItems[5] = stringTable.getString(14);
            mainItems[6] = stringTable.getString(15);
            // The current slot must be loaded before ScoreStore.progressSaved is read just below.
            ScoreStore.loadCurrent(ScoreStore.slot);
            // The starting entry depends on progressSaved. Entry 0 is reachable only when it is
            // true.
            if (ScoreStore.progressSaved) {
                mainSelection = 0;
                currentLevel = 0;
            } else {
                mainSelection = 1;
                currentLevel = 1;
            }

            modeItems = new String[2];
            modeItems[0] = stringTable.getString(63);
            modeItems[1] = stringTable.getString(64);

            optionItems = new String[3];
            // The sound label follows the current flag, but the vibration flag is forced on every
            // time init runs, and its label is set to match.
            if (GameCanvas.soundEnabled) {
                soundLabel = stringTable.getString(40);
            } else {
                soundLabel = stringTable.getString(41);
            }
            GameCanvas.vibrationEnabled = true;
            vibrationLabel = stringTable.getString(42);
            optionItems[0] = soundLabel;
            optionItems[1] = vibrationLabel;

            // The options and in-game lists share soundLabel and vibrationLabel. The toggles write
            // the array entries directly, and setState(6) copies the labels into pauseItems again.
            optionItems[2] = stringTable.getString(18);
            pauseItems = new String[4];
            pauseItems[0] = stringTable.getString(19);
            pauseItems[1] = soundLabel;
            pauseItems[2] = vibrationLabel;
            pauseItems[3] = stringTable.getString(20);
            // Starting rectangle. setState(0) sets the same titleRect again straight after.
            menuRect = Layout.titleRect;

            Image highlightImage;
            // Each sheet is one row of equal-width frames, so the frame width is the sheet width
            // divided by the column count, here 6. Any pixels left over by the integer division
            // are dropped.
            int highlightWidth = (highlightImage = ImageLoader.loadImage(ImageLoader.menuHighlighterSprite, 1)).getWidth() / 6;
            int highlightHeight = highlightImage.getHeight();
            FrameSet highlightFrames;
            (highlightFrames = new FrameSet(1)).addSequence(highlightImage, new int[]{0, 0, 0, 0, 0, 0}, new int[]{highlightWidth, highlightWidth, highlightWidth, highlightWidth, highlightWidth, highlightWidth}, new int[]{highlightHeight, highlightHeight, highlightHeight, highlightHeight, highlightHeight, highlightHeight}, new int[]{0});
            // Sequence 1 rises to frame 5 and falls back over ten steps. update commits the
            // selection when the tile id reaches 5, and it returns to sequence 0 once a loop
            // completes.
            highlightFrames.addSequence(highlightImage, new int[]{1, 1, 1, 1, 1, 1}, new int[]{highlightWidth, highlightWidth, highlightWidth, highlightWidth, highlightWidth, highlightWidth}, new int[]{highlightHeight, highlightHeight, highlightHeight, highlightHeight, highlightHeight, highlightHeight}, new int[]{0, 1, 2, 3, 4, 5, 4, 3, 2, 1});
            bannerSprite = new Animator(highlightFrames, 0, 0);
            // Sequence 0 holds a single frame, so the banner is still until a step key plays
            // sequence 1.
            bannerSprite.setAnimation(0, true);

            Image fireImage;
            // One fire animator serves both fires drawn in state 0, so the two flames change frame
            // together.
            int fireWidth = (fireImage = ImageLoader.loadImage(ImageLoader.menuFire, 1)).getWidth() / 3;
            int fireHeight = fireImage.getHeight();
            FrameSet fireFrames;
            (fireFrames = new FrameSet(1)).addSequence(fireImage, new int[]{50, 50, 50}, new int[]{fireWidth, fireWidth, fireWidth}, new int[]{fireHeight, fireHeight, fireHeight}, new int[]{0, 1, 2, 1});
            fireSprite = new Animator(fireFrames, 0, 0);
            fireSprite.setAnimation(0, true);

            Image levelImage;
            // Seven columns. The same frame width is reused when loadImages swaps in the other
            // sheet, so both sheets need the same layout.
            int levelWidth = (levelImage = ImageLoader.loadImage(ImageLoader.levelSelectionSprite1, 1)).getWidth() / 7;
            int levelHeight = levelImage.getHeight();
            FrameSet levelFrames;
            (levelFrames = new FrameSet(1)).addSequence(levelImage, new int[]{30, 30, 30, 30, 30, 30, 30}, new int[]{levelWidth, levelWidth, levelWidth, levelWidth, levelWidth, levelWidth, levelWidth}, new int[]{levelHeight, levelHeight, levelHeight, levelHeight, levelHeight, levelHeight, levelHeight}, new int[]{6});
            // Sequence 1 is the intro, with frame 0 shown twice at the start. Once it has looped,
            // update switches to sequence 0, whose only frame is the last column, 6.
            levelFrames.addSequence(levelImage, new int[]{200, 200, 200, 200, 200, 200, 200}, new int[]{levelWidth, levelWidth, levelWidth, levelWidth, levelWidth, levelWidth, levelWidth}, new int[]{levelHeight, levelHeight, levelHeight, levelHeight, levelHeight, levelHeight, levelHeight}, new int[]{0, 0, 1, 2, 3, 4, 5, 6});
            animButton = new Animator(levelFrames, 0, 0);
            animButton.setAnimation(1, true);

            Image sparkImage;
            // Sparks drawn at fixed spots over the mode buttons after the intro. A second spark
            // appears only when unlockedMode is 1.
            int sparkWidth = (sparkImage = ImageLoader.loadImage(ImageLoader.selectedSparkSprite, 1)).getWidth() / 3;
            int sparkHeight = sparkImage.getHeight();
            FrameSet sparkFrames;
            (sparkFrames = new FrameSet(1)).addSequence(sparkImage, new int[]{100, 100, 100}, new int[]{sparkWidth, sparkWidth, sparkWidth}, new int[]{sparkHeight, sparkHeight, sparkHeight}, new int[]{0, 1, 2});
            highlightSprite = new Animator(sparkFrames, 0, 0);
            highlightSprite.setAnimation(0, true);

            Image arrowImage;
            // Two-column cursor that paint places over the selected mode button. Only update in
            // state 13 advances it, and only after the intro.
            int arrowWidth = (arrowImage = ImageLoader.loadImage(ImageLoader.arrowSprite, 1)).getWidth() / 2;
            int arrowHeight = arrowImage.getHeight();
            FrameSet arrowFrames;
            (arrowFrames = new FrameSet(1)).addSequence(arrowImage, new int[]{100, 100}, new int[]{arrowWidth, arrowWidth}, new int[]{arrowHeight, arrowHeight}, new int[]{0, 1});
            cursorSprite = new Animator(arrowFrames, 0, 0);

            Image starsImage;
            // Every star animator is built on this one FrameSet. update advances a single star
            // chosen at random per call, so the stars change at uneven times.
            int starsWidth = (starsImage = ImageLoader.loadImage(ImageLoader.gameStars, 2)).getWidth() / 6;
            int starsHeight = starsImage.getHeight();
            FrameSet starsFrames;
            (starsFrames = new FrameSet(1)).addSequence(starsImage, new int[]{200, 200, 200, 200, 200, 200}, new int[]{starsWidth, starsWidth, starsWidth, starsWidth, starsWidth, starsWidth}, new int[]{starsHeight, starsHeight, starsHeight, starsHeight, starsHeight, starsHeight}, new int[]{0, 1, 2, 3, 4, 5});
            // One stars animator is made per entry in Layout.menuStarX, so menuStarX and menuStarY
            // must be the same length.
            starSprites = new Animator[Layout.menuStarX.length];

            for (int i = 0; i < starSprites.length; ++i) {
                starSprites[i] = new Animator(starsFrames, 0, 0);
                starSprites[i].setAnimation(0, true);
            }

            // Must follow the creation of animButton, because loadImages calls its setImage.
            loadImages();
        } catch (Exception e) {
        }
        // Placed outside the try, so the first screen is entered even when loading threw.
        setState(0);
    }

    /**
     * Loads the backdrop, the name-box arrows, the meteorites and the soft-key images, and
     * restarts the meteorite paths. Its own empty catch stops at the first failure and leaves the
     * rest unset. finishNameEntry calls it again when unlockedMode is 0.
     */
    public final void loadImages() {
        try {
            menuBackground = null;
            background = ImageLoader.loadImage(ImageLoader.menuOtherBg, 1);
            upArrowImage = ImageLoader.loadImage(ImageLoader.menuUpArrow, 1);
            downArrowImage = ImageLoader.loadImage(ImageLoader.menuDownArrow, 1);
            // Only the sheet for the current unlockedMode is kept. The other one is unloaded first,
            // and both sequences of animButton are pointed at the kept image.
            if (ScoreStore.unlockedMode == 0) {
                ImageLoader.unloadMenuImage(ImageLoader.levelSelectionSprite2, 1);
                animButton.setImage(ImageLoader.loadImage(ImageLoader.levelSelectionSprite1, 1), 1);
                animButton.setImage(ImageLoader.loadImage(ImageLoader.levelSelectionSprite1, 1), 0);
            } else {
                ImageLoader.unloadMenuImage(ImageLoader.levelSelectionSprite1, 1);
                animButton.setImage(ImageLoader.loadImage(ImageLoader.levelSelectionSprite2, 1), 1);
                animButton.setImage(ImageLoader.loadImage(ImageLoader.levelSelectionSprite2, 1), 0);
            }

            // The arrays are recreated here, so each reload restarts all three flights from their
            // start points.
            flyingImages = new Image[3];
            flyingImages[0] = ImageLoader.loadImage(ImageLoader.meteorite1, 1);
            flyingImages[1] = ImageLoader.loadImage(ImageLoader.meteorite2, 1);
            flyingImages[2] = ImageLoader.loadImage(ImageLoader.meteorite3, 1);

            startX = new int[3];
            startY = new int[3];
            posX = new int[3];
            posY = new int[3];
            targetX = new int[3];
            targetY = new int[3];


            // Meteorite 0 starts at a random x between 30 and 180, just above the top, and aims
            // past the left edge. With 1 px steps, x reaches -24 after 54 to 204 steps while y is
            // still on screen, so the respawn rule in update gives it a new random path.
            startX[0] = Utils.randomRange(30, 180);
            startY[0] = -24;
            posX[0] = startX[0];
            posY[0] = startY[0];
            targetX[0] = -24;
            targetY[0] = 680;
            // Meteorite 1 starts at a fixed spot and drifts right to x 180. Since 180 lies inside
            // the screen, the x respawn never fires for it once it sits on 180, so only its y
            // restarts and x stays 180 until loadImages runs again.
            startX[1] = 150;
            startY[1] = -48;
            posX[1] = startX[1];
            posY[1] = startY[1];
            targetX[1] = 180;
            targetY[1] = 640;
            // Meteorite 2 behaves like meteorite 0 but starts between x 60 and 160 and aims lower,
            // at y 740.
            startX[2] = Utils.randomRange(60, 160);
            startY[2] = -50;
            posX[2] = startX[2];
            posY[2] = startY[2];
            targetX[2] = -24;
            targetY[2] = 740;

            // Soft-key images, indexed by the leftSoftType and rightSoftType values 0 to 3.
            softKeyImage0 = ImageLoader.loadImage(ImageLoader.yesButton, 1);
            softKeyImage1 = ImageLoader.loadImage(ImageLoader.noButton, 1);
            softKeyImage2 = ImageLoader.loadImage(ImageLoader.backButton, 1);
            softKeyImage3 = ImageLoader.loadImage(ImageLoader.backSpaceButton, 1);

        } catch (Exception e) {
        }
    }

    /**
     * Advances time-based animation for the current screen, given the elapsed milliseconds. Most
     * states do nothing here. State 0 runs the title animation, and state 13 runs the mode intro
     * and its tap hit test.
     */
    public final void update(long time) {
        switch (state) {

            case 1:
                // State 1 feeds its popup a fixed 50 ms per call instead of the measured time,
                // unlike states 4, 11 and 12.
                if (popup != null) {
                    popup.update(50L);
                }
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:

                if (popup != null) {
                    popup.update(time);
                }
                break;
            case 5:
                break;
            case 6:
                // Music is stopped on every update call while the in-game menu is open.
                if (SoundPlayer.isMusicPlaying()) {
                    SoundPlayer.stopMusic();
                }
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                break;
            case 11:

                if (popup != null) {
                    popup.update(time);
                }
                break;
            case 12:
                if (popup != null) {
                    popup.update(time);
                }
                break;
            case 13:
                // The intro advances every call. The sparks and cursor advance only after
                // overlayShown is set.
                this.animButton.advance();
                if (this.overlayShown) {
                    this.highlightSprite.advance();
                    this.cursorSprite.advance();
                }

                // After one full loop of the intro, the animator switches to sequence 0 without
                // looping, so the last frame stays on screen.
                if (this.animButton.getLoops() > 0) {
                    this.overlayShown = true;
                    this.animButton.setAnimation(0, false);
                }

                if (this.overlayShown) {
                    // Tests the current touch against the two mode buttons. A hit arms -5, moves
                    // selectedIndex to that button and sizes the release target to the cursor
                    // sprite. Since touchX is -1 after a release, nothing matches until the next
                    // press.
                    for (int i = 0; i < 2; ++i) {
                        if (this.touchX > Layout.modeButtonX[i] && this.touchX < Layout.modeButtonX[i] + this.animButton.getWidth() && this.touchY > Layout.modeButtonY[i] && this.touchY < Layout.modeButtonY[i] + this.animButton.getHeight()) {
                            this.pendingKey = -5;
                            this.selectedIndex = i;
                            this.hitX = Layout.modeButtonX[i];
                            this.hitY = Layout.modeButtonY[i];
                            this.hitWidth = this.cursorSprite.getWidth();
                            this.hitHeight = this.cursorSprite.getHeight();
                            this.updateScroll(this.selectedIndex);
                        }
                    }
                }

                return;
            case 15:
                break;
            case 0:
                // Advances one randomly chosen star per call, so a star only changes frame when it
                // is picked.
                starSprites[Utils.randomRange(0, starSprites.length - 1)].advance();
                fireSprite.advance();

                // With 100 ms frames, tickCount stays 0 for two calls while tickRemainder grows to
                // 200. On the third call it becomes 1 and the remainder returns to 0. Because of
                // the short-circuit, blinkTimer is decremented only on frames with a tick, and it
                // is reset to 640 once it was already below 0.
                tickCount = (time + tickRemainder) / 300L;
                tickRemainder += time - tickCount * 300L;
                if (tickCount > 0 && (blinkTimer--) < 0) {
                    blinkTimer = 640;
                }

                // Each call adds time times meteoriteSpeed to a fixed-point accumulator, and only
                // its whole part becomes frameDelta, so slow frames still move the meteorites. For
                // example, if meteoriteSpeed holds 10/1000 in fixed point, 150 ms adds 1.5;
                // frameDelta becomes 1 and 0.5 stays behind for the next frame.
                timeAccumulator += FixedPoint.multiply(meteoriteSpeed, FixedPoint.toFixed((int) time));
                frameDelta = FixedPoint.toInt(timeAccumulator);
                if (frameDelta > 0) {
                    for (int i = 0; i < startX.length; ++i) {
                        // x moves toward targetX by frameDelta each step. A meteorite respawns at
                        // a random top position only once x sits exactly on its target and that
                        // target lies at or outside -24 or 360, where it is not drawn. A step that
                        // overshoots the target makes x oscillate around it.
                        if (posX[i] < targetX[i]) {
                            posX[i] += frameDelta;
                        } else if (posX[i] > targetX[i]) {
                            posX[i] -= frameDelta;
                        } else if (posX[i] <= -24 || posX[i] >= 360) {
                            posY[i] = Utils.randomRange(-48, -24);
                            targetY[i] = Utils.randomRange(640, 740);
                            posX[i] = Utils.randomRange(0, 360);
                            targetX[i] = Utils.randomRange(0, 360);
                        }

                        // y steps by frameDelta in the same way as x, so paths run at 45 degrees
                        // until one axis arrives. When y lands exactly on its target, the
                        // meteorite returns above the top with a new target between 640 and 740,
                        // and x is left as it is.
                        if (posY[i] < targetY[i]) {
                            posY[i] += frameDelta;
                        } else if (posY[i] > targetY[i]) {
                            posY[i] -= frameDelta;
                        } else {
                            posY[i] = Utils.randomRange(-48, -24);
                            targetY[i] = Utils.randomRange(640, 740);
                        }
                    }

                    // Removes the spent whole pixels once for all three meteorites, since they all
                    // moved by the same frameDelta.
                    timeAccumulator = FixedPoint.subtract(timeAccumulator, FixedPoint.toFixed(frameDelta));
                }

                bannerSprite.advance();
                if (bannerSprite.getTileId() == 5) {
                    mainSelection = currentLevel;
                    updateScroll(mainSelection);
                }

                // After the swing completes a loop, the banner goes back to its still sequence.
                if (bannerSprite.getLoops() > 0) {
                    bannerSprite.setAnimation(0, true);
                }

            // Case 0 falls through to this return once its work is done.
            default:
                return;
        }
    }

    /**
     * Reads GameCanvas key bits for the current state and acts on them. In most states 131072, 16
     * and 1024 confirm, and 262144 goes back. Cases ending in break reach the final clearKeys, so
     * a press acts once. Cases 4, 11, 12 and 13 return without it and leave unconsumed bits for
     * the next frame.
     */
    public final void handleInput() {
        switch (state) {
            case 1:
                if (popup != null) {
                    popup.handleInput();
                }

                // Back leaves the text screen for the title screen and releases the popup. The
                // popup field still refers to it after setState(0).
                if (GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                    popup.release();
                    GameCanvas.consumeKey(262144);
                }
                break;

            case 2:
                // Which keys exit depends on the soft-key types. Entered from the main menu, the
                // code after setState(2) makes left -1 and right 2, so only 262144 exits. Entered
                // from state 7, the types end as left 0 and right -1, so only the confirm bits
                // exit.
                if (leftSoftType != -1 && (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024))) {
                    setState(0);
                }

                if (rightSoftType != -1 && GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                }

                // With two tables, stepping either way toggles selectedIndex between 0 and 1,
                // which paint uses to pick table A or table B. These bits do not move the list
                // window in updateScroll.
                if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(512)) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                        updateScroll(selectedIndex);
                    } else {
                        selectedIndex = itemCount - 1;
                        updateScroll(selectedIndex);
                    }
                } else if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(2048)) {
                    if (selectedIndex < itemCount - 1) {
                        ++selectedIndex;
                        updateScroll(selectedIndex);
                    } else {
                        selectedIndex = 0;
                        updateScroll(selectedIndex);
                    }
                }

                GameCanvas.clearKeys();
                return;
            case 3:
                if (GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                } else if (menuMode == 1000) {
                    if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(128)) {
                        if (selectedIndex > 0) {
                            --selectedIndex;
                            updateScroll(selectedIndex);
                        } else {
                            selectedIndex = itemCount - 1;
                            updateScroll(selectedIndex);
                        }
                    } else if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8192)) {
                        if (selectedIndex < itemCount - 1) {
                            ++selectedIndex;
                            updateScroll(selectedIndex);
                        } else {
                            selectedIndex = 0;
                            updateScroll(selectedIndex);
                        }
                    } else if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(1024)) {
                        // Confirm acts on the highlighted option. 0 toggles sound, 1 toggles
                        // vibration, and 2 opens the confirmation popup of state 7.
                        switch (selectedIndex) {
                            case 0:
                                if (System.currentTimeMillis() - lastClickTime > 200L) {
                                    lastClickTime = System.currentTimeMillis();
                                    // Turning sound on plays effect 4 as feedback; turning it off
                                    // is silent.
                                    if (GameCanvas.soundEnabled) {
                                        GameCanvas.soundEnabled = false;
                                        soundLabel = stringTable.getString(41);
                                        optionItems[0] = soundLabel;
                                    } else {
                                        GameCanvas.soundEnabled = true;
                                        soundLabel = stringTable.getString(40);
                                        optionItems[0] = soundLabel;
                                        SoundPlayer.playSfx((byte) 4, 1);
                                    }
                                }
                                break;
                            case 1:
                                // Vibration toggles without the 200 ms guard. Switching it on
                                // vibrates for 100 ms as feedback.
                                if (!GameCanvas.vibrationEnabled) {
                                    GameCanvas.vibrationEnabled = true;
                                    vibrationLabel = stringTable.getString(42);
                                    optionItems[1] = vibrationLabel;
                                    Utils.vibrate(100);
                                } else {
                                    GameCanvas.vibrationEnabled = false;
                                    vibrationLabel = stringTable.getString(43);
                                    optionItems[1] = vibrationLabel;
                                }
                                break;
                            case 2:
                                // The popup is centred horizontally and set 40 px below the
                                // vertical centre. For example, a viewHeight of 160 gives y = (640
                                // - 160) / 2 + 40 = 280.
                                popup = new ScrollText(stringTable.getString(39), (byte) 5, 0, 30, 360, 160);
                                popup.setPosition((360 - popup.viewWidth) / 2, (640 - popup.viewHeight) / 2 + 40);
                                leftSoftLabel = stringTable.getString(23);
                                rightSoftLabel = stringTable.getString(24);
                                leftSoftType = 0;
                                rightSoftType = 1;
                                setState(7);
                        }
                    }
                }

                GameCanvas.clearKeys();
                break;
            case 6:
                // Back is ignored in the in-game menu, so the only way out is through one of its
                // entries.
                if (!GameCanvas.isKeyPressed(262144)) {
                    if (menuMode == 1000) {
                        if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(128)) {
                            if (selectedIndex > 0) {
                                --selectedIndex;
                                updateScroll(selectedIndex);
                            } else {
                                selectedIndex = itemCount - 1;
                                updateScroll(selectedIndex);
                            }
                        } else if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8192)) {
                            if (selectedIndex < itemCount - 1) {
                                ++selectedIndex;
                                updateScroll(selectedIndex);
                            } else {
                                selectedIndex = 0;
                                updateScroll(selectedIndex);
                            }
                        } else if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(1024)) {
                            switch (selectedIndex) {
                                case 0:
                                    // Resuming unloads the menu assets before control returns to
                                    // play.
                                    canvas.unloadMenus();
                                    canvas.resumeGame();
                                    break;
                                case 1:
                                    if (System.currentTimeMillis() - lastClickTime > 200L) {
                                        lastClickTime = System.currentTimeMillis();
                                        if (GameCanvas.soundEnabled) {
                                            GameCanvas.soundEnabled = false;
                                            soundLabel = stringTable.getString(41);
                                            pauseItems[1] = soundLabel;
                                        } else {
                                            GameCanvas.soundEnabled = true;
                                            soundLabel = stringTable.getString(40);
                                            pauseItems[1] = soundLabel;
                                            SoundPlayer.playSfx((byte) 4, 1);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (!GameCanvas.vibrationEnabled) {
                                        GameCanvas.vibrationEnabled = true;
                                        vibrationLabel = stringTable.getString(42);
                                        pauseItems[2] = vibrationLabel;
                                        Utils.vibrate(100);
                                    } else {
                                        GameCanvas.vibrationEnabled = false;
                                        vibrationLabel = stringTable.getString(43);
                                        pauseItems[2] = vibrationLabel;
                                    }
                                    break;
                                case 3:
                                    // Besides opening the quit confirmation, this resets the
                                    // main-menu cursor to the first reachable entry: 0 when
                                    // progress is saved, 1 otherwise. setState(0) then starts from
                                    // it after the confirm in state 8.
                                    popup = new ScrollText(stringTable.getString(49), (byte) 5, 360);
                                    popup.setPosition((360 - popup.viewWidth) / 2, (640 - popup.viewHeight) / 2);
                                    leftSoftLabel = stringTable.getString(23);
                                    rightSoftLabel = stringTable.getString(24);
                                    leftSoftType = 0;
                                    rightSoftType = 1;
                                    if (ScoreStore.progressSaved) {
                                        currentLevel = 0;
                                        mainSelection = 0;
                                    } else {
                                        currentLevel = 1;
                                        mainSelection = 1;
                                    }

                                    setState(8);
                            }
                        }
                    }
                }

                GameCanvas.clearKeys();
                break;
            case 0:
                // Bits 8 and 512 step back, and 4 and 2048 step forward, through the main entries.
                // Both directions wrap and start the banner swing.
                if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(512)) {
                    bannerSprite.setAnimation(1, true);
                    if (currentLevel > 0) {
                        --currentLevel;
                        // When ScoreStore.progressSaved is false, entry 0 is skipped while moving
                        // up. Reaching it wraps to the last item.
                        if (!ScoreStore.progressSaved && currentLevel == 0) {
                            currentLevel = itemCount - 1;
                        }

                        mainSelection = currentLevel;
                    } else {
                        currentLevel = itemCount - 1;
                        mainSelection = currentLevel;
                    }

                    updateScroll(currentLevel);
                } else if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(2048)) {
                    bannerSprite.setAnimation(1, true);
                    // Forward wraps to 1 instead of 0 when progressSaved is false, matching the
                    // skip on the way back. For example, with progressSaved false, forward from 6
                    // gives 1, and back from 1 gives 6.
                    if (currentLevel < itemCount - 1) {
                        ++currentLevel;
                    } else if (!ScoreStore.progressSaved) {
                        currentLevel = 1;
                    } else {
                        currentLevel = 0;
                    }

                    mainSelection = currentLevel;
                    updateScroll(currentLevel);
                    GameCanvas.consumeKey(4);
                } else if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024)) {
                    // mainSelection decides the action. After any step above it equals
                    // currentLevel.
                    switch (mainSelection) {

                        case 0:
                            setState(13);
                            break;
                        case 1:
                            // A new game resets both score sets and both limits before name entry.
                            // When progressSaved is true, state 15 asks first and then runs the
                            // same reset.
                            if (!ScoreStore.progressSaved) {
                                ScoreStore.resetGame(0);
                                ScoreStore.resetGame(1);
                                ScoreStore.limitA = 4;
                                ScoreStore.limitB = 8;
                                mainSelection = 1;
                                currentLevel = 1;
                                nameValue = "";
                                setState(9);
                            } else {
                                setState(15);
                            }
                            break;
                        case 2:
                            // State 1 shows a scrolling text panel sized to Layout.optionsRect.
                            // menuRect is set to the same rectangle so that vertical drags inside
                            // the text scroll it.
                            setState(1);
                            menuRect = Layout.optionsRect;
                            popup = new ScrollText(stringTable.getString(31), (byte) 8, menuRect.x, menuRect.y, menuRect.width, menuRect.height);
                            headerText = stringTable.getString(10);
                            rightSoftLabel = stringTable.getString(22);
                            leftSoftLabel = "";
                            rightSoftType = 2;
                            leftSoftType = 0;
                            GameCanvas.consumeKey(131072);
                            break;
                        case 3:
                            // These soft-key values are set after setState(2) and override what it
                            // chose, leaving only the right key active.
                            setState(2);
                            leftSoftLabel = "";
                            rightSoftLabel = stringTable.getString(22);
                            leftSoftType = -1;
                            rightSoftType = 2;
                            GameCanvas.consumeKey(131072);
                            break;
                        case 4:
                            // Options use the scrolling list mode. computeVisibleItems sizes the
                            // window for the three entries inside Layout.menuRect.
                            setState(3);
                            menuMode = 1000;
                            menuRect = Layout.menuRect;
                            computeVisibleItems(optionItems, menuRect);
                            selectedIndex = 0;
                            itemCount = optionItems.length;
                            leftSoftLabel = stringTable.getString(21);
                            rightSoftLabel = stringTable.getString(22);
                            leftSoftType = 0;
                            rightSoftType = 2;
                            headerText = stringTable.getString(12);
                            break;
                        case 5:
                            setState(4);
                            menuRect = Layout.scoreRect;
                            // Joins string 0, then " |v" and the MIDlet-Version attribute from the
                            // application descriptor, then string 32. If that attribute is absent,
                            // getAppProperty returns null and the text shows "null" in its place.
                            String aboutContents = "";
                            aboutContents += stringTable.getString(0);
                            String version = GameMIDlet.instance.getAppProperty("MIDlet-Version");
                            aboutContents += " |v" + version;
                            aboutContents += stringTable.getString(32);
                            popup = new ScrollText(aboutContents, (byte) 8, menuRect.x, menuRect.y, menuRect.width, menuRect.height);
                            popup.scrollOffset = 0;
                            headerText = stringTable.getString(14);
                            rightSoftLabel = stringTable.getString(22);
                            leftSoftLabel = "";
                            leftSoftType = -1;
                            rightSoftType = 2;
                            GameCanvas.consumeKey(131072);
                            break;
                        case 6:
                            setState(5);
                            // Confirm in state 5 leads on to state 11, and back returns to the
                            // title screen.
                            popup = new ScrollText(stringTable.getString(38), (byte) 5, 360);
                            popup.setPosition((360 - popup.viewWidth) / 2, (640 - popup.viewHeight) / 2);
                            leftSoftLabel = stringTable.getString(23);
                            rightSoftLabel = stringTable.getString(24);
                            leftSoftType = 0;
                            rightSoftType = 1;
                            GameCanvas.consumeKey(131072);
                            break;
                        case 13:
                            setState(12);
                            menuRect = Layout.gameRect;
                            popup = new ScrollText(stringTable.getString(61), (byte) 8, menuRect.x, menuRect.y, menuRect.width, menuRect.height);
                            popup.highlightFontId = 0;
                            headerText = stringTable.getString(62);
                            rightSoftLabel = stringTable.getString(22);
                            leftSoftLabel = "";
                            rightSoftType = -1;
                            leftSoftType = 0;
                            GameCanvas.consumeKey(131072);

                    }
                }

                GameCanvas.clearKeys();
                break;
            case 4:
                if (popup != null) {
                    popup.handleInput();
                }

                if (GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                    popup.release();
                }
                return;
            case 5:
                if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024)) {
                    // The backdrop and long text for state 11 are prepared here. Confirming state
                    // 11 then quits the application.
                    screenshot = ImageLoader.loadImage(ImageLoader.menuOtherBg, 1);
                    String instructions = stringTable.getString(51);
                    instructions += "|v";
                    String version = GameMIDlet.instance.getAppProperty("MIDlet-Version");
                    instructions += version;
                    instructions += stringTable.getString(52);
                    popup = new ScrollText(instructions, (byte) 5, 0, 150, 360, 600);
                    leftSoftLabel = stringTable.getString(47);
                    rightSoftLabel = "";
                    leftSoftType = 0;
                    rightSoftType = -1;
                    setState(11);
                }

                if (GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                }

                GameCanvas.clearKeys();
                break;
            case 7:
                if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024)) {
                    // Confirming reloads the stored info and empties both score tables, then opens
                    // the high-score view.
                    ScoreStore.loadGameInfo();
                    ScoreStore.initSlotA();
                    ScoreStore.initSlotB();
                    setState(2);
                }

                // Back returns to options. setState(3) has no case of its own, so menuMode,
                // menuRect and itemCount stay as the options list set them. The soft-key types are
                // restored here because opening this popup changed them.
                if (GameCanvas.isKeyPressed(262144)) {
                    setState(3);
                    leftSoftType = 0;
                    rightSoftType = 2;
                }

                GameCanvas.clearKeys();
                break;
            case 8:
                if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024)) {
                    // The option labels are synced with the in-game values before returning to the
                    // menu and showing the menus.
                    optionItems[0] = soundLabel;
                    optionItems[1] = vibrationLabel;
                    setState(0);
                    canvas.showMenus();
                    canvas.stopGame();
                    GameCanvas.consumeKey(131072);
                    GameCanvas.consumeKey(16);
                    GameCanvas.consumeKey(1024);
                }

                // Back returns to the in-game menu, which setState(6) rebuilds with the current
                // sound and vibration labels.
                if (GameCanvas.isKeyPressed(262144)) {
                    setState(6);
                }

                GameCanvas.clearKeys();
                break;
            case 9:
                // Name entry by keys is handled in finishNameEntry. Typed text arrives through the
                // TextBox and commandAction instead.
                finishNameEntry();
                break;
            case 10:
                if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024)) {
                    setState(0);
                }

                GameCanvas.clearKeys();
                break;
            case 11:
                if (popup != null) {
                    popup.handleInput();
                }

                // Confirming releases the panel and quits the application through the MIDlet.
                if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024)) {
                    popup.release();
                    GameMIDlet.instance.quit();
                }
                return;

            case 12:
                if (popup != null) {
                    // Confirming here releases the popup and hands control from the menus to
                    // play.
                    popup.handleInput();
                }

                if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024)) {
                    popup.release();
                    canvas.unloadMenus();
                    GameCanvas.consumeKey(131072);
                    canvas.startGame();
                    GameCanvas.clearKeys();
                }
                return;

            case 13:
                // Back returns to the title screen. Steps use bits 1 and 128 backward and 2 and
                // 8192 forward, both wrapping over the two modes.
                if (GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                    GameCanvas.consumeKey(262144);
                } else if (menuMode == 1000) {
                    if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(128)) {
                        if (selectedIndex > 0) {
                            --selectedIndex;
                            updateScroll(selectedIndex);
                        } else {
                            selectedIndex = itemCount - 1;
                            updateScroll(selectedIndex);
                        }

                        GameCanvas.consumeKey(1);
                        GameCanvas.consumeKey(128);
                    } else if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8192)) {
                        if (selectedIndex < itemCount - 1) {
                            ++selectedIndex;
                            updateScroll(selectedIndex);
                        } else {
                            selectedIndex = 0;
                            updateScroll(selectedIndex);
                        }

                        GameCanvas.consumeKey(2);
                        GameCanvas.consumeKey(8192);
                    } else if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024)) {
                        // The second entry chooses slot 1 only when unlockedMode is 1. Otherwise
                        // only entry 0 leads on to state 12, and the current slot is reloaded
                        // either way.
                        if (ScoreStore.unlockedMode == 1 && selectedIndex == 1) {
                            ScoreStore.slot = 1;
                            setState(12);
                        } else if (selectedIndex == 0) {
                            ScoreStore.slot = 0;
                            setState(12);
                        }

                        ScoreStore.loadCurrent(ScoreStore.slot);
                        GameCanvas.consumeKey(131072);
                    }

                    // The confirm bits are consumed here even when a step happened or no mode was
                    // chosen, so the same press is not read again on a later frame.
                    GameCanvas.consumeKey(131072);
                    GameCanvas.consumeKey(16);
                    GameCanvas.consumeKey(1024);
                }
                return;
            case 15:
                // Unlike the direct new-game path, nameValue is not cleared here, but setState(9)
                // clears it anyway.
                if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024)) {
                    ScoreStore.resetGame(0);
                    ScoreStore.resetGame(1);
                    ScoreStore.limitA = 4;
                    ScoreStore.limitB = 8;
                    mainSelection = 1;
                    currentLevel = 1;
                    setState(9);
                }

                if (GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                }
                break;
            default:
                return;
        }

        GameCanvas.clearKeys();
    }

    /**
     * Clears the 360 by 640 area to black and draws the current state. Most states draw the
     * backdrop, their content, a header centred in font 3 at y 20, and the soft keys. Unknown
     * states keep only the black fill.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 640);

        switch (state) {
            case 1: {
                graphics.drawImage(background, 0, 0, 0);
                popup.paint(graphics);
                // (360 - width) / 2 centres the header; a 100 px wide header starts at x 130.
                Font.drawText(graphics, headerText, (360 - Font.stringWidth(headerText, (byte) 3)) / 2, 20, 3);
                drawRightSoftKey(graphics);
                return;
            }
            case 2: {
                graphics.drawImage(background, 0, 0, 0);
                Font.drawText(graphics, headerText, (360 - Font.stringWidth(headerText, (byte) 3)) / 2, 20, 3);
                // The selection art is centred on x 180 at the top of menuRect. drawMenuItems in
                // mode 1001 then writes the chosen table's name in the middle of menuRect.
                graphics.drawImage(ImageLoader.loadImage(ImageLoader.highScoreSelection, 1), 180 - ImageLoader.loadImage(ImageLoader.highScoreSelection, 1).getWidth() / 2, menuRect.y, 0);
                drawMenuItems(graphics, modeItems, menuMode, 2, menuRect, selectedIndex);
                // Rows are laid out from y 150. If font 4 is 20 px high, the column titles sit at
                // y 205, the 2 px rule at 228, and the five rows at 263, 318, 373, 428 and 483.
                textY = 150;
                textY += Font.getFontHeight(4) + 35;
                tempText = stringTable.getString(77);
                Font.drawText(graphics, tempText, 1, textY, 4);
                tempText = stringTable.getString(78);
                // Three columns: names left-aligned at x 1, stages centred 7 px right of x 180,
                // and scores right-aligned to x 359.
                Font.drawText(graphics, tempText, 180 - Font.stringWidth(tempText, (byte) 4) / 2 + 7, textY, 4);
                tempText = stringTable.getString(79);
                Font.drawText(graphics, tempText, 359 - Font.stringWidth(tempText, (byte) 4), textY, 4);
                textY = textY + Font.getFontHeight(4) + 3;
                graphics.setColor(1928927);
                graphics.fillRect(3, textY, 354, 2);
                textY += 35;
                // selectedIndex 0 draws table A and 1 draws table B; five rows are read from each.
                if (selectedIndex == 0) {
                    for (int i = 0; i < 5; ++i) {
                        ScoreStore.scoreNamesA[i].equals("PLAYER");

                        Font.drawText(graphics, ScoreStore.scoreNamesA[i], 1, textY, 4);
                        tempText = "";
                        tempText += ScoreStore.stagesA[i];
                        Font.drawText(graphics, tempText, 180 - Font.stringWidth(tempText, (byte) 4) / 2 + 7, textY, 4);
                        tempText = "";
                        tempText += ScoreStore.scoresA[i];
                        Font.drawText(graphics, tempText, 359 - Font.stringWidth(tempText, (byte) 4), textY, 4);
                        textY = textY + Font.getFontHeight(4) + 35;
                    }
                } else if (selectedIndex == 1) {
                    for (int i = 0; i < 5; ++i) {
                        ScoreStore.scoreNamesB[i].equals("PLAYER");

                        Font.drawText(graphics, ScoreStore.scoreNamesB[i], 1, textY, 4);
                        tempText = "";
                        tempText += ScoreStore.stagesB[i];
                        Font.drawText(graphics, tempText, 180 - Font.stringWidth(tempText, (byte) 4) / 2 + 7, textY, 4);
                        tempText = "";
                        tempText += ScoreStore.scoresB[i];
                        Font.drawText(graphics, tempText, 359 - Font.stringWidth(tempText, (byte) 4), textY, 4);
                        textY = textY + Font.getFontHeight(4) + 35;
                    }
                }

                // Draw soft keys
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 3: {
                graphics.drawImage(background, 0, 0, 0);
                Font.drawText(graphics, headerText, (360 - Font.stringWidth(headerText, (byte) 3)) / 2, 20, 3);
                drawMenuItems(graphics, optionItems, menuMode, 2, menuRect, selectedIndex);
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 4: {
                graphics.drawImage(background, 0, 0, 0);
                try {
                    popup.paint(graphics);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Font.drawText(graphics, headerText, (360 - Font.stringWidth(headerText, (byte) 3)) / 2, 20, 3);
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                graphics.drawImage(background, 0, 0, 0);
                popup.paint(graphics);
                // Draw soft keys
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 6: {
                graphics.drawImage(background, 0, 0, 0);
                Font.drawText(graphics, headerText, (360 - Font.stringWidth(headerText, (byte) 3)) / 2, 20, 3);
                drawMenuItems(graphics, pauseItems, menuMode, 2, menuRect, selectedIndex);
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 7: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                graphics.drawImage(background, 0, 0, 0);
                popup.paint(graphics);
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 8: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                graphics.drawImage(background, 0, 0, 0);
                popup.paint(graphics);

                // Draw soft keys
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 9: {
                this.drawNameEntry(graphics);
                // Draw soft keys
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 10: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                graphics.drawImage(background, 0, 0, 0);
                popup.paint(graphics);
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 11: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                // The backdrop is optional here. The panel is drawn over black when the image
                // failed to load.
                if (screenshot != null) {
                    graphics.drawImage(screenshot, 0, 0, 0);
                }
                popup.paint(graphics);
                // Draw soft keys
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 12: {
                graphics.drawImage(background, 0, 0, 0);
                popup.paint(graphics);
                Font.drawText(graphics, headerText, (360 - Font.stringWidth(headerText, (byte) 3)) / 2, 20, 3);
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 13: {
                graphics.drawImage(background, 0, 0, 0);

                Font.drawText(graphics, headerText, (360 - Font.stringWidth(headerText, (byte) 3)) / 2, 20, 3);
                // Draw level selection sprites
                animButton.paint(graphics, 0, 243);
                if (overlayShown) {
                    // Sparks mark the mode buttons, the second only when unlockedMode is 1. The
                    // cursor follows selectedIndex through Layout.modeButtonX and
                    // Layout.modeButtonY.
                    highlightSprite.paint(graphics, 138, 218);
                    if (ScoreStore.unlockedMode == 1) {
                        highlightSprite.paint(graphics, 138, 340);
                    }
                    cursorSprite.paint(graphics, Layout.modeButtonX[selectedIndex], Layout.modeButtonY[selectedIndex]);
                }

                // With unlockedMode 0, selecting the second entry shows message 57 below the pause
                // area instead of starting.
                if (ScoreStore.unlockedMode == 0 && selectedIndex == 1) {
                    Font.drawText(graphics, stringTable.getString(57), 180 - Font.stringWidth(stringTable.getString(57), (byte) 3) / 2, Layout.pauseRect.y + Layout.pauseRect.height, 3);
                }

                // Draw soft keys
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 15: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);
                graphics.drawImage(background, 0, 0, 0);
                popup.paint(graphics);

                // Draw soft keys
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 640);

                // A meteorite is drawn only while its top-left lies strictly inside -24 to 360
                // across and -24 to 640 down. This keeps the respawn points, at x -24 or at y
                // between -48 and -24, hidden.
                for (int i = 0; i < startX.length; ++i) {
                    if (posX[i] > -24 && posX[i] < 360 && posY[i] > -24 && posY[i] < 640) {
                        graphics.drawImage(flyingImages[i], posX[i], posY[i], 0);
                    }
                }

                // Draw order gives the layering: meteorites behind the earth, fires and ship, then
                // the entry label, the banner sprite and the stars on top.
                graphics.drawImage(ImageLoader.loadImage(ImageLoader.menuEarth, 1), Layout.earthX, 10, 0);
                fireSprite.paint(graphics, Layout.leftFireX, Layout.leftFireY);
                fireSprite.paint(graphics, Layout.rightFireX, Layout.rightFireY);
                graphics.drawImage(ImageLoader.loadImage(ImageLoader.menuShip, 1), Layout.shipX, Layout.shipY, 0);
                // State 0 uses mode 1001, so only mainItems[mainSelection] is drawn, centred in
                // titleRect, and the banner becomes the tap target.
                drawMenuItems(graphics, mainItems, menuMode, 2, menuRect, mainSelection);
                bannerSprite.paint(graphics, 77, 295);

                for (int i = 0; i < starSprites.length; ++i) {
                    starSprites[i].paint(graphics, Layout.menuStarX[i], Layout.menuStarY[i]);
                }

                // Draw soft keys
                this.drawLeftSoftKey(graphics);
                this.drawRightSoftKey(graphics);
                return;
            }
            default: {
            }
        }
    }

    /**
     * Keeps the list window around index i, the new selection, based on the key bits still set
     * this frame. A call made while none of bits 1, 128, 2 or 8192 is set changes nothing. For
     * example, with 7 items and visibleCount 3 the window shows 0 to 3; stepping forward to 4 with
     * bit 2 set moves firstVisible to 1 and scrollIndex to 4.
     */
    private void updateScroll(int i) {
        if (scrollIndex < itemCount - 1 && (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8192))) {
            if (i == scrollIndex + 1) {
                ++firstVisible;
                ++scrollIndex;
            }
        } else if (firstVisible > 0 && (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(128))) {
            if (i == firstVisible - 1) {
                --firstVisible;
                --scrollIndex;
            }
        }

        // Wrap-around. Reaching item 0 by stepping forward resets the window to the top. Reaching
        // the last item by stepping back shows the bottom window: with 7 items and visibleCount 3,
        // scrollIndex becomes 6 and firstVisible 3.
        if (i == 0 && (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8192))) {
            firstVisible = 0;
            scrollIndex = visibleCount;
        } else if (i == itemCount - 1 && (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(128))) {
            scrollIndex = itemCount - 1;
            firstVisible = scrollIndex - visibleCount;
        }
    }

    /**
     * Draws a menu into area and, in the same pass, hit-tests the current touch against each drawn
     * item, so a tap is resolved during the next paint. Any exception is caught and printed, which
     * ends the drawing for that frame.
     */
    private void drawMenuItems(Graphics graphics, String[] items, int mode, int columns, Rect area, int selected) {
        if (items != null) {
            try {
                int spareA = 0;
                int spareB = 0;
                this.itemY = area.y;
                if (mode == 1000) {
                    // Draws visibleCount + 1 items from firstVisible, so firstVisible +
                    // visibleCount must stay below items.length for the whole window to be drawn.
                    for (int index = firstVisible; index <= firstVisible + visibleCount; ++index) {

                        this.itemOffset = 0;

                        // The selected item uses font 2 and the others font 7. Each item is
                        // centred by its own width in that font.
                        if (index == selected) {

                            this.itemFont = 2;
                        } else {
                            this.itemFont = 7;
                        }

                        this.itemOffset = area.width - Font.stringWidth(items[index], this.itemFont);
                        this.itemOffset /= 2;

                        // itemY advances before drawing, so the first item sits one line height
                        // plus itemSpacing below area.y. With area.y 200, a 20 px font and spacing
                        // 20, items land at 240, 280 and 320.
                        this.itemY += Font.getFontHeight(this.itemFont) + this.itemSpacing;
                        int itemX = area.x + this.itemOffset;
                        int itemTop = this.itemY;
                        // A touch strictly inside an item's text box arms a -5 release. The
                        // release target is widened by 5 px on each side and by half the spacing
                        // above and below.
                        if (touchX > itemX && touchX < itemX + Font.stringWidth(items[index], this.itemFont) && touchY > itemTop && touchY < itemTop + Font.getFontHeight(this.itemFont)) {
                            this.pendingKey = -5;
                            selected = index;
                            this.hitX = itemX - 5;
                            this.hitY = itemTop - this.itemSpacing / 2;
                            this.hitWidth = Font.stringWidth(items[index], this.itemFont) + 10;
                            this.hitHeight = Font.getFontHeight(this.itemFont) + this.itemSpacing;
                            // In states 0, 3 and 6, a touch moves that state's selection unless a
                            // swipe has locked the drag. Otherwise both the local selected and
                            // selectedIndex follow the touch.
                            if (state == 0 && !this.dragLocked) {
                                mainSelection = index;
                            } else if (state == 3 && !this.dragLocked) {
                                this.selectedIndex = index;
                            } else if (state == 6 && !this.dragLocked) {
                                this.selectedIndex = index;
                            } else {
                                selected = index;
                                this.selectedIndex = index;
                            }

                            this.updateScroll(selected);
                        }

                        Font.drawText(graphics, items[index], itemX, itemTop, this.itemFont);

                    }
                } else if (mode == 1001) {
                    // Single-item mode draws items[selected] in font 3 at the centre of area.
                    Font.drawText(graphics, items[selected], area.x + (area.width - Font.stringWidth(items[selected], (byte) 3)) / 2, area.y + (area.height - Font.getFontHeight(3)) / 2, 3);
                    this.pendingKey = -5;
                    // The tap target becomes the banner at 77, 295, the spot where state 0 draws
                    // bannerSprite.
                    this.hitX = 77;
                    this.hitY = 295;
                    this.hitWidth = this.bannerSprite.getWidth();
                    this.hitHeight = this.bannerSprite.getHeight();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Finds how many items fit in area. It adds font 3's height plus itemSpacing per item and
     * keeps the last index whose running total still fits, in both visibleCount and scrollIndex,
     * with the window starting at 0. For example, a 100 px area with a 20 px font fits totals of
     * 40 and 80 but not 120, giving 1. If not even one item fits, both keep their earlier values.
     */
    private void computeVisibleItems(String[] items, Rect area) {
        int h = 0;
        this.firstVisible = 0;
        for (int i = 0; i < items.length; i++) {
            h = h + Font.getFontHeight(3) + itemSpacing;

            if (h <= area.height) {
                this.scrollIndex = i;
                this.visibleCount = i;
            }
        }
    }

    /**
     * Switches screens. It resets selectedIndex, records the old state in previousState, then sets
     * up the new state's mode, rectangle, labels and popup. States 1, 3, 4, 5, 7, 8 and 11 have no
     * case here, so their fields are set by the code that calls it.
     */
    public final void setState(int newState) {
        selectedIndex = 0;
        previousState = state;
        state = newState;

        switch (state) {

            case 0:
                // Entering the title screen reloads slot 0 and restores the cursor from
                // mainSelection.
                ScoreStore.loadCurrent(0);
                menuMode = 1001;
                menuRect = Layout.titleRect;
                currentLevel = this.mainSelection;
                // The window is sized even though state 0 draws in mode 1001. itemCount is set to
                // 7 for the wrap-around of the step keys.
                computeVisibleItems(mainItems, menuRect);
                itemCount = mainItems.length;
                leftSoftLabel = stringTable.getString(21);
                rightSoftLabel = "";
                leftSoftType = 0;
                rightSoftType = -1;
                headerText = "";
                break;
            case 2:
                // Both score sets are loaded on every entry, including the one right after the
                // reset in state 7.
                ScoreStore.loadScores(1);
                ScoreStore.loadScores(0);
                this.menuMode = 1001;
                menuRect = Layout.bannerRect;
                computeVisibleItems(modeItems, menuRect);
                selectedIndex = 0;
                itemCount = modeItems.length;

                if (previousState == 0) {
                    this.leftSoftLabel = "";
                    this.rightSoftLabel = stringTable.getString(22);
                    this.leftSoftType = -1;
                    this.rightSoftType = 2;
                } else {
                    this.leftSoftLabel = stringTable.getString(47);
                    this.rightSoftLabel = "";
                    this.leftSoftType = 0;
                    this.rightSoftType = -1;
                }

                this.leftSoftType = 0;
                this.rightSoftType = -1;
                headerText = stringTable.getString(11);
                break;
            case 6:
                menuMode = 1000;
                menuRect = Layout.helpRect;
                // The labels are copied in because the options toggles may have changed them since
                // pauseItems was last filled.
                computeVisibleItems(pauseItems, menuRect);
                pauseItems[1] = soundLabel;
                pauseItems[2] = vibrationLabel;
                selectedIndex = 0;
                itemCount = pauseItems.length;
                leftSoftLabel = stringTable.getString(21);
                rightSoftLabel = "";
                leftSoftType = 0;
                rightSoftType = -1;
                headerText = "";
                break;
            case 9: {
                nameValue = "";
                new StringBuffer("_ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                nameDialog = new ScrollText(stringTable.getString(44), (byte) 4, 360);
                nameDialog.setPosition(180 - nameDialog.viewWidth / 2, 50);
                // Six underscores mark empty places. finishNameEntry turns them into spaces and
                // trims the result.
                nameBuffer = new StringBuffer(6);
                nameBuffer.append("______");
            }
            break;
            case 10:
                // State 10 shows a popup whose only exit is the confirm bits, handled in
                // handleInput.
                popup = new ScrollText(stringTable.getString(58), (byte) 5, 360);
                popup.setPosition((360 - popup.viewWidth) / 2, (640 - popup.viewHeight) / 2);
                leftSoftLabel = stringTable.getString(23);
                rightSoftLabel = stringTable.getString(24);
                leftSoftType = 0;
                rightSoftType = -1;
                break;
            case 12:
                // Same setup as the main menu's case 13 branch, except that a left label is set
                // here too.
                menuRect = Layout.gameRect;
                popup = new ScrollText(stringTable.getString(61), (byte) 8, menuRect.x, menuRect.y, menuRect.width, menuRect.height);
                popup.highlightFontId = 0;
                headerText = stringTable.getString(62);
                rightSoftLabel = stringTable.getString(22);
                leftSoftLabel = stringTable.getString(47);
                rightSoftType = -1;
                leftSoftType = 0;
                break;

            case 13:
                menuMode = 1000;
                menuRect = Layout.pauseRect;
                // Restarts the intro and hides the sparks and cursor until update sees the intro
                // loop.
                this.animButton.setAnimation(1, true);
                this.overlayShown = false;
                computeVisibleItems(modeItems, menuRect);
                selectedIndex = 0;
                itemCount = modeItems.length;
                leftSoftLabel = stringTable.getString(21);
                rightSoftLabel = stringTable.getString(22);
                leftSoftType = 0;
                rightSoftType = 2;
                headerText = stringTable.getString(65);
                break;

            case 15:
                // Confirmation before a new game overwrites saved progress. Confirm resets both
                // score sets, and back returns to the title screen.
                popup = new ScrollText(stringTable.getString(85), (byte) 5, 360);
                popup.setPosition((360 - popup.viewWidth) / 2, (640 - popup.viewHeight) / 2);
                leftSoftLabel = stringTable.getString(23);
                rightSoftLabel = stringTable.getString(24);
                leftSoftType = 0;
                rightSoftType = 1;
                break;
        }

    }

    /**
     * Draws the left soft key at the bottom-left with a 2 px margin. It uses the image for
     * leftSoftType, or leftSoftLabel in font 4 when that image is null. Type -1 and values outside
     * 0 to 3 draw nothing.
     */
    private void drawLeftSoftKey(Graphics graphics) {
        switch (leftSoftType) {

            case -1:
                return;
            case 0:
                if (softKeyImage0 != null) {
                    graphics.drawImage(softKeyImage0, 2, 640 - softKeyImage0.getHeight() - 2, 0);
                } else {
                    Font.drawText(graphics, leftSoftLabel, 2, 640 - Font.getFontHeight(4) - 2, 4);
                }
                break;
            case 1:
                if (softKeyImage1 != null) {
                    graphics.drawImage(softKeyImage1, 2, 640 - softKeyImage1.getHeight() - 2, 0);
                } else {
                    Font.drawText(graphics, leftSoftLabel, 2, 640 - Font.getFontHeight(4) - 2, 4);
                }
                break;
            case 2:
                if (softKeyImage2 != null) {
                    graphics.drawImage(softKeyImage2, 2, 640 - softKeyImage2.getHeight() - 2, 0);
                } else {
                    Font.drawText(graphics, leftSoftLabel, 2, 640 - Font.getFontHeight(4) - 2, 4);
                }
                break;
            case 3:
                if (softKeyImage3 != null) {
                    graphics.drawImage(softKeyImage3, 2, 640 - softKeyImage3.getHeight() - 2, 0);
                } else {
                    Font.drawText(graphics, leftSoftLabel, 2, 640 - Font.getFontHeight(4) - 2, 4);
                }
                break;
        }
    }

    /**
     * Draws the right soft key right-aligned 2 px from x 360 and 2 px above the bottom. For
     * example, a 40 by 30 image lands at 318, 608. The same null-image fallback applies, using
     * rightSoftLabel.
     */
    private void drawRightSoftKey(Graphics graphics) {
        switch (rightSoftType) {

            case -1:
                return;
            case 0:
                if (softKeyImage0 != null) {
                    graphics.drawImage(softKeyImage0, 360 - softKeyImage0.getWidth() - 2, 640 - softKeyImage0.getHeight() - 2, 0);
                } else {
                    Font.drawText(graphics, rightSoftLabel, 360 - Font.stringWidth(rightSoftLabel, (byte) 4) - 2, 640 - Font.getFontHeight(4) - 2, 4);
                }
                break;
            case 1:
                if (softKeyImage1 != null) {
                    graphics.drawImage(softKeyImage1, 360 - softKeyImage1.getWidth() - 2, 640 - softKeyImage1.getHeight() - 2, 0);
                } else {
                    Font.drawText(graphics, rightSoftLabel, 360 - Font.stringWidth(rightSoftLabel, (byte) 4) - 2, 640 - Font.getFontHeight(4) - 2, 4);
                }
                break;
            case 2:
                if (softKeyImage2 != null) {
                    graphics.drawImage(softKeyImage2, 360 - softKeyImage2.getWidth() - 2, 640 - softKeyImage2.getHeight() - 2, 0);
                } else {
                    Font.drawText(graphics, rightSoftLabel, 360 - Font.stringWidth(rightSoftLabel, (byte) 4) - 2, 640 - Font.getFontHeight(4) - 2, 4);
                }
                break;
            case 3:
                if (softKeyImage3 != null) {
                    graphics.drawImage(softKeyImage3, 360 - softKeyImage3.getWidth() - 2, 640 - softKeyImage3.getHeight() - 2, 0);
                } else {
                    Font.drawText(graphics, rightSoftLabel, 360 - Font.stringWidth(rightSoftLabel, (byte) 4) - 2, 640 - Font.getFontHeight(4) - 2, 4);
                }
                break;
        }
    }

    /**
     * Draws the name box and the entered name over the backdrop. As a side effect it sets nameBoxX
     * and nameBoxY, which the tap test in state 9 reads. With 30 px arrows, nameBoxX is (360 - 37
     * * 6) / 2 = 69, the white box starts at x 58 with width 41 * 6 = 246, and nameBoxY ends at
     * 320 - 30 + 30 + 1 = 321.
     */
    private void drawNameEntry(Graphics graphics) {
        graphics.drawImage(this.background, 0, 0, 0);
        this.nameBoxX = (360 - (this.upArrowImage.getWidth() + 7) * 6) / 2;
        this.nameBoxY = 320 - this.upArrowImage.getHeight();
        int boxWidth = (this.upArrowImage.getWidth() + 11) * 6;
        int boxHeight = Font.getFontHeight(4) + 10;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(this.nameBoxX - 11, 320, boxWidth, boxHeight);
        this.nameBoxY += this.downArrowImage.getHeight() + 1;

        for (int i = 0; i < this.nameBuffer.length(); ++i) {
            this.nameText = this.nameBuffer.toString();
            // The name is centred on the strip that starts at gridLeft 150 and is 60 wide, so its
            // centre is x 180 and a wider name extends equally both ways.
            Font.drawText(graphics, this.nameText, this.gridLeft + (this.gridWidth - Font.stringWidth(this.nameText, (byte) 4)) / 2, this.nameBoxY + 5, 4);
        }

        this.nameDialog.paint(graphics);
    }

    /**
     * On confirm, ends name entry. Underscores become spaces, the trimmed result goes into
     * Game.playerName, an empty result becomes PLAYER, and the mode selection opens. For example,
     * "AB____" gives "AB", "_A_B__" gives "A B", and "______" gives "PLAYER". Without confirm it
     * only clears the keys.
     */
    private void finishNameEntry() {
        if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024)) {
            if (ScoreStore.unlockedMode == 0) {
                // With unlockedMode 0, menu images are reloaded before leaving name entry.
                loadImages();
            }
            // A null buffer skips the conversion, leaving Game.playerName as it was unless the
            // check below replaces it.
            if (this.nameBuffer != null && this.nameBuffer.capacity() > 0) {
                for (int i = 0; i < this.nameBuffer.length(); ++i) {
                    if (this.nameBuffer.charAt(i) == '_') {
                        // Deleting and then inserting at i keeps the length, so the loop index
                        // stays aligned with the buffer.
                        this.nameBuffer.deleteCharAt(i);
                        this.nameBuffer.insert(i, ' ');
                    }
                }
                Game.playerName = this.nameBuffer.toString().trim();
                GameCanvas.consumeKey(131072);
            }
            if (Game.playerName == null || Game.playerName.equals("") || Game.playerName.equals(" ")) {
                Game.playerName = "PLAYER";
            }
            setState(13);
            GameCanvas.consumeKey(131072);
        }
        GameCanvas.consumeKey(131072);
        GameCanvas.clearKeys();
    }

    /**
     * Handles the name TextBox commands by their labels, which must match the Command labels
     * created in onPointerReleased. Both commands hand the display back to canvas and drop the
     * TextBox.
     */
    public final void commandAction(Command command, Displayable d) {
        if (command.getLabel().equals("Exit")) {
            // Exit discards typed text and sets the buffer to PLAYER. Game.playerName is left for
            // finishNameEntry to set on confirm.
            this.nameBuffer.delete(0, this.nameBuffer.length());
            this.nameBuffer.append("PLAYER");
            GameMIDlet.display.setCurrent(canvas);
            nameInput = null;
            nameValue = "";
        } else if (command.getLabel().equals("Submit")) {
            // Submit puts the upper-cased text in the buffer and in Game.playerName; if
            // Game.playerName was still null, it becomes "Player" instead. An empty entry leaves
            // the buffer as "PLAYER". A single space leaves " PLAYER", which finishNameEntry trims
            // to PLAYER.
            this.nameBuffer.delete(0, this.nameBuffer.length());
            if (nameInput.getString() != null) {
                if (Game.playerName == null) {
                    Game.playerName = "Player";
                    nameValue = "";
                } else {
                    Game.playerName = nameInput.getString().toUpperCase().toString();
                    nameValue = Game.playerName;
                }
                this.nameBuffer.append(nameInput.getString().toUpperCase());
                if (nameInput.getString() == null || nameInput.getString().equals("") || nameInput.getString().equals(" ")) {
                    this.nameBuffer.append("PLAYER");
                    Game.playerName = "Player";
                }
                GameCanvas.consumeKey(131072);
                GameMIDlet.display.setCurrent(canvas);
                nameInput = null;
            }
        }
    }

    /**
     * Drops this screen's image references and asks ImageLoader to unload group 1. flyingImages is
     * dereferenced, so loadImages must have run first.
     */
    public final void unloadImages() {
        this.menuBackground = null;
        for (int flyingImageId = 0; flyingImageId < this.flyingImages.length; ++flyingImageId) {
            this.flyingImages[flyingImageId] = null;
        }
        this.screenshot = null;
        this.background = null;
        this.upArrowImage = null;
        this.downArrowImage = null;
        this.softKeyImage0 = null;
        this.softKeyImage1 = null;
        this.softKeyImage2 = null;
        ImageLoader.unloadMenuImages(1);
    }

    /**
     * Records the press as the start of a drag and as the touch that the next paint or update
     * hit-tests.
     */
    protected final void onPointerPressed(int x, int y) {
        this.pointerX = x;
        this.previousDragX = x;
        this.pointerY = y;
        this.touchX = x;
        this.touchY = y;
    }

    /**
     * Turns drags inside menuRect into key presses on canvas. Horizontal swipes step the title
     * menu in state 0 or the score table in state 2 once per touch. Vertical drags in states 1, 4,
     * 11 and 12 scroll the text panels on every move. In every state the touch point then follows
     * the pointer.
     */
    protected final void onPointerDragged(int x, int y) {

        switch (this.state) {
            case 0:
                if (x > this.menuRect.x && x < this.menuRect.x + this.menuRect.width && y > this.menuRect.y && y < this.menuRect.y + this.menuRect.height && !this.dragLocked) {
                    // A leftward drag sends -4 and a rightward one -3. dragLocked blocks further
                    // steps until release.
                    if (pointerX > x) {
                        this.canvas.keyPressed(-4);
                        this.dragLocked = true;

                    } else if (pointerX < x) {
                        this.canvas.keyPressed(-3);
                        this.dragLocked = true;
                    }

                    this.pointerX = x;
                }
                break;
            case 1:
                if (x > this.menuRect.x && x < this.menuRect.x + this.menuRect.width && y > this.menuRect.y && y < this.menuRect.y + this.menuRect.height) {
                    // An upward drag sets -2 and a downward drag -1, sent on every move event.
                    // onPointerReleased later passes the same key to keyReleased. With no vertical
                    // change, the previous pendingKey is sent again.
                    if (this.pointerY > y) {
                        this.pendingKey = -2;
                    } else if (this.pointerY < y) {
                        this.pendingKey = -1;
                    }

                    this.pointerY = y;
                    this.canvas.keyPressed(this.pendingKey);

                }

                break;
            case 2:
                if (x > this.menuRect.x && x < this.menuRect.x + this.menuRect.width && y > this.menuRect.y && y < this.menuRect.y + this.menuRect.height && !this.dragLocked) {
                    // A move of more than 1 px is needed here, and the direction mapping is the
                    // reverse of state 0: leftward sends -3 and rightward -4.
                    if (this.previousDragX > x + 1) {
                        this.pendingKey = -3;
                        this.dragLocked = true;
                    } else if (this.previousDragX < x - 1) {
                        this.pendingKey = -4;
                        this.dragLocked = true;
                    }

                    this.previousDragX = x;
                    this.canvas.keyPressed(this.pendingKey);
                }
                break;
            case 4:

                if (x > this.menuRect.x && x < this.menuRect.x + this.menuRect.width && y > this.menuRect.y && y < this.menuRect.y + this.menuRect.height) {
                    if (this.pointerY > y) {
                        this.pendingKey = -2;
                    } else if (this.pointerY < y) {
                        this.pendingKey = -1;
                    }

                    this.pointerY = y;
                    this.canvas.keyPressed(this.pendingKey);

                }
                break;
            case 11:

                if (x > this.menuRect.x && x < this.menuRect.x + this.menuRect.width && y > this.menuRect.y && y < this.menuRect.y + this.menuRect.height) {
                    if (this.pointerY > y) {
                        this.pendingKey = -2;
                    } else if (this.pointerY < y) {
                        this.pendingKey = -1;
                    }

                    this.pointerY = y;
                    this.canvas.keyPressed(this.pendingKey);

                }
                break;
            case 12:

                if (x > this.menuRect.x && x < this.menuRect.x + this.menuRect.width && y > this.menuRect.y && y < this.menuRect.y + this.menuRect.height) {
                    if (this.pointerY > y) {
                        this.pendingKey = -2;
                    } else if (this.pointerY < y) {
                        this.pendingKey = -1;
                    }

                    this.pointerY = y;
                    this.canvas.keyPressed(this.pendingKey);

                }
                break;
        }

        this.touchX = x;
        this.touchY = y;

    }

    /**
     * Turns a release into key presses. In list and button states it fires pendingKey when the
     * release lands in the hit rectangle set by the last paint or update. In the text-panel states
     * it releases the drag key. Touch tracking is reset afterwards.
     */
    protected final void onPointerReleased(int x, int y) {
        switch (state) {

            case 0:
                // Releasing on the banner, the target that mode 1001 sets, sends -5.
                if (x > this.hitX && x < this.hitX + this.hitWidth && y > this.hitY && y < this.hitY + this.hitHeight) {
                    this.canvas.keyPressed(-5);
                }

                // These fixed areas beside the banner act as the left and right arrows. They send
                // the key codes of 4 and 6.
                if (x > 38 && x < 75 && y > 313 && y < 356) {
                    this.canvas.keyPressed(GameCanvas.KEY_NUM4);
                } else if (x > 298 && x < 330 && y > 313 && y < 356) {
                    this.canvas.keyPressed(GameCanvas.KEY_NUM6);
                }

                break;
            case 1:
                this.canvas.keyReleased(this.pendingKey);
                GameCanvas.clearKeys();
                break;
            case 3: //options menu
                if (x > this.hitX && x < this.hitX + this.hitWidth && y > this.hitY && y < this.hitY + this.hitHeight) {
                    this.canvas.keyPressed(this.pendingKey);
                }
                break;
            case 4:
                this.canvas.keyReleased(this.pendingKey);
                GameCanvas.clearKeys();
                break;
            case 6:
                if (x > this.hitX && x < this.hitX + this.hitWidth && y > this.hitY && y < this.hitY + this.hitHeight) {
                    this.canvas.keyPressed(this.pendingKey);
                }
                break;
            case 9:
                // A tap on the name box opens a TextBox of at most 6 characters, with constraint 0
                // (TextField.ANY), prefilled with nameValue. Its commands then arrive in
                // commandAction.
                if (x > this.nameBoxX && x < this.nameBoxX + this.upArrowImage.getWidth() * 6 && y > this.nameBoxY && y < this.nameBoxY + Font.getFontHeight(3)) {

                    nameInput = new TextBox("Player Name", "" + nameValue, 6, 0);

                    exitCommand = new Command("Exit", Command.BACK, 0);
                    submitCommand = new Command("Submit", Command.OK, 1);
                    nameInput.addCommand(exitCommand);
                    nameInput.addCommand(submitCommand);
                    nameInput.setCommandListener(this);
                    GameMIDlet.display.setCurrent(nameInput);
                }
                // falls through to the hit-box check below
            case 13:
                if (x > this.hitX && x < this.hitX + this.hitWidth && y > this.hitY && y < this.hitY + this.hitHeight) {
                    this.canvas.keyPressed(this.pendingKey);
                }
                break;
            case 11:
                canvas.keyReleased(this.pendingKey);
                GameCanvas.clearKeys();
                break;
            case 12:
                canvas.keyReleased(this.pendingKey);
                GameCanvas.clearKeys();
                break;
            default:
                break;
        }

        // The bottom corners act as soft keys in every state. x below 45 sends -6, and x above 315
        // sends -7, within the lowest 44 pixel rows.
        if (x < 45 && y > 595) {
            this.canvas.keyPressed(-6);
        }
        if (x > 315 && y > 595) {
            this.canvas.keyPressed(-7);
        }

        // Setting touchX and touchY to -1 stops paint and update from hitting the old spot again,
        // and pendingKey 0 disarms the release target.
        this.pendingKey = 0;
        this.touchY = -1;
        this.touchX = -1;
        this.dragLocked = false;
        this.previousDragX = -1;
        this.pointerY = -1;
    }
}
