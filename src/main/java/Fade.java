import javax.microedition.lcdui.Graphics;

/**
 * Fade from black: each draw covers the area with black whose alpha drops by 8 per frame until the
 * area is clear. reset() starts again from full black.
 */
public final class Fade {
    private static int alpha = 255;
    private static int[] row;

    public static void draw(Graphics g, int x, int y, int w, int h) {
        if (alpha <= 0 || w <= 0 || h <= 0) {
            return;
        }
        if (row == null || row.length != w) {
            row = new int[w];
        }
        int argb = alpha << 24;
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
        alpha -= 8;
    }

    public static void reset() {
        alpha = 255;
    }
}
