/*
 * Leaves a save with one pair that does not match so the game finds no moves, then checks that
 * FIRE replays the full level with no history and SOFT2 returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoMovesTest {

    @Test
    public void noMovesLeftOffersTheLevelAgainOrTheMainMenu() {
        Phone.start();
        Phone.firstRun();
        Phone.playFirstLevel();
        int[][] stuck = Phone.findLonePair(false);
        Phone.continueWithOnly(stuck);
        Phone.awaitScreen(22);
        Phone.press(Phone.FIRE);
        Phone.awaitBoard();
        assertEquals(44, Phone.tiles().size());
        assertEquals(0, Phone.canvas.moveHistory.size());
        Phone.continueWithOnly(stuck);
        Phone.awaitScreen(22);
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(10);
    }
}
