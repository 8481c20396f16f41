/*
 * Holds the player's whole game state in static fields and keeps the rules that change it, from
 * party membership, skills and equipment bags to money and completed events. The role and area
 * tables are read from text resources on first use: resourceIndex fills the parallel role, name,
 * sprite and face arrays, and loadAreas fills the parallel area, rectangle and link arrays. Heroes
 * are built by createUnit, joined through initRole and filled by applyStats, while removeFromParty
 * and initRole move them between the party and the reserve. save writes all of this, plus state
 * held in other classes, into one record, and load must read it back field by field in the same
 * order after reset has cleared everything.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The player's global state and its rules: party and reserve heroes, items, equipment bags, tasks,
 * money, completed events, opened boxes, the role, area and map-trigger tables, and save/load.
 * Tables: /data/role.txt "role:" (id, name, sprite, face), /data/emotion.txt "emotion:" (file under
 * /emotion/, sequence), /data/area.txt "area:" (mapId, name,
 * exit rects x,y,w,h|..., arrival rects x,y,w,h|...) and "link:" (srcMap, exitNo, targetMap,
 * arrival 1-based; a map's link rows in the order of its exit rects), /data/team.txt sections
 * role<id>: ... role<id>end with keys stats, growth, skills, equip, gates.
 */
public final class Actions {
    /**
     * Slot 0 is the leader, whose trail the others follow and whose position save writes; removing
     * the last member leaves null rather than an empty array.
     */
    static BattleUnit[] party;
    /**
     * Unit ids in party order, rebuilt by setParty each time the party changes, so party should
     * only be replaced through setParty to keep both aligned.
     */
    static byte[] partyIds;
    /**
     * Heroes who left the party keep their full data here; initRole takes a hero back out when he
     * rejoins.
     */
    static BattleUnit[] reserve;
    static Inventory[] inventory;
    /**
     * One bag per equipment slot, at index getSlot() - 1; a bag may be null when that slot has no
     * pieces.
     */
    static Effect[][] equipBag;
    static Task[] tasks;
    static int gold;
    static int score;
    static int reputation;
    /**
     * Event ids without duplicates as long as only markCompleted adds them; null when empty.
     */
    static int[] completedIds;
    static short[] openedChests;
    static byte stage;
    static short sceneId;
    static short revivePoint;
    static byte reviveFlag;
    static byte autoIndex;
    static boolean flying;
    static String bgm;
    /** Bag capacity: free slots = bagCapacity - bagCount(). */
    static int bagCapacity = 60;
    /**
     * Rows of {unit id as text, name}; loadCustom parses the first column and applies the name of
     * the last matching row.
     */
    static String[][] names;
    static String[] heroNames;
    static String[] resourcePaths;
    static String[] faceFiles;
    private static short[] roleIds;
    static String[][] emotions;
    static short[] arrivalTarget;
    /**
     * Link rows {srcMap, exitNo, targetMap, arrival}, in file order, appended once by loadAreas.
     */
    static short[][] mapTriggers;
    /**
     * Per area row, at the same index as areaIds, the exit rectangles as {x, y, w, h} arrays.
     */
    static short[][][] triggerData;
    /**
     * Per area row, the arrival rectangles in the same {x, y, w, h} form.
     */
    static short[][][] areaData;
    static String[] areaNames;
    private static short[] areaIds;
    /**
     * Pairs {unitId, sequence}; setAnim keeps at most one pair per unit by updating in place.
     */
    static short[][] lockedUnits;
    /**
     * updateFollowers restarts a follower's animation only on ticks divisible by this, so at 2 it
     * happens every second tick.
     */
    static int frameInterval = 2;
    /**
     * Set by setStep; follower i reads trail entry i * trailSpacing.
     */
    static int trailSpacing = 1;
    static byte mainScreen = 1;
    static Image cursorImage;
    static Image defaultCursor;
    /** Play statistics per record kind (1 level-up, 4 skill-up, 5 artifact, 7 task, 8 battle). */
    static int[] records = new int[10];
    /**
     * The five arrays held by swapMainData, in the order statBonuses, statBase, skills,
     * wornEquipment, fireGates; null when nothing is held.
     */
    private static Object[] swapped;

    /** Row of roleId in the role table, or -1. */
    static short resourceIndex(int roleId) {
        // The tables load on the first call only; if role.txt yields no rows, roleIds stays null
        // and both files are read again on every later call.
        if (roleIds == null) {
            String[][] rows = ArrayUtil.parseSections(ArrayUtil.readText("/data/role.txt"), "role:", "end", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                roleIds = ArrayUtil.append(roleIds, ArrayUtil.parseShort(rows[i][0]));
                heroNames = ArrayUtil.append(heroNames, rows[i][1]);
                resourcePaths = ArrayUtil.append(resourcePaths, rows[i][2]);
                // The fourth column is optional; a missing column or "0" stores null so faceFiles
                // stays aligned with roleIds.
                faceFiles = ArrayUtil.append(faceFiles, rows[i].length > 3 && !"0".equals(rows[i][3]) ? rows[i][3] : null);
            }
            // The emotion rows are stored as parsed, loaded together with the roles.
            emotions = ArrayUtil.parseSections(ArrayUtil.readText("/data/emotion.txt"), "emotion:", "end", null, "\t");
        }
        // The returned row also indexes heroNames, resourcePaths and faceFiles.
        for (short i = 0; roleIds != null && i < roleIds.length; i++) {
            if (roleIds[i] == roleId) {
                return i;
            }
        }
        return -1;
    }

