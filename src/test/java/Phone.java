import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless host and drives it through its canvas, as a player does. */
final class Phone {
    /**
     * Key codes as the canvas receives them: the soft keys are negative, and the others are the
     * characters '2', '8', '4', '6', '5', '*' and '0'.
     */
    static final int SOFT1 = -6, SOFT2 = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, ZERO = 48;
    /** Offsets in record 2: the saved game's flag, its stage, its time, its score and its removed tiles. */
    static final int HAS_SAVE = 1056, STAGE = 1058, TIME = 1060, SCORE = 1084, MOVES = 1092;

    static MrMahjong2 midlet;
    static TCanvas canvas;
    static GameScreen screen;
    static boolean splashSeen;

    /** Starts the suite as the phone does, with an empty record store. */
    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "MrMahjong2.jad", "MrMahjong2"});
        attach();
    }

    /** From the main menu: Exit, confirmed, then the suite started again. */
    static void exitAndRestart() {
        choose(5);
        awaitScreen(7);
        press(FIRE);
        restart();
    }

    /** Waits until the running MIDlet is destroyed, then starts the suite again in the same phone (same record store). */
    static void restart() {
        MrMahjong2 old = midlet;
        // attach only accepts a MIDlet other than the previous one, so wait for the destroy before
        // starting again.
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != old);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private static void attach() {
        MrMahjong2 old = midlet;
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof MrMahjong2
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof TCanvas);
        midlet = (MrMahjong2) MIDletBridge.getCurrentMIDlet();
        canvas = (TCanvas) Display.getDisplay(midlet).getCurrent();
        splashSeen = canvas.state == 2 && canvas.screen == null;
        // The canvas can be current before its screens exist, so wait for canvas.screen.
        waitFor("the game screens", () -> canvas.screen != null);
        screen = canvas.screen;
    }

    /** First run: English from the language menu, music on, the title, then the main menu. */
    static void firstRun() {
        awaitScreen(9);
        press(DOWN);
        press(FIRE);
        musicOnToMainMenu();
    }

    /** From the music question: music on, the title, then the main menu. */
    static void musicOnToMainMenu() {
        awaitScreen(1);
        press(FIRE);
        awaitScreen(14);
        press(FIRE);
        awaitScreen(10);
    }

    /** From the main menu: New game, then Yes to continue the saved game. */
    static void continueSavedGame() {
        press(FIRE);
        awaitScreen(23);
        press(FIRE);
    }

    /** From the main menu: New game, a one-letter name on the first game, stage 1, level 1. */
    static void playFirstLevel() {
        press(FIRE);
        awaitScreen(18);
        press(FIRE);
        press(SOFT1);
        awaitScreen(19);
        press(FIRE);
        awaitScreen(20);
        press(FIRE);
        awaitBoard();
    }

    /** Selects the menu item at this index. */
    static void choose(int index) {
        press(DOWN, index);
        press(FIRE);
    }

    /** Waits until the screen is shown and has taken keys for a while (it is entered on another thread); the final screen (24) only waits to be shown. */
    static void awaitScreen(int id) {
        long[] since = {0};
        waitFor("screen " + id, () -> {
            boolean ready = canvas.state == 3 && screen.screenId == id && (id == 24 || (Boolean) get(screen, "inputReady")
                    && !(Boolean) get(screen, "closing"));
            // since marks when the conditions first held together, and any miss resets it. They
            // must hold 60 ms in a row.
            since[0] = ready ? (since[0] == 0 ? System.currentTimeMillis() : since[0]) : 0;
            return ready && System.currentTimeMillis() - since[0] > 60;
        });
        unpause();
    }

    /** Waits until a level is on the board, then lets its name box go with a key. */
    static void awaitBoard() {
        waitFor("the board", () -> canvas.state == 4 && screen.fadeDone && !(Boolean) get(canvas, "pairsOutdated"));
        unpause();
    }

    /** A level starts paused under its name box; the first key only lets the box go (TCanvas.keyPressed). */
    private static void unpause() {
        if ((Boolean) get(canvas, "paused")) {
            press(ZERO);
        }
    }

    /** Presses a key, lets the game loop take it, then releases it. */
    static void press(int key) {
        canvas.keyPressed(key);
        // keyReleased comes only after the loop has cleared heldKey, so the loop sees each press
        // before its release.
        waitFor("key " + key + " taken", () -> ((Integer) get(canvas, "heldKey")) == 0);
        canvas.keyReleased(key);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static int[][][] grid() {
        return (int[][][]) get(canvas, "grid");
    }

    static int tile(int[] p) {
        // The grid is indexed by layer, row and column, and 0 means an empty place.
        return grid()[p[0]][p[1]][p[2]];
    }

    static boolean free(int[] p) {
        return (Boolean) call(canvas, "isTileFree", p[0], p[1], p[2]);
    }

    static boolean match(int a, int b) {
        return (Boolean) call(canvas, "canMatch", a, b);
    }

    /** Two tiles of one layer that match (or don't): left alone on the board, both are free. */
    static int[][] findLonePair(boolean matching) {
        Vector<int[]> tiles = tiles();
        for (int[] a : tiles) {
            for (int[] b : tiles) {
                // a != b compares references, so a tile is never paired with itself. The first
                // pair in scan order wins.
                if (a != b && a[0] == b[0] && match(tile(a), tile(b)) == matching) {
                    return new int[][] {a, b};
                }
            }
        }
        throw new AssertionError("no pair");
    }

    /** Leaves the running game for the main menu through the pause menu (the game is saved). */
    static void leaveToMainMenu() {
        press(SOFT2);
        awaitScreen(13);
        choose(5);
        awaitScreen(8);
        press(FIRE);
        awaitScreen(10);
    }

    /** Leaves the running game for the main menu, lets only these tiles stay in the saved game, continues it. */
    static void continueWithOnly(int[]... kept) {
        leaveToMainMenu();
        keepOnly(kept);
        continueSavedGame();
    }

    /** Two free tiles that match (the first the game counts, TCanvas.pairs) or don't, each one the cursor settles on. */
    static int[][] findPair(boolean matching) {
        Vector<?> pairs = (Vector<?>) get(canvas, "pairs");
        // The game's own pairs are tried only when matching. The Vector holds them two by two as
        // packed positions.
        for (int i = 0; matching && i < pairs.size(); i += 2) {
            int[] a = position((Integer) pairs.get(i)), b = position((Integer) pairs.get(i + 1));
            if (landsOn(a) && landsOn(b)) {
                return new int[][] {a, b};
            }
        }
        Vector<int[]> tiles = tiles();
        for (int[] a : tiles) {
            for (int[] b : tiles) {
                if (a != b && free(a) && free(b) && landsOn(a) && landsOn(b) && match(tile(a), tile(b)) == matching) {
                    return new int[][] {a, b};
                }
            }
        }
        throw new AssertionError("no pair");
    }

    /** A position packed as the game packs it: layer << 16 | row << 8 | column. */
    static int[] position(int packed) {
        // For example, 0x010203 unpacks to layer 1, row 2, column 3.
        return new int[] {packed >> 16 & 0xff, packed >> 8 & 0xff, packed & 0xff};
    }

    /** The positions of the tiles on the board, in the order the game scans them. */
    static Vector<int[]> tiles() {
        Vector<int[]> tiles = new Vector<>();
        for (int l = 0; l < 5; l++) {
            for (int r = 0; r < 15; r++) {
                for (int c = 0; c < 19; c++) {
                    if (grid()[l][r][c] != 0) {
                        tiles.add(new int[] {l, r, c});
                    }
                }
            }
        }
        return tiles;
    }

    /** The cursor stops on the top layer that has a free tile at or next to its place (TCanvas.moveCursor). */
    static boolean landsOn(int[] p) {
        int r = p[1], c = p[2];
        // Any free tile on a higher layer, at or beside this place, draws the cursor there
        // instead.
        for (int l = 4; l > p[0]; l--) {
            // The min and max bounds keep the neighbour checks on the board.
            if (free(new int[] {l, r, c}) || c > field("minCol") && free(new int[] {l, r, c - 1})
                    || c < field("maxCol") && free(new int[] {l, r, c + 1})
                    || r > field("minRow") && free(new int[] {l, r - 1, c})
                    || r < field("maxRow") && free(new int[] {l, r + 1, c})) {
                return false;
            }
        }
        return true;
    }

    /** Moves the cursor onto the tile with the direction keys. */
    static void moveTo(int[] p) {
        while (field("selectedRow") != p[1]) {
            // Rows first, then columns. The layer follows from where the cursor lands and is only
            // checked at the end.
            press(field("selectedRow") > p[1] ? UP : DOWN);
        }
        while (field("selectedCol") != p[2]) {
            press(field("selectedCol") > p[2] ? LEFT : RIGHT);
        }
        assertEquals(p[0], field("selectedLayer"));
    }

    /** Takes the two tiles with the fire key. */
    static void take(int[][] pair) {
        moveTo(pair[0]);
        press(FIRE);
        moveTo(pair[1]);
        press(FIRE);
    }

    /** Takes a free matching pair and waits until it has vanished and the free pairs are counted again. */
    static int[][] takePair() {
        int[][] pair = findPair(true);
        take(pair);
        awaitCounted();
        return pair;
    }

    static void awaitCounted() {
        waitFor("the pair to vanish", () -> field("animState") == 0 && field("animStateB") == 0
                && !(Boolean) get(canvas, "pairsOutdated"));
    }

    /** Rewrites the saved game so that only these tiles are left on its board. */
    static void keepOnly(int[]... kept) {
        byte[] data = record(2);
        // Removed tiles are listed from MOVES + 4, four bytes each, packed as in position.
        int offset = MOVES + 4;
        // Tiles come from the live grid, and every one that is not kept is written as removed.
        for (int[] p : tiles()) {
            boolean keep = false;
            for (int[] k : kept) {
                keep |= k[0] == p[0] && k[1] == p[1] && k[2] == p[2];
            }
            if (!keep) {
                putInt(data, offset, p[0] << 16 | p[1] << 8 | p[2]);
                offset += 4;
            }
        }
        // The count is the number of ints written. For example, 42 removed tiles end at MOVES +
        // 172 and give 42.
        putInt(data, MOVES, (offset - MOVES - 4) / 4);
        writeRecord(2, data);
    }

    static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Big-endian, high byte first: 300 becomes 0, 0, 1, 44.
            data[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    static int readInt(byte[] data, int offset) {
        // & 0xff stops bytes of 0x80 and up from being sign-extended.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    static int field(String name) {
        return ((Number) get(canvas, name)).intValue();
    }

    static Object get(Object owner, String name) {
        try {
            // getDeclaredField finds private fields, but only those declared in the owner's own
            // class.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object owner, String name, Object... args) {
        // The first method with this name is taken, whatever its parameters, so args must fit that
        // one.
        for (Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static byte[] record(int id) {
        try {
            // false means the store must already exist; if it does not, the test fails.
            RecordStore store = RecordStore.openRecordStore("MrMahjong2", false);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("MrMahjong2", false);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, Condition condition) {
        // Each wait gets thirty seconds and is polled every 5 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + (screen == null ? -1 : screen.screenId) + ", state " + (canvas == null ? -1 : canvas.state) + ", " + MIDletBridge.getCurrentMIDlet() + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    interface Condition {
        boolean holds();
    }
}
