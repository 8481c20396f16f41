/**
 * Artifact (神器) table of /data/artifact.txt, section "artifact:" with the columns
 * id, name, speed, dodge, attack, defense, crit, life, anger, repair, description.
 * The rows are also the state: owned, and equipped by one hero (BattleUnit.equipId).
 */
public final class Artifacts {
    static Artifacts[] entries;
    byte id;
    String name;
    boolean owned;
    boolean equipped;
    int speed, dodge, attack, defense, crit, life, anger, repair;
    String description;

    static void load() {
        if (entries != null) {
            return;
        }
        String[][] rows = ArrayUtil.parseSections(ArrayUtil.readText("/data/artifact.txt"), "artifact:", "end", null, "\t");
        if (rows == null || rows.length == 0) {
            return;
        }
        entries = new Artifacts[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Artifacts a = entries[i] = new Artifacts();
            a.id = ArrayUtil.parseByte(rows[i][0]);
            a.name = rows[i][1];
            a.speed = ArrayUtil.parseInt(rows[i][2]);
            a.dodge = ArrayUtil.parseInt(rows[i][3]);
            a.attack = ArrayUtil.parseInt(rows[i][4]);
            a.defense = ArrayUtil.parseInt(rows[i][5]);
            a.crit = ArrayUtil.parseInt(rows[i][6]);
            a.life = ArrayUtil.parseInt(rows[i][7]);
            a.anger = ArrayUtil.parseInt(rows[i][8]);
            a.repair = ArrayUtil.parseInt(rows[i][9]);
            a.description = rows[i][10];
        }
    }

    /** Row of the artifact id, or -1. */
    static short indexOf(int id) {
        load();
        for (short i = 0; entries != null && i < entries.length; i++) {
            if (entries[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /** The hero roleId carries artifactId. */
    static boolean hasAttached(int roleId, int artifactId) {
        BattleUnit u = BattleState.getUnit(roleId);
        return u != null && u.equipId == artifactId;
    }

    /** Percent cut of a skill's MP cost from the worn pieces; no piece in the tables gives one. */
    static int costReduction(Effect[] worn) {
        return 0;
    }

    /** New game: nothing owned or equipped. */
    static void reset() {
        for (int i = 0; entries != null && i < entries.length; i++) {
            entries[i].owned = entries[i].equipped = false;
        }
    }
}
