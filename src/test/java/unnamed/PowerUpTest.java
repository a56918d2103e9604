/*
 * Opens the power-up panel by key and by tap during a real game, and checks the bomb choice: a
 * life is spent, the bomb becomes the preview piece, and once it falls its blast clears the cells
 * beside its centre.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PowerUpTest extends MidletTest {

    @Test
    public void panelChoiceCostsALifeAndTheNextPieceIsABombThatBlastsItsSurroundings() throws Exception {
        play(false);
        key(55);                                   // 7 opens the panel
        waitUntil("the panel", () -> game().getState() == 11 && ((Integer) get(game(), "panelY")).intValue() >= 0);
        // Left moves the panel selection to index 1, and fire takes that choice, leaving 3 lives
        // and a type 8 preview.
        key(-3);
        assertEquals(1, get(game(), "selectedIndex"));
        key(-5);
        waitUntil("the first-use hint", () -> game().getState() == 7);
        assertEquals(3, Game.lives);
        assertEquals(8, ((FallingBlock) get(game(), "playerPiece")).type);
        key(-5);
        waitUntil("play", () -> game().getState() == 2);
        // The 0 key lands the current piece, so the bomb waiting as the preview falls next.
        key(48);
        waitUntil("the bomb falls", () -> piece().type == 8);
        // Rows 20 to 22 are filled except for column 0, so no row is full. col is the bomb's
        // centre, grid column 2.
        for (int c = 0; c < 12; c++) {
            for (int r = 0; r < 23; r++) {
                game().board.cells[c][r] = r >= 20 && c > 0 ? 1 : 0;
            }
        }
        int col = piece().x + 2;
        waitUntil("the blast", () -> game().board.cells[col][20] == 0);
        int[][] cells = game().board.cells;
        // In row 20 the blast reaches one column on each side of the centre but not two, and it
        // leaves row 21 under the centre.
        assertEquals(0, cells[col - 1][20] + cells[col + 1][20]);
        assertEquals(2, cells[col - 2][20] + cells[col + 2][20]);
        assertEquals(1, cells[col][21]);
    }

    @Test
    public void tapOnPOpensThePanel() throws Exception {
        play(false);
        tap(320, 10);
        waitUntil("the panel", () -> game().getState() == 11);
    }
}
