import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One turn-based battle (GameMain.instance.scene.turn, null outside battle). As BattleStats reads
 * them, allies are the monsters (each with a MonsterData statSheet; targets 10 + index) and
 * enemies the party (targets 0 + index). Every living hero picks a command (ExpTable.battlePhase
 * 2), then all units act once in speed order (phase 1). Victory shows the result (5) and, when
 * something dropped, the reward cells (10); defeat shows the result (6).
 */
public class Battle {
	static final String[] commands = { "攻击", "物品", "逃跑", "扫平", "商店", "防御" };
	/** Frames between two actions of a round, and frames before keys are taken. */
	static final int STEP = 12, INTRO = 8;

	BattleUnit actor;
	BattleUnit[] allies;
	BattleUnit[] enemies;
	int allyCount;
	int mode;
	boolean dirty;
	boolean inputLocked;
	boolean fleeBlocked;
	boolean escapeBlocked;
	ItemGrid menu;
	Result subMenu;
	/** Started by a script line: finishTurn resumes the script. */
	boolean scripted;
	BattleStats[] numbers;
	StripEffect[] strips;
	/** The reward cells of phase 10, null when nothing dropped. */
	ItemGrid rewards;

	/** enemies then allies; the per-unit flags below share this index. */
	private BattleUnit[] units;
	private boolean[] chosen;
	private boolean[] guarding;
	private BattleUnit[] order;
	private int orderIndex;
	private int wait;
	private int frames;
	private boolean pendingDefend;
	private short[] posX, posY;

	/** A battle against these enemy ids (one monster each, at most 4), with the party. */
	Battle(short[] enemyIds) {
		for (int i = 0; enemyIds != null && i < enemyIds.length; i++) {
			BattleUnit m = createMonster(enemyIds[i]);
			if (m != null && (allies == null || allies.length < 4)) {
				allies = append(allies, m);
			}
		}
		for (int i = 0; Actions.party != null && i < Actions.party.length; i++) {
			if (Actions.party[i] != null && Actions.party[i].statsReady) {
				enemies = append(enemies, Actions.party[i]);
			}
		}
		allyCount = allies == null ? 0 : allies.length;
		int heroCount = enemies == null ? 0 : enemies.length;
		units = new BattleUnit[heroCount + allyCount];
		posX = new short[units.length];
		posY = new short[units.length];
		for (int i = 0; i < units.length; i++) {
			boolean monster = i >= heroCount;
			int k = monster ? i - heroCount : i;
			int count = monster ? allyCount : heroCount;
			units[i] = monster ? allies[k] : enemies[k];
			posX[i] = (short) (240 * (k + 1) / (count + 1));
			posY[i] = (short) (monster ? 110 : 190);
			if (monster) {
				allies[k].x = posX[i];
				allies[k].y = posY[i];
			}
		}
		chosen = new boolean[units.length];
		guarding = new boolean[units.length];
		menu = new ItemGrid();
		fleeBlocked = GameMain.instance.scene.script.storyBattle;
		ExpTable.cursor = 1;
		beginRound();
	}

	/** One monster of the enemy table; null for an unknown id. */
	static BattleUnit createMonster(int id) {
		short row = MonsterData.indexOf(id);
		if (row < 0) {
			return null;
		}
		BattleUnit m = new BattleUnit();
		m.unitId = (short) id;
		m.name = MonsterData.names[row];
		m.statSheet = new MonsterData(id, m.name);
		m.width = 36;
		m.height = 36;
		short[] ids = m.statSheet.skillIds;
		if (ids != null && ids.length > 0) {
			m.skills = new Skill[ids.length];
			for (int i = 0; i < ids.length; i++) {
				m.skills[i] = new Skill(ids[i]);
				m.skills[i].currentLevel = 1;
			}
		}
		return m;
	}

