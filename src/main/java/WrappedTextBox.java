/*
 * Shows text inside a clipped box with a typewriter reveal, either as horizontal lines or as
 * vertical columns read top to bottom. setText wraps the text and resets the cursor held in
 * lineIndex and charIndex. Each drawText call moves that cursor one character on even ticks, then
 * draws every earlier line in full and the current line up to the cursor. Once the cursor passes
 * the clip, the text scrolls by whole lines or columns. Callers poll isRevealed to learn when the
 * last character is showing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedTextBox
{
  /**
   * Clip rectangle; text is also drawn from its top-left corner.
   */
  private short clipX;
  private short clipY;
  private short clipWidth;
  private short clipHeight;
  private String[] lines;
  /**
   * Reveal cursor: the line being typed and the index of its last shown character. Both are bytes,
   * so line counts and line lengths are covered up to 128.
   */
  private byte lineIndex;
  private byte charIndex;
  private byte lastLineIndex;
  private int textColor = 16777215;
  private int borderColor = 923716;
  private boolean visible = true;
  /**
   * scrollDirection 0 draws lines, 1 columns from the left, 2 columns from the right. charSpan is
   * the step between columns, one character width plus 8 pixels. revealing stays true while
   * drawText still has characters to uncover.
   */
  private byte scrollDirection; private int charSpan = ArrayUtil.charWidth + 8; private boolean revealing;
  /**
   * True only when the cursor rests on the last character of the last line; with no lines it is
   * false. An exception while indexing is printed and counted as revealed.
   */
  public final boolean isRevealed() {
    try {
      if ((this.lineIndex != this.lastLineIndex) || (this.lines == null) || (this.charIndex != this.lines[this.lastLineIndex].length() - 1))
        return false;
      return true;
    }
    catch (Exception e) {
      e.printStackTrace(); }
    return true;
  }

  public final void setColors(int textColor, int borderColor)
  {
    this.textColor = textColor;
    this.borderColor = borderColor;
  }

  /**
   * Stores the clip and direction and restarts the reveal at the first character. Direction 0
   * wraps by width with ArrayUtil.wrapText; other directions split on "|" and wrap each paragraph
   * by height into columns.
   */
  public final void setText(String text, int direction, int x, int y, int width, int height)
  {
    this.clipX = ((short)x);
    this.clipY = ((short)y);
    this.clipWidth = ((short)width);
    this.clipHeight = ((short)height);
    this.scrollDirection = ((byte)direction);
    this.lines = null;
    this.revealing = false;
    this.lineIndex = 0;
    this.charIndex = 0;
    if (this.scrollDirection == 0) {
      this.lines = ArrayUtil.wrapText(text, "|", width);
    } else {
      // vertical text: each column is limited by the box height
      int maxLength = height; String separator = "|"; String[] wrapped = null;

      String[] paragraphs = ArrayUtil.split(text, separator);
      Vector pieces = new Vector();
      for (int p = 0; (paragraphs != null) && (p < paragraphs.length); p++) {
        // A paragraph yields no pieces when height is zero or negative, and one empty piece when
        // it is empty.
        String[] parts = wrapLines(paragraphs[p], maxLength);
        for (int k = 0; (parts != null) && (k < parts.length); k++)
          pieces.addElement(parts[k]);
      }
      if (pieces.size() > 0) {
        wrapped = new String[pieces.size()];
        pieces.copyInto(wrapped);
      }
      this.lines = wrapped;
    }
    // When wrapping produced nothing, lines stays null and revealing stays false, so drawText
    // draws no text.
    if (this.lines == null) return;
    this.lastLineIndex = ((byte)(this.lines.length - 1));
    this.revealing = true;
  }

  public final void drawText(Graphics graphics)
  {
    int scrollY = 0; int scrollX = 0;
    // A hidden box returns before the reveal step, so its cursor does not advance either.
    if (!this.visible) return;
    graphics.setColor(this.textColor);
    graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    WrappedTextBox box;
    // reveal one more character every other tick
    if (GameMain.instance.tick % 2 == 0) {
      // The cursor moves at most one character per two ticks, and only while drawText is being
      // called. It walks to a line's last character, then jumps to index 0 of the next line;
      // revealing stops at the last line's last character.
      box = this;
      if (box.revealing) {
        if (box.charIndex < box.lines[box.lineIndex].length() - 1)
          box.charIndex += 1;
        else if (box.lineIndex < box.lastLineIndex) {
          box.lineIndex += 1;
          box.charIndex = 0;
        }
        if ((box.lineIndex >= box.lastLineIndex) && (box.charIndex >= box.lines[(box.lines.length - 1)].length() - 1))
          box.revealing = false;
      } 
    }
    if (this.scrollDirection == 0) {
      // Scroll up by the overflow rounded up to whole lines. With fontHeight 12, clipHeight 50 and
      // lineIndex 4, the overflow is 60 - 50 = 10, rounded up to one line, so scrollY is -12.
      if ((this.lineIndex + 1) * ArrayUtil.fontHeight > this.clipHeight)
        scrollY = -(ArrayUtil.fontHeight * (((this.lineIndex + 1) * ArrayUtil.fontHeight - this.clipHeight) / ArrayUtil.fontHeight + (((this.lineIndex + 1) * ArrayUtil.fontHeight - this.clipHeight) % ArrayUtil.fontHeight == 0 ? 0 : 1)));
      graphics.translate(0, scrollY);
      for (int j = 0; j <= this.lastLineIndex; j++)
        if ((this.lines != null) && (j < this.lines.length))
        {
          // Earlier lines are drawn whole, the cursor line through charIndex, later lines not at
          // all. Each is drawn only if, after scrolling, it overlaps the clip vertically. On model
          // N7370 plain drawString replaces the outlined text, and anchor 20 is TOP|LEFT.
          if (j < this.lineIndex) {
            if ((this.clipY + j * ArrayUtil.fontHeight + scrollY < this.clipY + this.clipHeight) && (this.clipY + j * ArrayUtil.fontHeight + ArrayUtil.fontHeight + scrollY > this.clipY))
              if (!DebugFlags.model.equals("N7370"))
                ArrayUtil.drawOutlined(graphics, this.lines[j], this.clipX, this.clipY + j * ArrayUtil.fontHeight, this.textColor, this.borderColor, 20);
              else
                graphics.drawString(this.lines[j], this.clipX, this.clipY + j * ArrayUtil.fontHeight, 20);
          }
          else if ((j == this.lineIndex) && 
            (this.clipY + j * ArrayUtil.fontHeight + scrollY < this.clipY + this.clipHeight) && (this.clipY + j * ArrayUtil.fontHeight + ArrayUtil.fontHeight + scrollY > this.clipY))
            if (!DebugFlags.model.equals("N7370"))
              ArrayUtil.drawOutlined(graphics, this.lines[j].substring(0, this.charIndex + 1), this.clipX, this.clipY + j * ArrayUtil.fontHeight, this.textColor, this.borderColor, 20);
            else
              graphics.drawString(this.lines[j].substring(0, this.charIndex + 1), this.clipX, this.clipY + j * ArrayUtil.fontHeight, 20);
        }
      // Undoes the translation so later drawing on this Graphics is not shifted.
      graphics.translate(0, -scrollY);
    } else if (this.scrollDirection == 1) {
      // Columns advance left to right at clipX + j * charSpan, and overflow shifts the view left
      // by whole columns. With charSpan 18, clipWidth 50 and lineIndex 2, the overflow is 54 - 50
      // = 4, rounded up to one column, so scrollX is -18.
      if ((this.lineIndex + 1) * this.charSpan > this.clipWidth)
        scrollX = -(this.charSpan * (((this.lineIndex + 1) * this.charSpan - this.clipWidth) / this.charSpan + (((this.lineIndex + 1) * this.charSpan - this.clipWidth) % this.charSpan == 0 ? 0 : 1)));
      graphics.translate(scrollX, 0);
      for (int j = 0; j <= this.lastLineIndex; j++)
        if ((this.lines != null) && (j < this.lines.length))
        {
          short pos;
          if (j < this.lineIndex) {
            // Characters stack downward one fontHeight apart; pos is always below the line length,
            // so pos % (length + 1) equals pos.
            for (pos = 0; pos < this.lines[j].length(); pos = (short)(pos + 1)) {
              char ch = this.lines[j].charAt(pos);
              if (!DebugFlags.model.equals("N7370"))
                ArrayUtil.drawChar(graphics, ch, this.clipX + j * this.charSpan, this.clipY + pos % (this.lines[j].length() + 1) * ArrayUtil.fontHeight, this.textColor, this.borderColor, 20);
              else
                graphics.drawChar(ch, this.clipX + j * this.charSpan, this.clipY + pos % (this.lines[j].length() + 1) * ArrayUtil.fontHeight, 20);
            }
          } else if (j == this.lineIndex) {
            // Only the characters up to charIndex of the cursor column are drawn.
            for (pos = 0; (pos <= this.charIndex) && (pos < this.lines[j].length()); pos = (short)(pos + 1)) {
              char ch = this.lines[j].charAt(pos);
              if (!DebugFlags.model.equals("N7370"))
                ArrayUtil.drawChar(graphics, ch, this.clipX + j * this.charSpan, this.clipY + pos % (this.lines[j].length() + 1) * ArrayUtil.fontHeight, this.textColor, this.borderColor, 20);
              else
                graphics.drawChar(ch, this.clipX + j * this.charSpan, this.clipY + pos % (this.lines[j].length() + 1) * ArrayUtil.fontHeight, 20);
            }
          }
        }
      graphics.translate(-scrollX, 0);
    } else if (this.scrollDirection == 2) {
      // Column j sits at clipX + clipWidth - (j + 1) * charSpan, so columns grow leftward and
      // overflow shifts the view right by the same rounded-up count of columns.
      if ((this.lineIndex + 1) * this.charSpan > this.clipWidth)
        scrollX = this.charSpan * (((this.lineIndex + 1) * this.charSpan - this.clipWidth) / this.charSpan + (((this.lineIndex + 1) * this.charSpan - this.clipWidth) % this.charSpan == 0 ? 0 : 1));
      graphics.translate(scrollX, 0);
      for (int j = 0; j <= this.lastLineIndex; j++)
        if ((this.lines != null) && (j < this.lines.length))
        {
          short pos;
          if (j < this.lineIndex) {
            for (pos = 0; pos < this.lines[j].length(); pos = (short)(pos + 1)) {
              char ch = this.lines[j].charAt(pos);
              if (!DebugFlags.model.equals("N7370"))
                ArrayUtil.drawChar(graphics, ch, this.clipX + this.clipWidth - (j + 1) * this.charSpan, this.clipY + pos % (this.lines[j].length() + 1) * ArrayUtil.fontHeight, this.textColor, this.borderColor, 20);
              else
                graphics.drawChar(ch, this.clipX + this.clipWidth - (j + 1) * this.charSpan, this.clipY + pos % (this.lines[j].length() + 1) * ArrayUtil.fontHeight, 20);
            }
          } else if (j == this.lineIndex) {
            for (pos = 0; (pos <= this.charIndex) && (pos < this.lines[j].length()); pos = (short)(pos + 1)) {
              char ch = this.lines[j].charAt(pos);
              if (!DebugFlags.model.equals("N7370"))
                ArrayUtil.drawChar(graphics, ch, this.clipX + this.clipWidth - (j + 1) * this.charSpan, this.clipY + pos % (this.lines[j].length() + 1) * ArrayUtil.fontHeight, this.textColor, this.borderColor, 20);
              else
                graphics.drawChar(ch, this.clipX + this.clipWidth - (j + 1) * this.charSpan, this.clipY + pos % (this.lines[j].length() + 1) * ArrayUtil.fontHeight, 20);
            }
          }
        }
      graphics.translate(-scrollX, 0);
    }
    // The clip is set to the whole screen, not back to whatever it was before the call.
    graphics.setClip(0, 0, GameMain.instance.getWidth(), GameMain.instance.getHeight());
  }

  // Splits the text into pieces whose character count fits the given length.
  private static String[] wrapLines(String text, int maxLength) {
    // maxLength is in pixels: a piece fits while its character count times ArrayUtil.charWidth
    // stays within it.
    if (maxLength <= 0)
      return null;
    if ((text == null) || (text.equals("")))
      return new String[] { "" };
    String[] result = null;
    StringBuffer buffer = new StringBuffer("");

    // Greedy fill: a character that overflows is removed, the buffer becomes a piece, and j--
    // makes the loop retry it in an empty buffer. With charWidth 10 and maxLength 25, "abcde"
    // gives "ab", "cd" and "e".
    for (int j = 0; j < text.length(); j++) {
      buffer.append(text.charAt(j));
      if (buffer.length() * ArrayUtil.charWidth <= maxLength)
        continue;
      buffer.deleteCharAt(buffer.length() - 1);
      // The result grows by one slot per piece, copying the earlier pieces across.
      if (result == null) {
        result = new String[1];
      }
      else {
        String[] grown = new String[result.length + 1];
        System.arraycopy(result, 0, grown, 0, result.length);
        result = grown;
      }
      result[(result.length - 1)] = buffer.toString();
      buffer.delete(0, buffer.length());
      j--;
    }

    // Whatever remains in the buffer becomes the final piece.
    if (buffer.length() > 0) {
      if (result == null) {
        result = new String[1];
      }
      else {
        String[] grown = new String[result.length + 1];
        System.arraycopy(result, 0, grown, 0, result.length);
        result = grown;
      }
      result[(result.length - 1)] = buffer.toString();
    }

    return result;
  }
}
