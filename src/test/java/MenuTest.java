/*
 * Drives the in-game menu and the shop only through their keyPressed handlers, then checks gold,
 * bags, worn equipment, skills and fire gates to see what each key sequence did. Before each test,
 * newGame installs a fresh GameScene as GameMain's scene, clears any open dialog and resets
 * MenuScreen's static selection, so static state from one test does not leak into the next. Shop
 * screens are opened with scene.buyItem or scene.upgradeEquip, and menu pages with BattleUI.enter
 * and a page index. Questions that a key raises are answered through confirm before the next key
 * is sent.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu and the shop, driven by keys as the canvas hands them over. */
public class MenuTest {
    /**
     * Key codes as keyPressed receives them here; SaveLoadTest's comments use the same codes, with
     * 1 for UP and 8 for FIRE.
     */
    private static final int UP = 1, DOWN = 6, FIRE = 8;
    private BattleUnit hero;
    private GameScene scene;

    @Before
    public void newGame() {
        Emulator.newGame();
        // The scene field holds this same GameScene, so menuKeys and shopKeys reach scene.menu and
        // scene.shop once a call has opened them.
        GameMain.instance.scene = scene = new GameScene();
        GameMain.instance.dialog = null;
        GameMain.instance.dialogOpen = false;
        hero = Emulator.hero();
        // These selection fields are static, so they are reset here to start the cursor on the
        // first party member in every test.
        MenuScreen.menuHeroes = null;
        MenuScreen.selectedMember = 0;
    }

