/*
 * Runs the application from one canvas. The constructor loads strings, fonts and the prompt, logo
 * and button assets. showNotify starts the loop thread, and each pass of run reads input, advances
 * the current state and then asks for a repaint. paint draws that state into the 360x640 back
 * buffer and copies it out, or draws only a warning at any other canvas size. Key and pointer
 * callbacks fill static bitmasks that run reads through isKeyPressed and consumeKey. The public
 * start, pause, resume and end methods move between menus (state 3) and play (state 4), loading
 * and freeing images as they go.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen J2ME canvas that owns the game thread, an off-screen 360x640 back buffer and a
 * static key bitmask. It drives states 0 (sound prompt), 1 (logo animation), 2 (title screen), 3
 * (menus), 4 (play) and 5 (input cleared, nothing updated).
 */
public final class GameCanvas extends Canvas implements Runnable, Layout {

    private long frameStartTime;
    private long sleepDelta;
    /**
     * Stamped after each repaint and when the loop thread starts, so elapsedTime runs from the end
     * of one pass to the start of the next and mostly covers the 20 ms sleep.
     */
    private long lastFrameTime;
    private long elapsedTime;
    /**
     * Set when the logo state begins; the logo lasts until more than 1500 ms have passed since
     * then.
     */
    private long stateStartTime = 0L;
    /**
     * run keeps looping only while this still names the running thread. hideNotify nulls it to
     * stop the loop, and showNotify starts a new thread when it is null.
     */
    private Thread gameThread;
    private boolean initialized;
    public static boolean pointerSupported;
    private Graphics bufferGraphics;
    private Image bufferImage;
    /**
     * Holds only the most recent press, because keyPressed assigns rather than ORs. keysHeld below
     * gathers every key still down, and keysReleased holds the latest release.
     */
    private static int keysPressed;
    private static int keysHeld;
    private static int keysReleased;
    private ScrollText splash;
    private String startText;
    private String secondaryText;
    public int state = 0;
    private String sizeWarning = "";
    private String infoText;
    private LocaleManager strings;
    private Image splashImage;
    private Image spriteSheet;
    private Image startButtonImage;
    private Image exitButtonImage;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    private GameScreen menus;
    private Game game;
    public static boolean loading = false;
    /**
     * True while the canvas is not 360x640. paint and sizeChanged set it; a full paint or a return
     * to the right size clears it. While it is set, it blocks pointer input, showNotify and the
     * music checks.
     */
    private boolean sizeInvalid = false;
    /**
     * Set by hideNotify and cleared by showNotify; title music only starts while it is false.
     */
    private boolean hidden = false;
    /**
     * Both are recomputed from the current sheet on every paint of state 1 or 2.
     */
    private int rowCount;
    private int columnCount;
    /**
     * Current logo frame, counted from 0 up to 5.
     */
    private int frameIndex = 0;
    /**
     * Logo steps of 90 ms found this pass, and the milliseconds carried to the next pass.
     */
    private int stepCount;
    private int stepRemainder;
    /**
     * Milliseconds carried toward the next 300 ms blink flip, and whether the title prompt is
     * drawn.
     */
    private long blinkTimer;
    private boolean blinkOn;
    /**
     * Same carry pair as stepCount and stepRemainder, but with 50 ms title steps.
     */
    private int animSteps;
    private int animRemainder;
    /**
     * Size of one title frame: the full sheet height and one eighteenth of its width.
     */
    private int frameHeight;
    private int frameWidth;
    private int spareCounter = 0;
    private int extraCounter = 0;
    /**
     * Current title frame, from 0 up to 17.
     */
    private int scrollIndex = 0;
    /**
     * Replaced by string 33 the first time setLoading runs.
     */
    private String loadingText = "LOADING...";

