/*
 * Checks the board's placement, spawn, rotation and row rules against the shape tables BlockTypes
 * builds. JUnit makes a new instance for each test method, so each test gets an empty board. Cells
 * are indexed [column][row] on 12 columns and rows 0 to 22, and each test writes into them
 * directly to set up its case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {

    private final BlockTypes types = new BlockTypes();
    private final Board board = new Board(types);

    @Test
    public void piecesStopAtTheWallsTheFloorBlocksAndAboveTheHiddenRows() {
        // type 0, rotation 0: four cells in grid row 2, columns 0 to 3
        assertTrue(board.canPlace(8, 20, 0, 0));
        // At x 8 the four cells fill columns 8 to 11 on row 22, the last column and row; one step
        // further right, left or down leaves the board. y -2 puts the cells on row 0, while y -3
        // puts them on row -1.
        assertFalse("right wall", board.canPlace(9, 20, 0, 0));
        assertFalse("left wall", board.canPlace(-1, 20, 0, 0));
        assertFalse("floor", board.canPlace(8, 21, 0, 0));
        assertTrue("two hidden rows above the board", board.canPlace(4, -2, 0, 0));
        assertFalse(board.canPlace(4, -3, 0, 0));
        // Column 5, row 22 lies under the piece's second cell at x 4, so only this block stops it.
        board.cells[5][22] = 1;
        assertFalse("a block", board.canPlace(4, 20, 0, 0));
        assertTrue("bounds alone ignore blocks", board.fitsInBounds(4, 20, 0, 0));
    }

    @Test
    public void everyPieceSpawnsCentredWithItsTopCellOnRowZero() {
        for (int t = 0; t < 10; t++) {
            for (int rot = 0; rot < 4; rot++) {
                int x = 6 + types.getSpawnColumnOffset(t, rot);
                int y = types.getSpawnRow(t, rot);
                assertTrue(board.canPlace(x, y, t, rot));
                assertEquals(0, topRow(t, rot) + y);
            }
        }
        // The quick block has one cell at grid column 2, so its offset is (13 - 1) / 2 - 2 - 6 =
        // -2, and x 4 puts that cell in column 6.
        assertEquals("the quick block starts in column 6", 4, 6 + types.getSpawnColumnOffset(7, 0));
    }

    /**
     * Returns the first grid row with a solid cell, scanning from the top; -1 would mean no solid
     * cell, which none of the ten types has.
     */
    private int topRow(int t, int rot) {
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                if (types.pieceAt(t, rot, r, c) > 0) {
                    return r;
                }
            }
        }
        return -1;
    }

    @Test
    public void rotationsTurnAboutTheCentreAndFourTurnsComeBack() {
        // the T piece: the nub above the row turns to the right side
        assertEquals(1, types.getCell(1, 0, 2, 1));
        // getCell takes the column before the row. Rotation 1 reads rotation 0 at grid row 4 -
        // col, column row, so (3,2) comes from the nub at (2,1), and (1,2) comes from the empty
        // grid row 3.
        assertEquals(1, types.getCell(1, 1, 3, 2));
        assertEquals(0, types.getCell(1, 1, 1, 2));
        for (int t = 0; t < 10; t++) {
            int cells = 0;
            for (int rot = 0; rot < 4; rot++) {
                for (int i = 0; i < 25; i++) {
                    // i walks all 25 cells, with i % 5 as the column and i / 5 as the row.
                    cells += types.getCell(t, rot, i % 5, i / 5) > 0 ? 1 : 0;
                }
            }
            // Four solid cells in four rotations give 16. The quick block and the bomb have one
            // solid cell each, because the bomb's blast cells are negative, and the burning block
            // has two.
            assertEquals(t < 7 ? 16 : (t == 9 ? 8 : 4), cells);
        }
        assertEquals(-1, types.pieceAt(8, 0, 1, 1));
    }

    @Test
    public void fullRowsAreFoundFromTheTopAndRowsAboveMoveDown() {
        for (int c = 0; c < 12; c++) {
            board.cells[c][22] = 1;
            board.cells[c][20] = 2;
        }
        board.cells[3][19] = 5;
        board.cells[0][21] = 4;
        // Rows 20 and 22 are both full and the upper one, 20, is reported first; after the shift,
        // row 19's block in column 3 sits on row 20, and row 22 is untouched.
        assertEquals(20, board.findFullRow());
        board.shiftDown(20);
        assertEquals(5, board.cells[3][20]);
        assertEquals(22, board.findFullRow());
        // The check turns true once any block sits in row 0.
        assertFalse(board.isBottomFilled());
        board.cells[0][0] = 1;
        assertTrue(board.isBottomFilled());
        // Type 0's grid row 2 at y 19 lands on row 21, in columns 4 to 7.
        board.place(4, 19, 0, 0);
        assertEquals(BlockTypes.colorOf(0), board.cells[7][21]);
    }

    @Test
    public void theDropRowIsTheLowestEmptyCellOfTheCentreColumn() {
        for (int c = 0; c < 12; c++) {
            board.cells[c][22] = 1;
            board.cells[c][21] = c == 6 ? 0 : 1;
        }
        // x plus grid column 2 names the column. x 4 gives column 6, whose hole is at row 21; x 3
        // gives column 5, which is full down to row 21, so the answer is row 20.
        assertEquals(21, board.findDropRow(4, 0));
        assertEquals(20, board.findDropRow(3, 0));
    }
}