	/** Monsters met in encounter zone zone ({x,y,w,h,enemyId...}) or as the map unit engaged. */
	static short[] encounterIds(BattleUnit engaged, short[] zone) {
		short[] found = null;
		if (engaged != null) {
			MonsterData.load();
			for (int i = 0; MonsterData.ids != null && i < MonsterData.ids.length; i++) {
				if (ArrayUtil.parseShort(MonsterData.tags[i]) == engaged.unitId) {
					found = ArrayUtil.append(found, MonsterData.ids[i]);
				}
			}
		} else if (zone != null) {
			for (int i = 4; i < zone.length; i++) {
				found = ArrayUtil.append(found, zone[i]);
			}
		}
		// each kind comes in a group of range min..max
		short[] ids = null;
		for (int i = 0; found != null && i < found.length; i++) {
			MonsterData d = new MonsterData(found[i], null);
			int n = d.range == null ? 1 : ArrayUtil.randomRange(d.range[0], d.range[1]);
			for (int k = 0; k < n; k++) {
				ids = ArrayUtil.append(ids, found[i]);
			}
		}
		return ids;
	}

	private static BattleUnit[] append(BattleUnit[] a, BattleUnit u) {
		BattleUnit[] r = new BattleUnit[a == null ? 1 : a.length + 1];
		if (a != null) {
			System.arraycopy(a, 0, r, 0, a.length);
		}
		r[r.length - 1] = u;
		return r;
	}

	// ---- stats of both sides ----

	static int hp(BattleUnit u) {
		return u.statSheet != null ? u.statSheet.stats[0] : u.statBonuses[3];
	}

	static int maxHp(BattleUnit u) {
		return u.statSheet != null ? u.statSheet.stats[1] : u.getSpeedTotal();
	}

	static void setHp(BattleUnit u, int v) {
		v = Math.max(0, Math.min(v, Math.max(maxHp(u), hp(u))));
		if (u.statSheet != null) {
			u.statSheet.stats[0] = v;
		} else {
			u.statBonuses[3] = v;
		}
	}

	static boolean alive(BattleUnit u) {
		return u != null && hp(u) > 0;
	}

	/** A monster's base stats already hold its buffs (skillBonus); a hero's "with bonus" totals too. */
	static int attack(BattleUnit u) {
		return u.statSheet != null ? u.getBaseAttack() : u.getAttackWithBonus();
	}

	static int defense(BattleUnit u) {
		return u.statSheet != null ? u.getBaseDefense() : u.getDefenseWithBonus();
	}

	static int speed(BattleUnit u) {
		return u.statSheet != null ? u.getBaseSpeed() : u.getCritWithBonus();
	}

	private static int dodge(BattleUnit u) {
		return u.statSheet != null ? u.statSheet.stats[7] : u.getLifeWithBonus();
	}

	private static int roll() {
		return Math.abs(GameMain.random.nextInt()) % 100;
	}

