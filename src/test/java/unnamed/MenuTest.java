/*
 * Drives the main menu and the New Game flow with keys, taps and a swipe, checking the selection
 * index and the screen state after each step. Main-menu items run from 1 to 6, with 0 for
 * Continue, which is skipped while no progress is saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsano.midlet.GameMIDlet;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

public class MenuTest extends MidletTest {

    @Test
    public void leftRightSwipesAndArrowSpotsCycleTheItemsWithoutContinue() throws Exception {
        toMainMenu();
        GameScreen menu = screen();
        // -4 moves right one item per press; after item 6 it wraps to 1.
        for (int item = 2; item <= 6; item++) {
            key(-4);
            assertEquals(item, menu.mainSelection);
        }
        key(-4);
        assertEquals("no progress, so Continue is skipped", 1, menu.mainSelection);
        // -3, going left from item 1, wraps back to 6.
        key(-3);
        assertEquals(6, menu.mainSelection);
        tap(310, 330);                             // the spot right of the banner
        assertEquals(1, menu.mainSelection);
        canvas.pointerPressed(250, 400);           // a swipe to the left
        canvas.pointerDragged(200, 400);
        canvas.pointerReleased(200, 400);
        // The sleep gives the swipe time to act before the check.
        Thread.sleep(100);
        assertEquals(2, menu.mainSelection);
        tap(100, 320);                             // a tap on the banner selects: Help
        waitUntil("help", () -> screenState() == 1);
    }

    @Test
    public void newGameAsksBeforeOverwritingAndTakesTheTypedName() throws Exception {
        toMainMenu();
        ScoreStore.progressSaved = true;                 // saved progress
        menuItem(1);
        waitUntil("the overwrite question", () -> screenState() == 15);
        // -6 answers yes, which clears the saved progress and the level before name entry.
        key(-6);
        waitUntil("name entry", () -> screenState() == 9);
        assertTrue("the stores were reset", !ScoreStore.progressSaved && Game.level == 0);
        tap(150, 330);                             // the name box opens the phone's text box
        waitUntil("the text box", () -> GameMIDlet.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) GameMIDlet.display.getCurrent();
        box.setString("ann");
        // The test calls the screen's own command handler with its submit command, as the phone
        // does when the text box is submitted.
        screen().commandAction((Command) get(screen(), "submitCommand"), box);
        waitUntil("the canvas again", () -> canvas.isShown());
        key(-6);
        // The typed name is stored in capitals.
        assertEquals("ANN", Game.playerName);
        waitUntil("mode select", () -> screenState() == 13 && ((Boolean) get(screen(), "overlayShown")).booleanValue());
        // Down moves to mode B, which is refused while it is locked; up returns to mode A, which
        // leads to the instructions and score slot 0.
        key(-2);
        key(-5);                                   // mode B is locked
        assertEquals(13, screenState());
        key(-1);
        key(-5);
        waitUntil("the instructions", () -> screenState() == 12);
        assertEquals(0, ScoreStore.slot);
    }
}
