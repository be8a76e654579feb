/*
 * Saves a game by leaving it after one pair, then starts a new game twice: declining the saved
 * game leads to the stage list and back to the main menu, and accepting it restores the removed
 * pair, the score and the play time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void newGameOffersTheSavedGameYesRestoresItNoGoesToTheStages() {
        Phone.start();
        Phone.firstRun();
        Phone.playFirstLevel();
        int[][] pair = Phone.takePair();
        int score = Phone.canvas.score;
        Phone.leaveToMainMenu();
        int time = Phone.readInt(Phone.record(2), Phone.TIME);
        assertEquals(score, Phone.readInt(Phone.record(2), Phone.SCORE));
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(23);
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(19);
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(10);
        Phone.continueSavedGame();
        Phone.awaitBoard();
        assertEquals(2, Phone.canvas.moveHistory.size());
        assertEquals(0, Phone.tile(pair[0]));
        assertEquals(0, Phone.tile(pair[1]));
        assertEquals(score, Phone.canvas.score);
        long elapsed = System.currentTimeMillis() - Phone.canvas.startTime;
        // The restored clock starts the saved play time in the past, with ten seconds allowed for
        // the test's own steps.
        assertTrue(elapsed + " after " + time, elapsed >= time && elapsed < time + 10000);
    }
}
