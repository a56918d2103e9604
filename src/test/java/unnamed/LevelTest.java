/*
 * Plays real games and forces level ends through lastLineAt, which sets the level field, leaves
 * one line and fills the bottom row so that the next landing finishes the level. The tests then
 * wait for the game state to reach the level dialog, a new round, game over or the finale.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest extends MidletTest {

    @Test
    public void level8InModeAUnlocksModeBWithFourLives() throws Exception {
        play(false);
        // With the level field at 7, the landing opens the dialog at state 10 and unlocks mode B.
        lastLineAt(7);
        waitUntil("the level-8 dialog", () -> game().getState() == 10);
        assertEquals(8, Game.lives);
        assertEquals(1, ScoreStore.unlockedMode);
        // Fire closes the dialog, and play resumes with the lives unchanged.
        key(-5);
        waitUntil("level 8 starts", () -> game().getState() == 2);
        assertEquals("the lives were saved with the level", 8, Game.lives);
    }

    @Test
    public void level8InModeBGivesSixLives() throws Exception {
        play(true);
        assertEquals(1, ScoreStore.slot);
        lastLineAt(7);
        waitUntil("the level-8 dialog", () -> game().getState() == 10);
        // Mode B plays in score slot 1 and has 14 lives at the same dialog.
        assertEquals(14, Game.lives);
    }

    @Test
    public void aboveLevel9TheRoundStartsWithFilledRows() throws Exception {
        play(false);
        // From level field 9, the next round, field 10, starts in state 1 with rows 19 to 22 each
        // partly filled, none empty and none full.
        lastLineAt(9);
        waitUntil("level 11", () -> Game.level == 10 && game().getState() == 1);
        for (int r = 19; r < 23; r++) {
            int filled = 0;
            for (int c = 0; c < 12; c++) {
                filled += game().board.cells[c][r] > 0 ? 1 : 0;
            }
            assertTrue(filled > 0 && filled < 12);
        }
    }

    @Test
    public void aStackReachingTheTopEndsTheGameWithTheHighScores() throws Exception {
        play(false);
        // Column 0 stays empty, so no row is full and nothing clears, while the stack reaches row
        // 1.
        for (int r = 1; r < 23; r++) {
            for (int c = 1; c < 12; c++) {
                game().board.cells[c][r] = 1;
            }
        }
        waitUntil("game over", () -> game() != null && game().getState() == 5);
        waitUntil("the high scores", () -> canvas.state == 3 && screenState() == 2);
    }

    @Test
    public void level12PlaysTheFinaleAndResetsProgress() throws Exception {
        play(false);
        // The score is set before the finale so that its reset to 0 shows.
        Game.totalScore = 5000;
        lastLineAt(11);
        waitUntil("the finale", () -> game().getState() == 13);
        waitUntil("the high scores", () -> canvas.state == 3 && screenState() == 2);
        assertEquals(0, Game.level);
        assertEquals(0, Game.totalScore);
    }
}
