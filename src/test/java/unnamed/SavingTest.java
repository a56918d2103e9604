/*
 * Saves progress to the emulator's file record store at a level change and resets the static
 * fields to the values a new process starts with. It then starts the MIDlet again, continues from
 * the saved level, and after quitting checks the high-score table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Test;

public class SavingTest extends MidletTest {

    /**
     * Removes a file or a directory tree, children first, because File.delete only removes an
     * empty directory; listFiles gives null for a plain or missing file.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    @Test
    public void aLevelChangeIsSavedAndARestartContinuesFromIt() throws Exception {
        // Removing the emulator's folder makes the file record store start empty.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        toMainMenu("--rms", "file");
        chooseNewGame(false);
        skipTutorial();
        Game.totalScore = 700;
        Game.lives = 3;
        // Finishing level field 0 adds 100 to the 700 points and saves 800.
        lastLineAt(0);
        waitUntil("level 2", () -> Game.level == 1 && game().getState() == 2);
        assertEquals(800, ScoreStore.scoresA[0]);

        // a new process starts with the classes' first values
        Game.totalScore = 0;
        Game.level = 0;
        Game.lives = 4;
        Game.playerName = "";
        ScoreStore.progressSaved = false;
        ScoreStore.scoreNamesA = new String[] {"---", "---", "---", "---", "---"};
        ScoreStore.scoresA = new int[5];
        ScoreStore.stagesA = new int[5];
        toMainMenu("--rms", "file");
        assertEquals("Continue is offered", 0, screen().mainSelection);
        // Fire on Continue skips name entry and goes straight to mode select.
        key(-5);
        chooseMode(false);
        waitUntil("play", () -> game().getState() == 2);
        assertEquals(1, Game.level);
        assertEquals(800, Game.totalScore);
        assertEquals(3, Game.lives);
        assertEquals("2", get(game(), "levelString"));

        key(-7);                                   // in-game menu, Quit, Yes
        waitUntil("the game menu", () -> screenState() == 6);
        key(-1);
        key(-5);
        key(-6);
        waitUntil("the main menu", () -> screenState() == 0);
        menuItem(3);
        waitUntil("the high scores", () -> screenState() == 2);
        // The entry keeps the default name that chooseNewGame accepted.
        assertEquals("PLAYER", ScoreStore.scoreNamesA[0]);
        assertEquals(1, ScoreStore.stagesA[0]);
        assertEquals(800, ScoreStore.scoresA[0]);
        key(-4);
        assertEquals("right shows mode B's table", 1, screen().selectedIndex);
    }
}
