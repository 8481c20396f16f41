/*
 * Draws a labelled check box as one scene-object row: a square with a one-pixel outline, an
 * optional tick plotted pixel by pixel, and the label to its right. update places it at full width
 * inside a container below the content already there. When active, the row gets a bordered
 * highlight and the text and fill colors swap roles.
 */
import javax.microedition.lcdui.Graphics;

public final class CheckBox extends SceneObject {
   private String label;
   private boolean checked;
   // 勾选标记的点坐标 (x, y) 对
   private static final byte[] checkPath = new byte[]{0, 6, 1, 5, 2, 6, 2, 7, 3, 8, 4, 6, 4, 7, 5, 4, 5, 5, 6, 2, 6, 3, 7, 0, 7, 1};

   public CheckBox(String label) {
      super(true);
      this.label = label;
   }

   public final void draw(Graphics graphics) {
      int textColor = 16777215;
      int fillColor = 4077616;
      // Active rows get a filled rectangle over the whole area, with a second fill inset by one
      // pixel.
      if(this.active) {
         graphics.setColor(0);
         graphics.fillRect(this.x, this.y, this.width, this.height);
         graphics.setColor(16760131);
         graphics.fillRect(this.x + 1, this.y + 1, this.width - 2, this.height - 2);
         textColor = 4077616;
         fillColor = 16760131;
      }

      // The box is a square one row high (ArrayUtil.size), with an outer square inset 2 and an
      // inner one inset 3, leaving a one-pixel frame.
      byte boxSize = (byte)ArrayUtil.size;
      graphics.setColor(textColor);
      graphics.fillRect(this.x + 2, this.y + 2, boxSize - 4, boxSize - 4);
      graphics.setColor(fillColor);
      graphics.fillRect(this.x + 3, this.y + 3, boxSize - 6, boxSize - 6);
      if(this.checked) {
         // Centres the 8-pixel tick; with boxSize 16 the offset is 4.
         int markX = this.x + (boxSize - 8) / 2;
         int markY = this.y + (boxSize - 8) / 2;
         graphics.setColor(textColor);
         int i = 0;

         while(i < checkPath.length - 1) {
            // Equal endpoints make each drawLine plot a single pixel.
            graphics.drawLine(markX + checkPath[i], markY + checkPath[i + 1], markX + checkPath[i], markY + checkPath[i + 1]);
            i += 2;
         }
      }

      graphics.setColor(textColor);
      // Anchor 20 is Graphics.TOP | LEFT.
      graphics.drawString(this.label, this.x + boxSize + 2, this.y, 20);
   }

   public final void update(GameWorld container) {
      this.owner = container;
      this.x = container.getMargin();
      this.y = (short)(container.getContentTop() + container.getTotalHeight());
      // Width drops by the margin on both sides; for example, a 240-pixel container with margin 5
      // gives 230.
      this.width = (short)(container.getWidth() - (container.getMargin() << 1));
      this.height = ArrayUtil.size;
   }

   public final void setChecked(boolean checked) {
      this.checked = checked;
   }
}
