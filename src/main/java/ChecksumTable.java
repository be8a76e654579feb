// integrity values: checksums[0..7] for GameScreen.guardSlot0..7, values[8..13] for TCanvas.checkValue8..13
public final class ChecksumTable {

    public static final int values[] = {
        17328, 41456, 41456, 52384, 37236, 20866, 47171, 31632,
        0x49cc, 0xa136, 0x7b90, 0x65ea, 0x631e, 0x11ba
    };

    /**
     * This is the same array as values, not a copy, so a write through either name shows in both.
     */
    public static final int checksums[] = values;
}
