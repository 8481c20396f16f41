/*
 * Adds, merges and removes item stacks through Inventory and checks what the bag counts, starting
 * each test from a null Actions.inventory, which the removal test shows is how an empty bag is
 * held.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Adding, merging and removing item stacks in Actions.inventory. */
public class InventoryTest {

    @Before
    public void emptyBag() {
        Emulator.start();
        Actions.inventory = null;
    }

    @Test
    public void addMergesIntoTheStackOfTheSameItem() {
        // Merging keeps stacks in the order they were first added, so item 3 stays second after
        // item 1 grows to 5.
        Inventory.addItem(1, 2);
        Inventory.addItem(3, 1);
        Inventory.addItem(1, 3);
        assertEquals(2, Actions.inventory.length);
        assertEquals(5, Inventory.countItem(1));
        assertEquals(3, Actions.inventory[1].itemId);
        Inventory.addItem(99, 1);
        assertEquals("an id missing from item.txt is ignored", 2, Actions.inventory.length);
    }

    @Test
    public void removeClampsAtZeroAndDropsEmptyStacks() {
        Inventory.addItem(1, 2);
        Inventory.addItem(3, 1);
        // Removing 5 from a stack of 2 leaves 0 and drops the stack, not a negative count.
        Inventory.removeItemById(1, 5);
        assertEquals(0, Inventory.countItem(1));
        assertEquals(1, Actions.inventory.length);
        assertEquals(3, Actions.inventory[0].itemId);
        Inventory.removeItemById(3, 1);
        assertNull(Actions.inventory);
    }

    @Test
    public void questItemsTakeNoBagSlot() {
        Inventory.addItem(1, 1);
        Inventory.addItem(2, 1);
        // The bag count is 2 with one consumable and one equip, so one of the two added items
        // takes no slot.
        Actions.equipBag = null;
        Actions.addEquip(1, 1);
        assertEquals(1, Inventory.countConsumables());
        assertEquals(2, Actions.bagCount());
    }
}
