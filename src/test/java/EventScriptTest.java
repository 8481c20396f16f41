/*
 * Runs short scripts through Emulator.runScript on map 1 of a played game and checks each
 * command's effect. Most tests check that a waiting command holds back the next line until it
 * ends: a choice, a chapter, a rest, an emotion bubble, a role's appear effect and a scene change.
 * The line after it gives an item, so an unchanged item count shows the script is still held and a
 * higher one shows it went on. Each step runs one frame and paints it to an offscreen image the
 * size of the device screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Script commands run through the scene and each waiting one is resumed. */
public class EventScriptTest {
	private GameMain game;
	private GameScene scene;
	private Image screen;

	@Before
	public void setUp() {
		// Music is turned off before the game starts.
		DebugFlags.musicOn = false; // no audio line here
		game = Emulator.play();
		scene = game.scene;
		// The second argument picks the arrival point on map 1.
		scene.changeScene((short) 1, (byte) 1);
		screen = Image.createImage(240, 320);
	}

	/** One frame, painted as the canvas would (the confirm box lays its text out in paint). */
	private void frame() {
		game.frame();
		game.paint(screen.getGraphics());
	}

	private void run(String[][] lines) {
		Emulator.runScript(lines);
		frame();
	}

	@Test
	public void choiceTakesTheChosenBranch() {
		int gold = Actions.gold;
		// After a dialogue and a two-option choice, each option guards its own block of gold;
		// taking the second option must give only the 5.
		run(new String[][] { { "对话", "10.选哪个？" }, { "选择", "甲", "乙" },
				{ "选择了", "甲" }, { "{" }, { "改变金钱", "100" }, { "}" },
				{ "选择了", "乙" }, { "{" }, { "改变金钱", "5" }, { "}" } });
		assertTrue(scene.dialog.visible);
		// FIRE is pressed up to five times to page through the dialogue until the option menu
		// opens.
		for (int i = 0; i < 5 && scene.dialog.mode != DialogBox.MODE_MENU; i++) {
			game.handleKey(Canvas.FIRE);
			frame();
		}
		assertEquals(DialogBox.MODE_MENU, scene.dialog.mode);
		// DOWN moves to the second option before FIRE picks it.
		game.handleKey(Canvas.DOWN);
		game.handleKey(Canvas.FIRE);
		for (int i = 0; i < 10; i++) {
			frame();
		}
		assertFalse(scene.script.running);
		assertEquals(gold + 5, Actions.gold);
	}

	@Test
	public void expLevelsUpAndShowsEachLearnedSkillOnItsOwnLine() {
		// 40 experience takes role 1 to level 2, and the single notice line names the learned
		// skill.
		run(new String[][] { { "加经验", "1", "40" } });
		assertEquals(2, Actions.party[0].statBonuses[0]);
		assertEquals(1, game.notice.length);
		assertEquals("学会新技能回春", game.notice[0]);
	}

	@Test
	public void itemsAreGivenAndTaken() {
		int n = Inventory.countItem(3);
		// Giving 2 and then taking 1 leaves a net gain of one item.
		run(new String[][] { { "获取道具", "3", "2" }, { "扣除道具", "3", "1" } });
		frame();
		assertEquals(n + 1, Inventory.countItem(3));
	}

	@Test
	public void questHandInGivesTheRewards() {
		int gold = Actions.gold;
		run(new String[][] { { "加入任务", "1" }, { "移除任务", "1" } });
		// The notice for the new task holds the script until FIRE; the removal line then gives the
		// rewards and waits on a notice of its own.
		assertTrue("the new-task notice waits", game.dialogOpen);
		assertTrue(Task.indexOfTask(Actions.tasks, 1) >= 0);
		game.handleKey(Canvas.FIRE);
		frame();
		assertTrue("the reward notice waits", game.dialogOpen);
		assertTrue(Actions.gold > gold);
		// The handed-in task is either removed from the list or kept with state 2.
		assertTrue(Task.indexOfTask(Actions.tasks, 1) < 0 || Actions.tasks[Task.indexOfTask(Actions.tasks, 1)].state == 2);
		game.handleKey(Canvas.FIRE);
		frame();
		assertFalse(scene.script.running);
	}

