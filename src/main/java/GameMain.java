import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and main loop. Keys reach the handlers as Keys.leftSoftKey /
 * Keys.rightSoftKey, the game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) or the raw digit code.
 */
public final class GameMain extends Canvas implements Runnable {
	static GameMain instance;
	static Random random = new Random();
	int tick;
	short screenWidth, screenHeight;
	int keyStates;
	boolean transitioning;
	ConfirmDialog dialog;
	boolean dialogOpen;
	GameScene scene;
	boolean running;
	/** true while the title menu shows; titleIndex is its cursor. */
	boolean onTitle = true;
	byte titleIndex;
	String[] notice;
	private int noticeEnd;
	private int[] keyQueue = new int[16];
	private int keyCount;
	private static final String[] titleItems = { "新游戏", "继续游戏", "退出" };

	GameMain() {
		instance = this;
		setFullScreenMode(true);
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		scene = new GameScene();
	}

	void start() {
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long t = System.currentTimeMillis();
			frame();
			repaint();
			serviceRepaints();
			long rest = 60 - (System.currentTimeMillis() - t);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame: queued keys, then the state update. */
	void frame() {
		tick++;
		int n;
		int[] keys;
		synchronized (this) {
			n = keyCount;
			keys = new int[n];
			System.arraycopy(keyQueue, 0, keys, 0, n);
			keyCount = 0;
		}
		for (int i = 0; i < n; i++) {
			handleKey(keys[i]);
		}
		if (!onTitle) {
			scene.update();
		}
		// a lost battle that is neither a story battle nor must-win sends the game to the title (BattleStats phase 6)
		if (BattleState.nextState == Actions.mainScreen) {
			BattleState.nextState = 0;
			Main.instance.showMenu();
		}
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = (short) w;
		screenHeight = (short) h;
	}

	/** Maps a device key code to what the handlers take. */
	int mapKey(int keyCode) {
		if (keyCode == -6) {
			return Keys.leftSoftKey;
		}
		if (keyCode == -7) {
			return Keys.rightSoftKey;
		}
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return keyCode;
		}
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	protected void keyPressed(int keyCode) {
		int key = mapKey(keyCode);
		if (key > 0 && key < 32) {
			keyStates |= 1 << key;
		}
		synchronized (this) {
			if (keyCount < keyQueue.length) {
				keyQueue[keyCount++] = key;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		int key = mapKey(keyCode);
		if (key > 0 && key < 32) {
			keyStates &= ~(1 << key);
		}
	}

	protected void pointerPressed(int x, int y) {
		if (scene.mail != null && !dialogOpen) {
			scene.mail.onPointer(x, y);
		}
	}

	/** Key dispatch: the confirm box, the title menu, then the scene's own order. */
	void handleKey(int key) {
		if (key == 0) {
			return;
		}
		if (dialogOpen && dialog != null) {
			dialog.keyPressed(key);
		} else if (onTitle) {
			titleKey(key);
		} else {
			scene.keyPressed(key);
		}
	}

	private void titleKey(int key) {
		if (key == Canvas.UP) {
			titleIndex = (byte) ((titleIndex + titleItems.length - 1) % titleItems.length);
		} else if (key == Canvas.DOWN) {
			titleIndex = (byte) ((titleIndex + 1) % titleItems.length);
		} else if (key == Canvas.FIRE || key == Keys.leftSoftKey) {
			if (titleIndex == 0) {
				newGame();
			} else if (titleIndex == 1) {
				continueGame(0, "没有存档");
			} else {
				running = false;
				Main.instance.stopMusic();
				Main.instance.notifyDestroyed();
			}
		}
	}

	/** New game: everything reset, the leader from the team data, the first scene. */
	void newGame() {
		Actions.reset();
		scene = new GameScene();
		scene.addHero((short) 1);
		onTitle = false;
		// the opening (chapter 1) is auto event 1 of /data/autoEvent.txt
		Actions.autoIndex = 1;
		EventScript.autoRunning = true;
		scene.changeScene((short) 1, (byte) 1);
	}

	/** Continue (slot 0) or the save screen's load: the saved game, the leader where it was saved; the
	 *  notice "empty" when the slot holds none. */
	boolean continueGame(int slot, String empty) {
		if (!Actions.load(slot)) {
			showMessage(empty, true);
			return false;
		}
		scene = new GameScene();
		onTitle = false;
		short x = Actions.party[0].x;
		short y = Actions.party[0].y;
		scene.changeScene(Actions.sceneId, (byte) 1);
		scene.placeLeader(x, y);
		return true;
	}

	/** Back to the title menu. */
	void showTitle() {
		onTitle = true;
		titleIndex = 0;
		dialogOpen = false;
		dialog = null;
		Main.instance.stopMusic();
		scene = new GameScene();
	}

	/** A short notice over the screen; "#" ends a line (Skill.learnLog). */
	void showMessage(String text, boolean flag) {
		notice = ArrayUtil.split(text.endsWith("#") ? text.substring(0, text.length() - 1) : text, "#");
		noticeEnd = tick + 25;
	}

	/** A modal box; action 1 resumes the script when it closes. */
	void showMessage(String text, byte type, int action) {
		dialog = new ConfirmDialog();
		dialog.action = (byte) action;
		dialog.show(text, type);
		dialogOpen = true;
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (onTitle) {
			paintTitle(g);
		} else {
			scene.paint(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (dialogOpen && dialog != null) {
			dialog.paint(g);
		}
		if (notice != null) {
			if (tick > noticeEnd) {
				notice = null;
			} else {
				Font f = Font.getDefaultFont();
				int w = 0;
				for (int i = 0; i < notice.length; i++) {
					w = Math.max(w, f.stringWidth(notice[i]) + 12);
				}
				int h = notice.length * f.getHeight() + 8;
				int y = screenHeight / 3;
				g.setColor(0x202020);
				g.fillRect((screenWidth - w) / 2, y, w, h);
				g.setColor(0xffffff);
				g.drawRect((screenWidth - w) / 2, y, w - 1, h - 1);
				g.setFont(f);
				for (int i = 0; i < notice.length; i++) {
					g.drawString(notice[i], screenWidth / 2, y + 4 + i * f.getHeight(), Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	private void paintTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Font f = Font.getDefaultFont();
		g.setFont(f);
		for (int i = 0; i < titleItems.length; i++) {
			g.setColor(i == titleIndex ? 0xffff00 : 0xffffff);
			g.drawString(titleItems[i], screenWidth / 2, screenHeight / 2 + (i - 1) * (f.getHeight() + 10),
					Graphics.TOP | Graphics.HCENTER);
		}
	}
}
