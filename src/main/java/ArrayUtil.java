import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text and table parsing, array helpers, drawing helpers and the UI font metrics.
 *
 * Data files: sections run from a line holding only the start tag to the first line holding only
 * the end tag; table rows are the non-blank lines of a section, columns split on TAB; key/value
 * entries are lines "key=value" (or "key:value"); lists are comma-separated.
 */
public final class ArrayUtil {

    // ---------------------------------------------------------------- UI metrics and state

    /** UI font and its metrics */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    /** pixel width of one CJK character */
    public static int charWidth = font.charWidth('\u4e2d');
    /** height of a CheckBox row and side of its square */
    public static short size = (short) fontHeight;
    /** pixels the typewriter clip widens per tick */
    public static int textRevealStep = charWidth / 2;
    /** room reserved for a vertical scroll bar */
    public static int scrollBarWidth = 6;
    /** current touch area {x,y,w,h} for continue/skip */
    public static int[] touchRect;
    /** yes/no button art, loaded by ConfirmDialog */
    public static Image yesNoImage;

    // number glyph sets (an image strip of 12 glyphs, and its glyph width and height)
    /** set 7 */
    public static Image digits7;
    public static int digits7W, digits7H;
    /** set 8 */
    public static Image digits8;
    public static int digits8W;
    /** set 8 again */
    public static Image skillDigits;
    public static int skillDigitW, skillDigitH;
    /** set 9 */
    public static Image digits9;
    public static int digits9W, digits9H;
    /** fire-gate requirement amounts: set 9 again */
    public static Image gateDigits;
    public static int gateDigitW, gateDigitH;

    private static final Random random = new Random();

    private static String marqueeText;
    private static int marqueeOffset;

    // ---------------------------------------------------------------- scalar and list parsing

    public static byte parseByte(String s) {
        return (byte) parseInt(s);
    }

    public static short parseShort(String s) {
        return (short) parseInt(s);
    }

    /** Decimal, or hex with "0x"/"#"; 0 for null, empty or invalid text. */
    public static int parseInt(String s) {
        return (int) parseLong(s);
    }

    public static long parseLong(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        int radix = 10;
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
            radix = 16;
        } else if (s.startsWith("#")) {
            s = s.substring(1);
            radix = 16;
        } else if (s.startsWith("+")) {
            s = s.substring(1);
        }
        try {
            return Long.parseLong(s, radix);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Pieces between separators (empty pieces kept); null for null text. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return null;
        }
        Vector v = new Vector();
        int from = 0;
        int at;
        while (sep != null && sep.length() > 0 && (at = s.indexOf(sep, from)) >= 0) {
            v.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        v.addElement(s.substring(from));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    public static short[] splitShorts(String s, String sep) {
        String[] p = split(s, sep);
        if (p == null) {
            return null;
        }
        short[] out = new short[p.length];
        for (int i = 0; i < p.length; i++) {
            out[i] = parseShort(p[i]);
        }
        return out;
    }

    public static byte[] splitBytes(String s, String sep) {
        String[] p = split(s, sep);
        if (p == null) {
            return null;
        }
        byte[] out = new byte[p.length];
        for (int i = 0; i < p.length; i++) {
            out[i] = parseByte(p[i]);
        }
        return out;
    }

    public static int[] parseIntArray(String s, String sep) {
        String[] p = split(s, sep);
        if (p == null) {
            return null;
        }
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            out[i] = parseInt(p[i]);
        }
        return out;
    }

