package unnamed;

import static org.junit.Assert.assertTrue;

import com.ralsano.midlet.GameMIDlet;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode and drives it through the canvas's own
 * key and pointer handlers, as the host does. Each test class runs in a JVM of its own.
 */
abstract class MidletTest {

    interface Check {
        boolean ok() throws Exception;
    }

    GameCanvas canvas;

    /** Starts the MIDlet at 360x640 with an empty in-memory record store, or as the extra arguments say. */
    void start(String... extra) throws Exception {
        GameMIDlet old = GameMIDlet.instance;
        String[] args = {"--resizableDevice", "360", "640", "--appclassloader", "system", "--logCallLocation", "false"};
        String[] all = new String[args.length + extra.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        all[all.length - 3] = "com.ralsano.midlet.GameMIDlet";
        all[all.length - 2] = "--propertiesjad";
        all[all.length - 1] = System.getProperty("jad");
        org.microemu.app.Headless.main(all);
        waitUntil("the MIDlet starts", () -> GameMIDlet.instance != old && GameMIDlet.instance.screen != null
                && GameMIDlet.instance.screen.isShown());
        canvas = GameMIDlet.instance.screen;
    }

    /** Starts, then goes from the sound prompt (sound off) through logo and title to the main menu. */
    void toMainMenu(String... extra) throws Exception {
        start(extra);
        press(-7, "the logo", () -> canvas.state >= 1);
        waitUntil("the title screen", () -> canvas.state == 2);
        press(-6, "the loading", () -> canvas.state == 3);
        waitUntil("the main menu", () -> canvas.state == 3 && screenState() == 0 && !GameCanvas.loading);
    }

    /** New Game from the main menu through name entry, mode select and instructions, into play. */
    void newGame(boolean modeB) throws Exception {
        toMainMenu();
        chooseNewGame(modeB);
    }

    /** From the main menu: New Game, confirm the overwrite if asked, default name, the mode, instructions. */
    void chooseNewGame(boolean modeB) throws Exception {
        menuItem(1);
        waitUntil("name entry or the overwrite question", () -> screenState() == 9 || screenState() == 15);
        if (screenState() == 15) {
            press(-6, "name entry", () -> screenState() == 9);     // overwrite the saved progress
        }
        press(-6, "mode select", () -> screenState() == 13);
        chooseMode(modeB);
    }

    void chooseMode(boolean modeB) throws Exception {
        waitUntil("the mode buttons", () -> screenState() == 13 && ((Boolean) get(screen(), "overlayShown")).booleanValue());
        if (modeB) {
            ScoreStore.unlockedMode = 1;            // as if mode A had reached level 8
            press(-2, "mode B", () -> screen().selectedIndex == 1);
        }
        press(-5, "the instructions", () -> screenState() == 12);
        press(-6, "the game", () -> canvas.state == 4);
        waitUntil("the game", () -> canvas.state == 4 && game() != null && !GameCanvas.loading);
    }

    void play(boolean modeB) throws Exception {
        newGame(modeB);
        skipTutorial();
    }

    /** A first game opens the tutorial offer; fire shows the intro, fire again starts the demo. */
    void toTutorial() throws Exception {
        waitUntil("the tutorial offer", () -> game().getState() == 8);
        press(-5, "the tutorial intro", () -> game().getState() == 14);
        press(-5, "the tutorial", () -> game().getState() == 15);
    }

    void skipTutorial() throws Exception {
        toTutorial();
        press(-6, "the round", () -> game().getState() != 15);
        waitUntil("play", () -> game().getState() == 2);
    }

    /** Moves the main menu to the item and selects it. */
    void menuItem(int item) throws Exception {
        while (screen().mainSelection != item) {
            key(-4);
        }
        press(-5, "the item", () -> screenState() != 0);
    }

    FallingBlock piece() throws Exception {
        return (FallingBlock) ((java.util.Vector) get(game(), "pieces")).elementAt(0);
    }

    /** Fills the given board rows completely. */
    void fillRows(int... rows) throws Exception {
        for (int r : rows) {
            for (int c = 0; c < 12; c++) {
                game().board.cells[c][r] = 1;
            }
        }
    }

    /** Ends the level with the next landing: one line left and a full bottom row. */
    void lastLineAt(int level) throws Exception {
        Game.level = level;
        set(null, Game.class, "linesLeft", Integer.valueOf(1));
        fillRows(22);
        key(48);
    }

    /**
     * Presses a key until the check holds: the game thread clears the keys after reading them,
     * so a press that lands between the two is lost, as it is on a phone.
     */
    void press(int code, String what, Check check) throws Exception {
        for (int tries = 0; tries < 3; tries++) {
            key(code);
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                if (check.ok()) {
                    return;
                }
                Thread.sleep(20);
            }
        }
        waitUntil(what, check);
    }

    void key(int code) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(120);
        canvas.keyReleased(code);
        Thread.sleep(60);
    }

    void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        Thread.sleep(60);
        canvas.pointerReleased(x, y);
        Thread.sleep(120);
    }

    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Object get(Object o, String name) throws Exception {
        return get(o, o.getClass(), name);
    }

    static Object get(Object o, Class c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, Class c, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    GameScreen screen() throws Exception {
        return (GameScreen) get(canvas, "menus");
    }

    int screenState() throws Exception {
        return screen() == null ? -1 : ((Integer) get(screen(), "state")).intValue();
    }

    Game game() throws Exception {
        return (Game) get(canvas, "game");
    }
}
