import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Save/load screen: the record slots with a summary of each. LEFT/RIGHT switch between saving and
 * loading, UP/DOWN pick the slot, FIRE saves into it or loads it, the right soft key closes.
 */
public final class SaveScreen {
	static final int SLOTS = 3;
	boolean opened;
	/** false: save into the slot, true: load it. */
	boolean loading;
	int slot;
	/** Summary of each slot, null for an empty one. */
	String[] summaries;

	public final void open() {
		opened = true;
		summaries = new String[SLOTS];
		for (int i = 0; i < SLOTS; i++) {
			summaries[i] = summary(i);
		}
	}

	/** Scene and gold of a saved game, read from the header Actions.save writes; null when empty. */
	static String summary(int slot) {
		byte[] data = Actions.readRecord("save" + slot);
		if (data == null) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readInt();
			short scene = in.readShort();
			in.readShort();
			in.readShort();
			in.readByte();
			in.readByte();
			int gold = in.readInt();
			return "场景" + scene + "  银两" + gold;
		} catch (Exception e) {
			return null;
		}
	}

	public final void keyPressed(int key) {
		if (key == Keys.rightSoftKey) {
			opened = false;
		} else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
			loading = !loading;
		} else if (key == Canvas.UP || key == Canvas.DOWN) {
			slot = (slot + (key == Canvas.UP ? SLOTS - 1 : 1)) % SLOTS;
		} else if (key == Canvas.FIRE || key == Keys.leftSoftKey) {
			if (!loading) {
				GameMain.instance.showMessage(Actions.save(slot) ? "保存成功" : "保存失败", true);
				summaries[slot] = summary(slot);
			} else {
				// the loaded game starts on its map, the leader where it was saved
				opened = !GameMain.instance.continueGame(slot, "该存档为空");
			}
		}
	}

	public final void paint(Graphics g) {
		int w = GameMain.instance.screenWidth;
		int h = GameMain.instance.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0x3a1c10);
		g.fillRect(0, 0, w, h);
		MenuScreen.drawFrame(g, 0, 0, w, 24, 1);
		ArrayUtil.drawOutlined(g, loading ? "读取进度" : "保存进度", w / 2, 4, 0xffeb6c, 0, Graphics.TOP | Graphics.HCENTER);
		int rowH = 2 * ArrayUtil.fontHeight + 12;
		for (int i = 0; i < SLOTS; i++) {
			int y = 40 + i * (rowH + 8);
			MenuScreen.drawFrame(g, 10, y, w - 20, rowH, 0);
			if (i == slot) {
				MenuScreen.drawSlotFrame(g, 13, y + 3, w - 26, rowH - 6);
			}
			g.setColor(0x373737);
			g.drawString("记录" + (i + 1), 20, y + 5, Graphics.TOP | Graphics.LEFT);
			g.drawString(summaries[i] == null ? "（空）" : summaries[i], 20, y + 7 + ArrayUtil.fontHeight,
					Graphics.TOP | Graphics.LEFT);
		}
		MenuScreen.drawFrame(g, 0, h - 20, w, 20, 1);
		ArrayUtil.drawOutlined(g, loading ? "读取" : "保存", 4, h - 2, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
		ArrayUtil.drawOutlined(g, "返回", w - 4, h - 2, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
