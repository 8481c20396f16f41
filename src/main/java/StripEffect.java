/*
 * Breaks a battle unit apart in 3-pixel horizontal rows. Each row is clipped to its own strip and
 * shows the whole sprite shifted left or right by a shared offset, and rows randomly vanish as
 * frames pass. update widens the offset by 6 per call until it reaches half the target's width,
 * then clears active, which stops draw. onLeft picks the unit's offset position and linked unit;
 * otherwise the unit's own position and its animation player or image are used.
 */
import javax.microedition.lcdui.Graphics;

public final class StripEffect
{
    private BattleUnit target;

    private short rowCount;
    /**
     * Rows are 3 pixels tall, so a 50-pixel target gets 50 / 3 = 16 rows covering 48 pixels.
     */
    private byte rowHeight = 3;

    private byte[] sides; /* 0 - left, 1 - right */
    /**
     * Once a row is hidden it stays hidden for the rest of the effect.
     */
    private boolean[] rowVisible;

    /**
     * Horizontal shift applied to every row; update grows it.
     */
    private short offset = 0;

    boolean active;

    private boolean onLeft;

    /**
     * Without a target the effect stays inactive, and draw returns at once.
     */
    public StripEffect() {
    };

    public StripEffect(BattleUnit target, boolean onLeft) {
        this.target = target;

        if (this.target != null) {
            rowCount = (short) (this.target.height / rowHeight);

            sides = new byte[rowCount];
            rowVisible = new boolean[rowCount];

            for (short i = 0; i < rowCount; i++) {
                // Each row takes its side from randomRange(0, 1); draw moves only rows whose side
                // is 0 or 1.
                sides[i] = (byte) ArrayUtil.randomRange(0, 1);
                rowVisible[i] = true;
            }

            this.onLeft = onLeft;

            active = true;
        }
    }

    public final void draw(Graphics g) {
        if (!active)
            return;

        /* Store clipping region */
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        // Debug
        if (DebugFlags.enabled && target != null) {
            // Debug box
            g.setColor(0x0000FF);

            if (onLeft)
                g.drawRect(target.offsetX - target.width / 2, target.offsetY - target.height, target.width, target.height);
            else
                g.drawRect(target.x - target.width / 2, target.y - target.height, target.width, target.height);
        }

        for (short i = 0; target != null && rowVisible != null && i < rowCount; i++) {
            if (rowVisible[i]) /* else don't render this row */ {
                int renderY; /* this is the position to draw the stripe */

                // Rows stack down from the target's top, y minus height: row 2 of a 40-tall target
                // at y 100 starts at 100 - 40 + 6 = 66.
                renderY = target.y - target.height + i * rowHeight;

                if (onLeft) {
                    // Override
                    renderY = target.offsetY - target.height + i * rowHeight;
                }

                // Debug
                if (DebugFlags.enabled) {
                    // Debug box
                    g.setColor(0xFF0000);

                    if (onLeft)
                        g.drawRect(target.offsetX - target.width / 2, renderY, target.width, rowHeight);
                    else
                        g.drawRect(target.x - target.width / 2, renderY, target.width,
                                rowHeight);
                }

                /* Set clipping area to the current row */

                if (onLeft)
                    g.setClip(target.offsetX - target.width / 2, renderY,
                            target.width, rowHeight);
                else
                    g.setClip(target.x - target.width / 2, renderY, target.width,
                            rowHeight);

                // The full sprite is drawn shifted for every row, and the row clip leaves only
                // that strip visible.
                if (onLeft) {
                    // Render animation
                    if (target.linkedUnit != null) {
                        if (sides[i] == 0) {
                            // Move left
                            target.linkedUnit.setPosition(target.offsetX - offset, target.offsetY);

                            // Render
                            target.linkedUnit.draw(g);
                        } else if (sides[i] == 1) {
                            // Move right
                            target.linkedUnit.setPosition(target.offsetX + offset, target.offsetY);

                            // Render
                            target.linkedUnit.draw(g);
                        }
                    }
                } else {
                    // Render animation
                    if (target.animPlayer != null) {
                        if (sides[i] == 0) {
                            // Move left
                            target.animPlayer.setPosition(target.x - offset,
                                    target.y);

                            // Render
                            target.animPlayer.draw(g);
                        } else if (sides[i] == 1) {
                            // Move right
                            target.animPlayer.setPosition(target.x + offset,
                                    target.y);

                            // Render
                            target.animPlayer.draw(g);
                        }
                    } else {
                        // Render image
                        if (sides[i] == 0) {
                            // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, which lines up with
                            // the centered, bottom-aligned row rectangles.
                            g.drawImage(target.image,
                                    target.x - offset,
                                    target.y, 33);
                        } else if (sides[i] == 1) {
                            g.drawImage(target.image,
                                    target.x + offset,
                                    target.y, 33);
                        }
                    }
                }
            }

            // 16% chance to hide the row
            if (rowVisible[i]) {
                // The hide roll comes after the row is drawn, so a row drops out only after it has
                // shown in that frame.
                if (ArrayUtil.randomRange(0, 100) < 16) {
                    rowVisible[i] = false;
                }
            }
        }

        /* Restore clipping region */
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * The offset grows by 6 per call: with target width 40 the half is 20, and the effect ends on
     * the fourth call at offset 24.
     */
    public final void update() {
        if (target != null) {
            // Increase offset
            offset += 6;

            if (offset >= (short) (target.width / 2)) {
                active = false;
            }
        }
    }
}
