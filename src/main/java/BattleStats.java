/*
 * Shows floating battle numbers and the "miss" graphic, and routes the player's battle-menu key
 * presses. Each instance is built once with a value, kind and screen position. update() advances
 * its frame on every second game tick until the offset tables run out. render() draws it offset by
 * that frame, and callers keep instances in arrays grown and shrunk by the two static helpers.
 * handleKeyPress works through shared state in GameMain.instance.scene and ExpTable:
 * ExpTable.battlePhase and subPhase pick the handler, and chosen targets are left in
 * actor.targetCodes for the turn to act on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleStats
{

	/**
	 * A negative value from a non-reverse instance counts as a hit in ExpTable.hitCount and
	 * updates maxDamage. Kind 0 is shifted 11 left and 7 up. Kinds outside 0 to 3 get no image, so
	 * they animate but draw nothing.
	 */
	public BattleStats(int value, int reserved, int type, int x, int y, boolean reverse)
	{
		this.frameCount = 10;
		this.xOffsets = new byte[] { 0, 3, 6, 9, 12, 15, 18 };
		this.yOffsets = new byte[] { 0, 6, 12, 18, 24, 28, 32 };
		this.noShopTimer = 2;
		if (!reverse && value < 0)
		{
			if (-value > maxDamage)
			{
				maxDamage = -value;
			}
			ExpTable.hitCount++;
		}
		this.value = value;
		this.kind = (byte) type;
		this.posX = (short) x;
		this.posY = (short) y;
		if (this.kind == 0)
		{
			this.posX -= 11;
			this.posY -= 7;
		}
		frameIndex = 0;
		// hp always ends as 1, or 2 for reverse, so frameCount always becomes the offset table
		// length of 7 and the initial 10 is overwritten.
		this.hp = 1;
		if (this.hp != 0)
		{
			if (!reverse)
			{
				this.hp = 1;
			}
			else
			{
				this.hp = 2;
			}
			this.frameCount = (short)this.xOffsets.length;
		}
		if (this.kind == 2)
		{
			this.image = ImageLoader.loadImage("/battle/num08.png", 0);
		}
		else if (this.kind == 1)
		{
			if (this.value > 0)
			{
				this.image = ImageLoader.loadImage("/battle/num6.png", 0);
			}
			else
			{
				this.image = ImageLoader.loadImage("/battle/num7.png", 0);
			}
		}
		else if (this.kind == 0)
		{
			this.image = ImageLoader.loadImage("/battle/miss01.png", 0);
		}
		else if (this.kind == 3)
		{
			this.image = ImageLoader.loadImage("/battle/240btnum05.png", 0);
		}
		this.active = true;
	}
	/**
	 * With hp 1 the number drifts right and up. With hp 2 it drifts left and up, mirrored, and
	 * starts 20 pixels further left. For example, frame 3 with hp 2 draws at posX - 9 - 20, posY -
	 * 18.
	 */
	public final void render(final Graphics graphics)
	{
		if (this.active) {
			short posX = this.posX;
			short posY = this.posY;
			if (this.hp == 1) {
				posX = (short)(this.posX + this.xOffsets[frameIndex]);
				posY = (short)(this.posY - this.yOffsets[frameIndex]);
			}
			else if (this.hp == 2) {
				posX = (short)(this.posX - this.xOffsets[frameIndex] - 20);
				posY = (short)(this.posY - this.yOffsets[frameIndex]);
			}
			if (this.image != null) {
				if (this.kind != 0) {
					// The number strip holds 12 glyphs side by side
					final int n = this.image.getWidth() / 12;
					// Digits are centred on posX, and a positive value also reserves one glyph
					// width for the sign. For example, with 10-pixel glyphs, 3 digits and posX
					// 100, a positive value draws the sign at 80 and the digits from 90, and any
					// other value draws its digits from 85.
					final int digitCount = ArrayUtil.digitCount(this.value);
					final int val = posX - digitCount * n / 2;
					int signX = val - n; // the digits start one glyph after signX
					if (this.value > 0) {
						signX = posX - (digitCount * n + n) / 2;
						ArrayUtil.drawImageFrame(graphics, this.image, n, this.image.getHeight(), 11, signX, posY, 36);
					}
					ArrayUtil.drawNumber(graphics, this.value, signX + n, posY, this.image, n, this.image.getHeight(), 36);
					return;
				}
				// 33 is Graphics.HCENTER | Graphics.BOTTOM, so the image is centred over posX and
				// sits on posY.
				graphics.drawImage(this.image, posX, posY, 33);
			}
			return;
		}
	}

	/**
	 * The frame only advances on even ticks, so the 7 frames last about 14 ticks. When frameIndex
	 * reaches frameCount the instance turns inactive and render stops drawing, so the out-of-range
	 * index is never read.
	 */
	public final void update()
	{
		if (GameMain.instance.tick % 2 == 0)
		{
			frameIndex++;
			// hp is 0 only for the no-argument constructor. In that case the y position moves up
			// by noShopTimer instead of using the offset tables.
			if (hp == 0)
			{
				this.posY -= this.noShopTimer;

			}

			if (frameIndex >= this.frameCount)
			{
				this.active = false;
				frameIndex = 0;
			}
		}

	}

	/**
	 * Returns a new array one slot longer with battleStats at the end, or a one-element array when
	 * array is null. The input array is left as it was.
	 */
	public static BattleStats[] addDamageNumber(final BattleStats[] array, final BattleStats battleStats)
	{
		if (array == null) {
			final BattleStats[] oneElement = new BattleStats[1];
			oneElement[0] = battleStats;
			return oneElement;
		}
		final BattleStats[] longer = new BattleStats[array.length + 1];
		System.arraycopy(array, 0, longer, 0, array.length);
		longer[longer.length - 1] = battleStats;
		return longer;
	}
	/**
	 * Removing any index from a one-element array gives null. Otherwise the elements after n are
	 * shifted down inside the caller's array, and then the first length - 1 are copied. For
	 * example, [a,b,c] with n 1 turns the input into [a,c,c] and returns [a,c]. An n at or past
	 * the last index just drops the last element.
	 */
	public static BattleStats[] removeDamageNumber(final BattleStats[] array, final int n)
	{
		if (array == null || array.length == 1) {
			return null;
		}
		for (int i = n; i < array.length - 1; i++) {
			array[i] = array[i + 1];
		}
		final BattleStats[] shorter = new BattleStats[array.length - 1];
		System.arraycopy(array, 0, shorter, 0, array.length - 1);
		return shorter;
	}
	/**
	 * Shared by all instances; holds the largest damage magnitude seen so far.
	 */
	static int maxDamage;
	private int value;
	private short posX;
	private short posY;
	private byte kind;
	/**
	 * Picks the motion: 1 drifts right, 2 drifts left, and 0 moves straight up by noShopTimer.
	 */
	private byte hp;
	private byte noShopTimer;
	private short frameCount;
	boolean active;
	private Image image;
	private byte frameIndex;
	private byte[] xOffsets;
	private byte[] yOffsets;

	/**
	 * Nothing happens unless a turn exists in mode 1. Then a pending key prompt, if any, must be
	 * satisfied first. After that ExpTable.battlePhase picks the handler: 2 is the player command
	 * menu and its sub-steps, 5 and 6 are the sub-menu, and 10 is the entry list.
	 */
	public static void handleKeyPress(int keyCode) {
	boolean matched;
	ItemEntry entry;

	if (GameMain.instance.scene.turn == null) return;

	if (GameMain.instance.scene.turn.mode == 1) {
		// Only the key named by the prompt is accepted
		if (GameMain.instance.scene.script.teachingMode) {
			matched = false;
			if (GameMain.instance.scene.script.teachName.equals("左软键")) {
				// Key 8 is accepted everywhere as an alternative to the left soft key.
				matched = (keyCode == Keys.leftSoftKey || keyCode == 8);
			} else if (GameMain.instance.scene.script.teachName.equals("右软键")) {
				matched = (keyCode == Keys.rightSoftKey);
			} else if (GameMain.instance.scene.script.teachName.equals("上")) {
				matched = (keyCode == 1);
			} else if (GameMain.instance.scene.script.teachName.equals("下")) {
				matched = (keyCode == 6);
			} else if (GameMain.instance.scene.script.teachName.equals("左")) {
				matched = (keyCode == 2);
			} else if (GameMain.instance.scene.script.teachName.equals("右")) {
				matched = (keyCode == 5);
			}
			if (!matched) {
				GameMain.instance.showMessage(GameMain.instance.scene.script.teachText, true);
				return;
			}
			GameMain.instance.scene.script.teachingMode = false;
			MenuScreen.pendingDialog = null;
		}

		// Dismiss turn dirty flag
		if (GameMain.instance.scene.turn.dirty) {
			GameMain.instance.scene.turn.dirty = false;
		}

		ArrayUtil.reset();

		// Handle player phase (battlePhase == 2)
		if (ExpTable.battlePhase == 2) {
			// Any break out of this labelled block skips the rest of the sub-phase handling but
			// still reaches the auto-battle check below.
			menuInput:
			{
			// Top-level command menu (subPhase == 0)
			if (ExpTable.subPhase == 0) {
				int key = keyCode;
				if (key == Keys.leftSoftKey || key == 8) {
					if (GameMain.instance.scene.turn.actor != null) {
						if (ExpTable.cursor == 1) {
							// Attack
							GameMain.instance.scene.turn.selectAttack();
							ExpTable.subPhase = 1;
						} else if (ExpTable.cursor == 6) {
							GameMain.instance.scene.turn.selectDefend();
							ExpTable.subPhase = 3;
						} else if (ExpTable.cursor == 3) {
							// Flee
							if (GameMain.instance.scene.script.mustWin || GameMain.instance.scene.turn.fleeBlocked) {
								GameMain.instance.showMessage("逃跑无效", true);
								break menuInput;
							}
							// The chance is 66 when the average enemy value from getCritWithBonus
							// is at least the average ally value from getCritBonus, and 33
							// otherwise. For example, enemies 30/3 = 10 against allies 16/2 = 8
							// gives 66. The roll covers 0 to 99 and passes when it is at most the
							// chance, so 67 or 34 of the 100 outcomes succeed.
							int enemyLevelSum = 0;
							int allyLevelSum = 0;
							for (int i = 0; i < GameMain.instance.scene.turn.enemies.length; i++) {
								enemyLevelSum += GameMain.instance.scene.turn.enemies[i].getCritWithBonus();
							}
							int avgEnemyLevel = enemyLevelSum / GameMain.instance.scene.turn.enemies.length;
							for (int i = 0; GameMain.instance.scene.turn.allies != null && i < GameMain.instance.scene.turn.allies.length; i++) {
								allyLevelSum += GameMain.instance.scene.turn.allies[i].getCritWithBonus();
							}
							int avgAllyLevel = allyLevelSum / GameMain.instance.scene.turn.allies.length;
							int fleeChance = 33;
							if (avgEnemyLevel >= avgAllyLevel) {
								fleeChance = 66;
							}
							boolean fleeSuccess = false;
							String msg;
							int roll = Math.abs(GameMain.random.nextInt()) % 100;
							if (roll <= fleeChance && !GameMain.instance.scene.turn.fleeBlocked) {
								fleeSuccess = true;
								msg = null;
							} else {
								msg = "逃跑失败";
								fleeSuccess = false;
							}
							if (fleeSuccess) {
								GameMain.instance.scene.turn.cleanup();
								GameMain.instance.scene.script.lastResult = 0;
								GameMain.instance.scene.finishTurn();
								if (GameMain.instance.scene.engagedUnit != null) {
									GameMain.instance.scene.engagedUnit.aiState = BattleUnit.AI_IDLE;
									GameMain.instance.scene.engagedUnit.animPlaying = false;
									GameMain.instance.scene.engagedUnit = null;
								}
								break menuInput;
							}
							// A failed flee shows the message, zeroes the actor's wait start,
							// skill points, gold and exp, and sets battlePhase to 1.
							GameMain.instance.showMessage(msg, true);
							GameMain.instance.scene.turn.actor.hitTimer = 0L;
							GameMain.instance.scene.turn.actor.skillPoints = 0;
							GameMain.instance.scene.turn.actor.gold = 0;
							GameMain.instance.scene.turn.actor.experience = 0;
							ExpTable.battlePhase = 1;
						} else if (ExpTable.cursor == 5) {
							// Shop
							if (GameMain.instance.scene.script.storyBattle) {
								GameMain.instance.showMessage("抱歉，此战不可进商店", (byte)0, 0);
								break menuInput;
							}
							GameMain.instance.scene.buyItem("买道具", 20, "买药品", (byte)2);
						} else if (ExpTable.cursor == 4) {
							if (!ExpTable.destroy) {
								GameMain.instance.showMessage("抱歉，暂未开放", (byte)0, 0);
								break menuInput;
							}
							if (GameMain.instance.scene.script.storyBattle) {
								GameMain.instance.showMessage("抱歉，暂不可使用", (byte)0, 0);
								break menuInput;
							}
							GameMain.instance.scene.showMail(DebugFlags.mailTexts[27][0], "是否用尽全身功力扫平全部敌人？（仅限本次）", 2, 3000, (byte)2, (byte)1);
						} else if (ExpTable.cursor == 2) {
							// Item
							GameMain.instance.scene.turn.selectItems();
							ExpTable.battlePhase = 3;
							GameMain.instance.scene.turn.dirty = true;
						}

						// Records which command was chosen. Cursor moves do not reach this line,
						// since they are in the other branches of the key test.
						if (GameMain.instance.scene.turn.actor != null)
							GameMain.instance.scene.turn.actor.commandCursor = ExpTable.cursor;
					}
				}
				// Move cursor, wrapping between 1 and 6
				else if (key == 1) {
					// The command cursor runs from 1 to 6 and wraps at both ends, so key 1 at 1
					// goes to 6 and key 6 at 6 goes to 1.
					if (ExpTable.cursor > 1) {
						ExpTable.cursor--;
					} else {
						ExpTable.cursor = 6;
					}
				}
				else if (key == 6) {
					if (ExpTable.cursor < 6) {
						ExpTable.cursor++;
					} else {
						ExpTable.cursor = 1;
					}
				}
				else if (key == 2 || key == 5) {
					// Left and right do nothing here
				}
				// Debug cheats
				else if (key == 49) {
					// Only when cheatEnabled is set: for every ally this zeroes statSheet value 0,
					// resets its tasks and applies effect 8, then sets battlePhase to 1.
					if (DebugFlags.cheatEnabled) {
						if (GameMain.instance.scene.turn.allies != null) {
							for (byte i = 0; i < GameMain.instance.scene.turn.allies.length; i++) {
								GameMain.instance.scene.turn.allies[i].statSheet.stats[0] = 0;
								Task.recordKill(GameMain.instance.scene.turn.allies[i].unitId);
								Actions.addRecord(8, GameMain.instance.scene.turn.allies[i].statSheet.stats[9], 0);
							}
						}
						ExpTable.battlePhase = 1;
					}
				}
				else if (key == 48 && DebugFlags.cheatEnabled) {
					// Zeroes statBonuses[3] of every enemy and sets battlePhase to 1.
					if (GameMain.instance.scene.turn.enemies != null) {
						for (byte i = 0; i < GameMain.instance.scene.turn.enemies.length; i++) {
							GameMain.instance.scene.turn.enemies[i].statBonuses[3] = 0;
						}
					}
					ExpTable.battlePhase = 1;
				}
			}
			// Skill sub-menu selection (subPhase == 1)
			else if (ExpTable.subPhase == 1) {
				int key = keyCode;
				if (key == Keys.leftSoftKey || key == 8) {
					if (GameMain.instance.scene.turn.menu.getItemCount() <= 0) {
						GameMain.instance.showMessage("选一技能或连技", true);
						break menuInput;
					}
					BattleUnit actor = GameMain.instance.scene.turn.actor;
					Skill selSkill;
					if ((selSkill = GameMain.instance.scene.turn.menu.getSelectedProperty()) != null) {
						// The cost comes from Skill.calcEffect with mode 1. Auto battle sets the
						// cost to 0 and also bypasses the seal check, and a seal count above 0
						// blocks the skill and shows how many turns remain.
						int chargeCost = Skill.calcEffect(actor, (short) selSkill.level, selSkill.currentLevel, (byte) 1);
						if (GameMain.instance.scene.script.scriptBattle) {
							chargeCost = 0;
						} else if (actor.turnCounters != null && actor.turnCounters[BattleUnit.sealStatus] > 0) {
							GameMain.instance.showMessage(new StringBuffer().append("技能被封印").append(actor.turnCounters[BattleUnit.sealStatus]).append("回合").toString(), true);
							break menuInput;
						}
						int availableCharge;
						// Type flag 2 chooses which pool pays the cost: statBonuses[5] when it is
						// 1, otherwise statBonuses[34]. The failure message below names attribute
						// 1 or 9 to match.
						if (Skill.getTypeFlags(selSkill.level)[2] == 1) {
							availableCharge = actor.statBonuses[5];
						} else {
							availableCharge = actor.statBonuses[34];
						}
						boolean canUse = false;
						if (availableCharge >= chargeCost) {
							canUse = true;
						}
						if (canUse) {
							// Ally targets are stored as 10 plus the ally index, and enemy targets
							// as the plain index. Stage 1 picks a single target that can be cycled
							// later, and any other stage takes every target. A single ally target
							// starts at the first ally with values[0] above 0; if all are at 0 or
							// below, the scan stops at the last ally.
							if (Skill.getTypeFlags(selSkill.level)[0] == 1) {
								if (selSkill.stage == 1) {
									actor.targetCodes = new byte[] { 10 };
									while (GameMain.instance.scene.turn.allies[actor.targetCodes[0] - 10].statSheet.stats[0] <= 0 && actor.targetCodes[0] - 10 < GameMain.instance.scene.turn.allyCount - 1) {
										actor.targetCodes[0]++;
									}
								} else {
									actor.targetCodes = GameMain.instance.scene.turn.getAllTargetIndices();
								}
							} else if (Skill.getTypeFlags(selSkill.level)[0] == 2) {
								if (selSkill.stage == 1) {
									actor.targetCodes = new byte[1];
									actor.targetCodes[0] = 0;
								} else {
									actor.targetCodes = new byte[GameMain.instance.scene.turn.enemies.length];
									int j = 0;
									while (j < GameMain.instance.scene.turn.enemies.length) {
										actor.targetCodes[j] = (byte) j++;
									}
								}
							}
							// targetCodes is left unchanged when type flag 0 is neither 1 nor 2.
							ExpTable.subPhase = 2;
							break menuInput;
						}
						if (Skill.getTypeFlags(selSkill.level)[2] == 1) {
							GameMain.instance.showMessage(new StringBuffer().append(BattleUnit.attrNames[1]).append("不足").toString(), true);
						} else {
							GameMain.instance.showMessage(new StringBuffer().append(BattleUnit.attrNames[9]).append("不足").toString(), true);
						}
					} else {
						// Default attack (no skill selected)
						actor.targetCodes = new byte[] { 10 };
						while (GameMain.instance.scene.turn.allies[actor.targetCodes[0] - 10].statSheet.stats[0] <= 0 && actor.targetCodes[0] - 10 < GameMain.instance.scene.turn.allyCount - 1) {
							actor.targetCodes[0]++;
						}
						ExpTable.subPhase = 2;
					}
				}
				else if (key == 1 || key == 6) {
					GameMain.instance.scene.turn.menu.navigateGrid(key, true);
				}
				else if (key == Keys.rightSoftKey) {
					ExpTable.subPhase = 0;
				}
			}
			// Target selection for the chosen skill (subPhase == 2)
			else if (ExpTable.subPhase == 2) {
				handleSkillTarget(keyCode);
			}
			// Item selection (subPhase == 3)
			else if (ExpTable.subPhase == 3) {
				handleItemSelect(keyCode);
			}
			// Target selection for the chosen item (subPhase == 4)
			else if (ExpTable.subPhase == 4) {
				handleItemTarget(keyCode);
			}
			}
			// In auto battle, any phase other than 1, 3 or 4 is forced to input phase 3 after the
			// key is handled.
			if (GameMain.instance.scene.script.scriptBattle) {
				if (ExpTable.battlePhase != 1 && ExpTable.battlePhase != 3 && ExpTable.battlePhase != 4) {
					GameMain.instance.scene.script.advance(3);
				}
				return;
			}
		}
		else if (ExpTable.battlePhase == 5 || ExpTable.battlePhase == 6) {
			// Keys other than confirm go to the sub-menu. Confirm always calls turn.cleanup before
			// the phase-specific exit.
			if (keyCode != Keys.leftSoftKey && keyCode != 8) {
				if (GameMain.instance.scene.turn.subMenu != null) {
					GameMain.instance.scene.turn.subMenu.handleKey(keyCode);
				}
			} else {
				GameMain.instance.scene.turn.cleanup();
				if (ExpTable.battlePhase == 5) {
					// Phase 5 returns here without clearing subMenu when it is missing or not
					// ready. It closes the menu only when the turn is neither locked nor
					// escape-blocked.
					if (GameMain.instance.scene.turn.subMenu == null || !GameMain.instance.scene.turn.subMenu.isReady()) return;
					if (!GameMain.instance.scene.turn.isTurnLocked() && !GameMain.instance.scene.turn.escapeBlocked) {
						closeBattleMenu();
					}
				} else if (ExpTable.battlePhase == 6) {
					// Phase 6 leaves for the main screen only when fleeing is allowed. fastMode
					// decides whether the battle is un-suspended or has cleanup called. In every
					// case lastResult is -1, finishTurn is called and the script resumes.
					GameMain.instance.scene.script.lastResult = -1;
					if (!GameMain.instance.scene.turn.fleeBlocked && !GameMain.instance.scene.script.mustWin) {
						BattleState.nextState = Actions.mainScreen;
						Actions.cursorImage = Actions.defaultCursor;
						if (DebugFlags.fastMode) {
							GameMain.instance.scene.suspended = false;
						}
						GameMain.instance.scene.finishTurn();
						if (!DebugFlags.fastMode) {
							GameMain.instance.scene.cleanup();
						}
						if (GameMain.instance.scene.engagedUnit != null) {
							GameMain.instance.scene.engagedUnit.aiState = BattleUnit.AI_IDLE;
							GameMain.instance.scene.engagedUnit = null;
						}
					} else {
						GameMain.instance.scene.finishTurn();
					}
					GameMain.instance.scene.script.advance(0);
				}
				if (GameMain.instance.scene.turn != null) {
					GameMain.instance.scene.turn.subMenu = null;
				}
				if (MenuScreen.returnToMenu) {
					MenuScreen.resetBorders();
				}
			}
		}
		// Entry list (battlePhase == 10)
		else if (ExpTable.battlePhase == 10) {
			if (keyCode == Keys.leftSoftKey || keyCode == 8) {
				// The first confirm locks input and applies the selected entry, and the next
				// confirm unlocks and closes the menu. Because the lock is set before the null
				// check, confirming with no entry selected still means the next confirm closes.
				if (GameMain.instance.scene.turn.inputLocked) {
					GameMain.instance.scene.turn.inputLocked = false;
					closeBattleMenu();
				} else {
					GameMain.instance.scene.turn.inputLocked = true;
					if ((entry = GameMain.instance.scene.turn.menu.getSelectedItem()) == null) return;
					int i = 0;
					// Every entry is marked, not only the selected one. The selected entry is then
					// applied as equipment, magic or a usable amount, in that order of checks.
					while (i < GameMain.instance.scene.turn.menu.items.length) {
						GameMain.instance.scene.turn.menu.items[i++].revealed = true;
					}
					entry.revealed = true;
					if (entry.equipMode && entry.equipment != null) {
						Actions.equip(entry.equipment);
					} else if (entry.skillMode && entry.skill != null) {
						Inventory.addItem(entry.skill);
					} else if (entry.silverMode && entry.silver > 0) {
						Actions.addMoney(entry.silver);
					}
				}
			}
			// Move cursor
			else if ((keyCode == 1 || keyCode == 6) && !GameMain.instance.scene.turn.inputLocked) {
				GameMain.instance.scene.turn.menu.navigateGrid(keyCode, true);
			}
		}
	}
	}

