/*
 * Loads a tab-separated task table from /data/task.txt into parallel static arrays indexed by row,
 * and tracks the player's accepted tasks as Task instances held in Actions.tasks. Every static
 * lookup goes through findIndex, which loads the table on first use and maps a task id to its row
 * in taskIds, taskInfo, requirements, intRequirements and rewards. accept adds a task in state 1,
 * recordKill advances its kill progress, and canComplete tests the int-requirement entries against
 * party, inventory and game counters. complete, completeTask and dismissTask move a task on to
 * state 2, pay out through giveReward and record the id in completedIds. saveState and loadState
 * write and read the task list and completedIds in the same field order, and the remaining helpers
 * build level-up text and panel rows.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 任务系统
 * 管理任务数据和任务进度
 */
public final class Task {
	
	
	//任务系统
	/** 任务种类 1主线  2支线  3威名  4修行   5成就 */
	byte kind;
	
	/** 任务id */
	short taskId;
	/** 任务状态 0：新建 1：进行中  2：可完成 */
	byte state;
	/** 任务进度 */
	private short[][] progress;
	
	//静态变量
	/** 任务id */
	static short[] taskIds;
	/** 任务名 */
	static String[] taskNames;
	/** 任务解释 */
	private static String[] taskDescriptions;
	/** 任务的其他信息 【0】：种类  【1】：关联单位id  【2】：标记*/
	static short[][] taskInfo;
	/** 任务完成条件 【0】：种类  【1】：ID  【2】：数量*/	
	private static short[][][] requirements;
	/**【0】：种类  【1】：信息  【2】：信息*/
	private static int[][][] intRequirements;
	
	/** 任务奖励 【0】：种类  【1】：ID  【2】：数量*/
	private static short[][][] rewards;
	/** 任务图片 */
	static Image[] images;
	
	/** 已完成的任务id */
	static short[] completedIds;
	
	static boolean autoCheck = true;
	
	/**
	 * Collects '|'-separated condition lines while canComplete(true) runs; drawDetail prints it
	 * once and then sets it back to null.
	 */
	private StringBuffer conditionText;
	
	/**
	 * Loaded by the first drawValueChange call and set back to null by clearCache, so it is loaded
	 * again after the table is reloaded.
	 */
	static Image arrowImage;
	


	
	/**
	 * Reads the task's kind from column 0 of its taskInfo row; for an id that is not in the table
	 * kind stays 0, so accept does not put the task first and giveReward uses the generic heading.
	 */
	private Task(int id) {
		Effect.init ();
		this.state = 0;
		this.taskId = (short) id;
		// findIndex loads the table here if nothing has loaded it yet.
		short idx = findIndex(this.taskId);
		if (idx >= 0) {
			this.kind = (byte)taskInfo [idx] [0];
		}
	}
	
	
	
	/**
	 * 加载任务配置信息
	 */
	public static void loadTaskData() {
		// The null test means loading happens once; clearCache sets taskIds back to null, and that
		// is what allows a second load.
		if (taskIds == null) {
			String data = ArrayUtil.readText("/data/task.txt");
			// Each section between "task:" and "end" becomes one row of tab-separated columns: 0
			// id, 1 name, 2 description, 3 comma-separated info shorts, 4 short requirements, 5
			// int requirements, 6 rewards.
			String[][] splitData = ArrayUtil.parseSections(data, "task:", "end", null, "\t");
			
			//清理信息
			clearCache();
			
			// clearCache has just run, so the append calls below build each array starting from
			// null.
			if (splitData != null) {
				// The three tables are sized to the row count up front so that row i of each lines
				// up with taskIds[i]; a row left null means the task has no entries in that table.
				requirements = new short[splitData.length][][];
				intRequirements =  new int[splitData.length][][];
				rewards = new short[splitData.length][][];
			}
			
			for (short i = 0; splitData != null && i < splitData.length; i++) {
				
				// Each append grows its array by one per row, which keeps index i aligned across
				// taskIds, taskNames, taskDescriptions and taskInfo.
				taskIds = ArrayUtil.append (taskIds, ArrayUtil.parseShort (splitData [i] [0]));
				taskNames = ArrayUtil.append (taskNames, splitData [i] [1]);
				taskDescriptions = ArrayUtil.append (taskDescriptions, splitData [i] [2]);
				
				taskInfo = ArrayUtil.append (taskInfo, ArrayUtil.splitShorts (splitData [i] [3], ","));
				
				// A column of "-1" or "0" means none and leaves the row null; any other text is
				// split into entries on "|" and into fields on ",", and field 0 of each entry is
				// the kind that the getters below match on.
				if (!splitData [i] [4].equals ("-1") && !splitData [i] [4].equals ("0")) {
					
					requirements [i] = ArrayUtil.parseShortTable (splitData [i] [4], "|", ",");
				}
				
				if (!splitData [i] [5].equals ("-1") && !splitData [i] [5].equals ("0")) {
					
					// Int fields let these thresholds go above the short range, which matters for
					// amounts such as money and reputation.
					intRequirements [i] = ArrayUtil.parseIntTable (splitData [i] [5], "|", ",");
				}
				
				if (!splitData [i] [6].equals ("-1") && !splitData [i] [6].equals ("0")) {
					
					rewards [i] = ArrayUtil.parseShortTable (splitData [i] [6], "|", ",");
				}
				
			}
		}
	}
	

	

	/**
	 * 查找一个任务id的在数组中的索引
	 * @param id
	 * @return
	 */
	public static short findIndex (int id) {
		// Returns -1 when the id is not found, when the table failed to load, or when id is 0 or
		// negative, because the loop condition then stops it before the first pass; with duplicate
		// ids the first row wins.
		short idx = -1;
		if (taskIds == null) {
			loadTaskData();
		}
		
		for (short i = 0; id > 0 && taskIds != null && i < taskIds.length; i++) {
			
			if (taskIds [i] == id) {
				idx = i;
				break;
			}
			
		}
		
		
		return idx;
	}
	
	//获取任务完成条件信息
	/**
	 * 获取一个任务完成条件信息的一种种类的信息
	 * @param id
	 * @param kind
	 * @return
	 */
	private static short[] getRequirementValues(int id, int kind) {
		// Collects field 1 of every short requirement entry whose kind matches, in table order;
		// for example entries {3,12},{4,7},{3,15} with kind 3 give {12,15}. The result is null,
		// not an empty array, when nothing matches.
		short idx = findIndex(id);
		if (idx < 0) {
			return null;
		}
		short[] value = null;
		if (requirements != null && idx < requirements.length && requirements[idx] != null) {
			short[][] req = requirements[idx];
			for (short i = 0; req != null && i < req.length; i++) {
				byte k = (byte)req[i][0];
				if (k == kind) {
					value = ArrayUtil.append(value, req[i][1]);
				}
			}
		}
		return value;
	}
	
	/**
	 * 获取一个任务id完成条件信息的一种种类的信息
	 * @param id
	 * @param kind
	 * @return
	 */
	private static short[][] getRequirementPairs(int id, int kind) {
		// Like getRequirementValues, but each match keeps fields 1 and 2 as a {id, amount} pair,
		// so {5,3,20} with kind 5 becomes {3,20}.
		short idx = findIndex(id);
		if (idx < 0) {
			return null;
		}
		short[][] value = null;
		if (requirements != null && idx < requirements.length && requirements[idx] != null) {
			short[][] req = requirements[idx];
			for (short i = 0; req != null && i < req.length; i++) {
				byte k = (byte)req[i][0];
				if (k == kind) {
					value = ArrayUtil.append(value, new short[]{req[i][1], req[i][2]});
				}
			}
		}
		return value;
	}
	
	/**
	 * Gathers field 1 of every int requirement entry of kind 6; canComplete treats these as ids
	 * that must be present in Actions.completedIds. The result is null when there are none.
	 */
	private static int[] getIntRequirements(int id) {
		short idx = findIndex(id);
		if (idx < 0) {
			return null;
		}
		int[] value = null;
		if (intRequirements != null && idx < intRequirements.length && intRequirements[idx] != null) {
			int[][] req = intRequirements[idx];
			for (short i = 0; req != null && i < req.length; i++) {
				byte k = (byte)req[i][0];
				//值加进去
				if (k == 6) {
					value = ArrayUtil.append(value, req[i][1]);
				}
			}
		}
		return value;
	}
	
