/*
 * Runs the Phone harness through a first start and a restart, checking the splash, the finished
 * loading bar and two record lengths, then pressing keys until the menu reads New game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void firstRunShowsLanguageMusicTitleAndMenuThenASecondStartSkipsTheLanguageMenu() {
        Phone.start();
        assertTrue("splash first", Phone.splashSeen);
        Phone.firstRun();
        assertFalse("the loading bar ended", Phone.screen.showProgress);
        assertEquals(4, Phone.record(1).length);
        assertEquals(1672, Phone.record(2).length);
        Phone.exitAndRestart();
        assertTrue(Phone.splashSeen);
        Phone.awaitScreen(1);
        // Each press waits for its expected screen first, so keys never reach a screen still
        // loading.
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(14);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(10);
        assertEquals("New game", Phone.screen.texts[11]);
    }
}
