/*
 * Checks matching, freedom, scoring, time bonus and the save round trip by calling the game's
 * methods directly on the shared canvas and screen, started once at the main menu. Tests set
 * fields on that one canvas and grid, so each one resets what it changed for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, through the running game's own methods, with the main menu on screen. */
public class RulesTest {

    @BeforeClass
    public static void startAtTheMainMenu() {
        Phone.start();
        Phone.firstRun();
    }

    @Test
    public void tilesMatchBySameFaceOrAnyTwoSeasonsOrAnyTwoFlowers() {
        // The 0x100 bit on a tile does not affect matching.
        assertTrue(Phone.match(5, 5 | 0x100));
        assertFalse(Phone.match(5, 14));
        // 35 and 38 pair as two seasons, 39 and 42 as two flowers; 38 with 39 crosses the groups
        // and 34 lies outside them.
        assertTrue(Phone.match(35, 38));
        assertTrue(Phone.match(39, 42));
        assertFalse(Phone.match(38, 39));
        assertFalse(Phone.match(34, 35));
    }

    @Test
    public void aTileIsFreeWithAnOpenSideAndNothingOnTop() {
        int[][][] grid = Phone.grid();
        int[] tile = {0, 4, 6};
        // Tiles stand two columns apart, so 4 and 8 are the left and right neighbours of 6.
        grid[0][4][6] = 1;
        assertTrue(Phone.free(tile));
        grid[0][4][4] = 1;
        assertTrue("right side open", Phone.free(tile));
        grid[0][5][8] = 1;
        assertFalse("both sides closed, one by a tile half a row lower", Phone.free(tile));
        grid[0][4][4] = 0;
        assertTrue("left side open", Phone.free(tile));
        grid[0][5][8] = 0;
        // A tile one layer up, a row above and a column to the right, still lies on the tile.
        grid[1][3][7] = 1;
        assertFalse("a tile lies on it", Phone.free(tile));
        grid[1][3][7] = 0;
        grid[0][4][0] = grid[0][4][2] = grid[0][4][16] = grid[0][4][18] = 1;
        assertTrue("the outer columns are always open", Phone.free(new int[] {0, 4, 0}) && Phone.free(new int[] {0, 4, 18}));
        // A tile at 14 closes the left of 16, and the tile at 18 closes its right.
        grid[0][4][14] = 1;
        assertFalse(Phone.free(new int[] {0, 4, 16}));
        // The grid is shared with later tests, so the row is emptied again.
        for (int c = 0; c < 19; c++) {
            grid[0][4][c] = 0;
        }
    }

