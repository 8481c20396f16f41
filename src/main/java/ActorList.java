/**
 * The actors of the current map (scene.entities): units (kind 1) and treasure boxes (kind 12),
 * sorted into depth order (by y) by refresh, which MapLoader.paint calls before drawing them.
 */
public final class ActorList {
	Actor[] actors;

	/** The name BattleUnit calls; the copy is ArrayUtil's. */
	public static Actor[] append(Actor[] list, Actor a) {
		return ArrayUtil.append(list, a);
	}

	private int indexOf(Actor a) {
		for (int i = 0; actors != null && i < actors.length; i++) {
			if (actors[i] == a) {
				return i;
			}
		}
		return -1;
	}

	/** Adds a unit (or box) that is not yet on the map. */
	public final void add(Actor a) {
		if (a != null && indexOf(a) < 0) {
			actors = append(actors, a);
		}
	}

	/** Puts back a unit taken off with detach. */
	public final void attach(BattleUnit u) {
		add(u);
	}

	/** Takes a unit off the map (its slot becomes null until compact). */
	public final void detach(BattleUnit u) {
		int i = indexOf(u);
		if (i >= 0) {
			actors[i] = null;
		}
	}

	/** Drops the scene's references to a removed unit. */
	public final void unlink(BattleUnit u) {
		GameScene s = GameMain.instance.scene;
		if (s.focusUnit == u) {
			s.focusUnit = null;
		}
		if (s.engagedUnit == u) {
			s.engagedUnit = null;
		}
	}

	/** Removes the empty slots. */
	public final void compact() {
		Actor[] list = null;
		for (int i = 0; actors != null && i < actors.length; i++) {
			if (actors[i] != null) {
				list = append(list, actors[i]);
			}
		}
		actors = list;
	}

	/** Sorts the actors by their feet (y) for drawing; empty slots go last. */
	public final void refresh() {
		for (int i = 1; actors != null && i < actors.length; i++) {
			Actor a = actors[i];
			int j = i - 1;
			for (; j >= 0 && a != null && (actors[j] == null || actors[j].y > a.y); j--) {
				actors[j + 1] = actors[j];
			}
			actors[j + 1] = a;
		}
	}

	/**
	 * Puts the party on the map: the leader (party[0]) is steered by the keys, the others follow its trail.
	 */
	public final void setParty(BattleUnit[] party) {
		for (int i = 0; party != null && i < party.length; i++) {
			BattleUnit u = party[i];
			u.aiMode = 1;
			u.inParty = true;
			u.autoPath = i > 0;
			if (indexOf(u) < 0) {
				if (i > 0) {
					u.setPosition(party[0].x, party[0].y);
					u.setDirection(party[0].direction);
				}
				actors = append(actors, u);
			}
		}
		if (party != null && party.length > 0) {
			if (party[0].trail == null) {
				party[0].initTrail();
			} else {
				party[0].rebuildTrail();
			}
		}
	}

	/** True if one of rects touches a box of that type of an actor not in skip. */
	public final boolean collides(short[] rects, Actor[] skip, int boxType) {
		for (int i = 0; rects != null && actors != null && i < actors.length; i++) {
			Actor a = actors[i];
			if (a == null || !a.enabled || !a.visible) {
				continue;
			}
			boolean skipped = false;
			for (int k = 0; skip != null && k < skip.length; k++) {
				skipped |= skip[k] == a;
			}
			if (skipped) {
				continue;
			}
			short[] boxes = a.kind == 12 ? ((TreasureBox) a).getBoxesOfType(boxType) : ((BattleUnit) a).getAttackRect(boxType);
			if (MapLoader.touches(rects, boxes)) {
				return true;
			}
		}
		return false;
	}
}
