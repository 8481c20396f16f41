import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * One piece of equipment (item id and quality level) and the equipment table of /data/equip.txt,
 * section "equip:" with the columns id, name, type (= slot: 1 weapon, 2 armour), bonuses
 * "attr,value|..." (attr 0..6 as BattleUnit.attrNames), roles ("0" = anyone, else role ids),
 * price, sell price, description. Also the registry of the item icon sheets /sys/icon<kind>.png.
 */
public final class Effect {
    static String[] equipNames;
    static byte[] types;
    private static short[] ids;
    private static short[][][] bonuses;
    private static short[][] roles;
    private static int[] prices;
    private static int[] sellPrices;
    static String[] descriptions;
    /** Quality tiers, indexed level - 1. */
    static String[] levelNames = {"\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u53f2\u8bd7", "\u4f20\u8bf4"}; // 普通,精良,稀有,史诗,传说
    static int[] levelColors = {0xffffff, 0x40ff40, 0x4080ff, 0xc040ff, 0xffa000};
    static int[] dimColors = {0x808080, 0x208020, 0x204080, 0x602080, 0x805000};
    private static Image[] iconImages;
    private static final byte[] ICON_SIZE = {16, 16};

    short itemId;
    byte level;
    /** Socketed items; none in the tables. */
    short[] attachments;

    public Effect(int id, int level) {
        init();
        this.itemId = (short) id;
        this.level = (byte) (level < 1 ? 1 : level > levelNames.length ? levelNames.length : level);
    }

    /** Loads the table once. */
    static void init() {
        if (equipNames != null) {
            return;
        }
        String[][] rows = ArrayUtil.parseSections(ArrayUtil.readText("/data/equip.txt"), "equip:", "end", null, "\t");
        bonuses = rows == null ? null : new short[rows.length][][];
        for (int i = 0; rows != null && i < rows.length; i++) {
            ids = ArrayUtil.append(ids, ArrayUtil.parseShort(rows[i][0]));
            types = ArrayUtil.append(types, ArrayUtil.parseByte(rows[i][2]));
            bonuses[i] = ArrayUtil.parseShortTable(rows[i][3], "|", ",");
            roles = ArrayUtil.append(roles, ArrayUtil.splitShorts(rows[i][4], ","));
            prices = ArrayUtil.append(prices, ArrayUtil.parseInt(rows[i][5]));
            sellPrices = ArrayUtil.append(sellPrices, ArrayUtil.parseInt(rows[i][6]));
            descriptions = ArrayUtil.append(descriptions, rows[i][7]);
            equipNames = ArrayUtil.append(equipNames, rows[i][1]);
        }
    }

    /** Row of the equipment id, or -1. */
    static short findIndex(int id) {
        init();
        for (short i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Icon sheet of an item icon kind (Inventory.icons[i][0]), or null. */
    static Image getIconImage(int kind) {
        if (kind <= 0) {
            return null;
        }
        if (iconImages == null || iconImages.length < kind) {
            Image[] grown = new Image[kind];
            if (iconImages != null) {
                System.arraycopy(iconImages, 0, grown, 0, iconImages.length);
            }
            iconImages = grown;
        }
        if (iconImages[kind - 1] == null) {
            iconImages[kind - 1] = ImageLoader.loadImage("/sys/icon" + kind + ".png", 0);
        }
        return iconImages[kind - 1];
    }

    /** {cell width, cell height} of an icon sheet. */
    static byte[] getIconSize(int kind) {
        return ICON_SIZE;
    }

    /** Whether the hero may wear this piece (role list of the table). */
    boolean canUse(BattleUnit hero) {
        short i = findIndex(this.itemId);
        if (i < 0 || hero == null) {
            return false;
        }
        return roles[i] == null || roles[i][0] == 0 || ArrayUtil.contains(roles[i], hero.unitId);
    }

    /** 1-based slot = equipment bag index + 1. */
    int getSlot() {
        short i = findIndex(this.itemId);
        return i < 0 ? 1 : types[i];
    }

    /** Sell price. */
    int getPrice() {
        short i = findIndex(this.itemId);
        return i < 0 ? 0 : sellPrices[i] * this.level;
    }

    /** Sell price (shop page 4, selling by slot). */
    int getResalePrice() {
        return getPrice();
    }

    /** Buy price (shop page 3, buying equipment). */
    int getBuyPrice() {
        short i = findIndex(this.itemId);
        return i < 0 ? 0 : prices[i] * this.level;
    }

    /** Bonus of attribute k: the table value, +50% per quality level above 1. */
    private int bonus(int k) {
        short i = findIndex(this.itemId);
        int v = 0;
        for (int r = 0; i >= 0 && bonuses[i] != null && r < bonuses[i].length; r++) {
            if (bonuses[i][r].length > 1 && bonuses[i][r][0] == k) {
                v += bonuses[i][r][1];
            }
        }
        return v + v * (this.level - 1) / 2;
    }

    int speedBonus() {
        return bonus(0);
    }

    int dodgeBonus() {
        return bonus(1);
    }

    int attackBonus() {
        return bonus(2);
    }

    int defenseBonus() {
        return bonus(3);
    }

    int critBonus() {
        return bonus(4);
    }

    int lifeBonus() {
        return bonus(5);
    }

    int angerBonus() {
        return bonus(6);
    }

    void writeTo(DataOutputStream dos) throws IOException {
        dos.writeShort(this.itemId);
        dos.writeByte(this.level);
    }

    static Effect readFrom(DataInputStream dis) throws IOException {
        return new Effect(dis.readShort(), dis.readByte());
    }
}
