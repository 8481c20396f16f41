/*
 * Plays whole battles on a new game by calling GameMain.frame and handleKey, choosing commands by
 * setting ExpTable.cursor directly and confirming with key 8. The checks cover rewards, level-ups,
 * fleeing, the living-target list and defeats. GameMain.random is static, so each test swaps in a
 * seeded or fixed generator and tearDown puts the old one back. The helpers wait on
 * ExpTable.battlePhase: 2 with subPhase 0 when a command is awaited, 5 after a win and 6 after a
 * loss, each loop bounded so a stuck battle fails instead of hanging.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Battles fought through BattleStats' keys, the scene and the script. */
public class BattleTest {
	private GameMain game;
	private GameScene scene;
	private Random random;

	@Before
	public void setUp() {
		game = Emulator.play();
		scene = game.scene;
		random = GameMain.random;
		// Seed 5 makes the rolls repeat in tests that do not fix them.
		GameMain.random = new Random(5);
	}

	@After
	public void tearDown() {
		GameMain.random = random;
	}

	/** Every roll gives v (0 always hits and flees, 99 never dodges or crits). */
	private static Random fixed(final int v) {
		return new Random() {
			protected int next(int bits) {
				return v;
			}
		};
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.frame();
		}
	}

	private void key(int k) {
		game.handleKey(k);
		// Each press is followed by one frame, so the battle handles it before the next press.
		game.frame();
	}

	/** The command cursor on command c, then confirm. */
	private void command(int c) {
		ExpTable.cursor = (byte) c;
		key(8);
	}

	/** Default attack on the first living monster: command, attack cell, target. */
	private void attack() {
		command(1);
		key(8);
		key(8);
	}

	/** Attacks until the result box shows. */
	private void winBattle() {
		// The intro frames pass before any command is given.
		frames(Battle.INTRO + 1);
		for (int i = 0; i < 300 && ExpTable.battlePhase != 5; i++) {
			if (ExpTable.battlePhase == 2 && ExpTable.subPhase == 0) {
				attack();
			}
			game.frame();
		}
		assertEquals(5, ExpTable.battlePhase);
	}

	/** Confirms through the result box and the reward cells. */
	private void closeBattle() {
		// The result box and the reward cells each need a confirm; the loop stops once the scene
		// drops its battle.
		for (int i = 0; i < 10 && scene.turn != null; i++) {
			frames(Battle.INTRO + 1);
			key(8);
		}
		assertNull(scene.turn);
	}

	@Test
	public void wonBattleGivesExpGoldAndCountsTheKill() {
		Task.accept(1);
		assertFalse(Task.isFulfilled(1));
		BattleUnit hero = Actions.party[0];
		int exp = hero.statBonuses[1];
		int gold = Actions.gold;
		// allyCount is 2 for the group "1,1", so it counts the two monsters.
		scene.startBattle(new String[] { "1,1" }, 0);
		assertEquals(2, scene.turn.allyCount);
		winBattle();
		assertEquals(gold + 30, Actions.gold);
		// Either the experience rose by exactly 40, or the hero levelled up, which resets
		// statBonuses[1].
		assertTrue(hero.statBonuses[1] == exp + 40 || hero.statBonuses[0] > 1);
		closeBattle();
		assertTrue("two wolves complete the kill quest", Task.isFulfilled(1));
		assertEquals(1, scene.script.lastResult);
	}

	@Test
	public void heroPassingTheExpThresholdLevelsUp() {
		BattleUnit hero = Actions.party[0];
		// Index 0 is the level, 1 the experience, 2 the threshold and 3 HP. Experience is set 5
		// short of the threshold so one kill passes it, and HP is lowered so the refill shows.
		hero.statBonuses[1] = hero.statBonuses[2] - 5;
		hero.statBonuses[3] = 40;
		int level = hero.statBonuses[0];
		scene.startBattle(new String[] { "1" }, 0);
		winBattle();
		assertEquals(level + 1, hero.statBonuses[0]);
		assertEquals(15, hero.statBonuses[1]);
		assertEquals(ExpTable.getExpForLevel(level + 1), hero.statBonuses[2]);
		assertEquals("a level-up refills HP", hero.getSpeedTotal(), hero.statBonuses[3]);
		String shown = "|";
		// The lines are joined with "|" so the assert matches one whole line; the joined text is
		// also the failure message.
		for (int i = 0; i < scene.turn.subMenu.lines.length; i++) {
			shown += scene.turn.subMenu.lines[i] + "|";
		}
		assertTrue(shown, shown.indexOf("|" + hero.name + "学会新技能回春|") >= 0);
		closeBattle();
	}

	@Test
	public void fleeSucceedsOrCostsTheRound() {
		// One encounter zone is set and selected so the no-argument startBattle has a zone to use.
		scene.encounterZones = new short[][] { { 0, 0, 10, 10, 1 } };
		scene.zoneIndex = 0;
		scene.startBattle();
		assertNotNull(scene.turn);
		frames(Battle.INTRO + 1);
		BattleUnit hero = Actions.party[0];
		int hp = hero.statBonuses[3];
		GameMain.random = fixed(99);
		command(3);
		assertNotNull("a failed flee stays in battle", scene.turn);
		for (int i = 0; i < 100 && ExpTable.battlePhase != 2; i++) {
			game.frame();
		}
		assertEquals(2, ExpTable.battlePhase);
		assertTrue("the monsters struck", hero.statBonuses[3] < hp);
		// fixed(0) flees at once: the battle is gone and lastResult is 0, against 1 for a win and
		// -1 for a loss.
		GameMain.random = fixed(0);
		command(3);
		assertNull(scene.turn);
		assertEquals(0, scene.script.lastResult);
	}

	@Test
	public void fallenMonsterLeavesTheLivingList() {
		scene.startBattle(new String[] { "1,1" }, 0);
		Battle b = scene.turn;
		// The first monster's HP is set to 1 and fixed(99) rules out a dodge, so the first attack
		// fells it.
		b.allies[0].statSheet.stats[0] = 1;
		GameMain.random = fixed(99);
		frames(Battle.INTRO + 1);
		attack();
		for (int i = 0; i < 100 && ExpTable.battlePhase != 2; i++) {
			game.frame();
		}
		assertFalse(Battle.alive(b.allies[0]));
		assertNotNull("the fallen monster strips away", b.strips);
		// Only the second monster, target code 11, is still alive.
		byte[] living = b.getAllTargetIndices();
		assertEquals(1, living.length);
		assertEquals(11, living[0]);
		command(1);
		key(8);
		assertEquals("the default target skips it", 11, b.actor.targetCodes[0]);
	}

	@Test
	public void lostMustLoseBattleResumesTheScript() {
		int gold = Actions.gold;
		// The battle line holds the script; the gold line runs only after the lost battle closes.
		Emulator.runScript(new String[][] { { "必败战斗", "2" }, { "改变金钱", "7" } });
		game.frame();
		assertNotNull(scene.turn);
		lose();
		assertEquals(-1, scene.script.lastResult);
		assertEquals("the line after the battle ran", gold + 7, Actions.gold);
		assertFalse(scene.script.mustWin);
		assertEquals("the fallen hero gets up", 1, Actions.party[0].statBonuses[3]);
	}

	@Test
	public void lostBattleThatMayNotBeLostGoesToTheTitle() {
		// Started outside a script, the battle has no must-lose line, so losing it ends on the
		// title.
		scene.startBattle(new String[] { "2" }, 0);
		lose();
		assertTrue(game.onTitle);
	}

	/** The hero at 1 HP defends until he falls, then the defeat box is confirmed. */
	private void lose() {
		// With 1 HP, one monster hit fells the hero; command 6 is given at every command prompt
		// until the defeat box shows.
		Actions.party[0].statBonuses[3] = 1;
		frames(Battle.INTRO + 1);
		for (int i = 0; i < 300 && ExpTable.battlePhase != 6; i++) {
			if (ExpTable.battlePhase == 2 && ExpTable.subPhase == 0) {
				command(6);
			}
			game.frame();
		}
		assertEquals(6, ExpTable.battlePhase);
		frames(Battle.INTRO + 1);
		// One confirm closes the defeat box, and two more frames let the scene drop the battle.
		key(8);
		frames(2);
		assertNull(scene.turn);
	}
}
