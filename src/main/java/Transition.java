import javax.microedition.lcdui.Graphics;

/**
 * Block transition: the area is cut into square blocks, each drawn as a white square that grows
 * by one pixel per frame, row by row, until it fills its block.
 */
public final class Transition {
    private int x, y, w, h, block;
    private int step;

    public void init(int x, int y, int w, int h, int blockSize) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.block = blockSize < 1 ? 1 : blockSize;
        this.step = 0;
    }

    public void draw(Graphics g) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setColor(0xFFFFFF);
        int rows = (h + block - 1) / block;
        for (int r = 0; r < rows; r++) {
            // each row starts two frames after the one above it
            int s = step - r * 2;
            if (s <= 0) {
                break;
            }
            if (s > block) {
                s = block;
            }
            for (int bx = x; bx < x + w; bx += block) {
                int cx = bx + block / 2;
                int cy = y + r * block + block / 2;
                g.fillRect(cx - s / 2, cy - s / 2, s, s);
            }
        }
        step++;
    }
}