    /** "1,2|3,4,5" -> {{1,2},{3,4,5}}; null for null text. */
    public static short[][] parseShortTable(String s, String rowSep, String colSep) {
        String[] rows = split(s, rowSep);
        if (rows == null) {
            return null;
        }
        short[][] out = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = splitShorts(rows[i], colSep);
        }
        return out;
    }

    public static int[][] parseIntTable(String s, String rowSep, String colSep) {
        String[] rows = split(s, rowSep);
        if (rows == null) {
            return null;
        }
        int[][] out = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = parseIntArray(rows[i], colSep);
        }
        return out;
    }

    // ---------------------------------------------------------------- resources, sections, tables, keys

    /** Whole resource as bytes; null if it is missing. */
    public static byte[] readBytes(String path) {
        InputStream in = null;
        try {
            in = ArrayUtil.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Whole UTF-8 text resource without BOM; null if it is missing. */
    public static String readText(String path) {
        byte[] b = readBytes(path);
        if (b == null) {
            return null;
        }
        String s;
        try {
            s = new String(b, "UTF-8");
        } catch (Exception e) {
            s = new String(b);
        }
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
            s = s.substring(1);
        }
        return s;
    }

    /** Start index of the line whose trimmed text equals tag, searching from index from; -1 if none. */
    private static int findTagLine(String text, String tag, int from) {
        int len = text.length();
        while (from < len) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = len;
            }
            if (text.substring(from, end).trim().equals(tag)) {
                return from;
            }
            from = end + 1;
        }
        return -1;
    }

    /** Text between the start-tag line and the first end-tag line after it; null if either is missing. */
    public static String extractSection(String text, String startTag, String endTag) {
        if (text == null || startTag == null || endTag == null) {
            return null;
        }
        int start = findTagLine(text, startTag, 0);
        if (start < 0) {
            return null;
        }
        int body = text.indexOf('\n', start);
        if (body < 0) {
            return null;
        }
        body++;
        int end = findTagLine(text, endTag, body);
        if (end < 0) {
            return null;
        }
        return text.substring(body, end);
    }

    /** Rows (non-blank, trimmed lines, or pieces on rowSep) of a section split on colSep (TAB if null). */
    public static String[][] parseSections(String text, String startTag, String endTag, String rowSep, String colSep) {
        String section = extractSection(text, startTag, endTag);
        if (section == null) {
            return null;
        }
        String[] lines = split(section, rowSep == null ? "\n" : rowSep);
        String[][] rows = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() > 0) {
                rows = append(rows, split(line, colSep == null ? "\t" : colSep));
            }
        }
        return rows == null ? new String[0][] : rows;
    }

    public static String[][] parseSections(String text, String startTag, String endTag, String colSep) {
        return parseSections(text, startTag, endTag, null, colSep);
    }

    /** Value of the line "key=value" or "key:value"; null if there is none. */
    public static String getValue(String text, String key) {
        if (text == null || key == null) {
            return null;
        }
        int from = 0;
        int len = text.length();
        while (from < len) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = len;
            }
            String line = text.substring(from, end).trim();
            if (line.startsWith(key)) {
                String rest = line.substring(key.length()).trim();
                if (rest.length() > 0 && (rest.charAt(0) == '=' || rest.charAt(0) == ':')) {
                    return rest.substring(1).trim();
                }
            }
            from = end + 1;
        }
        return null;
    }

    public static byte getByte(String text, String key) {
        return parseByte(getValue(text, key));
    }

    public static short getShort(String text, String key) {
        return parseShort(getValue(text, key));
    }

    public static boolean getBoolean(String text, String key) {
        String v = getValue(text, key);
        return v != null && (v.equals("1") || v.equals("true"));
    }

    public static short[] getShorts(String text, String key) {
        return splitShorts(getValue(text, key), ",");
    }

    public static int[] getIntArray(String text, String key) {
        return parseIntArray(getValue(text, key), ",");
    }

    // ---------------------------------------------------------------- arrays

    public static byte[] append(byte[] a, int v) {
        int n = a == null ? 0 : a.length;
        byte[] out = new byte[n + 1];
        if (n > 0) {
            System.arraycopy(a, 0, out, 0, n);
        }
        out[n] = (byte) v;
        return out;
    }

    public static short[] append(short[] a, int v) {
        int n = a == null ? 0 : a.length;
        short[] out = new short[n + 1];
        if (n > 0) {
            System.arraycopy(a, 0, out, 0, n);
        }
        out[n] = (short) v;
        return out;
    }

    public static int[] append(int[] a, int v) {
        int n = a == null ? 0 : a.length;
        int[] out = new int[n + 1];
        if (n > 0) {
            System.arraycopy(a, 0, out, 0, n);
        }
        out[n] = v;
        return out;
    }

    public static String[] append(String[] a, String v) {
        int n = a == null ? 0 : a.length;
        String[] out = new String[n + 1];
        if (n > 0) {
            System.arraycopy(a, 0, out, 0, n);
        }
        out[n] = v;
        return out;
    }

    public static byte[][] append(byte[][] a, byte[] v) {
        int n = a == null ? 0 : a.length;
        byte[][] out = new byte[n + 1][];
        if (n > 0) {
            System.arraycopy(a, 0, out, 0, n);
        }
        out[n] = v;
        return out;
    }

    public static short[][] append(short[][] a, short[] v) {
        int n = a == null ? 0 : a.length;
        short[][] out = new short[n + 1][];
        if (n > 0) {
            System.arraycopy(a, 0, out, 0, n);
        }
        out[n] = v;
        return out;
    }

    public static int[][] append(int[][] a, int[] v) {
        int n = a == null ? 0 : a.length;
        int[][] out = new int[n + 1][];
        if (n > 0) {
            System.arraycopy(a, 0, out, 0, n);
        }
        out[n] = v;
        return out;
    }

    public static String[][] append(String[][] a, String[] v) {
        int n = a == null ? 0 : a.length;
        String[][] out = new String[n + 1][];
        if (n > 0) {
            System.arraycopy(a, 0, out, 0, n);
        }
        out[n] = v;
        return out;
    }

    public static Actor[] append(Actor[] a, Actor v) {
        int n = a == null ? 0 : a.length;
        Actor[] out = new Actor[n + 1];
        if (n > 0) {
            System.arraycopy(a, 0, out, 0, n);
        }
        out[n] = v;
        return out;
    }

    public static boolean contains(byte[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(short[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(int[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /** The array without its first element equal to value; unchanged if value is absent. */
    public static byte[] remove(byte[] a, int value) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == value) {
                byte[] out = new byte[a.length - 1];
                System.arraycopy(a, 0, out, 0, i);
                System.arraycopy(a, i + 1, out, i, a.length - i - 1);
                return out;
            }
        }
        return a;
    }

    // ---------------------------------------------------------------- math and geometry

    /** Random integer in min..max, both ends included. */
    public static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    public static int digitCount(int v) {
        return String.valueOf(v).length();
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static boolean intersects(short[] a, short[] b) {
        if (a == null || b == null) {
            return false;
        }
        return intersects(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    // ---------------------------------------------------------------- text drawing and UI

    /** s in outlineColor shifted 1 px each way, then in color on top. */
    public static void drawOutlined(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor) {
        if (s == null) {
            return;
        }
        g.setFont(font);
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawChar(Graphics g, char c, int x, int y, int color, int outlineColor, int anchor) {
        drawOutlined(g, String.valueOf(c), x, y, color, outlineColor, anchor);
    }

    /** Splits text on sep, then breaks each piece into lines no wider than maxWidth; null for null text. */
    public static String[] wrapText(String text, String sep, int maxWidth) {
        String[] pieces = split(text, sep);
        if (pieces == null) {
            return null;
        }
        String[] lines = null;
        for (int i = 0; i < pieces.length; i++) {
            String p = pieces[i];
            int start = 0;
            int w = 0;
            for (int j = 0; j < p.length(); j++) {
                int cw = font.charWidth(p.charAt(j));
                if (w + cw > maxWidth && j > start) {
                    lines = append(lines, p.substring(start, j));
                    start = j;
                    w = 0;
                }
                w += cw;
            }
            lines = append(lines, p.substring(start));
        }
        return lines;
    }

    /** Vertical bar: the track in trackColor, a thumb of thumbSizePct percent at thumbPosPct percent in thumbColor. */
    public static void drawScrollBar(Graphics g, int x, int y, int height, int trackColor, int thumbColor,
            int thumbSizePct, int thumbPosPct, int width) {
        g.setColor(trackColor);
        g.fillRect(x, y, width, height);
        int th = height * Math.max(0, Math.min(100, thumbSizePct)) / 100;
        if (th < 4) {
            th = Math.min(4, height);
        }
        int ty = y + (height - th) * Math.max(0, Math.min(100, thumbPosPct)) / 100;
        g.setColor(thumbColor);
        g.fillRect(x, ty, width, th);
    }

    /** Outlined marquee inside (x,y,w,h): moves step pixels every speed frames; restarts for a new text. */
    public static void drawScrollingText(Graphics g, String s, int x, int y, int w, int h, int step, int speed,
            int color, int outlineColor) {
        if (s == null) {
            return;
        }
        if (!s.equals(marqueeText)) {
            marqueeText = s;
            marqueeOffset = 0;
        }
        int tw = font.stringWidth(s) + 20;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int shift = marqueeOffset / Math.max(1, speed) * step;
        int sx = x - shift % tw;
        drawOutlined(g, s, sx, y, color, outlineColor, Graphics.TOP | Graphics.LEFT);
        drawOutlined(g, s, sx + tw, y, color, outlineColor, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
        marqueeOffset++;
    }

    /** img repeated left to right from x (rolled back into one image width) until width is covered, rows times down. */
    public static void drawTiled(Graphics g, int x, int y, int width, Image img, int transform, int rows) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        int start = x % iw;
        if (start > 0) {
            start -= iw;
        }
        for (int r = 0; r < rows; r++) {
            for (int xx = start; xx < width; xx += iw) {
                g.drawRegion(img, 0, 0, iw, ih, transform, xx, y + r * ih, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Yes (bit 1, left half of yesNoImage) and no (bit 2, right half) buttons standing on bottom. */
    public static void drawButtons(Graphics g, byte which, int left, int bottom, int right) {
        if (yesNoImage == null) {
            return;
        }
        int w = yesNoImage.getWidth() / 2;
        int h = yesNoImage.getHeight();
        if ((which & 1) != 0) {
            g.drawRegion(yesNoImage, 0, 0, w, h, Sprite.TRANS_NONE, left, bottom, Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((which & 2) != 0) {
            g.drawRegion(yesNoImage, w, 0, w, h, Sprite.TRANS_NONE, right, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** True while the key of gameAction is held in the canvas bit mask (1 << action). */
    public static boolean isKeyDown(int states, int gameAction) {
        return (states & (1 << gameAction)) != 0;
    }

    /** Drops the touch area of the screen that handled the last key. */
    public static void reset() {
        touchRect = null;
    }

    // ---------------------------------------------------------------- image frames and glyph numbers

    /** Cell frame of an image cut into frameW x frameH cells, left to right then top to bottom. */
    public static void drawImageFrame(Graphics g, Image img, int frameW, int frameH, int frame, int x, int y,
            int anchor) {
        if (img == null || frameW <= 0 || frameH <= 0 || frame < 0) {
            return;
        }
        int cols = Math.max(1, img.getWidth() / frameW);
        int sx = frame % cols * frameW;
        int sy = frame / cols * frameH;
        if (sx + frameW > img.getWidth() || sy + frameH > img.getHeight()) {
            return;
        }
        g.drawRegion(img, sx, sy, frameW, frameH, Sprite.TRANS_NONE, x, y, anchor);
    }

    /** value drawn with the glyphs of a horizontal strip (0-9, 10 '-'); anchor places the whole number. */
    public static void drawNumber(Graphics g, int value, int x, int y, Image glyphs, int glyphW, int glyphH,
            int anchor) {
        if (glyphs == null) {
            return;
        }
        byte[] seq = frameSequence(value);
        int total = seq.length * glyphW;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= total / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphH;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphH / 2;
        }
        for (int i = 0; i < seq.length; i++) {
            drawImageFrame(g, glyphs, glyphW, glyphH, seq[i], x + i * glyphW, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Glyph indices of the characters of value (digit d -> d, '-' -> 10). */
    public static byte[] frameSequence(int value) {
        String s = String.valueOf(value);
        byte[] seq = new byte[s.length()];
        for (int i = 0; i < seq.length; i++) {
            char c = s.charAt(i);
            seq[i] = (byte) (c == '-' ? 10 : c - '0');
        }
        return seq;
    }

    /** One sub-image per glyph of value. */
    public static Image[] splitFrames(int value, Image glyphs, int glyphW, int glyphH) {
        if (glyphs == null) {
            return null;
        }
        byte[] seq = frameSequence(value);
        Image[] out = new Image[seq.length];
        for (int i = 0; i < seq.length; i++) {
            out[i] = Image.createImage(glyphs, seq[i] * glyphW, 0, glyphW, glyphH, Sprite.TRANS_NONE);
        }
        return out;
    }

    /** Loads number glyph set 7, 8 or 9 (/sys/digits<set>.png, 12 glyphs side by side: 0-9, '-', '+'). */
    public static void loadTable(int set) {
        Image img = ImageLoader.loadImage("/sys/digits" + set + ".png", 0);
        if (img == null) {
            return;
        }
        int w = img.getWidth() / 12;
        int h = img.getHeight();
        if (set == 7) {
            digits7 = img;
            digits7W = w;
            digits7H = h;
        } else if (set == 8) {
            digits8 = img;
            digits8W = w;
            skillDigits = img;
            skillDigitW = w;
            skillDigitH = h;
        } else if (set == 9) {
            digits9 = img;
            digits9W = w;
            digits9H = h;
            gateDigits = img;
            gateDigitW = w;
            gateDigitH = h;
        }
    }
}
