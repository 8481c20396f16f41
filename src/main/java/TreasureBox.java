import javax.microedition.lcdui.Graphics;

public final class TreasureBox extends MapObject
{
  private static byte[] boxTypeIds;
  private static String[] boxTypeImages;
  static short boxCount;
  static short[] boxKeys;
  static short[] boxIds;
  private static byte[] boxTypes;
  private static short[][] boxPositions;
  private static byte[] boxAnimated;
  private static byte[] boxValues;
  private static short[][][] boxActions;
  static int[][] boxItems;
  static int[][] boxRewards;
  byte openState;
  short bonusGold;
  short[][] bonusItems;
  short[][] bonusEffects;
  byte boxType;
  private short[] frame;

  public TreasureBox(int id)
  {
    this.boxId = ((short)id); int j; if (boxIds == null) loadBoxData();

    int index = -1;
    for (j = 0; (id > 0) && (boxIds != null) && (j < boxIds.length); j++) {
      if (boxIds[j] != id)
        continue;
      index = j;

      break;
    }

    if (index >= 0) {
      this.boxType = boxTypes[index];
      this.animated = (boxAnimated[index] == 1);
      if (this.animated) {
        // find the animation file registered for this box type
        for (j = 0; (boxTypeIds != null) && (boxTypeImages != null) && (j < boxTypeIds.length); j++) {
          if (boxTypeIds[j] != this.boxType)
            continue;
          String imageName = boxTypeImages[j];
          if (imageName.endsWith("av")) {
            this.animation = new AnimationPlayer();
            this.animation.loadPair("/box/" + imageName, "pics", 0);
            this.animation.setFrame(Math.abs(Game.random.nextInt()) % this.animation.getFrameCount());
            this.mediaType = 1;
          }

          break;
        }

        if (this.animation != null) this.frame = this.animation.getBounds();
        if (this.frame != null) {
          this.frameWidth = this.frame[2];
          this.frameHeight = this.frame[3];
        }
      }
      if (GameUtil.containsValue(PlayerData.openedBoxes, id)) {
        this.openState = 1;
        if (this.animation != null) this.animation.setFrame(this.animation.getFrameCountOf(1) - 1);
      }
      else {
        this.openState = 0;
        short[][] actions = boxActions[index]; for (j = 0; (actions != null) && (j < actions.length); j++)
          if (actions[j][0] == 1)
            this.bonusGold = ((short)(this.bonusGold + actions[j][1]));
          else if (actions[j][0] == 2)
            this.bonusItems = GameUtil.append(this.bonusItems, new short[] { actions[j][1], actions[j][2] });
          else if (actions[j][0] == 3)
            this.bonusEffects = GameUtil.append(this.bonusEffects, new short[] { actions[j][1], actions[j][2], actions[j][3] });
      }
      short[] position = boxPositions[index];
      setPosition(position[0], position[1]);
      this.timer = 12;
    }
  }

  public final void drawBox(Graphics graphics)
  {
    if ((!this.animated) || (this.animation == null)) return;
    this.animation.setSequence(this.openState);
    this.animation.draw(graphics);
    if (this.openState == 1) {
      if (Game.canvas.tick % 2 != 0) return; this.animation.nextFrame(false); return;
    }
    if (Game.canvas.tick % 2 != 0) return; this.animation.nextFrame(true);
  }

  public final void setPosition(int x, int y)
  { this.x = ((short)x);
    this.y = ((short)y);
    if (this.animation != null) this.animation.setPosition(this.x, this.y); }


  public final short[] getFrameAt(int index) {
    if (this.animation != null) {
      return this.animation.collectBoxes(0, index);
    }
    return null;
  }

  public final void drawEffects(Graphics graphics) {
    if (this.animation != null)
      this.animation.drawBoxes(graphics);
  }

  public static void loadBoxData() {
    if (boxKeys != null)
      return;
    String text = GameUtil.readText("/bin/treasureBox.txt");
    String[][] rows = GameUtil.parseTable(text, "type:", "typeEnd", null, "\t");
    clearBoxData();
    int j;
    if (rows != null) {
      for (j = 0; j < rows.length; j++) {
        boxTypeIds = GameUtil.append(boxTypeIds, GameUtil.parseByte(rows[j][0]));
        boxTypeImages = GameUtil.append(boxTypeImages, rows[j][1]);
      }
    }
    rows = GameUtil.parseTable(text, "box:", "end", null, "\t");
    if (rows != null) {
      boxCount = (short)rows.length;
      boxActions = new short[rows.length][][];
      boxItems = new int[rows.length][];
      boxRewards = new int[rows.length][]; for (j = 0; j < rows.length; j++) {
        boxKeys = GameUtil.append(boxKeys, GameUtil.parseShort(rows[j][0]));
        boxIds = GameUtil.append(boxIds, GameUtil.parseShort(rows[j][1]));
        boxTypes = GameUtil.append(boxTypes, GameUtil.parseByte(rows[j][2]));
        boxPositions = GameUtil.append(boxPositions, GameUtil.parseShortRows(rows[j][3], ","));
        boxAnimated = GameUtil.append(boxAnimated, GameUtil.parseByte(rows[j][4]));
        boxValues = GameUtil.append(boxValues, GameUtil.parseByte(rows[j][5]));
        if (!rows[j][6].equals("0")) {
          boxActions[j] = TextUtil.parseShortGrid(rows[j][6], "|", ",");
        }
        if (rows[j][7].equals("0")) continue;
        // entries starting with 1 are items, with 2 rewards
        int[][] grid = TextUtil.parseIntGrid(rows[j][7], "|", ","); for (int i = 0; (grid != null) && (i < grid.length); i++)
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
