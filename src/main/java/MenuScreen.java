import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game menu (scene.menu: party status, items, skills, equipment, fire gates, artifacts,
 * tasks, system) and, as scene.shop, the shop pages (buy and sell items and equipment, sell worn
 * pieces, upgrade equipment). The page is the static state; pages that show one hero switch hero
 * with LEFT/RIGHT, lists move with UP/DOWN, FIRE or the left soft key acts, the right soft key goes
 * back to the root list and from there closes the screen.
 */
public class MenuScreen {
	/**
	 * Page. Menu: 0 root, 1 status, 2 items, 3 skills, 4 equipment, 5 fire gates, 7 artifacts,
	 * 8 tasks, 9 system. Shop: 2 buy items, 3 buy equipment, 4 sell worn or bag pieces by slot,
	 * 6 shop root, 7 sell equipment, 8 sell items, 10 upgrade equipment.
	 */
	static byte state;
	static BattleUnit[] menuHeroes;
	static short selectedMember;
	static Image statusIcons, mainIcon, altIcon;
	/** Render caches: the page's list panel and its detail panel; null forces a rebuild. */
	static Panel cachedList, cachedDetail;
	static String helpText;
	static Object pendingDialog;
	static boolean returnToMenu;

	/** Shop table /data/shop.txt, section "shop:": id, item ids, equipment ids (comma lists, 0 = none). */
	private static short[][][] shops;
	private static final String[] PAGE_NAMES = {"", "状态", "道具", "技能", "装备", "火门", "", "神器", "任务", "系统"};
	private static final String[] SHOP_NAMES = {"", "", "买道具", "买装备", "卖身上装备", "", "商店", "卖装备", "卖道具", "", "升级装备"};
	/** Upgrading a piece of level n costs n of this item and n * UPGRADE_GOLD silver. */
	static final int UPGRADE_ITEM = 3;
	static final int UPGRADE_GOLD = 50;
	private static final int LIGHT = 0xeedcb4, DARK = 0x3a1c10, INK = 0x373737;

	boolean opened;
	ItemGrid itemList;
	ItemGrid materialList;
	ItemGrid[] slots;
	int slotIndex;
	boolean modified;

	/** This screen is scene.shop. */
	boolean shop;
	/** 0 script (resumed on close), 2 battle. */
	byte source;
	String title;
	private short[] stockItems, stockEquip;
	/** Entries of the root list (page numbers) and the root list. */
	private byte[] rootPages;
	private ItemGrid root;
	/** The list of the skill, fire gate, artifact, task and system pages. */
	private ItemGrid list;
	/** Equipment pages: false while UP/DOWN picks the slot, true inside the slot's list. */
	private boolean inSlot;

	/** Opens the menu on the page BattleUI.enter stored in state. */
	public void open() {
		opened = true;
		menuHeroes = Actions.heroesWithStats();
		if (menuHeroes != null && selectedMember >= menuHeroes.length) {
			selectedMember = 0;
		}
		byte[] pages = {1, 2, 3, 4, 7, 8, 9};
		for (int i = 0; menuHeroes != null && i < menuHeroes.length; i++) {
			if (menuHeroes[i].fireGateOpen) {
				pages = new byte[] {1, 2, 3, 4, 5, 7, 8, 9};
				break;
			}
		}
		rootPages = pages;
		root = grid();
		for (int i = 0; i < rootPages.length; i++) {
			root.addItem(PAGE_NAMES[rootPages[i]], null, 0, 0, 0, 0, INK, 0);
		}
		root.selectedIndex = 0;
		enter(state);
	}

	/** Opens the shop of a 买道具/买装备/卖道具/卖装备/升级装备 command on its first page. */
	void openShop(String kind, int shopId, String title, byte source) {
		shop = true;
		this.source = source;
		this.title = title;
		loadShops();
		for (int i = 0; shops != null && i < shops.length; i++) {
			if (shops[i][0][0] == shopId) {
				stockItems = shops[i][1];
				stockEquip = shops[i][2];
			}
		}
		if (kind.equals("买道具")) {
			rootPages = new byte[] {2, 8};
		} else if (kind.equals("买装备")) {
			rootPages = new byte[] {3, 7, 4};
		} else if (kind.equals("卖道具")) {
			rootPages = new byte[] {8};
		} else if (kind.equals("卖装备")) {
			rootPages = new byte[] {7, 4};
		} else {
			rootPages = new byte[] {10};
		}
		root = grid();
		for (int i = 0; i < rootPages.length; i++) {
			root.addItem(SHOP_NAMES[rootPages[i]], null, 0, 0, 0, 0, INK, 0);
		}
		root.selectedIndex = 0;
		menuHeroes = Actions.heroesWithStats();
		selectedMember = 0;
		opened = true;
		enter(rootPages[0]);
	}

