/*
 * Checks that the fire key ignores a blocked tile, that a non-matching pair stays on the board,
 * and that a matching free pair is removed and scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void matchingFreeTilesAreRemovedAndScoreOthersAreLetGo() {
        Phone.start();
        Phone.firstRun();
        Phone.playFirstLevel();
        int[] edge = {0, 6, 0}, blocked = {0, 6, 6};
        assertTrue(Phone.free(edge));
        assertFalse(Phone.free(blocked));
        Phone.moveTo(edge);
        Phone.moveTo(blocked);
        Phone.press(Phone.FIRE);
        // Firing on a blocked tile leaves its 0x100 bit clear and no first tile selected.
        assertEquals(0, Phone.tile(blocked) & 0x100);
        assertEquals(0, Phone.field("firstSelected"));

        int[][] other = Phone.findPair(false);
        int a = Phone.tile(other[0]), b = Phone.tile(other[1]);
        Phone.take(other);
        assertEquals(a, Phone.tile(other[0]));
        assertEquals(b, Phone.tile(other[1]));

        int[][] pair = Phone.takePair();
        assertEquals(0, Phone.tile(pair[0]));
        assertEquals(0, Phone.tile(pair[1]));
        assertTrue(Phone.canvas.score > 0);
        assertEquals(2, Phone.canvas.moveHistory.size());
        // 44 tiles less one pair leaves 42.
        assertEquals(42, Phone.tiles().size());
    }
}
