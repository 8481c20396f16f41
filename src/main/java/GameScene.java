import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game scene held in GameMain.instance.scene: the current map with its actors, the event
 * script, dialogs, chapter cut-scenes, the battle, menus, shop, save screen and the script's
 * screen effects.
 */
public final class GameScene {
	EventScript script = new EventScript();
	byte state;
	MenuScreen menu;
	MenuScreen shop;
	SaveScreen saveScreen;
	GameWorld mail;
	SceneLoader story;
	boolean sceneChanged;
	BattleUnit player;
	DialogBox dialog;
	boolean inDialog;
	AnimationPlayer emotionIcon;
	ActorList entities;
	Battle turn;
	BattleUnit engagedUnit;
	boolean suspended;
	boolean encountersOn = true;
	byte mapType;
	short[][] encounterZones;
	byte zoneIndex;
	int width, height;
	MapLoader collision;
	MapLoader mapLoader;
	short[] pendingIds;
	boolean hideFlag, busyMove, waitingMove;
	short[] moveSprite;
	AnimationPlayer teleportEffect, effectPlayer;
	byte endType, endMode;
	boolean shaking;
	boolean continuousBlack;
	String restText;
	long restTime, restStart;
	boolean resting;
	short focusX, focusY;
	byte focusMode;
	BattleUnit focusUnit;
	boolean focusLocked, focusActive;
	EffectList effects;
	/** 动画: one-shot AnimationPlayers (Actor[] as ArrayUtil.append builds it). */
	Actor[] animations;
	byte[] animSpeeds;
	String blackText;
	long blackStart;
	int blackDuration;
	boolean blackActive;
	AnimationPlayer specialPlayer;
	Image specialImage;
	int specialMargin;
	String[] specialText;
	int specialX;
	boolean specialActive;
	int specialDelay;
	int flashTime;
	boolean flashing, flashActive;

	/** The chapter script read by 章节 (showChapter). */
	static final String CHAPTER_FILE = "/data/chapter.txt";
	/** Fade level 0 (clear) .. FADE_STEPS (black) and its direction: -1 none, 0 in, 1 out. */
	static final int FADE_STEPS = 8;
	int fadeLevel;
	int fadeDir = -1;
	/** 章节1 title card: its text, area and end time. */
	String cardText;
	short[] cardRect;
	long cardEnd;
	/** Letterbox bar height shown now (上下拉屏 / 恢复拉屏). */
	int letterboxShown;

	public final void setState(byte s) {
		state = s;
		// a chapter that ends by changing the state is dropped
		if (story != null) {
			endStory();
		}
	}

	/** A chapter has ended: the map's music again, and the script that showed it goes on. */
	private void endStory() {
		story = null;
		playMapMusic();
		resume();
	}

	/** The map's music (Actions.bgm) from its start. */
	private void playMapMusic() {
		if (DebugFlags.musicOn) {
			Main.instance.stopMusic();
			Main.instance.playMusic(Actions.bgm, -1, DebugFlags.volume);
		}
	}

	public final BattleUnit findUnit(short id) {
		for (int i = 0; entities != null && entities.actors != null && i < entities.actors.length; i++) {
			if (entities.actors[i] != null && entities.actors[i].kind == 1 && entities.actors[i].unitId == id) {
				return (BattleUnit) entities.actors[i];
			}
		}
		short k = Actions.indexOf(id);
		return k >= 0 ? Actions.party[k] : null;
	}

	/** Resumes a script line that waits without having called advance(1). */
	private void resume() {
		if (script.running) {
			script.advance(0);
		}
	}

