import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A block of rich text laid out in lines inside (x, y, width, height), scrolled vertically.
 *
 * Text may carry colour markup: "<0xRRGGBB>...</>" sets the text colour, "<0xRRGGBB-0xRRGGBB>...</>"
 * the colour and an outline colour, "<1>...</>" the highlight colour; tags nest. Lines are broken at
 * the separator passed with the text and wherever the next character would pass the width. Images,
 * image cells and glyph numbers sit in the lines like words. An item added after setAnchor(RIGHT)
 * starts the part of the line that is right-aligned.
 */
public class Panel {
    /** highlight colour of "<1>" */
    private static final int HIGHLIGHT = 0xFF3000;

    private static final byte TEXT = 0, IMAGE = 1, FRAMES = 2;

    public int x, y, width, height;

    /** frame images added while DebugFlags.frameAnimation is on: Image[] per entry, their widths, their kinds */
    public Vector frameImages;
    public int[][] frameWidths;
    public byte[] frameKinds;

    /** lines: each a Vector of Object[] items {int[] {x, w, h, fg, outline, frameW, frameH, frame, kind}, String|Image, byte[] glyphs} */
    private final Vector lines = new Vector();
    private int cursorX;
    private int anchor = Graphics.LEFT;
    private int rightStart = -1;
    private int scrollY;

    public Panel() {
        lines.addElement(new Vector());
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    /** Replaces the content with text broken at sep. */
    public void setText(String text, String sep, int color) {
        lines.removeAllElements();
        lines.addElement(new Vector());
        cursorX = 0;
        rightStart = -1;
        anchor = Graphics.LEFT;
        scrollY = 0;
        addText(text, sep, color);
    }

    /** Anchor of the next items: RIGHT starts the right-aligned part of the line. */
    public void setAnchor(int a) {
        anchor = a;
    }

    public void addText(String text, int color) {
        addText(text, null, color, -1);
    }

    public void addText(String text, String sep, int color) {
        addText(text, sep, color, -1);
    }

    public void addText(String text, int color, int outline) {
        addText(text, null, color, outline);
    }

    public void addLine(String text, String sep, int color) {
        addText(text, sep, color, -1);
        newLine((byte) 0);
    }

    private void addText(String text, String sep, int color, int outline) {
        if (text == null) {
            return;
        }
        int[] colorStack = {color};
        int[] outlineStack = {outline};
        int depth = 0;
        StringBuffer run = new StringBuffer();
        int runW = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (sep != null && sep.length() > 0 && text.startsWith(sep, i)) {
                flush(run, colorStack[depth], outlineStack[depth]);
                runW = 0;
                newLine((byte) 0);
                i += sep.length() - 1;
                continue;
            }
            if (c == '<') {
                int close = text.indexOf('>', i);
                String tag = close < 0 ? null : text.substring(i + 1, close);
                if (tag != null && (tag.equals("/") || tag.startsWith("0x") || isDigits(tag))) {
                    flush(run, colorStack[depth], outlineStack[depth]);
                    runW = 0;
                    if (tag.equals("/")) {
                        if (depth > 0) {
                            depth--;
                        }
                    } else {
                        int fg;
                        int out = -1;
                        int dash = tag.indexOf('-');
                        if (dash > 0) {
                            fg = ArrayUtil.parseInt(tag.substring(0, dash));
                            out = ArrayUtil.parseInt(tag.substring(dash + 1));
                        } else {
                            fg = tag.startsWith("0x") ? ArrayUtil.parseInt(tag) : HIGHLIGHT;
                        }
                        depth++;
                        if (depth >= colorStack.length) {
                            colorStack = ArrayUtil.append(colorStack, 0);
                            outlineStack = ArrayUtil.append(outlineStack, 0);
                        }
                        colorStack[depth] = fg;
                        outlineStack[depth] = out;
                    }
                    i = close;
                    continue;
                }
            }
            int cw = ArrayUtil.font.charWidth(c);
            if (width > 0 && cursorX + runW + cw > width && cursorX + runW > 0) {
                flush(run, colorStack[depth], outlineStack[depth]);
                runW = 0;
                newLine((byte) 0);
            }
            run.append(c);
            runW += cw;
        }
        flush(run, colorStack[depth], outlineStack[depth]);
    }

