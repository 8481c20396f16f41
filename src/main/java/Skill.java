/*
 * Loads skill and special-effect tables from a tab-separated text resource into parallel static
 * arrays, and lets each Skill instance look up its row to compute values. The instance stores the
 * skill id in level and the learned rank in currentLevel. Every lookup goes through
 * findSkillIndex, which calls loadData first, so any static method can run first; clearData forces
 * a reparse. Effect and cost values share one formula, flat + perRank*rank + (pct +
 * pctPerRank*rank)*stat/100, with the stat read from a BattleUnit. Learning and upgrading check
 * unlock rules (a unit level or an item book) against Inventory and unit.statBonuses[0], and
 * writeTo/readFrom persist four bytes per skill.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Skill {
	/**
	 * The static tables below are parallel arrays filled by loadData, one entry per "skill:" row,
	 * indexed by the value findSkillIndex returns; skillIds holds the ids that instances store in
	 * level.
	 */
	static short[] skillIds;
	private static String[] skillNames;
	static String[] skillDescs;
	static byte[] skillMaxLevels;
	private static byte[] skillBaseCosts;
	/**
	 * Each skillTypeFlags row is [kind, attribute index, extra]. Kind 1 scales with attack, kind 2
	 * buffs an attribute and kind 3 is a flat bonus. Element 2 selects the cost resource for kinds
	 * 1 and 2 and the bonus kind for kind 3.
	 */
	private static byte[][] skillTypeFlags;
	private static byte[][] skillAttrs;
	static byte[] skillStepCosts;
	static byte[] skillRates;
	/**
	 * Each skillValues row is [flat, per rank, percent of stat, percent per rank, base turns,
	 * ranks per extra turn]. skillGrowth uses its first four columns the same way to give the
	 * cost.
	 */
	private static short[][] skillValues;
	static short[][] skillGrowth;
	private static String[] skillEffectTexts;
	/**
	 * Sized to the row count and filled by row index rather than appended. Each row lists entries
	 * whose first value is 1 (item id base) or 2 (level base and step), read by getUnlockId and
	 * getRequirement.
	 */
	private static short[][][] skillTurnEffects;
	/**
	 * Each skillUnlocks row is [type, value]: type 1 needs item value as a book, type 2 needs unit
	 * level value.
	 */
	private static short[][] skillUnlocks;
	static byte[] skillTextIdx;
	/**
	 * level holds the skill id, not a rank; currentLevel is the learned rank, with 0 meaning not
	 * yet learned.
	 */
	byte level;
	byte currentLevel;
	/**
	 * maxLevel is copied from column 5 and stage from column 8 at construction; stage 1 or 2 makes
	 * describe prefix single-target or all-target text.
	 */
	byte maxLevel;
	byte stage;
	byte[] savedData;
	private static short[] specialIds;
	static byte[] specialCosts;
	private static String[] specialTexts;
	private static String[] specialDescs;
	static String[] specialTitles;
	static short[][] specialValues;
	static short[][] specialGrowth;
	/**
	 * lastError holds the reason tryLearn last refused; learnLog accumulates "#"-terminated learn
	 * notices from the auto-learn methods.
	 */
	static String lastError;
	static String learnLog = "";

	/**
	 * All instance fields stay zero until readFrom or a direct assignment fills them.
	 */
	public Skill() {
		Effect.init();
	}

	/**
	 * n is the skill id. If the id has no row, maxLevel stays 0, so isMaxLevel is true at once.
	 */
	public Skill(final int n) {
		this.level = (byte) n;
		this.currentLevel = 0;
		Effect.init();
		final short index;
		if ((index = findSkillIndex(this.level)) >= 0) {
			this.maxLevel = skillBaseCosts[index];
			this.stage = skillStepCosts[index];
		}
	}

	public final boolean isMaxLevel() {
		return this.currentLevel >= this.maxLevel;
	}

	/**
	 * Does nothing unless the unit's stats are ready. The unlock item is read before currentLevel
	 * rises, so getUnlockId sees the rank being left; with an entry {1, 200} at rank 2, item 202
	 * is removed.
	 */
	public final void levelUp(final BattleUnit unit) {
		if (!unit.statsReady) {
			return;
		}
		final short unlockId;
		if ((unlockId = this.getUnlockId()) > 0) {
			Inventory.removeItemById(unlockId, 1);
		}
		++this.currentLevel;
		Actions.addRecord(4, 1, 0);
		// reaching the cap grants one more level when the option is on
		if (DebugFlags.bonusLevelOnMax && this.isMaxLevel() && this.currentLevel == this.maxLevel) {
			++this.currentLevel;
			Actions.addRecord(4, 1, 0);
		}
		// Units are refreshed and the cached menu detail is cleared before the values below are
		// computed from the unit.
		Actions.refreshUnits(new BattleUnit[] { unit });
		MenuScreen.cachedDetail = null;
		int value = 0;
		String label = null;
		final byte kind;
		// A kind other than 1 to 3 leaves label null and value 0 in the success message.
		if ((kind = getTypeFlags(this.level)[0]) == 1) {
			value = calcSecondaryEffect(unit, (short) this.level, this.currentLevel, (byte) 1);
			label = BattleUnit.attrNames[2];
		} else if (kind == 2) {
			byte attr = getTypeFlags(this.level)[1];
			value = calcStatEffect(unit, (short) this.level, this.currentLevel);
			label = BattleUnit.attrNames[attr];
		} else if (kind == 3) {
			byte attr = getTypeFlags(this.level)[1];
			value = calcBaseValue((short) this.level, this.currentLevel);
			label = BattleUnit.attrNames[attr];
		}
		GameMain.instance.showMessage(
				new StringBuffer().append("升级或学习成功！|").append(label).append("升到").append(value).toString(),
				(byte) 0, 0);
	}

	// reads the "skill:" and "special:" tables from /data/sk.txt once
	public static void loadData() {
		// The null check on skillIds makes the parse run once; clearData resets it to force
		// another. Columns map to arrays by position: 0 id, 1 name, 3 description, then columns 4
		// to 11 in field order, 12 to 14 optional, 16 unlocks.
		if (skillIds == null) {
			final String text;
			final String[][] rows = ArrayUtil.parseSections(text = ArrayUtil.readText("/data/sk.txt"),
					"skill:", "end", null, "\t");
			// Clearing first makes every array start from null, so ArrayUtil.append builds each
			// one row by row.
			clearData();
			if (rows != null) {
				// Allocated up front because rows are stored by index; entries stay null where
				// column 13 is absent or "0".
				Skill.skillTurnEffects = new short[rows.length][][];
			}
			for (byte b = 0; rows != null && b < rows.length; b++) {
				Skill.skillIds = ArrayUtil.append(Skill.skillIds, ArrayUtil.parseShort(rows[b][0]));
				Skill.skillNames = ArrayUtil.append(Skill.skillNames, rows[b][1]);
				Skill.skillDescs = ArrayUtil.append(Skill.skillDescs, rows[b][3]);
				Skill.skillMaxLevels = ArrayUtil.append(Skill.skillMaxLevels, ArrayUtil.parseByte(rows[b][4]));
				Skill.skillBaseCosts = ArrayUtil.append(Skill.skillBaseCosts, ArrayUtil.parseByte(rows[b][5]));
				Skill.skillTypeFlags = ArrayUtil.append(Skill.skillTypeFlags,
						ArrayUtil.splitBytes(rows[b][6], ","));
				Skill.skillAttrs = ArrayUtil.append(Skill.skillAttrs,
						ArrayUtil.splitBytes(rows[b][7], ","));
				Skill.skillStepCosts = ArrayUtil.append(Skill.skillStepCosts, ArrayUtil.parseByte(rows[b][8]));
				Skill.skillRates = ArrayUtil.append(Skill.skillRates, ArrayUtil.parseByte(rows[b][9]));
				Skill.skillValues = ArrayUtil.append(Skill.skillValues,
						ArrayUtil.splitShorts(rows[b][10], ","));
				Skill.skillGrowth = ArrayUtil.append(Skill.skillGrowth,
						ArrayUtil.splitShorts(rows[b][11], ","));
				// skillEffectTexts and skillTextIdx are appended only when their column exists, so
				// they line up with row indexes only if every row has that column.
				if (rows[b].length >= 13) {
					Skill.skillEffectTexts = ArrayUtil.append(Skill.skillEffectTexts, rows[b][12]);
				}
				// Column 13 holds "|"-separated entries of ","-separated shorts; "0" means no
				// entries.
				if (rows[b].length >= 14 && !rows[b][13].equals("0")) {
					skillTurnEffects[b] = ArrayUtil.parseShortTable(rows[b][13], "|", ",");
				}
				if (rows[b].length >= 15) {
					Skill.skillTextIdx = ArrayUtil.append(Skill.skillTextIdx,
							ArrayUtil.parseByte(rows[b][14]));
				}
				Skill.skillUnlocks = ArrayUtil.append(Skill.skillUnlocks,
						ArrayUtil.splitShorts(rows[b][16], ","));
			}
			// The same text is parsed again for the "special:" section, whose rows fill seven
			// parallel arrays looked up by findSpecialIndex.
			final String[][] specialRows = ArrayUtil.parseSections(text, "special:", "end", null, "\t");
			for (byte specialRow = 0; specialRows != null && specialRow < specialRows.length; specialRow++) {
				Skill.specialIds = ArrayUtil.append(Skill.specialIds, ArrayUtil.parseShort(specialRows[specialRow][0]));
				Skill.specialCosts = ArrayUtil.append(Skill.specialCosts,
						ArrayUtil.parseByte(specialRows[specialRow][1]));
				Skill.specialTexts = ArrayUtil.append(Skill.specialTexts, specialRows[specialRow][2]);
				Skill.specialDescs = ArrayUtil.append(Skill.specialDescs, specialRows[specialRow][3]);
				Skill.specialTitles = ArrayUtil.append(Skill.specialTitles, specialRows[specialRow][4]);
				Skill.specialValues = ArrayUtil.append(Skill.specialValues,
						ArrayUtil.splitShorts(specialRows[specialRow][5], ","));
				Skill.specialGrowth = ArrayUtil.append(Skill.specialGrowth,
						ArrayUtil.splitShorts(specialRows[specialRow][6], ","));
			}
		}
	}

	/**
	 * Linear scan for the row whose id equals n. Returns -1 for n <= 0 or an unknown id.
	 */
	public static short findSkillIndex(final int n) {
		loadData();
		short match = -1;
		for (byte b = 0; n > 0 && Skill.skillIds != null && b < Skill.skillIds.length; b++) {
			if (Skill.skillIds[b] == n) {
				match = b;
				break;
			}
		}
		return match;
	}

	/**
	 * Same scan over the special ids; describe and showSkillDetail reach it through skillTextIdx.
	 */
	public static short findSpecialIndex(final int n) {
		loadData();
		short match = -1;
		for (byte b = 0; n > 0 && Skill.specialIds != null && b < Skill.specialIds.length; b++) {
			if (Skill.specialIds[b] == n) {
				match = b;
				break;
			}
		}
		return match;
	}

	/**
	 * Builds a comma-joined summary: a target prefix from stage, then a value by kind, then the
	 * linked special description. An unknown id returns only the prefix.
	 */
	public final String describe(final BattleUnit unit, final boolean b) {
		final StringBuffer sb = new StringBuffer();
		final short skillIndex = findSkillIndex(this.level);
		if (this.stage == 1) {
			sb.append("单体");
		} else if (this.stage == 2) {
			sb.append("全体");
		}
		if (skillIndex < 0) {
			return sb.toString();
		}
		final byte kind = getTypeFlags(this.level)[0];
		for (int i = 0; i <= 0; ++i) {
			final byte skillLevel;
			int n;
			if (kind == 1) {
				if ((n = calcSecondaryEffect(unit, (short) this.level, skillLevel = (byte) this.currentLevel,
						(byte) 1)) != 0) {
					sb.append(
							new StringBuffer().append(", ").append(BattleUnit.attrNames[2]).append(n).toString());
				}
			} else if (kind == 2) {
				if ((n = calcStatEffect(unit, (short) this.level, skillLevel = (byte) this.currentLevel)) != 0) {
					final byte statAttr = getTypeFlags(this.level)[1];
					final int percentBonus;
					// A nonzero percent term (columns 2 and 3) is shown as a percentage:
					// {0,0,10,5} at rank 2 gives 20%. Otherwise the flat computed amount is shown.
					if ((percentBonus = skillValues[skillIndex][2] + skillValues[skillIndex][3] * this.currentLevel) != 0) {
						sb.append(new StringBuffer().append(",战斗中使用后加").append(percentBonus).append("%")
								.append(BattleUnit.attrNames[statAttr]).toString());
					} else {
						sb.append(new StringBuffer().append(",战斗中使用后加").append(n).append(BattleUnit.attrNames[statAttr])
								.toString());
					}
					final byte turns;
					// The duration is appended only when calcTurns is positive.
					if ((turns = calcTurns((short) this.level, skillLevel)) > 0) {
						sb.append(new StringBuffer().append(",持续").append(turns).append("回合").toString());
					}
				}
			} else if (kind == 3
					&& (n = calcBaseValue((short) this.level, skillLevel = (byte) this.currentLevel)) != 0) {
				final byte statAttr = getTypeFlags(this.level)[1];
				sb.append(new StringBuffer().append(",加 ").append(BattleUnit.attrNames[statAttr]).append(n).toString());
			}
			final byte textIndex;
			short specialRow;
			// skillTextIdx links a skill row to a special id; 0 or an unknown id adds nothing.
			if ((textIndex = skillTextIdx[skillIndex]) > 0 && (specialRow = findSpecialIndex(textIndex)) >= 0) {
				sb.append(new StringBuffer().append(",").append(specialDescs[specialRow]).toString());
			}
		}
		return sb.toString();
	}

	/**
	 * Cost from skillGrowth: with growth {10,2,50,5}, rank 3 and stat 200, the result is 10 + 6 +
	 * (50+15)*200/100 = 146. statSource 1 uses the dodge total and 2 stat slot 3; any other source
	 * drops the percent term. Rows shorter than four give 0.
	 */
	public static int calcEffect(final BattleUnit unit, final short n, final byte b,
			final byte statSource) {
		final short skillIndex = findSkillIndex(n);
		int effect = 0;
		if (skillIndex >= 0 && skillGrowth[skillIndex].length >= 4) {
			int statValue = 0;
			if (statSource == 1) {
				statValue = unit.getDodgeTotal();
			} else if (statSource == 2) {
				statValue = unit.statSheet.stats[3];
			}
			final int flat = skillGrowth[skillIndex][0];
			effect = (flat + skillGrowth[skillIndex][1] * b + (skillGrowth[skillIndex][2]
					+ skillGrowth[skillIndex][3] * b) * statValue / 100);
			final byte[] typeFlags = getTypeFlags(n);
			// When both the cost kind and the source are 1, the artifact percentage is deducted:
			// with 20, 146 becomes 146 - 29 = 117.
			if (statSource == 1 && typeFlags[2] == 1) {
				effect -= effect * Artifacts.costReduction(unit.wornEquipment) / 100;
			}
		}
		return effect;
	}

	/**
	 * Same formula over skillValues, with the attack total for source 1 and stat slot 4 for source
	 * 2. Integer division truncates after the percent product.
	 */
	public static int calcSecondaryEffect(final BattleUnit unit, final short n, final byte b,
			final byte statSource) {
		final short skillIndex = findSkillIndex(n);
		int effect = 0;
		if (skillIndex >= 0 && skillValues[skillIndex].length >= 4) {
			int statValue = 0;
			if (statSource == 1) {
				statValue = unit.getAttackTotal();
			} else if (statSource == 2) {
				statValue = unit.statSheet.stats[4];
			}
			final int flat = skillValues[skillIndex][0];
			effect = (flat + skillValues[skillIndex][1] * b
					+ (skillValues[skillIndex][2] + skillValues[skillIndex][3] * b) * statValue
							/ 100);
		}
		return effect;
	}

	/**
	 * Applies only to kind 2. The stat is chosen by attribute index (0 speed, 1 dodge, 2 attack, 3
	 * defense, 4 crit, 5 life, 6 anger; any other index uses 0), then the flat-plus-percent
	 * formula runs. Other kinds or short rows give 0.
	 */
	public static int calcStatEffect(final BattleUnit unit, final short n, final byte b) {
		final short skillIndex;
		int effect = 0;
		byte[] typeFlags;
		if ((skillIndex = findSkillIndex(n)) >= 0
				&& skillValues[skillIndex].length >= 4
				&& (typeFlags = getTypeFlags(n)) != null && typeFlags.length >= 2) {
			final byte skillKind;
			if ((skillKind = typeFlags[0]) == 2) {
				final byte statAttr = typeFlags[1];
				int statValue = 0;
				if (statAttr == 0) {
					statValue = unit.getSpeedTotal();
				} else if (statAttr == 1) {
					statValue = unit.getDodgeTotal();
				} else if (statAttr == 2) {
					statValue = unit.getAttackTotal();
				} else if (statAttr == 3) {
					statValue = unit.getDefenseTotal();
				} else if (statAttr == 5) {
					statValue = unit.getLifeTotal();
				} else if (statAttr == 6) {
					statValue = unit.getAngerTotal();
				} else if (statAttr == 4) {
					statValue = unit.getCritTotal();
				}
				final int flat = skillValues[skillIndex][0];
				effect += flat + skillValues[skillIndex][1] * b
						+ (skillValues[skillIndex][2] + skillValues[skillIndex][3] * b) * statValue
								/ 100;
			}
		}
		return effect;
	}

	/**
	 * Turns = column 4 + rank / column 5: base 2, step 3 and rank 7 give 2 + 2 = 4. Rows shorter
	 * than six give 0, and a zero step throws ArithmeticException.
	 */
	public static byte calcTurns(final short n, final byte b) {
		final short skillIndex;
		byte turns = 0;
		if ((skillIndex = findSkillIndex(n)) >= 0
				&& skillValues[skillIndex].length >= 6) {
			turns = (byte) (skillValues[skillIndex][4] + b / skillValues[skillIndex][5]);
		}
		return turns;
	}

	/**
	 * Flat value only, column 0 + column 1 * rank: {5,3} at rank 4 gives 17. The percent columns
	 * are ignored.
	 */
	private static int calcBaseValue(final short n, final byte b) {
		int effect = 0;
		final short skillIndex;
		if ((skillIndex = findSkillIndex(n)) >= 0
				&& Skill.skillValues[skillIndex] != null
				&& Skill.skillValues[skillIndex].length >= 2) {
			effect = Skill.skillValues[skillIndex][0] + Skill.skillValues[skillIndex][1] * b;
		}
		return effect;
	}

	/**
	 * Returns the table row itself, so a change made by a caller alters the table. Unknown ids get
	 * a fresh {0, 0}.
	 */
	public static byte[] getTypeFlags(final int n) {
		final byte[] array = { 0, 0 };
		final short skillIndex;
		if ((skillIndex = findSkillIndex(n)) >= 0) {
			return Skill.skillTypeFlags[skillIndex];
		}
		return array;
	}

	/**
	 * At rank 0 the learn rule decides: a type-1 unlock returns its book item, and any other type
	 * returns -1. Past rank 0, the first turn-effect entry tagged 1 gives base + rank, so {1,200}
	 * at rank 2 gives 202. If no such entry exists, the result is 0.
	 */
	public final short getUnlockId() {
		short n = 0;
		loadData();
		if (this.currentLevel == 0) {
			return (short) (skillUnlocks[findSkillIndex(this.level)][0] == 1
					? skillUnlocks[findSkillIndex(this.level)][1] : -1);
		}
		final short skillIndex;
		if (skillTurnEffects != null
				&& (skillIndex = findSkillIndex(this.level)) >= 0
				&& skillTurnEffects[skillIndex] != null) {
			for (byte b = 0; b < skillTurnEffects[skillIndex].length; ++b) {
				if (skillTurnEffects[skillIndex][b] != null
						&& skillTurnEffects[skillIndex][b].length >= 2
						&& skillTurnEffects[skillIndex][b][0] == 1) {
					n = (short) (skillTurnEffects[skillIndex][b][1] + this.currentLevel);
					break;
				}
			}
		}
		return n;
	}

	/**
	 * Mirrors getUnlockId for levels. At rank 0 a type-2 unlock returns its level, otherwise -1.
	 * Later ranks use the first entry tagged 2 to give base + step * rank, so {2,10,5} at rank 3
	 * gives 25.
	 */
	public final short getRequirement() {
		short n = 0;
		loadData();
		if (this.currentLevel == 0) {
			return (short) ((skillUnlocks[findSkillIndex(this.level)][0] == 2)
					? skillUnlocks[findSkillIndex(this.level)][1] : -1);
		}
		final short skillIndex;
		if (skillTurnEffects != null
				&& (skillIndex = findSkillIndex(this.level)) >= 0
				&& skillTurnEffects[skillIndex] != null) {
			for (byte b = 0; b < skillTurnEffects[skillIndex].length; ++b) {
				if (skillTurnEffects[skillIndex][b] != null
						&& skillTurnEffects[skillIndex][b].length >= 3
						&& skillTurnEffects[skillIndex][b][0] == 2) {
					n = (short) (skillTurnEffects[skillIndex][b][1]
							+ skillTurnEffects[skillIndex][b][2] * this.currentLevel);
					break;
				}
			}
		}
		return n;
	}

	/**
	 * Requires the unlock item to be in stock when its id is positive, and unit.statBonuses[0] to
	 * reach the requirement. A requirement of -1 or 0 passes for any non-negative level.
	 */
	public final boolean canUpgrade(final BattleUnit unit) {
		final short unlockId;
		if ((unlockId = this.getUnlockId()) > 0
				&& Inventory.countItem(unlockId) <= 0) {
			return false;
		}
		return unit.statBonuses[0] >= this.getRequirement();
	}

	/**
	 * n is a slot in unit.skills. Type 2 checks the unit level; type 1 checks for the book and
	 * consumes one. Returns true only when the slot moved from rank 0 to 1; an already learned
	 * slot returns false without setting lastError.
	 */
	public static boolean tryLearn(final BattleUnit unit, final int n) {
		final short skillIndex;
		if (skillUnlocks[skillIndex = findSkillIndex(
				unit.skills[n].level)][0] == 2) {
			if (unit.statBonuses[0] < skillUnlocks[skillIndex][1]) {
				Skill.lastError = new StringBuffer().append("需要人物等级达到")
						.append(skillUnlocks[skillIndex][1]).append("级")
						.toString();
				return false;
			}
			if (unit.skills[n].currentLevel == 0) {
				unit.skills[n].currentLevel = 1;
				return true;
			}
		} else if (skillUnlocks[skillIndex][0] == 1) {
			if (Inventory.countItem(skillUnlocks[skillIndex][1]) <= 0) {
				Skill.lastError = new StringBuffer().append("需要技能书")
						.append(Inventory.itemNames[Inventory
								.indexOf(skillUnlocks[skillIndex][1])])
						.toString();
				return false;
			}
			if (unit.skills[n].currentLevel == 0) {
				unit.skills[n].currentLevel = 1;
				Inventory.removeItemById(skillUnlocks[skillIndex][1], 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Learns each rank-0 type-2 skill whose level requirement statBonuses[0] meets, and appends
	 * one "#"-terminated notice per skill. Item-book skills are left to tryLearn.
	 */
	public static void learnSkillsOf(final BattleUnit hero) {
		for (int i = 0; i < hero.skills.length; ++i) {
			final short skillIndex;
			if (skillUnlocks[skillIndex = findSkillIndex(
					hero.skills[i].level)][0] == 2
					&& hero.statBonuses[0] >= skillUnlocks[skillIndex][1]
					&& hero.skills[i].currentLevel == 0) {
				hero.skills[i].currentLevel = 1;
				Skill.learnLog = new StringBuffer().append(Skill.learnLog).append("学会新技能")
						.append(Skill.skillNames[findSkillIndex(hero.skills[i].level)]).append("#")
						.toString();
			}
		}
	}

	/**
	 * Same as learnSkillsOf, but each notice starts with the unit's name.
	 */
	public static void learnAvailableSkills(final BattleUnit unit) {
		for (int i = 0; i < unit.skills.length; ++i) {
			final short skillIndex;
			if (skillUnlocks[skillIndex = findSkillIndex(
					unit.skills[i].level)][0] == 2
					&& unit.statBonuses[0] >= skillUnlocks[skillIndex][1]
					&& unit.skills[i].currentLevel == 0) {
				unit.skills[i].currentLevel = 1;
				Skill.learnLog = new StringBuffer().append(Skill.learnLog)
						.append(unit.name).append("学会新技能")
						.append(Skill.skillNames[findSkillIndex(unit.skills[i].level)])
						.append("#").toString();
			}
		}
	}

	/**
	 * Empty at max rank. Otherwise it lists the unlock item marked as absent, then a "|"-prefixed
	 * line of required versus current level when the level falls short. An unlock id with no
	 * inventory index skips the item part.
	 */
	public final String getRequirementText(final BattleUnit unit) {
		final StringBuffer sb = new StringBuffer();
		if (!this.isMaxLevel()) {
			final short unlockId;
			final short index;
			if ((index = Inventory.indexOf(unlockId = this.getUnlockId())) >= 0
					&& Inventory.countItem(unlockId) <= 0) {
				sb.append(
						new StringBuffer().append(Inventory.itemNames[index]).append("（无）").toString());
			}
			if (unit.statBonuses[0] < this.getRequirement()) {
				sb.append(new StringBuffer().append("|人物 ").append(this.getRequirement()).append("级（当前")
						.append(unit.statBonuses[0]).append("级）").toString());
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the column-7 row itself, or null for an unknown id. getSkillExtraType reads its
	 * second element, or gives 0 when the row is missing or shorter than two.
	 */
	public static byte[] getSkillExtra(final int n) {
		final short skillIndex;
		if ((skillIndex = findSkillIndex(n)) >= 0) {
			return skillAttrs[skillIndex];
		}
		return null;
	}

	public static byte getSkillExtraType(final int n) {
		final byte[] skillExtra;
		if ((skillExtra = getSkillExtra(n)) != null && skillExtra.length >= 2) {
			return skillExtra[1];
		}
		return 0;
	}

	/**
	 * Draws current and next-rank values on the panel for the given unit; at max rank nextValue is
	 * left at 0.
	 */
	public static void showSkillDetail(final Panel panel, final BattleUnit unit, final short n) {
		if (panel == null) {
			return;
		}
		final short skillIndex;
		if ((skillIndex = findSkillIndex(n)) < 0) {
			return;
		}
		final short slot = Actions.findSkill(unit.skills, n);
		byte currentLevel = 0;
		// a skill the unit does not hold (slot -1) shows level 0 and its next level
		boolean maxLevel = false;
		if (slot >= 0) {
			currentLevel = unit.skills[slot].currentLevel;
			maxLevel = unit.skills[slot].isMaxLevel();
		}
		ArrayUtil.loadTable(8);
		final byte kind = getTypeFlags(n)[0];
		int value = 0;
		int nextValue = 0;
		boolean percent = false;
		String label = null;
		if (kind == 1) {
			value = calcSecondaryEffect(unit, n, currentLevel, (byte) 1);
			if (!maxLevel) {
				nextValue = calcSecondaryEffect(unit, n, (byte) (currentLevel + 1), (byte) 1);
			}
			label = "威力";
		} else if (kind == 2) {
			// For kind 2, a nonzero percent term replaces both values with the percentage, and
			// percent is passed to drawValueChange.
			final int percentValue;
			percent = (percentValue = skillValues[skillIndex][2]
					+ skillValues[skillIndex][3] * currentLevel) != 0;
			final byte attr = getTypeFlags(n)[1];
			value = calcStatEffect(unit, n, currentLevel);
			if (!maxLevel) {
				nextValue = calcStatEffect(unit, n, (byte) (currentLevel + 1));
				if (percent) {
					nextValue = skillValues[skillIndex][2]
							+ skillValues[skillIndex][3] * (currentLevel + 1);
				}
			}
			if (percent) {
				value = percentValue;
			}
			label = new StringBuffer().append("加").append(BattleUnit.attrNames[attr]).toString();
		} else if (kind == 3) {
			final byte attr = getTypeFlags(n)[1];
			value = calcBaseValue(n, currentLevel);
			if (!maxLevel) {
				nextValue = calcBaseValue(n, (byte) (currentLevel + 1));
			}
			label = BattleUnit.attrNames[attr];
		}
		// Nothing is drawn when both values are zero.
		if (nextValue != 0 || value != 0) {
			Task.drawValueChange(panel, label, value, nextValue, ArrayUtil.skillDigits, ArrayUtil.skillDigitW,
					ArrayUtil.skillDigitH, percent);
		}
		// Draws the cost row for kinds 1 and 2, labelled with attrNames[1] for cost kind 1 or
		// attrNames[9] for cost kind 2; any other cost kind draws nothing.
		if (kind == 1 || kind == 2) {
			final byte[] typeFlags = getTypeFlags(n);
			final int cost = calcEffect(unit, n, currentLevel, (byte) 1);
			if (!maxLevel) {
				nextValue = calcEffect(unit, n, (byte) (currentLevel + 1), (byte) 1);
			}
			if (typeFlags[2] == 1) {
				Task.drawValueChange(panel, new StringBuffer()
						.append("耗").append(BattleUnit.attrNames[1]).toString(),
						cost, nextValue, ArrayUtil.skillDigits, ArrayUtil.skillDigitW,
						ArrayUtil.skillDigitH, false);
			} else if (typeFlags[2] == 2) {
				Task.drawValueChange(panel, new StringBuffer()
						.append("耗").append(BattleUnit.attrNames[9]).toString(),
						cost, nextValue, ArrayUtil.skillDigits, ArrayUtil.skillDigitW,
						ArrayUtil.skillDigitH, false);
			}
		}
		final StringBuffer sb = new StringBuffer();
		byte statAttr;
		byte turns;
		// The turns text appears only for kind-2 buffs of attribute 3 or 4 with positive turns.
		// The linked special description follows, and the text is added only when it is nonempty.
		if (kind == 2 && ((statAttr = getTypeFlags(n)[1]) == 3 || statAttr == 4)
				&& (turns = calcTurns(n, currentLevel)) > 0) {
			sb.append(new StringBuffer().append("持续").append(turns).append("回合").toString());
		}
		final byte textIdx;
		final short specialIndex;
		if ((textIdx = Skill.skillTextIdx[skillIndex]) > 0 && (specialIndex = findSpecialIndex(textIdx)) >= 0) {
			sb.append(Skill.specialDescs[specialIndex]);
		}
		if (sb.length() > 0) {
			panel.addText(sb.toString(), "|", 3618615);
		}
	}

	/**
	 * Passive bonus: nonzero only for kind-3 skills whose attribute equals n and whose flag
	 * element 2 equals bonusKind, giving calcBaseValue at the current rank. Rows with fewer than
	 * three flags give 0.
	 */
	public final short getRequirementValues(final int n, final int bonusKind) {
		final byte[] typeFlags;
		short passiveBonus = 0;
		if ((typeFlags = getTypeFlags(this.level)) != null && typeFlags.length >= 3
				&& typeFlags[0] == 3 && typeFlags[1] == n
				&& bonusKind == typeFlags[2]) {
			passiveBonus = (short) (passiveBonus + calcBaseValue((short) this.level,
					this.currentLevel));
		}
		return passiveBonus;
	}

	/**
	 * Writes four bytes in the order readFrom reads them: id, rank, max rank, stage. An exception
	 * is printed and the remaining bytes are skipped.
	 */
	public final void writeTo(final DataOutputStream dataOutputStream) {
		try {
			dataOutputStream.writeByte(this.level);
			dataOutputStream.writeByte(this.currentLevel);
			dataOutputStream.writeByte(this.maxLevel);
			dataOutputStream.writeByte(this.stage);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the same four bytes in order; a failure partway leaves later fields unchanged.
	 * maxLevel and stage come from the stream, not the table.
	 */
	public final void readFrom(final DataInputStream dataInputStream) {
		try {
			this.level = dataInputStream.readByte();
			loadData();
			findSkillIndex(this.level);
			this.currentLevel = dataInputStream.readByte();
			this.maxLevel = dataInputStream.readByte();
			this.stage = dataInputStream.readByte();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Resets the rank to 0 and reloads stage from the table. For an unknown id the index is -1,
	 * the array access throws, and stage keeps its old value.
	 */
	public final void reset() {
		try {
			this.currentLevel = 0;
			final short skillIndex;
			this.stage = Skill.skillStepCosts[skillIndex = findSkillIndex(this.level)];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Nulls the loaded tables so the next lookup reparses the file.
	 */
	public static void clearData() {
		Skill.specialIds = null;
		Skill.skillIds = null;
		Skill.skillDescs = null;
		Skill.specialTitles = null;
		Skill.specialDescs = null;
		Skill.specialTexts = null;
		Skill.skillEffectTexts = null;
		Skill.skillNames = null;
		Skill.skillTextIdx = null;
		Skill.skillRates = null;
		Skill.skillStepCosts = null;
		Skill.skillBaseCosts = null;
		Skill.skillMaxLevels = null;
		Skill.skillAttrs = null;
		Skill.skillTypeFlags = null;
		Skill.specialGrowth = null;
		Skill.specialValues = null;
		Skill.skillGrowth = null;
		Skill.skillValues = null;
		Skill.skillTurnEffects = null;
		Skill.specialCosts = null;
	}

	/**
	 * Returns an empty string for an unknown id.
	 */
	public static String getSkillName(final int n) {
		final short skillIndex;
		if ((skillIndex = findSkillIndex(n)) >= 0) {
			return Skill.skillNames[skillIndex];
		}
		return "";
	}
}