	private static void loadShops() {
		if (shops == null) {
			String[][] rows = ArrayUtil.parseSections(ArrayUtil.readText("/data/shop.txt"), "shop:", "end", null, "\t");
			shops = new short[rows == null ? 0 : rows.length][][];
			for (int i = 0; i < shops.length; i++) {
				shops[i] = new short[][] {{ArrayUtil.parseShort(rows[i][0])}, ArrayUtil.splitShorts(rows[i][1], ","),
						ArrayUtil.splitShorts(rows[i][2], ",")};
			}
		}
	}

	/** Closes the screen: the menu gives the map back, the shop resumes the script it came from. */
	void close() {
		opened = false;
		cachedList = cachedDetail = null;
		if (shop) {
			ModeState.activeMode = null;
			GameMain.instance.scene.shop = null;
			if (source == 0) {
				GameMain.instance.scene.script.advance(0);
			}
		} else {
			GameMain.instance.scene.state = 0;
		}
	}

	/** Shows a page and builds its lists; shop pages with prices set ModeState. */
	private void enter(int page) {
		if (page != state) {
			list = itemList = materialList = null;
		}
		state = (byte) page;
		inSlot = false;
		cachedList = cachedDetail = null;
		ModeState.activeMode = null;
		if (shop && (page == 2 || page == 3 || page == 4)) {
			ModeState.activeMode = new ModeState();
			ModeState.activeMode.state = this;
		}
		if (page == 2 || page == 8 && shop) {
			refreshMaterials();
		} else if (shop && (page == 3 || page == 7) || page == 10) {
			rebuild();
		} else if (page == 4) {
			refreshSlots();
		} else {
			refreshList();
		}
	}

	private static ItemGrid grid() {
		ItemGrid g = new ItemGrid();
		g.setSlotSize(GameMain.instance.screenWidth - 30, ArrayUtil.fontHeight + 6);
		g.setSlotGrid(4, 50, GameMain.instance.screenWidth - 8, 136);
		return g;
	}

	private static BattleUnit hero() {
		return menuHeroes == null || selectedMember >= menuHeroes.length ? null : menuHeroes[selectedMember];
	}

	/** Pages that show one hero (tabs at the top). */
	private boolean heroPage() {
		return state == 1 || state == 4 || state == 10 || !shop && (state == 2 || state == 3 || state == 5 || state == 7);
	}

	/** Inventory list: the shop's stock (page 2 of the shop), else the bag. */
	void refreshMaterials() {
		short keep = materialList == null ? 0 : materialList.selectedIndex;
		materialList = grid();
		if (shop && state == 2) {
			for (int i = 0; stockItems != null && i < stockItems.length; i++) {
				if (stockItems[i] > 0) {
					materialList.addSkill(new Inventory(stockItems[i]));
				}
			}
		} else {
			materialList.displayMode = 1;
			for (int i = 0; Actions.inventory != null && i < Actions.inventory.length; i++) {
				if (!shop || Actions.inventory[i].getSellPrice() > 0) {
					materialList.addSkill(Actions.inventory[i]);
				}
			}
		}
		select(materialList, keep);
	}

	/** Equipment list of the sell page (page 7): every piece in the bags. */
	void refreshItems() {
		rebuild();
	}

	private static void select(ItemGrid g, int keep) {
		int n = g.getItemCount();
		g.selectedIndex = (short) (n == 0 ? -1 : keep < 0 ? 0 : keep >= n ? n - 1 : keep);
		cachedDetail = null;
	}

