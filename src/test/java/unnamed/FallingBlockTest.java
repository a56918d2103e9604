package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class FallingBlockTest extends MidletTest {

    private Game game;
    private FallingBlock piece;

    @Before
    public void pieceOnItsOwnBoard() throws Exception {
        start();                                   // the piece's sprites need the emulator
        game = new Game(canvas);
        game.blockTypes = new BlockTypes();
        game.board = new Board(game.blockTypes);
        piece = new FallingBlock(game);
        piece.loadSprites();
    }

    @Test
    public void rotationNextToAWallPullsThePieceBackOnTheBoard() {
        piece.setPosition(0, 1, -2, 5);            // upright in column 0
        piece.rotateRequested = true;
        piece.update(20);
        assertEquals(2, piece.rotation);
        assertEquals(-1, piece.x);
        piece.setPosition(0, 1, 9, 5);             // upright in column 11
        piece.rotateRequested = true;
        piece.update(20);
        assertEquals(2, piece.rotation);
        assertEquals(7, piece.x);
    }

    @Test
    public void pieceLandsOnBlocksAndIsPlaced() {
        game.board.cells[6][22] = 1;
        piece.setPosition(6, 0, 4, 18);            // the square in columns 6 and 7, rows 19 and 20
        assertTrue(piece.tryFall());
        assertFalse(piece.tryFall());
        assertEquals(BlockTypes.colorOf(6), game.board.cells[7][21]);
    }

    @Test
    public void quickBlockFallsThroughBlocksIntoTheHoleOfItsColumn() {
        for (int c = 0; c < 12; c++) {
            for (int r = 18; r < 23; r++) {
                game.board.cells[c][r] = c == 5 && r == 21 ? 0 : 1;
            }
        }
        piece.setPosition(7, 0, 3, -2);            // centre in column 5
        assertEquals(21, piece.landingY);
        int steps = 0;
        while (piece.tryFall()) {
            steps++;
        }
        assertEquals(21, steps);
        assertEquals(BlockTypes.colorOf(7), game.board.cells[5][21]);
    }

    @Test
    public void burningBlockBurnsDownThroughBlocksToTheFloor() {
        for (int r = 15; r < 23; r++) {
            game.board.cells[6][r] = 1;
            game.board.cells[7][r] = 1;
        }
        piece.setPosition(9, 0, 4, 10);
        while (piece.tryFall()) {
        }
        assertEquals(20, piece.y);
        for (int r = 15; r < 23; r++) {
            assertEquals("burnt", 0, game.board.cells[6][r]);
            assertEquals("beside the path", 1, game.board.cells[7][r]);
        }
    }
}
