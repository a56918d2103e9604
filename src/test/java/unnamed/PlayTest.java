/*
 * Plays real games through the canvas's key and pointer handlers, reading the live piece and game
 * fields by reflection to check movement, rotation, row clearing, the level change and mode B's
 * two pieces. Setting speedMs very high stops gravity from moving the piece while a test's keys
 * act.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends MidletTest {

    @Test
    public void movesRotatesDropsClearsRowsAndReachesTheNextLevel() throws Exception {
        play(false);
        FallingBlock piece = piece();
        int x = piece.x;
        key(-3);
        waitUntil("a step left", () -> piece.x == x - 1);
        int rotation = piece.rotation;
        key(-5);
        // The check also accepts the square, type 6, whose cells are the same in every rotation.
        waitUntil("a rotation", () -> piece.rotation != rotation || piece.type == 6);

        // two full rows under the piece: both clear at once for 300 points
        fillRows(21, 22);
        // playerPiece holds the preview; after the landing, the same piece object takes on its
        // type.
        int next = ((FallingBlock) get(game(), "playerPiece")).type;
        key(48);
        waitUntil("the rows clear", () -> Game.totalScore == 300 && game().getState() == 2);
        assertEquals(8, get(null, Game.class, "linesLeft"));
        assertEquals("the preview piece moves in", next, piece.type);

        // the last line of the level: level 2 starts with its speed and saves the game
        set(null, Game.class, "linesLeft", Integer.valueOf(1));
        fillRows(22);
        key(48);
        waitUntil("the next level", () -> Game.level == 1 && game().getState() == 2);
        // Level field 1 takes its speed from speedTable[0][1] and its line count from
        // linesPerLevel[1]. The level change saves the progress and the score into mode A's table,
        // after this line added 100 to reach 400.
        assertEquals(Layout.speedTable[0][1], get(game(), "speedMs"));
        assertEquals(Layout.linesPerLevel[1], get(null, Game.class, "linesLeft"));
        assertEquals(400, Game.totalScore);
        assertTrue(ScoreStore.progressSaved);
        assertEquals(400, ScoreStore.scoresA[0]);
    }

    @Test
    public void modeBSlidesAPieceUpAndSwitchesBetweenTwoPieces() throws Exception {
        play(true);
        set(game(), Game.class, "speedMs", Integer.valueOf(1000000));   // no gravity while the keys act
        FallingBlock first = piece();
        FallingBlock second = (FallingBlock) ((java.util.Vector) get(game(), "pieces")).elementAt(1);
        // y is read after the two -2 presses, so the check covers only the -1 slide.
        key(-2);
        key(-2);
        int y = first.y;
        key(-1);
        waitUntil("a slide up", () -> first.y == y - 1);
        key(49);                                   // 1 switches to the other piece
        assertTrue(second.highlighted && !first.highlighted);
    }

    @Test
    public void aDragOnTheBoardMovesThePieceAndAQuickTapRotatesIt() throws Exception {
        play(false);
        set(game(), Game.class, "speedMs", Integer.valueOf(1000000));
        FallingBlock piece = piece();
        int x = piece.x;
        int rotation = piece.rotation;
        // A 40-pixel drag to the right moves the piece one column.
        canvas.pointerPressed(100, 300);
        canvas.pointerDragged(140, 300);
        waitUntil("a step right", () -> piece.x == x + 1);
        // Holding for 300 ms makes this a slow release, which does not rotate; the tap that
        // follows is quick enough to rotate the piece.
        Thread.sleep(300);
        canvas.pointerReleased(140, 300);
        assertEquals("a slow release does not rotate", rotation, piece.rotation);
        tap(140, 300);
        waitUntil("a rotation", () -> piece.rotation != rotation);
    }
}
