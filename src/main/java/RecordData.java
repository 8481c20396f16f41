public final class RecordData
{
    byte type;

    short index;

    String label;

    boolean locked;
    boolean enabled;

    String[][] lines;

    BattleUnit sprite;

    boolean hidden;

    short[] xCoords;
    short[] yCoords;

    short[] extents;
}