    /** Loads the area and map-trigger tables once. */
    static void loadAreas() {
        // areaIds doubles as the loaded flag; when area.txt has no area rows it stays null, the
        // file is read again on each call, and the link rows are never parsed.
        if (areaIds != null) {
            return;
        }
        String text = ArrayUtil.readText("/data/area.txt");
        String[][] rows = ArrayUtil.parseSections(text, "area:", "end", null, "\t");
        if (rows == null) {
            return;
        }
        // Both arrays are sized to the area rows so index i lines up with areaIds and areaNames.
        triggerData = new short[rows.length][][];
        areaData = new short[rows.length][][];
        for (int i = 0; i < rows.length; i++) {
            areaIds = ArrayUtil.append(areaIds, ArrayUtil.parseShort(rows[i][0]));
            areaNames = ArrayUtil.append(areaNames, rows[i][1]);
            // Column 2 splits on "|" into rectangles and on "," into their numbers, so
            // "0,0,16,32|40,0,16,32" gives two rows of four.
            triggerData[i] = ArrayUtil.parseShortTable(rows[i][2], "|", ",");
            areaData[i] = ArrayUtil.parseShortTable(rows[i][3], "|", ",");
        }
        // The link rows come from the same text; the arrival value is kept 1-based as written in
        // the file.
        rows = ArrayUtil.parseSections(text, "link:", "end", null, "\t");
        for (int i = 0; rows != null && i < rows.length; i++) {
            mapTriggers = ArrayUtil.append(mapTriggers, new short[] {ArrayUtil.parseShort(rows[i][0]),
                    ArrayUtil.parseShort(rows[i][1]), ArrayUtil.parseShort(rows[i][2]), ArrayUtil.parseShort(rows[i][3])});
        }
    }

    /**
     * Row of mapId in the area table, or -1; the tables are loaded first, so the row is valid for
     * areaNames, triggerData and areaData.
     */
    static short findArea(int mapId) {
        loadAreas();
        for (short i = 0; areaIds != null && i < areaIds.length; i++) {
            if (areaIds[i] == mapId) {
                return i;
            }
        }
        return -1;
    }

    static short nameIndex(int mapId) {
        // Same lookup as findArea; the row also indexes areaNames.
        return findArea(mapId);
    }

    /** Forgets the previous map's area state. */
    static void clearAreas() {
        // Loading first guarantees the tables exist before the new map reads them.
        loadAreas();
        arrivalTarget = null;
        BattleState.currentArea = null;
    }

    /** Occupied bag slots: item stacks (not quest items) plus equipment pieces. */
    static int bagCount() {
        // Consumable stacks are counted by Inventory; each equipment piece in any slot bag takes
        // one slot. Example: 5 stacks and bags of 2 and 3 pieces give 10, leaving 50 of the
        // default 60 free.
        int n = Inventory.countConsumables();
        for (int m = 0; equipBag != null && m < equipBag.length; m++) {
            n += equipBag[m] == null ? 0 : equipBag[m].length;
        }
        return n;
    }

    /** Fixes the idle sequence of unit unitId. */
    static void setAnim(int unitId, int seq) {
        // An existing pair is updated so the unit keeps a single entry; otherwise a new pair is
        // appended.
        for (int i = 0; lockedUnits != null && i < lockedUnits.length; i++) {
            if (lockedUnits[i][0] == unitId) {
                lockedUnits[i][1] = (short) seq;
                return;
            }
        }
        lockedUnits = ArrayUtil.append(lockedUnits, new short[] {(short) unitId, (short) seq});
    }

    /** Trail entries between two followers for the leader's speed. */
    static void setStep(int speed) {
        // Example: speed 4 gives 16 / 4 = 4 entries between followers; speed 10 gives 1, and a
        // speed of 0 or above 16 also gives 1, so there is never a division by zero.
        trailSpacing = speed > 0 && 16 / speed > 1 ? 16 / speed : 1;
    }

    /** Places each following hero on the leader's trail. */
    static void updateFollowers() {
        short[][] trail;
        // Nothing to follow without a party or before the leader has a trail.
        if (party == null || (trail = party[0].trail) == null) {
            return;
        }
        for (int i = 1; i < party.length; i++) {
            BattleUnit f = party[i];
            if (f != null && f.autoPath) {
                // Follower i sits i * trailSpacing entries back, clamped to the last entry; with
                // spacing 4 and a 6-entry trail, follower 2 wants entry 8 and gets entry 5.
                short[] p = trail[Math.min(i * trailSpacing, trail.length - 1)];
                // Movement is judged before the position is overwritten, otherwise it would always
                // read as unmoved.
                boolean moved = f.x != p[0] || f.y != p[1];
                f.x = p[0];
                f.y = p[1];
                // The trail entry's third value is the facing; setDirection runs only when it
                // differs.
                if (f.direction != p[2]) {
                    f.setDirection(p[2]);
                }
                // The walk animation starts only when the follower really moved and on a
                // frameInterval tick, so standing followers stay still.
                if (moved && GameMain.instance.tick % frameInterval == 0) {
                    f.setAnimating(true);
                }
            }
        }
    }

    /** Slot of unitId in the party, or -1. */
    static short indexOf(int unitId) {
        for (short i = 0; party != null && i < party.length; i++) {
            if (party[i] != null && party[i].unitId == unitId) {
                return i;
            }
        }
        return -1;
    }

