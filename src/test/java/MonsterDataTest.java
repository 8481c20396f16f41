/*
 * Loads enemy rows by id and checks their stats, ranges, actions and kind. It then samples
 * MonsterData.critDamage 3000 times per kind, using a seeded Random, to check crit odds and damage
 * bounds.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Enemy table rows and the crit rule of MonsterData. */
public class MonsterDataTest {

    @Before
    public void device() {
        Emulator.start();
    }

    @Test
    public void enemyRowsLoadStatsActionsAndKind() {
        MonsterData wolf = new MonsterData(1, null);
        assertEquals(60, wolf.stats[0]);
        assertEquals(20, wolf.stats[9]);
        assertEquals(2, wolf.range[1]);
        assertEquals(0, wolf.kind);
        MonsterData bandit = new MonsterData(2, null);
        assertEquals(2, bandit.actions.length);
        assertEquals(1, bandit.kind);
        // Id 9 is expected to have no row, which leaves stats null rather than failing.
        assertNull("an unknown id leaves the stats empty", new MonsterData(9, null).stats);
    }

    @Test
    public void critDamageUsesTheOddsAndRangeOfTheEnemyKind() {
        // The fixed seed makes every run draw the same rolls, so the count bounds below cannot
        // fail by chance.
        GameMain.random = new Random(11);
        BattleUnit u = new BattleUnit();
        int[] crits = new int[2];
        for (int kind = 0; kind < 2; kind++) {
            u.statSheet = new MonsterData(kind + 1, null);
            // Kind is forced after loading, so the odds tested follow the loop's kind rather than
            // the row's own kind.
            u.statSheet.kind = (byte) kind;
            for (int i = 0; i < 3000; i++) {
                int d = MonsterData.critDamage(u, 100);
                // Any positive result counts as a crit; zero means no crit.
                if (d > 0) {
                    crits[kind]++;
                    // enemyCritAdds 20,50 for kind 0 and 30,80 for any other kind
                    assertTrue(d + "", kind == 0 ? d >= 20 && d <= 50 : d >= 30 && d <= 80);
                }
            }
        }
        // enemyCritOdds 10 and 20: rolls 0..odds of 100
        assertTrue(crits[0] + "", crits[0] > 200 && crits[0] < 460);
        // With odds 10 of 100, about 300 crits are expected in 3000 rolls, and 200 to 460 passes.
        // With odds 20, about 600 are expected, and 480 to 800 passes.
        assertTrue(crits[1] + "", crits[1] > 480 && crits[1] < 800);
    }
}