/**
 * Sub-phase 2 handles the skill target. Confirm stores the menu cursor in actor.skillCursor, and for a
 * skill also stores the skill with its target list in chosenSkill. Keys 1 and 6 cycle the single
 * target only for stage 1 skills, and the right soft key returns to the skill list.
 */
private static void handleSkillTarget(int key) {
	BattleUnit actor = GameMain.instance.scene.turn.actor;
	Skill selectedSkill = GameMain.instance.scene.turn.menu.getSelectedProperty();
	if (selectedSkill != null) {
		if (key == Keys.leftSoftKey || key == 8) {
			actor.skillCursor = GameMain.instance.scene.turn.menu.selectedIndex;
			actor.chosenSkill = selectedSkill;
			actor.chosenSkill.savedData = actor.targetCodes;
			actor.chosenCommand = 1;
			GameMain.instance.scene.turn.finishSelection();
			// fromState is written after finishSelection returns, so it is the value left once the
			// selection is finished.
			actor.fromPose = 2;
			return;
		}
		if (key == 1) {
			if (selectedSkill.stage == 1) {
				if (Skill.getTypeFlags((short) selectedSkill.level)[0] == 1) {
					// Ally targets wrap within 10 to 10 + allyCount - 1 and skip allies whose
					// values[0] is 0 or below. For example, with 3 allies, key 1 from 10 wraps to
					// 12, and moves on to 11 if ally 2 is down. The skip loop only ends if some
					// ally is above 0.
					actor.targetCodes[0]--;
					if (actor.targetCodes[0] < 10) {
						actor.targetCodes[0] = (byte)(10 + GameMain.instance.scene.turn.allyCount - 1);
					}
					while (GameMain.instance.scene.turn.allies[actor.targetCodes[0] - 10].statSheet.stats[0] <= 0) {
						actor.targetCodes[0]--;
						if (actor.targetCodes[0] < 10) {
							actor.targetCodes[0] = (byte)(10 + GameMain.instance.scene.turn.allyCount - 1);
						}
					}
				} else if (Skill.getTypeFlags((short) selectedSkill.level)[0] == 2) {
					// Enemy targets wrap over 0 to enemies.length - 1 and do not skip any enemy.
					actor.targetCodes[0]--;
					if (actor.targetCodes[0] < 0) {
						actor.targetCodes[0] = (byte)(GameMain.instance.scene.turn.enemies.length - 1);
					}
				}
			}
		} else if (key == 6) {
			if (selectedSkill.stage == 1) {
				if (Skill.getTypeFlags((short) selectedSkill.level)[0] == 1) {
					actor.targetCodes[0]++;
					if (actor.targetCodes[0] - 10 > GameMain.instance.scene.turn.allyCount - 1) {
						actor.targetCodes[0] = 10;
					}
					while (GameMain.instance.scene.turn.allies[actor.targetCodes[0] - 10].statSheet.stats[0] <= 0) {
						actor.targetCodes[0]++;
						if (actor.targetCodes[0] - 10 > GameMain.instance.scene.turn.allyCount - 1) {
							actor.targetCodes[0] = 10;
						}
					}
				} else if (Skill.getTypeFlags((short) selectedSkill.level)[0] == 2) {
					actor.targetCodes[0]++;
					if (actor.targetCodes[0] > GameMain.instance.scene.turn.enemies.length - 1) {
						actor.targetCodes[0] = 0;
					}
				}
			}
		} else if (key == Keys.rightSoftKey) {
			ExpTable.subPhase = 1;
			return;
		}
	} else {
		// No skill selected (default attack)
		if (key == Keys.leftSoftKey || key == 8) {
			actor.skillCursor = GameMain.instance.scene.turn.menu.selectedIndex;
			actor.chosenCommand = 0;
			GameMain.instance.scene.turn.finishSelection();
			actor.fromPose = 1;
			return;
		}
		// The default attack cycles ally targets the same way a stage 1 ally skill does.
		if (key == 1) {
			actor.targetCodes[0]--;
			if (actor.targetCodes[0] < 10) {
				actor.targetCodes[0] = (byte)(10 + GameMain.instance.scene.turn.allyCount - 1);
			}
			while (GameMain.instance.scene.turn.allies[actor.targetCodes[0] - 10].statSheet.stats[0] <= 0) {
				actor.targetCodes[0]--;
				if (actor.targetCodes[0] < 10) {
					actor.targetCodes[0] = (byte)(10 + GameMain.instance.scene.turn.allyCount - 1);
				}
			}
		} else if (key == 6) {
			actor.targetCodes[0]++;
			if (actor.targetCodes[0] - 10 > GameMain.instance.scene.turn.allyCount - 1) {
				actor.targetCodes[0] = 10;
			}
			while (GameMain.instance.scene.turn.allies[actor.targetCodes[0] - 10].statSheet.stats[0] <= 0) {
				actor.targetCodes[0]++;
				if (actor.targetCodes[0] - 10 > GameMain.instance.scene.turn.allyCount - 1) {
					actor.targetCodes[0] = 10;
				}
			}
		} else if (key == Keys.rightSoftKey) {
			ExpTable.subPhase = 1;
			return;
		}
	}
}