    public GameCanvas() {
        setFullScreenMode(true);
        strings = LocaleManager.getInstance();
        strings.loadResources();
        FixedPoint.getScale(16);
        pointerSupported = hasPointerEvents();
        infoText = strings.getString(84);
        initialized = false;
        // Every state draws into this 360x640 image, and paint copies it to the screen in one
        // drawImage call.
        bufferImage = Image.createImage(360, 640);
        bufferGraphics = bufferImage.getGraphics();
        Font.loadFonts();
        // ScrollText lays out the prompt in font 5 within 360 pixels; it is then centred on the
        // buffer from the view size it reports.
        splash = new ScrollText(
                strings.getString(37), (byte) 5, 360);
        splash.setPosition(
                (360 - splash.viewWidth) / 2,
                (640 - splash.viewHeight) / 2);
        startText = strings.getString(23);
        secondaryText = strings.getString(24);
        // These are menu group ids 19 and 20. If a load fails, loadImage returns null and paint
        // draws startText and secondaryText in their place.
        startButtonImage = ImageLoader.loadImage(ImageLoader.yesButton, 1);
        exitButtonImage = ImageLoader.loadImage(ImageLoader.noButton, 1);
        // Logo entry 2 is treated as 18 equal frames side by side, each the full sheet height.
        spriteSheet = ImageLoader.loadImage(2, 0);
        frameWidth = spriteSheet.getWidth() / 18;
        frameHeight = spriteSheet.getHeight();
        scrollIndex = 0;

        sizeWarning = strings.getString(54);

        loading = false;
    }

