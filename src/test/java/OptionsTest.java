/*
 * Changes music, volume and name in the options, checks that leaving the options stores them, and
 * checks in every language that the padded labels start to the right of their markers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void musicVolumeAndNameAreSavedWhenTheOptionsAreLeftAndTheLabelsClearTheirMarkers() {
        Phone.start();
        Phone.firstRun();
        Phone.choose(2);
        Phone.awaitScreen(11);
        Phone.press(Phone.FIRE);
        assertEquals((byte) 0, Phone.get(Phone.screen, "musicOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 4);
        assertEquals((byte) 5, Phone.get(Phone.screen, "volume"));
        Phone.press(Phone.LEFT, 5);
        // Five LEFT presses from 5 stop at 1, so the volume never goes below 1.
        assertEquals((byte) 1, Phone.get(Phone.screen, "volume"));
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(18);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT2);
        Phone.press(Phone.SOFT1);
        Phone.awaitScreen(11);
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(10);
        // The volume of 3 sits in byte 2 and the English language in byte 3 of record 1.
        assertArrayEquals(new byte[] {0, 0, 3, 0}, Phone.record(1));
        assertEquals("L     ", new String(Phone.record(2), 0, 6));
        // drawList writes a label at menuX + 3; the music marker ends at menuX + 15, the fifth volume bar at menuX + 24
        for (String language : new String[] {"en", "de", "fr", "it", "es", "pt", "cz"}) {
            Phone.call(Phone.screen, "loadTexts", "/txt." + language);
            String[] texts = (String[]) Phone.get(Phone.screen, "texts");
            // The leading padding is the text before the trimmed label; its width plus 3 must pass
            // 16, so for example padding 14 pixels wide gives 17.
            assertTrue(language, 3 + Phone.screen.textWidth(texts[10].substring(0, texts[10].indexOf(texts[10].trim()))) > 16);
            assertTrue(language, 3 + Phone.screen.textWidth(texts[21].substring(0, texts[21].indexOf(texts[21].trim()))) > 25);
        }
    }
}