	/** One list per slot: the worn piece (当前装备) first, then the bag of that slot. */
	void refreshSlots() {
		BattleUnit h = hero();
		int n = h == null || h.wornEquipment == null ? 2 : h.wornEquipment.length;
		ItemGrid[] old = slots;
		slots = new ItemGrid[n];
		for (int s = 0; s < n; s++) {
			slots[s] = new ItemGrid();
			slots[s].setSlotSize(GameMain.instance.screenWidth - 30, ArrayUtil.fontHeight + 6);
			slots[s].setSlotGrid(4, 50 + 2 * (ArrayUtil.fontHeight + 4), GameMain.instance.screenWidth - 8,
					136 - 2 * (ArrayUtil.fontHeight + 4));
			slots[s].addEquipment(null);
			Effect[] bag = Actions.equipBag == null || s >= Actions.equipBag.length ? null : Actions.equipBag[s];
			for (int i = 0; bag != null && i < bag.length; i++) {
				slots[s].addEquipment(bag[i]);
			}
			select(slots[s], old == null || s >= old.length ? 0 : old[s].selectedIndex);
		}
		if (slotIndex >= n) {
			slotIndex = 0;
		}
		cachedDetail = null;
	}

	/** Equipment list of the buy page (the stock), the sell page (the bags) or the upgrade page (worn pieces, then the bags). */
	void rebuild() {
		short keep = itemList == null ? 0 : itemList.selectedIndex;
		itemList = grid();
		if (state == 3) {
			for (int i = 0; stockEquip != null && i < stockEquip.length; i++) {
				if (stockEquip[i] > 0) {
					itemList.addEquipment(new Effect(stockEquip[i], 1));
				}
			}
		} else {
			BattleUnit h = state == 10 ? hero() : null;
			for (int s = 0; h != null && h.wornEquipment != null && s < h.wornEquipment.length; s++) {
				if (h.wornEquipment[s] != null) {
					itemList.addEquipment(h.wornEquipment[s]);
				}
			}
			for (int b = 0; Actions.equipBag != null && b < Actions.equipBag.length; b++) {
				for (int i = 0; Actions.equipBag[b] != null && i < Actions.equipBag[b].length; i++) {
					itemList.addEquipment(Actions.equipBag[b][i]);
				}
			}
		}
		select(itemList, keep);
	}

	/** Text list of the skill, fire gate, artifact, task and system pages and the menu root. */
	private void refreshList() {
		short keep = list == null ? 0 : list.selectedIndex;
		list = grid();
		BattleUnit h = hero();
		if (state == 3 && h != null) {
			for (int i = 0; h.skills != null && i < h.skills.length; i++) {
				Skill s = h.skills[i];
				list.addItem(Skill.getSkillName(s.level) + (s.currentLevel == 0 ? "（未学）" : " " + s.currentLevel + "/" + s.maxLevel + "级"),
						null, 0, 0, 0, 0, INK, 0);
			}
		} else if (state == 5 && h != null && h.fireGateOpen) {
			for (int i = 0; h.fireGates != null && i < h.fireGates.length; i++) {
				BattleUI f = h.fireGates[i];
				list.addItem(f.levelTitle + (f.unlocked ? " " + f.level + "重" : "（未开启）"), null, 0, 0, 0, 0, INK, 0);
			}
		} else if (state == 7) {
			Artifacts.load();
			for (int i = 0; Artifacts.entries != null && i < Artifacts.entries.length; i++) {
				if (Artifacts.entries[i].owned) {
					BattleUnit u = holder(Artifacts.entries[i].id);
					list.addItem(Artifacts.entries[i].name + (u == null ? "" : "（" + u.name + "）"), null, 0, 0, 0, 0, INK, 0);
				}
			}
		} else if (state == 8) {
			for (int i = 0; Actions.tasks != null && i < Actions.tasks.length; i++) {
				list.addItem(Actions.tasks[i].getName(), null, 0, 0, 0, 0, INK, 0);
			}
		} else if (state == 9) {
			list.addItem("保存进度", null, 0, 0, 0, 0, INK, 0);
			list.addItem("返回标题", null, 0, 0, 0, 0, INK, 0);
		}
		select(list, keep);
	}

	/** The party hero carrying the artifact, or null. */
	private static BattleUnit holder(int artifactId) {
		for (int i = 0; Actions.party != null && i < Actions.party.length; i++) {
			if (Actions.party[i].equipId == artifactId) {
				return Actions.party[i];
			}
		}
		return null;
	}

	/** The piece selected in the current slot list goes on the hero; the worn one goes back to its bag. */
	void applyEquipment() {
		BattleUnit h = hero();
		Effect e = slots[slotIndex].getSelectedEquipment();
		if (h == null || e == null) {
			return;
		}
		int slot = e.getSlot() - 1;
		Actions.equipBag[slot] = Actions.removeItem(Actions.equipBag[slot], e);
		if (h.wornEquipment[slot] != null) {
			Actions.equip(h.wornEquipment[slot]);
		}
		h.wornEquipment[slot] = e;
		Actions.refreshUnits(new BattleUnit[] {h});
		refreshSlots();
	}