	/** Leader (role 1) built from the team data, as 加入队伍 builds a hero. */
	final void addHero(short id) {
		String team = ArrayUtil.readText("/data/team.txt");
		BattleUnit r = Actions.createUnit(id, team);
		Actions.loadCustom(r, team);
		if (r != null && r.statsReady) {
			Actions.applyStats(r, ArrayUtil.extractSection(team,
					new StringBuffer().append("role").append(r.unitId).append(":").toString(),
					new StringBuffer().append("role").append(r.unitId).append("end").toString()));
			r.statBonuses[3] = r.getSpeedTotal();
			r.statBonuses[5] = r.getDodgeTotal();
		}
	}

	/** Puts the leader at a saved position after the map has loaded (Continue). */
	final void placeLeader(short x, short y) {
		BattleUnit leader = Actions.party[0];
		leader.setPosition(x, y);
		Actions.resetTrail();
		Actions.updateFollowers();
	}

	/**
	 * Loads a map: units, party and boxes through the map loader, then its events, the auto
	 * event and its music. A script waiting on the line that asked for the change goes on.
	 */
	public final void changeScene(short sceneId, byte entry) {
		resume();
		GameMain.instance.transitioning = true;
		// a key held through an exit does not walk the leader on, e.g. straight back out
		GameMain.instance.keyStates = 0;
		Actions.sceneId = sceneId;
		if (mapLoader == null) {
			mapLoader = collision = new MapLoader();
		}
		mapLoader.load(sceneId, entry);
		effects = new EffectList();
		animations = null;
		animSpeeds = null;
		player = BattleState.getLeader();
		focusLocked = true;
		focusActive = false;
		focusUnit = null;
		pendingIds = null;
		script.loadEvents(new StringBuffer().append("/data/event").append(sceneId).append(".txt").toString(),
				Actions.stage);
		script.loadMapEvents(sceneId);
		if (EventScript.autoRunning) {
			EventScript.autoRunning = false;
			if (EventScript.autoEvents == null) {
				EventScript.loadAutoEvents();
			}
			script.runAutoEvent(Actions.autoIndex);
		}
		playMapMusic();
		GameMain.instance.transitioning = false;
	}

	public final void startBattle() {
		// the monster that caught the leader, else the encounter zone the leader stepped in
		short[] zone = encounterZones != null && zoneIndex >= 0 && zoneIndex < encounterZones.length
				? encounterZones[zoneIndex] : null;
		turn = new Battle(Battle.encounterIds(engagedUnit, zone));
		if (turn.allyCount == 0) {
			turn = null;
			return;
		}
		BattleState.busy = true;
	}

	public final void startBattle(String[] script, int from) {
		// the argument is the comma list of enemy ids; the script waits for finishTurn
		turn = new Battle(from < script.length ? ArrayUtil.splitShorts(script[from], ",") : null);
		turn.scripted = true;
		BattleState.busy = true;
	}

	public final void finishTurn() {
		Battle b = turn;
		turn = null;
		b.end();
		BattleState.busy = false;
		ExpTable.battlePhase = 0;
		script.mustWin = false;
		script.storyBattle = false;
		// BattleStats resumes the script after a victory or a defeat; a flight (lastResult 0) is resumed here
		if (b.scripted && script.lastResult == 0) {
			script.advance(0);
		}
	}

	public final void cleanup() {
		// battle and map images go before the title menu
		turn = null;
		ImageLoader.checkMemory(0);
	}

	public final void buyItem(String kind, int shopId, String title, byte source) {
		shop = new MenuScreen();
		shop.openShop(kind, shopId, title, source);
	}

	public final void upgradeEquip() {
		shop = new MenuScreen();
		shop.openShop("升级装备", 0, "", (byte) 0);
	}

	public final void clear() {
		// the menu pages are drawn anew and no shop price column stays on
		MenuScreen.cachedList = MenuScreen.cachedDetail = null;
		ModeState.activeMode = null;
	}