/**
 * Sub-phase 3 is the item list. An item can be picked only while count - level is above 0, and
 * level goes up by one each time handleItemTarget confirms that item. For example, count 3 and
 * level 2 allows one more pick. The right soft key test stands apart from the if-else chain, so it
 * is checked after the other keys.
 */
private static void handleItemSelect(int key) {
	BattleUnit actor = GameMain.instance.scene.turn.actor;
	if (key == Keys.leftSoftKey || key == 8) {
		Inventory selectedItem = GameMain.instance.scene.turn.menu.getSelectedSkill();
		if (selectedItem != null && selectedItem.count - selectedItem.level > 0) {
			// Slot value 1 targets enemies and 2 targets allies with the 10 offset. Flag 1 picks a
			// single target, and any other flag picks all. Any other slot value keeps the previous
			// targetCodes but still moves on to sub-phase 4.
			if (Inventory.getItemSlots(selectedItem.itemId) == 1) {
				if (Inventory.getItemFlags(selectedItem.itemId) == 1) {
					actor.targetCodes = new byte[1];
					actor.targetCodes[0] = 0;
				} else {
					actor.targetCodes = new byte[GameMain.instance.scene.turn.enemies.length];
					int j = 0;
					while (j < GameMain.instance.scene.turn.enemies.length) {
						actor.targetCodes[j] = (byte)(j++);
					}
				}
			} else if (Inventory.getItemSlots(selectedItem.itemId) == 2) {
				if (Inventory.getItemFlags(selectedItem.itemId) == 1) {
					actor.targetCodes = new byte[] { 10 };
					while (GameMain.instance.scene.turn.allies[actor.targetCodes[0] - 10].statSheet.stats[0] <= 0 && actor.targetCodes[0] - 10 < GameMain.instance.scene.turn.allyCount - 1) {
						actor.targetCodes[0]++;
					}
				} else {
					actor.targetCodes = GameMain.instance.scene.turn.getAllTargetIndices();
				}
			}
			ExpTable.subPhase = 4;
		}
	} else if (key == 1 || key == 6) {
		GameMain.instance.scene.turn.menu.navigateGrid(key, true);
	}
	if (key == Keys.rightSoftKey) {
		ExpTable.subPhase = 0;
	}
}