    /** A unit of the role table: an animated sprite for .av, a still image otherwise. */
    static BattleUnit createUnit(int id, String teamText) {
        // resourceIndex also loads the role table on first use; unknown ids give null.
        short r = resourceIndex(id);
        if (r < 0) {
            return null;
        }
        BattleUnit u;
        // A path ending in .av becomes an AnimationPlayer loaded with "pics" and starts facing
        // direction 0.
        if (resourcePaths[r].endsWith(".av")) {
            AnimationPlayer ap = new AnimationPlayer();
            ap.loadPair(resourcePaths[r], "pics", 0);
            u = new BattleUnit(ap);
            u.setDirection(0);
        } else {
            // Any other resource is a single image carrying the hero name.
            u = new BattleUnit(ImageLoader.loadImage(resourcePaths[r], 0), heroNames[r]);
        }
        u.unitId = (short) id;
        u.name = heroNames[r];
        // initRole runs only when teamText has a section for this id; readUnit passes null, so
        // units built from a save are not joined here.
        if (teamText != null && ArrayUtil.extractSection(teamText, "role" + id + ":", "role" + id + "end") != null) {
            initRole(u, teamText);
        }
        return u;
    }

    /**
     * Makes u a party hero. A hero who left keeps his data (from the reserve); a new one gets empty
     * stats that applyStats fills (level 0 until then).
     */
    static void initRole(BattleUnit u, String teamText) {
        // A different object with the same id lends its arrays by reference, so both objects share
        // stats, skills and equipment afterwards.
        BattleUnit stored = BattleState.getUnit(u.unitId);
        if (stored != null && stored != u) {
            u.statBonuses = stored.statBonuses;
            u.statBase = stored.statBase;
            u.skills = stored.skills;
            u.fireGates = stored.fireGates;
            u.wornEquipment = stored.wornEquipment;
            u.equipId = stored.equipId;
            u.fireGateOpen = stored.fireGateOpen;
            u.name = stored.name;
            // If the id already sits in the party, the new object replaces the old one in that
            // slot.
            short i = indexOf(u.unitId);
            if (i >= 0) {
                party[i] = u;
            }
        }
        // A joining hero always leaves the reserve, so he is not kept in both lists.
        removeReserve(u.unitId);
        // Still no stats means a brand-new hero: empty arrays of BattleUnit.statCount stats, 9
        // base values and 2 equipment slots, which applyStats fills.
        if (u.statBonuses == null) {
            u.statBonuses = new int[BattleUnit.statCount];
            u.statBase = new int[9];
            u.wornEquipment = new Effect[2];
        }
        u.statsReady = true;
        // Only heroes not yet in the party are appended; the first becomes leader with autoPath
        // false, every later one follows the trail.
        if (indexOf(u.unitId) < 0) {
            setParty(append(party, u));
            u.autoPath = party.length > 1;
        }
    }

    /** The party becomes p; partyIds follows it. */
    private static void setParty(BattleUnit[] p) {
        // partyIds is rebuilt from scratch; every entry of p must be non-null.
        party = p;
        partyIds = null;
        for (int k = 0; p != null && k < p.length; k++) {
            partyIds = ArrayUtil.append(partyIds, p[k].unitId);
        }
    }

