/*
 * Holds one cell's data. Each constructor fills only the fields for its kind and leaves the rest
 * at their defaults. Names come from lookup tables by id, or from the skill's level, and fall back
 * to an empty string when no index is found.
 */
import javax.microedition.lcdui.Image;

/**
 * One ItemGrid cell: a generic entry, a piece of equipment, an item stack, a skill or silver.
 */
public final class ItemEntry {
    String name;
    Image icon;
    int iconWidth;
    int iconHeight;
    int iconFrame;
    short count;
    int nameColor;
    int countColor;
    Effect equipment;
    Inventory skill;
    Skill property;
    byte frame;
    boolean equipMode;
    boolean skillMode;
    boolean silverMode;
    boolean revealed;
    short silver;

    public ItemEntry(String name, Image icon, int w, int h, int frame, int count, int nameColor, int countColor) {
        this.name = name;
        this.icon = icon;
        this.iconWidth = w;
        this.iconHeight = h;
        this.iconFrame = frame;
        // The count is narrowed to short and stored as both the stack count and the silver amount,
        // so values above 32767 wrap.
        this.count = (short) count;
        this.silver = (short) count;
        this.nameColor = nameColor;
        this.countColor = countColor;
    }

    public ItemEntry(Effect equipment) {
        this.equipment = equipment;
        // A null piece, or an id Effect.findIndex cannot place, gives index -1 and an empty name.
        short i = equipment == null ? -1 : Effect.findIndex(equipment.itemId);
        this.name = i >= 0 ? Effect.equipNames[i] : "";
    }

    public ItemEntry(Inventory skill) {
        this.skill = skill;
        short i = Inventory.indexOf(skill.itemId);
        this.name = i >= 0 ? Inventory.itemNames[i] : "";
        this.count = (short) skill.count;
    }

    public ItemEntry(Skill property) {
        this.property = property;
        this.name = property == null ? "" : Skill.getSkillName(property.level);
    }

    /** Silver cell. */
    public ItemEntry() {
    }
}
