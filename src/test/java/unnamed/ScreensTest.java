/*
 * Walks the in-game menu and the options, help, about and exit screens with keys, reading menu
 * labels and flags by reflection. toMainMenu answers the sound prompt with sound off, so the first
 * toggle turns sound on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsano.midlet.GameMIDlet;
import org.junit.Test;

public class ScreensTest extends MidletTest {

    @Test
    public void gameMenuTogglesSoundAndVibrationAndContinuesThePausedPlay() throws Exception {
        play(false);
        FallingBlock piece = piece();
        key(-7);
        waitUntil("the game menu", () -> screenState() == 6);
        int y = piece.y;
        String[] items = (String[]) get(screen(), "pauseItems");
        // Down to item 1, sound, and fire toggles it; down again reaches item 2, vibration.
        key(-2);
        key(-5);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals("Sound: On", items[1]);
        key(-2);
        key(-5);
        assertTrue(!GameCanvas.vibrationEnabled);
        assertEquals("Vibration: Off", items[2]);
        // Two presses up return to item 0, which continues play.
        key(-1);
        key(-1);
        key(-5);
        waitUntil("play again", () -> canvas.state == 4 && game().getState() == 2);
        // The piece is not moved back, so its row can only stay or grow.
        assertTrue("the piece went on from where it was", piece.y >= y);
    }

    @Test
    public void optionsToggleAndResetScoresEmptiesTheTables() throws Exception {
        toMainMenu();
        // Mode B's table gets an entry so that the reset has something to empty.
        ScoreStore.scoreNamesB[0] = "ANN";
        ScoreStore.scoresB[0] = 500;
        menuItem(4);
        waitUntil("the options", () -> screenState() == 3);
        String[] items = (String[]) get(screen(), "optionItems");
        // Fire on item 0 toggles sound. Item 1 is vibration, and item 2 asks before resetting the
        // scores; there -6 answers yes, and the high scores follow.
        key(-5);
        assertEquals("Sound: On", items[0]);
        key(-2);
        key(-5);
        assertEquals("Vibration: Off", items[1]);
        key(-2);
        key(-5);
        waitUntil("the question", () -> screenState() == 7);
        key(-6);
        waitUntil("the high scores", () -> screenState() == 2);
        assertEquals("---", ScoreStore.scoreNamesB[0]);
        assertEquals(0, ScoreStore.scoresB[0]);
    }

    @Test
    public void helpScrollsWithKeysAndDragsAndAboutShowsTheVersion() throws Exception {
        toMainMenu();
        menuItem(2);
        waitUntil("help", () -> screenState() == 1);
        ScrollText help = (ScrollText) get(screen(), "popup");
        // Two presses down scroll the help past an offset of 20; a 20-pixel drag downward then
        // scrolls it back up.
        key(-2);
        key(-2);
        waitUntil("a scroll down", () -> help.scrollOffset > 20);
        int offset = help.scrollOffset;
        canvas.pointerPressed(180, 300);
        Thread.sleep(60);
        canvas.pointerDragged(180, 320);
        waitUntil("a drag scrolls back up", () -> help.scrollOffset < offset);
        canvas.pointerReleased(180, 320);
        // -7 leaves help for the main menu.
        key(-7);
        waitUntil("the main menu", () -> screenState() == 0);
        menuItem(5);
        waitUntil("about", () -> screenState() == 4);
        // The about text is read from the popup's text field.
        String about = (String) get(get(screen(), "popup"), "text");
        assertTrue(about, about.indexOf("v1.0.0") > 0);
    }

    @Test
    public void exitAsksShowsTheClosingTextAndEndsTheMidlet() throws Exception {
        toMainMenu();
        menuItem(6);
        waitUntil("the question", () -> screenState() == 5);
        // -6 answers yes. The closing text, state 11, needs another -6 before the MIDlet ends and
        // the emulator's current MIDlet changes.
        key(-6);
        waitUntil("the closing text", () -> screenState() == 11);
        key(-6);
        waitUntil("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
    }
}
