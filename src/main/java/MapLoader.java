import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current map (scene.mapLoader, also scene.collision): background, collision and occluder
 * rectangles, encounter zones, the map's units and treasure boxes, the party's walk, the camera.
 * <p>
 * A map file (/map/map&lt;sceneId&gt;.txt) is UTF-8 text of TAB-separated sections, each closed by "end":
 * <pre>
 * size:        width  height
 * background:  picture in the pics directory
 * music:       music file
 * type:        map type (2 = random encounters)
 * start:       entry  x  y  direction              (one row per entry)
 * block:       x  y  w  h                          (walls)
 * cover:       x  y  w  h                          (layer 2: background drawn again over the units)
 * zone:        x  y  w  h  enemyId...              (encounter zones)
 * unit:        roleId  x  y  direction  aiMode  patrol "x,y,w,h" or 0
 * </pre>
 * Treasure boxes come from /bin/treasureBox.txt: the rows whose key is the scene id.
 */
public final class MapLoader {
	private String mapPath;
	private String picsPath = "/map/pics";
	private int pathScene = -1; // scene the map path was set for
	private Image background;
	private short[] blockRects;
	private short[] coverRects;
	int camX, camY; // map pixel at the view's top-left
	private boolean wasRunning; // script state of the last frame
	private BattleUnit cooling; // monster that just fought: no new engagement until the leader has left it

	public final void setMapPath(String path) {
		mapPath = path;
		pathScene = Actions.sceneId;
	}

	public final void setPicsPath(String path) {
		picsPath = path;
	}

	/** True if one of the flat x,y,w,h rects touches a wall. */
	public final boolean blocks(short[] rects) {
		return touches(rects, blockRects);
	}

	/** Rects of a layer: 1 walls, 2 occluders. */
	public final short[] getLayerRects(int layer) {
		return layer == 1 ? blockRects : layer == 2 ? coverRects : null;
	}

	/** True if one of the flat x,y,w,h rects of a touches one of b. */
	static boolean touches(short[] a, short[] b) {
		for (int i = 0; a != null && i + 3 < a.length; i += 4) {
			for (int j = 0; b != null && j + 3 < b.length; j += 4) {
				if (ArrayUtil.intersects(a[i], a[i + 1], a[i + 2], a[i + 3], b[j], b[j + 1], b[j + 2], b[j + 3])) {
					return true;
				}
			}
		}
		return false;
	}

	private static short[] flat(String[][] rows) {
		short[] out = null;
		for (int i = 0; rows != null && i < rows.length; i++) {
			for (int k = 0; k < 4; k++) {
				out = ArrayUtil.append(out, ArrayUtil.parseShort(rows[i][k]));
			}
		}
		return out;
	}

