/*
 * Plays the tutorial from a new game and follows its scripted steps: the quick block lands in the
 * gap of the bottom practice row and clears it, then piece types 8 and 9 come in turn, and a
 * normal round at level 0 begins.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest extends MidletTest {

    @Test
    public void quickBlockFillsTheHoleThenBombAndBurningBlockThenPlay() throws Exception {
        newGame(false);
        toTutorial();
        waitUntil("the quick block's landing", () -> ((Integer) get(game(), "stepIndex")).intValue() == 8);
        // the bottom practice row was filled in its hole and cleared, so the one above moved down
        waitUntil("the row clears", () -> game().board.cells[1][22] == 0);
        int[] bottom = new int[12];
        for (int c = 0; c < 12; c++) {
            bottom[c] = game().board.cells[c][22];
        }
        // Ones mark filled cells; the row that moved down still has its holes at columns 1 and 9.
        assertArrayEquals(new int[] {1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1}, bottom);
        assertEquals(8, piece().type);
        waitUntil("the burning block", () -> piece().type == 9);
        waitUntil("a normal round", () -> game().getState() == 2);
        assertEquals(0, Game.level);
    }
}