    @Test
    public void pointsByTileAndComboFactors() {
        int[] tiles = {5, 14, 23, 28, 33, 36, 40};
        int[] points = {5, 15, 25, 80, 100, 50, 50};
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(points[i], score(tiles[i], 0, 2, 0, false));
        }
        assertEquals("the first pair has no combo", 5, score(5, 5, 2, 0, false));
        // The base 5 is multiplied by 5 for the same face as the last pair, by 3 for the same suit
        // and by 2 within eight seconds; seasons give 50 · 5 = 250.
        assertEquals("same face", 25, score(5, 5, 4, 20000, false));
        assertEquals("any two seasons", 250, score(36, 38, 4, 20000, false));
        assertEquals("same suit", 15, score(5, 3, 4, 20000, false));
        assertEquals("within eight seconds", 10, score(5, 12, 4, 7000, false));
        assertEquals("too late", 5, score(5, 12, 4, 9000, false));
        assertEquals("after a hint", 5, score(5, 5, 4, 0, true));
    }

    private static int score(int tile, int last, int matched, int since, boolean afterHint) {
        TCanvas canvas = Phone.canvas;
        canvas.score = 0;
        canvas.tileA = tile;
        // The last match keeps its face in the top byte, above the packed position.
        canvas.lastMatchA = last << 24;
        canvas.lastMoveTime = System.currentTimeMillis() - since;
        Phone.set(canvas, "matchedCount", matched);
        Phone.set(canvas, "lastMatchHinted", afterHint);
        Phone.call(canvas, "scoreMatch");
        return canvas.score;
    }

    @Test
    public void timeBonusForEachLevelSize() {
        int[][] sizes = {{44, 290}, {88, 580}, {144, 960}};
        for (int[] size : sizes) {
            // The bonus is twice the seconds left under each size's limit; 88 tiles in 100 seconds
            // give 1000 + 480 · 2 = 1960, and the extra 999 ms do not count. One second past the
            // limit adds nothing.
            assertEquals(1000 + (size[1] - 100) * 2, bonus(size[0], 100));
            assertEquals(1000, bonus(size[0], size[1] + 1));
        }
        Phone.canvas.won = false;
    }

    private static int bonus(int tiles, int seconds) {
        Phone.canvas.won = true;
        Phone.canvas.slotCount = tiles;
        Phone.canvas.score = 1000;
        Phone.canvas.elapsedMillis = seconds * 1000L + 999;
        Phone.screen.stage = Phone.screen.subStage = 0;
        Phone.screen.saveGame();
        return Phone.canvas.totalScore;
    }

    @Test
    public void theSavedGameReadsBackAsWritten() {
        TCanvas canvas = Phone.canvas;
        long now = System.currentTimeMillis();
        canvas.won = false;
        canvas.clockStoppedAt = now;
        // The clock stopped now after starting 12 seconds earlier, so 12000 ms of play are saved.
        canvas.startTime = now - 12000;
        canvas.lastMoveTime = now - 3000;
        canvas.tileA = canvas.tileB = 7;
        canvas.lastMatchA = 0x07000102;
        canvas.lastMatchB = 0x07000106;
        canvas.score = 321;
        canvas.savedScore = 300;
        canvas.hintUsed = 1;
        canvas.moveHistory.push(new Integer(0x07000102));
        canvas.moveHistory.push(new Integer(0x07000106));
        Phone.screen.stage = 3;
        Phone.screen.subStage = 2;
        Phone.screen.saveGame();

        byte[] saved = Phone.record(2);
        assertEquals(1, saved[Phone.HAS_SAVE]);
        assertEquals(1, saved[Phone.HAS_SAVE + 1]);
        assertEquals(3, saved[Phone.STAGE]);
        assertEquals(2, saved[Phone.STAGE + 1]);
        assertEquals(12000, Phone.readInt(saved, Phone.TIME));
        assertEquals(321, Phone.readInt(saved, Phone.SCORE));
        assertEquals(2, Phone.readInt(saved, Phone.MOVES));
        // The move count sits at MOVES and each position takes four bytes after it, so the second
        // move is at MOVES + 8.
        assertEquals(0x07000106, Phone.readInt(saved, Phone.MOVES + 8));

        // Clearing everything first proves that loadGame reads each value back from the record.
        canvas.tileA = canvas.tileB = canvas.lastMatchA = canvas.lastMatchB = canvas.score = canvas.savedScore = canvas.hintUsed = 0;
        canvas.moveHistory.removeAllElements();
        Phone.screen.stage = Phone.screen.subStage = 0;
        Phone.screen.loadGame();
        int[] expected = {7, 7, 0x07000102, 0x07000106, 321, 300, 1, 3, 2, 2};
        int[] read = {canvas.tileA, canvas.tileB, canvas.lastMatchA, canvas.lastMatchB, canvas.score, canvas.savedScore, canvas.hintUsed,
            Phone.screen.stage, Phone.screen.subStage, canvas.moveHistory.size()};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("value " + i, expected[i], read[i]);
        }
        assertEquals(0x07000102, ((Integer) canvas.moveHistory.elementAt(0)).intValue());
        long elapsed = System.currentTimeMillis() - canvas.startTime;
        // startTime is set back by the saved 12 seconds, so the clock goes on from there.
        assertTrue(elapsed >= 12000 && elapsed < 13000);
        assertEquals(3000, System.currentTimeMillis() - canvas.lastMoveTime, 1000);
    }
}
