/**
 * A plain record of package-visible fields with no methods; other code fills and reads it
 * directly.
 */
public final class RecordData
{
    byte type;

    short index;

    String label;

    boolean autoStart;
    boolean repeatable;

    String[][] lines;

    BattleUnit sprite;

    boolean available;

    short[] areaRect;
    short[] arrivalRect;

    short[] focusScene;
}
