/*
 * Runs one session of a falling-block puzzle: it owns the board, the pieces falling on it and two
 * preview pieces, and moves through a numeric state machine. The canvas calls start() once, then
 * update(delta), processKeys() and paint(graphics) each frame, and forwards pointer events that
 * become key presses or piece gestures. setState() stamps the entry time and clears buffered keys,
 * so timed states measure from entry and no press carries into the next state. Gravity builds up
 * frame deltas against speedMs; when a piece stops, full rows are scored, animated away in state
 * 4, and the previews move forward through respawnActivePiece(). Static fields hold score, level,
 * lives and lines left, which other classes share.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all per-session state; the static fields outlive an instance and carry progress from one
 * round to the next.
 */
public final class Game
{
    /**
     * Number of pieces falling at once, 2 when ScoreStore.slot is 1 and otherwise 1; it sizes
     * playerPieces and the pieces list.
     */
    private int pieceCount;
    /**
     * Index into pieces of the piece advancePlayer() last selected; it wraps back to 0 after
     * pieceCount - 1.
     */
    private int currentIndex;
    /**
     * Pieces currently on the board; update, paint and input handling all walk this list in order.
     */
    private Vector pieces;
    /**
     * Shared loop cursor: most methods reassign it while walking pieces, so after a loop it refers
     * to the last element visited, and paintBoard reads its blockImages table.
     */
    private FallingBlock activePiece;
    /**
     * Next piece shown in the preview; respawnActivePiece() copies its type and rotation into the
     * piece that just landed.
     */
    private FallingBlock playerPiece;
    /**
     * Piece after the next; it moves into playerPiece on each respawn and then gets a new random
     * type and rotation.
     */
    private FallingBlock secondPiece;
    GameCanvas canvas;
    private int state;
    /**
     * Row index returned by board.findFullRow(), or -1 when no row is full; paintHighlight draws
     * across this row.
     */
    private int pendingLine;
    BlockTypes blockTypes;
    /**
     * Scratch type, rotation, column and row passed to setPosition while positioning a board piece.
     */
    private int pieceType;
    private int pieceRotation;
    private int pieceColumn;
    private int pieceRow;
    /**
     * Fixed preview positions passed to setPosition for the two preview pieces and used again when
     * painting them.
     */
    private int nextColumn;
    private int nextRow;
    private int secondType;
    private int secondRotation;
    private int secondColumn;
    private int secondRow;
    private int nextType;
    private int nextRotation;
    /**
     * Whole 5 ms steps and the leftover milliseconds for the text-box opening animation in
     * updateScroll().
     */
    private int tickSteps;
    private int tickRemainder;
    /**
     * Fixed-point pixel accumulator for the panel slide; only the integer part is applied, so slow
     * frames still move the panel smoothly.
     */
    private int slideOffset;
    /**
     * Top-left of the selection panel; y of -120 is the resting position above the screen.
     */
    private int panelX;
    private int panelY;
    /**
     * State to return to when resume() ends the state-3 pause.
     */
    private int savedState;
    /**
     * Geometry of the animated text box that showMessage() sets up and updateScroll() grows.
     */
    private int textHeight;
    private int boxLeft;
    private int boxTop;
    private int boxWidth;
    private int boxHeight;
    /**
     * Gravity steps due this frame and the milliseconds carried to the next frame.
     */
    private long ticks;
    private long tickRemainderMs;
    /**
     * Set by every setState() call; states 1, 5 and 13 measure their duration from it.
     */
    private long stateStartTime;
    private long elapsedMillis;
    /**
     * Milliseconds per gravity step, taken from Layout.speedTable for the current slot and level.
     */
    private int speedMs;
    private boolean otherPieceActive;
    /**
     * Set when the panel is confirmed; the slide-up in state 12 uses it to spend a life and change
     * the next piece.
     */
    private boolean retryPending;
    /**
     * Centre choice on the selection panel, 0 to pieceImages.length - 1; it indexes pieceImages
     * and buttonLabels.
     */
    private int selectedIndex;
    private int leftImageIndex;
    private int rightImageIndex;
    /**
     * Tutorial step; state 15 starts it at 7 and each landing moves it on until it passes 9.
     */
    private int stepIndex;
    private int animationFrame;
    /**
     * True while the tutorial's row-clear animation runs; gravity stops until the row is removed.
     */
    private boolean clearing;
    private String message;
    private String levelLabel;
    private String scoreString;
    private String linesString;
    private String levelString;
    private String livesString;
    private String[] buttonLabels;
    private String[] wrappedText;
    private int lineSpacing;
    /**
     * Header strip animation: whole 200 ms steps, carried milliseconds, current frame and frame
     * count.
     */
    private int headerTicks;
    private int headerRemainder;
    private int headerFrame;
    private int headerFrameCount;
    private int headerX;
    private int touchCount;
    /**
     * Size of the clip window through which one header frame shows; frames lie side by side in one
     * image.
     */
    private int headerClipWidth;
    private int headerClipHeight;
    /**
     * Clip rectangle for the progress bar; update() sets it in state 2 so the bar fills from the
     * bottom.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Last touch position; -1 means no touch is in progress.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Key code sent during the last vertical drag in states 8 and 10, released again when the
     * finger lifts.
     */
    private int lastKeyCode;
    private int clearedLines;
    private long pauseStart;
    /**
     * While true, the top-right tap in pointerReleased is ignored; state 11 sets it and state 12
     * clears it.
     */
    private boolean inputLocked;
    /**
     * Lets a horizontal swipe on the panel send only one selection step per touch; pointerReleased
     * clears it.
     */
    private boolean keyRepeatLocked;
    /**
     * Each hint text is shown once per Game instance; these flags record which have been shown.
     */
    private boolean hint2Shown;
    private boolean hint1Shown;
    private boolean hint0Shown;
    private Image background;
    private Image overlay;
    private Image panel;
    Board board;
    private Animator effect;
    private Animator[] edgeEffects;
    private Animator finaleEffect;
    private Image finaleBackground;
    private final Random random;
    private Image[] pieceImages;
    private Image headerImage;
    private Image headerImageAlt;
    private Image key0Image;
    private Image keyLeftImage;
    private Image keyRightImage;
    private Image keyDownImage;
    private Image keyUpImage;
    private Image keyFireImage;
    /**
     * On-screen button press flags; paintButtons draws the pressed image for the first flag that
     * is set, and any release clears them all.
     */
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static boolean centerHeld = false;
    private static boolean downHeld = false;
    private static boolean upHeld = false;
    private static boolean fireHeld = false;
    private ScrollText dialog;
    private Animator bottomEffect;
    /**
     * Rows still to clear for this level; it counts down on clears, never below 0, and the level
     * ends when it reaches 0.
     */
    private static int linesLeft = 0;
    /**
     * Score shared across rounds; each clear adds 100 times the triangular number of rows cleared.
     */
    public static int totalScore = 0;
    private FallingBlock[] playerPieces;
    public static int level = 0;
    /**
     * Per-slot counter of cleared rows; it drives the progress bar and is pinned to 486 when the
     * last levels are finished.
     */
    public static int[] levelProgress = { 0, 0 };
    public static String playerName = "";
    public static int lives = 4;

    /**
     * Sets only defaults and the starting state; images, board and pieces are built in start(),
     * which must run before update or paint.
     */
    public Game(final GameCanvas canvas) {
        this.pieceCount = 1;
        this.currentIndex = 0;
        this.message = "";
        this.background = null;
        this.overlay = null;
        this.panel = null;
        this.finaleBackground = null;
        this.random = new Random();
        this.headerImage = null;
        this.headerImageAlt = null;
        this.speedMs = Layout.speedTable[0][0];
        this.clearedLines = 0;
        this.scoreString = "0";
        this.linesString = "0";
        this.levelString = "0";
        this.levelLabel = "";
        this.buttonLabels = null;
        this.selectedIndex = 0;
        this.retryPending = false;
        this.livesString = "";
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = 0;
        this.clipHeight = 0;
        this.touchCount = 0;
        this.inputLocked = false;
        this.lineSpacing = 2;
        this.headerClipWidth = 314;
        this.headerClipHeight = 57;
        this.headerX = 25;
        this.animationFrame = 0;
        this.headerFrame = 0;
        this.headerFrameCount = 3;
        this.pointerX = -1;
        this.pointerY = -1;
        this.keyRepeatLocked = false;
        this.canvas = canvas;
        // Entering state 0 records the time and discards any buffered keys.
        this.setState(0);
    }
    
