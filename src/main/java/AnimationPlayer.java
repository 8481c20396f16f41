/*
 * Plays one frame at a time from a SpriteSheet at the inherited Actor position, tracking the
 * current sequence, the current frame and a mirror flag. The load methods build the sheet.
 * setSequence, setFrame and nextFrame move through frames while keeping the frame within the
 * current sequence's frame count. The draw methods render that frame, and the box methods shift
 * the sheet's boxes into screen coordinates, reflecting them about x when mirrored. Most queries
 * and draws fall back to null, 0 or nothing while no sheet is loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer extends Actor
{
    public SpriteSheet animation;

    /**
     * Index of the playing sequence in the sheet; setSequence ignores negative or out-of-range
     * values and leaves it as it was.
     */
    private short sequence;
    /**
     * Index of the shown frame within sequence; setSequence, setFrame and nextFrame keep it at or
     * below that sequence's last frame.
     */
    private short frame;

    /**
     * Passed to the loader at load time and to every draw and box query; drawWithOptions uses its
     * own mirror argument instead.
     */
    boolean mirrored;

    // Load with sprite file
    public final boolean loadPair(String animFile, String spriteFile, int layer) {
        // The current mirrored value goes into the loader, so the flag has to be set before
        // loading for the sheet to be built with it.
        animation = ImageLoader.loadAnimation(animFile, spriteFile, null, null, null, null, -1, mirrored, false, layer);
        if (animation != null)
            return true;
        else
            return false;
    }

    // Load without sprite file
    public final boolean load(String animFile, int layer) {
        animation = ImageLoader.loadAnimation(animFile, null, null, null, null, null, -1, mirrored, false, layer);
        if (animation != null)
            return true;
        else
            return false;
    }

    /**
     * ImageLoader is used only when both position arrays are null; if just one is null, the sheet
     * is built directly with loadFile and loadSprites, and the result then reflects only whether
     * the animation file loaded.
     */
    public final boolean loadCustom(String animFile, String spriteFile, String[] spritePaths, String[] spriteNames,
            int[] xPositions, int[] yPositions, int layer) {
        if (xPositions == null && yPositions == null) /* position arrays can be null */
        {
            animation = ImageLoader.loadAnimation(animFile, spriteFile, spritePaths, spriteNames, null, null, -1, mirrored, false, layer);
            if (animation != null)
                return true;
            else
                return false;
        }

        // The new sheet stays in animation even when loadFile fails and false is returned.
        animation = new SpriteSheet();
        if (animation.loadFile(animFile)) {
            animation.loadSprites(spriteFile, spritePaths, spriteNames, xPositions, yPositions, -1, mirrored, false, layer);
            return true;
        } else {
            return false;
        }
    }

    // Get animation box coords
    public final short[] getBoxes(int type) {
        if (animation != null) /* Check for null animation */
        {
            // Boxes are taken for the current sequence and frame and placed relative to the
            // actor's x and y.
            return animation.getBoxes(sequence, frame, x, y, type, mirrored);
        } else {
            return null;
        }
    }

    /**
     * Same as getBoxes but for any sequence and frame; drawBoxes calls it with the current ones.
     */
    private short[] getBoxesAt(int seq, int frameNo, int type) {
        if (animation != null) {
            return animation.getBoxes(seq, frameNo, x, y, type, mirrored);
        } else {
            return null;
        }
    }

    // Collects the boxes of the first group, filtered by type (0 = all types)
    public final short[] collectBoxes(int seq, int type) {
        // The result holds four shorts per matching box (x, y, width, height) and stays null when
        // nothing matches.
        short[] outBoxes = null;
        if (animation == null) {
            return null;
        }
        SpriteSheet sheet = animation;
        // Guards against a sheet with no box data or an empty first group.
        if (sheet.boxX != null && sheet.boxX.length > 0 && sheet.boxX[0] != null) {
            for (int j = 0; j < sheet.boxX[0].length; j++) {
                if (type == 0 || type == sheet.boxType[0][j]) {
                    // Grow the output by one box
                    if (outBoxes == null) {
                        outBoxes = new short[4];
                    } else {
                        // Each match copies into a new array four entries longer, so n matches
                        // cost n allocations.
                        short[] grown = new short[outBoxes.length + 4];
                        System.arraycopy(outBoxes, 0, grown, 0, outBoxes.length);
                        outBoxes = grown;
                    }
                    // Mirrored boxes reflect about the actor's x: with boxX 10, width 20 and x
                    // 100, the left edge becomes -(10+20)+100 = 70 instead of 110.
                    if (mirrored) {
                        outBoxes[outBoxes.length - 4] = (short) (-(sheet.boxX[0][j] + sheet.boxWidth[0][j]) + x);
                    } else {
                        outBoxes[outBoxes.length - 4] = (short) (sheet.boxX[0][j] + x);
                    }
                    outBoxes[outBoxes.length - 3] = (short) (sheet.boxY[0][j] + y);
                    outBoxes[outBoxes.length - 2] = sheet.boxWidth[0][j];
                    outBoxes[outBoxes.length - 1] = sheet.boxHeight[0][j];
                }
            }
        }
        return outBoxes;
    }

    public final void setSequence(int seq) {
        if (seq < 0)
            return;

        // An out-of-range seq leaves sequence unchanged, but the frame clamp below still runs
        // against the current sequence.
        if (seq <= getSequenceCount() - 1)
            sequence = (short) seq;

        // Clamps frame to the last frame of the sequence now in use, so frame 7 in a 5-frame
        // sequence becomes 4; a sequence reporting no frames leaves frame alone.
        if (frame > getFrameCountOf(sequence) - 1) {
            if (getFrameCountOf(sequence) - 1 >= 0) {
                frame = (short) (getFrameCountOf(sequence) - 1);
            }
        }
    }

    public final void setFrame(int newFrame) {
        // Only the upper bound is checked; a frame past the last index is ignored rather than
        // clamped.
        if (newFrame <= getFrameCountOf(sequence) - 1)
            frame = (short) newFrame;
    }

    public final int getFrame() {
        return frame;
    }

    public final int getSequence() {
        return sequence;
    }

    public final int getSequenceCount() {
        if (animation != null)
            return animation.getSequenceCount();
        else
            return 0;
    }

    public final int getFrameCount() {
        if (sequence < 0 || animation == null)
            return 0;
        else
            return animation.getFrameCount(sequence);
    }

    public final int getFrameCountOf(int seq) {
        if (sequence < 0 || animation == null)
            return 0;
        else
            return animation.getFrameCount(seq);
    }

    public final short[] getBounds() {
        // If it's not mirrored, just return bounds
        if (!mirrored) {
            return animation.getBounds();
        } else {
            // If it's mirrored, return coordinates for the opposite position
            short[] returnBounds = new short[4];

            short[] b = animation.getBounds();

            // Copy original y and height
            returnBounds[1] = b[1];
            returnBounds[3] = b[3];

            // Set mirrored X
            returnBounds[0] = (short) -(b[0] + b[2]);

            // Set mirrored width (same)
            returnBounds[2] = b[2];

            return returnBounds;
        }
    }

    public final void nextFrame(boolean infinite) {
        // At the last frame, infinite wraps back to frame 0; otherwise the frame stays there.
        if (frame < getFrameCountOf(sequence) - 1)
            frame++;
        else {
            if (infinite) {
                frame = 0;
            }
        }
    }

    public final void draw(Graphics g) {
        if (visible)
        {
            if (animation != null)
                animation.draw(g, sequence, frame, x, y, mirrored);
        }
    }

    public final void drawWithDefaults(Graphics g, boolean flipX) {
        // Always passes mirror as true, whatever the mirrored field holds.
        drawWithOptions(g, true, flipX);
    }

    public final void drawWithOptions(Graphics g, boolean mirror, boolean flipX) {
        if (visible)
        {
            if (animation != null)
                animation.drawWithOptions(g, sequence, frame, x, y, mirror, flipX);
        }
    }

    // Draw at specified coords
    public final void drawAt(Graphics g, int atX, int atY) {
        // Draws at the given point without changing the actor's own x and y.
        if (visible)
        {
            if (animation != null)
                animation.draw(g, sequence, frame, (short) atX, (short) atY, mirrored);
        }
    }

    public final void drawBoxes(Graphics g) {
        // Type 1 boxes

        short[] b = getBoxesAt(sequence, frame, 1);

        // Overlays box types 1, 2 and 3 in red, blue and magenta, reading each result as
        // rectangles of four shorts.
        g.setColor(0xFF0000);

        // Draw all boxes in the list
        for (int i = 0; b != null && i < b.length; i += 4)
            g.drawRect(b[i], b[i + 1], b[i + 2], b[i + 3]);

        // Type 2 boxes

        b = getBoxesAt(sequence, frame, 2);

        g.setColor(0x0000FF);

        for (int i = 0; b != null && i < b.length; i += 4)
            g.drawRect(b[i], b[i + 1], b[i + 2], b[i + 3]);

        // Type 3 boxes
        b = getBoxesAt(sequence, frame, 3);

        g.setColor(0xFF00FF);

        for (int i = 0; b != null && i < b.length; i += 4)
            g.drawRect(b[i], b[i + 1], b[i + 2], b[i + 3]);
    }
}
