/*
 * Hides and shows the canvas during play and again under the pause menu, checking that the music
 * stops and returns and that the clock leaves out the hidden time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionTest {

    @Test
    public void hidingTheCanvasStopsClockAndMusicShowingItResumesThemAlsoFromThePauseMenu() throws InterruptedException {
        Phone.start();
        Phone.firstRun();
        Phone.playFirstLevel();
        assertEquals("/ig", Phone.screen.currentTrack);
        long start = Phone.canvas.startTime;
        Phone.canvas.hideNotify();
        assertEquals(5, Phone.canvas.state);
        assertNull(Phone.get(Phone.screen, "musicPlayer"));
        assertEquals("", Phone.screen.currentTrack);
        Thread.sleep(500);
        Phone.canvas.showNotify();
        assertEquals(4, Phone.canvas.state);
        // Showing moves startTime forward by at least the half second spent hidden, so the elapsed
        // play time does not grow while hidden.
        assertTrue(Phone.canvas.startTime - start >= 500);
        Phone.waitFor("the music again", () -> "/ig".equals(Phone.screen.currentTrack));
        Phone.takePair();
        long before = Phone.canvas.startTime;
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(13);
        Phone.canvas.hideNotify();
        Thread.sleep(500);
        Phone.canvas.showNotify();
        Phone.choose(0);
        Phone.awaitBoard();
        // Resuming from the pause menu after a hide still shifts the clock, and never into the
        // future.
        assertTrue(Phone.canvas.startTime - before >= 500 && Phone.canvas.startTime < System.currentTimeMillis());
    }
}