    public final void run() {
        Thread th = Thread.currentThread();

        // A replaced or cleared gameThread makes this check fail, so the old thread leaves run at
        // its next pass.
        while (th == gameThread) {
            try {
                frameStartTime = System.currentTimeMillis();
                // A gap of 150 ms or more skips input and updates for this pass, but the repaint
                // below still happens.
                elapsedTime = System.currentTimeMillis() - lastFrameTime;

                if (elapsedTime < 150L) {
                    switch (state) {
                        case 0:
                            // Mask 131072 comes from key code -6, 16 from -5 and 1024 from
                            // KEY_NUM5; any of these turns sound on, while 262144 from -7 turns it
                            // off. Both paths load logo entry 0, start the 1500 ms logo timer and
                            // release the prompt.
                            if (isKeyPressed(131072) ||
                                    isKeyPressed(16) ||
                                    isKeyPressed(1024)) {
                                soundEnabled = true;
                                splashImage = ImageLoader.loadImage(0, 0);
                                state = 1;
                                stateStartTime = System.currentTimeMillis();
                                splash.release();
                                splash = null;
                                consumeKey(131072);
                            } else if (isKeyPressed(262144)) {
                                soundEnabled = false;
                                splashImage = ImageLoader.loadImage(0, 0);
                                state = 1;
                                stateStartTime = System.currentTimeMillis();
                                splash.release();
                                splash = null;
                                consumeKey(262144);
                            }

                            // States 0, 1, 2 and 5 wipe all key masks each pass, so a press counts
                            // for one pass at most. States 3 and 4 leave the masks to the menus
                            // and the game.
                            clearKeys();
                            break;

                        case 1:
                            clearKeys();
                            break;

                        case 2:
                            // Mask 131072, from key -6 or a tap in state 2, leaves the title:
                            // music stops, every image held here is dropped and the menus are
                            // built.
                            if (isKeyPressed(131072)) {

                                state = 3;
                                if (soundEnabled == true) {
                                    SoundPlayer.stopMusic();
                                }
                                splashImage = null;
                                spriteSheet = null;
                                startButtonImage = null;
                                exitButtonImage = null;
                                if (splash != null) {
                                    splash.release();
                                }
                                // This frees every cached logo, menu and game image before
                                // the menus load their own set.
                                ImageLoader.unloadAllImages();
                                startMenus();
                            }

                            clearKeys();
                            break;

                        case 3:
                            menus.handleInput();
                            break;
                        case 4:
                            game.processKeys();
                            break;
                        case 5:
                            clearKeys();
                    }

                    long dt = elapsedTime;

                    // Inline updates per state
                    System.out.println("isSizeChanged : " + sizeInvalid);
                    switch (state) {
                        case 1:
                            // Splits dt into 90 ms steps and carries the rest. For example, a
                            // remainder of 60 plus dt 40 gives 100, so 1 step and a new remainder
                            // of 10. The logo frame moves by one per pass however many steps there
                            // are, stopping at 5.
                            stepCount = (int) (dt + stepRemainder) / 90;
                            stepRemainder = (int) (stepRemainder + (dt - stepCount * 90));
                            if (stepCount > 0 && frameIndex < 5) {
                                frameIndex++;
                            }

                            // After more than 1500 ms the title starts. Track 0 plays only with
                            // sound on, the right size, and the canvas shown and not hidden. The
                            // next check stops all sound when the size is wrong with sound on, or
                            // when the canvas is hidden.
                            if (System.currentTimeMillis() - stateStartTime > 1500L) {
                                splashImage = null;
                                startButtonImage = null;
                                exitButtonImage = null;
                                state = 2;

                                if (soundEnabled && !sizeInvalid && !SoundPlayer.isMusicPlaying() && isShown()
                                        && !hidden) {
                                    SoundPlayer.playMusic((byte) 0, -1);

                                }
                                if ((sizeInvalid && soundEnabled) || hidden) {
                                    SoundPlayer.stopSfx();
                                    SoundPlayer.stopMusic();
                                }
                            }
                            break;

                        case 2:
                            // Same carry scheme with 50 ms steps. The title frame moves one per
                            // pass that has a step, stopping at 17, the last of 18 frames.
                            animSteps = (int) (dt + animRemainder) / 50;
                            animRemainder = (int) (animRemainder + (dt - animSteps * 50));
                            if (animSteps > 0 && scrollIndex < 17) {
                                scrollIndex++;
                            }

                            // For example, 280 ms carried plus dt 40 makes one 300 ms step, leaves
                            // 20 carried and flips blinkOn, which paint uses to show or hide the
                            // prompt.
                            long blinkSteps = (blinkTimer + dt) / 300L;
                            blinkTimer = (long) ((blinkTimer + dt) - blinkSteps * 300L);
                            if (blinkSteps > 0L) {
                                if (blinkOn) {
                                    blinkOn = false;
                                } else {
                                    blinkOn = true;
                                }
                            }

                            // Checked every pass, so title music stops when the size goes wrong or
                            // the canvas hides. The next check restarts it once all its conditions
                            // hold again.
                            if ((sizeInvalid && soundEnabled == true) || hidden) {
                                SoundPlayer.stopSfx();
                                SoundPlayer.stopMusic();
                            }

                            if (soundEnabled && !SoundPlayer.isMusicPlaying() && !sizeInvalid && isShown()
                                    && !hidden) {
                                SoundPlayer.playMusic((byte) 0, -1);
                            }
                            break;

                        case 3:
                            // Menus get the measured dt, unlike play below.
                            menus.update(dt);
                            break;

                        case 4:
                            // Play is always advanced by a fixed 100 ms, whatever the real
                            // elapsed time.
                            game.update(100L);
                    }
                }

                repaint();
                lastFrameTime = System.currentTimeMillis();
                sleepDelta = frameStartTime - System.currentTimeMillis();

                // Both branches sleep 20 ms, so every pass waits the same whatever sleepDelta
                // holds.
                if (sleepDelta < 10L && state != 3) {
                    Thread.sleep(20L);
                } else {
                    Thread.sleep(20L);
                }
            } catch (Exception e) {
                // An exception in any pass is printed, and the loop goes on to the next pass.
                e.printStackTrace();
            }
        }

    }

