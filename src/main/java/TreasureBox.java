/*
 * Builds treasure-box actors from a shared static table parsed out of /bin/treasureBox.txt.
 * loadBoxData fills parallel arrays with one entry per box row, plus a list that maps each box
 * type to an image name. The constructor finds its row by id and may set up an AnimationPlayer for
 * an animated box. It then either marks the box opened, when its id is in Actions.openedChests, or
 * collects the gold, item and effect payouts from the row's action table. drawBox plays the
 * sequence matching openState and steps the animation every other tick.
 */
import javax.microedition.lcdui.Graphics;

public final class TreasureBox extends Actor
{
  /**
   * Parallel with boxTypeImages: entry k of one belongs with entry k of the other, both filled
   * from the type sections.
   */
  private static byte[] boxTypeIds;
  private static String[] boxTypeImages;
  static short boxCount;
  /**
   * The box-row arrays below are parallel: index j in each refers to the j-th box row of the file.
   */
  static short[] boxKeys;
  static short[] boxIds;
  private static byte[] boxTypes;
  /**
   * Each entry is the row's comma-separated position; the constructor reads x from [0] and y from
   * [1].
   */
  private static short[][] boxPositions;
  private static byte[] boxAnimated;
  private static byte[] boxValues;
  /**
   * One table per box row, null when the row's action column is "0"; each inner row starts with an
   * action code.
   */
  private static short[][][] boxActions;
  static int[][] boxItems;
  static int[][] boxRewards;
  /**
   * 0 while closed, 1 once opened; drawBox also uses it as the animation sequence index.
   */
  byte openState;
  short bonusGold;
  short[][] bonusItems;
  short[][] bonusEffects;
  byte boxType;
  boolean animated;
  /**
   * Bounds from the animation player; the constructor takes width from [2] and height from [3].
   * Stays null without a player.
   */
  private short[] frame;

  public TreasureBox(int id)
  {
    // The table is loaded lazily on first construction. Ids of zero or below never match, so such
    // boxes keep only their unitId.
    this.unitId = ((short)id); int j; if (boxIds == null) loadBoxData();

    int index = -1;
    for (j = 0; (id > 0) && (boxIds != null) && (j < boxIds.length); j++) {
      if (boxIds[j] != id)
        continue;
      index = j;

      break;
    }

    // Without a matching row the actor gets no type, position or kind.
    if (index >= 0) {
      this.boxType = boxTypes[index];
      this.animated = (boxAnimated[index] == 1);
      if (this.animated) {
        // find the animation file registered for this box type
        for (j = 0; (boxTypeIds != null) && (boxTypeImages != null) && (j < boxTypeIds.length); j++) {
          if (boxTypeIds[j] != this.boxType)
            continue;
          String imageName = boxTypeImages[j];
          // Only image names ending in "av" get a player; for any other, drawBox draws nothing and
          // width and height stay unset.
          if (imageName.endsWith("av")) {
            this.animPlayer = new AnimationPlayer();
            this.animPlayer.loadPair("/box/" + imageName, "pics", 0);
            // Starting on a random frame keeps boxes of the same type from showing the same frame
            // together.
            this.animPlayer.setFrame(Math.abs(GameMain.random.nextInt()) % this.animPlayer.getFrameCount());
            this.renderMode = 1;
          }

          break;
        }

        if (this.animPlayer != null) this.frame = this.animPlayer.getBounds();
        if (this.frame != null) {
          this.width = this.frame[2];
          this.height = this.frame[3];
        }
      }
      if (ArrayUtil.contains(Actions.openedChests, id)) {
        this.openState = 1;
        // Jump to the last frame of sequence 1, the sequence drawBox plays for an opened box, so
        // an already-opened box starts at the end of it.
        if (this.animPlayer != null) this.animPlayer.setFrame(this.animPlayer.getFrameCountOf(1) - 1);
      }
      else {
        this.openState = 0;
        // Code 1 adds to bonusGold, 2 appends two values to bonusItems, 3 appends three to
        // bonusEffects. For example "1,50|1,25|2,7,3" gives bonusGold 75 and bonusItems {{7,3}}.
        short[][] actions = boxActions[index]; for (j = 0; (actions != null) && (j < actions.length); j++)
          if (actions[j][0] == 1)
            this.bonusGold = ((short)(this.bonusGold + actions[j][1]));
          else if (actions[j][0] == 2)
            this.bonusItems = ArrayUtil.append(this.bonusItems, new short[] { actions[j][1], actions[j][2] });
          else if (actions[j][0] == 3)
            this.bonusEffects = ArrayUtil.append(this.bonusEffects, new short[] { actions[j][1], actions[j][2], actions[j][3] });
      }
      short[] position = boxPositions[index];
      setPosition(position[0], position[1]);
      this.kind = 12;
    }
  }

