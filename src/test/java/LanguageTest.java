/*
 * Picks the third language on first run and checks the French texts, then switches to English
 * through the options and checks that a restart skips the language menu and speaks English.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void anotherLanguageReloadsTheTextsAndIsKeptForTheNextStart() {
        Phone.start();
        Phone.awaitScreen(9);
        Phone.choose(2);
        Phone.awaitScreen(1);
        assertEquals("§Jouer la musique ?", Phone.screen.texts[27]);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(14);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(10);
        assertEquals("Nouvelle partie", Phone.screen.texts[11]);
        Phone.choose(2);
        Phone.awaitScreen(11);
        Phone.choose(3);
        Phone.awaitScreen(9);
        Phone.choose(1);
        Phone.awaitScreen(11);
        String[] english = {"New game", "Options", "Press a key", "Garden", "Gate", "Dragon", "Čeština"};
        int[] index = {11, 12, 36, 43, 53, 102, 6};
        for (int i = 0; i < index.length; i++) {
            assertEquals(english[i], Phone.screen.texts[index[i]]);
        }
        Phone.press(Phone.SOFT2);
        Phone.awaitScreen(10);
        // The English choice is kept as 0 in byte 3 of record 1.
        assertEquals(0, Phone.record(1)[3]);
        Phone.exitAndRestart();
        Phone.awaitScreen(1);
        // The restart opens straight on the music question, in English, because the language was
        // stored.
        assertEquals("§Play music?", Phone.screen.texts[27]);
    }
}