    private static boolean isDigits(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    private void flush(StringBuffer run, int fg, int outline) {
        if (run.length() == 0) {
            return;
        }
        String s = run.toString();
        run.setLength(0);
        add(TEXT, s, null, ArrayUtil.font.stringWidth(s), ArrayUtil.fontHeight, fg, outline, 0, 0, 0);
    }

    private void add(byte kind, Object content, byte[] glyphs, int w, int h, int fg, int outline, int fw, int fh,
            int frame) {
        Vector line = (Vector) lines.lastElement();
        if ((anchor & Graphics.RIGHT) != 0 && rightStart < 0) {
            rightStart = line.size();
        }
        line.addElement(new Object[]{new int[]{cursorX, w, h, fg, outline, fw, fh, frame, kind}, content, glyphs});
        cursorX += w;
    }

    /** Cell frame of img cut into frameW x frameH cells. */
    public void addImage(Image img, int frameW, int frameH, int frame) {
        if (img == null) {
            return;
        }
        add(IMAGE, img, null, frameW, frameH, 0, 0, frameW, frameH, frame);
    }

    /** A glyph number (glyph indices of a horizontal strip) taking at least minWidth pixels. */
    public void addFrames(Image glyphs, int glyphW, int glyphH, byte[] seq, int minWidth) {
        if (glyphs == null || seq == null) {
            return;
        }
        add(FRAMES, glyphs, seq, Math.max(minWidth, seq.length * glyphW), glyphH, 0, 0, glyphW, glyphH, 0);
    }

    /** Moves the insertion point dx pixels to the right. */
    public void moveX(int dx) {
        cursorX += dx;
    }

    public void newLine() {
        newLine((byte) 0);
    }

    /** Ends the current line (shifting its right-aligned part to the right edge) and starts a new one. */
    public void newLine(byte extra) {
        Vector line = (Vector) lines.lastElement();
        if (rightStart >= 0 && width > cursorX) {
            int dx = width - cursorX;
            for (int i = rightStart; i < line.size(); i++) {
                ((int[]) ((Object[]) line.elementAt(i))[0])[0] += dx;
            }
        }
        lines.addElement(new Vector());
        cursorX = 0;
        rightStart = -1;
        anchor = Graphics.LEFT;
    }

    public int getLineCount() {
        int n = lines.size();
        // an empty last line (after a final break) is not counted
        if (n > 1 && ((Vector) lines.lastElement()).isEmpty()) {
            n--;
        }
        return n;
    }

    public short getLineWidth(int line) {
        Vector v = (Vector) lines.elementAt(line);
        int w = 0;
        for (int i = 0; i < v.size(); i++) {
            int[] m = (int[]) ((Object[]) v.elementAt(i))[0];
            w = Math.max(w, m[0] + m[1]);
        }
        return (short) w;
    }

    public short getLineHeight(int line) {
        Vector v = (Vector) lines.elementAt(line);
        int h = ArrayUtil.fontHeight;
        for (int i = 0; i < v.size(); i++) {
            h = Math.max(h, ((int[]) ((Object[]) v.elementAt(i))[0])[2]);
        }
        return (short) h;
    }

    public int getContentHeight() {
        int h = 0;
        for (int i = getLineCount() - 1; i >= 0; i--) {
            h += getLineHeight(i);
        }
        return h;
    }

    /** Draws line number line with its top left corner at (x, y). */
    public void drawLine(Graphics g, int line, int x, int y, int anchor) {
        Vector v = (Vector) lines.elementAt(line);
        int lh = getLineHeight(line);
        g.setFont(ArrayUtil.font);
        for (int i = 0; i < v.size(); i++) {
            Object[] item = (Object[]) v.elementAt(i);
            int[] m = (int[]) item[0];
            int ix = x + m[0];
            int iy = y + (lh - m[2]) / 2;
            int kind = m[8];
            if (kind == TEXT) {
                if (m[4] != -1) {
                    ArrayUtil.drawOutlined(g, (String) item[1], ix, iy, m[3], m[4], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(m[3]);
                    g.drawString((String) item[1], ix, iy, Graphics.TOP | Graphics.LEFT);
                }
            } else if (kind == IMAGE) {
                ArrayUtil.drawImageFrame(g, (Image) item[1], m[5], m[6], m[7], ix, iy, Graphics.TOP | Graphics.LEFT);
            } else {
                byte[] seq = (byte[]) item[2];
                for (int k = 0; k < seq.length; k++) {
                    ArrayUtil.drawImageFrame(g, (Image) item[1], m[5], m[6], seq[k], ix + k * m[5], iy,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Keeps the scroll position inside the content after a size change. */
    public void layout() {
        int max = Math.max(0, getContentHeight() - height);
        if (scrollY > max) {
            scrollY = max;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /** Draws the visible lines clipped to the box and, when the content is taller, a scroll bar gap pixels to its right. */
    public void paint(Graphics g, int gap) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        int ly = y - scrollY;
        int n = getLineCount();
        for (int i = 0; i < n && ly < y + height; i++) {
            int lh = getLineHeight(i);
            if (ly + lh > y) {
                drawLine(g, i, x, ly, 0);
            }
            ly += lh;
        }
        g.setClip(cx, cy, cw, ch);
        int content = getContentHeight();
        if (content > height && height > 0) {
            ArrayUtil.drawScrollBar(g, x + width + gap, y, height, 0x404040, 0xFFFFFF, height * 100 / content,
                    scrollY * 100 / (content - height), Math.max(1, ArrayUtil.scrollBarWidth - gap));
        }
    }

    /** Scrolls one font line up (dir Canvas.UP) or down (dir Canvas.DOWN). */
    public void scroll(int dir) {
        if (dir == Canvas.UP) {
            scrollY -= ArrayUtil.fontHeight;
        } else if (dir == Canvas.DOWN) {
            scrollY += ArrayUtil.fontHeight;
        }
        layout();
    }

    public boolean isAtEnd() {
        return scrollY + height >= getContentHeight();
    }
}
