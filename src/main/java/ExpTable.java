/**
 * Battle input phase state, a few counters saved with the game, and the exp curve of /data/exp.txt
 * (section "exp:", rows: level TAB exp needed to reach the next level).
 */
public final class ExpTable {
    static byte battlePhase;
    static byte subPhase;
    static byte cursor;
    static int hitCount;
    /** Successful steals (task requirement 15). */
    static int stealCount;
    /** The "灭" battle command is unlocked. */
    static boolean destroy;
    static byte state;
    private static short[] levels;
    private static int[] exps;

    /** Exp needed from level to level + 1; past the table, the last row grows by half per level. */
    static int getExpForLevel(int level) {
        if (levels == null) {
            String[][] rows = ArrayUtil.parseSections(ArrayUtil.readText("/data/exp.txt"), "exp:", "end", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                levels = ArrayUtil.append(levels, ArrayUtil.parseShort(rows[i][0]));
                exps = ArrayUtil.append(exps, ArrayUtil.parseInt(rows[i][1]));
            }
            if (levels == null) {
                return level * 100;
            }
        }
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == level) {
                return exps[i];
            }
        }
        int last = exps[exps.length - 1];
        for (int l = levels[levels.length - 1]; l < level; l++) {
            last += last / 2;
        }
        return last;
    }

    /** New game: counters back to zero. */
    static void reset() {
        battlePhase = subPhase = cursor = state = 0;
        hitCount = stealCount = 0;
        destroy = false;
    }
}
