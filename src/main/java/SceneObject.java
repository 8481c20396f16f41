/*
 * Abstract base for scene items that keep a position, a size, an active flag and an owning world;
 * subclasses supply draw and update. hitTest treats the given point as a 1x1 rectangle and checks
 * it against the object's box.
 */
import javax.microedition.lcdui.Graphics;

public abstract class SceneObject
{
    protected short x;
    protected short y;

    protected short width;
    protected short height;

    protected boolean active;
    /**
     * Set from the constructor's focusable argument and read only through isFocusable.
     */
    private boolean visible;

    protected GameWorld owner;

    public SceneObject(boolean focusable) {
        visible = focusable;
    }

    public abstract void draw(Graphics g);

    public abstract void update(GameWorld rootWorld);

    public final boolean hitTest(int x, int y) {
        return ArrayUtil.intersects(this.x, this.y, width, height, x, y, 1, 1);
    }

    public final short getY() {
        return y;
    }

    public final short getHeight() {
        return height;
    }

    public final boolean isFocusable() {
        return visible;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
