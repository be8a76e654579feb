/*
 * Goes from name entry through the stage and level lists to a dealt board, checking that locked
 * entries cannot be opened and that the counted free pairs agree with a count by hand.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void nameEntryThenOnlyUnlockedStagesAndLevelsThenTheDealtBoard() {
        Phone.start();
        Phone.firstRun();
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(18);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT1);
        Phone.awaitScreen(19);
        // Choosing the second stage leaves the stage list on screen, as that stage is still
        // locked.
        Phone.choose(1);
        Phone.awaitScreen(19);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(20);
        Phone.choose(2);
        Phone.awaitScreen(20);
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        Phone.awaitBoard();
        assertEquals(44, Phone.canvas.slotCount);
        Vector<int[]> tiles = Phone.tiles();
        assertEquals(44, tiles.size());
        int pairs = 0;
        for (int i = 0; i < tiles.size(); i++) {
            for (int j = i + 1; j < tiles.size(); j++) {
                if (Phone.free(tiles.get(i)) && Phone.free(tiles.get(j)) && Phone.match(Phone.tile(tiles.get(i)), Phone.tile(tiles.get(j)))) {
                    pairs++;
                }
            }
        }
        // Each unordered pair of free, matching tiles is counted once, which is how availablePairs
        // must count them too.
        assertEquals(pairs, Phone.field("availablePairs"));
    }
}
