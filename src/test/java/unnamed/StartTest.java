/*
 * Drives the midlet from a fresh start through its opening screens, where a key press on the sound
 * prompt turns sound on, a tap at the bottom right turns it off, and a tap on the title opens the
 * main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends MidletTest {

    @Test
    public void soundPromptLogoTitleThenMainMenu() throws Exception {
        start();
        assertEquals(0, canvas.state);
        key(-6);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(1, canvas.state);
        // The title follows the logo without input, so the test waits for it.
        waitUntil("the title screen", () -> canvas.state == 2);
        tap(180, 320);
        waitUntil("the main menu", () -> canvas.state == 3 && screenState() == 0);
        // a first start has no progress, so the menu opens on New Game
        assertEquals(1, screen().mainSelection);
    }

    @Test
    public void tapOnTheBottomRightCornerTurnsSoundOff() throws Exception {
        start();
        tap(350, 630);
        waitUntil("the logo", () -> canvas.state == 1);
        assertFalse(GameCanvas.soundEnabled);
    }
}
