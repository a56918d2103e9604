/*
 * Drives single FallingBlock objects on an empty board through rotation beside the walls and
 * through landing, then through the quick, burning and bomb pieces' falls, and finally checks the
 * Animator's frame timing. Each test repeats tryFall, which returns true while the piece still
 * moves or acts and stops once it is placed. loadSprites needs the running emulator, so the setup
 * starts the MIDlet first and then swaps in a fresh BlockTypes and Board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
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
        // At x 9, rotation 2 would cover columns 10 to 13, so x 7 pulls it back to columns 8 to
        // 11.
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
        // The first fall moves the square to rows 20 and 21. The next fall would put column 6 onto
        // the block at row 22, so it fails and the square is placed where it is.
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
        // landingY is the hole's row, 21, below the filled rows 18 to 20.
        assertEquals(21, piece.landingY);
        int steps = 0;
        while (piece.tryFall()) {
            steps++;
        }
        // The single cell starts on row 0 and moves one row per call, through the filled cells,
        // until it reaches row 21.
        assertEquals(21, steps);
        assertEquals(BlockTypes.colorOf(7), game.board.cells[5][21]);
    }

    @Test
    public void burningBlockBurnsDownThroughBlocksToTheFloor() {
        for (int r = 15; r < 23; r++) {
            game.board.cells[6][r] = 1;
            game.board.cells[7][r] = 1;
        }
        // The two cells sit in column 6, rows 11 and 12. Falling ends at y 20 with the cells on
        // rows 21 and 22, and each block of column 6 from row 15 down is cleared while column 7
        // keeps its blocks.
        piece.setPosition(9, 0, 4, 10);
        while (piece.tryFall()) {
        }
        assertEquals(20, piece.y);
        for (int r = 15; r < 23; r++) {
            assertEquals("burnt", 0, game.board.cells[6][r]);
            assertEquals("beside the path", 1, game.board.cells[7][r]);
        }
    }

    @Test
    public void bombStaysActiveUntilItsBlastHasPlayed() throws Exception {
        piece.setPosition(8, 0, 4, 20);            // centre on the bottom row
        assertTrue("the blast starts", piece.tryFall());
        long start = System.currentTimeMillis();
        // tryFall keeps returning true while update plays the blast; the five-second check fails
        // the test if the blast never ends.
        assertTrue("the blast plays", piece.tryFall());
        while (piece.tryFall()) {
            piece.update(20);
            Thread.sleep(20);
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        assertTrue("ten 100 ms frames", System.currentTimeMillis() - start >= 900);
    }

    @Test
    public void aNewOrResetAnimationShowsItsFirstFrameForItsWholeDelay() throws Exception {
        FrameSet set = new FrameSet(1);
        // The sequence has two frames, each with a 100 ms delay.
        set.addSequence(Image.createImage(2, 1), new int[] {100, 100}, new int[] {1, 1}, new int[] {1, 1}, new int[] {0, 1});
        Animator animator = new Animator(set, 0, 0);
        // Just after creation the first frame holds; after 150 ms, past the first delay, the
        // second frame shows.
        animator.advance();
        assertEquals(0, animator.getTileId());
        Thread.sleep(150);
        animator.advance();
        assertEquals(1, animator.getTileId());
        // setAnimation restarts the sequence, and reset does the same after time has passed; both
        // show frame 0 again.
        animator.setAnimation(0, true);
        animator.advance();
        assertEquals(0, animator.getTileId());
        Thread.sleep(150);
        animator.advance();
        animator.reset();
        animator.advance();
        assertEquals(0, animator.getTileId());
    }
}
