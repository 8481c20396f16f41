/**
 * Holds monster definitions from /data/enemy.txt as parallel static arrays, one slot per table
 * row, and builds per-monster copies from them. indexOf calls load, which fills the tables only
 * while names is null, so the first lookup reads the file and clear forces a re-read on the next
 * one. The constructor finds the row for an id and copies its stats, drops, skills, actions, range
 * and kind into instance arrays, so changing an instance never touches the shared tables.
 * critDamage uses separate crit odds and bonus ranges from the same file, chosen by the hero's
 * profile mode.
 */
public final class MonsterData {
    /**
     * Row ids searched linearly by indexOf; names, descriptions, iconIds, tags and the table
     * arrays all share this row index.
     */
    static short[] ids;
    static String[] names;
    static String[] descriptions;
    private static int[][] tableStats;
    /**
     * Drop ids and rates pair by position, and a row's entry stays null when its drop column is -1
     * or 0; skills follow the same scheme.
     */
    private static short[][] tableDropIds;
    private static short[][] tableDropRates;
    private static short[][] tableSkillIds;
    private static short[][] tableSkillRates;
    /**
     * Per row, a matrix whose outer parts are split on | and whose inner values are split on
     * commas.
     */
    private static short[][][] tableActions;
    private static short[][] tableRanges;
    private static short[] iconIds;
    static String[] tags;
    /**
     * Appended only for rows with at least 22 columns, so it can be null or shorter than ids.
     */
    private static byte[] kinds;
    int[] stats;
    /**
     * Stats occupy columns 3 to 12 and the later column indices are fixed, so a different count
     * would read stats from the drop columns.
     */
    private static byte statCount = 10;
    short[] dropIds;
    short[] dropRates;
    short[] skillIds;
    short[] skillRates;
    short[][] actions;
    short[] range;
    byte kind;
    /**
     * Two odds, the first for profile mode 0 and the second for any other mode; critAdds holds two
     * bonus ranges in the same order. Both are read once and survive clear.
     */
    private static short[] critOdds;
    private static short[] critAdds;