	/** Upgrades the selected piece one quality level for its material and silver. */
	void applyChanges() {
		Effect e = itemList == null ? null : itemList.getSelectedEquipment();
		if (e == null) {
			return;
		}
		if (Inventory.countItem(UPGRADE_ITEM) < e.level) {
			GameMain.instance.showMessage("材料不足", true);
			return;
		}
		if (Actions.gold < e.level * UPGRADE_GOLD) {
			GameMain.instance.showMessage("银两不足", true);
			return;
		}
		Inventory.removeItemById(UPGRADE_ITEM, e.level);
		Actions.addMoney(-e.level * UPGRADE_GOLD);
		e.level++;
		Actions.refreshUnits(Actions.party);
		GameMain.instance.showMessage("升级成功", true);
	}

	/** Drops the menu's render caches so the pages are drawn anew. */
	static void resetBorders() {
		cachedList = cachedDetail = null;
	}

	// ------------------------------------------------------------------ keys

	public void keyPressed(int key) {
		boolean ok = key == Canvas.FIRE || key == Keys.leftSoftKey;
		int rootPage = shop ? 6 : 0;
		if (state == rootPage) {
			if (key == Keys.rightSoftKey) {
				close();
			} else if (ok && root.selectedIndex >= 0) {
				enter(rootPages[root.selectedIndex]);
			} else if (key == Canvas.UP || key == Canvas.DOWN) {
				root.navigateGrid(key, true);
			}
			return;
		}
		if (key == Keys.rightSoftKey) {
			if (inSlot) {
				inSlot = false;
			} else if (rootPages.length > 1 || !shop) {
				enter(rootPage);
			} else {
				close();
			}
			return;
		}
		if ((key == Canvas.LEFT || key == Canvas.RIGHT) && heroPage() && menuHeroes != null) {
			selectedMember = (short) ((selectedMember + (key == Canvas.LEFT ? menuHeroes.length - 1 : 1)) % menuHeroes.length);
			enter(state);
			return;
		}
		ItemGrid g = current();
		if (key == Canvas.UP || key == Canvas.DOWN) {
			if (state == 4 && !inSlot) {
				slotIndex = (slotIndex + (key == Canvas.UP ? slots.length - 1 : 1)) % slots.length;
			} else if (g != null) {
				g.navigateGrid(key, true);
			} else if (state == 1 && cachedList != null) {
				cachedList.scroll(key);
			}
			cachedDetail = null;
		} else if (ok) {
			if (state == 4 && !inSlot) {
				inSlot = true;
			} else if (g != null && g.selectedIndex >= 0) {
				act(g);
			}
			cachedDetail = null;
		}
	}

	/** The list that UP/DOWN moves on this page. */
	private ItemGrid current() {
		if (state == 2 || state == 8 && shop) {
			return materialList;
		}
		if (state == 4) {
			return slots[slotIndex];
		}
		if (state == 3 && shop || state == 7 && shop || state == 10) {
			return itemList;
		}
		return state == 1 ? null : list;
	}