    /**
     * Builds the board, effects, dialogs and pieces, then picks the first state; any exception
     * during building is printed and the state is still chosen.
     */
    public final void start() {
        try {
            this.setState(0);
            try {
                // The board is built from blockTypes, so the order of these two lines matters.
                this.blockTypes = new BlockTypes();
                this.board = new Board(this.blockTypes);
                this.dialog = new ScrollText(LocaleManager.getInstance().getString(66), (byte)8, Layout.boardRect.x, Layout.boardRect.y, Layout.boardRect.width, Layout.boardRect.height);
                this.headerImage = ImageLoader.loadImage(ImageLoader.sparkSpriteTop1, 2);
                this.headerImageAlt = ImageLoader.loadImage(ImageLoader.sparkSpriteTop2, 2);
                final FrameSet rowFrames = new FrameSet(1);
                final Image image = ImageLoader.loadImage(ImageLoader.rowBlast, 2);
                // The row effect sheet is cut into nine equal frames; a 306 px wide image gives 34
                // px frames.
                final int frameWidth = image.getWidth() / 9;
                final int height = image.getHeight();
                // Nine 30 ms frames; in state 4 one full loop, about 270 ms, removes one full row.
                rowFrames.addSequence(image, new int[] { 30, 30, 30, 30, 30, 30, 30, 30, 30 }, new int[] { frameWidth, frameWidth, frameWidth, frameWidth, frameWidth, frameWidth, frameWidth, frameWidth, frameWidth }, new int[] { height, height, height, height, height, height, height, height, height }, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 });
                this.effect = new Animator(rowFrames, 0, 0);
                final Image image2 = ImageLoader.loadImage(ImageLoader.characterSprite, 2);
                final int frameWidth2 = image2.getWidth() / 10;
                final int height2 = image2.getHeight();
                final FrameSet characterFrames = new FrameSet(1);
                // Animation 0 holds frame 0 still; animation 1 plays the longer 22-step frame
                // sequence built from the same ten frames and starts looping at once.
                characterFrames.addSequence(image2, new int[] { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 }, new int[] { frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2 }, new int[] { height2, height2, height2, height2, height2, height2, height2, height2, height2, height2 }, new int[] { 0 });
                characterFrames.addSequence(image2, new int[] { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 }, new int[] { frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2, frameWidth2 }, new int[] { height2, height2, height2, height2, height2, height2, height2, height2, height2, height2 }, new int[] { 0, 1, 0, 2, 3, 2, 3, 0, 3, 4, 2, 1, 0, 5, 7, 8, 7, 9, 7, 9, 6, 5 });
                this.bottomEffect = new Animator(characterFrames, 0, 0);
                this.bottomEffect.setAnimation(1, true);
                final FrameSet finaleFrames = new FrameSet(1);
                // Finale animation 0 plays sixteen 360 by 231 frames once; its image is null here
                // and is set only when the last level is reached.
                finaleFrames.addSequence(null, new int[] { 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 300, 300, 300, 300, 300 }, new int[] { 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360 }, new int[] { 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231 }, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 });
                // Animation 1 holds the last frame, so the finale settles on it after one pass of
                // animation 0.
                finaleFrames.addSequence(null, new int[] { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 }, new int[] { 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360, 360 }, new int[] { 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231, 231 }, new int[] { 15 });
                this.finaleEffect = new Animator(finaleFrames, 0, 0);
                this.finaleEffect.setAnimation(0, true);
                final Image image3 = ImageLoader.loadImage(ImageLoader.gameStars, 2);
                final int frameWidth3 = image3.getWidth() / 6;
                final int height3 = image3.getHeight();
                final FrameSet edgeFrames = new FrameSet(1);
                edgeFrames.addSequence(image3, new int[] { 200, 200, 200, 200, 200, 200 }, new int[] { frameWidth3, frameWidth3, frameWidth3, frameWidth3, frameWidth3, frameWidth3 }, new int[] { height3, height3, height3, height3, height3, height3 }, new int[] { 0, 1, 2, 3, 4, 5 });
                // One edge effect per entry in Layout.gameStarX, painted at the matching
                // gameStarX and gameStarY position.
                this.edgeEffects = new Animator[Layout.gameStarX.length];
                for (int i = 0; i < this.edgeEffects.length; ++i) {
                    this.edgeEffects[i] = new Animator(edgeFrames, 0, 0);
                    this.edgeEffects[i].setAnimation(0, true);
                }
                // The panel starts hidden above the screen, and the progress clip starts with zero
                // height so no bar shows before play.
                this.panelX = 3;
                this.panelY = -120;
                this.clipX = 7;
                this.clipY = 522;
                this.clipWidth = 42;
                this.clipHeight = 0;
                // pieceImages must exist before resetRound(), because reloadImages() fills it.
                this.pieceImages = new Image[3];
                (this.buttonLabels = new String[3])[0] = LocaleManager.getInstance().getString(74);
                this.buttonLabels[1] = LocaleManager.getInstance().getString(76);
                this.buttonLabels[2] = LocaleManager.getInstance().getString(75);
                // Any slot other than 0 or 1 keeps the pieceCount set by the constructor.
                if (ScoreStore.slot == 0) {
                    this.pieceCount = 1;
                }
                else if (ScoreStore.slot == 1) {
                    this.pieceCount = 2;
                }
                this.currentIndex = 0;
                this.pieces = new Vector();
                this.playerPieces = new FallingBlock[this.pieceCount];
                for (int j = 0; j < this.playerPieces.length; ++j) {
                    this.playerPieces[j] = new FallingBlock(this);
                    this.playerPieces[j].loadSprites();
                }
                this.playerPiece = new FallingBlock(this);
                this.playerPiece.loadSprites();
                this.secondPiece = new FallingBlock(this);
                this.secondPiece.loadSprites();
                // resetRound() ends in state 1; the check below then overrides it with 1 or 8.
                this.resetRound();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // When ScoreStore.progressSaved is set play begins with the round intro (state 1);
            // otherwise the session opens with the dialog of state 8.
            if (ScoreStore.progressSaved) {
                this.setState(1);
                return;
            }
            this.setState(8);
        }
        catch (Exception ex3) {}
    }
    
    /**
     * Starts a level: clears the board, fills the bottom rows from templates above level 9, loads
     * speed, lines and lives for the slot and level, places new random pieces and previews,
     * reloads images, and always ends in state 1, even after an exception.
     */
    private void resetRound() {
        this.board.clear();
        try {
            if (Game.level > 9) {
                final Board board = this.board;
                int remaining = 4;
                // Twelve twelve-cell rows; their values are written straight into board.cells and
                // later index blockImages when painted.
                final int[][] templates = { { 0, 1, 1, 1, 0, 3, 2, 2, 4, 4, 4, 1 }, { 1, 6, 6, 0, 2, 2, 2, 0, 5, 5, 4, 1 }, { 1, 2, 7, 7, 7, 8, 8, 0, 1, 1, 1, 0 }, { 0, 1, 4, 1, 0, 4, 4, 4, 2, 2, 2, 1 }, { 4, 4, 4, 0, 2, 4, 1, 1, 0, 1, 1, 1 }, { 1, 1, 4, 6, 0, 1, 8, 1, 0, 1, 1, 1 }, { 1, 1, 4, 6, 1, 0, 8, 4, 1, 1, 1, 1 }, { 0, 6, 6, 6, 6, 6, 0, 1, 1, 1, 7, 7 }, { 1, 1, 1, 6, 4, 1, 1, 0, 1, 1, 1, 0 }, { 0, 2, 2, 7, 1, 1, 5, 1, 7, 0, 7, 7 }, { 1, 1, 1, 1, 4, 0, 5, 1, 5, 5, 0, 1 }, { 6, 6, 6, 0, 8, 8, 5, 8, 5, 5, 5, 0 } };
                final int[][] rows = new int[4][12];
                int previous = -1;
                // Example: picks 5, 5, 2, 9, 5 store template 5 in rows[3], skip the repeat, then
                // store 2, 9 and 5 in rows[2], rows[1] and rows[0].
                int pick = Utils.randomRange(0, 11);
                // fills the bottom four rows with random templates, never taking the same one twice in a row
                while (remaining > 0) {
                    if (previous != pick) {
                        --remaining;
                        rows[remaining] = templates[pick];
                    }
                    previous = pick;
                    pick = Utils.randomRange(0, 11);
                }
                // Board rows 22 down to 19 get rows[3] down to rows[0]; row 22 maps to index 4 - 1
                // - 0 = 3 and row 19 to index 0.
                for (int row = 22; row > 18; --row) {
                    for (int col = 0; col < rows[0].length; ++col) {
                        board.cells[col][row] = rows[rows.length - 1 - (22 - row)][col];
                    }
                }
            }
            if (ScoreStore.slot == 0) {
                this.pieceCount = 1;
            }
            else if (ScoreStore.slot == 1) {
                this.pieceCount = 2;
            }
            // Game.level indexes both tables, so it must stay within their length; update() caps
            // it at 12.
            this.speedMs = Layout.speedTable[ScoreStore.slot][Game.level];
            Game.linesLeft = Layout.linesPerLevel[Game.level];
            ScoreStore.loadGameInfo();
            // Lives are reset from the stored limits for the slot at the start of every level.
            if (ScoreStore.slot == 0) {
                Game.lives = ScoreStore.limitA;
            }
            else {
                Game.lives = ScoreStore.limitB;
            }
            this.livesString = "";
            this.livesString = String.valueOf(this.livesString) + Game.lives;
            // The list is rebuilt each round so it holds exactly pieceCount pieces.
            this.pieces.removeAllElements();
            for (int i = 0; i < this.pieceCount; ++i) {
                // Type is 0 to 6 and rotation 0 to 3; BlockTypes gives the column offset, to which
                // 6 is added, and the spawn row.
                this.pieceType = this.randomInRange(0, 6);
                this.pieceRotation = this.randomInRange(0, 3);
                this.pieceColumn = 6 + this.blockTypes.getSpawnColumnOffset(this.pieceType, this.pieceRotation);
                this.pieceRow = this.blockTypes.getSpawnRow(this.pieceType, this.pieceRotation);
                this.playerPieces[i].mode = 0;
                this.playerPieces[i].setPosition(this.pieceType, this.pieceRotation, this.pieceColumn, this.pieceRow);
                // Only the piece at currentIndex is highlighted, and processKeys sends keys only
                // to highlighted pieces.
                if (i == this.currentIndex) {
                    this.playerPieces[i].highlighted = true;
                }
                else {
                    this.playerPieces[i].highlighted = false;
                }
                this.pieces.addElement(this.playerPieces[i]);
            }
            this.nextType = this.randomInRange(0, 6);
            this.nextRotation = this.randomInRange(0, 3);
            this.nextColumn = 13;
            // In slot 1 both previews are painted, at 3 and 8; in slot 0 only the first is
            // painted, at 7.
            if (ScoreStore.slot == 1) {
                this.nextRow = 3;
            }
            else {
                this.nextRow = 7;
            }
            this.playerPiece.mode = 1;
            this.playerPiece.setPosition(this.nextType, this.nextRotation, this.nextColumn, this.nextRow);
            this.secondType = this.randomInRange(0, 6);
            this.secondRotation = this.randomInRange(0, 3);
            this.secondColumn = 13;
            this.secondRow = this.nextRow + 5;
            this.secondPiece.mode = 1;
            this.secondPiece.setPosition(this.secondType, this.secondRotation, this.secondColumn, this.secondRow);
            // The intro text and the 1-based level label shown while in state 1.
            this.message = LocaleManager.getInstance().getString(34);
            this.levelLabel = LocaleManager.getInstance().getString(71);
            this.levelLabel = String.valueOf(this.levelLabel) + " ";
            this.levelLabel = String.valueOf(this.levelLabel) + (Game.level + 1);
            this.reloadImages();
            if (GameCanvas.soundEnabled) {
                SoundPlayer.stopSfx();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.setState(1);
    }
    
    /**
     * Loads every image the play screens need, lets each piece reload its own, and rebuilds the
     * cached score, lines and level strings so paint() does no string building.
     */
    public final void reloadImages() {
        final int slot = ScoreStore.slot;
        this.background = ImageLoader.loadImage(ImageLoader.gameBg2, 2);
        this.overlay = ImageLoader.loadImage(ImageLoader.gameBgTop1, 2);
        this.key0Image = ImageLoader.loadImage(ImageLoader.highlighterBlockset, 2);
        this.keyLeftImage = ImageLoader.loadImage(ImageLoader.highlighterLeft, 2);
        this.keyRightImage = ImageLoader.loadImage(ImageLoader.highlighterRight, 2);
        this.keyDownImage = ImageLoader.loadImage(ImageLoader.highlighterDown, 2);
        this.keyUpImage = ImageLoader.loadImage(ImageLoader.highlighterUp, 2);
        this.keyFireImage = ImageLoader.loadImage(ImageLoader.highlighterCircle, 2);
        this.panel = ImageLoader.loadImage(ImageLoader.powerBar, 2);
        this.pieceImages[0] = ImageLoader.loadImage(ImageLoader.quickBlockSet, 2);
        this.pieceImages[1] = ImageLoader.loadImage(ImageLoader.bombImage, 2);
        this.pieceImages[2] = ImageLoader.loadImage(ImageLoader.burningImage, 2);
        // The pieces list and pieceImages must already exist, so this cannot run before start().
        for (int i = 0; i < this.pieces.size(); ++i) {
            this.activePiece = (FallingBlock)this.pieces.elementAt(i);
            this.activePiece.loadImages();
        }
        this.playerPiece.loadImages();
        this.secondPiece.loadImages();
        this.scoreString = "";
        this.scoreString = String.valueOf(this.scoreString) + Game.totalScore;
        this.linesString = "";
        this.linesString = String.valueOf(this.linesString) + Game.linesLeft;
        this.levelString = "";
        this.levelString = String.valueOf(this.levelString) + (Game.level + 1);
    }
    
    /**
     * Moves the previews forward after a piece lands; activePiece must be that piece when this is
     * called. A type of 0 or more forces that type (the tutorial), and -1 takes the type of
     * playerPiece.
     */
    private void respawnActivePiece(final int type) {
        if (type >= 0) {
            this.pieceType = type;
        }
        else {
            this.pieceType = this.playerPiece.type;
        }
        // The rotation always comes from playerPiece, even when the type is forced.
        this.pieceRotation = this.playerPiece.rotation;
        this.pieceColumn = 6 + this.blockTypes.getSpawnColumnOffset(this.pieceType, this.pieceRotation);
        this.pieceRow = this.blockTypes.getSpawnRow(this.pieceType, this.pieceRotation);
        this.activePiece.setPosition(this.pieceType, this.pieceRotation, this.pieceColumn, this.pieceRow);
        // secondPiece's type and rotation move into playerPiece, and secondPiece gets a new random
        // one.
        this.nextType = this.secondPiece.type;
        this.nextRotation = this.secondPiece.rotation;
        this.playerPiece.setPosition(this.nextType, this.nextRotation, this.nextColumn, this.nextRow);
        this.secondType = this.randomInRange(0, 6);
        this.secondRotation = this.randomInRange(0, 3);
        this.secondPiece.setPosition(this.secondType, this.secondRotation, this.secondColumn, this.secondRow);
        // With two pieces, the landed piece gives up the highlight; if no other piece holds it,
        // advancePlayer() moves it on. Example: piece 0 lands while piece 1 is not highlighted, so
        // currentIndex goes from 0 to 1 and piece 1 is selected.
        if (ScoreStore.slot == 1) {
            this.activePiece.highlighted = false;
            for (int i = 0; i < this.pieces.size(); ++i) {
                this.activePiece = (FallingBlock)this.pieces.elementAt(i);
                if (this.activePiece.highlighted) {
                    this.otherPieceActive = true;
                    break;
                }
                this.otherPieceActive = false;
            }
            if (!this.otherPieceActive) {
                this.advancePlayer();
            }
        }
    }
    
    // the lower bound is not used; results run from 0 to max
    private int randomInRange(final int min, final int max) {
        return Math.abs(this.random.nextInt()) % (max + 1);
    }
    
    /**
     * Redraws the whole 360 by 640 screen each frame in layers: fill, edge effects, background,
     * board and previews, header, progress bar, frame, overlay, counters, panel, and finally the
     * drawing for the current state.
     */
    public final void paint(final Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 360, 640);
        for (int i = 0; i < this.edgeEffects.length; ++i) {
            this.edgeEffects[i].paint(graphics, Layout.gameStarX[i], Layout.gameStarY[i]);
        }
        if (this.background != null && this.overlay != null) {
            graphics.drawImage(this.background, 0, 0, 0);
            graphics.drawImage(this.overlay, 0, 0, 0);
            this.paintButtons(graphics);
        }
        // The board, previews and progress bar are left out for the dialog, text and finale states
        // 8, 10, 13, 14 and 15.
        if (this.state != 8 && this.state != 14 && this.state != 15 && this.state != 13 && this.state != 10) {
            this.paintBoard(graphics);
            if (this.state != 7) {
                // A type 1 piece at rotation 2 is drawn one unit lower than other preview shapes.
                if (this.playerPiece.type == 1 && this.playerPiece.rotation == 2) {
                    this.playerPiece.paint(graphics, this.nextColumn + 1, this.nextRow);
                }
                else {
                    this.playerPiece.paint(graphics, this.nextColumn, this.nextRow);
                }
                if (ScoreStore.slot == 1) {
                    if (this.secondPiece.type == 1 && this.secondPiece.rotation == 2) {
                        this.secondPiece.paint(graphics, this.secondColumn + 1, this.secondRow);
                    }
                    else {
                        this.secondPiece.paint(graphics, this.secondColumn, this.secondRow);
                    }
                }
            }
            this.paintHeader(graphics);
            // progress bar, clipped to the share already reached
            graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            // The bar image is drawn in full, but only the clip set in state 2 shows. With
            // progress 100 the clip covers y 422 to 522, the bottom part of the bar.
            graphics.drawImage(ImageLoader.loadImage(ImageLoader.energyBar, 2), 7, 160, 0);
            graphics.setClip(0, 0, 360, 640);
            graphics.drawImage(ImageLoader.loadImage(ImageLoader.gameBgStrip, 2), 46, 128, 0);
        }
        graphics.drawImage(this.overlay, 0, 0, 0);
        if (this.state != 8 && this.state != 14 && this.state != 15) {
            // Counters are centred in fixed boxes; a 13 px wide lines string gives x = 300 + (53 -
            // 13) / 2 = 320.
            Font.drawText(graphics, this.scoreString, 116, 90, 6);
            Font.drawText(graphics, this.linesString, 300 + (53 - Font.stringWidth(this.linesString, (byte)6)) / 2, 439 + (16 - Font.getFontHeight(6)) / 2, 6);
            Font.drawText(graphics, this.levelString, 300 + (51 - Font.stringWidth(this.levelString, (byte)6)) / 2, 403 + (10 - Font.getFontHeight(6)) / 2, 6);
        }
        // The header is painted again after the overlay so the overlay never covers it.
        this.paintHeader(graphics);
        // In states 11 and 12 the panel shows its carousel; otherwise only the bare panel is
        // drawn, which stays above the screen at its resting y of -120.
        if (this.state == 11) {
            this.paintPanel(graphics);
        }
        else if (this.state == 12) {
            this.paintPanel(graphics);
        }
        else if (this.panel != null) {
            graphics.drawImage(this.panel, this.panelX, this.panelY, 0);
            Font.drawText(graphics, "P", this.panelX + 302 + (23 - Font.stringWidth("P", (byte)1)) / 2, this.panelY + 125 + (10 - Font.getFontHeight(1)) / 2, 1);
        }
        // States 3, 5 and 6 centre the message in the 204 by 391 area that starts at 55, 120.
        if (this.state == 3 || this.state == 5 || this.state == 6) {
            Font.drawText(graphics, this.message, 55 + (204 - Font.stringWidth(this.message, (byte)6)) / 2, 120 + (391 - Font.getFontHeight(6)) / 2, 6);
        }
        else if (this.state == 1) {
            Font.drawText(graphics, this.message, 55 + (204 - Font.stringWidth(this.message, (byte)6)) / 2, 309, 6);
            Font.drawText(graphics, this.levelLabel, 55 + (204 - Font.stringWidth(this.levelLabel, (byte)6)) / 2, 120 + Font.getFontHeight(6) + 195, 6);
        }
        else if (this.state == 4) {
            // The row being cleared flashes; the header is drawn again on top of the effect.
            this.paintHighlight(graphics);
            this.paintHeader(graphics);
        }
        else if (this.state == 7) {
            this.paintText(graphics, this.wrappedText, 56, 152);
            this.bottomEffect.paint(graphics, Layout.characterX[ScoreStore.slot], Layout.characterY[ScoreStore.slot]);
        }
        else if (this.state == 8) {
            if (this.background != null && this.overlay != null) {
                graphics.drawImage(this.background, 0, 0, 0);
                graphics.drawImage(this.overlay, 0, 0, 0);
                this.paintButtons(graphics);
            }
            this.paintHeader(graphics);
            this.bottomEffect.paint(graphics, Layout.characterX[ScoreStore.slot], Layout.characterY[ScoreStore.slot]);
            this.dialog.paint(graphics);
            this.message = LocaleManager.getInstance().getString(84);
            Font.drawText(graphics, this.message, Layout.boardRect.x + (Layout.boardRect.width - Font.stringWidth(this.message, (byte)6)) / 2, Layout.boardRect.y + Layout.boardRect.height + 36, 6);
        }
        else if (this.state == 9) {}
        else if (this.state == 10) {
            if (this.background != null && this.overlay != null) {
                graphics.drawImage(this.background, 0, 0, 0);
                graphics.drawImage(this.overlay, 0, 0, 0);
                this.paintButtons(graphics);
            }
            this.bottomEffect.paint(graphics, Layout.characterX[ScoreStore.slot], Layout.characterY[ScoreStore.slot]);
            this.dialog.paint(graphics);
            this.message = LocaleManager.getInstance().getString(84);
            Font.drawText(graphics, this.message, Layout.boardRect.x + (Layout.boardRect.width - Font.stringWidth(this.message, (byte)6)) / 2, Layout.boardRect.y + Layout.boardRect.height + 36, 6);
            this.paintHeader(graphics);
        }
        else if (this.state == 13) {
            // The finale image is loaded only when the last level is reached, so this state must
            // not be entered any other way.
            graphics.drawImage(this.finaleBackground, 0, 0, 0);
            this.finaleEffect.paint(graphics, 2, 206);
        }
        else if (this.state == 15) {
            // Tutorial screen: board, instruction box, the row effect while a row is clearing, and
            // a Skip label under the board area.
            this.paintBoard(graphics);
            this.paintText(graphics, this.wrappedText, 54, 150);
            this.bottomEffect.paint(graphics, Layout.characterX[ScoreStore.slot], Layout.characterY[ScoreStore.slot]);
            if (this.clearing) {
                this.paintHighlight(graphics);
            }
            Font.drawText(graphics, "Skip", 54, 120 + (391 - Font.getFontHeight(6)) + 6, 6);
            graphics.drawImage(this.overlay, 0, 0, 0);
            this.paintHeader(graphics);
        }
        else if (this.state == 14) {
            this.paintText(graphics, this.wrappedText, 56, 152);
            this.bottomEffect.paint(graphics, Layout.characterX[ScoreStore.slot], Layout.characterY[ScoreStore.slot]);
            Font.drawText(graphics, this.message, Layout.boardRect.x + (Layout.boardRect.width - Font.stringWidth(this.message, (byte)6)) / 2, Layout.boardRect.y + Layout.boardRect.height + 36, 6);
            this.paintHeader(graphics);
        }
    }
    
    /**
     * Draws the carousel: the neighbour choices at x offsets 70 and 265 and the selection at 167,
     * each centred on its own image size, plus lives and the label for the selected choice.
     */
    private void paintPanel(final Graphics graphics) {
        graphics.drawImage(this.panel, this.panelX, this.panelY, 0);
        graphics.drawImage(this.pieceImages[this.leftImageIndex], this.panelX + 70 - this.pieceImages[this.leftImageIndex].getWidth() / 2, this.panelY + 80 - this.pieceImages[this.leftImageIndex].getHeight() / 2, 0);
        graphics.drawImage(this.pieceImages[this.selectedIndex], this.panelX + 167 - this.pieceImages[this.selectedIndex].getWidth() / 2, this.panelY + 80 - this.pieceImages[this.selectedIndex].getHeight() / 2, 0);
        graphics.drawImage(this.pieceImages[this.rightImageIndex], this.panelX + 265 - this.pieceImages[this.rightImageIndex].getWidth() / 2, this.panelY + 80 - this.pieceImages[this.rightImageIndex].getHeight() / 2, 0);
        Font.drawText(graphics, this.livesString, this.panelX + 211 + (83 - Font.stringWidth(this.livesString, (byte)1)) / 2, this.panelY + 10 + (14 - Font.getFontHeight(1)) / 2, 1);
        Font.drawText(graphics, "P", this.panelX + 302 + (23 - Font.stringWidth("P", (byte)1)) / 2, this.panelY + 125 + (10 - Font.getFontHeight(1)) / 2, 1);
        Font.drawText(graphics, this.buttonLabels[this.selectedIndex], this.panelX + 13 + (114 - Font.stringWidth(this.buttonLabels[this.selectedIndex], (byte)1)) / 2, this.panelY + 10 + (14 - Font.getFontHeight(1)) / 2, 1);
    }
    
    /**
     * Slides the panel by whole pixels: elapsed time times Layout.panelSlideSpeed builds up in
     * fixed point, the integer part moves the panel and the fraction is kept. Mode 11 slides down
     * until y reaches 0; mode 12 slides up past -120, then returns to play.
     */
    private void updateSlide(final long elapsed, final int mode) {
        this.slideOffset += FixedPoint.multiply(Layout.panelSlideSpeed, FixedPoint.toFixed((int)elapsed));
        final int step;
        if ((step = FixedPoint.toInt(this.slideOffset)) > 0) {
            this.slideOffset = FixedPoint.subtract(this.slideOffset, FixedPoint.toFixed(step));
            switch (mode) {
                case 11: {
                    if (this.panelY < 0) {
                        this.panelY += step;
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.panelY >= -120) {
                        this.panelY -= step;
                        break;
                    }
                    // Once the panel is back above the screen, play resumes and the panel position
                    // is reset exactly, dropping any overshoot.
                    this.setState(2);
                    this.panelX = 3;
                    this.panelY = -120;
                    if (this.retryPending) {
                        this.retryPending = false;
                        // A confirmed choice costs one life and turns the next piece into type 7,
                        // 8 or 9 by selection; with no lives left the method returns at once
                        // without updating the neighbours.
                        if (Game.lives > 0) {
                            --Game.lives;
                            this.livesString = "";
                            this.livesString = String.valueOf(this.livesString) + Game.lives;
                            switch (this.selectedIndex) {
                                case 0: {
                                    this.playerPiece.type = 7;
                                    // For choice 0 the landing row is found in advance from the
                                    // last pieceColumn and pieceRow, with the row held at 0 or
                                    // more.
                                    this.playerPiece.landingY = this.board.findDropRow(this.pieceColumn, Math.max(this.pieceRow, 0));
                                    this.showHint();
                                    break;
                                }
                                case 1: {
                                    this.playerPiece.type = 8;
                                    this.showHint();
                                    break;
                                }
                                case 2: {
                                    this.playerPiece.type = 9;
                                    this.showHint();
                                    break;
                                }
                            }
                            break;
                        }
                        return;
                    }
                    break;
                }
            }
        }
        // Neighbours wrap around: with three images, selection 0 shows 2 on the left and 1 on the
        // right, and selection 2 shows 1 and 0.
        if (this.selectedIndex == 0) {
            this.leftImageIndex = this.pieceImages.length - 1;
        }
        else {
            this.leftImageIndex = this.selectedIndex - 1;
        }
        if (this.selectedIndex == this.pieceImages.length - 1) {
            this.rightImageIndex = 0;
            return;
        }
        this.rightImageIndex = this.selectedIndex + 1;
    }
    
    /**
     * Advances the header and one randomly chosen edge effect, then runs the current state's
     * logic: timers, gravity, row clearing, level changes and animations.
     */
    public final void update(final long delta) {
        this.updateHeader(delta);
        this.edgeEffects[Utils.randomRange(0, this.edgeEffects.length - 1)].advance();
        if (this.state == 0) {
            this.setState(1);
            return;
        }
        if (this.state == 1) {
            this.message = LocaleManager.getInstance().getString(34);
            // State 1 lasts 2000 ms from setState's timestamp, then play starts.
            this.elapsedMillis = System.currentTimeMillis() - this.stateStartTime;
            if (this.elapsedMillis >= 2000L) {
                this.setState(2);
                return;
            }
        }
        else if (this.state == 2) {
            for (int i = 0; i < this.pieces.size(); ++i) {
                this.activePiece = (FallingBlock)this.pieces.elementAt(i);
                this.activePiece.update(delta);
            }
            this.playerPiece.update(delta);
            this.secondPiece.update(delta);
            // Example: speedMs 500, delta 120 and carry 400 give ticks = 520 / 500 = 1 and a carry
            // of 400 + 120 - 500 = 20. Each piece falls at most once per frame however many ticks
            // are due.
            this.ticks = (int)(delta + this.tickRemainderMs) / this.speedMs;
            this.tickRemainderMs += delta - this.ticks * this.speedMs;
            if (this.ticks > 0L) {
                for (int index = 0; index < this.pieces.size(); ++index) {
                    this.activePiece = (FallingBlock)this.pieces.elementAt(index);
                    // tryFall() returns false when the piece cannot move down, so it has landed.
                    if (!this.activePiece.tryFall()) {
                        if ((this.pendingLine = this.board.findFullRow()) != -1) {
                            this.setState(4);
                            if (GameCanvas.soundEnabled) {
                                SoundPlayer.stopSfx();
                                SoundPlayer.playSfx((byte)3, 1);
                            }
                            final Board board = this.board;
                            int fullRows = 0;
                            // Counts every row whose twelve cells are all 1 or more across rows 0
                            // to 22, since several rows may fill at once.
                            for (int row = 0; row < 23; ++row) {
                                int col;
                                for (col = 0; col < 12 && board.cells[col][row] >= 1; ++col) {}
                                if (col == 12) {
                                    ++fullRows;
                                }
                            }
                            this.clearedLines = fullRows;
                            Game.linesLeft -= this.clearedLines;
                            final int slot = ScoreStore.slot;
                            Game.levelProgress[slot] += this.clearedLines;
                            if (Game.linesLeft < 0) {
                                Game.linesLeft = 0;
                            }
                            // On level 11 or above with no lines left, the slot's counter is
                            // pinned to 486, which fills the progress bar.
                            if (Game.level >= 11 && Game.linesLeft <= 0) {
                                Game.levelProgress[slot] = 486;
                            }
                            this.linesString = "";
                            this.linesString = String.valueOf(this.linesString) + Game.linesLeft;
                            // Sums k * 100 for k down to 1: one row scores 100, two 300, three
                            // 600, four 1000.
                            int points = 0;
                            for (int k = this.clearedLines; k > 0; --k) {
                                points += k * 100;
                            }
                            Game.totalScore += points;
                            this.scoreString = "";
                            this.scoreString = String.valueOf(this.scoreString) + Game.totalScore;
                        }
                        // A filled bottom means the game is over: state 5 shows the message and
                        // the remaining pieces are not handled this frame.
                        if (this.board.isBottomFilled()) {
                            this.setState(5);
                            this.message = LocaleManager.getInstance().getString(35);
                            return;
                        }
                        this.respawnActivePiece(-1);
                    }
                }
            }
            // Progress is the slot's counter divided by Layout.progressPerPixel in fixed point; the
            // clip then shows that many pixels from the bottom of the 362 px bar, so 362 shows the
            // whole bar.
            final int progress = FixedPoint.toInt(FixedPoint.divide(FixedPoint.toFixed(Game.levelProgress[ScoreStore.slot]), Layout.progressPerPixel));
            this.clipX = 7;
            this.clipY = 160 + (362 - progress);
            this.clipWidth = 42;
            this.clipHeight = 362 - (362 - progress);
        }
        else if (this.state == 4) {
            // Each full loop of the row effect removes one row with shiftDown, restarts the effect
            // and looks for another, so stacked full rows are cleared one after another.
            if (this.effect != null) {
                this.effect.advance();
                if (this.effect.getLoops() > 0) {
                    this.board.shiftDown(this.pendingLine);
                    this.effect.reset();
                    this.pendingLine = this.board.findFullRow();
                    // The sound plays only for a found row above row 0; -1 means clearing is
                    // finished.
                    if (this.pendingLine > 0 && GameCanvas.soundEnabled) {
                        SoundPlayer.stopSfx();
                        SoundPlayer.playSfx((byte)3, 1);
                    }
                    if (this.pendingLine == -1) {
                        // If rows remain for this level play continues; otherwise the level goes
                        // up and a dialog, the finale or the next round follows.
                        if (Game.linesLeft > 0) {
                            this.setState(2);
                            return;
                        }
                        ++Game.level;
                        this.levelString = "";
                        this.levelString = String.valueOf(this.levelString) + (Game.level + 1);
                        // At level 8 a slot-specific dialog opens once its ScoreStore flag is
                        // unset, with extra lives: six in slot 1, four in slot 0, where
                        // unlockedMode is also set.
                        if (!ScoreStore.modeAFinished && ScoreStore.slot == 1 && Game.level == 8) {
                            this.dialog = new ScrollText(LocaleManager.getInstance().getString(86), (byte)8, Layout.boardRect.x, Layout.boardRect.y, Layout.boardRect.width, Layout.boardRect.height);
                            this.setState(10);
                            Game.lives += 6;
                        }
                        else if (!ScoreStore.modeBFinished && ScoreStore.slot == 0 && Game.level == 8) {
                            this.dialog = new ScrollText(LocaleManager.getInstance().getString(73), (byte)8, Layout.boardRect.x, Layout.boardRect.y, Layout.boardRect.width, Layout.boardRect.height);
                            this.setState(10);
                            ScoreStore.unlockedMode = 1;
                            Game.lives += 4;
                        }
                        else if (Game.level >= 12) {
                            Game.level = 12;
                            this.releaseImages();
                            this.finaleBackground = ImageLoader.loadImage(ImageLoader.gameCompleteBg, 2);
                            final Image image = ImageLoader.loadImage(ImageLoader.gameWinSprite, 2);
                            this.finaleEffect.setImage(image, 0);
                            this.finaleEffect.setImage(image, 1);
                            this.setState(13);
                        }
                        else {
                            // State 9 leads, on the next update, to resetRound() for the new
                            // level.
                            this.setState(9);
                        }
                        try {
                            // Progress is saved after every level change; progressSaved becomes
                            // true once any level above 0 has been reached.
                            if (!ScoreStore.progressSaved) {
                                ScoreStore.progressSaved = (Game.level > 0);
                            }
                            ScoreStore.saveCurrent(ScoreStore.slot);
                            ScoreStore.insertScore(ScoreStore.slot);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        else if (this.state == 6) {
            this.message = LocaleManager.getInstance().getString(70);
        }
        else if (this.state == 7) {
            this.updateScroll(delta);
            this.bottomEffect.advance();
        }
        else if (this.state == 8) {
            this.bottomEffect.advance();
            if (this.dialog == null) {
                return;
            }
            this.dialog.update(delta);
        }
        else if (this.state == 9) {
            // State 6 is set here only briefly, because resetRound() ends in state 1.
            this.setState(6);
            this.resetRound();
        }
        else if (this.state == 11) {
            // Opening the panel blocks the top-right tap and stops any playing effect sound before
            // the slide.
            this.inputLocked = true;
            if (SoundPlayer.isSfxPlaying()) {
                SoundPlayer.stopSfx();
            }
            this.updateSlide(delta, this.state);
        }
        else if (this.state == 12) {
            this.inputLocked = false;
            this.updateSlide(delta, this.state);
        }
        else if (this.state == 10) {
            this.bottomEffect.advance();
            this.message = LocaleManager.getInstance().getString(84);
            if (this.dialog == null) {
                return;
            }
            this.dialog.update(delta);
        }
        else if (this.state == 5) {
            if (GameCanvas.soundEnabled) {
                SoundPlayer.stopSfx();
            }
            // The game-over state vibrates every frame and hands control back to the canvas after
            // 2000 ms.
            Utils.vibrate(100);
            this.elapsedMillis = System.currentTimeMillis() - this.stateStartTime;
            if (this.elapsedMillis >= 2000L) {
                this.canvas.endGame();
                return;
            }
        }
        else if (this.state == 13) {
            // After one pass of the finale animation it switches to the held last frame; after
            // 6000 ms the canvas resets progress.
            this.finaleEffect.advance();
            if (this.finaleEffect.getLoops() > 0) {
                this.finaleEffect.setAnimation(1, false);
            }
            this.elapsedMillis = System.currentTimeMillis() - this.stateStartTime;
            if (this.elapsedMillis >= 6000L) {
                this.canvas.resetProgress();
                return;
            }
        }
        else if (this.state == 14) {
            this.bottomEffect.advance();
            this.updateScroll(delta);
            this.message = LocaleManager.getInstance().getString(84);
        }
        else if (this.state == 15) {
            this.updateFalling(delta);
        }
    }
    
    /**
     * Turns buffered key flags into requests on the highlighted piece, and handles confirm, cancel
     * and selection keys in the other states. Each handled key is consumed, so one press gives one
     * request; held keys repeat only through the 200 ms check.
     */
    public final void processKeys() {
        if (this.state == 2) {
            for (int i = 0; i < this.pieces.size(); ++i) {
                this.activePiece = (FallingBlock)this.pieces.elementAt(i);
                if (this.activePiece.highlighted) {
                    final FallingBlock piece = this.activePiece;
                    // Keys are checked in priority order: rotate, then slide (slot 1 only), soft
                    // drop, left, right and hard drop; only the first match is handled each frame.
                    if (!GameCanvas.isKeyPressed(16) && !GameCanvas.isKeyPressed(1024)) {
                        if (ScoreStore.slot == 1 && (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(128))) {
                            piece.slideRequested = true;
                            GameCanvas.consumeKey(1);
                            GameCanvas.consumeKey(128);
                            piece.timestamp = System.currentTimeMillis();
                        }
                        else if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8192)) {
                            piece.softDropRequested = true;
                            GameCanvas.consumeKey(2);
                            GameCanvas.consumeKey(8192);
                            piece.timestamp = System.currentTimeMillis();
                        }
                        else if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(512)) {
                            piece.moveLeftRequested = true;
                            GameCanvas.consumeKey(8);
                            GameCanvas.consumeKey(512);
                            piece.timestamp = System.currentTimeMillis();
                        }
                        else if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(2048)) {
                            piece.moveRightRequested = true;
                            GameCanvas.consumeKey(4);
                            GameCanvas.consumeKey(2048);
                            piece.timestamp = System.currentTimeMillis();
                        }
                        else if (GameCanvas.isKeyPressed(32)) {
                            piece.hardDropRequested = true;
                            GameCanvas.consumeKey(32);
                        }
                    }
                    else {
                        piece.rotateRequested = true;
                        GameCanvas.consumeKey(16);
                        GameCanvas.consumeKey(1024);
                    }
                    // key repeat for held keys
                    if (System.currentTimeMillis() - piece.timestamp > 200L) {
                        if (!piece.slideRequested && ScoreStore.slot == 1 && GameCanvas.isKeyHeld(128)) {
                            piece.slideRequested = true;
                        }
                        else if (!piece.softDropRequested && GameCanvas.isKeyHeld(8192)) {
                            piece.softDropRequested = true;
                        }
                        else if (!piece.moveLeftRequested && GameCanvas.isKeyHeld(512)) {
                            piece.moveLeftRequested = true;
                        }
                        else if (!piece.moveRightRequested && GameCanvas.isKeyHeld(2048)) {
                            piece.moveRightRequested = true;
                        }
                    }
                }
            }
            // While key 32768 is pressed none of these apply; otherwise 65536 is dropped, 64 or
            // 256 selects the next piece, and 4096 opens the panel.
            if (!GameCanvas.isKeyPressed(32768)) {
                if (GameCanvas.isKeyPressed(65536)) {
                    GameCanvas.consumeKey(65536);
                }
                else if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(256)) {
                    this.advancePlayer();
                    GameCanvas.consumeKey(64);
                    GameCanvas.consumeKey(256);
                }
                else if (GameCanvas.isKeyPressed(4096)) {
                    this.setState(11);
                    GameCanvas.consumeKey(4096);
                }
            }
        }
        else if (this.state == 6) {}
        else if (this.state == 7) {
            // Any confirm key ends the hint and resumes play; the keys are consumed either way so
            // none carries over.
            if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1024) || GameCanvas.isKeyPressed(131072)) {
                this.setState(2);
            }
            GameCanvas.consumeKey(16);
            GameCanvas.consumeKey(1024);
            GameCanvas.consumeKey(131072);
        }
        else if (this.state == 8) {
            // The dialog reads scrolling keys first; confirm then opens the tutorial intro text.
            this.dialog.handleInput();
            if (GameCanvas.isKeyPressed(16)) {
                this.setState(14);
                this.showMessage(LocaleManager.getInstance().getString(83));
                GameCanvas.consumeKey(16);
                GameCanvas.consumeKey(1024);
            }
            else if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(512)) {
                this.bottomEffect.setAnimation(1, true);
                GameCanvas.consumeKey(8);
                GameCanvas.consumeKey(512);
            }
            // Keys 2 and 1 are cleared after the dialog has used them so they do not stay
            // buffered.
            if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(1)) {
                GameCanvas.clearKeys();
            }
        }
        else if (this.state != 9) {
            if (this.state == 11) {
                // Confirm slides the panel away and marks the choice to be applied when the slide
                // ends.
                if (GameCanvas.isKeyPressed(16)) {
                    this.setState(12);
                    this.retryPending = true;
                    GameCanvas.consumeKey(16);
                    GameCanvas.consumeKey(1024);
                }
                else if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(512)) {
                    // One direction raises the selection and the other lowers it, each wrapping:
                    // with three choices, 2 goes to 0 and 0 goes to 2.
                    if (this.selectedIndex < this.pieceImages.length - 1) {
                        ++this.selectedIndex;
                    }
                    else {
                        this.selectedIndex = 0;
                    }
                    GameCanvas.consumeKey(8);
                    GameCanvas.consumeKey(512);
                }
                else if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(2048)) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                    else {
                        this.selectedIndex = this.pieceImages.length - 1;
                    }
                    GameCanvas.consumeKey(4);
                    GameCanvas.consumeKey(2048);
                }
                else if (GameCanvas.isKeyPressed(4096)) {
                    this.setState(12);
                    GameCanvas.consumeKey(4096);
                }
            }
            else if (this.state == 10) {
                this.dialog.handleInput();
                if (GameCanvas.isKeyPressed(16)) {
                    this.setState(9);
                    GameCanvas.consumeKey(16);
                    GameCanvas.consumeKey(1024);
                }
                if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(1)) {
                    GameCanvas.clearKeys();
                }
            }
            else if (this.state != 13) {
                if (this.state == 14) {
                    if (GameCanvas.isKeyPressed(16)) {
                        // Starting the tutorial forces type 7 on whatever activePiece last
                        // referred to, resets the board and fills the bottom four rows with
                        // practice rows that have one or two gaps each.
                        this.setState(15);
                        this.stepIndex = 7;
                        this.respawnActivePiece(this.stepIndex);
                        this.showMessage(LocaleManager.getInstance().getString(80));
                        this.board.clear();
                        final int[][] tutorialRows = { { 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1 }, { 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1 }, { 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1 } };
                        for (int row = 22; row > 18; --row) {
                            for (int col = 0; col < tutorialRows[0].length; ++col) {
                                this.board.cells[col][row] = tutorialRows[tutorialRows.length - 1 - (22 - row)][col];
                            }
                        }
                        GameCanvas.consumeKey(16);
                        GameCanvas.consumeKey(1024);
                    }
                }
                else if (this.state == 15) {
                    // Skipping the tutorial starts a normal round.
                    if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(16)) {
                        this.setState(1);
                        this.resetRound();
                        GameCanvas.consumeKey(131072);
                        GameCanvas.consumeKey(16);
                    }
                }
                else if (this.state == 5) {
                    // During game over all input and button highlights are thrown away.
                    GameCanvas.clearKeys();
                    Game.leftHeld = false;
                    Game.rightHeld = false;
                    Game.centerHeld = false;
                    Game.downHeld = false;
                    Game.upHeld = false;
                    Game.fireHeld = false;
                }
            }
        }
        // In every state key 131072 is dropped, and 262144 opens the canvas's in-game menu and
        // enters the state-3 pause.
        if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.consumeKey(131072);
        }
        else if (GameCanvas.isKeyPressed(262144)) {
            this.canvas.pauseGame();
            this.canvas.showMenus();
            this.setState(3);
            GameCanvas.consumeKey(262144);
        }
    }
    
    /**
     * Runs the tutorial: pieces animate, the text box opens, and a full row is animated and
     * removed before gravity goes on at a fixed 150 ms step. Each landing moves stepIndex on, 8
     * and then 9, with a new message; the landing after step 9 ends the tutorial with a normal
     * round.
     */
    private void updateFalling(final long delta) {
        for (int i = 0; i < this.pieces.size(); ++i) {
            this.activePiece = (FallingBlock)this.pieces.elementAt(i);
            this.activePiece.update(delta);
        }
        this.updateScroll(delta);
        this.bottomEffect.advance();
        // The first frame a full row is found starts the clear; clearing stops a second start
        // until the row is removed.
        if ((this.pendingLine = this.board.findFullRow()) != -1 && !this.clearing) {
            this.clearing = true;
            if (GameCanvas.soundEnabled) {
                SoundPlayer.stopSfx();
                SoundPlayer.playSfx((byte)3, 1);
            }
        }
        // While a row clears, gravity is skipped, so pieces wait until shiftDown has run.
        if (this.clearing && this.effect != null) {
            this.effect.advance();
            if (this.effect.getLoops() > 0) {
                this.board.shiftDown(this.pendingLine);
                this.effect.reset();
                this.clearing = false;
            }
        }
        else {
            this.ticks = (int)(delta + this.tickRemainderMs) / 150;
            this.tickRemainderMs += delta - this.ticks * 150L;
            if (this.ticks > 0L) {
                for (int j = 0; j < this.pieces.size(); ++j) {
                    this.activePiece = (FallingBlock)this.pieces.elementAt(j);
                    if (this.activePiece.tryFall()) {
                        continue;
                    }
                    if (this.board.isBottomFilled()) {
                        this.setState(5);
                        this.message = LocaleManager.getInstance().getString(35);
                        return;
                    }
                    if (this.stepIndex < 9) {
                        ++this.stepIndex;
                        this.respawnActivePiece(this.stepIndex);
                        switch (this.stepIndex) {
                            case 7: {
                                this.showMessage(LocaleManager.getInstance().getString(80));
                                continue;
                            }
                            case 8: {
                                this.showMessage(LocaleManager.getInstance().getString(81));
                                continue;
                            }
                            case 9: {
                                this.showMessage(LocaleManager.getInstance().getString(82));
                                continue;
                            }
                        }
                    }
                    else {
                        this.setState(1);
                        this.resetRound();
                    }
                }
            }
        }
    }
    
    /**
     * Shows the text for the chosen panel item the first time it is used, pausing play in state 7
     * until confirmed.
     */
    private void showHint() {
        switch (this.selectedIndex) {
            case 0: {
                if (!this.hint0Shown) {
                    this.showMessage(LocaleManager.getInstance().getString(67));
                    this.setState(7);
                    this.hint0Shown = true;
                    break;
                }
                break;
            }
            case 1: {
                if (!this.hint1Shown) {
                    this.showMessage(LocaleManager.getInstance().getString(69));
                    this.setState(7);
                    this.hint1Shown = true;
                    break;
                }
                break;
            }
            case 2: {
                if (!this.hint2Shown) {
                    this.showMessage(LocaleManager.getInstance().getString(68));
                    this.setState(7);
                    this.hint2Shown = true;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Paints the row effect over all twelve cells of pendingLine, centred on each 17 px cell; a 34
     * px frame sits at screenX - (34 - 17) / 2 + 3 = screenX - 5.
     */
    private void paintHighlight(final Graphics graphics) {
        if (this.effect != null) {
            for (int i = 0; i < 12; ++i) {
                this.effect.paint(graphics, Board.screenX(i) - (this.effect.getWidth() - 17) / 2 + 3, Board.screenY(this.pendingLine) - (this.effect.getHeight() - 17) / 2);
            }
        }
    }
    
    /**
     * Wraps text to 150 px and sets up a collapsed box at the text's vertical middle. With three
     * lines and a 12 px font, textHeight is 3 * 14 + 3 = 45, so the box starts at y 172 with
     * height 1.
     */
    private void showMessage(final String text) {
        final Vector lines = WordWrap.wrapText(text, (byte)8, 150);
        this.wrappedText = new String[lines.size()];
        lines.copyInto(this.wrappedText);
        this.textHeight = this.wrappedText.length * (Font.getFontHeight(8) + this.lineSpacing) + 3;
        this.boxLeft = 54;
        this.boxTop = 150 + this.textHeight / 2;
        this.boxWidth = 200;
        this.boxHeight = 1;
    }
    
    /**
     * Clipping to the current box makes the text appear as the box opens; each line is centred in
     * the 200 px box from x 54 and the clip is restored to the full screen afterwards.
     */
    private void paintText(final Graphics graphics, final String[] lines, final int left, final int top) {
        graphics.setClip(this.boxLeft, this.boxTop, this.boxWidth, this.boxHeight);
        graphics.setColor(3381504);
        graphics.drawRect(this.boxLeft + 1, this.boxTop + 1, this.boxWidth - 2, this.boxHeight - 2);
        graphics.drawRect(this.boxLeft + 2, this.boxTop + 2, this.boxWidth - 4, this.boxHeight - 4);
        int lineY = top + this.lineSpacing;
        for (int i = 0; i < lines.length; ++i) {
            final int lineX = 54 + (200 - Font.stringWidth(lines[i], (byte)8)) / 2;
            Font.drawText(graphics, lines[i], lineX + 2, lineY, 8);
            lineY += Font.getFontHeight(8) + this.lineSpacing;
        }
        graphics.setClip(0, 0, 360, 640);
    }
    
    /**
     * Each whole 5 ms step moves the top up 1 and adds 2 to the height, so the box grows evenly up
     * and down. From y 172 it stops after 23 steps, about 115 ms, once the top passes 150.
     */
    private void updateScroll(final long delta) {
        this.tickSteps = (int)((delta + this.tickRemainder) / 5L);
        this.tickRemainder += (int)(delta - this.tickSteps * 5);
        // the text box opens from its middle until it reaches its top
        if (this.tickSteps > 0 && this.boxTop >= 150) {
            this.boxTop -= this.tickSteps;
            this.boxHeight += 2 * this.tickSteps;
        }
    }
    
    /**
     * Draws settled cells on a 17 px grid from 52, 120 and asks every falling piece to draw its
     * part at each cell. Columns go right to left and rows bottom to top; activePiece must be set,
     * since its blockImages table supplies the cell images.
     */
    private void paintBoard(final Graphics graphics) {
        for (int col = 11; col >= 0; --col) {
            for (int row = 22; row >= 0; --row) {
                if (!this.board.isCellEmpty(col, row)) {
                    graphics.drawImage(this.activePiece.images[this.board.cells[col][row]], 52 + col * 17, 120 + row * 17, 0);
                }
                for (int k = 0; k < this.pieces.size(); ++k) {
                    this.activePiece = (FallingBlock)this.pieces.elementAt(k);
                    this.activePiece.paint(graphics, col, row);
                }
            }
        }
    }
    
    /**
     * Shows one frame of the header strip through a 314 by 57 window at x 25; the alternate strip
     * is used while rows clear in state 4.
     */
    private void paintHeader(final Graphics graphics) {
        graphics.setClip(25, 0, this.headerClipWidth, this.headerClipHeight);
        if (this.state != 4) {
            graphics.drawImage(this.headerImage, this.headerX, 0, 0);
        }
        else {
            graphics.drawImage(this.headerImageAlt, this.headerX, 0, 0);
        }
        graphics.setClip(0, 0, 360, 640);
    }
    
    /**
     * Every 200 ms the strip moves one frame left: frame 1 gives x = -314 + 20 = -294, frame 2
     * gives -608, and then it wraps to 25.
     */
    private void updateHeader(final long delta) {
        this.headerTicks = (int)(delta + this.headerRemainder) / 200;
        this.headerRemainder += (int)(delta - this.headerTicks * 200);
        if (this.headerTicks > 0) {
            if (this.headerFrame < this.headerFrameCount - 1) {
                ++this.headerFrame;
                this.headerX = -(this.headerFrame * this.headerClipWidth) + 20;
                return;
            }
            this.headerX = 25;
            this.headerFrame = 0;
        }
    }
    
    /**
     * Every state change goes through here, so timed states measure from entry and keys pressed
     * before the change are dropped.
     */
    private void setState(final int state) {
        this.state = state;
        this.stateStartTime = System.currentTimeMillis();
        GameCanvas.clearKeys();
    }
    
    public final int getState() {
        return this.state;
    }
    
    /**
     * Moves the selection to the next piece, wrapping after the last; all pieces get a timestamp
     * 1000 ms ahead, which delays key repeat.
     */
    private void advancePlayer() {
        if (this.currentIndex < this.pieceCount - 1) {
            ++this.currentIndex;
        }
        else {
            this.currentIndex = 0;
        }
        for (int i = 0; i < this.pieces.size(); ++i) {
            this.activePiece = (FallingBlock)this.pieces.elementAt(i);
            if (i == this.currentIndex) {
                this.activePiece.highlighted = true;
                this.activePiece.timestamp = System.currentTimeMillis() + 1000L;
            }
            else {
                this.activePiece.highlighted = false;
                this.activePiece.timestamp = System.currentTimeMillis() + 1000L;
            }
        }
    }
    
    /**
     * Saves the current state and enters state 3; a second call while paused returns early so
     * savedState is not overwritten with 3.
     */
    public final void pause() {
        if (this.state == 3) {
            return;
        }
        this.savedState = this.state;
        this.setState(3);
        this.pauseStart = System.currentTimeMillis();
    }
    
    public final void resume() {
        if (this.state != 3) {
            return;
        }
        this.setState(this.savedState);
        System.currentTimeMillis();
    }
    
    /**
     * Drops the play images held here and by each piece, then empties ImageLoader; reloadImages()
     * must run before these screens are drawn again.
     */
    public final void releaseImages() {
        this.background = null;
        this.panel = null;
        this.finaleBackground = null;
        for (int i = 0; i < this.pieces.size(); ++i) {
            this.activePiece = (FallingBlock)this.pieces.elementAt(i);
            this.activePiece.releaseImages();
        }
        this.playerPiece.releaseImages();
        this.secondPiece.releaseImages();
        if (this.pieceImages != null) {
            for (int j = 0; j < this.pieceImages.length; ++j) {
                if (this.pieceImages[j] != null) {
                    this.pieceImages[j] = null;
                }
            }
        }
        ImageLoader.unloadAllImages();
    }
    
    /**
     * Frees everything, after which the instance cannot be used; the effect references and piece
     * list are set to null.
     */
    public final void destroy() {
        this.releaseImages();
        this.pieceImages = null;
        this.effect.release();
        this.effect = null;
        this.finaleEffect.release();
        this.finaleEffect = null;
        this.bottomEffect.release();
        for (int i = 0; i < this.pieces.size(); ++i) {
            this.activePiece = (FallingBlock)this.pieces.elementAt(i);
            this.activePiece.dispose();
        }
        this.playerPiece.dispose();
        this.activePiece = null;
        this.playerPiece = null;
        this.secondPiece = null;
        this.pieces.removeAllElements();
        this.pieces = null;
        this.blockTypes.spawnColumnOffsets = null;
        this.blockTypes.spawnRows = null;
        this.board.cells = null;
        ImageLoader.unloadAllImages();
    }
    
    /**
     * Draws at most one pressed button, the first set flag in this order.
     */
    private void paintButtons(final Graphics graphics) {
        if (Game.leftHeld) {
            graphics.drawImage(this.keyLeftImage, 72, 554, 0);
        }
        else if (Game.rightHeld) {
            graphics.drawImage(this.keyRightImage, 144, 554, 0);
        }
        else if (Game.downHeld) {
            graphics.drawImage(this.keyDownImage, 288, 554, 0);
        }
        else if (Game.upHeld) {
            graphics.drawImage(this.keyUpImage, 0, 554, 0);
        }
        else if (Game.centerHeld) {
            graphics.drawImage(this.key0Image, 310, 466, 0);
        }
        else if (Game.fireHeld) {
            graphics.drawImage(this.keyFireImage, 216, 550, 0);
        }
    }
    
    /**
     * Maps taps on the on-screen buttons to the MIDP digit-key codes 48 to 56 and marks the button
     * pressed, then handles the tap for the current state and the panel hotspot.
     */
    protected final void pointerPressed(final int x, final int y) {
        this.pointerX = x;
        this.pointerY = y;
        if (x < this.canvas.getWidth() && y < this.canvas.getHeight()) {
            ++this.touchCount;
        }
        // on-screen buttons send the matching key code
        if (x > 72 && x < 144 && y > 554 && y < 613) {
            boolean held;
            if (this.keyLeftImage != null && x > 72 && x < 144 && y > 554 && y < 613) {
                this.canvas.keyPressed(GameCanvas.KEY_NUM4);
                held = true;
            }
            else {
                GameCanvas.consumeKey(52);
                held = false;
            }
            Game.leftHeld = held;
        }
        else if (x > 144 && x < 216 && y > 554 && y < 613) {
            boolean held;
            if (this.keyRightImage != null && x > 144 && x < 216 && y > 554 && y < 613) {
                this.canvas.keyPressed(GameCanvas.KEY_NUM6);
                held = true;
            }
            else {
                GameCanvas.consumeKey(54);
                held = false;
            }
            Game.rightHeld = held;
        }
        else if (x > 288 && x < 360 && y > 554 && y < 613) {
            boolean held;
            if (this.keyDownImage != null && x > 288 && x < 360 && y > 554 && y < 613) {
                this.canvas.keyPressed(GameCanvas.KEY_NUM8);
                held = true;
            }
            else {
                GameCanvas.consumeKey(56);
                held = false;
            }
            Game.downHeld = held;
        }
        else if (x > 0 && x < 72 && y > 554 && y < 613) {
            boolean held;
            if (this.keyUpImage != null && x > 0 && x < 72 && y > 554 && y < 613) {
                this.canvas.keyPressed(GameCanvas.KEY_NUM2);
                held = true;
            }
            else {
                GameCanvas.consumeKey(50);
                held = false;
            }
            Game.upHeld = held;
        }
        else if (x > 310 && x < 382 && y > 466 && y < 525) {
            boolean held;
            if (this.key0Image != null && x > 310 && x < 382 && y > 466 && y < 525) {
                this.canvas.keyPressed(GameCanvas.KEY_NUM0);
                held = true;
            }
            else {
                GameCanvas.consumeKey(48);
                held = false;
            }
            Game.centerHeld = held;
        }
        else if (x > 216 && x < 288 && y > 550 && y < 609) {
            boolean held;
            if (this.keyFireImage != null && x > 216 && x < 288 && y > 550 && y < 609) {
                this.canvas.keyPressed(GameCanvas.KEY_NUM5);
                held = true;
            }
            else {
                GameCanvas.consumeKey(53);
                held = false;
            }
            Game.fireHeld = held;
        }
        // In play, a touch goes to the highlighted piece's onPressed; in the dialog states, a tap
        // inside 52 to 256, 120 to 511 and below the dialog box sends a confirm code.
        switch (this.state) {
            case 2: {
                for (int i = 0; i < this.pieces.size(); ++i) {
                    this.activePiece = (FallingBlock)this.pieces.elementAt(i);
                    if (this.activePiece.highlighted) {
                        this.activePiece.onPressed(x, y);
                    }
                }
                break;
            }
            case 8: {
                if (x > 52 && x < 256 && y > 120 && y < 511 && y > Layout.boardRect.y + Layout.boardRect.height) {
                    this.canvas.keyPressed(-5);
                }
                break;
            }
            case 10: {
                if (x > 52 && x < 256 && y > 120 && y < 511 && y > Layout.boardRect.y + Layout.boardRect.height) {
                    this.canvas.keyPressed(-5);
                }
                break;
            }
            case 14: {
                if (x > 52 && x < 256 && y > 120 && y < 511 && y > Layout.boardRect.y + Layout.boardRect.height) {
                    this.canvas.keyPressed(-5);
                }
                break;
            }
            case 15: {
                if (x > 32 && x < 256 && y > 120 && y < 511 && y > Layout.boardRect.y + Layout.boardRect.height) {
                    this.canvas.keyPressed(-6);
                }
                break;
            }
            default: {
                break;
            }
        }
        // A touch near the panel's P label, which moves with the panel, sends digit 7.
        if (x > this.panelX + 302 - 30 && x < this.panelX + 302 + 23 + 100 && y > this.panelY + 125 - 10 && y < this.panelY + 125 + 10 + 20) {
            this.canvas.keyPressed(GameCanvas.KEY_NUM7);
        }
    }
    
    /**
     * In play, drags go to the highlighted piece's onDragged; in dialog states, vertical drags
     * inside the box become scroll key codes; on the open panel, a swipe steps the selection.
     */
    protected final void pointerDragged(final int x, final int y) {
        switch (this.state) {
            case 2: {
                for (int i = 0; i < this.pieces.size(); ++i) {
                    this.activePiece = (FallingBlock)this.pieces.elementAt(i);
                    if (this.activePiece.highlighted) {
                        this.activePiece.onDragged(x, y);
                    }
                }
                return;
            }
            case 8: {
                if (x > Layout.boardRect.x && x < Layout.boardRect.x + Layout.boardRect.width && y > Layout.boardRect.y && y < Layout.boardRect.y + Layout.boardRect.height) {
                    // Each drag step is compared with the last y; no movement resends the previous
                    // code, and lastKeyCode is kept so the release can send the matching key-up.
                    if (this.pointerY > y) {
                        this.lastKeyCode = -2;
                    }
                    else if (this.pointerY < y) {
                        this.lastKeyCode = -1;
                    }
                    this.pointerY = y;
                    this.canvas.keyPressed(this.lastKeyCode);
                }
                break;
            }
            case 10: {
                if (x > Layout.boardRect.x && x < Layout.boardRect.x + Layout.boardRect.width && y > Layout.boardRect.y && y < Layout.boardRect.y + Layout.boardRect.height) {
                    if (this.pointerY > y) {
                        this.lastKeyCode = -2;
                    }
                    else if (this.pointerY < y) {
                        this.lastKeyCode = -1;
                    }
                    this.pointerY = y;
                    this.canvas.keyPressed(this.lastKeyCode);
                    return;
                }
                break;
            }
            case 11: {
                // a horizontal swipe on the panel steps the selection once per touch
                if (x > this.panelX && x < this.panelX + this.panel.getWidth() && y > this.panelY && y < this.panelY + this.panel.getHeight() - 15 && !this.keyRepeatLocked) {
                    // Movement of more than 2 px decides the direction; smaller moves only update
                    // pointerX.
                    if (this.pointerX > x + 2) {
                        this.canvas.keyPressed(-3);
                        this.keyRepeatLocked = true;
                    }
                    else if (this.pointerX < x - 2) {
                        this.canvas.keyPressed(-4);
                        this.keyRepeatLocked = true;
                    }
                    this.pointerX = x;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Ends a touch: clears button highlights, lets a tap in play pick a piece or finish a gesture,
     * confirms or releases in the text and dialog states, and resets the per-touch fields.
     */
    protected final void pointerReleased(final int x, final int y) {
        Game.leftHeld = false;
        Game.rightHeld = false;
        Game.downHeld = false;
        Game.upHeld = false;
        Game.centerHeld = false;
        Game.fireHeld = false;
        switch (this.state) {
            case 2: {
                for (int i = 0; i < this.pieces.size(); ++i) {
                    this.activePiece = (FallingBlock)this.pieces.elementAt(i);
                    // A release inside the 5 by 5 cell area of a piece that is not highlighted
                    // moves the highlight to that piece alone.
                    if (x > Board.screenX(this.activePiece.x) && x < Board.screenX(this.activePiece.x + 5) && y > Board.screenY(this.activePiece.y) && y < Board.screenY(this.activePiece.y + 5) && !this.activePiece.highlighted) {
                        final FallingBlock touched = this.activePiece;
                        for (int j = 0; j < this.pieces.size(); ++j) {
                            this.activePiece = (FallingBlock)this.pieces.elementAt(j);
                            if (!touched.equals(this.activePiece)) {
                                this.activePiece.highlighted = false;
                            }
                            else {
                                this.activePiece.highlighted = true;
                            }
                        }
                    }
                    if (this.activePiece.highlighted) {
                        this.activePiece.onReleased(x, y);
                    }
                }
                break;
            }
            case 7: {
                // In the hint state, a release inside the text area confirms.
                if (x > 52 && x < 256) {
                    if (y > 120 && y < 511) {
                        this.canvas.keyPressed(-5);
                    }
                    break;
                }
                // outside the text box falls through to the release handling below
            }
            case 10: {
                this.canvas.keyReleased(this.lastKeyCode);
                GameCanvas.clearKeys();
                break;
            }
            case 8: {
                this.canvas.keyReleased(this.lastKeyCode);
                GameCanvas.clearKeys();
                break;
            }
            case 11: {
                // On the open panel, a release in this small area confirms the selection.
                if (x > 150 && x < 200 && y > 50 && y < 106) {
                    this.canvas.keyPressed(-5);
                }
                break;
            }
            default: {
                break;
            }
        }
        // A top-right release sends a soft-key code, except while the panel is open.
        if (x > 280 && x < 360 && y > 70 && y < 120 && !this.inputLocked) {
            this.canvas.keyPressed(-7);
        }
        // Resets so the next touch starts a new swipe and pointerX and pointerY again mean no
        // touch.
        this.keyRepeatLocked = false;
        this.pointerX = -1;
        this.pointerY = -1;
    }
}
