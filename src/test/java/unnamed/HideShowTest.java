/*
 * Checks how the canvas reacts when it is hidden and shown again, and when it starts at a size
 * other than 360x640.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsano.midlet.GameMIDlet;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class HideShowTest extends MidletTest {

    @Test
    public void hidingPlayDropsIntoTheGameMenuAndShowingRestartsTheLoop() throws Exception {
        newGame(false);

        // Showing another screen hides the canvas: its game thread ends, and play drops into the
        // in-game menu, screen state 6.
        GameMIDlet.display.setCurrent(new Form("other"));
        waitUntil("the loop stops", () -> get(canvas, "gameThread") == null);
        assertEquals(3, canvas.state);
        assertEquals(6, screenState());
        assertEquals(3, game().getState());

        GameMIDlet.display.setCurrent(canvas);
        waitUntil("the loop restarts", () -> get(canvas, "gameThread") != null);
        key(-2);                                   // the in-game menu answers keys again
        waitUntil("the menu moves", () -> screen().selectedIndex == 1);
    }

    @Test
    public void anotherScreenSizeShowsTheWarning() throws Exception {
        // At 240x320 the size warning shows and no music plays.
        start("--resizableDevice", "240", "320");
        waitUntil("the size warning", () -> ((Boolean) get(canvas, "sizeInvalid")).booleanValue());
        assertTrue(!SoundPlayer.isMusicPlaying());
    }
}
