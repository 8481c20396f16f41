/**
 * Soft-key codes as the canvas hands them to every key handler (MicroEmulator SOFT1 / SOFT2).
 */
public final class Keys {
    /** left soft key: confirm */
    public static int leftSoftKey = -6;
    /** right soft key: back / skip */
    public static int rightSoftKey = -7;
}