	/** FIRE on the selected entry of the page. */
	private void act(ItemGrid g) {
		GameMain m = GameMain.instance;
		BattleUnit h = hero();
		int i = g.selectedIndex;
		if (h == null && heroPage()) {
			return;
		}
		if (shop) {
			if (state == 2) {
				buy(g.getSelectedSkill().itemId, Inventory.getPrice(g.getSelectedSkill().itemId), false);
			} else if (state == 3) {
				buy(g.getSelectedEquipment().itemId, g.getSelectedEquipment().getBuyPrice(), true);
			} else if (state == 7) {
				Effect e = g.getSelectedEquipment();
				m.showMessage("出售" + g.getSelectedName() + "？|获得银两" + e.getPrice(), (byte) 1, 3);
			} else if (state == 8) {
				Inventory it = g.getSelectedSkill();
				m.showMessage("出售" + g.getSelectedName() + " x " + it.count + "？|获得银两" + it.count * it.getSellPrice(), (byte) 1, 3);
			} else if (state == 4) {
				Effect e = g.getSelectedEquipment() == null ? h.wornEquipment[slotIndex] : g.getSelectedEquipment();
				if (e != null) {
					m.showMessage("出售" + Effect.equipNames[Effect.findIndex(e.itemId)] + "？|获得银两" + e.getPrice(), (byte) 1, 6);
				}
			} else if (state == 10) {
				Effect e = g.getSelectedEquipment();
				if (e.level >= Effect.levelNames.length) {
					m.showMessage("已是最高品质", true);
				} else {
					m.showMessage("升级" + g.getSelectedName() + "到" + Effect.levelNames[e.level] + "？|需要"
							+ Inventory.itemNames[Inventory.indexOf(UPGRADE_ITEM)] + " x " + e.level + "，银两" + e.level * UPGRADE_GOLD,
							(byte) 1, 4);
				}
			}
			return;
		}
		if (state == 2) {
			useItem(h, g.getSelectedSkill());
		} else if (state == 4) {
			Effect e = g.getSelectedEquipment();
			if (e == null) {
				if (h.wornEquipment[slotIndex] != null) {
					Actions.equip(h.wornEquipment[slotIndex]);
					h.wornEquipment[slotIndex] = null;
					Actions.refreshUnits(new BattleUnit[] {h});
					refreshSlots();
				}
			} else if (!e.canUse(h)) {
				m.showMessage("该人物不能装备", true);
			} else {
				applyEquipment();
			}
		} else if (state == 3) {
			Skill s = h.skills[i];
			if (s.currentLevel == 0) {
				if (Skill.tryLearn(h, i)) {
					Actions.refreshUnits(new BattleUnit[] {h});
					m.showMessage("学会" + Skill.getSkillName(s.level), true);
				} else {
					m.showMessage(Skill.lastError, (byte) 0, 0);
				}
			} else if (s.isMaxLevel()) {
				m.showMessage("已是最高级", true);
			} else if (s.canUpgrade(h)) {
				s.levelUp(h);
			} else {
				m.showMessage("条件不足|" + s.getRequirementText(h), (byte) 0, 0);
			}
			refreshList();
		} else if (state == 5) {
			openGate(h, (short) i);
			refreshList();
		} else if (state == 7) {
			attach(h, i);
			refreshList();
		} else if (state == 9) {
			if (i == 0) {
				m.showMessage("是否保存进度？", (byte) 1, 2);
			} else {
				m.showMessage("是否返回标题画面？", (byte) 1, 18);
			}
		}
	}

	/** Buys one item or one piece of equipment at price. */
	boolean buy(int id, int price, boolean equipment) {
		if (Actions.gold < price) {
			GameMain.instance.showMessage("银两不足", true);
			return false;
		}
		Actions.addMoney(-price);
		if (equipment) {
			Actions.addEquip(id, 1);
		} else {
			Inventory.addItem(id, 1);
		}
		GameMain.instance.showMessage("购买成功", true);
		return true;
	}

	/** Uses one of the stack on the hero: its values heal HP and MP. */
	void useItem(BattleUnit h, Inventory it) {
		String why = Actions.checkRequirement(new BattleUnit[] {h}, it.itemId);
		if (why != null) {
			GameMain.instance.showMessage(why, true);
			return;
		}
		int[] v = Inventory.getItemValues(it.itemId);
		h.statBonuses[3] += v[0];
		if (v.length > 1) {
			h.statBonuses[5] += v[1];
		}
		Inventory.removeItemById(it.itemId, 1);
		Actions.refreshUnits(new BattleUnit[] {h});
		refreshMaterials();
	}

	/** Opens a locked gate if its chain allows, then raises it a level when its items are held. */
	static void openGate(BattleUnit h, short i) {
		BattleUI f = h.fireGates[i];
		if (!f.unlocked) {
			f.unlock(h, i);
			if (!f.unlocked) {
				GameMain.instance.showMessage("需要开启上一个火门", true);
				return;
			}
		}
		if (BattleUI.canUnlock(h, i)) {
			f.upgrade(h, i);
		} else {
			GameMain.instance.showMessage(BattleUI.message, true);
		}
	}

	/** The owned artifact of row i of the list goes to the hero, or comes off the hero carrying it. */
	private static void attach(BattleUnit h, int row) {
		Artifacts a = owned(row);
		if (a == null) {
			return;
		}
		BattleUnit old = holder(a.id);
		if (old != null) {
			old.equipId = -1;
		}
		a.equipped = old != h;
		if (old != h) {
			if (h.equipId > 0) {
				Artifacts.entries[Artifacts.indexOf(h.equipId)].equipped = false;
			}
			h.equipId = a.id;
		}
		Actions.refreshUnits(new BattleUnit[] {h});
	}

