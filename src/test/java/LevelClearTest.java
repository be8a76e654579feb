/*
 * Clears the first level and checks the results, the saved records and the next level, then edits
 * the save to the stage before the last levels and clears those through to the final screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelClearTest {

    @Test
    public void aClearedLevelShowsResultsUnlocksAndStartsTheNextUpToTheLastAndOnlyTheLastShowsTheFinalScreen() {
        Phone.start();
        Phone.firstRun();
        Phone.playFirstLevel();
        while (!Phone.tiles().isEmpty()) {
            Phone.takePair();
        }
        Phone.awaitScreen(21);
        assertTrue((Boolean) Phone.get(Phone.screen, "newRecord"));
        int elapsed = (int) (Phone.canvas.elapsedMillis / 1000);
        // The total adds twice the seconds left under 290; for example a score of 100 after 30
        // seconds gives 100 + 260 · 2 = 620.
        assertEquals(Phone.canvas.score + (290 - elapsed) * 2, Phone.canvas.totalScore);
        byte[] saved = Phone.record(2);
        // The level's two record names, six characters each at offsets 6 and 16, list the new
        // result first.
        assertEquals("A     FDG   ", new String(saved, 6, 6) + new String(saved, 16, 6));
        assertEquals(Phone.canvas.totalScore, Phone.readInt(saved, 12));
        assertEquals(200, Phone.readInt(saved, 22));
        assertEquals(1, saved[1006 + 1]);
        Phone.press(Phone.FIRE);
        Phone.awaitBoard();
        assertEquals(1, Phone.screen.subStage);
        assertEquals(44, Phone.tiles().size());

        Phone.leaveToMainMenu();
        saved = Phone.record(2);
        // Stage 9, level 3 in the save makes the continued game the one before level 4, whose 144
        // slots and final screen follow.
        saved[Phone.STAGE] = 9;
        saved[Phone.STAGE + 1] = 3;
        Phone.writeRecord(2, saved);
        Phone.exitAndRestart();
        Phone.musicOnToMainMenu();
        Phone.continueSavedGame();
        Phone.awaitBoard();
        clearFromItsLastPairToTheResults();
        Phone.press(Phone.FIRE);
        Phone.awaitBoard();
        assertEquals(4, Phone.screen.subStage);
        assertEquals(144, Phone.canvas.slotCount);
        clearFromItsLastPairToTheResults();
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(24);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(10);
    }

    /** Leaves the running level with only a matching pair in its saved game, continues it and takes that pair. */
    private static void clearFromItsLastPairToTheResults() {
        int[][] last = Phone.findLonePair(true);
        Phone.continueWithOnly(last);
        Phone.awaitBoard();
        Phone.take(last);
        Phone.awaitScreen(21);
    }
}