    /**
     * Sends the keys in order to whichever menu is open; scene.menu must already be set or the
     * first key throws.
     */
    private void menuKeys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            scene.menu.keyPressed(keys[i]);
        }
    }

    /**
     * Works like menuKeys for the shop; scene.shop must already be set by buyItem or upgradeEquip.
     */
    private void shopKeys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            scene.shop.keyPressed(keys[i]);
        }
    }

    /** Answers yes to the ConfirmDialog the last key opened. */
    private void confirm() {
        // Fails if the last key opened no question; FIRE answers yes, and the dialog must then be
        // closed.
        assertTrue("a question is shown", GameMain.instance.dialogOpen);
        GameMain.instance.dialog.keyPressed(FIRE);
        assertFalse(GameMain.instance.dialogOpen);
    }

    @Test
    public void buyingTakesTheGoldAndAddsTheItem() {
        // With 100 gold, FIRE on the first row buys one of item 1; then, with only 10 gold, DOWN
        // and FIRE on the row the test reads as item 3 must leave both gold and the bag unchanged.
        Actions.gold = 100;
        scene.buyItem("买道具", 1, "药铺", (byte) 0);
        shopKeys(FIRE);
        assertEquals(100 - Inventory.getPrice(1), Actions.gold);
        assertEquals(1, Inventory.countItem(1));
        Actions.gold = 10;
        shopKeys(DOWN, FIRE);
        assertEquals("too little silver buys nothing", 0, Inventory.countItem(3));
        assertEquals(10, Actions.gold);
    }

    @Test
    public void buyingEquipmentPutsItInItsBag() {
        Actions.gold = 500;
        // Shop type 2 sells equipment; 500 minus the expected 400 leaves 100, and the bought piece
        // lands in equipBag[0][0].
        scene.buyItem("买装备", 2, "铁匠铺", (byte) 2);
        shopKeys(FIRE);
        assertEquals("the sword's table price", 400, Actions.gold);
        assertEquals(1, Actions.equipBag[0][0].itemId);
        // Two right soft keys back out of the shop entirely, clearing both scene.shop and the
        // active mode.
        shopKeys(Keys.rightSoftKey, Keys.rightSoftKey);
        assertNull(scene.shop);
        assertNull(ModeState.activeMode);
    }

    @Test
    public void sellingAnItemAndAWornPieceGivesItsPrice() {
        Inventory.addItem(1, 3);
        Inventory.addItem(2, 1);
        Actions.gold = 0;
        // FIRE on the first row and one confirm sell the whole stack of item 1, so gold becomes 3
        // times one sell price; item 2 must stay in the bag.
        scene.buyItem("卖道具", 0, "卖东西", (byte) 0);
        shopKeys(FIRE);
        confirm();
        assertEquals(3 * new Inventory(1).getSellPrice(), Actions.gold);
        assertEquals(0, Inventory.countItem(1));
        assertEquals("the quest token is not for sale", 1, Inventory.countItem(2));

        Effect sword = hero.wornEquipment[0];
        Actions.gold = 0;
        scene.buyItem("卖装备", 0, "卖装备", (byte) 0);
        // Right soft key, DOWN and three FIREs walk to the worn sword; after the confirm, the gold
        // equals sword.getPrice() and the slot is empty.
        shopKeys(Keys.rightSoftKey, DOWN, FIRE, FIRE, FIRE);
        confirm();
        assertEquals(sword.getPrice(), Actions.gold);
        assertNull(hero.wornEquipment[0]);
    }

    @Test
    public void equippingAWeaponRaisesTheAttackTotal() {
        // The weapon slot is emptied first, so the bagged piece from addEquip is the only weapon
        // and the before total has no weapon bonus.
        hero.wornEquipment[0] = null;
        Actions.addEquip(1, 1);
        int before = hero.getAttackTotal();
        BattleUI.enter(4);
        // On page 4, FIRE, DOWN and FIRE equip the bag piece; the test expects equipBag[0] to
        // become null once its last piece leaves.
        menuKeys(FIRE, DOWN, FIRE);
        assertEquals(1, hero.wornEquipment[0].itemId);
        assertEquals(before + hero.wornEquipment[0].attackBonus(), hero.getAttackTotal());
        assertNull("the piece left the bag", Actions.equipBag[0]);
        // UP and FIRE pick the 当前装备 row, which unequips the piece and restores the original attack
        // total.
        menuKeys(UP, FIRE);
        assertNull("当前装备 takes it off again", hero.wornEquipment[0]);
        assertEquals(before, hero.getAttackTotal());
    }

    @Test
    public void unlockingAFireGateChecksItsChainAndSpendsItsCost() {
        hero.fireGateOpen = true;
        Inventory.addItem(3, 5);
        BattleUI.enter(5);
        // On page 5, gate 2 is tried first and must stay locked with all 5 of item 3 kept; only
        // then does UP and FIRE unlock gate 1.
        menuKeys(DOWN, FIRE);
        assertFalse("gate 2 needs gate 1", hero.fireGates[1].unlocked);
        assertEquals(5, Inventory.countItem(3));
        menuKeys(UP, FIRE);
        assertTrue(hero.fireGates[0].unlocked);
        assertEquals(1, hero.fireGates[0].level);
        // The cost is read from requirements[0][1] of gate 1, as a count of item 3.
        assertEquals(5 - hero.fireGates[0].requirements[0][1], Inventory.countItem(3));
    }

    @Test
    public void upgradingASkillRaisesItsLevel() {
        BattleUI.enter(3);
        int level = hero.skills[0].currentLevel;
        // On page 3, the first FIRE raises skill 0 by one level; the second is blocked by hero
        // level 1 and opens the 条件不足 dialog instead.
        menuKeys(FIRE);
        assertEquals(level + 1, hero.skills[0].currentLevel);
        menuKeys(FIRE);
        assertEquals("the next level needs hero level 2", level + 1, hero.skills[0].currentLevel);
        assertTrue("条件不足 is shown", GameMain.instance.dialogOpen);
        assertEquals("|人物 2级（当前1级）", hero.skills[0].getRequirementText(hero));
        menuKeys(DOWN, FIRE);
        // DOWN and FIRE on skill 1 must not teach it at hero level 1.
        assertEquals("heal is learned on level 2 only", 0, hero.skills[1].currentLevel);
    }

    @Test
    public void upgradingEquipmentSpendsMaterialAndSilver() {
        Effect sword = hero.wornEquipment[0];
        Actions.gold = 1000;
        // The first confirm, made without UPGRADE_ITEM, must change neither the sword level nor
        // the gold; once one piece is added, the same keys raise the level to 2 and spend
        // UPGRADE_GOLD and the material.
        scene.upgradeEquip();
        shopKeys(FIRE);
        confirm();
        assertEquals("no material, no upgrade", 1, sword.level);
        assertEquals(1000, Actions.gold);
        Inventory.addItem(MenuScreen.UPGRADE_ITEM, 1);
        shopKeys(FIRE);
        confirm();
        assertEquals(2, sword.level);
        assertEquals(1000 - MenuScreen.UPGRADE_GOLD, Actions.gold);
        assertEquals(0, Inventory.countItem(MenuScreen.UPGRADE_ITEM));
    }

    @Test
    public void aOneColumnListWithNothingSelectedAndTheDetailOfASkillNotHeldPaint() {
        // A 200-wide slot in a 232-wide area gives one column; the grid holds one item and nothing
        // is selected. The test passes if painting throws nothing, and likewise for a skill detail
        // with hero.skills set to null.
        ItemGrid list = new ItemGrid();
        list.setSlotSize(200, 20);
        list.setSlotGrid(4, 50, 232, 136);
        list.addItem("a", null, 0, 0, 0, 0, 0, 0);
        list.paint(Image.createImage(240, 320).getGraphics());
        hero.skills = null;
        Skill.showSkillDetail(new Panel(), hero, (short) 1);
    }

    @Test
    public void everyPagePaints() {
        hero.fireGateOpen = true;
        Inventory.addItem(1, 2);
        Task.accept(1);
        Image img = Image.createImage(240, 320);
        BattleUI.enter(0);
        // Each of the 8 pages is painted, opened with FIRE, painted again, then left with the
        // right soft key; DOWN moves to the next page.
        for (int p = 0; p < 8; p++) {
            scene.menu.paint(img.getGraphics());
            menuKeys(FIRE);
            scene.menu.paint(img.getGraphics());
            menuKeys(Keys.rightSoftKey, DOWN);
        }
        // A final right soft key closes the menu and returns the scene to state 0.
        menuKeys(Keys.rightSoftKey);
        assertFalse(scene.menu.opened);
        assertEquals(0, scene.state);
        String[] kinds = {"买道具", "买装备", "卖装备", "升级装备"};
        // Each shop kind is opened with shop type 2 and painted once.
        for (int k = 0; k < kinds.length; k++) {
            scene.buyItem(kinds[k], k + 1, "", (byte) 2);
            scene.shop.paint(img.getGraphics());
        }
    }
}