/**
 * Confirm needs a selected item and a non-null list of living enemies. A message from
 * checkRequirement blocks it. Otherwise the menu cursor goes into actor.itemCursor and the item into
 * chosenItem, and the item's level is raised before finishSelection.
 */
private static void handleItemTarget(int key) {
	BattleUnit actor = GameMain.instance.scene.turn.actor;
	Inventory selectedItem = GameMain.instance.scene.turn.menu.getSelectedSkill();
	if ((key == Keys.leftSoftKey || key == 8) && selectedItem != null) {
		BattleUnit[] livingEnemies = GameMain.instance.scene.turn.getLivingEnemies();
		if (livingEnemies != null) {
			String checkMsg = Actions.checkRequirement(livingEnemies, selectedItem.itemId);
			if (checkMsg != null) {
				GameMain.instance.showMessage(checkMsg, (byte)0, 0);
				return;
			}
			actor.itemCursor = GameMain.instance.scene.turn.menu.selectedIndex;
			actor.chosenItem = selectedItem;
			selectedItem.level++;
			actor.chosenCommand = 2;
			GameMain.instance.scene.turn.finishSelection();
			actor.fromPose = 5;
			return;
		}
	} else if (key == 1 && selectedItem != null) {
		// Targets only move for flag 1 items. Enemy targets wrap without skipping, and ally
		// targets wrap and skip allies whose values[0] is 0 or below.
		if (Inventory.getItemFlags(selectedItem.itemId) == 1) {
			if (Inventory.getItemSlots(selectedItem.itemId) == 1) {
				if (actor.targetCodes[0] > 0) {
					actor.targetCodes[0]--;
				} else {
					actor.targetCodes[0] = (byte)(GameMain.instance.scene.turn.enemies.length - 1);
				}
			} else if (Inventory.getItemSlots(selectedItem.itemId) == 2) {
				actor.targetCodes[0]--;
				if (actor.targetCodes[0] < 10) {
					actor.targetCodes[0] = (byte)(10 + GameMain.instance.scene.turn.allyCount - 1);
				}
				while (GameMain.instance.scene.turn.allies[actor.targetCodes[0] - 10].statSheet.stats[0] <= 0) {
					actor.targetCodes[0]--;
					if (actor.targetCodes[0] < 10) {
						actor.targetCodes[0] = (byte)(10 + GameMain.instance.scene.turn.allyCount - 1);
					}
				}
			}
		}
	} else if (key == 6 && selectedItem != null) {
		if (Inventory.getItemFlags(selectedItem.itemId) == 1) {
			if (Inventory.getItemSlots(selectedItem.itemId) == 1) {
				if (actor.targetCodes[0] < GameMain.instance.scene.turn.enemies.length - 1) {
					actor.targetCodes[0]++;
				} else {
					actor.targetCodes[0] = 0;
				}
			} else if (Inventory.getItemSlots(selectedItem.itemId) == 2) {
				actor.targetCodes[0]++;
				if (actor.targetCodes[0] - 10 > GameMain.instance.scene.turn.allyCount - 1) {
					actor.targetCodes[0] = 10;
				}
				while (GameMain.instance.scene.turn.allies[actor.targetCodes[0] - 10].statSheet.stats[0] <= 0) {
					actor.targetCodes[0]++;
					if (actor.targetCodes[0] - 10 > GameMain.instance.scene.turn.allyCount - 1) {
						actor.targetCodes[0] = 10;
					}
				}
			}
		}
	} else if (key == Keys.rightSoftKey) {
		ExpTable.subPhase = 3;
	}
}

/**
 * Shared exit for the sub-menu and the entry list. It sets lastResult 1 before finishTurn and
 * resumes the script after it, then resets the engaged unit's AI state, stops its animation and drops
 * the reference.
 */
public static void closeBattleMenu() {
	GameMain.instance.scene.script.lastResult = 1;
	GameMain.instance.scene.finishTurn();
	GameMain.instance.scene.script.advance(0);
	if (GameMain.instance.scene.engagedUnit != null) {
		GameMain.instance.scene.engagedUnit.aiState = BattleUnit.AI_IDLE;
		GameMain.instance.scene.engagedUnit.animPlaying = false;
		GameMain.instance.scene.engagedUnit = null;
	}
}

/**
 * Leaves the offset tables null, frameCount 0, hp 0 and active false, so render draws nothing.
 */
public BattleStats()
{
}

}
