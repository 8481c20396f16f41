import javax.microedition.lcdui.Graphics;

/**
 * An OK or back button in the payment screen's bottom bar. side 0 sits at the left edge, 1 at the
 * right edge (GameWorld.swapButtons exchanges them). Buttons are not focusable rows.
 */
public final class Button extends SceneObject {
	private String label;
	private byte side;

	public Button(String label, byte side) {
		super(false);
		this.label = label;
		this.side = side;
	}

	public final void update(GameWorld w) {
		owner = w;
		height = w.getBarHeight();
		width = (short) (ArrayUtil.font.stringWidth(label) + 10);
		y = (short) (w.getHeight() - height);
		x = side == 0 ? 0 : (short) (w.getWidth() - width);
	}

	public final void draw(Graphics g) {
		g.setColor(0);
		g.drawString(label, x + width / 2, y + (height - ArrayUtil.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	final void setLabel(String label) {
		this.label = label;
		if (owner != null) {
			update(owner);
		}
	}
}
