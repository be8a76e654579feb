/*
 * Takes two pairs, undoes the last with the star key, then asks for a hint and takes a pair after
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HintUndoTest {

    @Test
    public void hintShowsAFreePairAndUndoPutsTheLastPairBackWithItsScore() {
        Phone.start();
        Phone.firstRun();
        Phone.playFirstLevel();
        Phone.takePair();
        int before = Phone.canvas.score;
        int[][] last = Phone.takePair();
        assertTrue(Phone.canvas.score > before);
        Phone.press(Phone.STAR);
        // Undo gives back exactly the points the pair scored and leaves only the first pair's two
        // positions in the move history.
        assertEquals(before, Phone.canvas.score);
        assertEquals(2, Phone.canvas.moveHistory.size());
        assertNotEquals(0, Phone.tile(last[0]));
        assertNotEquals(0, Phone.tile(last[1]));
        // Waits for the free pairs to be counted again after the undo, so the hint chooses among
        // the current ones.
        Phone.awaitCounted();

        Phone.press(Phone.SOFT1);
        assertTrue((Boolean) Phone.get(Phone.canvas, "hintShowing"));
        int[] a = Phone.position(Phone.field("hintTileA")), b = Phone.position(Phone.field("hintTileB"));
        assertTrue(Phone.free(a) && Phone.free(b) && Phone.match(Phone.tile(a), Phone.tile(b)));
        Phone.takePair();
        assertEquals("a pair after a hint scores nothing", before, Phone.canvas.score);
    }

}