    public final void paint(Graphics targetGraphics) {
        try {
            // At any other size, only a centred warning in font 5 is drawn straight to the screen,
            // all sound is stopped and sizeInvalid is set. The back buffer is neither drawn nor
            // copied.
            if (getWidth() != 360 || getHeight() != 640) {
                targetGraphics.setColor(0);
                targetGraphics.fillRect(0, 0, getWidth(), getHeight());
                Font.drawText(targetGraphics, sizeWarning,
                        (getWidth() - Font.stringWidth(sizeWarning, (byte) 5)) / 2,
                        (getHeight() - Font.getFontHeight(5)) / 2, 5);

                if (!isShown() && soundEnabled == true) {
                    SoundPlayer.stopSfx();
                    SoundPlayer.stopMusic();
                }
                SoundPlayer.stopMusic();
                SoundPlayer.stopSfx();
                sizeInvalid = true;
                return;
            }

            Graphics g = this.bufferGraphics;

            try {
                // While loading is true the state is ignored, and the buffer shows loadingText in
                // font 6, centred on (180, 320).
                if (!loading) {
                    switch (state) {
                        case 0:
                            g.setColor(0);
                            g.fillRect(0, 0, 360, 640);
                            splash.paint(g);
                            // The yes image, or its text when the image is null, sits 2 pixels in
                            // from the bottom-left corner; the no image or text sits the same way
                            // at bottom-right.
                            if (startButtonImage == null) {
                                Font.drawText(g, startText, 2, 640 - Font.getFontHeight(4) - 2, 4);
                            } else {
                                g.drawImage(startButtonImage, 2, 640 - startButtonImage.getHeight() - 2, 0);
                            }
                            if (exitButtonImage == null) {
                                Font.drawText(g, secondaryText,
                                        360 - Font.stringWidth(secondaryText, (byte) 4) - 2,
                                        640 - Font.getFontHeight(4) - 2, 4);
                            } else {
                                g.drawImage(exitButtonImage, 360 - exitButtonImage.getWidth() - 2,
                                        640 - exitButtonImage.getHeight() - 2, 0);
                            }
                            break;
                        case 1:
                            g.setColor(16777215);
                            g.fillRect(0, 0, 360, 640);
                            // Logo frames are 317x141 cells in rows. The clip exposes one cell at
                            // (22, 250), and the sheet is shifted so frame frameIndex lands in it.
                            // For a sheet two cells wide, frame 3 is column 1, row 1, so the sheet
                            // is drawn from (22 - 317, 250 - 141).
                            rowCount = splashImage.getHeight() / 141;
                            columnCount = splashImage.getWidth() / 317;
                            g.setClip(22, 250, 317, 141);
                            g.drawImage(splashImage,
                                    22 - frameIndex % columnCount * 317,
                                    250 - frameIndex / columnCount % rowCount * 141,
                                    0);
                            g.setClip(0, 0, 360, 640);
                            break;
                        case 2:
                            g.setColor(16777215);
                            g.fillRect(0, 0, 360, 640);
                            // A 360-pixel-wide sheet gives 20-pixel frames, 18 columns and one
                            // row; the clip keeps only frame scrollIndex in the top-left corner.
                            rowCount = spriteSheet.getHeight() / frameHeight;
                            columnCount = spriteSheet.getWidth() / frameWidth;
                            g.setClip(0, 0, frameWidth, frameHeight);
                            g.drawImage(spriteSheet,
                                    0 - scrollIndex % columnCount * frameWidth,
                                    0 - scrollIndex / columnCount % rowCount * frameHeight,
                                    0);
                            g.setClip(0, 0, 360, 640);
                            // The prompt string is fetched again on each paint and drawn only
                            // while blinkOn is set, centred on x 180 at y 550.
                            infoText = strings.getString(1);
                            if (blinkOn) {
                                Font.drawText(g, infoText,
                                        180 - Font.stringWidth(infoText, (byte) 6) / 2, 550,
                                        6);
                            }
                            break;
                        case 3:
                            menus.paint(g);
                            break;
                        case 4:
                            game.paint(g);
                            break;
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 360, 640);
                    Font.drawText(g, loadingText,
                            180 - Font.stringWidth(loadingText, (byte) 6) / 2,
                            320 - Font.getFontHeight(6) / 2, 6);
                }
            } catch (Exception e) {
                // A failure while drawing is printed, and the buffer is still copied, showing
                // whatever it held.
                e.printStackTrace();
            }

            targetGraphics.drawImage(bufferImage, 0, 0, 0);
            sizeInvalid = false;
        } catch (Exception e) {
        }
    }

