/*
 * Loads task data for a new game and checks three rules: only kills of the wanted monster count,
 * done ids read from a save before the table loads are kept, and handing in pays the rewards and
 * closes the task.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Requirement and reward tables of task.txt: task 1 wants two wolves and pays 100 gold and 2 herbs. */
public class TaskTest {

    @Before
    public void newGame() {
        Emulator.newGame();
        Task.loadTaskData();
    }

    @Test
    public void onlyKillsOfTheWantedMonsterCount() {
        Task.accept(1);
        Task task = Actions.tasks[0];
        // A kill of monster 2 must not count, so after it and one kill of monster 1 the task is
        // still one short.
        Task.recordKill((short) 2);
        Task.recordKill((short) 1);
        assertFalse(task.canComplete(false));
        Task.recordKill((short) 1);
        assertTrue(task.canComplete(false));
    }

    @Test
    public void doneTasksOfASaveLoadedBeforeTheTableAreKept() throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(b);
        // Stream layout as written here: a byte count of tasks in progress, then a short count of
        // done ids, then each id as a short.
        d.writeByte(0); // no task in progress
        d.writeShort(1);
        d.writeShort(1); // task 1 done
        // clearCache drops the loaded table, so loadState reads the done list with no table
        // present.
        Task.clearCache();
        Task.loadState(new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray())));
        assertTrue("task 1 counts as done", Task.isFulfilled(1));
    }

    @Test
    public void handingInPaysTheRewardsAndClosesTheTask() {
        Task.accept(1);
        Task.recordKill((short) 1);
        Task.recordKill((short) 1);
        // Handing in must pay 100 gold and 2 of item 1, leave no task in progress, and mark task 1
        // as fulfilled.
        Task.dismissTask(1);
        assertEquals(100, Actions.gold);
        assertEquals(2, Inventory.countItem(1));
        assertNull(Actions.tasks);
        assertTrue(Task.isFulfilled(1));
    }
}