	public final void showMail(String title, String text, int a, int ms, byte source, byte b) {
		// The 支付信息 screen: title and text in its message box and one row; the row or OK starts the
		// purchase (ms is its time limit), back leaves unpaid. Only a paid answer to a script's 发送
		// adds DebugFlags.pendingId to sentIds; one to the battle's sweep (source 2) sweeps the monsters.
		// Closing resumes the script when it asked (source 0).
		final GameWorld w = new GameWorld(Main.instance, GameMain.instance.screenWidth, GameMain.instance.screenHeight);
		final byte from = source;
		final long limit = ms;
		class Purchase implements Navigator, SessionListener {
			boolean done;

			public void onSelect(SceneObject item) {
				if (done || item == w.getBackButton()) {
					mail = null;
					if (from == 0) {
						script.advance(0);
					}
				} else {
					if (item instanceof CheckBox) {
						((CheckBox) item).setChecked(true);
					}
					w.showInput("正在连接");
					new Session(this, DebugFlags.pendingId).start(Session.serverUrl() + "?id=" + DebugFlags.pendingId, limit);
				}
			}

			public synchronized void onStatus(int tag, int code, String msg) {
				if (!done) {
					done = true;
					if (code == 0 && from == 0) {
						DebugFlags.sentIds = ArrayUtil.append(DebugFlags.sentIds, tag);
					} else if (code == 0 && from == 2 && turn != null) {
						turn.sweep();
					}
					w.hideInput();
					w.showDialog(msg);
				}
			}
		}
		w.setNavigator(new Purchase());
		w.setPayInfoShown(true);
		w.addItem(new CheckBox("确认支付"));
		w.showDialog(title + "|" + text);
		mail = w;
	}

	/** 对话: the entries "speakerId.text" from lines[from..] in the bottom box. */
	public final void showDialog(String[] lines, int from) {
		openDialog(lines, from, false);
	}

	/** 界面对话: the same at the top of the screen. */
	public final void showInterfaceDialog(String[] lines, int from) {
		openDialog(lines, from, true);
	}

	private void openDialog(String[] lines, int from, boolean top) {
		dialog = new DialogBox();
		dialog.entries = new String[lines.length - from];
		System.arraycopy(lines, from, dialog.entries, 0, dialog.entries.length);
		dialog.entryIndex = 0;
		dialog.skipping = top;
		dialog.showEntry();
		stopDialog();
		dialog.visible = true;
		inDialog = true;
	}

	/** Halts the leader while a dialog or choice shows. */
	public final void stopDialog() {
		GameMain.instance.keyStates = 0;
	}

	public final void closeDialog() {
		inDialog = false;
		dialog.close();
	}

	/** 清除BOSS/敌人/人物: removes up to amount units with that id from the map. */
	public final void clearUnits(short id, int amount) {
		BattleUnit u;
		for (int i = 0; i < amount && (u = findUnit(id)) != null; i++) {
			entities.detach(u);
			entities.unlink(u);
			entities.compact();
		}
		script.advance(0);
	}

	/** 复活: the party member with that id back to full health and mana. */
	public final void reviveRole(int id) {
		BattleUnit u = BattleState.getUnit(id);
		if (u != null && u.statsReady) {
			u.statBonuses[3] = u.getSpeedTotal();
			u.statBonuses[5] = u.getDodgeTotal();
			Actions.refreshUnits(new BattleUnit[] { u });
		}
		script.advance(0);
	}

	/** After someone left: the followers line up behind the leader again. */
	public final void refreshParty() {
		Actions.resetTrail();
	}

	/** 0: from black back to the map; 1: to black (then back, see update). */
	public final void fadeIn(byte dir) {
		fadeDir = dir;
		fadeLevel = dir == 0 ? FADE_STEPS : 0;
		if (dir == 0 && EventScript.showMonsters) {
			show();
		}
	}

	/** 结局: the ending screen; a key then returns to the title menu. */
	public final void finish() {
		state = 3;
		script.running = false;
		script.busy = false;
	}

	/** 章节 n: plays chapter n of the chapter script; the script goes on when it ends. */
	public final void showChapter(byte n) {
		story = new SceneLoader();
		if (!story.loadChapter(CHAPTER_FILE, n)) {
			story = null;
			resume();
		}
	}

