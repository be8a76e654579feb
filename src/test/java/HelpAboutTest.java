/*
 * Opens each of four help pages from the help menu, scrolls it to its end and one step back, then
 * checks the build line on the about screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpPagesOpenAndScrollAndAboutNamesTheDeviceAndVersion() {
        Phone.start();
        Phone.firstRun();
        Phone.choose(3);
        Phone.awaitScreen(12);
        int[] pages = {2, 5, 6, 3};
        for (int i = 0; i < pages.length; i++) {
            Phone.choose(i);
            Phone.awaitScreen(pages[i]);
            // Thirty presses pass the end of every page, so textScroll stops at its limit; one UP
            // must then step back by exactly one.
            Phone.press(Phone.DOWN, 30);
            int end = Phone.screen.textScroll;
            assertTrue("page " + pages[i] + " scrolls to its end: " + end, end > 0 && end < 30);
            Phone.press(Phone.UP);
            assertEquals(end - 1, Phone.screen.textScroll);
            Phone.press(Phone.SOFT2);
            Phone.awaitScreen(12);
        }
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(10);
        Phone.choose(4);
        Phone.awaitScreen(4);
        assertTrue(Phone.screen.texts[28], Phone.screen.texts[28].contains("Build: Nokia Series 60 1.0.0"));
    }
}
