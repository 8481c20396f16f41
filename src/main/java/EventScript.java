/*
 * Loads event definitions from text resources, matches the player's touch rectangle against event
 * areas, and runs the matched event's script as a small line-by-line interpreter. loadEvents,
 * loadMapEvents and loadAutoEvents build RecordData arrays. onAreaTouched, checkMapEvent and
 * runAutoEvent hand an event to start, which resets the interpreter state. Each update call then
 * runs lines through executeCommand until a command does not move lineIndex on. Commands move on
 * through advance, either at once or later, from outside this class. Braces and condition commands
 * share blockLevel, blockFlag, conditionState and the paired flagTable and varTable to decide
 * which nested blocks run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EventScript {
	/**
	 * Set by start and cleared by stop; while true, start, runEvent and the touch checks do
	 * nothing, so only one script runs at a time.
	 */
	boolean busy;
	/**
	 * Events from the current script file that survived the completion, chapter and prerequisite
	 * filters in loadEvents; null when none did.
	 */
	private RecordData[] scriptEvents;
	/**
	 * Scene-change triggers built by loadMapEvents; each runs a single 换场景 line.
	 */
	private RecordData[] mapEvents;
	private RecordData matchedMapEvent;
	/**
	 * Last auto-start event matched by onAreaTouched; an event is started only when the match
	 * differs from this, so standing inside an area does not restart it.
	 */
	private RecordData currentEvent;
	private RecordData matchedEvent;
	/**
	 * Event whose lines update is walking; null once stop has run.
	 */
	RecordData activeScript;
	/**
	 * Set with triggeredEvent by checkTriggers when the touch rectangle lies on a manual
	 * (non-auto-start) event that is not yet completed.
	 */
	boolean triggered;
	RecordData triggeredEvent;
	/**
	 * Compared with the first argument of 战斗结果; start resets it to 0.
	 */
	byte lastResult;
	/**
	 * Set by 连续执行; update lowers it by one for each new line it runs, and advance(1) moves on only
	 * while it is above zero.
	 */
	private short delay;
	/**
	 * Starts equal to delay; advance(0) and advance(2) count it down, and advance(2) moves to the
	 * next line only once it reaches zero.
	 */
	private short jumpCounter;
	/**
	 * Whether the next "{" block runs; advance copies it from conditionState, and "{" stores it in
	 * flagTable for the new level.
	 */
	private boolean blockFlag;
	/**
	 * Result of condition commands on the current line: 0 for none, 1 once one passed, 2 once one
	 * failed; advance folds it into blockFlag and resets it.
	 */
	private byte conditionState;
	boolean mustWin;
	boolean storyBattle;
	boolean scriptBattle;
	boolean running;
	/**
	 * Index of the next script line to run; a line runs only when lineIndex is above
	 * lastLineIndex, which keeps a waiting line from running twice.
	 */
	private short lineIndex;
	private short lastLineIndex = -1;
	/**
	 * Set by 暂停; while the time since pauseStart is within pauseDuration milliseconds, update
	 * returns without running lines.
	 */
	private boolean paused;
	private long pauseStart;
	private short pauseDuration;
	private boolean inComment;
	private short[] flagTable;
	/**
	 * Current brace nesting depth; "{" raises it and "}" lowers it, never below zero.
	 */
	private short blockLevel;
	private String[] varTable;
	/**
	 * Shared auto-event definitions, loaded lazily from /data/autoEvent.txt and indexed 1-based by
	 * runAutoEvent and 自动事件.
	 */
	static RecordData[] autoEvents;
	static boolean autoRunning = false;
	boolean inInterface;
	int[] pendingIds;
	boolean teachingMode;
	String teachName;
	String teachText;
	/**
	 * Set to true after executeCommand dispatches a command, and reset to false at the end of each
	 * running update.
	 */
	static boolean executing;
	static boolean hideMonsters;
	static boolean showMonsters;
	/**
	 * frameIndex toggles between 0 and 1 every eleven paintMarkers calls, which makes the markers
	 * alternate between red and blue.
	 */
	private int frameIndex;
	private int frameTimer;

	// ========== 变量操作 ==========

	// varTable holds pairs of block level and the option chosen in that block
	public final void setVariable(String value) {
		// Replaces the value of an existing pair for the current blockLevel, or else grows the
		// array by one pair; the first call creates a two-slot table.
		if (this.varTable == null) {
			this.varTable = new String[2];
			this.varTable[0] = String.valueOf(this.blockLevel);
			this.varTable[1] = value;
		} else {
			for (short i = 0; i < this.varTable.length; i += 2) {
				// Levels are stored as decimal strings, so the match compares the string form of
				// blockLevel.
				if (this.varTable[i].equals(String.valueOf(this.blockLevel))) {
					this.varTable[i + 1] = value;
					return;
				}
			}
			String[] arr = new String[this.varTable.length + 2];
			System.arraycopy(this.varTable, 0, arr, 0, this.varTable.length);
			this.varTable = arr;
			this.varTable[this.varTable.length - 2] = String.valueOf(this.blockLevel);
			this.varTable[this.varTable.length - 1] = value;
		}
	}

	/**
	 * Cuts varTable just before the first pair stored for the current blockLevel, dropping it and
	 * every pair after it; for example [0,a,1,b,2,c] at level 1 becomes [0,a].
	 */
	private void clearBlockVariables() {
		if (this.varTable == null) {
			return;
		}
		short pos = -1;
		// Walking backwards leaves pos at the lowest matching pair index, or -1 when no pair
		// matches.
		for (int i = this.varTable.length - 1; i > 0; i -= 2) {
			if (ArrayUtil.parseInt(this.varTable[i - 1]) == this.blockLevel) {
				pos = (short) (i - 1);
			}
		}
		// A cut at index 0 leaves nothing, so the table becomes null; pos -1 leaves the table
		// unchanged.
		if (pos > 0) {
			String[] arr = new String[pos];
			System.arraycopy(this.varTable, 0, arr, 0, arr.length);
			this.varTable = arr;
		} else if (pos == 0) {
			this.varTable = null;
		}
	}

	/**
	 * Returns the option recorded for the current blockLevel, or null when the table is empty or
	 * has no pair for this level; 选择了 relies on this, so it must run at the same level where the
	 * option was set.
	 */
	private String getVariable() {
		for (short i = 0; this.varTable != null && i < this.varTable.length - 1; i += 2) {
			if (ArrayUtil.parseInt(this.varTable[i]) == this.blockLevel) {
				return this.varTable[i + 1];
			}
		}
		return null;
	}

	// ========== 状态标志操作 ==========

	// flagTable holds pairs of block level and whether that block runs (1) or is skipped (0)
	private void setBlockFlag(boolean flag) {
		// Same pair layout and growth as setVariable, with the level and a 1 or 0 stored as
		// shorts.
		if (this.flagTable == null) {
			this.flagTable = new short[2];
			this.flagTable[0] = this.blockLevel;
			this.flagTable[1] = flag ? (short) 1 : (short) 0;
		} else {
			for (short i = 0; i < this.flagTable.length; i += 2) {
				if (this.flagTable[i] == this.blockLevel) {
					this.flagTable[i + 1] = flag ? (short) 1 : (short) 0;
					return;
				}
			}
			short[] arr = new short[this.flagTable.length + 2];
			System.arraycopy(this.flagTable, 0, arr, 0, this.flagTable.length);
			this.flagTable = arr;
			this.flagTable[this.flagTable.length - 2] = this.blockLevel;
			this.flagTable[this.flagTable.length - 1] = flag ? (short) 1 : (short) 0;
		}
	}

	/**
	 * Cuts flagTable at the first pair for the current level, the same way clearBlockVariables
	 * cuts varTable; "}" calls both before lowering blockLevel.
	 */
	private void clearBlockFlags() {
		if (this.flagTable == null) {
			return;
		}
		short keepCount = -1;
		for (int i = this.flagTable.length - 1; i > 0; i -= 2) {
			if (this.flagTable[i - 1] == this.blockLevel) {
				keepCount = (short) (i - 1);
			}
		}
		if (keepCount > 0) {
			short[] arr = new short[keepCount];
			System.arraycopy(this.flagTable, 0, arr, 0, arr.length);
			this.flagTable = arr;
		} else if (keepCount == 0) {
			this.flagTable = null;
		}
	}

	/**
	 * Any pair at or below the current level marked 0 disables the line, so a skipped outer block
	 * also skips every block nested inside it; for example pairs [1,1,2,0] at level 3 return
	 * false.
	 */
	private boolean isBlockEnabled() {
		for (short i = 0; this.flagTable != null
				&& i < this.flagTable.length - 1; i += 2) {
			if (this.flagTable[i] <= this.blockLevel && this.flagTable[i + 1] == 0) {
				return false;
			}
		}
		return true;
	}

	// ========== 脚本文件加载与执行 ==========

	public final void loadEvents(String filePath, int currentChapter) {
		// Cleared first so a missing file or a file with no usable events leaves no events from an
		// earlier load.
		this.scriptEvents = null;
		String content;
		if ((content = ArrayUtil.readText(filePath)) == null) {
			return;
		}
		Vector events = new Vector();
		// Each event N lives between the markers "eventN:" and "eventNEnd", numbered from 1 up to
		// eventAmount.
		short count = ArrayUtil.getShort(content, "eventAmount");
		for (short i = 0; i < count; i++) {
			String section;
			if ((section = ArrayUtil.extractSection(content, new StringBuffer().append("event")
					.append(i + 1).append(":").toString(), new StringBuffer().append("event")
					.append(i + 1).append("End").toString())) != null) {
				short eventId = ArrayUtil.getShort(section, "id");
				// Events whose id is already in Actions.completedIds are not loaded at all.
				if (!ArrayUtil.contains(Actions.completedIds, eventId)) {
					byte type = ArrayUtil.getByte(section, "type");
					short[] phase = ArrayUtil.getShorts(section, "phase");
					int[] preEvent = ArrayUtil.getIntArray(section, "preEvent");
					// A phase list of just 0 means no chapter restriction; it is treated the same
					// as a missing list.
					if (phase != null && phase.length == 1 && phase[0] == 0) {
						phase = null;
					}
					// skip stays true while the event is kept; an event is dropped when its phase
					// list lacks currentChapter or any prerequisite id is not yet completed.
					boolean skip = true;
					if (phase != null && !ArrayUtil.contains(phase, currentChapter)) {
						skip = false;
					}
					// A preEvent list of just 0 means no prerequisites; otherwise every listed id
					// must be in Actions.completedIds.
					if (preEvent != null && preEvent.length == 1 && preEvent[0] == 0) {
						preEvent = null;
					}
					if (skip && preEvent != null) {
						for (int j = 0; j < preEvent.length; j++) {
							if (!ArrayUtil.contains(Actions.completedIds, preEvent[j])) {
								skip = false;
								break;
							}
						}
					}
					if (skip) {
						String name = ArrayUtil.getValue(section, "name");
						short[] area = ArrayUtil.getShorts(section, "area");
						boolean autoStart = ArrayUtil.getBoolean(section, "auto");
						boolean repeatable = ArrayUtil.getBoolean(section, "loop");
						boolean flag = ArrayUtil.getBoolean(section, "enable");
						String[][] lines;
						// Types 2 to 4 split script lines with an extra tab separator and are
						// forced to be manual and repeatable, so onAreaTouched never auto-starts
						// them and update never marks them completed.
						if (type >= 2 && type <= 4) {
							lines = ArrayUtil.parseSections(section, "script:", "scriptEnd", null,
									"\t");
							autoStart = false;
							repeatable = true;
						} else {
							lines = ArrayUtil.parseSections(section, "script:", "scriptEnd",
									null);
						}
						// Events without an area are dropped; the phase check repeats the one
						// above, so only chapter-matching or unphased events reach the array.
						if (area != null && (phase == null || phase != null
								&& ArrayUtil.contains(phase, currentChapter))) {
							RecordData event;
							(event = new RecordData()).index = eventId;
							event.type = type;
							event.label = name;
							event.areaRect = area;
							event.autoStart = autoStart;
							event.repeatable = repeatable;
							event.available = flag;
							event.lines = lines;
							events.addElement(event);
						}
					}
				}
			}
		}
		// scriptEvents stays null rather than becoming an empty array when nothing survives.
		if (events.size() > 0) {
			this.scriptEvents = new RecordData[events.size()];
			events.copyInto(this.scriptEvents);
		}
	}

	// ========== 地图触发器事件 ==========

	public final void loadMapEvents(int mapId) {
		// Both the event list and the areas in Actions are cleared before the trigger data for
		// mapId is looked up.
		this.mapEvents = null;
		Actions.clearAreas();
		short mapIndex;
		// Nothing is built when there is no trigger table or mapId has no area entry.
		if (Actions.mapTriggers != null && (mapIndex = Actions.findArea(mapId)) >= 0) {
			short[][] trigs = Actions.triggerData[mapIndex];
			BattleState.currentArea = Actions.areaData[mapIndex];
			short[][] filtered = null;
			// Rows of mapTriggers whose first value equals mapId are gathered in order; they pair
			// by position with the trigger rectangles in trigs.
			for (int idx = 0; idx < Actions.mapTriggers.length; idx++) {
				if (Actions.mapTriggers[idx][0] == mapId) {
					filtered = ArrayUtil.append(filtered, Actions.mapTriggers[idx]);
				}
			}
			Vector results = new Vector();
			// The loop stops at the shorter of the two lists, so unmatched rectangles or rows are
			// ignored.
			for (int idx = 0; trigs != null && filtered != null && idx < trigs.length
					&& idx < filtered.length; idx++) {
				if (filtered[idx] != null) {
					// In each row, value 2 is the target map and value 3 is a 1-based index into
					// that map's arrival areas.
					short targetMap = filtered[idx][2];
					short targetArea = filtered[idx][3];
					short targetIdx;
					if ((targetIdx = Actions.findArea(targetMap)) >= 0) {
						short[][] targetData = Actions.areaData[targetIdx];
						short nameIdx = Actions.nameIndex(targetMap);
						String name = null;
						if (nameIdx >= 0) {
							name = Actions.areaNames[nameIdx];
						}
						RecordData ev;
						(ev = new RecordData()).index = 0;
						if (name != null) {
							ev.label = name;
						}
						ev.areaRect = trigs[idx];
						ev.autoStart = true;
						ev.repeatable = true;
						ev.available = true;
						ev.arrivalRect = targetData[targetArea - 1];
						ev.lines = new String[][] { { "换场景", String.valueOf(targetMap),
								String.valueOf(targetArea) } };
						results.addElement(ev);
					}
				}
			}
			if (results.size() > 0) {
				this.mapEvents = new RecordData[results.size()];
				results.copyInto(this.mapEvents);
			}
		}
	}

	public final void onAreaTouched(short[] touchRect) {
		// Touches are ignored while a script runs, during a battle-state busy or pending phase, or
		// when there is no party leader.
		if (!this.busy && touchRect != null && !BattleState.busy && !BattleState.pending) {
			if (Actions.party[0] != null) {
				this.matchedEvent = this.findMatchingEvent(touchRect, this.scriptEvents);
				if (this.matchedEvent != null) {
					// Starts only on the first match or on a change of match; leaving every area
					// clears currentEvent, so entering the same area again starts it again.
					if (this.currentEvent == null) {
						this.currentEvent = this.matchedEvent;
						if (this.currentEvent.autoStart && this.currentEvent.available) {
							this.runEvent(this.currentEvent);
							return;
						}
					} else if (this.currentEvent != this.matchedEvent) {
						this.currentEvent = null;
						this.currentEvent = this.matchedEvent;
						if (this.currentEvent.autoStart && this.currentEvent.available) {
							this.runEvent(this.currentEvent);
							return;
						}
					}
				} else {
					// No match resets the remembered event, which lets a later touch of the same
					// area start it.
					this.currentEvent = null;
				}
			}
		}
	}

	/**
	 * Returns the first event in array order whose rectangle (x, y, width, height) meets the touch
	 * rectangle and that is available, auto-start and not completed; returns null otherwise.
	 */
	private RecordData findMatchingEvent(short[] touchRect, RecordData[] events) {
		if (!this.busy && touchRect != null && events != null) {
			for (int i = 0; events != null && i < events.length; i++) {
				if (ArrayUtil.intersects(events[i].areaRect[0], events[i].areaRect[1],
						events[i].areaRect[2], events[i].areaRect[3], touchRect[0], touchRect[1],
						touchRect[2], touchRect[3])
						&& events[i].available && events[i].autoStart
						&& !Actions.isCompleted(events[i].index)) {
					return events[i];
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Looks for a manual, not yet completed event under the touch rectangle and publishes it
	 * through triggered and triggeredEvent; the flags are cleared when none is found.
	 */
	public final void checkTriggers(short[] touchRect) {
		if (this.busy || touchRect == null || BattleState.busy || BattleState.pending) {
			return;
		}
		boolean found = false;
		for (int i = 0; this.scriptEvents != null && i < this.scriptEvents.length; i++) {
			if (ArrayUtil.intersects(this.scriptEvents[i].areaRect[0],
					this.scriptEvents[i].areaRect[1], this.scriptEvents[i].areaRect[2],
					this.scriptEvents[i].areaRect[3], touchRect[0], touchRect[1], touchRect[2],
					touchRect[3]) && this.scriptEvents[i].available
					&& this.scriptEvents[i].lines != null) {
				// Only events with script lines count, and the first qualifying event in array
				// order wins.
				if (!this.scriptEvents[i].autoStart) {
					if (!Actions.isCompleted(this.scriptEvents[i].index)) {
						this.triggered = true;
						this.triggeredEvent = this.scriptEvents[i];
						found = true;
						break;
					}
				} else if (this.scriptEvents[i].type == 5 && !Actions.party[0].inBattle) {
					// An auto-start event of type 5 ends the search while the party leader is not
					// in battle, which leaves the trigger flags cleared.
					break;
				}
			}
		}
		if (!found) {
			this.triggered = false;
			this.triggeredEvent = null;
		}
	}

	/**
	 * Only auto-start events are started; start also refuses while a script is busy.
	 */
	private void runEvent(RecordData event) {
		if (this.busy) {
			return;
		}
		if (event.autoStart) {
			this.start(event);
		}
	}

	/**
	 * Shows script[i] as the message text, with the next token as an optional duration byte that
	 * defaults to 0; lineIndex is left unchanged, so the script waits on this line until advance
	 * is called.
	 */
	private static void showMessage(String[] script, int i) {
		if (script == null) {
			return;
		}
		byte duration = 0;
		if (i + 1 < script.length) {
			duration = ArrayUtil.parseByte(script[i + 1]);
		}
		GameMain.instance.showMessage(script[i], duration, 1);
	}

	public final void start(RecordData event) {
		if (this.busy) {
			return;
		}
		this.busy = true;
		this.activeScript = event;
		this.lineIndex = 0;
		this.lastLineIndex = -1;
		this.lastResult = 0;
		this.blockLevel = 0;
		this.varTable = null;
		this.flagTable = null;
		// blockFlag starts true so a "{" with no condition before it runs its block.
		this.blockFlag = true;
		this.conditionState = 0;
		this.delay = 0;
		this.jumpCounter = 0;
		this.running = true;
	}

	/**
	 * Ends the run without marking the event completed; only the end-of-script path in update does
	 * that.
	 */
	private void stop() {
		this.running = false;
		this.activeScript = null;
		this.busy = false;
		// Actors of kind 1 in AI mode 2 are unstunned, take back any pending direction, and get a
		// new random mode when a script ends.
		if (GameMain.instance.scene.entities != null
				&& GameMain.instance.scene.entities.actors != null) {
			for (short i = 0; i < GameMain.instance.scene.entities.actors.length; i++) {
				if (GameMain.instance.scene.entities.actors[i] != null
						&& GameMain.instance.scene.entities.actors[i].kind == 1
						&& ((BattleUnit) GameMain.instance.scene.entities.actors[i]).aiMode == 2) {
					BattleUnit m;
					(m = (BattleUnit) GameMain.instance.scene.entities.actors[i]).stunned = false;
					if (m.pendingState >= 0) {
						m.setDirection(m.pendingState);
						m.pendingState = -1;
					}
					m.randomizeMode();
				}
			}
		}
	}

	/**
	 * Does nothing unless a script is running; an expired pause first moves past the 暂停 line
	 * through advance(0).
	 */
	public final void update() {
		if (this.running) {
			if (this.paused) {
				if (System.currentTimeMillis() - this.pauseStart <= this.pauseDuration) {
					return;
				}
				this.paused = false;
				this.advance(0);
			}
			// One call can run many lines: each command that advances makes the next index equal
			// lineIndex, so the loop runs it too, and it stops at the first command that leaves
			// lineIndex in place.
			for (int lineIdx = 0; this.activeScript != null && this.activeScript.lines != null
					&& lineIdx < this.activeScript.lines.length; lineIdx++) {
				// Recording lastLineIndex before running the line ensures a waiting command is not
				// repeated on later calls.
				if (lineIdx == this.lineIndex && this.lineIndex > this.lastLineIndex) {
					this.lastLineIndex = this.lineIndex;
					if (this.delay > 0) {
						this.delay--;
					}
					if (!this.inComment) {
						if (!this.activeScript.lines[lineIdx][0].startsWith("/*")) {
							this.executeCommand(this.activeScript.lines[lineIdx], 0);
							continue;
						}
						this.inComment = true;
					} else if (this.activeScript.lines[lineIdx][0].startsWith("*/")) {
						this.inComment = false;
					}
					// Comment lines and skipped lines move on here directly, without advance, so
					// they leave conditionState and the 连续执行 counters untouched.
					this.lineIndex++;
				}
			}
			// Past the last line, a non-repeatable event with a positive index is marked completed
			// before the run ends.
			if (this.activeScript != null && this.activeScript.lines != null
					&& this.lineIndex > this.activeScript.lines.length - 1) {
				if (this.activeScript != null && !this.activeScript.repeatable
						&& this.activeScript.index > 0) {
					Actions.markCompleted(this.activeScript.index);
				}
				this.stop();
			}
			executing = false;
		}
	}

	/**
	 * Dispatches on the token at startIdx. Condition commands call this again with startIdx moved
	 * past their arguments, so one line can chain conditions before an action. For example {有道具,
	 * 12, 对话, ...} shows the dialog only when item 12 is held. Commands that do not call advance
	 * leave the script waiting on the line.
	 */
	private void executeCommand(String[] script, int startIdx) {
		// Flags and options of the closing level are dropped before the level is lowered, so they
		// cannot leak into a later block at the same depth.
		if (script[startIdx].equals("}")) {
			this.clearBlockFlags();
			this.clearBlockVariables();
			if (this.blockLevel > 0) {
				this.blockLevel--;
			}
			this.advance(0);
			return;
		}
		// Braces are handled before the enabled check, so nesting stays counted even inside a
		// skipped block.
		if (script[startIdx].equals("{")) {
			this.blockLevel++;
			this.setBlockFlag(this.blockFlag);
			this.advance(0);
			return;
		}
		// Every other command inside a disabled block is stepped over without running.
		if (!this.isBlockEnabled()) {
			this.advance(0);
			return;
		}
		if (script[startIdx].equals("对话")) {
			// advance(1) waits on the dialog unless a 连续执行 delay is active.
			GameMain.instance.scene.showDialog(script, startIdx + 1);
			this.advance(1);
		} else if (script[startIdx].equals("界面对话")) {
			GameMain.instance.scene.showInterfaceDialog(script, startIdx + 1);
			this.advance(1);
		} else if (script[startIdx].equals("战斗")) {
			// Battle commands do not advance; the line waits until advance is called after the
			// battle.
			GameMain.instance.scene.startBattle(script, startIdx + 1);
		} else if (script[startIdx].equals("剧情战斗")) {
			// storyBattle, scriptBattle and mustWin are only raised here; other code reads and
			// clears them.
			this.storyBattle = true;
			GameMain.instance.scene.startBattle(script, startIdx + 1);
		} else if (script[startIdx].equals("脚本战斗")) {
			this.scriptBattle = true;
			GameMain.instance.scene.startBattle(script, startIdx + 1);
		} else if (script[startIdx].equals("脚本战斗停")) {
			this.scriptBattle = false;
		} else if (script[startIdx].equals("清除BOSS") || script[startIdx].equals("清除敌人")
				|| script[startIdx].equals("清除人物")) {
			// The count defaults to 1 when the optional third token is missing; this command and
			// 复活 do not advance.
			int amount = 1;
			if (startIdx + 2 <= script.length - 1) {
				amount = ArrayUtil.parseInt(script[startIdx + 2]);
			}
			GameMain.instance.scene.clearUnits(ArrayUtil.parseShort(script[startIdx + 1]), amount);
		} else if (script[startIdx].equals("复活角色") || script[startIdx].equals("复活")) {
			GameMain.instance.scene.reviveRole(ArrayUtil.parseInt(script[startIdx + 1]));
		} else if (script[startIdx].equals("更新阶段")) {
			// Stage values set here are what the 阶段 condition compares.
			Actions.stage = ArrayUtil.parseByte(script[startIdx + 1]);
			this.advance(0);
		} else if (script[startIdx].equals("阶段")) {
			// Pattern of every condition below: a pass sets conditionState to 1 only if it is
			// still 0, a fail sets it to 2, and a chained command runs only on a pass; after
			// advance, a lone condition line decides whether the following "{" block runs.
			if (Actions.stage == ArrayUtil.parseByte(script[startIdx + 1])) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("去除事件") || script[startIdx].equals("完成事件")) {
			// Both spellings mark the id completed; 撤销完成事件 undoes it.
			Actions.markCompleted(ArrayUtil.parseInt(script[startIdx + 1]));
			this.advance(0);
		} else if (script[startIdx].equals("撤销完成事件")) {
			Actions.markIncomplete(ArrayUtil.parseInt(script[startIdx + 1]));
			this.advance(0);
		} else if (script[startIdx].equals("获取道具")) {
			// Quantity defaults to 1 when only the item id is given.
			if (startIdx + 2 <= script.length - 1) {
				Inventory.addItem(ArrayUtil.parseInt(script[startIdx + 1]),
						ArrayUtil.parseInt(script[startIdx + 2]));
			} else {
				Inventory.addItem(ArrayUtil.parseInt(script[startIdx + 1]), 1);
			}
			this.advance(0);
		} else if (script[startIdx].equals("获取装备")) {
			// When only the id is given, 2 is passed as the second argument.
			if (startIdx + 2 <= script.length - 1) {
				Actions.addEquip(ArrayUtil.parseInt(script[startIdx + 1]),
						ArrayUtil.parseInt(script[startIdx + 2]));
			} else {
				Actions.addEquip(ArrayUtil.parseInt(script[startIdx + 1]), 2);
			}
			this.advance(0);
		} else if (script[startIdx].equals("获取技能")) {
			BattleUnit learner;
			// Arguments are unit id, then two bytes passed to Actions.learnSkill; nothing happens
			// when the unit is not found.
			if ((learner = BattleState.getUnit(ArrayUtil.parseShort(script[startIdx + 1]))) != null) {
				Actions.learnSkill(learner, ArrayUtil.parseByte(script[startIdx + 2]),
						ArrayUtil.parseByte(script[startIdx + 3]));
			}
			this.advance(0);
		} else if (script[startIdx].equals("扣除技能")) {
			// With a unit id and a skill id, that unit's skill slot is reset; with only a skill
			// id, the skill is removed from the party leader and its slot reset.
			if (startIdx + 2 <= script.length - 1) {
				BattleUnit u;
				if ((u = BattleState.getUnit(ArrayUtil.parseShort(script[startIdx + 1]))) != null) {
					byte sid = ArrayUtil.parseByte(script[startIdx + 2]);
					short pos;
					if ((pos = Actions.findSkill(u.skills, sid)) >= 0) {
						u.skills[pos].reset();
						Actions.refreshUnits(new BattleUnit[] { u });
					}
				}
			} else if (startIdx + 1 <= script.length - 1) {
				Actions.removeSkillFrom(Actions.party[0], ArrayUtil.parseInt(script[startIdx + 1]));
				short pos;
				if ((pos = Actions.findSkill(Actions.party[0].skills,
						ArrayUtil.parseInt(script[startIdx + 1]))) >= 0) {
					Actions.party[0].skills[pos].reset();
					Actions.refreshUnits(new BattleUnit[] { Actions.party[0] });
				}
			}
			this.advance(0);
		} else if (script[startIdx].equals("提示信息") || script[startIdx].equals("提示")) {
			// No advance here; the line waits on the message.
			showMessage(script, startIdx + 1);
		} else if (script[startIdx].equals("换场景")) {
			// Leaving the scene set for a scene outside it clears hasScene.
			if (BattleState.hasScene
					&& ArrayUtil.contains(BattleState.sceneIds, Actions.sceneId)
					&& !ArrayUtil.contains(BattleState.sceneIds,
							ArrayUtil.parseShort(script[startIdx + 1]))) {
				BattleState.hasScene = false;
			}
			// Entering the first scene of the set from outside records the current scene and the
			// leader's direction and position; 离开家园 later returns to previousScene.
			if (BattleState.sceneIds[0] == ArrayUtil.parseShort(script[startIdx + 1])
					&& !ArrayUtil.contains(BattleState.sceneIds, Actions.sceneId)) {
				BattleState.sceneChange = true;
				BattleState.previousScene = Actions.sceneId;
				BattleState.sceneDir = Actions.party[0].direction;
				BattleState.sceneX = Actions.party[0].x;
				BattleState.sceneY = Actions.party[0].y;
			}
			// Tokens after the area index are collected into the scene's pendingIds, replacing any
			// earlier list.
			if (startIdx + 3 < script.length) {
				GameMain.instance.scene.pendingIds = null;
				for (int k = startIdx + 3; k < script.length; k++) {
					GameMain.instance.scene.pendingIds = ArrayUtil.append(
							GameMain.instance.scene.pendingIds, ArrayUtil.parseShort(script[k]));
				}
			}
			// Arguments are the target scene and the arrival-area byte; the line waits, since no
			// advance is called.
			GameMain.instance.scene.changeScene(ArrayUtil.parseShort(script[startIdx + 1]),
					ArrayUtil.parseByte(script[startIdx + 2]));
		} else if (script[startIdx].equals("瞬移")) {
			// Arguments: unit id, x, y, then optional direction (defaults to the unit's own),
			// speed (default 1) and mode (default 1).
			short uid = ArrayUtil.parseShort(script[startIdx + 1]);
			BattleUnit u;
			if ((u = GameMain.instance.scene.findUnit(uid)) != null) {
				short px = ArrayUtil.parseShort(script[startIdx + 2]);
				short py = ArrayUtil.parseShort(script[startIdx + 3]);
				byte dir = u.direction;
				if (startIdx + 4 < script.length) {
					dir = ArrayUtil.parseByte(script[startIdx + 4]);
				}
				byte speed = 1;
				if (startIdx + 5 < script.length) {
					speed = ArrayUtil.parseByte(script[startIdx + 5]);
				}
				byte mode = 1;
				if (startIdx + 6 < script.length) {
					mode = ArrayUtil.parseByte(script[startIdx + 6]);
				}
				// Speed 1 selects the effect path below; hideFlag may also already be set.
				if (speed == 1) {
					GameMain.instance.scene.hideFlag = true;
				}
				GameMain.instance.scene.busyMove = true;
				u.visible = false;
				// Moving a unit in AI mode 1 hides every party member as well as the unit.
				if (u.aiMode == 1) {
					for (byte ci = 0; Actions.party != null && ci < Actions.party.length; ci++) {
						Actions.party[ci].visible = false;
					}
				}
				// The target is stored in moveSprite and a disappear effect starts at the old
				// position; waitingMove marks the move as still pending.
				if (GameMain.instance.scene.hideFlag) {
					GameMain.instance.scene.moveSprite = new short[] { uid, px, py, (short) dir, 0,
							(short) mode };
					String fxPath = "/sys/disappear.av";
					GameMain.instance.scene.teleportEffect = new AnimationPlayer();
					GameMain.instance.scene.teleportEffect.loadPair(fxPath, "/sys/pics", 0);
					GameMain.instance.scene.teleportEffect.setPosition(u.x, u.y);
					GameMain.instance.scene.waitingMove = true;
				} else {
					// The mode argument arrives as moveRole's speed, so mode 0 advances at once
					// and any other value leaves the line waiting.
					this.moveRole(uid, px, py, dir, mode);
				}
			} else {
				this.advance(0);
			}
		} else if (script[startIdx].equals("转向")) {
			short uid = ArrayUtil.parseShort(script[startIdx + 1]);
			BattleUnit u;
			if ((u = GameMain.instance.scene.findUnit(uid)) != null) {
				u.setDirection(ArrayUtil.parseByte(script[startIdx + 2]));
				u.playAnim(0);
			}
			this.advance(0);
		} else if (script[startIdx].equals("走动")) {
			try {
				short uid;
				short resIdx;
				// A unit whose resource path does not end in ".av" is skipped without moving.
				if ((resIdx = Actions.resourceIndex(uid = ArrayUtil.parseShort(script[startIdx + 1]))) >= 0
						&& !Actions.resourcePaths[resIdx].endsWith(".av")) {
					this.advance(0);
					return;
				}
				BattleUnit r;
				if ((r = GameMain.instance.scene.findUnit(uid)) != null) {
					r.autoPath = false;
					// The move arguments start after the unit id; advance(1) waits for the walk
					// unless a 连续执行 delay is active.
					applyMoveCommand(r, script, startIdx + 2);
					this.advance(1);
				} else {
					// A missing unit uses advance(2), which moves on only once jumpCounter reaches
					// zero.
					this.advance(2);
				}
			} catch (Exception ex) {
				// Any exception while reading arguments or starting the walk just moves past the
				// line.
				this.advance(0);
			}
		} else if (script[startIdx].equals("后退")) {
			try {
				short uid;
				short resIdx;
				// Runs only for units with no resource entry or an ".av" path, the opposite of the
				// skip test in 走动.
				if ((resIdx = Actions.resourceIndex(uid = ArrayUtil.parseShort(script[startIdx + 1]))) < 0
						|| Actions.resourcePaths[resIdx].endsWith(".av")) {
					BattleUnit b;
					if ((b = GameMain.instance.scene.findUnit(uid)) != null) {
						byte backDir;
						// The unit is turned to face opposite the given direction (1 and 0 swap, 2
						// and 3 swap) before it steps backwards.
						if ((backDir = ArrayUtil.parseByte(script[startIdx + 2])) == 1) {
							b.setDirection(0);
						} else if (backDir == 0) {
							b.setDirection(1);
						} else if (backDir == 2) {
							b.setDirection(3);
						} else if (backDir == 3) {
							b.setDirection(2);
						}
						// Backward step speed defaults to 5 when the optional fourth argument is
						// missing.
						byte rs = 5;
						int amt = ArrayUtil.parseInt(script[startIdx + 3]);
						if (startIdx + 4 < script.length) {
							rs = ArrayUtil.parseByte(script[startIdx + 4]);
						}
						b.startReverse(amt, rs);
						this.advance(1);
					} else {
						this.advance(2);
					}
				} else {
					this.advance(0);
					return;
				}
			} catch (Exception ex) {
				this.advance(0);
			}
		} else if (script[startIdx].equals("战斗结果")) {
			// lastResult is compared as a number with the first argument.
			if (ArrayUtil.parseInt(script[startIdx + 1]) == this.lastResult) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("对话中选择") || script[startIdx].equals("选择")) {
			// A dialog box is created when the scene has none; every remaining token becomes a
			// menu option.
			if (GameMain.instance.scene.dialog == null) {
				GameMain.instance.scene.dialog = new DialogBox();
			}
			GameMain.instance.scene.dialog.options = new String[script.length - (startIdx + 1)];
			for (int i = startIdx + 1; i < script.length; i++) {
				GameMain.instance.scene.dialog.options[i - (startIdx + 1)] = script[i];
			}
			// The menu is shown and the line waits; the chosen option is expected back through
			// setVariable for the current block level.
			GameMain.instance.scene.dialog.mode = DialogBox.MODE_MENU;
			GameMain.instance.scene.inDialog = true;
			GameMain.instance.scene.stopDialog();
			GameMain.instance.scene.dialog.visible = true;
		} else if (script[startIdx].equals("选择了")) {
			String var;
			// Passes only when an option is stored for the current block level and it equals the
			// first argument exactly.
			if ((var = this.getVariable()) != null && var.equals(script[startIdx + 1])) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("加入任务")) {
			// Each id that exists in the task list and is not already held is accepted, and its
			// name is added to the message.
			boolean added = false;
			byte taskCount = (byte) (script.length - (startIdx + 1));
			StringBuffer acceptedNames = new StringBuffer();
			for (int i = 0; i < taskCount; i++) {
				short tid;
				short idx;
				if ((idx = Task.findIndex(tid = ArrayUtil.parseShort(script[i + startIdx + 1]))) >= 0
						&& Task.indexOfTask(Actions.tasks, tid) < 0) {
					Task.accept(tid);
					added = true;
					acceptedNames.append(new StringBuffer().append("“")
							.append(Task.taskNames[idx]).append("”，").toString());
				}
			}
			// When something was added the line waits on the message; otherwise it moves on at
			// once.
			if (added) {
				GameMain.instance.showMessage(new StringBuffer().append("加入新任务<1>")
						.append(acceptedNames.toString()).append("</>请到任务列表中查看！")
						.toString(), (byte) 0, 1);
			} else {
				this.advance(0);
			}
		} else if (script[startIdx].equals("完成任务")) {
			// no action for this command
		} else if (script[startIdx].equals("移除任务")) {
			// Each held task is completed or dismissed; if any had rewards, the line waits instead
			// of advancing.
			boolean waiting = false;
			byte taskCount = (byte) (script.length - (startIdx + 1));
			for (int i = 0; i < taskCount; i++) {
				short tid;
				short idx;
				if (Task.findIndex(tid = ArrayUtil.parseShort(script[i + startIdx + 1])) >= 0
						&& (idx = Task.indexOfTask(Actions.tasks, tid)) >= 0) {
					// Rewards and kind are read from the held task before it is completed or
					// dismissed.
					if (Actions.tasks[idx].hasRewards()) {
						waiting = true;
					}
					// Tasks of kind 4 or 5 are completed; any other kind is dismissed.
					if (ArrayUtil.contains(new byte[] { 4, 5 }, Actions.tasks[idx].kind)) {
						Task.completeTask(tid);
					} else {
						Task.dismissTask(tid);
					}
				}
			}
			if (!waiting) {
				this.advance(0);
			}
		} else if (script[startIdx].equals("有任务")) {
			if (Task.indexOfTask(Actions.tasks, ArrayUtil.parseShort(script[startIdx + 1])) >= 0) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("无任务")) {
			if (Task.indexOfTask(Actions.tasks, ArrayUtil.parseShort(script[startIdx + 1])) < 0) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("接任务判断")) {
			int taskId = ArrayUtil.parseInt(script[startIdx + 1]);
			// A second argument of 1 requires Task.meetsConditions to be true; any other value
			// requires it to be false.
			boolean ok = ArrayUtil.parseByte(script[startIdx + 2]) == 1;
			if (ok ? Task.meetsConditions(taskId) : !Task.meetsConditions(taskId)) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 3 < script.length) {
					this.executeCommand(script, startIdx + 3);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("交任务判断")) {
			int taskId = ArrayUtil.parseInt(script[startIdx + 1]);
			// Same polarity rule as 接任务判断, using Task.isFulfilled.
			boolean ok = ArrayUtil.parseByte(script[startIdx + 2]) == 1;
			if (ok ? Task.isFulfilled(taskId) : !Task.isFulfilled(taskId)) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 3 < script.length) {
					this.executeCommand(script, startIdx + 3);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("已发生事件") || script[startIdx].equals("已发生")) {
			int eventId = ArrayUtil.parseInt(script[startIdx + 1]);
			if (ArrayUtil.contains(Actions.completedIds, eventId)) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("未发生事件") || script[startIdx].equals("未发生")) {
			int eventId = ArrayUtil.parseInt(script[startIdx + 1]);
			if (!ArrayUtil.contains(Actions.completedIds, eventId)) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("有道具")) {
			if (Inventory.countItem(ArrayUtil.parseInt(script[startIdx + 1])) > 0) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("无道具")) {
			if (Inventory.countItem(ArrayUtil.parseInt(script[startIdx + 1])) <= 0) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("有技能")) {
			// The party index is 1-based, so 1 checks Actions.party[0].
			int partyIdx = ArrayUtil.parseInt(script[startIdx + 1]);
			int tid = ArrayUtil.parseInt(script[startIdx + 2]);
			boolean has;
			if (Actions.findSkill(Actions.party[partyIdx - 1].skills, tid) >= 0) {
				has = true;
			} else {
				has = false;
			}
			if (has) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 3 < script.length) {
					this.executeCommand(script, startIdx + 3);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("无技能")) {
			int partyIdx = ArrayUtil.parseInt(script[startIdx + 1]);
			int tid = ArrayUtil.parseInt(script[startIdx + 2]);
			if (Actions.findSkill(Actions.party[partyIdx - 1].skills, tid) < 0) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 3 < script.length) {
					this.executeCommand(script, startIdx + 3);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("扣除道具")) {
			// Quantity defaults to 1 when only the item id is given.
			if (startIdx + 2 <= script.length - 1) {
				Inventory.removeItemById(ArrayUtil.parseInt(script[startIdx + 1]),
						ArrayUtil.parseInt(script[startIdx + 2]));
			} else {
				Inventory.removeItemById(ArrayUtil.parseInt(script[startIdx + 1]), 1);
			}
			this.advance(0);
		} else if (script[startIdx].equals("结束脚本") || script[startIdx].equals("结束事件")) {
			// Stopping here skips the completion marking in update, so the event stays incomplete
			// unless a 完成事件 line ran first.
			this.stop();
		} else if (script[startIdx].equals("游戏结局") || script[startIdx].equals("结局")
				|| script[startIdx].equals("游戏结局2")) {
			// Music is stopped and endType comes from the first argument; no advance follows.
			Main.instance.stopMusic();
			GameMain.instance.scene.endType = ArrayUtil.parseByte(script[startIdx + 1]);
			// The 游戏结局2 variant also ends the script and marks the event id in its third token
			// completed.
			if (script[startIdx].equals("游戏结局2")) {
				GameMain.instance.scene.endMode = 2;
				this.stop();
				Actions.markCompleted(ArrayUtil.parseInt(script[startIdx + 2]));
			} else {
				GameMain.instance.scene.endMode = 1;
			}
			GameMain.instance.scene.state = 3;
			GameMain.instance.scene.finish();
		} else if (script[startIdx].equals("场景抖动") || script[startIdx].equals("抖动")) {
			GameMain.instance.scene.shaking = true;
			this.advance(0);
		} else if (script[startIdx].equals("场景抖动停") || script[startIdx].equals("抖动停")) {
			GameMain.instance.scene.shaking = false;
			this.advance(0);
		} else if (script[startIdx].equals("持续黑屏")) {
			GameMain.instance.scene.continuousBlack = true;
			this.advance(0);
		} else if (script[startIdx].equals("持续黑屏停")) {
			// Turning the continuous black off starts a fade-in and waits instead of advancing.
			GameMain.instance.scene.continuousBlack = false;
			GameMain.instance.scene.fadeIn((byte) 0);
		} else if (script[startIdx].equals("加入队伍") || script[startIdx].equals("加入")) {
			short tid = ArrayUtil.parseShort(script[startIdx + 1]);
			BattleUnit r = GameMain.instance.scene.findUnit(tid);
			// The team file is read on each call and supplies the base and custom data for the
			// joining unit.
			String savedRole = ArrayUtil.readText("/data/team.txt");
			if (r != null) {
				// A unit already in the scene is reinitialised; otherwise a new unit is created
				// and added to the scene entities.
				Actions.initRole(r, savedRole);
				Actions.loadCustom(r, savedRole);
				r.resetStats();
			} else {
				Actions.loadCustom(r = Actions.createUnit(tid, savedRole), savedRole);
				GameMain.instance.scene.entities.add(r);
			}
			// Stats are applied from the "role<id>:" to "role<id>end" section, then bonus slots 3
			// and 5 are set to the speed and dodge totals.
			if (r != null && r.statsReady) {
				Actions.applyStats(r, ArrayUtil.extractSection(savedRole,
						new StringBuffer().append("role").append(r.unitId).append(":").toString(),
						new StringBuffer().append("role").append(r.unitId).append("end").toString()));
				r.statBonuses[3] = r.getSpeedTotal();
				r.statBonuses[5] = r.getDodgeTotal();
			}
			// The joined unit is hidden unless BattleState.waiting is set.
			if (!BattleState.waiting && r != null) {
				r.visible = false;
			}
			GameMain.instance.scene.entities.setParty(Actions.party);
			this.advance(0);
		} else if (script[startIdx].equals("离开队伍") || script[startIdx].equals("离开")) {
			short sid = ArrayUtil.parseShort(script[startIdx + 1]);
			BattleUnit leaver;
			// The leaving unit stops following, is shown, and is removed from the party before the
			// party list is rebuilt.
			if ((leaver = GameMain.instance.scene.findUnit(sid)) != null) {
				leaver.autoPath = false;
				leaver.visible = true;
				Actions.removeFromParty(sid);
				GameMain.instance.scene.refreshParty();
				GameMain.instance.scene.entities.setParty(Actions.party);
				// Extra tokens make the unit walk away; the line then waits, since
				// applyMoveCommand never advances.
				if (startIdx + 2 < script.length) {
					applyMoveCommand(leaver, script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.advance(0);
			}
		} else if (script[startIdx].equals("买道具") || script[startIdx].equals("买装备")) {
			byte id = ArrayUtil.parseByte(script[startIdx + 1]);
			String text = "";
			if (startIdx + 2 < script.length) {
				text = script[startIdx + 2];
			}
			// Shop commands pass their own command name as the shop kind and wait until advance is
			// called.
			GameMain.instance.scene.buyItem(script[startIdx], id, text, (byte) 0);
		} else if (script[startIdx].equals("卖道具") || script[startIdx].equals("卖装备")) {
			String text = "";
			if (startIdx + 1 < script.length) {
				text = script[startIdx + 1];
			}
			GameMain.instance.scene.buyItem(script[startIdx], 0, text, (byte) 0);
		} else if (script[startIdx].equals("升级装备")) {
			GameMain.instance.scene.upgradeEquip();
		} else if (script[startIdx].equals("改变属性")) {
			BattleUnit statUnit;
			int type;
			// The change applies only to a found unit with stats ready and a slot index below the
			// length of statBonuses.
			if ((statUnit = BattleState.getUnit(ArrayUtil.parseShort(script[startIdx + 1]))) != null
					&& statUnit.statsReady
					&& (type = ArrayUtil.parseInt(script[startIdx + 2])) < statUnit.statBonuses.length) {
				int value = ArrayUtil.parseInt(script[startIdx + 3]);
				statUnit.statBonuses[type] += value;
				Actions.refreshUnits(new BattleUnit[] { statUnit });
			}
			this.advance(0);
		} else if (script[startIdx].equals("移除NPC") || script[startIdx].equals("移除人物")) {
			short sid = ArrayUtil.parseShort(script[startIdx + 1]);
			BattleUnit u;
			if ((u = GameMain.instance.scene.findUnit(sid)) != null) {
				short lastX = u.x;
				short lastY = u.y;
				// The unit is removed from the entity lists and the lists are compacted; its last
				// position is kept for the effect.
				GameMain.instance.scene.entities.detach(u);
				GameMain.instance.scene.entities.unlink(u);
				GameMain.instance.scene.entities.compact();
				GameMain.instance.scene.entities.refresh();
				// Only mode 2 advances at once; mode 1 plays the disappear effect, and any mode
				// other than 2 leaves the line waiting.
				int mode = 1;
				if (startIdx + 2 < script.length) {
					mode = ArrayUtil.parseInt(script[startIdx + 2]);
				}
				if (mode == 1) {
					GameMain.instance.scene.effectPlayer = new AnimationPlayer();
					GameMain.instance.scene.effectPlayer.loadPair("/sys/disappear.av", "/sys/pics", 0);
					GameMain.instance.scene.effectPlayer.setPosition(lastX, lastY);
				} else if (mode == 2) {
					this.advance(0);
				}
			} else {
				this.advance(0);
			}
		} else if (script[startIdx].equals("改复活点")) {
			// Both values are stored unchanged from the arguments.
			Actions.revivePoint = ArrayUtil.parseShort(script[startIdx + 1]);
			Actions.reviveFlag = ArrayUtil.parseByte(script[startIdx + 2]);
			this.advance(0);
		} else if (script[startIdx].equals("道具数量") || script[startIdx].equals("道具数")) {
			short itemId = ArrayUtil.parseShort(script[startIdx + 1]);
			String cond = script[startIdx + 2];
			int threshold = ArrayUtil.parseInt(script[startIdx + 3]);
			// Comparisons are strict, so {道具数, 8, >, 2, ...} passes with three or more of item 8;
			// an unknown operator just moves on without touching conditionState.
			if (cond.equals("大于") || cond.equals(">")) {
				if (Inventory.countItem(itemId) > threshold) {
					if (this.conditionState == 0) {
						this.conditionState = 1;
					}
					if (startIdx + 4 < script.length) {
						this.executeCommand(script, startIdx + 4);
					} else {
						this.advance(0);
					}
				} else {
					this.conditionState = 2;
					this.advance(0);
				}
			} else if (cond.equals("小于") || cond.equals("<")) {
				if (Inventory.countItem(itemId) < threshold) {
					if (this.conditionState == 0) {
						this.conditionState = 1;
					}
					if (startIdx + 4 < script.length) {
						this.executeCommand(script, startIdx + 4);
					} else {
						this.advance(0);
					}
				} else {
					this.conditionState = 2;
					this.advance(0);
				}
			} else {
				this.advance(0);
			}
		} else if (script[startIdx].equals("判断属性") || script[startIdx].equals("属性")) {
			int roleId = ArrayUtil.parseInt(script[startIdx + 1]);
			int stat = ArrayUtil.parseInt(script[startIdx + 2]);
			String cond = script[startIdx + 3];
			int val = ArrayUtil.parseInt(script[startIdx + 4]);
			if (cond.equals("大于") || cond.equals(">")) {
				// Every party member with the given id is tested; the first one that passes runs
				// the chain and ends the loop.
				boolean matched = false;
				for (int i = 0; Actions.party != null && i < Actions.party.length; i++) {
					if (Actions.party[i].unitId == roleId) {
						if (Actions.party[i].statBonuses[stat] > val) {
							if (this.conditionState == 0) {
								this.conditionState = 1;
							}
							if (startIdx + 5 < script.length) {
								this.executeCommand(script, startIdx + 5);
							} else {
								this.advance(0);
							}
							matched = true;
							break;
						}
						this.conditionState = 2;
					}
				}
				// When no party member has the id, conditionState stays as it was, so a lone
				// condition line leaves blockFlag unchanged.
				if (!matched) {
					this.advance(0);
				}
			} else if (cond.equals("小于") || cond.equals("<")) {
				boolean matched = false;
				for (int i = 0; Actions.party != null && i < Actions.party.length; i++) {
					if (Actions.party[i].unitId == roleId) {
						if (Actions.party[i].statBonuses[stat] < val) {
							if (this.conditionState == 0) {
								this.conditionState = 1;
							}
							if (startIdx + 5 < script.length) {
								this.executeCommand(script, startIdx + 5);
							} else {
								this.advance(0);
							}
							matched = true;
							break;
						}
						this.conditionState = 2;
					}
				}
				if (!matched) {
					this.advance(0);
				}
			} else {
				this.advance(0);
			}
		} else if (script[startIdx].equals("在队伍")) {
			// Membership is checked in Actions.partyIds with the id read as a byte.
			if (ArrayUtil.contains(Actions.partyIds, ArrayUtil.parseByte(script[startIdx + 1]))) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("播放动作")) {
			short charId = ArrayUtil.parseShort(script[startIdx + 1]);
			int seq = ArrayUtil.parseInt(script[startIdx + 2]);
			int rep = 0;
			if (startIdx + 3 < script.length) {
				rep = ArrayUtil.parseInt(script[startIdx + 3]);
			}
			BattleUnit performer;
			if ((performer = GameMain.instance.scene.findUnit(charId)) != null) {
				performer.playAnim(0);
				// The current sequence is saved in restAnim before the new one is set; repeatCount
				// defaults to 0.
				performer.restAnim = (byte) performer.animPlayer.getSequence();
				performer.animPlayer.setSequence(seq);
				performer.repeatCount = rep;
				performer.repeating = true;
			} else {
				// A found unit leaves the line waiting; only a missing unit advances.
				this.advance(0);
			}
		} else if (script[startIdx].equals("休息")) {
			// Each member with stats ready has bonus slots 3 and 5 reset to their speed and dodge
			// totals.
			for (byte i = 0; i < Actions.party.length; i++) {
				if (Actions.party[i].statsReady) {
					Actions.party[i].statBonuses[3] = Actions.party[i].getSpeedTotal();
					Actions.party[i].statBonuses[5] = Actions.party[i].getDodgeTotal();
				}
			}
			Actions.refreshUnits(Actions.party);
			GameMain.instance.scene.restText = "睡了一夜...";
			if (startIdx + 1 < script.length) {
				GameMain.instance.scene.restText = script[startIdx + 1];
			}
			// Rest lasts 1500 milliseconds unless a second argument gives another duration; the
			// line waits.
			GameMain.instance.scene.restTime = 1500L;
			if (startIdx + 2 < script.length) {
				GameMain.instance.scene.restTime = ArrayUtil.parseLong(script[startIdx + 2]);
			}
			GameMain.instance.scene.restStart = System.currentTimeMillis();
			GameMain.instance.scene.resting = true;
		} else if (script[startIdx].equals("载入人物")) {
			short charId = ArrayUtil.parseShort(script[startIdx + 1]);
			int bx = ArrayUtil.parseInt(script[startIdx + 2]);
			int by = ArrayUtil.parseInt(script[startIdx + 3]);
			int dir = ArrayUtil.parseInt(script[startIdx + 4]);
			// toParty defaults to 0 and mode defaults to 1.
			byte toParty = 0;
			if (startIdx + 5 < script.length) {
				toParty = ArrayUtil.parseByte(script[startIdx + 5]);
			}
			byte mode = 1;
			if (startIdx + 6 < script.length) {
				mode = ArrayUtil.parseByte(script[startIdx + 6]);
			}
			// Mode 1 plays the appear effect and stores the placement in moveSprite, then returns
			// without advancing.
			if (mode == 1) {
				GameMain.instance.scene.effectPlayer = new AnimationPlayer();
				GameMain.instance.scene.effectPlayer.loadPair("/sys/appear.av", "/sys/pics", 0);
				GameMain.instance.scene.effectPlayer.setPosition(bx, by);
				GameMain.instance.scene.moveSprite = new short[] { charId, (short) bx, (short) by,
						(short) dir, (short) toParty };
				return;
			}
			// Other modes place the unit at once and move on.
			placeRole(charId, bx, by, dir, toParty);
			this.advance(0);
		} else if (script[startIdx].equals("有装备")) {
			// The three arguments go to Actions.hasEquip unchanged; 无装备 passes on the opposite
			// result.
			if (Actions.hasEquip(ArrayUtil.parseInt(script[startIdx + 1]),
					ArrayUtil.parseInt(script[startIdx + 2]), ArrayUtil.parseByte(script[startIdx + 3]))) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 4 < script.length) {
					this.executeCommand(script, startIdx + 4);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("无装备")) {
			if (!Actions.hasEquip(ArrayUtil.parseInt(script[startIdx + 1]),
					ArrayUtil.parseInt(script[startIdx + 2]), ArrayUtil.parseByte(script[startIdx + 3]))) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 4 < script.length) {
					this.executeCommand(script, startIdx + 4);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("必败战斗")) {
			// Sets mustWin and starts a battle; the line waits like the other battle commands.
			this.mustWin = true;
			GameMain.instance.scene.startBattle(script, startIdx + 1);
		} else if (script[startIdx].equals("金钱数量") || script[startIdx].equals("金钱")) {
			String cond = script[startIdx + 1];
			int cmp = ArrayUtil.parseInt(script[startIdx + 2]);
			if (cond.equals("大于") || cond.equals(">")) {
				// Gold comparisons are strict, and an unknown operator just moves on.
				if (Actions.gold > cmp) {
					if (this.conditionState == 0) {
						this.conditionState = 1;
					}
					if (startIdx + 3 < script.length) {
						this.executeCommand(script, startIdx + 3);
					} else {
						this.advance(0);
					}
				} else {
					this.conditionState = 2;
					this.advance(0);
				}
			} else if (cond.equals("小于") || cond.equals("<")) {
				if (Actions.gold < cmp) {
					if (this.conditionState == 0) {
						this.conditionState = 1;
					}
					if (startIdx + 3 < script.length) {
						this.executeCommand(script, startIdx + 3);
					} else {
						this.advance(0);
					}
				} else {
					this.conditionState = 2;
					this.advance(0);
				}
			} else {
				this.advance(0);
			}
		} else if (script[startIdx].equals("平移")) {
			short rid = ArrayUtil.parseShort(script[startIdx + 1]);
			BattleUnit r;
			if ((r = GameMain.instance.scene.findUnit(rid)) != null) {
				byte dir;
				// Direction 1 moves up, 0 down, 2 left and 3 right by the given distance, with no
				// animation.
				if ((dir = ArrayUtil.parseByte(script[startIdx + 2])) == 1) {
					r.y -= ArrayUtil.parseInt(script[startIdx + 3]);
				} else if (dir == 0) {
					r.y += ArrayUtil.parseInt(script[startIdx + 3]);
				} else if (dir == 2) {
					r.x -= ArrayUtil.parseInt(script[startIdx + 3]);
				} else if (dir == 3) {
					r.x += ArrayUtil.parseInt(script[startIdx + 3]);
				}
			}
			this.advance(0);
		} else if (script[startIdx].equals("连续执行")) {
			// Advancing first matters: advance(0) counts jumpCounter down, so setting it before
			// would lose one count.
			this.advance(0);
			// With 3, the next line runs with delay 2 and the one after with 1, so both move on
			// from advance(1); the third runs with delay 0 and waits as usual.
			this.delay = ArrayUtil.parseShort(script[startIdx + 1]);
			this.jumpCounter = this.delay;
		} else if (script[startIdx].equals("改变金钱")) {
			int amount = ArrayUtil.parseInt(script[startIdx + 1]);
			// A negative amount can lower gold but never below 0.
			if ((Actions.gold += amount) < 0) {
				Actions.gold = 0;
			}
			this.advance(0);
		} else if (script[startIdx].equals("开启火门")) {
			// Every party member with the given id gets the gate flag, then the party stats are
			// refreshed.
			int roleId = ArrayUtil.parseInt(script[startIdx + 1]);
			for (int i = 0; i < Actions.party.length; i++) {
				if (Actions.party[i].unitId == roleId) {
					Actions.party[i].fireGateOpen = true;
				}
			}
			Actions.refreshUnits(Actions.party);
			this.advance(0);
		} else if (script[startIdx].equals("改变积分")) {
			int amount = ArrayUtil.parseInt(script[startIdx + 1]);
			if ((Actions.score += amount) < 0) {
				Actions.score = 0;
			}
			this.advance(0);
		} else if (script[startIdx].equals("播放背景音乐")) {
			// Both music commands only restart music when DebugFlags.musicOn is set, and move on
			// either way.
			if (DebugFlags.musicOn) {
				Main.instance.stopMusic();
				Main.instance.playMusic(Actions.bgm, -1, DebugFlags.volume);
			}
			this.advance(0);
		} else if (script[startIdx].equals("切换音乐")) {
			if (DebugFlags.musicOn) {
				String path = script[startIdx + 1];
				Main.instance.stopMusic();
				Main.instance.playMusic(path, -1, DebugFlags.volume);
			}
			this.advance(0);
		} else if (script[startIdx].equals("人变飞")) {
			short bx;
			short by;
			byte dir;
			// Position and direction come from three arguments when given, otherwise from the
			// party leader.
			if (startIdx + 3 < script.length) {
				bx = ArrayUtil.parseShort(script[startIdx + 1]);
				by = ArrayUtil.parseShort(script[startIdx + 2]);
				dir = ArrayUtil.parseByte(script[startIdx + 3]);
			} else {
				bx = Actions.party[0].x;
				by = Actions.party[0].y;
				dir = Actions.party[0].direction;
			}
			// The change happens only while Actions.flying is set, and this command never
			// advances.
			if (Actions.flying) {
				Actions.party[0].inBattle = true;
				Actions.party[0].beginAttack(bx, by, dir);
			}
		} else if (script[startIdx].equals("飞变人")) {
			short bx;
			short by;
			byte dir;
			if (startIdx + 3 < script.length) {
				bx = ArrayUtil.parseShort(script[startIdx + 1]);
				by = ArrayUtil.parseShort(script[startIdx + 2]);
				dir = ArrayUtil.parseByte(script[startIdx + 3]);
			} else {
				bx = Actions.party[0].x;
				by = Actions.party[0].y;
				dir = Actions.party[0].direction;
			}
			// Unlike 人变飞, this command always moves on.
			if (Actions.flying) {
				Actions.party[0].endAttack(bx, by, dir);
			}
			this.advance(0);
		} else if (script[startIdx].equals("切换焦点")) {
			byte focusKind;
			// Kind 0 focuses on a fixed point and kind 1 on a unit; both wait after setting the
			// focus.
			if ((focusKind = ArrayUtil.parseByte(script[startIdx + 1])) == 0) {
				GameMain.instance.scene.focusX = ArrayUtil.parseShort(script[startIdx + 2]);
				GameMain.instance.scene.focusY = ArrayUtil.parseShort(script[startIdx + 3]);
				GameMain.instance.scene.focusMode = 0;
				GameMain.instance.scene.focusLocked = false;
				GameMain.instance.scene.focusActive = true;
			} else if (focusKind == 1) {
				short uid = ArrayUtil.parseShort(script[startIdx + 2]);
				GameMain.instance.scene.focusUnit = GameMain.instance.scene.findUnit(uid);
				if (GameMain.instance.scene.focusUnit != null) {
					GameMain.instance.scene.focusMode = 1;
					GameMain.instance.scene.focusLocked = false;
					GameMain.instance.scene.focusActive = true;
				} else {
					// A missing unit moves on; an unknown kind neither sets focus nor advances.
					this.advance(0);
				}
			}
		} else if (script[startIdx].equals("恢复焦点")) {
			// Releasing the focus does not advance, so the line waits.
			GameMain.instance.scene.focusLocked = false;
			GameMain.instance.scene.focusActive = false;
			GameMain.instance.scene.focusUnit = null;
		} else if (script[startIdx].equals("显示表情") || script[startIdx].equals("表情")) {
			// The emotion index is 1-based: row index minus 1 gives the file name and the
			// sequence.
			if (Actions.emotions != null) {
				short sid = (short) ArrayUtil.parseInt(script[startIdx + 1]);
				BattleUnit emoter;
				if ((emoter = GameMain.instance.scene.findUnit(sid)) == null
						|| GameMain.instance.scene.effects == null) {
					this.advance(0);
					return;
				}
				byte eidx = (byte) ArrayUtil.parseInt(script[startIdx + 2]);
				String emotionPath = new StringBuffer().append("/emotion/")
						.append(Actions.emotions[eidx - 1][0]).toString();
				short emotionSeq = (short) ArrayUtil.parseInt(Actions.emotions[eidx - 1][1]);
				AnimationPlayer ap;
				(ap = new AnimationPlayer()).loadPair(emotionPath, "/emotion/pics", 0);
				ap.setSequence(emotionSeq);
				EmotionSprite bubble = new EmotionSprite(emoter, ap);
				// Bubbles already attached to the same unit are marked expired, so each unit shows
				// one bubble at a time.
				for (short i = 0; GameMain.instance.scene.effects.items != null
						&& i < GameMain.instance.scene.effects.items.length; i++) {
					if (((EmotionSprite) GameMain.instance.scene.effects.items[i]).owner == emoter) {
						((EmotionSprite) GameMain.instance.scene.effects.items[i]).expired = true;
					}
				}
				GameMain.instance.scene.effects.add(bubble);
			}
			// advance(1) waits for the bubble unless a 连续执行 delay is active.
			this.advance(1);
		} else if (script[startIdx].equals("离开家园")) {
			// Returns to the scene recorded by 换场景 on entering the scene set; the line waits.
			Actions.sceneId = BattleState.previousScene;
			BattleState.homeIndex = -1;
			GameMain.instance.scene.changeScene(Actions.sceneId, (byte) 1);
		} else if (script[startIdx].equals("暂停")) {
			// A positive value in milliseconds starts the pause that update checks; zero or a
			// negative value moves on at once.
			this.pauseDuration = ArrayUtil.parseShort(script[startIdx + 1]);
			if (this.pauseDuration > 0) {
				this.pauseStart = System.currentTimeMillis();
				this.paused = true;
			} else {
				this.advance(0);
			}
		} else if (script[startIdx].equals("开启飞行")) {
			Actions.flying = true;
			this.advance(0);
		} else if (script[startIdx].equals("关闭飞行")) {
			// Flying is turned off only when DebugFlags.flyMode is not 1.
			if (DebugFlags.flyMode != 1) {
				Actions.flying = false;
			}
			this.advance(0);
		} else if (script[startIdx].equals("储存进度")) {
			// Always saves to slot 0, which the message reports as the first record.
			Actions.save(0);
			GameMain.instance.showMessage("存储完成，已保存到第1个记录，谢谢支持！", (byte) 0, 0);
			this.advance(0);
		} else if (script[startIdx].equals("显示章节") || script[startIdx].equals("章节")) {
			int chap = ArrayUtil.parseInt(script[startIdx + 1]);
			// The chapter screen is shown and the line waits.
			GameMain.instance.scene.showChapter((byte) chap);
		} else if (script[startIdx].equals("章节1")) {
			String word = script[startIdx + 1];
			int fx = ArrayUtil.parseInt(script[startIdx + 2]);
			int align = ArrayUtil.parseInt(script[startIdx + 3]);
			int sound = ArrayUtil.parseInt(script[startIdx + 4]);
			// cardRect takes four values when a token at startIdx + 8 exists, two when one at
			// startIdx + 6 exists, and is null otherwise.
			short[] cardRect = null;
			if (startIdx + 8 < script.length) {
				cardRect = new short[] { ArrayUtil.parseShort(script[startIdx + 5]),
						ArrayUtil.parseShort(script[startIdx + 6]),
						ArrayUtil.parseShort(script[startIdx + 7]),
						ArrayUtil.parseShort(script[startIdx + 8]) };
			} else if (startIdx + 6 < script.length) {
				cardRect = new short[] { ArrayUtil.parseShort(script[startIdx + 5]),
						ArrayUtil.parseShort(script[startIdx + 6]) };
			}
			// chapterFlag is true only when a token at startIdx + 7 parses to 1.
			if (startIdx + 7 < script.length && ArrayUtil.parseInt(script[startIdx + 7]) == 1) {
				BattleState.chapterFlag = true;
			} else {
				BattleState.chapterFlag = false;
			}
			GameMain.instance.scene.showChapterText(word, fx, align, sound, cardRect);
		} else if (script[startIdx].equals("包裹大小") || script[startIdx].equals("包裹")) {
			String cond = script[startIdx + 1];
			int sz = ArrayUtil.parseInt(script[startIdx + 2]);
			if (cond.equals("大于") || cond.equals(">")) {
				// Free slots are compared: with capacity 40 and 35 items held, 5 are free, so ">
				// 3" passes.
				if (Actions.bagCapacity - Actions.bagCount() > sz) {
					if (this.conditionState == 0) {
						this.conditionState = 1;
					}
					if (startIdx + 3 < script.length) {
						this.executeCommand(script, startIdx + 3);
					} else {
						this.advance(0);
					}
				} else {
					this.conditionState = 2;
					this.advance(0);
				}
			} else if (cond.equals("小于") || cond.equals("<")) {
				if (Actions.bagCapacity - Actions.bagCount() < sz) {
					if (this.conditionState == 0) {
						this.conditionState = 1;
					}
					if (startIdx + 3 < script.length) {
						this.executeCommand(script, startIdx + 3);
					} else {
						this.advance(0);
					}
				} else {
					this.conditionState = 2;
					this.advance(0);
				}
			} else {
				this.advance(0);
			}
		} else if (script[startIdx].equals("未发送")) {
			int pid = ArrayUtil.parseInt(script[startIdx + 1]);
			// Both tests look the id up in DebugFlags.sentIds.
			if (!ArrayUtil.contains(DebugFlags.sentIds, pid)) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("已发送")) {
			int pid = ArrayUtil.parseInt(script[startIdx + 1]);
			if (ArrayUtil.contains(DebugFlags.sentIds, pid)) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 2 < script.length) {
					this.executeCommand(script, startIdx + 2);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("发送")) {
			// The id is kept in DebugFlags.pendingId; the text defaults to a fixed phrase and the
			// line waits on the mail screen.
			DebugFlags.pendingId = ArrayUtil.parseShort(script[startIdx + 1]);
			String path = "激活游戏精彩剧情";
			if (startIdx + 2 < script.length) {
				path = script[startIdx + 2];
			}
			GameMain.instance.scene.showMail(DebugFlags.mailTexts[22][0], path, 2, 2000, (byte) 0,
					(byte) 1);
		} else if (script[startIdx].equals("执行自动事件") || script[startIdx].equals("自动事件")) {
			// The auto-event index is 1-based and the list is loaded on first use.
			Actions.autoIndex = ArrayUtil.parseByte(script[startIdx + 1]);
			if (autoEvents == null) {
				loadAutoEvents();
			}
			// The script ends before the scene changes, into the first focus scene of the chosen
			// auto event.
			short sid = autoEvents[Actions.autoIndex - 1].focusScene[0];
			autoRunning = true;
			this.stop();
			GameMain.instance.scene.changeScene(sid, (byte) 1);
		} else if (script[startIdx].equals("获取神器")) {
			byte aid = ArrayUtil.parseByte(script[startIdx + 1]);
			byte type = ArrayUtil.parseByte(script[startIdx + 2]);
			byte role = ArrayUtil.parseByte(script[startIdx + 3]);
			// The artifact is marked owned and a record is added whether or not it is equipped.
			short artifactIdx = Artifacts.indexOf(aid);
			Artifacts.entries[artifactIdx].owned = true;
			Actions.addRecord(5, 1, 0);
			BattleUnit owner;
			// Type 1 equips it on the given unit, first clearing the equipped flag of any artifact
			// the unit held.
			if (type == 1 && (owner = BattleState.getUnit(role)) != null) {
				if (owner.equipId > 0) {
					short old = Artifacts.indexOf(owner.equipId);
					Artifacts.entries[old].equipped = false;
				}
				short newIdx = Artifacts.indexOf(aid);
				Artifacts.entries[newIdx].equipped = true;
				owner.equipId = aid;
			}
			this.advance(0);
		} else if (script[startIdx].equals("扣除神器")) {
			// Every token after the command is an artifact id to mark as not owned.
			byte[] ids = new byte[script.length - (startIdx + 1)];
			for (byte i = 0; i < ids.length; i++) {
				ids[i] = ArrayUtil.parseByte(script[i + startIdx + 1]);
			}
			if (Artifacts.entries != null) {
				byte artifactCount = (byte) Artifacts.entries.length;
				for (byte i = 0; i < artifactCount; i++) {
					if (Artifacts.entries[i] != null
							&& ArrayUtil.contains(ids, Artifacts.entries[i].id)) {
						Artifacts.entries[i].owned = false;
					}
				}
			}
			this.advance(0);
		} else if (script[startIdx].equals("有附神器")) {
			// Unit id and a byte go to Artifacts.hasAttached; 无附神器 passes on the opposite result.
			if (Artifacts.hasAttached((short) ArrayUtil.parseInt(script[startIdx + 1]),
					(byte) ArrayUtil.parseInt(script[startIdx + 2]))) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 3 < script.length) {
					this.executeCommand(script, startIdx + 3);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("无附神器")) {
			if (!Artifacts.hasAttached((short) ArrayUtil.parseInt(script[startIdx + 1]),
					(byte) ArrayUtil.parseInt(script[startIdx + 2]))) {
				if (this.conditionState == 0) {
					this.conditionState = 1;
				}
				if (startIdx + 3 < script.length) {
					this.executeCommand(script, startIdx + 3);
				} else {
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("改名")) {
			short sid = ArrayUtil.parseShort(script[startIdx + 1]);
			String newName = script[startIdx + 2];
			// Actions.names rows are [id, name]; an existing row is updated, otherwise a new row
			// is appended.
			boolean found = false;
			short pos = 0;
			if (Actions.names != null) {
				for (int i = 0; i < Actions.names.length; i++) {
					if (Actions.names[i] != null && ArrayUtil.parseShort(Actions.names[i][0]) == sid) {
						found = true;
						pos = (short) i;
						break;
					}
				}
			}
			if (!found) {
				Actions.names = ArrayUtil.append(Actions.names,
						new String[] { script[startIdx + 1], script[startIdx + 2] });
			} else if (Actions.names != null && Actions.names[pos] != null) {
				Actions.names[pos][1] = newName;
			}
			short resIdx;
			if ((resIdx = Actions.resourceIndex(sid)) >= 0) {
				Actions.heroNames[resIdx] = newName;
			}
			// Id 1 also renames the party leader directly.
			if (sid == 1) {
				Actions.party[0].name = newName;
			}
			this.advance(0);
		} else if (script[startIdx].equals("换地图")) {
			String path = script[startIdx + 1];
			// The map file comes from "/map/" plus the argument, and its pictures from
			// "/map/pics", before the map reloads.
			GameMain.instance.scene.mapLoader.setMapPath(new StringBuffer().append("/map/")
					.append(path).toString());
			GameMain.instance.scene.mapLoader.setPicsPath("/map/pics");
			BattleState.reloadMap();
			this.advance(0);
		} else if (script[startIdx].equals("播放动画") || script[startIdx].equals("动画")) {
			String path = script[startIdx + 1];
			int mx = ArrayUtil.parseInt(script[startIdx + 2]);
			int my = ArrayUtil.parseInt(script[startIdx + 3]);
			// Mirror defaults to 0 (1 mirrors) and speed to 1.
			byte mirror = 0;
			if (startIdx + 4 < script.length) {
				mirror = ArrayUtil.parseByte(script[startIdx + 4]);
			}
			byte spd = 1;
			if (startIdx + 5 < script.length) {
				spd = ArrayUtil.parseByte(script[startIdx + 5]);
			}
			AnimationPlayer ap = new AnimationPlayer();
			if (mirror == 1) {
				ap.mirrored = true;
			}
			ap.loadPair(path, "pics", 0);
			ap.setPosition(mx, my);
			// Speeds and players are appended to parallel arrays, so each speed shares its
			// animation's index.
			GameMain.instance.scene.animSpeeds = ArrayUtil.append(
					GameMain.instance.scene.animSpeeds, spd);
			GameMain.instance.scene.animations = ArrayUtil.append(
					GameMain.instance.scene.animations, ap);
			this.advance(1);
		} else if (script[startIdx].equals("黑屏")) {
			// The text and start time are stored and the duration is updated only when given; the
			// line waits.
			GameMain.instance.scene.blackText = script[startIdx + 1];
			GameMain.instance.scene.blackStart = System.currentTimeMillis();
			if (startIdx + 2 < script.length) {
				GameMain.instance.scene.blackDuration = ArrayUtil.parseInt(script[startIdx + 2]);
			}
			GameMain.instance.scene.blackActive = true;
		} else if (script[startIdx].equals("加经验")) {
			short sid;
			// Ids with no resource entry are skipped.
			if (Actions.resourceIndex(sid = ArrayUtil.parseShort(script[startIdx + 1])) < 0) {
				this.advance(0);
				return;
			}
			BattleUnit recipient;
			if ((recipient = BattleState.getUnit(sid)) != null && recipient.statsReady) {
				// Slot 1 holds experience, 2 the amount needed and 0 the level; for example level
				// 3 with 80 of 100 gaining 50 reaches level 4 with 30 left, and the next need
				// comes from ExpTable for level 4.
				short expGain = ArrayUtil.parseShort(script[startIdx + 2]);
				recipient.statBonuses[1] += expGain;
				short levelBefore = (short) recipient.statBonuses[0];
				// The loop can raise several levels in one gain; each level may teach skills and
				// adds a record.
				while (recipient.statBonuses[1] >= recipient.statBonuses[2]) {
					recipient.statBonuses[0]++;
					Skill.learnSkillsOf(recipient);
					Actions.addRecord(1, 1, 0);
					recipient.statBonuses[1] -= recipient.statBonuses[2];
					recipient.statBonuses[2] = ExpTable.getExpForLevel(recipient.statBonuses[0]);
				}
				// Any skill-learning log built during the level-ups is shown, then cleared.
				if (Skill.learnLog != null && !Skill.learnLog.equals("")) {
					GameMain.instance.showMessage(Skill.learnLog, true);
					Skill.learnLog = "";
				}
				StringBuffer sb = new StringBuffer();
				sb.append(new StringBuffer().append("<1>").append(recipient.name).append("</>获得经验<1>")
						.append(expGain).append("</>").toString());
				// The message joins the gain with the level-up text for the number of levels
				// gained; the line then waits on it.
				sb.append(Task.applyLevelUp(recipient, (byte) (recipient.statBonuses[0] - levelBefore), null, 1));
				Actions.refreshUnits(new BattleUnit[] { recipient });
				GameMain.instance.showMessage(sb.toString(), (byte) 0, 1);
			} else {
				this.advance(0);
			}
		} else if (script[startIdx].equals("隐藏人物") || script[startIdx].equals("显示人物")) {
			// Both spellings share this branch; flag 1 shows and 0 hides each listed unit that has
			// a resource entry and is in the scene.
			int flag = 0;
			if (script[startIdx].equals("显示人物")) {
				flag = 1;
			}
			byte idCount = (byte) (script.length - (startIdx + 1));
			for (int i = 0; i < idCount; i++) {
				short charId;
				BattleUnit character;
				if (Actions.resourceIndex(charId = ArrayUtil.parseShort(script[i + startIdx + 1])) >= 0
						&& (character = GameMain.instance.scene.findUnit(charId)) != null) {
					if (flag == 0) {
						character.visible = false;
					} else {
						character.visible = true;
					}
				}
			}
			this.advance(0);
		} else if (script[startIdx].equals("技能等级")) {
			BattleUnit skillOwner;
			// A missing unit, a unit without stats, or a skill it does not have all count as a
			// failed condition.
			if ((skillOwner = BattleState.getUnit(ArrayUtil.parseShort(script[startIdx + 1]))) != null
					&& skillOwner.statsReady) {
				int skId = ArrayUtil.parseInt(script[startIdx + 2]);
				short skillPos;
				if ((skillPos = Actions.findSkill(skillOwner.skills, skId)) >= 0) {
					String op = script[startIdx + 3];
					int lvl = ArrayUtil.parseInt(script[startIdx + 4]);
					if (op.equals(">")) {
						if (skillOwner.skills[skillPos].currentLevel > lvl) {
							if (this.conditionState == 0) {
								this.conditionState = 1;
							}
							if (startIdx + 5 < script.length) {
								this.executeCommand(script, startIdx + 5);
							} else {
								this.advance(0);
							}
						} else {
							this.conditionState = 2;
							this.advance(0);
						}
					} else if (op.equals("<")) {
						if (skillOwner.skills[skillPos].currentLevel < lvl) {
							if (this.conditionState == 0) {
								this.conditionState = 1;
							}
							if (startIdx + 5 < script.length) {
								this.executeCommand(script, startIdx + 5);
							} else {
								this.advance(0);
							}
						} else {
							this.conditionState = 2;
							this.advance(0);
						}
					} else {
						this.advance(0);
					}
				} else {
					this.conditionState = 2;
					this.advance(0);
				}
			} else {
				this.conditionState = 2;
				this.advance(0);
			}
		} else if (script[startIdx].equals("换动作")) {
			short charId = ArrayUtil.parseShort(script[startIdx + 1]);
			byte animSeq = ArrayUtil.parseByte(script[startIdx + 2]);
			if (GameMain.instance.scene.entities.actors != null) {
				// The scan ends at the first null actor; only units of kind 1 in AI mode 2 with
				// render mode 1 and the given id change sequence.
				for (short i = 0; GameMain.instance.scene.entities.actors != null
						&& i < GameMain.instance.scene.entities.actors.length
						&& GameMain.instance.scene.entities.actors[i] != null; i++) {
					if (GameMain.instance.scene.entities.actors[i] != null
							&& GameMain.instance.scene.entities.actors[i].kind == 1
							&& ((BattleUnit) GameMain.instance.scene.entities.actors[i]).aiMode == 2
							&& ((BattleUnit) GameMain.instance.scene.entities.actors[i]).renderMode == 1
							&& ((BattleUnit) GameMain.instance.scene.entities.actors[i]).unitId == charId) {
						((BattleUnit) GameMain.instance.scene.entities.actors[i]).animPlayer.setSequence(animSeq);
						// An optional third argument becomes waitFrames {0, n}.
						if (startIdx + 3 < script.length) {
							((BattleUnit) GameMain.instance.scene.entities.actors[i]).waitFrames = new byte[] {
									0, ArrayUtil.parseByte(script[startIdx + 3]) };
						}
						// The new sequence is also recorded through Actions.setAnim for the unit
						// id.
						Actions.setAnim(charId, animSeq);
					}
				}
			}
			this.advance(0);
		} else if (script[startIdx].equals("进界面")) {
			// Marks interface mode and enters the screen with the given id, then moves on.
			inInterface = true;
			BattleUI.enter(ArrayUtil.parseShort(script[startIdx + 1]));
			this.advance(0);
		} else if (script[startIdx].equals("脚本界面停")) {
			// no action for this command
		} else if (script[startIdx].equals("教学")) {
			String key = script[startIdx + 1];
			String text = script[startIdx + 2];
			// Stores the key and text for the teaching screen and clears the menu help text; the
			// line waits.
			teachingMode = true;
			teachName = key;
			teachText = text;
			MenuScreen.helpText = null;
		} else if (script[startIdx].equals("开启宝箱")) {
			DebugFlags.chestOpen = true;
			// Both chest commands reapply the debug flags after changing chestOpen.
			DebugFlags.apply();
			this.advance(0);
		} else if (script[startIdx].equals("关闭宝箱")) {
			DebugFlags.chestOpen = false;
			DebugFlags.apply();
			this.advance(0);
		} else if (script[startIdx].equals("换主角数据")) {
			// The leader's data is swapped with false here and restored with true by 恢复主角数据.
			Actions.swapMainData(Actions.party[0], false);
			this.advance(0);
		} else if (script[startIdx].equals("恢复主角数据")) {
			Actions.swapMainData(Actions.party[0], true);
			this.advance(0);
		} else if (script[startIdx].equals("隐藏地图怪")) {
			// The optional flag defaults to 1: 0 hides directly, other values fade; neither
			// advances, which also holds for 显示地图怪.
			hideMonsters = true;
			byte flag = 1;
			if (startIdx + 1 < script.length) {
				flag = ArrayUtil.parseByte(script[startIdx + 1]);
			}
			if (flag == 0) {
				if (GameMain.instance.scene != null) {
					GameMain.instance.scene.hide();
				}
			} else {
				GameMain.instance.scene.fadeIn((byte) 1);
			}
		} else if (script[startIdx].equals("显示地图怪")) {
			showMonsters = true;
			byte flag = 1;
			if (startIdx + 1 < script.length) {
				flag = ArrayUtil.parseByte(script[startIdx + 1]);
			}
			if (flag == 0) {
				if (GameMain.instance.scene != null) {
					GameMain.instance.scene.show();
				}
			} else {
				GameMain.instance.scene.fadeIn((byte) 0);
			}
		} else if (script[startIdx].equals("开启自动检测任务")) {
			Task.autoCheck = true;
			this.advance(0);
		} else if (script[startIdx].equals("关闭自动检测任务")) {
			Task.autoCheck = false;
			this.advance(0);
		} else if (script[startIdx].equals("进片头")) {
			BattleState.opening = true;
			this.advance(0);
		} else if (script[startIdx].equals("出片头")) {
			BattleState.opening = false;
			this.advance(0);
		} else if (script[startIdx].equals("开启灭")) {
			ExpTable.destroy = true;
			this.advance(0);
		} else if (script[startIdx].equals("关闭灭")) {
			ExpTable.destroy = false;
			this.advance(0);
		} else if (script[startIdx].equals("上下拉屏")) {
			// With three arguments the top size is scaled as a * screenWidth / b; for example 40,
			// 240 on a 176-pixel width gives 29. The line waits.
			BattleState.letterbox = true;
			BattleState.letterboxActive = true;
			if (startIdx + 3 < script.length) {
				BattleState.letterboxTop = (short) (ArrayUtil.parseShort(script[startIdx + 1])
						* GameMain.instance.screenWidth / ArrayUtil.parseShort(script[startIdx + 2]));
				BattleState.letterboxBottom = ArrayUtil.parseShort(script[startIdx + 3]);
			} else {
				BattleState.letterboxTop = ArrayUtil.parseShort(script[startIdx + 1]);
				BattleState.letterboxBottom = ArrayUtil.parseShort(script[startIdx + 2]);
			}
		} else if (script[startIdx].equals("恢复拉屏")) {
			if (startIdx + 1 < script.length) {
				BattleState.letterboxBottom = ArrayUtil.parseShort(script[startIdx + 1]);
			}
			// Only sets the off flag and an optional bottom value; the line waits.
			BattleState.letterboxOff = true;
		} else if (script[startIdx].equals("特写")) {
			String path;
			// A path ending in ".av" becomes an animation, anything else a still image.
			if ((path = script[startIdx + 1]).endsWith(".av")) {
				GameMain.instance.scene.specialPlayer = new AnimationPlayer();
				GameMain.instance.scene.specialPlayer.loadPair(path, "pics", 0);
			} else {
				GameMain.instance.scene.specialImage = ImageLoader.loadImage(path, -1);
			}
			GameMain.instance.scene.specialMargin = 15;
			// Text is split on "|" and wrapped to screenHeight minus twice the 15-pixel margin.
			GameMain.instance.scene.specialText = ArrayUtil.wrapText(script[startIdx + 2], "|",
					GameMain.instance.screenHeight - 2 * GameMain.instance.scene.specialMargin);
			// The close-up starts 5 pixels past the right screen edge; an optional delay follows,
			// and the line waits.
			GameMain.instance.scene.specialX = GameMain.instance.screenWidth + 5;
			GameMain.instance.scene.specialActive = true;
			if (startIdx + 3 < script.length) {
				GameMain.instance.scene.specialDelay = ArrayUtil.parseInt(script[startIdx + 3]);
			}
		} else if (script[startIdx].equals("闪屏")) {
			if (startIdx + 1 < script.length) {
				GameMain.instance.scene.flashTime = ArrayUtil.parseInt(script[startIdx + 1]);
			}
			// flashTime changes only when given; flashing starts and the line moves on.
			GameMain.instance.scene.flashing = true;
			GameMain.instance.scene.flashActive = true;
			this.advance(0);
		} else if (script[startIdx].equals("闪屏停")) {
			GameMain.instance.scene.flashing = false;
			GameMain.instance.scene.flashActive = false;
			this.advance(0);
		} else if (script[startIdx].equals("自然效果")) {
			this.advance(0);
		} else {
			// Every command not matched above, 停止自然效果 included, lands here and only moves on.
			script[startIdx].equals("停止自然效果");
			this.advance(0);
		}
		// Early returns inside the branches above leave executing unchanged.
		executing = true;
	}

	/**
	 * Type 0 always moves on, type 1 moves on only during a 连续执行 delay, and type 2 or more moves
	 * on once jumpCounter reaches zero; every type then turns a pending condition result into
	 * blockFlag.
	 */
	public final void advance(int type) {
		if (type == 0) {
			this.lineIndex++;
			if (this.jumpCounter > 0) {
				this.jumpCounter--;
			}
		} else if (type == 1) {
			// Without a delay the line stays put, which is how dialogs and animations make the
			// script wait.
			if (this.delay > 0) {
				this.lineIndex++;
			}
		} else if (type >= 2) {
			// With jumpCounter 2, one call drops it to 1 and stays; a later call drops it to 0 and
			// moves on.
			if (this.jumpCounter > 0) {
				this.jumpCounter--;
			}
			if (this.jumpCounter == 0) {
				this.lineIndex++;
			}
		}
		// A conditionState of 0 leaves blockFlag as it was, so only lines with a condition change
		// it.
		if (this.conditionState == 1) {
			this.blockFlag = true;
		} else if (this.conditionState == 2) {
			this.blockFlag = false;
		}
		this.conditionState = 0;
	}

	/**
	 * Draws a blinking square and label at the centre of each type 1 event area, using x, y, width
	 * and height from areaRect.
	 */
	public final void paintMarkers(Graphics g) {
		if (this.frameIndex == 0) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0x0000ff);
		}
		// frameTimer counts 0 to 10 over ten calls; the eleventh call resets it and switches the
		// colour.
		if (this.frameTimer < 10) {
			this.frameTimer++;
		} else {
			this.frameTimer = 0;
			this.frameIndex++;
			if (this.frameIndex >= 2) {
				this.frameIndex = 0;
			}
		}
		for (int i = 0; this.scriptEvents != null && i < this.scriptEvents.length; i++) {
			if (this.scriptEvents[i] != null && this.scriptEvents[i].type == 1) {
				int px = this.scriptEvents[i].areaRect[0] + this.scriptEvents[i].areaRect[2] / 2;
				int py = this.scriptEvents[i].areaRect[1] + this.scriptEvents[i].areaRect[3] / 2;
				g.fillRect(px - 2, py - 2, 4, 4);
				// Anchor 33 is HCENTER | BOTTOM, so the label sits centred above the marker point.
				g.drawString(this.scriptEvents[i].label, px, py, 33);
			}
		}
	}

	/**
	 * Outlines every script event area, red when completed and white otherwise, then every map
	 * trigger in green, with labels at the top-left corners.
	 */
	public final void paintAreas(Graphics g) {
		for (int i = 0; this.scriptEvents != null && i < this.scriptEvents.length; i++) {
			if (ArrayUtil.contains(Actions.completedIds, this.scriptEvents[i].index)) {
				g.setColor(0xee0000);
			} else {
				g.setColor(0xffffff);
			}
			g.drawRect(this.scriptEvents[i].areaRect[0], this.scriptEvents[i].areaRect[1],
					this.scriptEvents[i].areaRect[2], this.scriptEvents[i].areaRect[3]);
			g.drawString(new StringBuffer().append("").append(this.scriptEvents[i].label)
					.toString(), this.scriptEvents[i].areaRect[0],
					this.scriptEvents[i].areaRect[1], 20);
		}
		g.setColor(65280);
		for (int i = 0; this.mapEvents != null && i < this.mapEvents.length; i++) {
			g.drawRect(this.mapEvents[i].areaRect[0], this.mapEvents[i].areaRect[1],
					this.mapEvents[i].areaRect[2], this.mapEvents[i].areaRect[3]);
			g.drawString(new StringBuffer().append("").append(this.mapEvents[i].label)
					.toString(), this.mapEvents[i].areaRect[0], this.mapEvents[i].areaRect[1], 20);
		}
	}

	// ========== 自动事件与标记 ==========

	public static void loadAutoEvents() {
		// Same event-section layout as loadEvents, with "=" as the line separator and no
		// completion, chapter or prerequisite filtering.
		autoEvents = null;
		String content;
		if ((content = ArrayUtil.readText("/data/autoEvent.txt")) == null) {
			return;
		}
		Vector events = new Vector();
		short count = ArrayUtil.getShort(content, "eventAmount");
		for (int i = 0; i < count; i++) {
			String section;
			short eventId = ArrayUtil.getShort(section = ArrayUtil.extractSection(content,
					new StringBuffer().append("event").append(i + 1).append(":").toString(),
					new StringBuffer().append("event").append(i + 1).append("End").toString()),
					"id");
			String name = ArrayUtil.getValue(section, "name");
			boolean flag = ArrayUtil.getBoolean(section, "enable");
			String[][] lines = ArrayUtil.parseSections(section, "script:", "scriptEnd", "=");
			short[] focus = ArrayUtil.getShorts(section, "focus");
			RecordData event;
			(event = new RecordData()).index = eventId;
			event.label = name;
			// Auto events have no area, so they run only through runAutoEvent and never through
			// touch matching; focus holds the scene ids the event targets.
			event.areaRect = null;
			event.autoStart = true;
			event.repeatable = false;
			event.available = flag;
			event.lines = lines;
			event.focusScene = focus;
			events.addElement(event);
		}
		if (events.size() > 0) {
			autoEvents = new RecordData[events.size()];
			events.copyInto(autoEvents);
		}
	}

	/**
	 * eventIndex is 1-based; the event starts only when nothing else is busy and it is loaded,
	 * available and not completed.
	 */
	public final void runAutoEvent(byte eventIndex) {
		if (!this.busy && !BattleState.busy && !BattleState.pending) {
			if (autoEvents != null && eventIndex - 1 < autoEvents.length
					&& autoEvents[eventIndex - 1] != null
					&& autoEvents[eventIndex - 1].available
					&& !ArrayUtil.contains(Actions.completedIds,
							autoEvents[eventIndex - 1].index)) {
				this.start(autoEvents[eventIndex - 1]);
			}
		}
	}

	/**
	 * On a match, the target arrival area is published in Actions.arrivalTarget before
	 * availability is checked, then the scene-change event starts.
	 */
	public final void checkMapEvent(short[] touchRect) {
		if (!this.busy && !BattleState.busy && !BattleState.pending) {
			if (Actions.party[0] != null) {
				this.matchedMapEvent = this.findMatchingEvent(touchRect, this.mapEvents);
				if (this.matchedMapEvent != null && this.matchedMapEvent.autoStart) {
					Actions.arrivalTarget = this.matchedMapEvent.arrivalRect;
					if (this.matchedMapEvent.available) {
						this.runEvent(this.matchedMapEvent);
					}
				}
			}
		}
	}

	/**
	 * Expands a list such as "1-3,7" split on "," into 1, 2, 3, 7; a range with a start above its
	 * end adds nothing, and null is returned when nothing parses.
	 */
	public static short[] parseShortRange(String str, String separator) {
		short[] result = null;
		String[] parts = ArrayUtil.split(str, separator);
		for (int i = 0; parts != null && i < parts.length; i++) {
			short[] ids;
			if ((ids = ArrayUtil.splitShorts(parts[i], "-")) != null) {
				if (ids.length > 1) {
					for (short j = ids[0]; j <= ids[1]; j++) {
						result = ArrayUtil.append(result, j);
					}
				} else {
					result = ArrayUtil.append(result, ids[0]);
				}
			}
		}
		return result;
	}

	/**
	 * A unit already in the scene is moved, reset and shown; units 1 to 3 are also reinitialised
	 * first.
	 */
	public static void placeRole(short unitId, int x, int y, int dir, int addToParty) {
		BattleUnit unit;
		if ((unit = GameMain.instance.scene.findUnit(unitId)) != null) {
			if (unitId == 1 || unitId == 2 || unitId == 3) {
				Actions.initRole(unit, null);
			}
			unit.x = (short) x;
			unit.y = (short) y;
			unit.setDirection(dir);
			unit.resetStats();
			if (addToParty == 1) {
				unit.inParty = true;
			}
			unit.visible = true;
			return;
		}
		// Otherwise ids 1 to 3 come from the reserve and others are created, then added to the
		// scene.
		if (unitId == 1 || unitId == 2 || unitId == 3) {
			unit = Actions.findReserve(unitId);
		}
		if (unit == null) {
			unit = Actions.createUnit(unitId, null);
		}
		if (unit != null) {
			unit.x = (short) x;
			unit.y = (short) y;
			unit.setDirection(dir);
			unit.resetStats();
			if (addToParty == 1) {
				unit.inParty = true;
			}
			GameMain.instance.scene.entities.add(unit);
		}
	}

	/**
	 * Moves the unit at once and, for an AI mode 1 unit, moves the leader too and stacks every
	 * other party member one pixel above each other behind the leader with path following on.
	 */
	public final void moveRole(short unitId, int x, int y, int dir, int speed) {
		BattleUnit unit;
		if ((unit = GameMain.instance.scene.findUnit(unitId)) != null) {
			unit.setPosition(x, y);
			unit.setDirection(dir);
			unit.visible = true;
			BattleUnit member;
			if (unit.aiMode == 1 && (member = BattleState.getLeader()) != null) {
				member.setPosition(x, y);
				member.setDirection(dir);
				member.playAnim(0);
				Actions.resetTrail();
				for (byte i = 0; Actions.party != null && i < Actions.party.length; i++) {
					if (i != 0) {
						Actions.party[i].visible = true;
						Actions.party[i].setPosition(Actions.party[0].x, Actions.party[0].y - i);
						Actions.party[i].setDirection(Actions.party[0].direction);
						Actions.party[i].autoPath = true;
					}
				}
			}
		}
		// Speed 0 advances; any other value releases the camera focus and leaves the line waiting.
		if (speed == 0) {
			this.advance(0);
		} else {
			GameMain.instance.scene.focusLocked = false;
			GameMain.instance.scene.focusActive = false;
		}
		// Cleared on every path, ending the busy move set by 瞬移.
		GameMain.instance.scene.busyMove = false;
	}

	/**
	 * Reads a move from script starting at startIdx and never advances; callers decide how the
	 * line waits.
	 */
	private static void applyMoveCommand(BattleUnit unit, String[] script, int startIdx) {
		if (unit == null) {
			return;
		}
		byte mode = ArrayUtil.parseByte(script[startIdx]);
		byte speed = 5;
		// Modes 0 to 3 are directions followed by a step count and an optional speed that defaults
		// to 5.
		if (mode < 4) {
			unit.setDirection(mode);
			int step = ArrayUtil.parseInt(script[startIdx + 1]);
			if (startIdx + 2 < script.length) {
				speed = ArrayUtil.parseByte(script[startIdx + 2]);
			}
			// A zero step only turns the unit; a negative step starts with step notification
			// turned off.
			if (step <= 0) {
				if (step < 0) {
					unit.notifyOnStep = false;
					unit.startStep(step, speed);
				}
				return;
			}
			unit.startStep(step, speed);
		} else {
			// Mode 4 sets useAxisFirst; any higher mode clears it.
			if (mode == 4) {
				unit.useAxisFirst = true;
			} else {
				unit.useAxisFirst = false;
			}
			// With at most two tokens after the mode, the unit moves toward the party leader's
			// current position.
			if (script.length - startIdx <= 3) {
				if (startIdx + 2 < script.length) {
					speed = ArrayUtil.parseByte(script[startIdx + 2]);
				}
				unit.startMove(Actions.party[0].x, Actions.party[0].y,
						ArrayUtil.parseInt(script[startIdx + 1]), speed);
				return;
			}
			// Otherwise x, y and a third value are read, with an optional speed after them; for
			// example 4, 120, 80, 16 calls startMove(120, 80, 16, 5).
			if (startIdx + 4 < script.length) {
				speed = ArrayUtil.parseByte(script[startIdx + 4]);
			}
			unit.startMove(ArrayUtil.parseInt(script[startIdx + 1]),
					ArrayUtil.parseInt(script[startIdx + 2]),
					ArrayUtil.parseInt(script[startIdx + 3]), speed);
		}
	}
}