	/** 章节1: a title card with the word, for two seconds or until a key. */
	public final void showChapterText(String word, int fx, int align, int sound, short[] rect) {
		cardText = word;
		cardRect = rect;
		cardEnd = System.currentTimeMillis() + 2000;
	}

	public final void refreshTask(int taskId) {
	}

	/** 隐藏地图怪 without fade: the map's monsters disappear at once. */
	public final void hide() {
		setMonstersVisible(false);
		EventScript.hideMonsters = false;
		resume();
	}

	/** 显示地图怪 without fade. */
	public final void show() {
		setMonstersVisible(true);
		if (fadeDir != 0) {
			resume();
		}
		EventScript.showMonsters = false;
	}

	private void setMonstersVisible(boolean v) {
		for (int i = 0; entities != null && entities.actors != null && i < entities.actors.length; i++) {
			if (entities.actors[i] != null && entities.actors[i].kind == 1
					&& ((BattleUnit) entities.actors[i]).patrolBounds != null) {
				entities.actors[i].visible = v;
				entities.actors[i].enabled = v;
			}
		}
	}

	/** True once a one-shot animation shows its last frame (or has none). */
	private static boolean step(AnimationPlayer a) {
		if (a.getFrame() >= a.getFrameCount() - 1) {
			return true;
		}
		a.nextFrame(false);
		return false;
	}

	/** One frame: the script, the active screen, then every waiting effect of the script. */
	public final void update() {
		script.update();
		if (turn != null) {
			turn.update();
		} else if (mail == null && story == null && state == 0 && !(dialog != null && dialog.visible)
				&& !(saveScreen != null && saveScreen.opened) && !(shop != null && shop.opened)
				&& mapLoader != null) {
			mapLoader.update();
		}
		long now = System.currentTimeMillis();
		if (teleportEffect != null && step(teleportEffect)) {
			teleportEffect = null;
			hideFlag = false;
			if (waitingMove) {
				waitingMove = false;
				short[] ms = moveSprite;
				moveSprite = null;
				script.moveRole(ms[0], ms[1], ms[2], ms[3], ms[5]);
			}
		}
		if (effectPlayer != null && step(effectPlayer)) {
			effectPlayer = null;
			if (moveSprite != null && moveSprite.length == 5) {
				short[] ms = moveSprite;
				moveSprite = null;
				EventScript.placeRole(ms[0], ms[1], ms[2], ms[3], ms[4]);
			}
			resume();
		}
		for (int i = 0; effects != null && effects.items != null && i < effects.items.length; i++) {
			EmotionSprite e = (EmotionSprite) effects.items[i];
			e.anim.setPosition(e.owner.x, e.owner.y - e.owner.height);
			if (e.expired || step(e.anim)) {
				effects.remove(i--);
				if (!e.expired) {
					script.advance(2);
				}
			}
		}
		for (int i = 0; animations != null && i < animations.length; i++) {
			if (animations[i] != null && GameMain.instance.tick % Math.max(1, animSpeeds[i]) == 0
					&& step((AnimationPlayer) animations[i])) {
				animations[i] = null;
				script.advance(2);
			}
		}
		if (resting && now - restStart >= restTime) {
			resting = false;
			resume();
		}
		if (blackActive && now - blackStart >= (blackDuration > 0 ? blackDuration : 1500)) {
			blackActive = false;
			resume();
		}
		if (specialActive) {
			if (specialPlayer != null) {
				specialPlayer.nextFrame(true);
			}
			if (specialDelay > 0) {
				specialDelay--;
			} else if ((specialX -= 2) < -specialWidth()) {
				specialActive = false;
				specialPlayer = null;
				specialImage = null;
				resume();
			}
		}
		if (cardText != null && now >= cardEnd) {
			cardText = null;
			resume();
		}
		if (fadeDir == 1 && ++fadeLevel >= FADE_STEPS) {
			if (EventScript.hideMonsters) {
				EventScript.hideMonsters = false;
				setMonstersVisible(false);
			}
			fadeDir = continuousBlack ? -1 : 0;
			if (continuousBlack) {
				resume();
			}
		} else if (fadeDir == 0 && --fadeLevel <= 0) {
			fadeLevel = 0;
			fadeDir = -1;
			resume();
		}
		if (BattleState.letterbox) {
			int target = BattleState.letterboxOff ? 0 : BattleState.letterboxTop;
			if (letterboxShown != target) {
				letterboxShown += letterboxShown < target ? Math.min(4, target - letterboxShown)
						: -Math.min(4, letterboxShown - target);
				if (letterboxShown == target) {
					if (BattleState.letterboxOff) {
						BattleState.letterbox = BattleState.letterboxActive = BattleState.letterboxOff = false;
					}
					resume();
				}
			}
		} else {
			letterboxShown = 0;
		}
		// no encounters and no monster moves while the screen fades or a teleport runs
		GameMain.instance.transitioning = fadeDir >= 0 || teleportEffect != null;
	}

