/*
 * Saves one value of each kind of game state to slot 1, resets, loads, and compares them. A second
 * test opens SaveScreen on an emptied slot 3, checks that loading it changes nothing, then saves
 * into it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Actions.save / Actions.load in a MIDP RecordStore, and the save screen. */
public class SaveLoadTest {
    private BattleUnit hero;

    @Before
    public void newGame() {
        Emulator.newGame();
        hero = Emulator.hero();
    }

    @Test
    public void loadRestoresWhatWasSaved() {
        Actions.sceneId = 2;
        hero.x = 100;
        hero.y = 120;
        Actions.gold = 350;
        Inventory.addItem(3, 4);
        // Each line sets one part of the state to a non-default value, so a part the save drops
        // shows up after loading.
        Actions.addEquip(2, 2);
        hero.wornEquipment[0] = new Effect(1, 3);
        hero.statBonuses[0] = 3;
        Actions.learnSkill(hero, 2, 2);
        Task.accept(1);
        // One kill of the task's two is recorded, so the partial count can be checked after
        // loading.
        Task.recordKill((short) 1);
        Actions.openedChests = ArrayUtil.append(Actions.openedChests, 1);
        assertTrue(Actions.save(1));

        // Reset wipes the live state, so everything asserted below must come back from the record
        // store.
        Actions.reset();
        assertTrue(Actions.load(1));
        BattleUnit h = Actions.party[0];
        assertEquals(2, Actions.sceneId);
        assertEquals(100, h.x);
        assertEquals(120, h.y);
        assertEquals(350, Actions.gold);
        assertEquals(4, Inventory.countItem(3));
        assertEquals(2, Actions.equipBag[1][0].itemId);
        assertEquals(2, Actions.equipBag[1][0].level);
        assertEquals(1, h.wornEquipment[0].itemId);
        assertEquals(3, h.wornEquipment[0].level);
        assertEquals(3, h.statBonuses[0]);
        assertEquals(2, h.skills[Actions.findSkill(h.skills, 2)].currentLevel);
        assertTrue(ArrayUtil.contains(Actions.openedChests, 1));
        Task task = Actions.tasks[0];
        // After loading, the task must still be one kill short; one more kill completes it, which
        // proves the saved count was 1.
        assertFalse(task.canComplete(false));
        Task.recordKill((short) 1);
        assertTrue("one of two kills was saved", task.canComplete(false));
    }

    @Test
    public void loadingAnEmptySlotOnTheSaveScreenLeavesTheGame() throws Exception {
        try {
            // Store save2 backs slot 3 (summaries[2]); deleting it empties that slot, and the
            // exception when it does not exist is ignored.
            RecordStore.deleteRecordStore("save2");
        } catch (Exception e) {
        }
        GameScene scene = GameMain.instance.scene;
        SaveScreen s = new SaveScreen();
        s.open();
        assertNull(s.summaries[2]);
        // Gold 77 marks the live game, so a load that wrongly replaced the state would show here.
        Actions.gold = 77;
        s.keyPressed(5); // RIGHT: load
        s.keyPressed(1); // UP: slot 3
        s.keyPressed(8); // FIRE
        assertTrue("Actions.load found no slot: the screen stays", s.opened);
        assertSame(scene, GameMain.instance.scene);
        assertEquals(77, Actions.gold);
        assertSame(hero, Actions.party[0]);
        s.keyPressed(2); // LEFT: save
        s.keyPressed(8);
        assertNotNull("saved into slot 3", s.summaries[2]);
        s.paint(Image.createImage(240, 320).getGraphics());
        // Deleted again so later runs find slot 3 empty.
        RecordStore.deleteRecordStore("save2");
    }
}