  public final void drawBox(Graphics graphics)
  {
    if ((!this.animated) || (this.animPlayer == null)) return;
    // Sequence 0 plays while closed, 1 after opening; frames advance only on even ticks, with
    // nextFrame given true while closed and false once opened.
    this.animPlayer.setSequence(this.openState);
    this.animPlayer.draw(graphics);
    if (this.openState == 1) {
      if (GameMain.instance.tick % 2 != 0) return; this.animPlayer.nextFrame(false); return;
    }
    if (GameMain.instance.tick % 2 != 0) return; this.animPlayer.nextFrame(true);
  }

  public final void setPosition(int x, int y)
  { this.x = ((short)x);
    this.y = ((short)y);
    if (this.animPlayer != null) this.animPlayer.setPosition(this.x, this.y); }


  public final short[] getBoxesOfType(int type) {
    if (this.animPlayer != null) {
      return this.animPlayer.collectBoxes(0, type);
    }
    return null;
  }

  public final void drawDebugBoxes(Graphics graphics) {
    if (this.animPlayer != null)
      this.animPlayer.drawBoxes(graphics);
  }

  public static void loadBoxData() {
    // boxKeys serves as the loaded marker; after clearBoxData, or a file with no box rows, the
    // next call reads the file again.
    if (boxKeys != null)
      return;
    String text = ArrayUtil.readText("/bin/treasureBox.txt");
    String[][] rows = ArrayUtil.parseSections(text, "type:", "typeEnd", null, "\t");
    // The tables grow through ArrayUtil.append, so they are cleared first; otherwise a reload
    // would add to the previous load's entries.
    clearBoxData();
    int j;
    if (rows != null) {
      for (j = 0; j < rows.length; j++) {
        boxTypeIds = ArrayUtil.append(boxTypeIds, ArrayUtil.parseByte(rows[j][0]));
        boxTypeImages = ArrayUtil.append(boxTypeImages, rows[j][1]);
      }
    }
    rows = ArrayUtil.parseSections(text, "box:", "end", null, "\t");
    if (rows != null) {
      boxCount = (short)rows.length;
      boxActions = new short[rows.length][][];
      boxItems = new int[rows.length][];
      // Actions, items and rewards are preallocated per row, so a row whose column is "0" leaves a
      // null entry without shifting later rows.
      boxRewards = new int[rows.length][]; for (j = 0; j < rows.length; j++) {
        boxKeys = ArrayUtil.append(boxKeys, ArrayUtil.parseShort(rows[j][0]));
        boxIds = ArrayUtil.append(boxIds, ArrayUtil.parseShort(rows[j][1]));
        boxTypes = ArrayUtil.append(boxTypes, ArrayUtil.parseByte(rows[j][2]));
        boxPositions = ArrayUtil.append(boxPositions, ArrayUtil.splitShorts(rows[j][3], ","));
        boxAnimated = ArrayUtil.append(boxAnimated, ArrayUtil.parseByte(rows[j][4]));
        boxValues = ArrayUtil.append(boxValues, ArrayUtil.parseByte(rows[j][5]));
        if (!rows[j][6].equals("0")) {
          boxActions[j] = ArrayUtil.parseShortTable(rows[j][6], "|", ",");
        }
        // A value like "1,5,3|2,10" gives boxItems[j] = {5,3} and boxRewards[j] = {10}; a later
        // entry with the same leading code overwrites an earlier one.
        if (rows[j][7].equals("0")) continue;
        // entries starting with 1 are items, with 2 rewards
        int[][] grid = ArrayUtil.parseIntTable(rows[j][7], "|", ","); for (int i = 0; (grid != null) && (i < grid.length); i++)
          if (grid[i][0] == 1) {
            boxItems[j] = new int[grid[i].length - 1];
            System.arraycopy(grid[i], 1, boxItems[j], 0, grid[i].length - 1);
          } else if (grid[i][0] == 2) {
            boxRewards[j] = new int[grid[i].length - 1];
            System.arraycopy(grid[i], 1, boxRewards[j], 0, grid[i].length - 1);
          }
      }
    }
  }

  public final short[] getFrame()
  {
    return this.frame;
  }

  /**
   * boxCount is left unchanged; because boxKeys and boxIds become null, the next constructor call
   * or loadBoxData reads the file again.
   */
  public static void clearBoxData() {
    boxIds = null;
    boxKeys = null;
    boxTypeIds = null;
    boxValues = null;
    boxAnimated = null;
    boxTypes = null;
    boxPositions = null;
    boxActions = null;
    boxItems = null;
    boxRewards = null;
    boxTypeImages = null;
  }
}