	/**
	 * Loads the map of a scene: its units, the party (the leader at Actions.arrivalTarget if set, else at
	 * the map's start for entry) and its treasure boxes. False if the map file is missing.
	 */
	public final boolean load(int sceneId, int entry) {
		GameScene s = GameMain.instance.scene;
		if (mapPath == null || sceneId != pathScene) {
			mapPath = "/map/map" + sceneId + ".txt";
			picsPath = "/map/pics";
			pathScene = sceneId;
		}
		String text = ArrayUtil.readText(mapPath);
		String[][] rows = ArrayUtil.parseSections(text, "size:", "end", null, "\t");
		if (rows == null) {
			return false;
		}
		s.width = ArrayUtil.parseShort(rows[0][0]);
		s.height = ArrayUtil.parseShort(rows[0][1]);
		rows = ArrayUtil.parseSections(text, "background:", "end", null, "\t");
		background = rows != null ? ImageLoader.loadImage(picsPath + "/" + rows[0][0], 0) : null;
		rows = ArrayUtil.parseSections(text, "music:", "end", null, "\t");
		if (rows != null) {
			Actions.bgm = rows[0][0];
		}
		rows = ArrayUtil.parseSections(text, "type:", "end", null, "\t");
		s.mapType = rows != null ? ArrayUtil.parseByte(rows[0][0]) : 0;
		blockRects = flat(ArrayUtil.parseSections(text, "block:", "end", null, "\t"));
		coverRects = flat(ArrayUtil.parseSections(text, "cover:", "end", null, "\t"));
		rows = ArrayUtil.parseSections(text, "zone:", "end", null, "\t");
		s.encounterZones = null;
		for (int i = 0; rows != null && i < rows.length; i++) {
			short[] zone = new short[rows[i].length];
			for (int k = 0; k < zone.length; k++) {
				zone[k] = ArrayUtil.parseShort(rows[i][k]);
			}
			s.encounterZones = ArrayUtil.append(s.encounterZones, zone);
		}
		s.entities = new ActorList();
		s.engagedUnit = null;
		cooling = null;
		rows = ArrayUtil.parseSections(text, "unit:", "end", null, "\t");
		for (int i = 0; rows != null && i < rows.length; i++) {
			short role = ArrayUtil.parseShort(rows[i][0]);
			BattleUnit u;
			if (Actions.indexOf(role) >= 0 || (u = Actions.createUnit(role, null)) == null) {
				continue;
			}
			u.setPosition(ArrayUtil.parseShort(rows[i][1]), ArrayUtil.parseShort(rows[i][2]));
			u.setDirection(ArrayUtil.parseByte(rows[i][3]));
			u.aiMode = ArrayUtil.parseByte(rows[i][4]);
			if (!rows[i][5].equals("0")) {
				u.patrolBounds = ArrayUtil.splitShorts(rows[i][5], ",");
				u.aiEnabled = true;
			}
			s.entities.add(u);
		}
		BattleUnit[] party = Actions.party;
		if (party != null && party.length > 0) {
			BattleUnit leader = party[0];
			short[] target = Actions.arrivalTarget;
			rows = ArrayUtil.parseSections(text, "start:", "end", null, "\t");
			if (target != null) {
				leader.setPosition(target[0] + target[2] / 2, target[1] + target[3] / 2);
			} else {
				for (int i = 0; rows != null && i < rows.length; i++) {
					if (ArrayUtil.parseShort(rows[i][0]) == entry) {
						leader.setPosition(ArrayUtil.parseShort(rows[i][1]), ArrayUtil.parseShort(rows[i][2]));
						leader.setDirection(ArrayUtil.parseByte(rows[i][3]));
					}
				}
			}
			leader.trail = null;
			s.entities.setParty(party);
			Actions.updateFollowers();
		}
		TreasureBox.loadBoxData();
		for (int j = 0; TreasureBox.boxKeys != null && j < TreasureBox.boxKeys.length; j++) {
			if (TreasureBox.boxKeys[j] == sceneId) {
				s.entities.add(new TreasureBox(TreasureBox.boxIds[j]));
			}
		}
		moveCamera(true);
		return true;
	}

	/** The direction (0 down, 1 up, 2 left, 3 right) of the held key, -1 for none. */
	private static int heldDirection() {
		int keys = GameMain.instance.keyStates;
		if (ArrayUtil.isKeyDown(keys, Canvas.UP)) {
			return 1;
		}
		if (ArrayUtil.isKeyDown(keys, Canvas.DOWN)) {
			return 0;
		}
		if (ArrayUtil.isKeyDown(keys, Canvas.LEFT)) {
			return 2;
		}
		if (ArrayUtil.isKeyDown(keys, Canvas.RIGHT)) {
			return 3;
		}
		return -1;
	}

