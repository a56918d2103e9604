/*
 * Checks the text and storage helpers: PropertyBundle parsing of indexed lines, ScoreStore saving
 * and loading of the current game and of a five-row score table, where ScrollText draws, and how
 * WordWrap breaks lines. The score tests work through static fields of Game and ScoreStore, so
 * each sets every field it later reads before it calls save or load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StoreAndTextTest extends MidletTest {

    /**
     * Builds a bundle from an in-memory string; every case here uses the same locale and resource
     * path.
     */
    private static PropertyBundle bundle(String text) throws IOException {
        return PropertyBundle.load("en_US", new ByteArrayInputStream(text.getBytes()), "/locale/l10n/");
    }

    @Test
    public void bundleReadsIndexesInOrderKeepsEscapedAtAndRefusesGaps() throws Exception {
        // A line without '=' is skipped and takes no index, "\@" gives a literal '@', the "\r" is
        // dropped, spaces around a value are trimmed and a last line with no newline is still
        // read.
        PropertyBundle b = bundle("0=Yes\nno equals sign\n1=\\@home\r\n2= padded \n3=unterminated");
        assertEquals("Yes", b.getString(0));
        assertEquals("@home", b.getString(1));
        assertEquals("padded", b.getString(2));
        assertEquals("unterminated", b.getString(3));
        // An unescaped leading '@' replaces the value with the named resource's text, whose first
        // line here begins "0=".
        assertTrue("'@' reads the text of a resource beside the strings",
                bundle("0=@UIResources_en_US.properties\n").getString(0).startsWith("0="));
        // Indexes 0 then 2 leave 1 missing, so loading throws IOException.
        try {
            bundle("0=a\n2=b\n");
            fail("a gap in the indexes");
        } catch (IOException expected) {
        }
        try {
            bundle("0=@/no/such/file\n");
            fail("'@' names a resource that must exist");
        } catch (IOException expected) {
        }
    }

    @Test
    public void scoresAndProgressRoundTripThroughTheRecordStores() throws Exception {
        start();
        assertFalse("a first run has no saved game", ScoreStore.loadCurrent(1));
        ScoreStore.slot = 1;
        ScoreStore.progressSaved = true;
        Game.playerName = "ANN";
        Game.totalScore = 1200;
        Game.level = 5;
        Game.levelProgress[1] = 40;
        Game.lives = 7;
        assertTrue(ScoreStore.saveCurrent(1));
        // Clearing these fields means the asserts below can pass only if load restored them.
        Game.playerName = "";
        Game.totalScore = 0;
        Game.level = 0;
        Game.levelProgress[1] = 0;
        ScoreStore.limitB = 0;
        assertTrue(ScoreStore.loadCurrent(1));
        assertEquals("ANN", Game.playerName);
        assertEquals(1200, Game.totalScore);
        assertEquals(5, Game.level);
        assertEquals(40, Game.levelProgress[1]);
        // The saved lives, 7, come back in limitB and not in Game.lives.
        assertEquals("the lives are kept as the mode's limit", 7, ScoreStore.limitB);
        Game.playerName = "BOB";
        ScoreStore.loadCurrent(1);
        assertEquals("a stored name only replaces an empty one", "BOB", Game.playerName);

        // Once progressSaved is false, loadGameInfo sets limitB back to 8 instead of the saved 7.
        ScoreStore.progressSaved = false;
        ScoreStore.saveCurrent(1);
        ScoreStore.loadGameInfo();
        assertEquals("without progress the limits go back", 8, ScoreStore.limitB);
    }

    @Test
    public void theTopFiveTableStaysInOrderWithEqualScoresBelow() throws Exception {
        start();
        // Traced: the top five are F 700, B 500, D 500, A 300 and C 100, while E 50 and G 20 fall
        // off; D ties with B and goes below it because it was inserted later.
        int[] scores = {300, 500, 100, 500, 50, 700, 20};
        String[] names = {"A", "B", "C", "D", "E", "F", "G"};
        for (int i = 0; i < scores.length; i++) {
            Game.playerName = names[i];
            Game.totalScore = scores[i];
            ScoreStore.saveCurrent(0);
            ScoreStore.insertScore(0);
        }
        ScoreStore.loadScores(0);
        assertEquals("F B D A C", String.join(" ", ScoreStore.scoreNamesA));
        assertEquals(100, ScoreStore.scoresA[4]);

        // The unsorted table is written straight to the store through the private saveScores,
        // reached by reflection, so no sorting happens on the way in.
        int[] unordered = {100, 300, 200, 500, 400};
        for (int row = 0; row < 5; row++) {
            ScoreStore.scoreNamesA[row] = "R" + row;
            ScoreStore.scoresA[row] = unordered[row];
        }
        java.lang.reflect.Method save = ScoreStore.class.getDeclaredMethod("saveScores", int.class);
        save.setAccessible(true);
        save.invoke(null, Integer.valueOf(0));
        Game.playerName = "N";
        Game.totalScore = 250;
        ScoreStore.saveCurrent(0);
        ScoreStore.insertScore(0);
        ScoreStore.loadScores(0);
        // Sorted it is R3 500, R4 400, R1 300, R2 200 and R0 100; inserting N at 250 puts it above
        // R2 and pushes R0 out.
        assertEquals("a stored table out of order is sorted first", "R3 R4 R1 N R2", String.join(" ", ScoreStore.scoreNamesA));
    }

    @Test
    public void leftAlignedTextStartsAtTheLeftOfItsBox() throws Exception {
        start();
        // A background colour that the text does not use marks every other pixel as drawn text.
        Image image = Image.createImage(360, 100);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 360, 100);
        ScrollText text = new ScrollText("WWW", (byte) 8, 100, 0, 200, 100);
        text.align = 0;
        text.paint(g);
        // left shrinks to the smallest x in any row whose pixel differs from the background.
        int left = 360;
        int[] row = new int[360];
        for (int y = 0; y < 100; y++) {
            image.getRGB(row, 0, 360, 0, y, 360, 1);
            for (int x = 0; x < left; x++) {
                if ((row[x] & 0xFFFFFF) != 0x123456) {
                    left = x;
                }
            }
        }
        // With align 0 the first drawn pixel must lie within 20 pixels to the right of x 100.
        assertTrue("text starts at " + left, left >= 100 && left < 120);
    }

    @Test
    public void wrapBreaksAtSpacesAndBarsWithinTheBox() throws Exception {
        start();
        // The '|' forces a break even though all the text fits in 300, and the bar itself is
        // dropped.
        Vector lines = WordWrap.wrapText("one two|three", (byte) 8, 300);
        assertEquals(2, lines.size());
        assertEquals("one two", lines.elementAt(0));
        assertEquals("three", lines.elementAt(1));
        String text = "the quick brown fox jumps over the lazy dog again and again";
        lines = WordWrap.wrapText(text, (byte) 8, 150);
        assertTrue(lines.size() > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, Font.stringWidth(line, (byte) 8) <= 150);
            joined.append(i > 0 ? " " : "").append(line);
        }
        // Joining with single spaces restores the text, so each break removes exactly one space
        // and no words are lost.
        assertEquals(text, joined.toString());
    }
}