	private int specialWidth() {
		int w = 0;
		for (int i = 0; specialText != null && i < specialText.length; i++) {
			w = Math.max(w, ArrayUtil.font.stringWidth(specialText[i]));
		}
		return w + 10;
	}

	/** Paint order: payment, shop (the battle opens it too), battle, chapter, save screen, menu, else the map. */
	public final void paint(Graphics g) {
		int w = GameMain.instance.screenWidth;
		int h = GameMain.instance.screenHeight;
		if (mail != null) {
			mail.draw(g);
		} else if (shop != null && shop.opened) {
			shop.paint(g);
		} else if (turn != null) {
			turn.paint(g);
		} else if (story != null) {
			story.draw(g);
		} else if (saveScreen != null && saveScreen.opened) {
			saveScreen.paint(g);
		} else if (state == 1 && menu != null) {
			menu.paint(g);
		} else if (state == 3) {
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			ArrayUtil.drawOutlined(g, endMode == 2 ? "未完待续" : "全剧终", w / 2, h / 2, 0xffffff, 0,
					Graphics.BASELINE | Graphics.HCENTER);
		} else {
			paintMap(g, w, h);
		}
	}

	private void paintMap(Graphics g, int w, int h) {
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		int dx = shaking ? GameMain.random.nextInt() % 4 : 0;
		int dy = shaking ? GameMain.random.nextInt() % 4 : 0;
		g.translate(dx, dy);
		if (mapLoader != null) {
			mapLoader.paint(g);
			g.setClip(0, 0, w, h);
			g.translate(-mapLoader.camX, -mapLoader.camY);
			for (int i = 0; effects != null && effects.items != null && i < effects.items.length; i++) {
				((EmotionSprite) effects.items[i]).anim.draw(g);
			}
			for (int i = 0; animations != null && i < animations.length; i++) {
				if (animations[i] != null) {
					((AnimationPlayer) animations[i]).draw(g);
				}
			}
			if (teleportEffect != null) {
				teleportEffect.draw(g);
			}
			if (effectPlayer != null) {
				effectPlayer.draw(g);
			}
			if (emotionIcon != null && dialog != null && dialog.visible) {
				emotionIcon.draw(g);
			}
			g.translate(mapLoader.camX, mapLoader.camY);
		}
		g.translate(-dx, -dy);
		g.setClip(0, 0, w, h);
		if (letterboxShown > 0) {
			g.setColor(0);
			g.fillRect(0, 0, w, letterboxShown);
			g.fillRect(0, h - Math.max(letterboxShown, BattleState.letterboxBottom * letterboxShown
					/ Math.max(1, BattleState.letterboxTop)), w, h);
		}
		if (flashing && flashActive && GameMain.instance.tick % Math.max(2, flashTime) == 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, w, h);
		}
		if (continuousBlack || fadeLevel >= FADE_STEPS) {
			g.setColor(0);
			g.fillRect(0, 0, w, h);
		} else if (fadeLevel > 0) {
			// every line darkened in turn: a stepped fade without alpha
			g.setColor(0);
			for (int y = 0; y < h; y += FADE_STEPS) {
				g.fillRect(0, y, w, fadeLevel);
			}
		}
		if (resting) {
			paintBlack(g, restText, w, h);
		}
		if (blackActive) {
			paintBlack(g, blackText, w, h);
		}
		if (specialActive) {
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			if (specialImage != null) {
				g.drawImage(specialImage, 0, h / 2, Graphics.LEFT | Graphics.VCENTER);
			}
			if (specialPlayer != null) {
				specialPlayer.setPosition(w / 4, h / 2);
				specialPlayer.draw(g);
			}
			for (int i = 0; specialText != null && i < specialText.length; i++) {
				ArrayUtil.drawOutlined(g, specialText[i], specialX, specialMargin + i * (ArrayUtil.fontHeight + 2),
						0xffffff, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (cardText != null) {
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			int x = cardRect != null ? cardRect[0] : w / 2;
			int y = cardRect != null && cardRect.length > 1 ? cardRect[1] : h / 2;
			ArrayUtil.drawOutlined(g, cardText, x, y, 0xffff00, 0, Graphics.TOP | Graphics.HCENTER);
		}
		if (dialog != null && dialog.visible) {
			dialog.draw(g);
		}
		if (script.teachingMode && script.teachText != null && turn == null) {
			ArrayUtil.drawOutlined(g, script.teachText, w / 2, h - 4, 0xffff00, 0,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	private void paintBlack(Graphics g, String text, int w, int h) {
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (text != null) {
			ArrayUtil.drawOutlined(g, text, w / 2, h / 2, 0xffffff, 0, Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	/** Key dispatch in the paint order; the map gets what no screen takes. */
	public final void keyPressed(int key) {
		if (mail != null) {
			mail.onKey(key);
		} else if (shop != null && shop.opened) {
			shop.keyPressed(key);
		} else if (turn != null) {
			BattleStats.handleKeyPress(key);
		} else if (story != null) {
			story.onKey(key);
			if (story != null && story.finished) {
				endStory();
			}
		} else if (saveScreen != null && saveScreen.opened) {
			saveScreen.keyPressed(key);
		} else if (dialog != null && dialog.visible) {
			dialog.handleKey(key);
		} else if (state == 1 && menu != null) {
			menu.keyPressed(key);
		} else if (state == 3) {
			Main.instance.showMenu();
		} else if (cardText != null) {
			if (key == Canvas.FIRE) {
				cardEnd = 0;
			}
		} else if (resting || blackActive || specialActive || fadeDir >= 0 || effectPlayer != null
				|| teleportEffect != null) {
			return;
		} else {
			if (script.teachingMode) {
				if (!teachKey(key)) {
					GameMain.instance.showMessage(script.teachText, true);
					return;
				}
				script.teachingMode = false;
				MenuScreen.helpText = null;
				resume();
			}
			if (mapLoader != null && !script.busy) {
				mapLoader.keyPressed(key);
			}
		}
	}

	/** Whether the key is the one 教学 names. */
	private boolean teachKey(int key) {
		String n = script.teachName;
		if (n.equals("左软键")) {
			return key == Keys.leftSoftKey;
		} else if (n.equals("右软键")) {
			return key == Keys.rightSoftKey;
		} else if (n.equals("上")) {
			return key == Canvas.UP;
		} else if (n.equals("下")) {
			return key == Canvas.DOWN;
		} else if (n.equals("左")) {
			return key == Canvas.LEFT;
		} else if (n.equals("右")) {
			return key == Canvas.RIGHT;
		}
		return key == Canvas.FIRE;
	}
}
