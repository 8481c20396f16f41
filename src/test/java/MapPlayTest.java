/*
 * Moves units on maps 1 and 2 by setting a game-action bit in game.keyStates and calling
 * mapLoader.update once per frame. The checks cover walls, units blocking the way, the follower's
 * trail, exits, treasure boxes and when a monster starts a battle. Each update moves the leader 5
 * pixels, as the follower test shows with 10 steps right giving +50. transitioning is cleared
 * after each scene change because the tests drive the map directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Walking on the map, followers, exits and treasure boxes. */
public class MapPlayTest {
	private GameMain game;
	private GameScene scene;
	private BattleUnit leader;

	@Before
	public void newGameOnMapOne() {
		game = Emulator.play();
		scene = game.scene;
		scene.changeScene((short) 1, (byte) 1);
		game.transitioning = false;
		leader = Actions.party[0];
	}

	private void walk(int gameAction, int frames) {
		// keyStates is a bitmask indexed by the Canvas game action, and it is cleared afterwards
		// so no key stays held.
		game.keyStates = 1 << gameAction;
		for (int i = 0; i < frames; i++) {
			scene.mapLoader.update();
		}
		game.keyStates = 0;
	}

	@Test
	public void wallStopsTheLeader() {
		// the well on map 1 is the wall (168,176,32,24); the leader's feet box is 16x6 above y
		leader.setPosition(184, 230);
		// Twenty 5-px steps from y 230 could reach 130, so stopping at 210 shows that the wall
		// blocked the leader.
		walk(Canvas.UP, 20);
		assertEquals(184, leader.x);
		assertEquals("stops one step short of the wall's bottom (200)", 210, leader.y);
	}

	@Test
	public void unitStopsTheLeader() {
		// the elder (role 10) stands at (120,120), feet box y 114..120
		assertNotNull(scene.findUnit((short) 10));
		leader.setPosition(120, 160);
		walk(Canvas.UP, 20);
		// From y 160 the leader takes six 5-px steps and stops at 130, before his feet box reaches
		// the elder's.
		assertEquals(130, leader.y);
	}

	@Test
	public void followerKeepsItsPlaceOnTheTrail() {
		BattleUnit hero = scene.findUnit((short) 2);
		// Hero 2 already on the map is made a member and the party is handed to the entities, so
		// he becomes the follower.
		Actions.initRole(hero, ArrayUtil.readText("/data/team.txt"));
		scene.entities.setParty(Actions.party);
		assertSame(hero, Actions.party[1]);
		short x0 = leader.x, y0 = leader.y;
		walk(Canvas.RIGHT, 10);
		walk(Canvas.UP, 2);
		assertEquals(x0 + 50, leader.x);
		assertEquals(y0 - 10, leader.y);
		// three steps behind, round the corner
		assertEquals(leader.x - 5, hero.x);
		assertEquals(y0, hero.y);
		assertEquals(3, hero.direction);
	}

	@Test
	public void exitChangesTheSceneAndPlacesTheLeader() {
		leader.setPosition(40, 176);
		game.keyStates = 1 << Canvas.LEFT;
		// LEFT is held only until the exit's event starts the script.
		for (int i = 0; i < 20 && !scene.script.running; i++) {
			game.frame();
		}
		game.keyStates = 0; // the exit's event runs: let go
		for (int i = 0; i < 20 && Actions.sceneId == 1; i++) {
			game.frame();
		}
		assertEquals(2, Actions.sceneId);
		// map 2's arrival 1 is the rect (60,200,16,16)
		assertEquals(68, leader.x);
		assertEquals(208, leader.y);
		assertSame(leader, scene.findUnit((short) 1));
		assertNotNull("map 2's patrolling monster", scene.findUnit((short) 20));
		assertEquals(2, scene.mapType);
	}

	@Test
	public void boxGivesItsGoldOnceAndNotAfterReload() {
		leader.setPosition(320, 250);
		walk(Canvas.UP, 10);
		scene.mapLoader.keyPressed(Canvas.FIRE);
		// The first FIRE facing the box gives 100 gold and 2 of item 1; the second gives nothing.
		assertEquals(100, Actions.gold);
		assertEquals(2, Inventory.countItem(1));
		scene.mapLoader.keyPressed(Canvas.FIRE);
		assertEquals(100, Actions.gold);

		// Reloading map 1 and facing the box again gives nothing, so the opened state outlives the
		// reload.
		scene.changeScene((short) 1, (byte) 1);
		leader.setPosition(320, 230);
		leader.setDirection(1);
		scene.mapLoader.keyPressed(Canvas.FIRE);
		assertEquals(100, Actions.gold);
		assertEquals(2, Inventory.countItem(1));
	}

	@Test
	public void caughtMonsterWaitsUntilTheLeaderHasLeft() {
		scene.changeScene((short) 2, (byte) 1);
		game.transitioning = false;
		BattleUnit wolf = scene.findUnit((short) 20);
		// Standing 12 pixels below the wolf engages it in a single update.
		leader.setPosition(wolf.x, wolf.y + 12);
		scene.mapLoader.update();
		assertSame(wolf, scene.engagedUnit);
		assertNotNull(scene.turn);
		// the battle is over: BattleStats resets the monster and lets it go
		scene.turn = null;
		wolf.aiState = BattleUnit.AI_IDLE;
		scene.engagedUnit = null;
		for (int i = 0; i < 5; i++) {
			scene.mapLoader.update();
		}
		// Staying in contact does not start a new battle; only leaving and coming back engages the
		// wolf again.
		assertNull("no new battle while the leader stands by it", scene.turn);
		leader.setPosition(wolf.x - 100, wolf.y + 150);
		scene.mapLoader.update();
		leader.setPosition(wolf.x, wolf.y + 12);
		scene.mapLoader.update();
		assertSame(wolf, scene.engagedUnit);
	}
}
