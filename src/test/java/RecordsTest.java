/*
 * Clears the first level from a save cut down to one pair, plays into the next level, then checks
 * the records the level list shows for each level.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void theRecordsViewListsTheTwoBestOfEachLevelWithANewBestOnTop() {
        Phone.start();
        Phone.firstRun();
        Phone.playFirstLevel();
        int[][] last = Phone.findLonePair(true);
        Phone.continueWithOnly(last);
        Phone.awaitBoard();
        Phone.take(last);
        Phone.awaitScreen(21);
        int total = Phone.canvas.totalScore;
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(21);
        Phone.press(Phone.FIRE);
        Phone.awaitBoard();
        Phone.leaveToMainMenu();
        Phone.choose(1);
        Phone.awaitScreen(19);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(20);
        assertArrayEquals(new String[] {"A     ", "FDG   "}, (String[]) Phone.get(Phone.screen, "recordNames"));
        // The new total is listed above the 200 already stored for the first level.
        assertArrayEquals(new int[] {total, 200}, (int[]) Phone.get(Phone.screen, "recordScores"));
        // DOWN moves to the second level, whose list is untouched.
        Phone.press(Phone.DOWN);
        assertArrayEquals(new String[] {"FDG   ", "FDG   "}, (String[]) Phone.get(Phone.screen, "recordNames"));
        assertArrayEquals(new int[] {200, 100}, (int[]) Phone.get(Phone.screen, "recordScores"));
    }
}
