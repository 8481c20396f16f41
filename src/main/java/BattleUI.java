/*
 * Holds the fire-gate table, which is read once from a tab-separated data file into static
 * parallel arrays, and one instance per gate with its id, its copy of a table row, an unlocked
 * flag and a level. A gate is built with an id and then loadLevel fills its row. effectFor and
 * draw turn the effects into stat bonuses, and canUnlock checks the gate chain on a unit's fireGates
 * before unlock or upgrade change state. save writes the id, flag and level, while load reads only
 * the flag and level, so the stream must already be past the id when load runs. enter is a
 * separate static helper that switches the focus item to the menu screen in a given mode.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 火门数据及其界面绘制、开启与升级
public class BattleUI extends Object {

    // 静态变量，存储关卡的ID
    public static short[] levelIds;
    /**
     * Parsed from the third column of each row and kept index-aligned with levelIds.
     */
    public static short[] levelUnlocks;
    // 静态变量，存储升级所需的物品
    private static short[][][] levelRequirements;
    // 静态变量，存储关卡的名称
    private static String[] levelNames;
    // 静态变量，存储关卡的描述
    private static String[] levelDescriptions;
    /**
     * Seventh column of each row; loadLevel copies it into cost, and unlock lets a gate with cost
     * 0 open without the previous gate.
     */
    private static short[] levelCosts;
    // 静态变量，存储关卡的效果
    private static short[][][] levelEffects;
    // 定义一个short类型的变量levelId，用于存储当前选中的level的ID
    short levelId;
    // 定义一个String类型的变量levelTitle，用于存储当前选中的level的标题
    String levelTitle;
    // 定义一个short[][]类型的变量requirements，用于存储当前选中的level的需求
    short[][] requirements;
    /**
     * Per-gate copy of levelCosts for this row, read by unlock on the gate stored at the checked
     * index.
     */
    short cost;
    // 定义一个boolean类型的变量unlocked，用于存储当前选中的level是否已经解锁
    boolean unlocked;
    // 定义一个short类型的变量level，用于存储当前选中的level的等级
    short level;
    // 定义一个short[][]类型的变量effects，用于存储当前选中的level的效果
    short[][] effects;
    // 无法开启或升级时的提示信息
    static String message;

    // 构造函数，无参数
    public BattleUI() {
    }

    // 界面类切换
    // 进入方法，index为进入的界面编号
    public static void enter(int index) {
        // While the focus item's items is set, the call returns at once and the current screen
        // stays unchanged.
        if (GameMain.instance.scene.turn != null) {
            return;
        }

        // 需要加载武器列表的界面编号
        byte[] allowedIndexes = { 1, 2, 3, 4, 5, 7, 10 };
        // 如果index在allowedIndexes数组中，则加载武器
        if (ArrayUtil.contains(allowedIndexes, index)) {
            // The weapon list is reloaded on every entry into these modes; a null result aborts
            // before any screen state is touched.
            MenuScreen.menuHeroes = Actions.heroesWithStats();
            if (MenuScreen.menuHeroes == null) {
                return;
            }
            // Resets a stale selection to the first entry when the list shrank; for example,
            // selectedIndex 5 with 3 menuHeroes becomes 0.
            if (MenuScreen.selectedMember > MenuScreen.menuHeroes.length - 1) {
                MenuScreen.selectedMember = 0;
            }
        }

        // Clearing comes only after the weapon check passes, so a failed load leaves the old focus
        // state in place.
        GameMain.instance.scene.clear();
        if (DebugFlags.debug) {
            ImageLoader.checkMemory(0);
        }
        // The menu screen object is created once and reused by later calls.
        if (GameMain.instance.scene.menu == null) {
            GameMain.instance.scene.menu = new MenuScreen();
        }
        // screenState and mode must be set before open, so the screen opens in the requested mode.
        GameMain.instance.scene.state = 1;
        MenuScreen.state = (byte) index;
        GameMain.instance.scene.menu.open();
    }

    /**
     * Sets only the id; title, requirements, effects and cost stay empty until loadLevel runs.
     */
    public BattleUI(int id) {
        this.levelId = (short) id;
    }

    /**
     * Finds the table row whose id equals levelId by linear search and copies its name,
     * requirements, effects and cost into this instance; the arrays are shared with the table, not
     * cloned. An id of 0 or below, or an id not in the table, leaves levelIndex at -1 and the
     * fields untouched.
     */
    public void loadLevel() {
        loadTable();
        short levelId = this.levelId;
        short levelIndex = -1;
        if (BattleUI.levelIds == null) {
            BattleUI.loadTable();
        }
        // Stops at the first match, so duplicate ids in the table resolve to the earliest row.
        for (byte b = 0; levelId > 0 && BattleUI.levelIds != null && b < BattleUI.levelIds.length; b++) {
            if (BattleUI.levelIds[b] == levelId) {
                levelIndex = b;
                break;
            }
        }
        short index = levelIndex;
        if (levelIndex >= 0) {
            this.levelTitle = BattleUI.levelNames[index];
            this.requirements = BattleUI.levelRequirements[index];
            this.effects = BattleUI.levelEffects[index];
            this.cost = BattleUI.levelCosts[index];
        }
    }

    /**
     * Parses the file only while levelIds is null, so repeated calls cost nothing; each element of
     * parseSections is one row with columns 0 to 6.
     */
    public static void loadTable() {
        if (BattleUI.levelIds == null) {
            final String fileContent = ArrayUtil.readText("/data/fire.txt");
            final String[][] parseSections = ArrayUtil.parseSections(fileContent, "fire:", "end", null, "\t");
            if (parseSections != null) {
                // The nested arrays are sized up front because they are filled by index, while the
                // flat arrays grow one row at a time through ArrayUtil.append.
                BattleUI.levelEffects = new short[parseSections.length][][];
                BattleUI.levelRequirements = new short[parseSections.length][][];
            }
            for (byte b = 0; parseSections != null && b < parseSections.length; ++b) {
                BattleUI.levelIds = ArrayUtil.append(BattleUI.levelIds, ArrayUtil.parseShort(parseSections[b][0]));
                BattleUI.levelNames = ArrayUtil.append(BattleUI.levelNames, parseSections[b][1]);
                BattleUI.levelUnlocks = ArrayUtil.append(BattleUI.levelUnlocks, ArrayUtil.parseShort(parseSections[b][2]));
                BattleUI.levelDescriptions = ArrayUtil.append(BattleUI.levelDescriptions, parseSections[b][3]);
                BattleUI.levelCosts = ArrayUtil.append(BattleUI.levelCosts, ArrayUtil.parseShort(parseSections[b][6]));
                // Columns are not in field order: column 5 holds requirements and column 4 holds
                // effects, and each becomes an array of pairs used as [item id or stat type,
                // amount].
                BattleUI.levelRequirements[b] = ArrayUtil.parseShortTable(parseSections[b][5], "|", ",");
                BattleUI.levelEffects[b] = ArrayUtil.parseShortTable(parseSections[b][4], "|", ",");
            }
        }
    }

    // 计算指定属性类型在当前等级下的加成总和
    public short getStatBonus(final int type) {
        short total = 0;
        for (byte b = 0; this.effects != null && b < this.effects.length; ++b) {
            if (type == this.effects[b][0]) {
                total += (short) (this.effects[b][1] * this.level);
            }
        }
        return total;
    }

    /**
     * Draws one line per requirement: the item name, padding so the counts line up, then the
     * required amount through Task.drawNumberFrames. fire.requirements must be non-null and every id
     * must exist in the item table.
     */
    public static void drawRequirements(final Panel panel, final BattleUI fire) {
        final String[] names = new String[fire.requirements.length];
        final short[] amounts = new short[fire.requirements.length];
        for (int i = 0; i < names.length; ++i) {
            final short itemId = fire.requirements[i][0];
            names[i] = Inventory.itemNames[Inventory.indexOf(itemId)];
            amounts[i] = fire.requirements[i][1];
            int color = 0;
            // The color changes when the whole inventory holds fewer than the required amount.
            if (Inventory.countItem(itemId) < amounts[i]) {
                color = 4473924;
            }
            panel.addText(names[i], color);
            // Pads to a four-character column; a two-character name moves 10 + 2 × charWidth and a
            // four-character name only 10.
            panel.moveX((short) (10 + (4 - names[i].length()) * ArrayUtil.charWidth));
            Task.drawNumberFrames(panel, ArrayUtil.gateDigits, ArrayUtil.gateDigitW, ArrayUtil.gateDigitH, amounts[i], 35);
            panel.newLine();
        }
    }

    /**
     * For each effect pair, draws the stat's icon, the unit's current total, an arrow, and that
     * total plus one level's amount. effects must be non-null. Types 7 and 8, and any other type
     * not listed, draw no icon and show 0.
     */
    public void draw(final Panel panel, final BattleUnit unit) {
        // 如果状态图标为空，则加载状态图标
        if (MenuScreen.statusIcons == null) {
            MenuScreen.statusIcons = ImageLoader.loadImage("/sys/240menust155.png", 0);
        }
        // 如果箭头图标为空，则加载箭头图标
        if (Task.arrowImage == null) {
            Task.arrowImage = ImageLoader.loadImage("/sys/arrow05.png", 0);
        }
        // 遍历效果列表
        for (int i = 0; i < this.effects.length; ++i) {
            int value = 0;
            final short type;
            // 根据效果类型，设置不同的图标和颜色
            if ((type = this.effects[i][0]) == 0) {
                value = unit.getSpeedTotal();
                // The icon image is split into eight equal-height frames and the last argument
                // picks one; frame numbers do not follow type numbers (type 2 uses 3, type 4 uses
                // 7, type 9 uses 2).
                panel.addImage(MenuScreen.statusIcons, MenuScreen.statusIcons.getWidth(), MenuScreen.statusIcons.getHeight() / 8, 0);
            } else if (type == 1) {
                value = unit.getDodgeTotal();
                panel.addImage(MenuScreen.statusIcons, MenuScreen.statusIcons.getWidth(), MenuScreen.statusIcons.getHeight() / 8, 1);
            } else if (type == 2) {
                value = unit.getAttackTotal();
                panel.addImage(MenuScreen.statusIcons, MenuScreen.statusIcons.getWidth(), MenuScreen.statusIcons.getHeight() / 8, 3);
            } else if (type == 3) {
                value = unit.getDefenseTotal();
                panel.addImage(MenuScreen.statusIcons, MenuScreen.statusIcons.getWidth(), MenuScreen.statusIcons.getHeight() / 8, 4);
            } else if (type == 5) {
                value = unit.getLifeTotal();
                panel.addImage(MenuScreen.statusIcons, MenuScreen.statusIcons.getWidth(), MenuScreen.statusIcons.getHeight() / 8, 5);
            } else if (type == 6) {
                value = unit.getAngerTotal();
                panel.addImage(MenuScreen.statusIcons, MenuScreen.statusIcons.getWidth(), MenuScreen.statusIcons.getHeight() / 8, 6);
            } else if (type == 4) {
                value = unit.getCritTotal();
                panel.addImage(MenuScreen.statusIcons, MenuScreen.statusIcons.getWidth(), MenuScreen.statusIcons.getHeight() / 8, 7);
            } else if (type == 9) {
                value = unit.getRepairTotal();
                panel.addImage(MenuScreen.statusIcons, MenuScreen.statusIcons.getWidth(), MenuScreen.statusIcons.getHeight() / 8, 2);
            }
            // 移动坐标，绘制效果值
            panel.moveX(10);
            panel.addText(value + "", 16777215);
            // 绘制箭头图标
            panel.moveX((5 - ArrayUtil.digitCount(value)) * ArrayUtil.font.stringWidth("8"));
            if (Task.arrowImage != null) {
                panel.addImage(Task.arrowImage, Task.arrowImage.getWidth() / 2, Task.arrowImage.getHeight(), 1);
            }
            // 移动坐标，绘制效果值
            panel.moveX(10);
            // The preview adds the per-level amount once, not multiplied by level.
            panel.addText((value + this.effects[i][1]) + "", 16776960, 16711680);
            // 换行
            panel.newLine();
        }
    }

    /**
     * Decides whether the gate at index in unit.fireGates may be opened or levelled now, and stores
     * the reason in message when it may not. A later gate needs the previous gate at level 1 or
     * more. While the last gate has no level, any gate that already has a level is blocked.
     * Otherwise every required item must be held in full.
     */
    public static boolean canUnlock(final BattleUnit unit, final short index) {
        if (index > 0) {
            if (unit.fireGates[index - 1].level <= 0) {
                BattleUI.message = "需要开启上一个火门";
                return false;
            }
            // Only an already unlocked later gate reaches the item check.
            if (unit.fireGates[index].unlocked) {
                if (unit.fireGates[unit.fireGates.length - 1].level <= 0 && unit.fireGates[index].level > 0) {
                    BattleUI.message = "已开启，继续升级需要开启所有火门";
                    return false;
                }
                for (int i = 0; i < unit.fireGates[index].requirements.length; ++i) {
                    if (Inventory.countItem(unit.fireGates[index].requirements[i][0]) < unit.fireGates[index].requirements[i][1]) {
                        BattleUI.message = "物品不够";
                        return false;
                    }
                }
                return true;
            }
        } else {
            // The first gate needs no predecessor, so only the last-gate rule and the item check
            // apply.
            if (unit.fireGates[unit.fireGates.length - 1].level <= 0 && unit.fireGates[0].level > 0) {
                BattleUI.message = "已开启，继续升级需要开启所有火门";
                return false;
            }
            for (int j = 0; j < unit.fireGates[index].requirements.length; ++j) {
                if (Inventory.countItem(unit.fireGates[index].requirements[j][0]) < unit.fireGates[index].requirements[j][1]) {
                    BattleUI.message = "物品不够";
                    return false;
                }
            }
            return true;
        }
        // Reached by a later gate that is not yet unlocked; message keeps its earlier text.
        return false;
    }

    /**
     * Sets this.unlocked and refreshes the unit, but reads cost and the previous level from
     * unit.fireGates, so the caller passes the gate stored at that index. No items are consumed here.
     */
    public void unlock(final BattleUnit unit, final short index) {
        if (!unit.statsReady) {
            return;
        }
        if (index == 0 || unit.fireGates[index].cost == 0 || unit.fireGates[index - 1].level > 0) {
            this.unlocked = true;
            Actions.refreshUnits(new BattleUnit[]{unit});
        }
    }

    /**
     * Removes each required amount from the inventory, raises the level by one and refreshes the
     * unit; it does not call canUnlock, so callers check first.
     */
    public void upgrade(final BattleUnit unit, final short index) {
        if (!unit.statsReady || !this.unlocked) {
            return;
        }
        // Shown only on the first level of the last gate, the point at which canUnlock stops
        // blocking gates that already have a level.
        if (index == unit.fireGates.length - 1 && this.level == 0) {
            GameMain.instance.showMessage("最后一重开启，所有火门可随意升级！", false);
        }
        for (int j = 0; j < this.requirements.length; ++j) {
            Inventory.removeItemById(this.requirements[j][0], this.requirements[j][1]);
        }
        ++this.level;
        Actions.refreshUnits(new BattleUnit[]{unit});
    }

    /**
     * Writes in the order id, flag, level; an IOException is only printed.
     */
    public void save(final DataOutputStream stream) {
        try {
            stream.writeShort(this.levelId);
            stream.writeBoolean(this.unlocked);
            stream.writeShort(this.level);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must read in the same order that save writes, after the id.
     */
    public void load(final DataInputStream stream) {
        try {
            this.unlocked = stream.readBoolean();
            this.level = stream.readShort();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