	@Test
	public void chapterPlaysThenTheScriptGoesOn() {
		int n = Inventory.countItem(1);
		// The chapter stays open and holds the script until the right soft key closes it; the item
		// arrives on the frame after.
		run(new String[][] { { "章节", "1" }, { "获取道具", "1", "1" } });
		assertNotNull(scene.story);
		frame();
		assertEquals(n, Inventory.countItem(1));
		game.handleKey(Keys.rightSoftKey);
		assertNull(scene.story);
		frame();
		assertEquals(n + 1, Inventory.countItem(1));
	}

	@Test
	public void chapterTextWithoutARectIsShown() {
		// With a zero rect the text is still stored in cardText.
		run(new String[][] { { "章节1", "第一章", "0", "0", "0" } });
		assertEquals("第一章", scene.cardText);
	}

	@Test
	public void theSecondEndingEndsTheGameAndMarksItsEvent() {
		// The ending command sets endMode 2 and state 3, and marks event 7 as completed.
		run(new String[][] { { "游戏结局2", "1", "7" } });
		assertEquals(2, scene.endMode);
		assertEquals(3, scene.state);
		assertTrue(Actions.isCompleted(7));
	}

	@Test
	public void commandsForAnAbsentRoleGoOn() {
		int n = Inventory.countItem(1);
		// Role 13 is not in play, yet these lines do not stop the script, so the last line still
		// gives its item.
		run(new String[][] { { "加经验", "13", "40" }, { "技能等级", "13", "1", ">", "0" },
				{ "获取神器", "1", "1", "13" }, { "播放动作", "99", "1" }, { "获取道具", "1", "1" } });
		frame();
		assertEquals(n + 1, Inventory.countItem(1));
		assertFalse(scene.script.running);
	}

	@Test
	public void aTextBoxGivenNoTextStopsRevealing() {
		// Setting a null text after a real one, then drawing at tick 0, must not throw; the test
		// has no assert.
		WrappedTextBox box = new WrappedTextBox();
		box.setText("第一章", 0, 0, 0, 100, 100);
		box.setText(null, 0, 0, 0, 100, 100);
		game.tick = 0;
		box.drawText(screen.getGraphics());
	}

	@Test
	public void restResumesWhenItsTimeEnds() throws Exception {
		int n = Inventory.countItem(1);
		// The rest lasts 100 ms of wall-clock time, so the 150 ms sleep outlasts it; two frames
		// then end the rest and run the next line.
		run(new String[][] { { "休息", "睡觉", "100" }, { "获取道具", "1", "1" } });
		assertTrue(scene.resting);
		frame();
		assertEquals(n, Inventory.countItem(1));
		Thread.sleep(150);
		frame();
		frame();
		assertFalse(scene.resting);
		assertEquals(n + 1, Inventory.countItem(1));
	}

	@Test
	public void emotionWaitsUntilItsBubbleHasPlayed() {
		int n = Inventory.countItem(1);
		run(new String[][] { { "表情", "1", "1" }, { "获取道具", "1", "1" } });
		// One bubble effect is queued; until it empties, at most 50 frames, the item must not
		// arrive.
		assertEquals(1, scene.effects.items.length);
		for (int i = 0; i < 50 && scene.effects.items.length > 0; i++) {
			assertEquals(n, Inventory.countItem(1));
			frame();
		}
		frame();
		assertEquals(n + 1, Inventory.countItem(1));
	}

	@Test
	public void loadRoleWaitsForItsAppearEffect() {
		int n = Inventory.countItem(1);
		// The role is placed at (100,110) once its appear effect has played; the script is held
		// while effectPlayer is set.
		run(new String[][] { { "载入人物", "13", "100", "110", "0", "0", "1" }, { "获取道具", "1", "1" } });
		assertNotNull(scene.effectPlayer);
		assertEquals(n, Inventory.countItem(1));
		for (int i = 0; i < 50 && scene.effectPlayer != null; i++) {
			frame();
		}
		assertNull(scene.effectPlayer);
		BattleUnit u = scene.findUnit((short) 13);
		assertEquals(100, u.x);
		assertEquals(110, u.y);
		frame();
		assertEquals(n + 1, Inventory.countItem(1));
	}

	@Test
	public void sceneChangeInAScriptGoesOnOnTheNewMap() {
		int n = Inventory.countItem(1);
		// sceneId changes at once, and the next line runs on the new map in the following frame.
		run(new String[][] { { "换场景", "2", "1" }, { "获取道具", "1", "1" } });
		assertEquals(2, Actions.sceneId);
		frame();
		assertEquals(n + 1, Inventory.countItem(1));
		assertFalse(scene.script.running);
	}
}