	/** One frame of map play: the leader on held keys, every unit's moves and AI, the camera. */
	public final void update() {
		GameScene s = GameMain.instance.scene;
		BattleUnit leader = BattleState.getLeader();
		if (s.entities == null || leader == null) {
			return;
		}
		boolean running = s.script.running;
		int dir = heldDirection();
		if (dir >= 0 && !running && !leader.isMoving && !leader.isRetreating && !GameMain.instance.transitioning) {
			leader.setDirection(dir);
			leader.stepMove();
			if (s.turn == null) {
				short[] box = leader.getAttackRect(1);
				s.script.onAreaTouched(box);
				s.script.checkTriggers(box);
				s.script.checkMapEvent(box);
			}
		} else if (!leader.isMoving) {
			leader.updateWaiting();
		}
		if (cooling != null && s.engagedUnit == null
				&& (Math.abs(leader.x - cooling.x) > 64 || Math.abs(leader.y - cooling.y) > 64)) {
			cooling = null;
		}
		Actor[] list = s.entities.actors;
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i] == null || list[i].kind != 1) {
				continue;
			}
			BattleUnit u = (BattleUnit) list[i];
			u.updateMovement();
			u.updateQueued();
			if (u.repeating) {
				u.updateRepeat();
			}
			if (!u.inParty && (u.aiMode == 2 || u.aiMode == 3)) {
				if (!running) {
					u.randomizeMode();
				} else if (!wasRunning) {
					u.resetWait();
				}
				if (u.aiMode == 2) {
					u.updateWaiting();
				} else if (u.enabled && u.visible && u != cooling && s.turn == null) {
					u.updateAi();
					if (s.engagedUnit == u) {
						cooling = u;
					}
				}
			}
		}
		wasRunning = running;
		moveCamera(false);
	}

	/**
	 * Keeps the view on the leader, or on scene.focusX/focusY or focusUnit while focusActive. While
	 * !focusLocked the view pans there and, on arrival, locks and resumes the waiting script.
	 */
	private void moveCamera(boolean snap) {
		GameScene s = GameMain.instance.scene;
		BattleUnit leader = BattleState.getLeader();
		int tx = 0, ty = 0;
		if (s.focusActive) {
			if (s.focusMode == 1 && s.focusUnit != null) {
				tx = s.focusUnit.x;
				ty = s.focusUnit.y;
			} else {
				tx = s.focusX;
				ty = s.focusY;
			}
		} else if (leader != null) {
			tx = leader.x;
			ty = leader.y;
		}
		int sw = GameMain.instance.screenWidth, sh = GameMain.instance.screenHeight;
		int cx = Math.max(0, Math.min(tx - sw / 2, s.width - sw));
		int cy = Math.max(0, Math.min(ty - sh / 2, s.height - sh));
		if (snap || s.focusLocked) {
			camX = cx;
			camY = cy;
			return;
		}
		camX += Math.max(-8, Math.min(8, cx - camX));
		camY += Math.max(-8, Math.min(8, cy - camY));
		if (camX == cx && camY == cy) {
			s.focusLocked = true;
			if (s.script.running) {
				s.script.advance(0);
			}
		}
	}

	/** FIRE opens the treasure box the leader faces, or runs the event he touches; the left soft key opens the menu. */
	public final void keyPressed(int key) {
		GameScene s = GameMain.instance.scene;
		BattleUnit leader = BattleState.getLeader();
		if (s.script.running || s.entities == null || leader == null) {
			return;
		}
		if (key == Canvas.FIRE) {
			short[] front = leader.getStepRect();
			Actor[] list = s.entities.actors;
			for (int i = 0; list != null && i < list.length; i++) {
				if (list[i] != null && list[i].kind == 12 && ((TreasureBox) list[i]).openState == 0
						&& touches(front, ((TreasureBox) list[i]).getBoxesOfType(0))) {
					open((TreasureBox) list[i]);
					return;
				}
			}
			s.script.checkTriggers(leader.getAttackRect(1));
			if (s.script.triggered && s.script.triggeredEvent != null) {
				s.script.start(s.script.triggeredEvent);
			}
		} else if (key == Keys.leftSoftKey) {
			BattleUI.enter(0);
		}
	}

	/** Gives the box's gold, items and equipment once and records it as opened. */
	private static void open(TreasureBox box) {
		box.openState = 1;
		if (box.animPlayer != null) {
			box.animPlayer.setSequence(1);
			box.animPlayer.setFrame(0);
		}
		Actions.openedChests = ArrayUtil.append(Actions.openedChests, box.unitId);
		StringBuffer text = new StringBuffer("获得");
		if (box.bonusGold > 0) {
			Actions.addMoney(box.bonusGold);
			text.append("银两").append(box.bonusGold).append(' ');
		}
		for (int i = 0; box.bonusItems != null && i < box.bonusItems.length; i++) {
			Inventory.addItem(box.bonusItems[i][0], box.bonusItems[i][1]);
			short k = Inventory.indexOf(box.bonusItems[i][0]);
			text.append(k >= 0 ? Inventory.itemNames[k] : "").append('x').append(box.bonusItems[i][1]).append(' ');
		}
		for (int i = 0; box.bonusEffects != null && i < box.bonusEffects.length; i++) {
			for (int n = 0; n < box.bonusEffects[i][1]; n++) {
				Actions.addEquip(box.bonusEffects[i][0], box.bonusEffects[i][2]);
			}
		}
		box.bonusGold = 0;
		box.bonusItems = null;
		box.bonusEffects = null;
		GameMain.instance.showMessage(text.toString().trim(), true);
	}

	/** Background, the actors in depth order, the occluders, then the debug overlays. */
	public final void paint(Graphics g) {
		GameScene s = GameMain.instance.scene;
		g.setColor(0);
		g.fillRect(0, 0, GameMain.instance.screenWidth, GameMain.instance.screenHeight);
		g.translate(-camX, -camY);
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (s.entities != null) {
			s.entities.refresh();
			Actor[] list = s.entities.actors;
			boolean leaderDrawn = false;
			for (int i = 0; list != null && i < list.length; i++) {
				if (list[i] == null || !list[i].visible) {
					continue;
				}
				if (list[i].kind == 12) {
					((TreasureBox) list[i]).drawBox(g);
				} else {
					((BattleUnit) list[i]).draw(g);
				}
				leaderDrawn |= Actions.party != null && list[i] == Actions.party[0];
			}
			// a take-off (BattleUnit.beginAttack) takes the leader off the list, not off the screen
			if (!leaderDrawn && Actions.party != null && Actions.party.length > 0 && Actions.party[0].visible) {
				Actions.party[0].draw(g);
			}
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		for (int i = 0; background != null && coverRects != null && i + 3 < coverRects.length; i += 4) {
			g.clipRect(coverRects[i], coverRects[i + 1], coverRects[i + 2], coverRects[i + 3]);
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(cx, cy, cw, ch);
		}
		if (DebugFlags.enabled) {
			drawRects(g, blockRects, 0xFF0000);
			drawRects(g, coverRects, 0x0000FF);
			for (int i = 0; s.encounterZones != null && i < s.encounterZones.length; i++) {
				drawRects(g, s.encounterZones[i], 0xFFFF00);
			}
			Actor[] list = s.entities != null ? s.entities.actors : null;
			for (int i = 0; list != null && i < list.length; i++) {
				if (list[i] != null && list[i].kind == 12) {
					((TreasureBox) list[i]).drawDebugBoxes(g);
				} else if (list[i] != null) {
					((BattleUnit) list[i]).drawDebug(g);
				}
			}
			s.script.paintAreas(g);
			s.script.paintMarkers(g);
		}
		g.translate(camX, camY);
	}

	private static void drawRects(Graphics g, short[] r, int color) {
		g.setColor(color);
		for (int i = 0; r != null && i + 3 < r.length; i += 4) {
			g.drawRect(r[i], r[i + 1], r[i + 2], r[i + 3]);
		}
	}
}