	/**
	 * 判断一个任务id是否有某种类的完成条件
	 * @param id
	 * @param kind
	 * @return
	 */
	private static boolean hasRequirement(int id, int kind) {
		// Searches the int-requirement table only, so the short requirements read by
		// meetsConditions never count here; flag-style kinds such as 9, 13 and 16 use this method
		// because their value field is not read.
		short idx = findIndex(id);
		if (idx < 0) {
			return false;
		}
		if (intRequirements != null && idx < intRequirements.length && intRequirements[idx] != null) {
			int[][] req = intRequirements[idx];
			for (short i = 0; req != null && i < req.length; i++) {
				byte k = (byte)req[i][0];
				//能找到此种类的信息返回true
				if (k == kind) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 获取一个任务id的一种种类的完成条件的信息
	 * @param id
	 * @param kind
	 * @return
	 */
	private static int getRequirementValue(int id, int kind) {
		// When several entries share the kind the last one wins, and 0 also stands for "no such
		// requirement", which is why callers test amount > 0.
		short idx = findIndex(id);
		if (idx < 0) {
			return 0;
		}
		int value = 0;
		if (intRequirements != null && idx < intRequirements.length && intRequirements[idx] != null) {
			int[][] req = intRequirements[idx];
			for (short i = 0; req != null && i < req.length; i++) {
				byte k = (byte)req[i][0];
				if (k == kind) {
					value = req[i][1];
				}
			}
		}
		return value;
	}
	

	/**
	 * 获取一个任务id完成条件一种种类的信息
	 * @param id
	 * @param kind
	 * @return
	 */
	public static int[][] getRequirementEntries(int id, int kind) {
		// Removes the kind field from each match: kind 17 entries keep three fields (unit id,
		// attribute code, value) and every other kind keeps two, so {1,40,5} asked for with kind 1
		// becomes {40,5}.
		short idx = findIndex(id);
		if (idx < 0) {
			return null;
		}
		int[][] value = null;
		if (intRequirements != null && intRequirements[idx] != null) {
			int[][] req = intRequirements[idx];
			for (short i = 0; req != null && i < req.length; i++) {
				byte k = (byte)req[i][0];
				//值加进去
				if (k == kind) {
					if (kind == 17) {
						value = ArrayUtil.append(value, new int[] {req[i][1], req[i][2], req[i][3]});
					} else {
						value = ArrayUtil.append(value, new int[] {req[i][1], req[i][2]});
					}
				}
			}
		}
		return value;
	}	
	

	// 获取一个任务奖励种类的信息
	/**
	 * 获取一个任务id完成后奖励一种种类的信息
	 * @param id
	 * @param kind
	 * @return
	 */
	private static short[] getRewardValues(int id, int kind) {
		// Unlike the other getters this stops at the first matching entry and returns it without
		// its kind field, so its length follows the entry; an experience entry {1,100,3,4} yields
		// {100,3,4}.
		short idx = findIndex(id);
		if (idx < 0) {
			return null;
		}
		short[] value = null;
		if (rewards != null && idx < rewards.length && rewards[idx] != null) {
			short[][] reward = rewards[idx];
			for (short i = 0; reward != null && i < reward.length; i++) {
				byte k = (byte)reward[i][0];
				if (k == kind) {
					value = new short[reward[i].length - 1];
					System.arraycopy(reward[i], 1, value, 0, value.length);
					break;
				}
			}
		}
		return value;
	}
	
	/**
	 * 获取一个任务id完成后奖励的一种种类的信息
	 * @param id
	 * @param kind
	 * @return
	 */
	private static short[][] getRewardPairs(int id, int kind) {
		// Each match keeps fields 1 and 2 only, giving {id, count} pairs in table order, or null
		// when none match.
		short idx = findIndex(id);
		if (idx < 0) {
			return null;
		}
		short[][] value = null;
		if (rewards != null && idx < rewards.length && rewards[idx] != null) {
			short[][] reward = rewards[idx];
			for (short i = 0; reward != null && i < reward.length; i++) {
				byte k = (byte)reward[i][0];
				//值加进去
				if (k == kind) {
					value = ArrayUtil.append(value, new short[]{reward[i][1], reward[i][2]});
				}
			}
		}
		return value;
	}
	
	/**
	 * Returns field 1 of the last reward entry of this kind, or 0 when there is none; the value
	 * passes through a short before it is widened to int.
	 */
	private static int getRewardValue(int id, int kind) {
		short idx = findIndex(id);
		if (idx < 0) {
			return 0;
		}
		short value = 0;
		if (rewards != null && idx < rewards.length && rewards[idx] != null) {
			short[][] reward = rewards[idx];
			for (short i = 0; reward != null && i < reward.length; i++) {
				byte k = (byte)reward[i][0];
				if (k == kind) {
					value = reward[i][1];
				}
			}
		}
		return value;
	}
	
	
	/**
	 * 检查任务是否能够完成
	 * @param addText 是否添加条件描述
	 * @return
	 */
	public final boolean canComplete(boolean addText) {
		
		//以便清空完成条件显示信息
		if (addText) {
			// A fresh buffer on each text pass keeps lines from earlier calls out of the listing.
			this.conditionText = new StringBuffer();
		}
		//任务已经可完成
		if (this.state == 2) {
			// State 2 returns before any test, so a text pass leaves the buffer empty and
			// drawDetail shows no condition lines.
			return true;
		}
		short idx = findIndex(this.taskId);
		if (idx < 0) {
			return false;
		}
		
		
		// Only the int-requirement row drives this check; when that row is null the method falls
		// through to the final return false.
		if (intRequirements != null && intRequirements[idx] != null) {
			// addText picks the mode: with false, the first failed test returns at once; with
			// true, a failure sets can to false and checking goes on so that every condition line
			// gets written.
			boolean can = true;
			
			//杀怪 【0】：种类  【1】：ID  【2】：数量
			int[][] req = getRequirementEntries(this.taskId, 1);
			if (req != null) {
				short monster = -1;
				short c = 0;
				//判断任务是否满足
				short progressIndex;
				for (byte i = 0; i < req.length; i++) {
					monster = (short)req[i][0];
					c = 0;
					// Kill progress rows hold {monsterId, count}; when there is no row nothing has
					// been killed yet, so the test fails and the text shows 0.
					progressIndex = findProgressIndex(progress, (byte)0, monster);
					if(progressIndex >= 0) {
						c = progress[progressIndex][1];
						if (progress[progressIndex][1] < req[i][1]) {
							if (addText) {
								can = false;
							} else {
								return false;
							}
						}
					} else {
						if (addText) {
							can = false;
						} else {
							return false;
						}
					}
					if (addText) {
						
						// The text line is skipped when the monster id has no MonsterData row, but
						// the pass or fail result still stands.
						short ms = MonsterData.indexOf (monster);
						if (ms >= 0) {
							this.conditionText.append ("杀怪“").append (MonsterData.names [ms]).append ("”").append (req [i] [1]).append ("个（已杀").append (c).append ("个）|");
						}
					}
				}
			}
			
			
			//获得道具
			req = getRequirementEntries(this.taskId, 2);
			if (req != null) {
				short item = -1;
				short c = 0;
				//判断任务是否满足
				for (byte i = 0; i < req.length; i++) {
					item = (short)req[i][0];
					// Compares the count held in Inventory; for example a need of 3 with 2 held
					// fails and is listed as 3 needed with 2 held.
					c = Inventory.countItem (item);
					if(c < req[i][1]) {
						if (addText) {
							can = false;
						} else {
							return false;
						}
					}
					if (addText) {
						short itemRow = Inventory.indexOf (item);
						if (itemRow >= 0) {
							this.conditionText.append ("获得道具“").append (Inventory.itemNames [itemRow]).append ("”").append (req [i] [1]).append ("个（已有").append (c).append ("个）|");
						}
					}
				}
			}
			
			
			
			//获得装备，只列出未满足的
			req = getRequirementEntries(this.taskId, 3);
			if (req != null) {
				short equip = -1;
				int c = 0;
				//判断任务是否满足
				for (byte i = 0; i < req.length; i++) {
					equip = (short)req[i][0];
					// Equipment lines are written only when the count falls short, while met kill
					// and item conditions are listed as well.
					c = Actions.getEquipCount (equip);
					if(c < req[i][1]) {
						if (addText) {
							can = false;
							short equipRow = Effect.findIndex (equip);
							if (equipRow >= 0) {
								this.conditionText.append ("获得装备“").append (Effect.equipNames [equipRow]).append ("”").append (req [i] [1]).append ("个（已有").append (c).append ("个）|");
							}
						} else {
							return false;
						}
					}
				}
			}
			
			//英雄达到x级信息 【0】：英雄id 【1】：等级
			req = getRequirementEntries(this.taskId, 4);
			if (req != null) {
				short heroUnitId = -1;
				short c = 0;
				boolean find = false;
				//判断任务是否满足
				for (byte i = 0; i < req.length; i++) {
					heroUnitId = (short)req[i][0];
					c = 0;
					find = false;
					// The level comes from statBonuses[0] of the first party member with that unit
					// id; a hero who is not in the party fails and is shown at level 0.
					for (byte j = 0; Actions.party != null && j < Actions.party.length; j++) {
						if (Actions.party[j].unitId == heroUnitId) {
							find = true;
							c = (short) Actions.party[j].statBonuses[0];
							break;
						}
					}
					
					if(find) {
						if (c < req[i][1]) {
							if (addText) {
								can = false;
							} else {
								return false;
							}
						}
					} else {
						if (addText) {
							can = false;
						} else {
							return false;
						}
					}
					
					
					if (addText) {
						short heroRow = Actions.resourceIndex (heroUnitId);
						if (heroRow >= 0) {
							this.conditionText.append ("“").append (Actions.heroNames [heroRow]).append ("”达").append (req [i] [1]).append ("级（当前").append (c).append ("级）|");
						}
					}
				}
				
				
			}
			
			
			
			//拥有钱的数量
			int money = getRequirementValue(this.taskId, 5);
			// 0 means no money condition; a gold amount equal to the threshold passes.
			if (money > 0) {
				if (Actions.gold < money) {
					if (addText) {
						can = false;
					} else {
						return false;
					}
				}
				if (addText) {
					this.conditionText.append ("银两达").append (money).append ("（当前银两").append (Actions.gold).append ("）|");
				}
			}
			
			//需要的事件标记
			int[] values = getIntRequirements(this.taskId);
			// These ids are checked against Actions.completedIds, not this class's completedIds,
			// and no text line is written for them.
			if (values != null) {
				for (byte i = 0; i < values.length; i++) {
					if (!ArrayUtil.contains(Actions.completedIds, values [i])) {
						if (addText) {
							can = false;
						} else {
							return false;
						}
					}
				}
			}
			
			//声望
			int amount = getRequirementValue(this.taskId, 8);
			if (amount > 0) {
				if (Actions.reputation < amount) {
					if (addText) {
						can = false;
					} else {
						return false;
					}
				}
				if (addText) {
					this.conditionText.append ("声望达").append (amount).append ("（当前声望").append (Actions.reputation).append ("）|");
				}
			}
			
			//完成了主线与支线任务
			if (hasRequirement(this.taskId, 9)) {
				// Both counts include only kinds 1 and 2; for example 12 such rows in the table
				// with 9 of their ids in completedIds fails.
				if (countCompletedStoryTasks() < countStoryTasks()) {
					if (addText) {
						can = false;
					} else {
						return false;
					}
				}
				if (addText) {
					this.conditionText.append ("完成全部任务，").append (countStoryTasks ()).append ("个（当前完成").append (countCompletedStoryTasks ()).append ("个）|");
				}
			}
			
			//一件装备的攻击超过x
			amount = getRequirementValue(this.taskId, 11);
			//有这个条件
			if (amount > 0) {
				boolean have = false;
				
				// The labelled block lets one break leave both nested loops once a match is found;
				// worn equipment is searched before the bag, only items whose Effect.types entry
				// is 1 qualify, and the bonus must be strictly greater than amount.
				search:{
					//先看角色身上的装备
					for (byte i = 0; Actions.party != null && i < Actions.party.length; i++) {
						for (byte j = 0; Actions.party[i].wornEquipment != null && j < Actions.party[i].wornEquipment.length; j++) {
							if (Actions.party[i].wornEquipment[j] == null) {
								continue;
							}
							short equipRow = Effect.findIndex (Actions.party[i].wornEquipment[j].itemId);
							if (equipRow >= 0) {
								if (Effect.types[equipRow] == 1) {
									if (Actions.party[i].wornEquipment[j].attackBonus() > amount) {
										have = true;
										break search;
									}
								}
							}
						}
					}

					//再找背包里的装备
					for (byte m = 0; !have && Actions.equipBag != null && m < Actions.equipBag.length; m++) {
						for (byte i = 0; Actions.equipBag[m] != null && i < Actions.equipBag[m].length; i++) {
							if (Actions.equipBag[m][i] == null) {
								continue;
							}
							short equipRow = Effect.findIndex (Actions.equipBag[m] [i].itemId);
							if (equipRow >= 0) {
								if (Effect.types[equipRow] == 1) {
									if (Actions.equipBag[m] [i].attackBonus() > amount) {
										have = true;
										break search;
									}
								}
							}
						}
					}
				}
				if (!have) {
					if (addText) {
						can = false;
					} else {
						return false;
					}
				}
				if (addText) {
					this.conditionText.append ("一件装备攻击超过").append (amount).append ("（").append (have ? "有" : "无").append ("）|");
				}
			}
			
			//一件装备的防御超过x
			amount = getRequirementValue(this.taskId, 12);
			//有这个条件
			if (amount > 0) {
				boolean have = false;
				
				// The same two-stage search as the attack condition, but for items whose
				// Effect.types entry is 2, compared through defenseBonus.
				search:{
					//先看角色身上的装备
					for (byte i = 0; Actions.party != null && i < Actions.party.length; i++) {
						for (byte j = 0; Actions.party[i].wornEquipment != null && j < Actions.party[i].wornEquipment.length; j++) {
							if (Actions.party[i].wornEquipment[j] == null) {
								continue;
							}
							short equipRow = Effect.findIndex (Actions.party[i].wornEquipment[j].itemId);
							if (equipRow >= 0) {
								if (Effect.types[equipRow] == 2) {
									if (Actions.party[i].wornEquipment[j].defenseBonus() > amount) {
										have = true;
										break search;
									}
								}
							}
						}
					}

					//再找背包里的装备
					for (byte m = 0; !have && Actions.equipBag != null && m < Actions.equipBag.length; m++) {
						for (byte i = 0; Actions.equipBag[m] != null && i < Actions.equipBag[m].length; i++) {
							if (Actions.equipBag[m][i] == null) {
								continue;
							}
							short equipRow = Effect.findIndex (Actions.equipBag[m] [i].itemId);
							if (equipRow >= 0) {
								if (Effect.types[equipRow] == 2) {
									if (Actions.equipBag[m] [i].defenseBonus() > amount) {
										have = true;
										break search;
									}
								}
							}
						}
					}
				}
				
				
				if (!have) {
					if (addText) {
						can = false;
					} else {
						return false;
					}
				}
				if (addText) {
					this.conditionText.append ("一件装备防御超过").append (amount).append ("（").append (have ? "有" : "无").append ("）|");
				}
			}
			
			
			//全部技能达到顶级
			if (hasRequirement(this.taskId, 13)) {
				// A party of fewer than three fails outright; otherwise every skill of every
				// member must report isMaxLevel.
				if (Actions.party != null && Actions.party.length >= 3) {
					for (byte i = 0; i < Actions.party.length; i++) {
						for (byte j = 0; j < Actions.party[i].skills.length; j++) {
							if (!Actions.party[i].skills [j].isMaxLevel ()) {
								if (addText) {
									can = false;
								} else {
									return false;
								}
							}
						}
					}
				} else {
					if (addText) {
						can = false;
					} else {
						return false;
					}
				}
				
				// The yes/no mark shows can, which is also false when any earlier condition in
				// this same pass has failed.
				if (addText) {
					this.conditionText.append ("三人全部技能到顶级（").append (can ? "有" : "无").append ("）|");
				}
			}

			//一次伤害超过x 
			amount = getRequirementValue(this.taskId, 14);
			if (amount > 0) {
				// The test is strictly greater: with amount 500, a best hit of exactly 500 still
				// fails.
				if (BattleStats.maxDamage <= amount) {
					if (addText) {
						can = false;
					} else {
						return false;
					}
				}
				if (addText) {
					this.conditionText.append ("一次伤害超过").append (amount).append ("（当前最大").append (BattleStats.maxDamage).append ("）|");
				}
			}
			
			//盗钱成功次数 
			amount = getRequirementValue(this.taskId, 15);
			if (amount > 0) {
				if (ExpTable.stealCount < amount) {
					if (addText) {
						can = false;
					} else {
						return false;
					}
				}
				if (addText) {
					this.conditionText.append ("成功偷钱").append (amount).append ("次（当前偷钱").append (ExpTable.stealCount).append ("次）|");
				}
			}
			
			//打开全部的宝箱
			if (hasRequirement(this.taskId, 16)) {
				// A null openedChests counts as none opened; otherwise its length must reach
				// TreasureBox.boxCount.
				if (Actions.openedChests == null) {
					if (addText) {
						can = false;
					} else {
						return false;
					}
				} else {
					if (Actions.openedChests.length < TreasureBox.boxCount) {
						if (addText) {
							can = false;
						} else {
							return false;
						}
					} 
				}
				
				if (addText) {
					this.conditionText.append ("开启全部宝箱，").append (TreasureBox.boxCount).append ("个（当前开").append (Actions.openedChests != null ? Actions.openedChests.length : 0).append ("个）|");
				}
			}
			
			
			/** 英雄的属性达到某个值 【0】:英雄ID 【1】：属性kind 【2】：值 */
			req = getRequirementEntries(this.taskId, 17);
			if (req != null) {
				short unitId = -1;
				short kind = -1;
				int c = 0;
				BattleUnit battleUnit;
				boolean find = false;
				//判断任务是否满足
				for (byte i = 0; i < req.length; i++) {
					unitId = (short) req[i][0];
					kind = (short) req[i][1];
					c = 0;
					find = false;
					for (byte j = 0; Actions.party != null && j < Actions.party.length; j++) {
						battleUnit = Actions.party [j];
						if(battleUnit.unitId != unitId) {
							continue;
						}
						
						find = true;
						
						// Attribute codes 0 to 6 read the speed, dodge, attack, defense, crit,
						// life and anger totals; any other code leaves c at 0, and the same code
						// indexes BattleUnit.attrNames for the text.
						if (kind == 0) {
							c = battleUnit.getSpeedTotal();
						} else if (kind == 1) {
							c = battleUnit.getDodgeTotal();
						} else if (kind == 2) {
							c = battleUnit.getAttackTotal();
						} else if (kind == 3) {
							c = battleUnit.getDefenseTotal();
						} else if (kind == 4) {
							c = battleUnit.getCritTotal();
						} else if (kind == 5) {
							c = battleUnit.getLifeTotal();
						} else if (kind == 6) {
							c = battleUnit.getAngerTotal();
						}
						break;
					}
					
					if(find) {
						if (c < req[i][2]) {
							
							if (addText) {
								can = false;
							} else {
								return false;
							}
						}
						
					} else {
						if (addText) {
							can = false;
						} else {
							return false;
						}
					}
					if (addText) {
						short heroRow = Actions.resourceIndex (unitId);
						if (heroRow >= 0) {
							this.conditionText.append ("“").append (Actions.heroNames [heroRow]).append ("”").append (BattleUnit.attrNames [kind]).append ("达").append (req [i] [2]).append ("（当前").append (c).append ("）|");
						}
					}
				}
				
			}
			
			
			
			// Reached only in text mode or when every test has passed, so can holds the combined
			// result of all conditions.
			if (!can) {
				return false;
			}
			return true;
			
		}
		
		return false;
	}
	
	/**
	 * 给予任务奖励
	 */
	private void giveReward() {
		// Returns without showing any message when the task's reward row is null.
		if (!hasRewards ()) {
			return;
		}
		StringBuffer buf = new StringBuffer ();
		// The heading depends on task kind: 3, 4 and 5 get their own wording and every other kind
		// uses the general task-complete wording.
		if (this.kind == 3) {
			buf.append ("获得威名“<1>").append (getName ()).append ("</>”"); 
		} else if (this.kind == 4) {
			buf.append ("完成修行“<1>").append (getName ()).append ("</>”"); 
		} else if(this.kind == 5) {
			buf.append ("发现成就“<1>").append (getName ()).append ("</>”"); 
		} else {
			buf.append ("完成任务“<1>").append (getName ()).append ("</>”"); 
		}
		buf.append ("，奖励：|");
		
		//钱
		int money = getRewardValue (this.taskId, 2);
		if (money > 0) {
			Actions.addMoney (money);
			buf.append ("银两<1>").append (money).append ("</>，");
		}
		
		//道具
		short[][] values = getRewardPairs (this.taskId, 3);
		short idx = -1;
		if (values != null) {
			for (byte i = 0; i < values.length; i++) {
				idx = Inventory.indexOf (values [i] [0]);
				if (idx >= 0) {
					buf.append ("<1>").append (Inventory.itemNames [idx]).append (values [i] [1]).append ("个</>，");
					Inventory.addItem (values [i] [0], values [i] [1]);
				}
			}
		}
		
		//装备
		values = getRewardPairs (this.taskId, 4);
		idx = -1;
		if (values != null) {
			for (byte i = 0; i < values.length; i++) {
				idx = Effect.findIndex (values [i] [0]);
				if (idx >= 0) {
					
					buf.append ("<1>").append (Effect.equipNames [idx]).append (values [i] [1]).append ("件</>，");
					
					// Adds one piece of equipment per unit of the count field, so a count of 3
					// makes three addEquip calls.
					for (byte j = 0; j < values [i] [1]; j++) {
						if (values [i].length >= 3) {
							Actions.addEquip (values [i] [0], values [i] [2]);
						} else {
							Actions.addEquip (values [i] [0], -1);
						}
					}
				}
			}
		}
		//学到技能
		values = getRewardPairs (this.taskId, 5);
		BattleUnit battleUnit;
		if (values != null) {
			for (byte i = 0; i < values.length; i++) {
				// Skill rewards are {unitId, skillId} pairs; a unit that BattleState.getUnit
				// cannot find is skipped.
				battleUnit = BattleState.getUnit (values [i] [0]);
				if (battleUnit != null) {
					byte skillId = (byte) values [i] [1];
					Actions.learnSkill (battleUnit, skillId, 0);
					buf.append ("<1>").append (battleUnit.name).append ("</>学到技能<1>").append (Skill.getSkillName (skillId)).append ("</>，");
				}
			}
		}
		
		
		//经验 
		short[] reward = getRewardValues (this.taskId, 1);
		// reward[0] is the amount and any further fields are unit ids: {100,3,4} gives 100 to
		// units 3 and 4, while {100} alone gives 100 to each party member whose statsReady is set.
		if (reward != null && reward [0] > 0) {
			BattleUnit hero;
			short before = 0;
			
			//分给了英雄
			if (reward.length > 1) {
				for (byte i = 1; i < reward.length; i++) {
					//得到英雄
					hero = BattleState.getUnit (reward [i]);
					if (hero != null) {
						//加经验
						hero.statBonuses[1] += reward [0];
						
						before = (short) hero.statBonuses[0];
						
						//检查是否升级了
						while (hero.statBonuses[1] >= hero.statBonuses[2]) {
							hero.statBonuses[0] ++;
							
							Skill.learnSkillsOf (hero);
							
							Actions.addRecord (1, 1, 0);
							
							//剩余经验再计算
							hero.statBonuses[1] -= hero.statBonuses[2];
							//下一级需求经验
							hero.statBonuses[2] = ExpTable.getExpForLevel (hero.statBonuses[0]);
						}
						
						short heroIdx = Actions.resourceIndex (hero.unitId);
						String heroname = "";
						if (heroIdx >= 0) {
							heroname = Actions.heroNames [heroIdx];
						}
						buf.append ("<1>").append (heroname).append ("</>+经验<1>").append (reward [0]).append ("</>|");
						// The levels gained are the level now minus the level before the loop;
						// buildLevelUpText also adds the growth stats for those levels.
						buf.append (buildLevelUpText (hero, heroname, (byte) (hero.statBonuses[0] - before)));
						
						// Each hero is refreshed on its own here, while the party branch refreshes
						// the whole party once after its loop.
						Actions.refreshUnits (new BattleUnit[] {hero});
					}
				}
					
			} else {
				//分给队伍中的全部单位
				for (byte i = 0; Actions.party != null && i < Actions.party.length; i++) {
					battleUnit = Actions.party[i];
					
					if (battleUnit != null && battleUnit.statsReady) {
						battleUnit.statBonuses[1] += reward [0];
						before = (short) battleUnit.statBonuses[0];
						while (battleUnit.statBonuses[1] >= battleUnit.statBonuses[2]) {
							battleUnit.statBonuses[0] ++;
							
							Skill.learnAvailableSkills (battleUnit);
							
							Actions.addRecord (1, 1, 0);
							
							//剩余经验再计算
							battleUnit.statBonuses[1] -= battleUnit.statBonuses[2];
							//下一级需求经验
							battleUnit.statBonuses[2] = ExpTable.getExpForLevel (battleUnit.statBonuses[0]);
						}
						
						//如果有技能提示信息
						if (Skill.learnLog != null && !Skill.learnLog.equals ("")) {
							GameMain.instance.showMessage (Skill.learnLog, true);
							Skill.learnLog = "";
						}
						
						
						buf.append ("<1>").append (battleUnit.name).append ("</>+经验<1>").append (reward [0]).append ("</>|");
						// Mode 1 with a null panel makes applyLevelUp return its text instead of
						// writing to a panel.
						buf.append (applyLevelUp (battleUnit, (byte) (battleUnit.statBonuses [0] - before), null, 1));
						
						
					}
				}
				
				Actions.refreshUnits (Actions.party);
			}
		}
		//声望
		money = getRewardValue (this.taskId, 7);
		if (money > 0) {
			Actions.reputation += money;
			buf.append ("声望<1>+").append (money).append ("</>，");
		}
				
		//属性加成
		reward = getRewardValues (this.taskId, 8);
		// Attribute and victory bonuses are only listed here; getCompletedBonus later adds them up
		// from completedIds.
		if (reward != null && reward.length >= 2 && reward [1] > 0) {
			buf.append (BattleUnit.attrNames [reward[0]]).append ("<1>").append (reward [1]).append ("</>，");
		}
		
		//经验加成
		int victoryBonus = getRewardValue(this.taskId, 13);
		if(victoryBonus > 0) {
			buf.append ("战斗胜利获得经验<1>+").append (victoryBonus).append ("%</>，");
		}
		
		//生命法力回复
		victoryBonus = getRewardValue(this.taskId, 14);
		if(victoryBonus > 0) {
			buf.append ("战斗胜利回复生命法力<1>").append (victoryBonus).append ("</>，");
		}
		//银两加成
		victoryBonus = getRewardValue(this.taskId, 15);
		if(victoryBonus > 0) {
			buf.append ("战斗胜利获得银两<1>+").append (victoryBonus).append ("%</>");
		}
		
		//去掉后面的逗号
		if (buf.length () > 0 && buf.toString ().charAt (buf.toString ().length () - 1) == '，') {
			buf.deleteCharAt (buf.toString ().length () - 1);
			buf.append ("|");
		}
		
		GameMain.instance.showMessage (buf.toString (), (byte) 0, 1);
	}
	
	/**
	 * True when the reward column held anything other than "-1" or "0", even if none of its kinds
	 * is one that giveReward pays out.
	 */
	public final boolean hasRewards() {
		boolean hasReward = false;
		short idx = findIndex(this.taskId);
		if (idx >= 0) {
			if (rewards != null && rewards[idx] != null) {
				hasReward = true;
			}
		}
		return hasReward;
	}
	
	
	/**
	 * 判断任务接要求是否符合
	 * @param taskID  任务id
	 * @return
	 */
	public static boolean meetsConditions (int taskID) {
		// Acceptance reads the short requirements table, whose kinds differ from canComplete's: 1
		// items, 2 equipment, 3 hero present, 4 prerequisite task, 5 hero level, 6 event flag.
		loadTaskData();
		short idx = Task.findIndex (taskID);
		if (idx >= 0) {
			//检查物品条件
			short[][] values = getRequirementPairs(taskID, 1);
			if (values != null) {
				for (byte i = 0; i < values.length; i++) {
					if (Inventory.countItem (values [i] [0]) < values [i] [1]) {
						return false;
					}
				}
			}
			
			
			//装备的条件信息[][0]:id [][1]:数量
			values = getRequirementPairs(taskID, 2);
			if (values != null) {
				for (byte i = 0; i < values.length; i++) {
					if (Actions.getEquipCount (values [i] [0]) < values [i] [1]) {
						return false;
					}
				}
			}
			
			//需要有某个英雄 【0】：种类  【1】：ID
			short[] value = getRequirementValues(taskID, 3);
			if (value != null) {
				for (byte i = 0; i < value.length; i++) {
					if (BattleState.getUnit (value [i]) == null) {
						return false;
					}
				}
			}
			
			//需要的任务 【0】：种类  【1】:ID
			value = getRequirementValues(taskID, 4);
			// isFulfilled also passes a prerequisite that is still in the task list but can
			// complete now, not only one that has been finished.
			if (value != null) {
				for (byte i = 0; i < value.length; i++) {
					if (!isFulfilled(value [i])) {
						return false;
					}
				}
			}
			
			//英雄达到x级
			//【0】：种类  【1】：英雄ID  【2】:等级
			values = getRequirementPairs(taskID, 5);
			if (values != null) {
				short heroID = -1;
				short level = 0;
				
				//判断任务是否满足
				boolean find = false;
				for (byte i = 0; i < values.length; i++) {
					heroID = values[i][0];
					level = 0;
					find = false;
					for (byte j = 0; Actions.party != null && j < Actions.party.length; j++) {
						if (Actions.party[j].unitId == heroID) {
							find = true;
							level = (short) Actions.party[j].statBonuses[0];
							break;
						}
					}
					
					if(find) {
						// Values are {heroId, level} pairs; a hero who is absent from the party
						// fails the same way as one below the level.
						if (level < values[i][1]) {
							return false;
						}
					} else {
						return false;
					}
					
					
				}
			}
			
			//需要的事件标记 【0】：种类  【1】：ID
			value = getRequirementValues(taskID, 6);
			if (value != null) {
				for (byte i = 0; i < value.length; i++) {
					if (!ArrayUtil.contains(Actions.completedIds, value [i])) {
						return false;
					}
				}
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * 接任务
	 * @param id
	 */
	public static void accept(int id) {
		// Unknown ids and ids already in Actions.tasks are ignored, so calling again adds nothing.
		short idx = findIndex(id);
		if (idx < 0) {
			return;
		}
		short taskIndex = indexOfTask(Actions.tasks, (short)id);
		//任务已经接了
		if (taskIndex >= 0) {
			return;
		}
		Task task = new Task(id);
		task.state = 1;
		// Kind 1 tasks go in at the front and all others at the end; for example [A,B] plus main
		// task M gives [M,A,B].
		if (task.kind == 1) {
			//主线任务放在最前
			Task[] list = Actions.tasks;
			Task[] newList;
			if (list == null) {
				newList = new Task[] {task};
			} else {
				newList = new Task[list.length + 1];
				newList[0] = task;
				System.arraycopy(list, 0, newList, 1, list.length);
			}
			Actions.tasks = newList;
		} else {
			Actions.tasks = appendTask(Actions.tasks, task);
		}
		//通知任务
		GameMain.instance.scene.refreshTask(id);
	}
	
	/**
	 * 标记任务可完成
	 * @param id
	 */
	public static void complete(int id) {
		short idx = findIndex(id);
		if (idx < 0) {
			return;
		}
		short taskIndex = indexOfTask(Actions.tasks, (short)id);
		//任务还没有接
		if (taskIndex < 0) {
			return;
		}
		// Only the state changes here; rewards are paid later by dismissTask, and addRecord(7, 1,
		// id) logs the completion.
		Actions.tasks [taskIndex].state = 2;
		
		//通知任务
		GameMain.instance.scene.refreshTask(id);
		
		Actions.addRecord (7, 1, id);
	}
	
	
	
	/**
	 * 结束任务：给予奖励并从任务列表移除
	 * @param id
	 */
	public static void dismissTask(int id) {
		short idx = findIndex(id);
		if (idx < 0) {
			return;
		}
		short taskIndex = indexOfTask(Actions.tasks, (short)id);
		//任务还没有接
		if (taskIndex < 0) {
			return;
		}
		//给予奖励
		Actions.tasks [taskIndex].giveReward();
		
		// The index is looked up again after giveReward instead of reusing the one found before
		// it.
		taskIndex = indexOfTask(Actions.tasks, (short)id);
		
		//从任务列表移除
		if (taskIndex >= 0) {
			Task[] list = Actions.tasks;
			short i = taskIndex;
			Task[] newList = list;
			if (list != null && list.length != 1) {
				// Later entries are shifted left inside the old array and then all but the last
				// slot are copied: removing B from [A,B,C] gives [A,C,C] and then [A,C]. A list of
				// one becomes null rather than empty.
				for (short k = i; k < list.length - 1; k++) {
					list[k] = list[k + 1];
				}
				newList = new Task[list.length - 1];
				System.arraycopy(list, 0, newList, 0,list.length - 1);
			}
			else {
				newList = null;
			}
			Actions.tasks = newList;
		}
		//记录完成的任务id
		if (!ArrayUtil.contains(completedIds, id)) {
			completedIds = ArrayUtil.append(completedIds, id);
		}
		
		BattleUnit unit;
		//清除关联单位的任务标记
		short g;
		// taskInfo column 1 names a linked unit; when it is positive, that unit's owner is cleared
		// on dismissal.
		if (taskInfo != null && taskInfo[idx] != null && taskInfo[idx].length >= 2 && (g = taskInfo[idx][1]) > 0) {
			unit = GameMain.instance.scene.findUnit(g);
			if(unit != null) {
				unit.owner = null;
			}
		}
		
		
		
	}
	
	/**
	 * 完成任务
	 * @param id
	 */
	public static void completeTask(int id) {
		short idx = findIndex(id);
		if (idx < 0) {
			return;
		}
		short taskIndex = indexOfTask(Actions.tasks, (short)id);
		//任务已经接了
		if (taskIndex >= 0) {
			// Unlike dismissTask, the task stays in Actions.tasks in state 2 after its rewards are
			// paid.
			Actions.tasks [taskIndex].state = 2;
			Actions.tasks [taskIndex].giveReward();
			if (!ArrayUtil.contains(completedIds, id)) {
				completedIds = ArrayUtil.append(completedIds, id);
			}
			
			Actions.addRecord (7, 1, id);
		}
	}
	
	/**
	 * 查找一个任务id在任务列表的索引
	 */
	public static short indexOfTask(Task[] list, int taskId) {
		// Returns the first entry with a matching id, or -1 for a null list or no match.
		short idx = -1;
		for (short i = 0; list != null && i < list.length; i++) {
			if (list[i].taskId == taskId) {
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	/**
	 * Returns a new array one longer with task at the end; a null list becomes a single-element
	 * array.
	 */
	public static Task[] appendTask(Task[] list, Task task) {
		if (list == null) {
			return new Task[] {task};
		}
		Task[] newList = new Task[list.length + 1];
		System.arraycopy(list, 0, newList, 0, list.length);
		newList[newList.length - 1] = task;
		return newList;
	}
	
	/**
	 * 检查任务是否已完成或可完成
	 * @param taskId
	 * @return
	 */
	public static boolean isFulfilled(int taskId) {
		short idx = findIndex(taskId);
		if (idx < 0) {
			return false;
		}
		//已完成的任务
		if ((taskInfo[idx].length < 3 || taskInfo[idx][2] != 1) && ArrayUtil.contains(completedIds, taskId)) {
			return true;
		}
		//任务进行中！
		short taskIndex = indexOfTask(Actions.tasks, (short)taskId);
		// canComplete(false) returns true at once for a task already in state 2.
		if (taskIndex >= 0 && Actions.tasks[taskIndex].canComplete(false)) {
			return true;
		}
		return false;
	}
	
	public static void saveState(DataOutputStream dos) {
		try {
			// Layout: byte task count; for each task a short id, byte state and byte progress-row
			// count, then for each row a byte length and its shorts; after the tasks, a short
			// completed count and the completed ids as shorts.
			int len = Actions.tasks != null ? Actions.tasks.length : 0;
			dos.writeByte(len);
			if (len > 0) {
				for (short i = 0; i < len; i++) {
					Task t = Actions.tasks[i];
					if (t != null) {
						dos.writeShort(t.taskId);
						dos.writeByte(t.state);
						// The row count and row lengths are stored in single bytes, and loadState
						// reads them back as signed bytes.
						byte count = (byte) (t.progress != null ? t.progress.length : 0);
						dos.writeByte(count);
						if (count > 0) {
							for (byte j = 0; j < count; j++) {
								byte entryLength = (byte) (t.progress[j] != null ? t.progress[j].length : 0);
								dos.writeByte(entryLength);
								if (entryLength > 0) {
									for (byte k = 0; k < entryLength; k++) {
										dos.writeShort(t.progress[j][k]);
									}
								}
							}
						}
					}
				}
			}
			len = completedIds != null ? completedIds.length : 0;
			dos.writeShort(len);
			if (len > 0) {
				for (short i = 0; i < len; i++) {
					dos.writeShort(completedIds[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadState(DataInputStream dis) {
		try {
			loadTaskData(); // a first load of the table clears completedIds, so it runs before they are read
			// Reads the same fields saveState writes, in the same order; a count of 0 or less
			// leaves Actions.tasks as it was.
			byte len = dis.readByte();
			if (len > 0) {
				Actions.tasks = new Task[len];
				for (short i = 0; i < len; i++) {
					short id = dis.readShort();
					// new Task looks the id up in the table so that kind is set again; state and
					// progress come from the stream.
					Task t = new Task(id);
					Actions.tasks[i] = t;
					t.state = dis.readByte();
					byte count = dis.readByte();
					if (count > 0) {
						t.progress = new short[count][];
						for (byte j = 0; j < count; j++) {
							byte entryLength = dis.readByte();
							t.progress[j] = new short[entryLength];
							if (entryLength > 0) {
								for (byte k = 0; k < entryLength; k++) {
									t.progress[j][k] = dis.readShort();
								}
							}
						}
					}
				}
			}
			short completedCount = dis.readShort();
			// A completed count of 0 leaves completedIds as loadTaskData left it.
			if (completedCount > 0) {
				completedIds = new short[completedCount];
				for (short i = 0; i < completedCount; i++) {
					completedIds[i] = dis.readShort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void recordKill(short monsterID) {
		Task task;
		
		// Only tasks in state 1 count kills; a task already in state 2 no longer gains progress.
		for (short i = 0; Actions.tasks != null && i < Actions.tasks.length; i++) {
			task = Actions.tasks[i];
			if (task.state == 1) {
				//杀怪 【0】：种类  【1】：ID  【2】：数量
				int[][] req = getRequirementEntries(task.taskId, 1);
				if (req != null) {
					short monster = -1;
					
					for (byte j = 0; j < req.length; j++) {
						//怪物id
						monster = (short)req[j][0];
						//是需要的怪 
						
						if(monster == monsterID) {
							//找进度
							short idx = findProgressIndex(task.progress, (byte)0, monster);
							// Progress rises only up to the required amount: with a need of 5 and
							// row {40,4}, one kill gives 5 and the next leaves it at 5. The first
							// kill makes a new row {monster, 1}.
							if (idx >= 0) {
								if (task.progress [idx] [1] < req [j] [1]) {
									task.progress [idx] [1] ++;
								}
							} else {
								task.progress = ArrayUtil.append(task.progress, new short[]{monster, 1});
							}
							// The break stops after the first matching entry, so one kill is
							// counted once per task even if the monster is listed twice.
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Matches on field 0 of each row and skips null rows; returns -1 for null progress or when
	 * nothing matches.
	 */
	private static short findProgressIndex(short[][] progress, byte kind, short id) {
		if (progress == null) {
			return -1;
		}
		for (short i = 0; i < progress.length; i++) {
			if (progress[i] == null) {
				continue;
			}
			//任务完成信息 【0】：怪的id  【1】：已杀的数
			if (progress[i].length > 0 && progress[i][0] == id) {
				return i;
			}
		}
		return -1;
	}
	
	private static String buildLevelUpText(BattleUnit hero, String name, byte levelUp) {
		StringBuffer buff = new StringBuffer ();
		
		// For levelUp of 0 the result is an empty string and no stats change.
		if (levelUp > 0) {
			buff.append ("<1>").append (name).append ("</>升到<1>").append (hero.statBonuses[0]).append ("级</>|");
			
			if (hero.statBase != null) {
				for (byte k = 0; k < hero.statBase.length; k++) {
					if (hero.statBase [k] > 0) {
						//给英雄加属性
						int add = levelUp * hero.statBase [k];
						if (k == 0) {
							hero.statBonuses [13] += add;
						} else if (k == 1) {
							hero.statBonuses [14] += add;
						} else if (k == 2) {
							hero.statBonuses [11] += add;
						} else if (k == 3) {
							hero.statBonuses [12] += add;
						} else if (k == 4) {
							hero.statBonuses [15] += add;
						}
						else if (k == 5) {
							hero.statBonuses [16] += add;
						}else if (k == 6) {
							hero.statBonuses [32] += add;
						}
						
						buff.append (BattleUnit.attrNames [k]).append ("<1>+").append (add).append ("</>，");						
					}
				}					
			}
			if (buff.length () > 0 && buff.toString ().charAt (buff.toString ().length () - 1) == '，') {
				buff.deleteCharAt (buff.toString ().length () - 1);
				buff.append ("|");
			}
		}
		
		return buff.toString ();
	}
	
	/**
	 * 应用升级属性
	 * @param battleUnit
	 * @param levelUp
	 * @param panel
	 * @param mode  0 且 panel 不为空时直接写入面板，否则写入返回的文本
	 * @return
	 */
	public static String applyLevelUp(BattleUnit battleUnit, byte levelUp, Panel panel, int mode) {
		// Returns null, not text, for a unit whose stats are not ready, and nothing is changed.
		if (!battleUnit.statsReady) {
			return null;
		}
		StringBuffer buff = new StringBuffer ();
		if (levelUp > 0) {
			// Mode 0 with a panel writes each line to the panel and returns an empty string; any
			// other mode collects the same lines as text.
			if (mode == 0 && panel != null) {
				panel.addLine("升到<1>" + battleUnit.statBonuses[0] + "级</>", null, 0x373737);
			} else {
				buff.append("<1>" + battleUnit.name + "</>升到<1>" + battleUnit.statBonuses[0] + "级</>|");
			}
			
			if (battleUnit.statBase != null) {
				for (byte k = 0; k < battleUnit.statBase.length; k++) {
					if (battleUnit.statBase [k] > 0) {
						//给英雄加属性
						int add = levelUp * battleUnit.statBase [k];
						if (k == 0) {
							battleUnit.getSpeedTotal();
							battleUnit.statBonuses [13] += add;
							battleUnit.getSpeedTotal();
						} else if (k == 1) {
							battleUnit.getDodgeTotal();
							battleUnit.statBonuses [14] += add;
							battleUnit.getDodgeTotal();
						} else if (k == 2) {
							battleUnit.getAttackTotal();
							battleUnit.statBonuses [11] += add;
							battleUnit.getAttackTotal();
						} else if (k == 3) {
							battleUnit.getDefenseTotal();
							battleUnit.statBonuses [12] += add;
							battleUnit.getDefenseTotal();
						} else if (k == 4) {
							battleUnit.getCritTotal();
							battleUnit.statBonuses [15] += add;
							battleUnit.getCritTotal();
						} else if (k == 5) {
							battleUnit.getLifeTotal ();
							battleUnit.statBonuses [16] += add;
							battleUnit.getLifeTotal ();
						} else if (k == 6) {
							battleUnit.getAngerTotal();
							battleUnit.statBonuses [32] += add;
							battleUnit.getAngerTotal();
						} else if (k == 7) {
							// Index 7 also adds DebugFlags.growthBonus[1] per level: statBase[7]
							// of 4, a bonus of 1 and 2 levels put 8 + 2 = 10 into slot 29.
							add += (DebugFlags.growthBonus [1]) * levelUp;
							battleUnit.statBonuses[29] += add;
						} else if (k == 8) {
							battleUnit.statBonuses[30] += add;
						}
						
						if (mode == 0 && panel != null) {
							panel.addLine(BattleUnit.attrNames [k] + "<1>+" + add + "</>", null, 0x373737);
						} else {
							buff.append(BattleUnit.attrNames [k]).append("<1>+").append(add).append("</>，");
						}						
					}
				}	
			
				if (buff.length() > 0 && buff.toString ().charAt (buff.toString ().length () - 1) == '，') {
					buff.deleteCharAt (buff.toString ().length () - 1);
					buff.append ("|");
				}			
			}
			
			// Slots 3 and 5 are set again from the speed and dodge totals once all growth has been
			// applied.
			battleUnit.statBonuses [3] = battleUnit.getSpeedTotal ();
			battleUnit.statBonuses [5] = battleUnit.getDodgeTotal ();	
		}
		return buff.toString();
	}
	
	/**
	 * 应用英雄升级属性
	 * @param battleUnit
	 * @param levelUp
	 * @return
	 */
	public static String applyHeroGrowth(BattleUnit battleUnit, byte levelUp) {
		// Applies the same growth as applyLevelUp but returns plain text without markup, and the
		// trailing comma is dropped without adding a line break.
		if (!battleUnit.statsReady) {
			return null;
		}
		StringBuffer buff = new StringBuffer ();
		if (levelUp > 0) {
			if (battleUnit.statBase != null) {
				for (byte k = 0; k < battleUnit.statBase.length; k++) {
					if (battleUnit.statBase [k] > 0) {
						//给英雄加属性
						int add = levelUp * battleUnit.statBase [k];
						if (k == 0) {
							battleUnit.statBonuses [13] += add;
						} else if (k == 1) {
							battleUnit.statBonuses [14] += add;
						} else if (k == 2) {
							battleUnit.statBonuses [11] += add;
						} else if (k == 3) {
							battleUnit.statBonuses [12] += add;
						} else if (k == 4) {
							battleUnit.statBonuses [15] += add;
						} else if (k == 5) {
							battleUnit.statBonuses [16] += add;
						} else if (k == 6) {
							battleUnit.statBonuses [32] += add;
						} else if (k == 7) {
							add += (DebugFlags.growthBonus [1]) * levelUp;
							battleUnit.statBonuses [29] += add;
						} else if (k == 8) {
							battleUnit.statBonuses[30] += add;
						}
						
					
						buff.append(BattleUnit.attrNames [k]).append("+").append(add).append("，");
										
					}
				}
			
				if (buff.length () > 0 && buff.toString ().charAt (buff.toString ().length () - 1) == '，') {
					buff.deleteCharAt (buff.toString ().length () - 1);
				}	
				
			}
			
			battleUnit.statBonuses [3] = battleUnit.getSpeedTotal ();
			battleUnit.statBonuses [5] = battleUnit.getDodgeTotal ();	
		}
		return buff.toString();
	}
	
	
	
	/**
	 * 画任务栏图标，两个图标不同时中间画箭头
	 * @param panel
	 * @param title
	 * @param secondIcon
	 * @param mainIcon
	 * @param imgs
	 * @param mode
	 * @param imgID
	 * @param draw
	 */
	public static void drawValueChange(Panel panel, String title, int secondIcon, int mainIcon, Image imgs, int mode, int imgID, boolean draw) {
		
		// Nothing is drawn when there is no panel or no image sheet.
		if (panel == null || imgs == null) {
			return;
		}
		if (arrowImage == null) {
			arrowImage = ImageLoader.loadImage("/sys/arrow05.png",0);
		}

		panel.addText(title, 0x373737);
		panel.setAnchor(4);
		
		//画第一个图标
		drawNumberFrames(panel, imgs, mode, imgID, secondIcon, ArrayUtil.digitCount(secondIcon) * 6);
		if (draw) {
			panel.setAnchor(2);
			panel.addImage(imgs, mode, imgID, 12);
		}
		
		panel.setAnchor(8);
		
		//画箭头和第二个图标
		if (mainIcon != 0 && secondIcon != mainIcon) {
			
			// The arrow and second value appear only when mainIcon is nonzero and differs from
			// secondIcon.
			if (arrowImage != null) {
				panel.addImage(arrowImage, arrowImage.getWidth()/2, arrowImage.getHeight(), 1);
			}
			
			panel.setAnchor(8);
			drawNumberFrames(panel, imgs, mode, imgID, mainIcon, ArrayUtil.digitCount(mainIcon) * 6);
			if (draw) {
				panel.setAnchor(2);
				panel.addImage(imgs, mode, imgID, 12);
			}
		}
		
		panel.newLine((byte) (0));
		
		
	}
	
	public static void drawNumberFrames(Panel panel, Image imgs, int mode, int imgID, int idx, int time) {
		if (panel == null || imgs == null) {
			return;
		}
		// With frame animation on, frames are queued on the panel's three parallel lists, each
		// entry tagged with kind 6; otherwise the panel draws them through addFrames.
		if (DebugFlags.frameAnimation > 0) {
			Image[] frames = ArrayUtil.splitFrames(idx, imgs, mode, imgID);
			if (frames != null) {
				// The width and kind lists are reset when the image vector is created so that all
				// three stay the same length.
				if (panel.frameImages == null) {
					panel.frameImages = new Vector();
					panel.frameWidths = null;
					panel.frameKinds = null;
				}
				panel.frameImages.addElement(frames);
				panel.frameWidths = ArrayUtil.append(panel.frameWidths, new int[]{time});
				panel.frameKinds = ArrayUtil.append(panel.frameKinds, 6);
			}
			return;
		}
		panel.addFrames(imgs, mode, imgID, ArrayUtil.frameSequence(idx), time);
		
	}

	/**
	 * 清理信息
	 */
	public static void clearCache() {
		// completedIds is cleared as well, so the player's finished-task record goes along with
		// the table data.
		completedIds = null;
		taskIds = null;
		taskDescriptions = null;
		taskNames = null;
		taskInfo = null;
		rewards = null;
		requirements = null;
		intRequirements = null;
		images = null;
		arrowImage = null;
	}
	
	/**
	 * 画出任务的信息
	 * @param panel
	 */
	public final void drawDetail(Panel panel) {
		if (panel == null) {
			return;
		}
		
		//任务解释
		panel.addLine("<0xffe25c-0xee7217>说明：</>", "|", 0x373737);
		short idx = Task.findIndex (this.taskId);
		panel.addLine(idx >= 0 ? taskDescriptions[idx] : "", "|", 0x373737);
		
		
		//任务是否完成
		String state = "状态：";
		// canComplete(true) fills conditionText, which is printed below only when the task is not
		// complete.
		boolean can = this.canComplete(true);
		if (can) {
			state += "已完成";
		} else {
			state += "未完成";
		}
		panel.addLine("<0xffe25c-0xee7217>" + state + "</>", null, 0x373737);
		
		//未完成时显示完成条件
		if (!can && this.conditionText != null && !this.conditionText.toString().equals("")) {
			panel.addLine("<0xffe25c-0xee7217>完成条件：</>", null, 0x373737);
			
			panel.addLine(this.conditionText.toString(), "|", 0x373737);
			this.conditionText = null;
		}
		
		// 奖励
		if (hasRewards()) {
			short[][] values;
			short[] reward;
			byte iconKind = 0;
			short frameH = 0;
			Image iconSheet;
			byte frameW;
			short frameNo = 0;
			short rewardRow;
			
			panel.addLine("<0xffe25c-0xee7217>奖励：</>", null, 0x373737);
			//装备
			values = getRewardPairs(this.taskId, 4);
			if (values != null) {
				for (byte i = 0; i < values.length; i++) {
					rewardRow = Effect.findIndex(values [i] [0]);
					if (rewardRow >= 0) {
						panel.addText(Effect.equipNames [rewardRow], Effect.levelColors [2], 0);
						panel.addText(" x " + values[i][1], 0);
						panel.newLine((byte)0);
					}				
				}
			}
			
			//道具
			values = getRewardPairs(this.taskId, 3);
			if (values != null) {
				for (byte i = 0; i < values.length; i++) {
					rewardRow = Inventory.indexOf(values [i] [0]);
					if (rewardRow >= 0) {
						// When Inventory.icons is null, iconKind keeps its value from the previous
						// item, or 0 for the first.
						if (Inventory.icons != null) {
							iconKind = Inventory.icons[rewardRow][0];
						}
						
						iconSheet = Effect.getIconImage (iconKind);
						
						frameW = Effect.getIconSize (iconKind) [0];
						frameH =  Effect.getIconSize (iconKind) [1];
						if (Inventory.icons != null) {
							// Icon frame numbers in the table start at 1, so 1 is subtracted to
							// get the panel's zero-based frame.
							frameNo = (short) (Inventory.icons [rewardRow] [1] - 1);
						}
						
						if (iconSheet != null) {
							panel.addImage (iconSheet, frameW, frameH, frameNo);
						}
						
						panel.addText(Inventory.itemNames [rewardRow] + " x " + values[i][1], 0x373737);
						panel.newLine((byte) 0);
					}				
				}
			}
			
			
			//经验
			reward = getRewardValues (this.taskId, 1);
			if (reward != null && reward [0] > 0) {
				panel.addLine("经验：" + reward [0], null, 0x373737);
			} 
			
			
			
			//钱
			int money = getRewardValue (this.taskId, 2);
			if (money > 0) {
				panel.addLine("银两：" + money, null, 0x373737);
			}
			
			//技能
			values = getRewardPairs(this.taskId, 5);
			if (values != null) {
				short heroUnitId;
				byte sid;
				for (byte i = 0; i < values.length; i++) {
					heroUnitId = values [i] [0];
					
					// Skill rewards are listed by the hero's name row from resourceIndex, even
					// when that hero is not in the party.
					rewardRow = Actions.resourceIndex(heroUnitId);
					if (rewardRow >= 0) {
						sid = (byte)values [i] [1];
						
						panel.addLine(Actions.heroNames [rewardRow] + "学到技能" + "：" + Skill.getSkillName(sid), null, 0x373737);
						
					}
				}
			}
			
			//加声望
			money = getRewardValue (this.taskId, 7);
			if (money > 0) {
				panel.addLine("声望：" + money, null, 0x373737);
			}
			
			
			//属性加成
			reward = getRewardValues (this.taskId, 8);
			if (reward != null && reward.length >= 2 && reward [1] > 0) {
				panel.addLine(BattleUnit.attrNames [reward[0]] + "：" + reward [1], null, 0x373737);
			}
			
			
			
			//经验加成
			int victoryBonus = getRewardValue(this.taskId, 13);
			if(victoryBonus > 0) {
				panel.addLine("战斗胜利获得经验+" + victoryBonus + "%", null, 0x373737);
			}
			
			//生命法力回复
			victoryBonus = getRewardValue(this.taskId, 14);
			if(victoryBonus > 0) {
				panel.addLine("战斗胜利回复生命法力+" + victoryBonus, null, 0x373737);
			}
			//银两加成
			victoryBonus = getRewardValue(this.taskId, 15);
			if(victoryBonus > 0) {
				panel.addLine("战斗胜利获得银两+" + victoryBonus + "%", null, 0x373737);
			}
			
		}
		
	}

	/**
	 * 自动接取种类为3及以上的任务
	 */
	public static void acceptAutoTasks() {
		loadTaskData();
		for (short i = 0; taskIds != null && i < taskIds.length; i++) {
			// Column 0 of 3 or more selects the kinds 3, 4 and 5 used for bonuses; accept skips
			// tasks already held, so calling this again adds nothing new.
			int t = taskInfo[i][0];
			if (t >= 3) {
				accept(taskIds[i]);
			}
		}
	}

	
	/**
	 * 获取已经完成的任务给予的加成
	 * @param kind	大于6时为奖励种类，否则为属性种类
	 * @return
	 */
	public static int getCompletedBonus(int kind) {
		int value = 0;
		//已完成的任务
		if (completedIds != null) {
			short idx;
			//参与加成的任务种类
			byte[] kinds = new byte[]{3, 4, 5};
			short[] reward = null;
			for (int i = 0; completedIds != null && i < completedIds.length; i++) {
				idx = Task.findIndex(completedIds[i]);
				if (idx >= 0) {
					if (taskInfo != null && taskInfo[idx] != null && ArrayUtil.contains(kinds, (byte)taskInfo[idx][0])) {
						if (kind > 6) {
							value += getRewardValue(completedIds[i], kind);
						} else {
							//属性加成
							reward = getRewardValues(completedIds[i], 8);
							if (reward != null && reward[0] == kind && reward.length >= 2 && reward[1] > 0) {
								value += reward[1];
							}
						}
					}
				}
			}
		}
		return value;
	}

	
	private static int countStoryTasks() {
		loadTaskData();
		int count = 0;
		if (taskIds != null) {
			short kind;
			short idx;
			for (int i = 0; i < taskIds.length; i++) {
				// Looking each id up again returns the first row holding it, so two rows with the
				// same id both read the kind of that first row.
				idx = findIndex(taskIds[i]);
				if (idx >= 0) {
					kind = taskInfo[idx][0];
					if (kind == 1 || kind == 2) {
						count++;
					}
				}
			}
		}
		return count;
	}
	
	private static int countCompletedStoryTasks() {
		loadTaskData();
		int count = 0;
		if (completedIds != null) {
			short kind;
			short idx;
			for (int i = 0; i < completedIds.length; i++) {
				// Ids in completedIds that are not in the table are skipped.
				idx = findIndex(completedIds[i]);
				if (idx >= 0) {
					kind = taskInfo[idx][0];
					if (kind == 1 || kind == 2) {
						count++;
					}
				}
			}
		}
		return count;
	}
	
	public final String getName() {
		// An unknown id gives an empty name, which giveReward then places inside its heading.
		short idx = findIndex(taskId);
		if (idx >= 0) {
			return taskNames[idx];
		}
		return "";
	}
}
