import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The MIDlet starts, the title menu's New game plays the opening and reaches map 1. */
public class SceneStartTest {

	@Test
	public void newGameFromTitleReachesMapOne() throws Exception {
		Emulator.start();
		DebugFlags.musicOn = false; // no audio line here
		GameMain.instance = null;
		Main main = new Main();
		main.startApp();
		GameMain game = GameMain.instance;
		assertNotNull(game);
		assertTrue(game.onTitle);
		game.running = false; // drive the frames from the test
		Thread.sleep(150);

		game.handleKey(Canvas.FIRE); // 新游戏
		assertFalse(game.onTitle);
		game.frame();
		GameScene scene = game.scene;
		assertNotNull("the opening chapter plays", scene.story);
		game.handleKey(Keys.rightSoftKey); // skip it
		assertNull(scene.story);
		for (int i = 0; i < 40 && (scene.script.running || scene.dialog != null && scene.dialog.visible); i++) {
			game.frame();
			game.handleKey(Canvas.FIRE);
		}
		assertFalse(scene.script.running);
		assertEquals(1, Actions.sceneId);
		BattleUnit leader = Actions.party[0];
		assertEquals(1, leader.unitId);
		assertTrue(leader.x > 0 && leader.y > 0);
		boolean onMap = false;
		for (int i = 0; i < scene.entities.actors.length; i++) {
			onMap |= scene.entities.actors[i] == leader;
		}
		assertTrue("the leader is one of the map's actors", onMap);
		assertTrue(ArrayUtil.contains(Actions.completedIds, 100));

		// Continue puts the leader back where the game was saved, not at the map's start
		leader.setPosition(200, 220);
		assertTrue(Actions.save(0));
		Main.instance.showMenu();
		assertTrue(game.onTitle);
		game.handleKey(Canvas.DOWN); // 继续游戏
		game.handleKey(Canvas.FIRE);
		assertFalse(game.onTitle);
		assertEquals(1, Actions.sceneId);
		assertEquals(200, Actions.party[0].x);
		assertEquals(220, Actions.party[0].y);
		assertNull("the opening does not play again", game.scene.story);
	}
}
