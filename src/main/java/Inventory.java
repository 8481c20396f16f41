/*
 * Serves both as the static item table, parsed once from a tab-separated data file into parallel
 * arrays indexed by row, and as one inventory entry with an item id, count and level. Lookups map
 * an id to its row by linear search and load the table on demand. The player's items live in the
 * shared Actions.inventory array. addItem merges counts into an entry with the same id or appends
 * a new one. The remove methods zero counts, then shrink the array, which becomes null when the
 * last entry goes.
 */
import java.io.DataInputStream;

public final class Inventory implements Identifiable {
    private static short[] itemIds;
    /**
     * Also serves as the loaded flag: loadItems parses only while this is null.
     */
    static String[] itemNames;
    static byte[][] icons;
    static byte[] itemTypes;
    private static int[][] itemEffects;
    private static byte[] itemEquipSlots;
    static byte[] itemStacks;
    private static byte[] itemFlags;
    static byte[] itemSockets;
    private static int[] itemPrices;
    private static int[] itemSellPrices;
    static String[] itemDescriptions;
    short itemId;
    int count;
    int level;

    /**
     * itemId stays 0, which indexOf never matches.
     */
    public Inventory() {
        Effect.init();
        this.level = 0;
        this.count = 0;
    }

    public Inventory(final int itemId) {
        loadItems();
        this.itemId = (short)itemId;
        Effect.init();
        this.level = 0;
        this.count = 0;
    }

    public Inventory(final int itemId, final int count) {
        loadItems();
        this.itemId = (short)itemId;
        Effect.init();
        this.count = count;
    }

    /**
     * Parses only while itemNames is null, and clearItems empties every array first so append
     * starts fresh. Each row supplies twelve columns in field order from id to description. If
     * parsing yields null, the table stays empty and the next call tries again.
     */
    public static void loadItems() {
        if (Inventory.itemNames == null) {
            final String fileContent = ArrayUtil.readText("/data/item.txt");
            final String[][] parseSections = ArrayUtil.parseSections(fileContent, "item:", "end", null, "\t");
            if (parseSections != null) {
                clearItems();
                for (short n = 0; n < parseSections.length; ++n) {
                    Inventory.itemIds = ArrayUtil.append(Inventory.itemIds, ArrayUtil.parseShort(parseSections[n][0]));
                    Inventory.itemNames = ArrayUtil.append(Inventory.itemNames, parseSections[n][1]);
                    Inventory.icons = ArrayUtil.append(Inventory.icons, ArrayUtil.splitBytes(parseSections[n][2], ","));
                    Inventory.itemTypes = ArrayUtil.append(Inventory.itemTypes, ArrayUtil.parseByte(parseSections[n][3]));
                    Inventory.itemEffects = ArrayUtil.append(Inventory.itemEffects, ArrayUtil.parseIntArray(parseSections[n][4], ","));
                    Inventory.itemEquipSlots = ArrayUtil.append(Inventory.itemEquipSlots, ArrayUtil.parseByte(parseSections[n][5]));
                    Inventory.itemStacks = ArrayUtil.append(Inventory.itemStacks, ArrayUtil.parseByte(parseSections[n][6]));
                    Inventory.itemFlags = ArrayUtil.append(Inventory.itemFlags, ArrayUtil.parseByte(parseSections[n][7]));
                    Inventory.itemSockets = ArrayUtil.append(Inventory.itemSockets, ArrayUtil.parseByte(parseSections[n][8]));
                    Inventory.itemPrices = ArrayUtil.append(Inventory.itemPrices, ArrayUtil.parseInt(parseSections[n][9]));
                    Inventory.itemSellPrices = ArrayUtil.append(Inventory.itemSellPrices, ArrayUtil.parseInt(parseSections[n][10]));
                    Inventory.itemDescriptions = ArrayUtil.append(Inventory.itemDescriptions, parseSections[n][11]);
                }
            }
        }
    }

    /**
     * Returns the row of id, or -1 when id is 0 or below, the table is missing, or the id is
     * absent; the table is loaded first, so this can be the first call made.
     */
    public static short indexOf(final int id) {
        short index = -1;
        loadItems();
        for (int i = 0; id > 0 && Inventory.itemIds != null && i < Inventory.itemIds.length; ++i) {
            if (Inventory.itemIds[i] == id) {
                index = (short)i;
                break;
            }
        }
        return index;
    }

    /**
     * While the focus item has items set, adds 20% with integer division: 55 becomes 55 + 1100 /
     * 100 = 66. Unknown ids cost 0.
     */
    public static int getPrice(final int id) {
        int price = 0;
        final short index;
        if ((index = indexOf(id)) >= 0) {
            price = Inventory.itemPrices[index];
            if (GameMain.instance.scene.turn != null) {
                price += price * 20 / 100;
            }
        }
        return price;
    }

    /**
     * Hard mode adds half, rounded down: 15 becomes 15 + 7 = 22.
     */
    public final int getSellPrice() {
        int price = 0;
        final short index;
        if ((index = indexOf(this.itemId)) >= 0) {
            price = Inventory.itemSellPrices[index];
            if (DebugFlags.hardMode) {
                price += price / 2;
            }
        }
        return price;
    }