    /**
     * Unknown ids and ids of zero or below leave every field null or zero; an exception while
     * copying is printed and leaves only the fields filled so far.
     */
    public MonsterData(int id, String name) {
        try {
            short index;
            if ((index = indexOf(id)) >= 0) {
                stats = new int[statCount];
                for (byte b = 0; b < statCount; b++) {
                    stats[b] = tableStats[index][b];
                }
                if (tableDropIds[index] != null) {
                    int length = tableDropIds[index].length;
                    dropIds = new short[length];
                    dropRates = new short[length];
                    for (byte b = 0; b < length; b++) {
                        dropIds[b] = tableDropIds[index][b];
                        dropRates[b] = tableDropRates[index][b];
                    }
                }
                if (tableSkillIds[index] != null) {
                    int length = tableSkillIds[index].length;
                    skillIds = new short[length];
                    skillRates = new short[length];
                    for (byte b = 0; b < length; b++) {
                        skillIds[b] = tableSkillIds[index][b];
                        skillRates[b] = tableSkillRates[index][b];
                    }
                }
                if (tableActions[index] != null) {
                    int length = tableActions[index].length;
                    actions = new short[length][];
                    for (byte b = 0; b < length; b++) {
                        int innerLength = tableActions[index][b].length;
                        actions[b] = new short[innerLength];
                        for (byte col = 0; col < innerLength; col++) {
                            actions[b][col] = tableActions[index][b][col];
                        }
                    }
                }
                // a row without a range (-1 or 0) leaves range null; a single value is both bounds
                final short[] bounds = tableRanges[index];
                if (bounds != null) {
                    range = new short[]{bounds[0], bounds[bounds.length - 1]};
                    if (bounds.length != 2) {
                        System.out.println("\u602a\u72695\u884c\u5c5e\u6027\u6570\u636e\u9519\u8bef");
                    }
                    // a zero lower bound gets a random value
                    if (range[0] == 0) {
                        range[0] = (byte) ArrayUtil.randomRange(1, 5);
                    }
                }
                if (kinds != null) {
                    kind = kinds[index];
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    // Reads the enemy table once; rows are tab separated
    public static void load() {
        // Runs only while names is null; if no table is read, names stays null and every later
        // call reads the file again.
        if (names == null) {
            String text = ArrayUtil.readText("/data/enemy.txt");
            if (critOdds == null) {
                critOdds = ArrayUtil.getShorts(text, "enemyCritOdds");
                MonsterData.critAdds = ArrayUtil.getShorts(text, "enemyCritAdds");
            }
            String[][] rows;
            if ((rows = ArrayUtil.parseSections(text, "enemy:", "end", null, "\t")) != null) {
                // ArrayUtil.append extends the existing arrays, so they are cleared first to start
                // empty instead of growing onto earlier rows.
                clear();
                int length;
                tableStats = new int[length = rows.length][];
                tableDropIds = new short[length][];
                tableDropRates = new short[length][];
                tableSkillIds = new short[length][];
                tableSkillRates = new short[length][];
                tableActions = new short[length][][];
                tableRanges = new short[length][];
                for (short row = 0; row < rows.length; row++) {
                    // Column layout: 0 id, 1 name, 2 description, 3 to 12 stats, 13 and 14 drops,
                    // 15 and 16 skills, 17 actions, 18 range, 19 icon, 20 tag, 21 optional kind.
                    ids = ArrayUtil.append(ids, ArrayUtil.parseShort(rows[row][0]));
                    names = ArrayUtil.append(names, rows[row][1]);
                    descriptions = ArrayUtil.append(descriptions, rows[row][2]);
                    tableStats[row] = new int[statCount];
                    for (int i = 0; i < statCount; i++) {
                        tableStats[row][i] = ArrayUtil.parseInt(rows[row][i + 3]);
                    }
                    if (!rows[row][13].equals("-1") && !rows[row][13].equals("0")) {
                        tableDropIds[row] = ArrayUtil.splitShorts(rows[row][13], ",");
                        tableDropRates[row] = ArrayUtil.splitShorts(rows[row][14], ",");
                    }
                    if (!rows[row][15].equals("-1") && !rows[row][15].equals("0")) {
                        tableSkillIds[row] = ArrayUtil.splitShorts(rows[row][15], ",");
                        tableSkillRates[row] = ArrayUtil.splitShorts(rows[row][16], ",");
                    }
                    // Only the action column has a length check; the range, icon and tag columns
                    // are read directly, so each row needs at least 21 columns.
                    if (rows[row].length >= 18 && !rows[row][17].equals("-1") && !rows[row][17].equals("0")) {
                        tableActions[row] = ArrayUtil.parseShortTable(rows[row][17], "|", ",");
                    }
                    if (!rows[row][18].equals("-1") && !rows[row][18].equals("0")) {
                        tableRanges[row] = ArrayUtil.splitShorts(rows[row][18], ",");
                    }
                    iconIds = ArrayUtil.append(iconIds, ArrayUtil.parseShort(rows[row][19]));
                    tags = ArrayUtil.append(tags, rows[row][20]);
                    // a row without the kind column gets kind 0, so kinds stays one slot per row
                    kinds = ArrayUtil.append(kinds, rows[row].length >= 22 ? ArrayUtil.parseByte(rows[row][21]) : 0);
                }
            }
        }
    }

    /**
     * Returns the first row whose id matches, or -1 for a non-positive id, an empty table or no
     * match; calling load here spares callers from loading first.
     */
    public static short indexOf(int id) {
        load();
        short index = -1;
        for (short k = 0; id > 0 && ids != null && k < ids.length; k++) {
            if (ids[k] == id) {
                index = k;
                break;
            }
        }
        return index;
    }

    /**
     * Drops every row table so the next load reads the file again; the crit settings are kept.
     */
    public static void clear() {
        ids = null;
        tableSkillRates = null;
        tableSkillIds = null;
        tableDropRates = null;
        tableDropIds = null;
        descriptions = null;
        names = null;
        tableStats = null;
        tableActions = null;
        kinds = null;
        tags = null;
        tableRanges = null;
        iconIds = null;
    }

    // Extra critical damage dealt to the given hero, as a share of damage
    public static int critDamage(BattleUnit hero, int damage) {
        // A missing or short odds array leaves odds at 0, which never crits.
        short odds = 0;
        if (critOdds != null && critOdds.length >= 2) {
            if (hero.statSheet.kind == 0) {
                odds = critOdds[0];
            } else {
                odds = critOdds[1];
            }
        }
        // The <= test makes odds 30 succeed on rolls 0 through 30, that is 31 of 100 outcomes.
        if (odds > 0 && Math.abs(GameMain.random.nextInt()) % 100 <= odds) {
            int percent = 0;
            if (MonsterData.critAdds != null && MonsterData.critAdds.length >= 4) {
                if (hero.statSheet.kind == 0) {
                    percent = ArrayUtil.randomRange(MonsterData.critAdds[0], MonsterData.critAdds[1]);
                } else {
                    percent = ArrayUtil.randomRange(MonsterData.critAdds[2], MonsterData.critAdds[3]);
                }
            }
            // With damage 200 and a 50 percent bonus this returns 100; without a valid critAdds
            // array even a crit adds nothing.
            return damage * percent / 100;
        }
        return 0;
    }
}