	/** The owned artifact on row row of the artifact list, or null. */
	private static Artifacts owned(int row) {
		for (int i = 0; Artifacts.entries != null && i < Artifacts.entries.length; i++) {
			if (Artifacts.entries[i].owned && row-- == 0) {
				return Artifacts.entries[i];
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ painting

	public void paint(Graphics g) {
		int w = GameMain.instance.screenWidth;
		int h = GameMain.instance.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(DARK);
		g.fillRect(0, 0, w, h);
		g.setFont(ArrayUtil.font);
		int rootPage = shop ? 6 : 0;
		String name = shop ? (state == 6 && title != null && title.length() > 0 ? title : SHOP_NAMES[state]) : state == 0 ? "菜单" : PAGE_NAMES[state];
		drawFrame(g, 0, 0, w, 24, 1);
		ArrayUtil.drawOutlined(g, name, 6, 4, 0xffeb6c, 0, 20);
		ArrayUtil.drawOutlined(g, "银两 " + Actions.gold, w - 6, 4, 0xffffff, 0, 24);
		if (heroPage() && menuHeroes != null) {
			for (int i = 0; i < menuHeroes.length; i++) {
				int x = 4 + i * 78;
				if (i == selectedMember) {
					drawSlotFrame(g, x, 26, 74, 20);
				}
				ArrayUtil.drawOutlined(g, menuHeroes[i].name == null ? "" : menuHeroes[i].name, x + 37, 28, 0xffffff, 0, 17);
			}
		}
		drawFrame(g, 0, 48, w, 140, 0);
		if (state == rootPage) {
			root.paint(g);
		} else if (state == 1) {
			if (cachedList == null) {
				cachedList = status(hero());
			}
			cachedList.paint(g, 2);
		} else if (state == 4) {
			BattleUnit u = hero();
			for (int s = 0; s < slots.length; s++) {
				int y = 52 + s * (ArrayUtil.fontHeight + 4);
				if (s == slotIndex) {
					drawSlotFrame(g, 4, y, w - 8, ArrayUtil.fontHeight + 2);
				}
				Effect e = u == null || u.wornEquipment == null ? null : u.wornEquipment[s];
				g.setColor(inSlot || s != slotIndex ? INK : 0xffffff);
				g.drawString((s == 0 ? "武器：" : "防具：") + (e == null ? "无" : Effect.equipNames[Effect.findIndex(e.itemId)]), 10, y + 1, 20);
			}
			if (inSlot) {
				slots[slotIndex].paint(g);
			}
		} else if (current() != null) {
			current().paint(g);
		}
		if (cachedDetail == null) {
			cachedDetail = detail();
		}
		// the fire gate texts are white (values) and black (items): a mid-tone box
		drawFrame(g, 0, 190, w, h - 212, state == 5 && !shop ? 4 : 0);
		cachedDetail.paint(g, 2);
		drawFrame(g, 0, h - 20, w, 20, 1);
		ArrayUtil.drawOutlined(g, "确定", 4, h - 2, 0xffffff, 0, 36);
		ArrayUtil.drawOutlined(g, "返回", w - 4, h - 2, 0xffffff, 0, 40);
	}

	private static Panel panel(int y, int height) {
		Panel p = new Panel();
		p.setPosition(8, y);
		p.setSize(GameMain.instance.screenWidth - 16 - ArrayUtil.scrollBarWidth, height);
		return p;
	}

	/** The status page: level, exp, HP, MP, the attribute totals and the worn pieces. */
	private static Panel status(BattleUnit u) {
		Panel p = panel(54, 130);
		if (u == null || !u.statsReady) {
			return p;
		}
		p.addLine(u.name + "  " + u.statBonuses[0] + "级", null, INK);
		p.addLine("经验 " + u.statBonuses[1] + "/" + u.statBonuses[2], null, INK);
		p.addLine(BattleUnit.attrNames[0] + " " + u.statBonuses[3] + "/" + u.getSpeedTotal(), null, INK);
		p.addLine(BattleUnit.attrNames[1] + " " + u.statBonuses[5] + "/" + u.getDodgeTotal(), null, INK);
		int[] totals = {u.getAttackTotal(), u.getDefenseTotal(), u.getCritTotal(), u.getLifeTotal(), u.getAngerTotal()};
		for (int k = 0; k < totals.length; k++) {
			p.addLine(BattleUnit.attrNames[k + 2] + " " + totals[k], null, INK);
		}
		for (int s = 0; u.wornEquipment != null && s < u.wornEquipment.length; s++) {
			if (u.wornEquipment[s] != null) {
				p.addLine((s == 0 ? "武器 " : "防具 ") + Effect.equipNames[Effect.findIndex(u.wornEquipment[s].itemId)], null, INK);
			}
		}
		p.layout();
		return p;
	}

	/** The detail box under the list: what the selected entry is and what FIRE does with it. */
	private Panel detail() {
		int h = GameMain.instance.screenHeight;
		Panel p = panel(194, h - 220);
		BattleUnit u = hero();
		ItemGrid g = current();
		int i = g == null ? -1 : g.selectedIndex;
		if (state == (shop ? 6 : 0) || state == 1 || state == 9) {
			p.addLine(helpText != null ? helpText : "确定键选择，右软键返回", "|", INK);
		} else if (state == 2 || state == 8 && shop) {
			Inventory it = g.getSelectedSkill();
			if (it != null) {
				p.addLine(Inventory.itemDescriptions[Inventory.indexOf(it.itemId)], "|", INK);
				if (shop) {
					p.addLine(state == 2 ? "价格 " + Inventory.getPrice(it.itemId) : "售价 " + it.getSellPrice(), null, INK);
				} else if (u != null) {
					p.addLine("使用对象：" + u.name, null, INK);
				}
			}
		} else if (state == 4 || state == 3 && shop || state == 7 && shop || state == 10) {
			Effect e = state == 4 ? (inSlot ? g.getSelectedEquipment() : null) : g.getSelectedEquipment();
			if (state == 4 && e == null && u != null && u.wornEquipment != null) {
				e = u.wornEquipment[slotIndex];
			}
			if (e != null) {
				short k = Effect.findIndex(e.itemId);
				p.addLine(Effect.equipNames[k] + "（" + Effect.levelNames[e.level - 1] + "）", null, INK);
				p.addLine(Effect.descriptions[k], "|", INK);
				p.addLine("攻击+" + e.attackBonus() + " 防御+" + e.defenseBonus(), null, INK);
				if (shop) {
					p.addLine(state == 3 ? "价格 " + e.getBuyPrice() : "售价 " + e.getPrice(), null, INK);
				}
			}
		} else if (state == 3 && i >= 0 && u != null) {
			Skill s = u.skills[i];
			Skill.showSkillDetail(p, u, s.level);
			p.addLine(s.describe(u, false), "|", INK);
			p.addLine(s.getRequirementText(u), "|", 0x882020);
		} else if (state == 5) {
			if (u == null || !u.fireGateOpen) {
				p.addLine("火门尚未开启", null, 0);
			} else if (i >= 0) {
				BattleUI f = u.fireGates[i];
				if (f.effects != null) {
					f.draw(p, u);
				}
				if (f.requirements != null) {
					BattleUI.drawRequirements(p, f);
				}
			}
		} else if (state == 7 && i >= 0 && u != null) {
			Artifacts a = owned(i);
			if (a != null) {
				p.addLine(a.description, "|", INK);
				p.addLine("确定键装备到" + u.name + "身上或取下", null, INK);
			}
		} else if (state == 8 && i >= 0) {
			Actions.tasks[i].drawDetail(p);
		}
		p.layout();
		return p;
	}

	static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
		drawFrame(g, x, y, w, h, style, null);
	}

	/** A box: style 0 light paper, 4 mid-tone, other styles dark; bg (if any) tiled inside; a two-tone border. */
	static void drawFrame(Graphics g, int x, int y, int w, int h, int style, Image bg) {
		g.setColor(style == 0 ? LIGHT : style == 4 ? 0x9c7448 : DARK);
		g.fillRect(x, y, w, h);
		if (bg != null) {
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.clipRect(x, y, w, h);
			ArrayUtil.drawTiled(g, x, y, x + w, bg, 0, h / Math.max(1, bg.getHeight()) + 1);
			g.setClip(cx, cy, cw, ch);
		}
		g.setColor(0x8b4513);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xffeb6c);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** Highlight of the selected cell. */
	static void drawSlotFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xb8743c);
		g.fillRect(x, y, w, h);
		g.setColor(0x6b2a10);
		g.drawRect(x, y, w - 1, h - 1);
	}
}