    /**
     * Reads only the count; itemId has to be set already, for example by the constructor.
     */
    public final void load(final DataInputStream stream) {
        try {
            this.count = stream.readInt();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ids missing from the table are silently ignored by the overload below.
     */
    public static void addItem(final int id, final int count) {
        loadItems();
        final Inventory inventory = new Inventory(id, count);
        addItem(inventory);
    }

    /**
     * Merges into the first entry with the same id by adding counts; otherwise the passed object
     * itself is appended and becomes the stored entry.
     */
    public static void addItem(final Inventory itemObj) {
        if (itemObj == null) {
            return;
        }
        if (indexOf(itemObj.itemId) < 0) {
            return;
        }
        // The first item creates the array.
        if (Actions.inventory == null) {
            Actions.inventory = append(Actions.inventory, itemObj);
            return;
        }
        boolean found = false;
        for (int i = 0; Actions.inventory != null && i < Actions.inventory.length; ++i) {
            if (Actions.inventory[i].itemId == itemObj.itemId) {
                Actions.inventory[i].count += itemObj.count;
                found = true;
                break;
            }
        }
        if (!found) {
            Actions.inventory = append(Actions.inventory, itemObj);
        }
    }

    /**
     * Returns a new array one element longer with the entry at the end; a null array gives a
     * one-element array.
     */
    private static Inventory[] append(final Inventory[] array, final Inventory inventory) {
        Inventory[] result;
        if (array == null) {
            result = new Inventory[1];
            result[0] = inventory;
        }
        else {
            result = new Inventory[array.length + 1];
            System.arraycopy(array, 0, result, 0, array.length);
            result[result.length - 1] = inventory;
        }
        return result;
    }

    /**
     * Every entry with that id loses amount, clamped at 0; for example, count 3 with amount 5
     * becomes 0 and the entry is removed.
     */
    public static void removeItemById(final int itemId, int amount) {
        if (Actions.inventory == null) {
            return;
        }
        for (short i = 0; amount > 0 && i < Actions.inventory.length; ++i) {
            if (Actions.inventory[i].itemId == itemId) {
                if (Actions.inventory[i].count > amount) {
                    Actions.inventory[i].count -= amount;
                }
                else {
                    Actions.inventory[i].count = 0;
                }
            }
        }
        // Walks backward so the shifting done by removeAt never skips an entry; removeAt returns
        // null only at i = 0, so the loop ends there.
        for (int i = Actions.inventory.length - 1; i >= 0; --i) {
            if (Actions.inventory[i].count <= 0) {
                Actions.inventory = removeAt(Actions.inventory, i);
            }
        }
    }

    /**
     * Same as removeItemById, but matches the id of the given entry.
     */
    public static void removeItem(final Inventory inventory, int amount) {
        if (Actions.inventory == null) {
            return;
        }
        for (short i = 0; amount > 0 && i < Actions.inventory.length; ++i) {
            if (Actions.inventory[i].itemId == inventory.itemId) {
                if (Actions.inventory[i].count > amount) {
                    Actions.inventory[i].count -= amount;
                }
                else {
                    Actions.inventory[i].count = 0;
                }
            }
        }
        for (int i = Actions.inventory.length - 1; i >= 0; --i) {
            if (Actions.inventory[i].count <= 0) {
                Actions.inventory = removeAt(Actions.inventory, i);
            }
        }
    }

    /**
     * Shifts the later elements left inside the given array, then copies all but the last slot
     * into a new array, so the input is changed as well. Returns null for a one-element array
     * whatever the index.
     */
    public static Inventory[] removeAt(final Inventory[] array, final int index) {
        if (array == null || array.length == 1) {
            return null;
        }
        for (int i = index; i < array.length - 1; ++i) {
            array[i] = array[i + 1];
        }
        final Inventory[] result = new Inventory[array.length - 1];
        System.arraycopy(array, 0, result, 0, array.length - 1);
        return result;
    }

    /**
     * Adds the counts of all entries with that id, skipping null slots; the total is a short.
     */
    public static short countItem(final int id) {
        short total = 0;
        for (short i = 0; Actions.inventory != null && i < Actions.inventory.length; ++i) {
            if (Actions.inventory[i] != null && Actions.inventory[i].itemId == id) {
                total += (short)Actions.inventory[i].count;
            }
        }
        return total;
    }

    /**
     * Counts entries, not quantities, whose table type is neither 4 nor 7; entries with unknown
     * ids are not counted.
     */
    public static short countConsumables() {
        short total = 0;
        for (short i = 0; Actions.inventory != null && i < Actions.inventory.length; ++i) {
            final short index;
            if ((index = indexOf(Actions.inventory[i].itemId)) >= 0 && Inventory.itemTypes[index] != 4 && Inventory.itemTypes[index] != 7) {
                ++total;
            }
        }
        return total;
    }

    /**
     * Clearing itemNames also makes the next loadItems call parse the file again.
     */
    public static void clearItems() {
        Inventory.itemIds = null;
        Inventory.itemSellPrices = null;
        Inventory.itemPrices = null;
        Inventory.itemDescriptions = null;
        Inventory.itemNames = null;
        Inventory.itemSockets = null;
        Inventory.itemFlags = null;
        Inventory.itemStacks = null;
        Inventory.itemEquipSlots = null;
        Inventory.itemTypes = null;
        Inventory.itemEffects = null;
        Inventory.icons = null;
    }

    /**
     * Returns 0 for unknown ids.
     */
    public static byte getItemFlags(final int id) {
        final short index;
        if ((index = indexOf(id)) >= 0) {
            return Inventory.itemFlags[index];
        }
        return 0;
    }

    public static byte getItemSlots(final int id) {
        final short index;
        if ((index = indexOf(id)) >= 0) {
            return Inventory.itemEquipSlots[index];
        }
        return 0;
    }

    /**
     * Returns the table's own array, or null for unknown ids.
     */
    public static int[] getItemValues(final int id) {
        final short index;
        if ((index = indexOf(id)) >= 0) {
            return Inventory.itemEffects[index];
        }
        return null;
    }

    public final short getId() {
        return this.itemId;
    }
}