    /** a with u appended. */
    private static BattleUnit[] append(BattleUnit[] a, BattleUnit u) {
        // Always returns a new array; a null a acts as empty.
        BattleUnit[] n = new BattleUnit[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, n, 0, a.length);
        }
        n[n.length - 1] = u;
        return n;
    }

    /** a without entry i; null when empty. */
    private static BattleUnit[] removeAt(BattleUnit[] a, int i) {
        // Requires a non-null a and 0 <= i < a.length; removing the last entry gives null, keeping
        // empty as null.
        if (a.length == 1) {
            return null;
        }
        BattleUnit[] n = new BattleUnit[a.length - 1];
        System.arraycopy(a, 0, n, 0, i);
        System.arraycopy(a, i + 1, n, i, a.length - i - 1);
        return n;
    }

    /** The player's customisation: a new name, a locked sequence. */
    static void loadCustom(BattleUnit u, String teamText) {
        if (u == null) {
            return;
        }
        // Every row is checked, so a later row for the same id overrides an earlier one.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i] != null && ArrayUtil.parseShort(names[i][0]) == u.unitId) {
                u.name = names[i][1];
            }
        }
        for (int i = 0; lockedUnits != null && i < lockedUnits.length; i++) {
            // A locked sequence applies only to animated units; still images have no animPlayer.
            if (lockedUnits[i][0] == u.unitId && u.animPlayer != null) {
                u.animPlayer.setSequence(lockedUnits[i][1]);
            }
        }
    }

    /** Fills a new hero (level 0) from his team.txt section; a hero with data keeps it. */
    static void applyStats(BattleUnit u, String section) {
        // Requires initRole to have created statBonuses; a positive statBonuses[0] means the hero
        // already has data, so a rejoining hero is not reset.
        if (section == null || u.statBonuses[0] > 0) {
            return;
        }
        int[] v = ArrayUtil.getIntArray(section, "stats");
        // Copying stops at the shorter of file values and array, so extra values are ignored and
        // missing ones stay 0.
        for (int k = 0; v != null && k < v.length && k < u.statBonuses.length; k++) {
            u.statBonuses[k] = v[k];
        }
        v = ArrayUtil.getIntArray(section, "growth");
        for (int k = 0; v != null && k < v.length && k < u.statBase.length; k++) {
            u.statBase[k] = v[k];
        }
        short[] ids = ArrayUtil.getShorts(section, "skills");
        for (int k = 0; ids != null && k < ids.length; k++) {
            // Each listed skill is learned at level 0; learnSkill also refreshes the unit each
            // time.
            learnSkill(u, ids[k], 0);
        }
        if (u.skills != null) {
            // learnSkillsOf runs once after every listed skill exists, and its log is emptied so
            // nothing is reported for the initial set.
            Skill.learnSkillsOf(u);
            Skill.learnLog = "";
        }
        ids = ArrayUtil.getShorts(section, "equip");
        for (int k = 0; ids != null && k < ids.length && k < u.wornEquipment.length; k++) {
            // An id of 0 or less leaves the slot empty; any other id becomes a level-1 piece.
            u.wornEquipment[k] = ids[k] > 0 ? new Effect(ids[k], 1) : null;
        }
        ids = ArrayUtil.getShorts(section, "gates");
        // The gates key replaces any previous fireGates; a missing key gives null.
        u.fireGates = ids == null ? null : new BattleUI[ids.length];
        for (int k = 0; ids != null && k < ids.length; k++) {
            u.fireGates[k] = new BattleUI(ids[k]);
            u.fireGates[k].loadLevel();
        }
        // When the file leaves statBonuses[2] at 0, it is derived from ExpTable for the level in
        // statBonuses[0].
        if (u.statBonuses[2] == 0) {
            u.statBonuses[2] = ExpTable.getExpForLevel(u.statBonuses[0]);
        }
    }

    /** Moves hero id from the party to the reserve. */
    static void removeFromParty(int id) {
        short i = indexOf(id);
        if (i < 0) {
            return;
        }
        BattleUnit u = party[i];
        // Removing slot 0 makes the next hero the leader; removing the only hero sets party and
        // partyIds to null.
        setParty(removeAt(party, i));
        // Turning autoPath off stops updateFollowers from placing the hero if he is put back in a
        // party.
        u.autoPath = false;
        reserve = append(reserve, u);
    }

    private static void removeReserve(int id) {
        // Drops only the first entry with this id; no match leaves the reserve unchanged.
        for (int i = 0; reserve != null && i < reserve.length; i++) {
            if (reserve[i].unitId == id) {
                reserve = removeAt(reserve, i);
                return;
            }
        }
    }

    /** Stored hero id who is not on the map, or null. */
    static BattleUnit findReserve(int id) {
        for (int i = 0; reserve != null && i < reserve.length; i++) {
            if (reserve[i].unitId == id) {
                return reserve[i];
            }
        }
        return null;
    }

    /** Keeps the leader's stats, skills and equipment aside (restore=false) or puts them back. */
    static void swapMainData(BattleUnit leader, boolean restore) {
        // Storing keeps references to all five arrays; only statBonuses is replaced by a copy, so
        // stat changes until restore don't reach the stored values, while the other arrays stay
        // shared with the leader.
        if (!restore) {
            swapped = new Object[] {leader.statBonuses, leader.statBase, leader.skills, leader.wornEquipment, leader.fireGates};
            int[] s = new int[leader.statBonuses.length];
            System.arraycopy(leader.statBonuses, 0, s, 0, s.length);
            leader.statBonuses = s;
        } else if (swapped != null) {
            leader.statBonuses = (int[]) swapped[0];
            leader.statBase = (int[]) swapped[1];
            leader.skills = (Skill[]) swapped[2];
            leader.wornEquipment = (Effect[]) swapped[3];
            leader.fireGates = (BattleUI[]) swapped[4];
            swapped = null;
        }
    }

    /** After a stat change: current HP, MP and rage no higher than their totals; menu caches dropped. */
    static void refreshUnits(BattleUnit[] us) {
        for (int i = 0; us != null && i < us.length; i++) {
            BattleUnit u = us[i];
            // Units without stats have no arrays to clamp and are skipped.
            if (u != null && u.statsReady) {
                // Current values are only lowered, never raised: 120 against a total of 100
                // becomes 100, while 80 stays 80.
                u.statBonuses[3] = Math.min(u.statBonuses[3], u.getSpeedTotal());
                u.statBonuses[5] = Math.min(u.statBonuses[5], u.getDodgeTotal());
                u.statBonuses[34] = Math.min(u.statBonuses[34], u.getRepairTotal());
            }
        }
        // Dropping both caches makes the menu rebuild with the changed values.
        MenuScreen.cachedDetail = null;
        MenuScreen.cachedList = null;
    }

    /** Index of the skill id (Skill.level holds the id) in list, or -1. */
    static short findSkill(Skill[] list, int skillId) {
        for (short i = 0; list != null && i < list.length; i++) {
            // The id is compared against Skill.level; null entries are skipped.
            if (list[i] != null && list[i].level == skillId) {
                return i;
            }
        }
        return -1;
    }

    static void learnSkill(BattleUnit u, int skillId, int level) {
        short i = findSkill(u.skills, skillId);
        if (i >= 0) {
            // A known skill's currentLevel only rises; asking for a lower level keeps the higher
            // one.
            if (u.skills[i].currentLevel < level) {
                u.skills[i].currentLevel = (byte) level;
            }
        } else {
            // A new skill goes at the end, so the list stays in learning order.
            Skill s = new Skill(skillId);
            s.currentLevel = (byte) level;
            Skill[] n = new Skill[u.skills == null ? 1 : u.skills.length + 1];
            if (u.skills != null) {
                System.arraycopy(u.skills, 0, n, 0, u.skills.length);
            }
            n[n.length - 1] = s;
            u.skills = n;
        }
        // Refreshing clamps the unit's current values and clears menu caches after every learn.
        refreshUnits(new BattleUnit[] {u});
    }

    static void removeSkillFrom(BattleUnit u, int skillId) {
        short i = findSkill(u.skills, skillId);
        if (i < 0) {
            return;
        }
        Skill[] n = null;
        // Removing the only skill leaves null; no refresh follows, unlike learnSkill.
        if (u.skills.length > 1) {
            n = new Skill[u.skills.length - 1];
            System.arraycopy(u.skills, 0, n, 0, i);
            System.arraycopy(u.skills, i + 1, n, i, u.skills.length - i - 1);
        }
        u.skills = n;
    }

    /** A new piece into its bag. */
    static void addEquip(int equipId, int level) {
        // Ids that Effect does not know (findIndex < 0) are ignored.
        if (Effect.findIndex(equipId) >= 0) {
            equip(new Effect(equipId, level));
        }
    }

    /** Appends a piece to the bag of its slot. */
    static void equip(Effect e) {
        // Example: slot 3 uses bag index 2; if equipBag has 2 bags it grows to 3, keeping existing
        // bags and leaving the new one null until a piece arrives.
        int b = e.getSlot() - 1;
        if (equipBag == null || equipBag.length <= b) {
            Effect[][] n = new Effect[b + 1][];
            if (equipBag != null) {
                System.arraycopy(equipBag, 0, n, 0, equipBag.length);
            }
            equipBag = n;
        }
        // The bag is copied into an array one longer and the piece is added last.
        Effect[] bag = new Effect[equipBag[b] == null ? 1 : equipBag[b].length + 1];
        if (equipBag[b] != null) {
            System.arraycopy(equipBag[b], 0, bag, 0, equipBag[b].length);
        }
        bag[bag.length - 1] = e;
        equipBag[b] = bag;
    }

    /** Pieces with that id in the bags and worn by the party. */
    static int getEquipCount(int equipId) {
        return countEquip(equipId, 1, 0) + countEquip(equipId, 1, 1);
    }

    private static int countEquip(int equipId, int minLevel, int where) {
        int n = 0;
        // where 0 counts pieces in the bags; any other value counts pieces worn by the current
        // party, not by the reserve.
        if (where == 0) {
            for (int m = 0; equipBag != null && m < equipBag.length; m++) {
                for (int i = 0; equipBag[m] != null && i < equipBag[m].length; i++) {
                    if (equipBag[m][i].itemId == equipId && equipBag[m][i].level >= minLevel) {
                        n++;
                    }
                }
            }
        } else {
            for (int p = 0; party != null && p < party.length; p++) {
                for (int i = 0; party[p].wornEquipment != null && i < party[p].wornEquipment.length; i++) {
                    if (party[p].wornEquipment[i] != null && party[p].wornEquipment[i].itemId == equipId && party[p].wornEquipment[i].level >= minLevel) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** "有装备 id level where": a piece of that id with at least that level, in the bags (0) or worn (1). */
    static boolean hasEquip(int equipId, int minLevel, int where) {
        return countEquip(equipId, minLevel, where) > 0;
    }

    /** The bag without e; null when empty. */
    static Effect[] removeItem(Effect[] bag, Effect e) {
        for (int i = 0; bag != null && i < bag.length; i++) {
            // Pieces match by identity, not by id, so another piece with the same id stays; an
            // unmatched e returns the bag unchanged.
            if (bag[i] == e) {
                if (bag.length == 1) {
                    return null;
                }
                Effect[] n = new Effect[bag.length - 1];
                System.arraycopy(bag, 0, n, 0, i);
                System.arraycopy(bag, i + 1, n, i, bag.length - i - 1);
                return n;
            }
        }
        return bag;
    }

    static void addRecord(int kind, int amount, int id) {
        // Kinds outside 0 to records.length - 1 are ignored.
        if (kind >= 0 && kind < records.length) {
            records[kind] += amount;
        }
    }

    static void addMoney(int n) {
        // Money never goes below zero: gold 30 with n = -50 leaves 0.
        gold += n;
        if (gold < 0) {
            gold = 0;
        }
    }

    static boolean isCompleted(int eventId) {
        return ArrayUtil.contains(completedIds, eventId);
    }

    static void markCompleted(int eventId) {
        // The check keeps completedIds free of duplicates.
        if (!isCompleted(eventId)) {
            completedIds = ArrayUtil.append(completedIds, eventId);
        }
    }

    static void markIncomplete(int eventId) {
        int[] n = null;
        // The list is rebuilt without every occurrence of eventId; nothing left gives null.
        for (int i = 0; completedIds != null && i < completedIds.length; i++) {
            if (completedIds[i] != eventId) {
                n = ArrayUtil.append(n, completedIds[i]);
            }
        }
        completedIds = n;
    }

    /** Party members with stats, for the menu; null when none. */
    static BattleUnit[] heroesWithStats() {
        BattleUnit[] list = null;
        for (int i = 0; party != null && i < party.length; i++) {
            // Only heroes with statsReady are listed; party entries must be non-null.
            if (party[i].statsReady) {
                list = append(list, party[i]);
            }
        }
        return list;
    }

    /** Null when the battle item can be used on these heroes, else the reason. */
    static String checkRequirement(BattleUnit[] targets, int itemId) {
        // Items with zero target slots are refused whatever the targets.
        if (Inventory.getItemSlots(itemId) == 0) { // no target: a quest token, a material
            return "\u8fd9\u4e2a\u9053\u5177\u4e0d\u80fd\u4f7f\u7528"; // 这个道具不能使用
        }
        for (int i = 0; targets != null && i < targets.length; i++) {
            // Returns null at the first target without stats or with statBonuses[3] below
            // getSpeedTotal; the second message comes back only when every target is at its total,
            // or when there are no targets.
            if (!targets[i].statsReady || targets[i].statBonuses[3] < targets[i].getSpeedTotal()) {
                return null;
            }
        }
        return "\u751f\u547d\u5df2\u6ee1"; // 生命已满
    }

    /** After a teleport: the followers line up behind the leader again. */
    static void resetTrail() {
        if (party != null) {
            // Only the leader's trail is reset; followers then read the fresh trail on the next
            // updateFollowers.
            party[0].initTrail();
        }
    }

    /** New game: everything cleared. */
    static void reset() {
        // The role and area tables stay loaded and bagCapacity keeps its value; load sets
        // bagCapacity from the save.
        party = null;
        partyIds = null;
        reserve = null;
        inventory = null;
        equipBag = null;
        tasks = null;
        gold = score = reputation = 0;
        completedIds = null;
        openedChests = null;
        stage = 0;
        sceneId = 0;
        revivePoint = 0;
        reviveFlag = 0;
        autoIndex = 0;
        flying = false;
        bgm = null;
        names = null;
        arrivalTarget = null;
        lockedUnits = null;
        // A fresh records array of 10 replaces the old one.
        records = new int[10];
        swapped = null;
        // State held in other classes is cleared here too, so a new game starts from the same
        // blank state that load builds on.
        Task.completedIds = null;
        Task.autoCheck = false;
        Artifacts.reset();
        Blessing.remaining = 0;
        Blessing.bonus = null;
        ExpTable.reset();
        BattleStats.maxDamage = 0;
        BattleState.reset();
        BattleState.hasScene = BattleState.sceneChange = false;
        BattleState.homeIndex = -1;
        // Makes sure the area tables exist for the new game.
        loadAreas();
    }

    private static void close(RecordStore rs) {
        // Errors while closing are swallowed so cleanup never replaces the caller's result.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Record 1 of the record store name; null when the store is missing or empty. */
    static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            // Opening without create makes a missing store throw, which returns null instead of
            // creating one; only record id 1 is read.
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Writes data as record 1 of the record store name (created when missing). */
    static boolean writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            // The first write adds a record to the store; every later write overwrites record 1.
            // Any failure returns false.
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(rs);
        }
    }

    private static void writeUnit(DataOutputStream dos, BattleUnit u) throws IOException {
        // Layout: id, name ("" for null), stat count (0 when statsReady is false) and stat ints;
        // the rest follows only for units with stats, and readUnit reads it in this order.
        dos.writeShort(u.unitId);
        dos.writeUTF(u.name == null ? "" : u.name);
        // Counts go through one byte, which readByte returns signed, so only counts up to 127 read
        // back as written.
        dos.writeByte(u.statsReady ? u.statBonuses.length : 0);
        for (int k = 0; u.statsReady && k < u.statBonuses.length; k++) {
            dos.writeInt(u.statBonuses[k]);
        }
        if (!u.statsReady) {
            return;
        }
        dos.writeByte(u.statBase.length);
        for (int k = 0; k < u.statBase.length; k++) {
            dos.writeInt(u.statBase[k]);
        }
        dos.writeByte(u.skills == null ? 0 : u.skills.length);
        for (int k = 0; u.skills != null && k < u.skills.length; k++) {
            u.skills[k].writeTo(dos);
        }
        dos.writeByte(u.fireGates == null ? 0 : u.fireGates.length);
        for (int k = 0; u.fireGates != null && k < u.fireGates.length; k++) {
            u.fireGates[k].save(dos);
        }
        // Each equipment slot writes a presence flag first, so empty slots keep their position.
        dos.writeByte(u.wornEquipment.length);
        for (int k = 0; k < u.wornEquipment.length; k++) {
            dos.writeBoolean(u.wornEquipment[k] != null);
            if (u.wornEquipment[k] != null) {
                u.wornEquipment[k].writeTo(dos);
            }
        }
        dos.writeByte(u.equipId);
        dos.writeBoolean(u.fireGateOpen);
    }

    private static BattleUnit readUnit(DataInputStream dis) throws IOException {
        // createUnit with null team text builds the sprite from the role table without joining the
        // party.
        BattleUnit u = createUnit(dis.readShort(), null);
        u.name = dis.readUTF();
        // A count of 0 marks a unit saved without stats; it comes back with only id and name, and
        // a saved "" name stays "".
        int n = dis.readByte();
        if (n == 0) {
            return u;
        }
        u.statsReady = true;
        u.statBonuses = new int[n];
        for (int k = 0; k < n; k++) {
            u.statBonuses[k] = dis.readInt();
        }
        u.statBase = new int[dis.readByte()];
        for (int k = 0; k < u.statBase.length; k++) {
            u.statBase[k] = dis.readInt();
        }
        n = dis.readByte();
        // Zero counts give null arrays, mirroring how writeUnit wrote null as 0.
        u.skills = n > 0 ? new Skill[n] : null;
        for (int k = 0; k < n; k++) {
            u.skills[k] = new Skill();
            u.skills[k].readFrom(dis);
        }
        n = dis.readByte();
        u.fireGates = n > 0 ? new BattleUI[n] : null;
        for (int k = 0; k < n; k++) {
            // Each gate's data must begin with its id as a short, read here before loadLevel and
            // load take the rest.
            u.fireGates[k] = new BattleUI(dis.readShort());
            u.fireGates[k].loadLevel();
            u.fireGates[k].load(dis);
        }
        u.wornEquipment = new Effect[dis.readByte()];
        for (int k = 0; k < u.wornEquipment.length; k++) {
            u.wornEquipment[k] = dis.readBoolean() ? Effect.readFrom(dis) : null;
        }
        u.equipId = dis.readByte();
        u.fireGateOpen = dis.readBoolean();
        return u;
    }

    /** Writes the whole game into record store "save"+slot. */
    static boolean save(int slot) {
        // Everything is serialised in memory first; the record is written only if that completes,
        // so an exception leaves the existing save untouched.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            DataOutputStream dos = new DataOutputStream(bos);
            // A leading int 1 that load reads and does not check.
            dos.writeInt(1);
            dos.writeShort(sceneId);
            // Needs a non-null party; only the leader's position and direction are saved,
            // followers are placed from the trail later.
            dos.writeShort(party[0].x);
            dos.writeShort(party[0].y);
            dos.writeByte(party[0].direction);
            dos.writeByte(stage);
            dos.writeInt(gold);
            dos.writeInt(score);
            dos.writeInt(reputation);
            dos.writeShort(revivePoint);
            dos.writeByte(reviveFlag);
            dos.writeByte(autoIndex);
            dos.writeBoolean(flying);
            // A null bgm is saved as "" and load turns it back into null.
            dos.writeUTF(bgm == null ? "" : bgm);
            dos.writeInt(bagCapacity);
            dos.writeShort(completedIds == null ? 0 : completedIds.length);
            for (int i = 0; completedIds != null && i < completedIds.length; i++) {
                dos.writeInt(completedIds[i]);
            }
            dos.writeShort(openedChests == null ? 0 : openedChests.length);
            for (int i = 0; openedChests != null && i < openedChests.length; i++) {
                dos.writeShort(openedChests[i]);
            }
            dos.writeShort(lockedUnits == null ? 0 : lockedUnits.length);
            for (int i = 0; lockedUnits != null && i < lockedUnits.length; i++) {
                dos.writeShort(lockedUnits[i][0]);
                dos.writeShort(lockedUnits[i][1]);
            }
            dos.writeShort(names == null ? 0 : names.length);
            for (int i = 0; names != null && i < names.length; i++) {
                dos.writeUTF(names[i][0]);
                dos.writeUTF(names[i][1]);
            }
            dos.writeByte(party.length);
            for (int i = 0; i < party.length; i++) {
                writeUnit(dos, party[i]);
            }
            dos.writeByte(reserve == null ? 0 : reserve.length);
            for (int i = 0; reserve != null && i < reserve.length; i++) {
                writeUnit(dos, reserve[i]);
            }
            // Each stack is written as item id and count.
            dos.writeShort(inventory == null ? 0 : inventory.length);
            for (int i = 0; inventory != null && i < inventory.length; i++) {
                dos.writeShort(inventory[i].itemId);
                dos.writeInt(inventory[i].count);
            }
            // Bag count, then per bag a short piece count and the pieces; a null bag writes 0.
            dos.writeByte(equipBag == null ? 0 : equipBag.length);
            for (int m = 0; equipBag != null && m < equipBag.length; m++) {
                dos.writeShort(equipBag[m] == null ? 0 : equipBag[m].length);
                for (int i = 0; equipBag[m] != null && i < equipBag[m].length; i++) {
                    equipBag[m][i].writeTo(dos);
                }
            }
            // Task.saveState must write exactly what Task.loadState reads at the same point in
            // load.
            Task.saveState(dos);
            Artifacts.load();
            // Each artifact is stored by id with its owned and equipped flags.
            dos.writeByte(Artifacts.entries == null ? 0 : Artifacts.entries.length);
            for (int i = 0; Artifacts.entries != null && i < Artifacts.entries.length; i++) {
                dos.writeByte(Artifacts.entries[i].id);
                dos.writeBoolean(Artifacts.entries[i].owned);
                dos.writeBoolean(Artifacts.entries[i].equipped);
            }
            dos.writeInt(ExpTable.stealCount);
            dos.writeBoolean(ExpTable.destroy);
            dos.writeInt(BattleStats.maxDamage);
            dos.writeBoolean(Task.autoCheck);
            dos.writeInt(Blessing.remaining);
            dos.writeByte(Blessing.bonus == null ? 0 : Blessing.bonus.length);
            for (int i = 0; Blessing.bonus != null && i < Blessing.bonus.length; i++) {
                dos.writeInt(Blessing.bonus[i]);
            }
            dos.writeByte(records.length);
            for (int i = 0; i < records.length; i++) {
                dos.writeInt(records[i]);
            }
            // The remaining fields must stay in the same order as the matching reads at the end of
            // load.
            dos.writeShort(DebugFlags.sentIds == null ? 0 : DebugFlags.sentIds.length);
            for (int i = 0; DebugFlags.sentIds != null && i < DebugFlags.sentIds.length; i++) {
                dos.writeShort(DebugFlags.sentIds[i]);
            }
            dos.writeBoolean(BattleState.hasScene);
            dos.writeShort(BattleState.previousScene);
            dos.writeShort(BattleState.sceneX);
            dos.writeShort(BattleState.sceneY);
            dos.writeShort(BattleState.sceneDir);
            dos.writeShort(BattleState.homeIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The slot number makes separate stores, e.g. slot 2 writes to "save2".
        return writeRecord("save" + slot, bos.toByteArray());
    }

    /**
     * Restores the game saved in slot; sceneId and the leader's position are set, the scene enters
     * the map. An empty slot leaves the game as it was and returns false.
     */
    static boolean load(int slot) {
        // A missing or empty slot returns before reset, so the running game is untouched.
        byte[] data = readRecord("save" + slot);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // reset runs only once data exists; an exception after this point returns false with
            // the state cleared and partly filled.
            reset();
            dis.readInt();
            sceneId = dis.readShort();
            short x = dis.readShort();
            short y = dis.readShort();
            byte dir = dis.readByte();
            stage = dis.readByte();
            gold = dis.readInt();
            score = dis.readInt();
            reputation = dis.readInt();
            revivePoint = dis.readShort();
            reviveFlag = dis.readByte();
            autoIndex = dis.readByte();
            flying = dis.readBoolean();
            bgm = dis.readUTF();
            // An empty saved string restores the null bgm that save wrote as "".
            if (bgm.length() == 0) {
                bgm = null;
            }
            bagCapacity = dis.readInt();
            // Each count is read as a short and its entries are appended one by one.
            for (int n = dis.readShort(); n > 0; n--) {
                completedIds = ArrayUtil.append(completedIds, dis.readInt());
            }
            for (int n = dis.readShort(); n > 0; n--) {
                openedChests = ArrayUtil.append(openedChests, dis.readShort());
            }
            for (int n = dis.readShort(); n > 0; n--) {
                lockedUnits = ArrayUtil.append(lockedUnits, new short[] {dis.readShort(), dis.readShort()});
            }
            for (int n = dis.readShort(); n > 0; n--) {
                names = ArrayUtil.append(names, new String[] {dis.readUTF(), dis.readUTF()});
            }
            // Every hero but the leader gets autoPath; position and direction go to the leader
            // after setParty.
            BattleUnit[] p = new BattleUnit[dis.readByte()];
            for (int i = 0; i < p.length; i++) {
                p[i] = readUnit(dis);
                p[i].autoPath = i > 0;
            }
            setParty(p);
            party[0].x = x;
            party[0].y = y;
            party[0].setDirection(dir);
            int n = dis.readByte();
            // A reserve count of 0 gives null, keeping empty as null.
            reserve = n > 0 ? new BattleUnit[n] : null;
            for (int i = 0; i < n; i++) {
                reserve[i] = readUnit(dis);
            }
            for (n = dis.readShort(); n > 0; n--) {
                // Each stack gets its id, reads its own data through Inventory.load and is added
                // through addItem.
                Inventory it = new Inventory(dis.readShort());
                it.load(dis);
                Inventory.addItem(it);
            }
            n = dis.readByte();
            equipBag = n > 0 ? new Effect[n][] : null;
            for (int m = 0; m < n; m++) {
                int c = dis.readShort();
                // Bags saved with 0 pieces come back as null.
                equipBag[m] = c > 0 ? new Effect[c] : null;
                for (int i = 0; i < c; i++) {
                    equipBag[m][i] = Effect.readFrom(dis);
                }
            }
            // The task table is loaded before Task.loadState reads the saved task state.
            Task.loadTaskData();
            Task.loadState(dis);
            for (n = dis.readByte(); n > 0; n--) {
                // The flags are read even for an unknown id, keeping the stream aligned; unknown
                // ids are dropped.
                short a = Artifacts.indexOf(dis.readByte());
                boolean owned = dis.readBoolean();
                boolean equipped = dis.readBoolean();
                if (a >= 0) {
                    Artifacts.entries[a].owned = owned;
                    Artifacts.entries[a].equipped = equipped;
                }
            }
            ExpTable.stealCount = dis.readInt();
            ExpTable.destroy = dis.readBoolean();
            BattleStats.maxDamage = dis.readInt();
            Task.autoCheck = dis.readBoolean();
            Blessing.remaining = dis.readInt();
            n = dis.readByte();
            Blessing.bonus = n > 0 ? new int[n] : null;
            for (int i = 0; i < n; i++) {
                Blessing.bonus[i] = dis.readInt();
            }
            n = dis.readByte();
            // Up to the saved count of records is restored into the array reset created.
            for (int i = 0; i < n; i++) {
                records[i] = dis.readInt();
            }
            // reset does not clear DebugFlags.sentIds, so it is emptied here before the saved ids
            // are appended.
            DebugFlags.sentIds = null;
            for (n = dis.readShort(); n > 0; n--) {
                DebugFlags.sentIds = ArrayUtil.append(DebugFlags.sentIds, dis.readShort());
            }
            BattleState.hasScene = dis.readBoolean();
            BattleState.previousScene = dis.readShort();
            BattleState.sceneX = dis.readShort();
            BattleState.sceneY = dis.readShort();
            BattleState.sceneDir = dis.readShort();
            BattleState.homeIndex = dis.readShort();
            // Clamps the restored current values to their totals and drops the menu caches.
            refreshUnits(party);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
