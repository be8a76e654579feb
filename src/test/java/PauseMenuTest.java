/*
 * Tries the pause menu's continue, restart, save, main-menu and exit items in turn, checking what
 * each does to the running game and to the saved one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuTest {

    @Test
    public void continueRestartSaveMainMenuAndExitSavingTheRunningGameAlsoAfterASave() {
        Phone.start();
        Phone.firstRun();
        Phone.playFirstLevel();
        Phone.takePair();
        pause(0);
        Phone.awaitBoard();
        assertEquals(2, Phone.canvas.moveHistory.size());
        pause(1);
        Phone.awaitBoard();
        assertEquals(0, Phone.canvas.moveHistory.size());
        assertEquals(0, Phone.canvas.score);
        Phone.takePair();
        pause(2);
        Phone.awaitScreen(13);
        assertEquals(1, Phone.record(2)[Phone.HAS_SAVE]);
        // Saving writes the flag and the two removed positions of one pair.
        assertEquals(2, Phone.readInt(Phone.record(2), Phone.MOVES));
        // Main menu asks first; SOFT2 backs out to the pause menu and play goes on.
        Phone.choose(5);
        Phone.awaitScreen(8);
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(13);
        Phone.choose(0);
        Phone.awaitBoard();
        Phone.takePair();
        pause(6);
        Phone.awaitScreen(7);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertTrue(Phone.screen.exitRequested);
        // Exit saves again, so the second pair taken after the earlier save is stored too.
        assertEquals(4, Phone.readInt(Phone.record(2), Phone.MOVES));
    }

    private static void pause(int item) {
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(13);
        Phone.choose(item);
    }
}