	private int indexOf(BattleUnit u) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] == u) {
				return i;
			}
		}
		return -1;
	}

	/** Target code of BattleStats: 10 + monster index, or the hero index. */
	private BattleUnit target(int code) {
		if (code >= 10 && code - 10 < allyCount) {
			return allies[code - 10];
		}
		return code >= 0 && enemies != null && code < enemies.length ? enemies[code] : null;
	}

	// ---- command selection (BattleStats) ----

	/** Next living hero still without a command, or null. */
	private BattleUnit nextHero() {
		for (int i = 0; enemies != null && i < enemies.length; i++) {
			if (!chosen[i] && alive(enemies[i])) {
				return enemies[i];
			}
		}
		return null;
	}

	private void beginRound() {
		for (int i = 0; i < units.length; i++) {
			chosen[i] = false;
			guarding[i] = false;
		}
		clearReserved();
		order = null;
		actor = nextHero();
		ExpTable.battlePhase = 2;
		ExpTable.subPhase = 0;
	}

	/** The command of the actor is complete: the next hero chooses, or the round is fought. */
	public void finishSelection() {
		int i = indexOf(actor);
		if (i >= 0) {
			chosen[i] = true;
		}
		BattleUnit next = nextHero();
		ExpTable.subPhase = 0;
		if (next != null) {
			actor = next;
		} else {
			ExpTable.battlePhase = 1;
		}
	}

	/** Attack command: the list of the default attack (null cell) and the usable skills. */
	public void selectAttack() {
		menu = new ItemGrid(); // a used grid keeps the drawing mode of its earlier cells
		resetMenu(menu);
		menu.addProperty(null);
		for (int i = 0; actor.skills != null && i < actor.skills.length; i++) {
			Skill s = actor.skills[i];
			if (s != null && s.currentLevel > 0) {
				byte f = Skill.getTypeFlags(s.level)[0];
				if (f == 1 || f == 2) {
					menu.addProperty(s);
				}
			}
		}
		menu.selectedIndex = 0;
	}

	/** Defend command: the actor halves the damage it takes this round. */
	public void selectDefend() {
		actor.chosenCommand = 3;
		pendingDefend = true;
	}

	/** Item command: the items usable in battle. */
	public void selectItems() {
		menu = new ItemGrid();
		resetMenu(menu);
		for (int i = 0; Actions.inventory != null && i < Actions.inventory.length; i++) {
			if (Inventory.getItemSlots(Actions.inventory[i].itemId) > 0) {
				menu.addSkill(Actions.inventory[i]);
			}
		}
		menu.selectedIndex = (short) (menu.getItemCount() > 0 ? 0 : -1);
	}

	private static void resetMenu(ItemGrid g) {
		g.clearItems();
		g.setSlotSize(112, 18);
		g.setSlotGrid(2, 212, 120, 106);
	}

	/** Target codes of every living monster. */
	public byte[] getAllTargetIndices() {
		byte[] r = new byte[0];
		for (int i = 0; i < allyCount; i++) {
			if (alive(allies[i])) {
				r = ArrayUtil.append(r, 10 + i);
			}
		}
		return r;
	}

	/** The living heroes (BattleStats' enemies side). */
	public BattleUnit[] getLivingEnemies() {
		BattleUnit[] r = null;
		for (int i = 0; enemies != null && i < enemies.length; i++) {
			if (alive(enemies[i])) {
				r = append(r, enemies[i]);
			}
		}
		return r;
	}

	/** True while reward cells wait for the player after the result. */
	public boolean isTurnLocked() {
		return rewards != null;
	}

	/** Releases the numbers, strips and monster images of the fight. */
	public void cleanup() {
		numbers = null;
		strips = null;
		for (int i = 0; i < allyCount; i++) {
			allies[i].image = null;
		}
	}

	/** The paid sweep: every monster falls (the payment screen calls it when paid). */
	void sweep() {
		for (int i = 0; i < allyCount; i++) {
			if (alive(allies[i])) {
				damage(allies[i], hp(allies[i]));
			}
		}
		ExpTable.battlePhase = 1;
	}

	// ---- the round ----

	public void update() {
		frames++;
		if (mode == 0 && frames > INTRO) {
			mode = 1;
		}
		for (int i = numbers == null ? -1 : numbers.length - 1; i >= 0; i--) {
			numbers[i].update();
			if (!numbers[i].active) {
				numbers = BattleStats.removeDamageNumber(numbers, i);
			}
		}
		for (int i = 0; strips != null && i < strips.length; i++) {
			strips[i].update();
		}
		if (subMenu != null) {
			subMenu.frames++;
		}
		if (pendingDefend) {
			pendingDefend = false;
			finishSelection();
		}
		if (ExpTable.battlePhase == 3) {
			ExpTable.subPhase = 3;
			ExpTable.battlePhase = 2;
		} else if (ExpTable.battlePhase == 1 || ExpTable.battlePhase == 2 && actor == null) {
			// (a party that cannot choose goes straight to the fight)
			ExpTable.battlePhase = 1;
			fight();
		} else if (ExpTable.battlePhase == 5 && subMenu == null && rewards != null) {
			menu = rewards;
			rewards = null;
			inputLocked = false;
			ExpTable.battlePhase = 10;
		}
	}

	/** Phase 1: one action every STEP frames in speed order, then the next round. */
	void fight() {
		if (checkEnd()) {
			return;
		}
		if (order == null) {
			order = new BattleUnit[0];
			orderIndex = 0;
			for (int i = 0; i < units.length; i++) {
				if (units[i].statSheet != null || chosen[i]) {
					BattleUnit[] n = new BattleUnit[order.length + 1];
					int k = order.length;
					while (k > 0 && speed(order[k - 1]) < speed(units[i])) {
						n[k] = order[k - 1];
						k--;
					}
					System.arraycopy(order, 0, n, 0, k);
					n[k] = units[i];
					order = n;
				}
			}
			wait = 0;
		}
		if (wait > 0) {
			wait--;
		} else if (orderIndex < order.length) {
			BattleUnit u = order[orderIndex++];
			if (alive(u)) {
				if (u.statSheet != null) {
					monsterAct(u);
				} else {
					heroAct(u);
				}
				wait = STEP;
			}
		} else {
			endRound();
		}
	}

	/** Seals and buffs count down; a new round starts. */
	private void endRound() {
		for (int i = 0; i < units.length; i++) {
			BattleUnit u = units[i];
			if (u.turnCounters != null) {
				for (int k = 0; k < u.turnCounters.length; k++) {
					if (u.turnCounters[k] > 0) {
						u.turnCounters[k]--;
					}
				}
				if (u.turnCounters[1] == 0) {
					u.skillBonus = null;
				}
			}
		}
		beginRound();
	}

	/** Victory or defeat once a side has fallen. */
	boolean checkEnd() {
		if (getAllTargetIndices().length == 0) {
			victory();
			return true;
		}
		if (getLivingEnemies() == null) {
			ExpTable.battlePhase = 6;
			subMenu = new Result("战斗失败");
			return true;
		}
		return false;
	}

	private void heroAct(BattleUnit u) {
		byte[] t = u.targetCodes;
		if (u.chosenCommand == 3) {
			guarding[indexOf(u)] = true;
		} else if (u.chosenCommand == 2 && u.chosenItem != null) {
			useItem(u, u.chosenItem, t);
		} else if (u.chosenCommand == 1 && u.chosenSkill != null) {
			Skill s = u.chosenSkill;
			byte[] f = Skill.getTypeFlags(s.level);
			int cost = GameMain.instance.scene.script.scriptBattle ? 0 : Skill.calcEffect(u, s.level, s.currentLevel, (byte) 1);
			int pool = f[2] == 1 ? 5 : 34;
			u.statBonuses[pool] = Math.max(0, u.statBonuses[pool] - cost);
			for (int i = 0; s.savedData != null && i < s.savedData.length; i++) {
				useSkill(u, s, target(s.savedData[i]));
			}
		} else if (t != null && t.length > 0) {
			hit(u, retarget(target(t[0])));
		}
	}

	/** A monster acts by the weights of its actions: 1 attack, 2 skill, 3 defend. */
	private void monsterAct(BattleUnit m) {
		MonsterData d = m.statSheet;
		int kind = 1;
		if (d.actions != null) {
			int sum = 0;
			for (int i = 0; i < d.actions.length; i++) {
				sum += d.actions[i].length > 1 ? d.actions[i][1] : 0;
			}
			int r = sum > 0 ? roll() * sum / 100 : 0;
			for (int i = 0; i < d.actions.length; i++) {
				r -= d.actions[i].length > 1 ? d.actions[i][1] : 0;
				if (r < 0) {
					kind = d.actions[i][0];
					break;
				}
			}
		}
		if (kind == 3) {
			guarding[indexOf(m)] = true;
			return;
		}
		boolean sealed = m.turnCounters != null && m.turnCounters[BattleUnit.sealStatus] > 0;
		if (kind == 2 && m.skills != null && !sealed) {
			int pick = 0;
			for (int i = 0, r = roll(); i < m.skills.length; i++) {
				if (d.skillRates != null && i < d.skillRates.length && r < d.skillRates[i]) {
					pick = i;
					break;
				}
			}
			Skill s = m.skills[pick];
			int cost = Skill.calcEffect(m, s.level, s.currentLevel, (byte) 2);
			if (d.stats[2] >= cost) {
				d.stats[2] -= cost;
				byte[] f = Skill.getTypeFlags(s.level);
				if (s.stage == 1) {
					useSkill(m, s, f[0] == 2 ? m : randomHero());
					return;
				}
				BattleUnit[] side = f[0] == 2 ? allies : enemies;
				for (int i = 0; i < side.length; i++) {
					if (alive(side[i])) {
						useSkill(m, s, side[i]);
					}
				}
				return;
			}
		}
		hit(m, randomHero());
	}

	private BattleUnit randomHero() {
		BattleUnit[] l = getLivingEnemies();
		return l == null ? null : l[roll() % l.length];
	}

	/** A fallen target passes the blow to the first living unit of its side. */
	private BattleUnit retarget(BattleUnit t) {
		if (t == null || alive(t)) {
			return t;
		}
		BattleUnit[] side = t.statSheet != null ? allies : enemies;
		for (int i = 0; i < side.length; i++) {
			if (alive(side[i])) {
				return side[i];
			}
		}
		return null;
	}

	/** A plain blow: dodge, attack against half the defence, crit, guard. */
	void hit(BattleUnit u, BattleUnit t) {
		if (t == null) {
			return;
		}
		if (roll() < dodge(t)) {
			addNumber(t, 0, 0, t.height);
			return;
		}
		int dmg = Math.max(1, attack(u) - defense(t) / 2);
		dmg += dmg * (roll() % 21 - 10) / 100;
		if (u.statSheet != null) {
			dmg += MonsterData.critDamage(u, dmg);
		} else if (roll() < u.getAngerWithBonus()) {
			dmg = dmg * 3 / 2;
		}
		damage(t, Math.max(1, dmg));
	}

	/** Skill effect: type 1 hurts (and seals for calcTurns turns), type 2 heals or buffs. */
	void useSkill(BattleUnit u, Skill s, BattleUnit t) {
		t = retarget(t);
		if (t == null) {
			return;
		}
		byte[] f = Skill.getTypeFlags(s.level);
		byte turns = Skill.calcTurns(s.level, s.currentLevel);
		if (f[0] == 1) {
			int v = Skill.calcSecondaryEffect(u, s.level, s.currentLevel, (byte) (u.statSheet != null ? 2 : 1));
			damage(t, Math.max(1, v - defense(t) / 2));
			if (turns > 0 && alive(t)) {
				effects(t)[BattleUnit.sealStatus] = turns;
			}
		} else if (f[0] == 2) {
			int v = Skill.calcStatEffect(u, s.level, s.currentLevel);
			if (turns > 0 && f[1] > 1) {
				if (t.skillBonus == null) {
					t.skillBonus = new short[10];
				}
				t.skillBonus[f[1]] += v;
				effects(t)[1] = turns;
			} else {
				restore(t, f[1] == 1 ? 0 : v, f[1] == 1 ? v : 0);
			}
		}
	}

	private static short[] effects(BattleUnit u) {
		if (u.turnCounters == null) {
			u.turnCounters = new short[2];
		}
		return u.turnCounters;
	}

	/** One battle item on its targets: slot 1 heals heroes (HP, MP), slot 2 hurts monsters. */
	private void useItem(BattleUnit u, Inventory item, byte[] t) {
		int[] v = Inventory.getItemValues(item.itemId);
		byte slot = Inventory.getItemSlots(item.itemId);
		for (int i = 0; v != null && t != null && i < t.length; i++) {
			BattleUnit target = target(t[i]);
			if (slot == 2) {
				target = retarget(target);
				if (target != null) {
					damage(target, v[0]);
				}
			} else if (target != null) {
				restore(target, v[0], v.length > 1 ? v[1] : 0);
			}
		}
		if (item.level > 0) {
			item.level--;
		}
		Inventory.removeItem(item, 1);
	}

	private void restore(BattleUnit t, int hpGain, int mpGain) {
		if (hpGain > 0 && alive(t)) {
			setHp(t, hp(t) + hpGain);
			addNumber(t, hpGain, 1, t.height);
		}
		if (mpGain > 0 && t.statSheet == null) {
			t.statBonuses[5] = Math.min(t.statBonuses[5] + mpGain, t.getDodgeTotal());
			addNumber(t, mpGain, 3, t.height / 2);
		}
	}

	/** Takes hp off t (halved while it guards); a monster that falls is counted and strips away. */
	void damage(BattleUnit t, int dmg) {
		int i = indexOf(t);
		if (guarding[i]) {
			dmg = Math.max(1, dmg / 2);
		}
		setHp(t, hp(t) - dmg);
		addNumber(t, -dmg, 1, t.height);
		if (!alive(t) && t.statSheet != null) {
			Task.recordKill(t.unitId);
			StripEffect s = new StripEffect(t, false);
			StripEffect[] n = new StripEffect[strips == null ? 1 : strips.length + 1];
			if (strips != null) {
				System.arraycopy(strips, 0, n, 0, strips.length);
			}
			n[n.length - 1] = s;
			strips = n;
		}
	}

	/** A floating number of that type (BattleStats) over t, rise pixels above its feet. */
	private void addNumber(BattleUnit t, int value, int type, int rise) {
		int i = indexOf(t);
		numbers = BattleStats.addDamageNumber(numbers,
				new BattleStats(value, 0, type, posX[i], posY[i] - rise, t.statSheet == null));
	}

	/** Exp (level-ups), gold and the drops as reward cells, shown in the result (phase 5). */
	void victory() {
		int exp = 0;
		int gold = 0;
		for (int i = 0; i < allyCount; i++) {
			MonsterData d = allies[i].statSheet;
			exp += d.stats[9];
			gold += d.stats[8];
			for (int k = 0; d.dropIds != null && k < d.dropIds.length; k++) {
				if (roll() < d.dropRates[k]) {
					if (rewards == null) {
						rewards = new ItemGrid();
						rewards.slotMode = true;
						resetMenu(rewards);
					}
					rewards.addAnimatedSkill(new Inventory(d.dropIds[k], 1), (byte) 0);
				}
			}
		}
		if (rewards != null) {
			rewards.addSilver(gold, (byte) 0);
			rewards.selectedIndex = 0;
		}
		StringBuffer text = new StringBuffer("战斗胜利|获得经验").append(exp).append("，银两").append(gold).append('|');
		Actions.addMoney(gold);
		Skill.learnLog = "";
		for (int i = 0; i < enemies.length; i++) {
			BattleUnit h = enemies[i];
			if (!alive(h)) {
				continue;
			}
			h.statBonuses[1] += exp;
			int before = h.statBonuses[0];
			while (h.statBonuses[1] >= h.statBonuses[2]) {
				h.statBonuses[0]++;
				Skill.learnAvailableSkills(h);
				Actions.addRecord(1, 1, 0);
				h.statBonuses[1] -= h.statBonuses[2];
				h.statBonuses[2] = ExpTable.getExpForLevel(h.statBonuses[0]);
			}
			text.append(Task.applyLevelUp(h, (byte) (h.statBonuses[0] - before), null, 1));
		}
		text.append(Skill.learnLog.replace('#', '|'));
		Skill.learnLog = "";
		ExpTable.battlePhase = 5;
		subMenu = new Result(text.toString());
	}

	/** The battle is over: battle-only bonuses go, fallen heroes get up with 1 HP. */
	void end() {
		for (int i = 0; enemies != null && i < enemies.length; i++) {
			enemies[i].skillBonus = null;
			enemies[i].turnCounters = null;
			if (!alive(enemies[i])) {
				enemies[i].statBonuses[3] = 1;
			}
		}
		clearReserved();
	}

	/** No item stays held back (Inventory.level) for a command. */
	private static void clearReserved() {
		for (int i = 0; Actions.inventory != null && i < Actions.inventory.length; i++) {
			Actions.inventory[i].level = 0;
		}
	}

	// ---- painting ----

	public void paint(Graphics g) {
		Font f = ArrayUtil.font;
		g.setFont(f);
		g.setColor(0x203040);
		g.fillRect(0, 0, 240, 320);
		for (int i = 0; i < units.length; i++) {
			BattleUnit u = units[i];
			if (u.statSheet != null) {
				if (u.image == null) {
					u.image = Image.createImage(u.width, u.height);
					Graphics ig = u.image.getGraphics();
					ig.setColor(0x884422);
					ig.fillRect(0, 0, u.width, u.height);
				}
				if (alive(u)) {
					g.drawImage(u.image, posX[i], posY[i], Graphics.HCENTER | Graphics.BOTTOM);
				}
			} else {
				g.setColor(alive(u) ? 0x3366cc : 0x555555);
				g.fillRect(posX[i] - 12, posY[i] - 32, 24, 32);
			}
			if (alive(u) || u.statSheet == null) {
				g.setColor(0xffffff);
				g.drawString(u.name == null ? "" : u.name, posX[i], posY[i] + 2, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xcc2222);
				g.fillRect(posX[i] - 15, posY[i] + 2 + f.getHeight(), 30 * hp(u) / Math.max(1, maxHp(u)), 3);
			}
		}
		for (int i = 0; strips != null && i < strips.length; i++) {
			strips[i].draw(g);
		}
		for (int i = 0; numbers != null && i < numbers.length; i++) {
			numbers[i].render(g);
		}
		g.setColor(0x101010);
		g.fillRect(0, 210, 240, 110);
		g.setColor(0xffffff);
		for (int i = 0; enemies != null && i < enemies.length; i++) {
			BattleUnit h = enemies[i];
			int y = 212 + i * 2 * f.getHeight();
			g.setColor(h == actor && ExpTable.battlePhase == 2 ? 0xffff00 : 0xffffff);
			g.drawString(h.name == null ? "" : h.name, 126, y, Graphics.LEFT | Graphics.TOP);
			g.drawString("HP" + hp(h) + "/" + maxHp(h) + " MP" + h.statBonuses[5], 126, y + f.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		if (ExpTable.battlePhase == 2 && ExpTable.subPhase == 0) {
			for (int i = 0; i < commands.length; i++) {
				g.setColor(i + 1 == ExpTable.cursor ? 0xffff00 : 0xffffff);
				g.drawString(commands[i], 10, 212 + i * (f.getHeight() + 1), Graphics.LEFT | Graphics.TOP);
			}
		} else if (ExpTable.battlePhase == 2 || ExpTable.battlePhase == 10) {
			menu.paint(g);
		}
		if (ExpTable.battlePhase == 2 && (ExpTable.subPhase == 2 || ExpTable.subPhase == 4) && actor != null) {
			for (int i = 0; actor.targetCodes != null && i < actor.targetCodes.length; i++) {
				int k = indexOf(target(actor.targetCodes[i]));
				if (k >= 0) {
					g.setColor(0xffff00);
					g.fillTriangle(posX[k] - 5, posY[k] - 48, posX[k] + 5, posY[k] - 48, posX[k], posY[k] - 40);
				}
			}
		}
		if (subMenu != null) {
			subMenu.paint(g, f);
		}
	}

	/** Result box of phases 5 (victory) and 6 (defeat); the text uses | line breaks. */
	static class Result {
		String[] lines;
		int frames;
		int top;

		Result(String text) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				// colour markup <1>..</> is dropped
				if (text.charAt(i) == '<' && text.indexOf('>', i) > 0) {
					i = text.indexOf('>', i);
				} else {
					b.append(text.charAt(i));
				}
			}
			lines = ArrayUtil.wrapText(b.toString(), "|", 200);
		}

		void handleKey(int key) {
			if (key == 1 && top > 0) {
				top--;
			} else if (key == 6 && lines != null && top < lines.length - 1) {
				top++;
			}
		}

		/** Keys close the box only after it has been shown a moment. */
		boolean isReady() {
			return frames > INTRO;
		}

		void paint(Graphics g, Font f) {
			g.setColor(0x000000);
			g.fillRect(10, 60, 220, 140);
			g.setColor(0xffffff);
			g.drawRect(10, 60, 219, 139);
			for (int i = top; lines != null && i < lines.length && (i - top + 1) * f.getHeight() < 136; i++) {
				g.drawString(lines[i], 20, 64 + (i - top) * f.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