    /**
     * Shows the loading screen while the menus are built. State is already 3 before construction,
     * so it stays 3 if init throws.
     */
    private void startMenus() {
        setLoading(true);

        try {
            state = 3;
            menus = new GameScreen(this);
            menus.init();
        } catch (Exception e) {
            setLoading(false);
            e.printStackTrace();
        }

        setLoading(false);
    }

    public final void unloadMenus() {
        try {
            if (menus != null) {
                menus.unloadImages();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * This reloads the menu images that unloadMenus released and switches back to state 3.
     * It is a no-op when no menus exist, apart from the state change.
     */
    public final void showMenus() {
        try {
            if (menus != null) {
                menus.loadImages();
            }

            state = 3;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a fresh game on each call. The previous game is not released here.
     */
    public final void startGame() {
        setLoading(true);

        try {
            // State is 4 before the Game is built. If building or starting throws, only the
            // loading screen is turned off, and state stays 4.
            state = 4;
            game = new Game(this);
            game.start();
        } catch (Exception e) {
            setLoading(false);
        }

        setLoading(false);
    }

    /**
     * Destroys the current game, if any, and clears the reference even when destroy throws.
     */
    public final void stopGame() {
        if (game != null) {
            try {
                game.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        game = null;
    }

    /**
     * Requires menus to be non-null. The menus are put in their state 6, the in-game menu, and
     * reshown.
     */
    public final void pauseGame() {
        if (game != null) {
            // The game is paused and gives up its images; resumeGame reloads them and resumes it.
            game.pause();
            game.releaseImages();
        }

        if (soundEnabled == true) {
            SoundPlayer.stopSfx();
            SoundPlayer.stopMusic();
        }

        menus.loadImages();
        menus.setState(6);
        state = 3;
    }

    public final void resumeGame() {
        try {
            state = 4;

            if (game != null) {
                game.reloadImages();
                game.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The selected index and the level come from ScoreStore: its progressSaved flag picks entry 0,
     * otherwise entry 1. The game is then released.
     */
    public final void endGame() {
        clearKeys();
        // As in pauseGame, menus must exist, since setState runs before the null check below.
        menus.setState(2);
        menus.selectedIndex = ScoreStore.slot;
        state = 3;
        if (soundEnabled == true) {
            SoundPlayer.stopMusic();
            SoundPlayer.stopSfx();
        }

        if (menus != null) {
            if (ScoreStore.progressSaved) {
                menus.mainSelection = 0;
                menus.currentLevel = 0;

            } else {
                menus.mainSelection = 1;
                menus.currentLevel = 1;
            }
        }

        // stopGame destroys and drops the game; showMenus then reloads the menu images and keeps
        // state 3.
        stopGame();
        showMenus();
    }

    /**
     * Zeroes the score, stage and the current slot's progress, then saves the slot before
     * returning to menu state 2.
     */
    public final void resetProgress() {
        clearKeys();
        Game.totalScore = 0;
        Game.level = 0;
        // Only the current slot's entry is zeroed. Slot 0 marks mode A finished, slot 1 mode B,
        // and any other slot sets neither flag.
        Game.levelProgress[ScoreStore.slot] = 0;

        if (ScoreStore.slot == 0) {
            ScoreStore.modeAFinished = true;
        } else if (ScoreStore.slot == 1) {
            ScoreStore.modeBFinished = true;

        }
        ScoreStore.saveCurrent(ScoreStore.slot);
        menus.setState(2);
        menus.selectedIndex = ScoreStore.slot;
        state = 3;
        if (soundEnabled == true) {
            SoundPlayer.stopMusic();
        }

        stopGame();
        showMenus();
    }

    protected final void showNotify() {
        // While the size is wrong nothing happens. Otherwise a new loop thread starts only when
        // gameThread is null, with lastFrameTime reset so its first pass sees a short gap.
        if (!sizeInvalid) {
            hidden = false;
            clearKeys();
            if (gameThread == null) {
                gameThread = new Thread(this);
                lastFrameTime = System.currentTimeMillis();
                gameThread.start();
            }

            // Title music is preloaded and started here on a return to the title with sound on, if
            // it is not already playing.
            if (soundEnabled == true && state == 2 && !SoundPlayer.isMusicPlaying() && isShown()
                    && !sizeInvalid) {
                SoundPlayer.preloadMusic((byte) 0);

                SoundPlayer.playMusic((byte) 0, -1);

            }
        }

    }

    /**
     * Hiding during play (apart from its states 13 and 5) drops into the in-game menu. Music is
     * always stopped, and clearing gameThread ends the loop.
     */
    protected final void hideNotify() {
        try {
            hidden = true;
            clearKeys();
            // Game states 13 and 5 are left alone, so play stays in state 4 through a hide.
            if (state == 4 && game != null && game.getState() != 13 && game.getState() != 5) {
                pauseGame();
                showMenus();
            }

            try {
                // Every branch stops the music; only the last one also stops sound effects.
                if (soundEnabled == true && state == 2 && SoundPlayer.isMusicPlaying()) {
                    SoundPlayer.stopMusic();
                } else if (soundEnabled == true && state == 4 && SoundPlayer.isMusicPlaying()) {
                    SoundPlayer.stopMusic();
                } else {
                    SoundPlayer.stopMusic();
                    SoundPlayer.stopSfx();
                }
            } catch (Exception ignored) {
            }

            // Ends the loop at its next check; showNotify starts a fresh thread.
            gameThread = null;
        } catch (Exception ignored) {
        }

    }

    public final void sizeChanged(int w, int h) {
        int width = getWidth();
        int height = getHeight();

        if (width == 360 && height == 640) {

            sizeInvalid = false;

            // Reads getWidth and getHeight rather than w and h. Rerunning showNotify restarts the
            // loop thread that hideNotify stopped when the size went wrong.
            if (isShown()) {
                showNotify();
            }

            if (!isShown() && soundEnabled == true) {
                SoundPlayer.stopSfx();
                SoundPlayer.stopMusic();
            }

            if (isShown() && state == 2 && soundEnabled == true && !SoundPlayer.isMusicPlaying()) {
                SoundPlayer.playMusic((byte) 0, -1);

            }
        } else {
            sizeInvalid = true;
            if (soundEnabled == true) {
                SoundPlayer.stopMusic();
                SoundPlayer.stopSfx();
            }
            hideNotify();
        }
    }

    public final void keyPressed(int keyCode) {
        // A second press before the next pass replaces the first in keysPressed, while keysHeld
        // keeps both.
        keysPressed = keyCodeToMask(keyCode);
        keysHeld |= keysPressed;
    }

    public final void keyReleased(int keyCode) {
        keysReleased = keyCodeToMask(keyCode);
        keysHeld &= ~keysReleased;
    }

    /**
     * Maps a key code to one bit, for example -6 to 131072. The top bit is ORed in for every code,
     * even an unlisted one such as 0, so the result is never zero.
     */
    private static int keyCodeToMask(int keyCode) {
        int mask = 0;

        switch (keyCode) {
            case -44:
                mask = 8388608;
                break;
            case -37:
                mask = 4194304;
                break;
            case -36:
                mask = 2097152;
                break;
            case -22:
                mask = 524288;
                break;
            case -11:
                mask = 1048576;
                break;
            case -1:
                mask = 1;
                break;
            case -2:
                mask = 2;
                break;
            case -3:
                mask = 8;
                break;
            case -4:
                mask = 4;
                break;
            case -5:
                mask = 16;
                break;
            case -6:
                mask = 131072;
                break;
            case -7:
                mask = 262144;
                break;
            case KEY_POUND:
                mask = 65536;
                break;
            case KEY_STAR:
                mask = 32768;
                break;
            case KEY_NUM0:
                mask = 32;
                break;
            case KEY_NUM1:
                mask = 64;
                break;
            case KEY_NUM2:
                mask = 128;
                break;
            case KEY_NUM3:
                mask = 256;
                break;
            case KEY_NUM4:
                mask = 512;
                break;
            case KEY_NUM5:
                mask = 1024;
                break;
            case KEY_NUM6:
                mask = 2048;
                break;
            case KEY_NUM7:
                mask = 4096;
                break;
            case KEY_NUM8:
                mask = 8192;
                break;
            case KEY_NUM9:
                mask = 16384;
                break;
        }

        mask |= -2147483648;
        return mask;
    }

    public static boolean isKeyHeld(int mask) {
        // True if any bit of mask is down, so several bits passed together test for any of them.
        return (keysHeld & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public static void consumeKey(int mask) {
        // Clears the bits from keysPressed only; keysHeld still reports the key as down.
        keysPressed &= ~mask;
    }

    public static void clearKeys() {
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;
    }

    protected final void pointerDragged(int x, int y) {
        if (!sizeInvalid) {
            switch (state) {
                case 0:
                case 1:
                case 2:
                default:
                    break;
                case 3:
                    if (menus != null) {
                        menus.onPointerDragged(x, y);
                    }
                    break;
                case 4:
                    if (game != null) {
                        game.pointerDragged(x, y);
                    }
            }

        }
    }

    protected final void pointerPressed(int x, int y) {
        if (!sizeInvalid) {
            switch (state) {
                case 0:
                case 1:
                default:
                    break;
                case 2:
                    // A tap on the title reports code 0, which maps only to the top bit and so
                    // never matches 131072. Leaving the title waits for the release.
                    keyPressed(0);
                    break;
                case 3:
                    if (menus != null) {
                        menus.onPointerPressed(x, y);
                    }
                    break;
                case 4:
                    if (game != null) {
                        game.pointerPressed(x, y);
                    }
            }

        }
    }

    protected final void pointerReleased(int x, int y) {
        // Runs before the size check, so the top bit from a code-0 press is cleared in every
        // state.
        keyReleased(0);
        if (!sizeInvalid) {
            switch (state) {
                case 0:
                    // Taps below y 595 within 45 pixels of the left or right edge, where the two
                    // buttons are drawn, act as keys -6 and -7: sound on or sound off.
                    if (x < 45 && y > 595) {
                        keyPressed(-6);
                    } else if (x > 315 && y > 595) {
                        keyPressed(-7);
                    }
                    break;
                case 1:
                    break;
                case 2:
                    // Any release inside the 360x640 area acts as key -6, which leaves the title
                    // on the next pass.
                    if (x < 360 && y < 640) {
                        keyPressed(-6);
                    } else if (x > 315 && y > 595) {
                        keyPressed(-7);
                    }
                    break;
                case 3:
                    if (menus != null) {
                        menus.onPointerReleased(x, y);
                    }
                    break;
                case 4:
                    if (game != null) {
                        game.pointerReleased(x, y);
                    }
            }

        }
    }

    /**
     * Sets the static flag that paint checks, refreshes loadingText from string 33, requests a
     * repaint and starts a RepaintThread on this canvas.
     */
    private void setLoading(boolean value) {

        loading = value;
        loadingText = LocaleManager.getInstance().getString(33);
        this.repaint();
        new RepaintThread(this).start();
    }

}
