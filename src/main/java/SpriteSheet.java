import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames, sequences and boxes of one animation file (.av), a UTF-8 text of TAB-separated sections:
 * <pre>
 * bounds:            x  y  w  h   (x from the anchor, y upwards from the feet)
 * image:             one picture name per row, loaded from the pics directory
 * frame:             parts "img,dx,dy|..." (top-left from the anchor)  TAB  boxes "type,x,y,w,h|..." or 0
 * seq:               frame indices "0,1,2" of one sequence per row
 * </pre>
 * each section closed by a line "end". Box types: 1 feet (collision), 2 body, 3 other.
 */
public final class SpriteSheet {
	private String[] imageNames;
	private Image[] images;
	Image[] tintedFrames; // half-transparent copies of images, null until buildTint
	int tintMode; // 0 normal, 1 draw tintedFrames
	private short[][] parts; // per frame: {img, dx, dy, img, dx, dy, ...}
	short[][] boxX; // per frame, per box
	short[][] boxY;
	short[][] boxWidth;
	short[][] boxHeight;
	byte[][] boxType;
	private short[][] sequences;
	private short[] bounds = new short[4];
	private String dir; // directory of the animation file

	public final boolean loadFile(String animFile) {
		String text = ArrayUtil.readText(animFile);
		String[][] frames = ArrayUtil.parseSections(text, "frame:", "end", null, "\t");
		String[][] seqs = ArrayUtil.parseSections(text, "seq:", "end", null, "\t");
		if (frames == null || seqs == null) {
			return false;
		}
		dir = animFile.substring(0, animFile.lastIndexOf('/') + 1);
		String[][] rows = ArrayUtil.parseSections(text, "image:", "end", null, "\t");
		imageNames = new String[rows == null ? 0 : rows.length];
		for (int i = 0; i < imageNames.length; i++) {
			imageNames[i] = rows[i][0];
		}
		rows = ArrayUtil.parseSections(text, "bounds:", "end", null, "\t");
		for (int i = 0; rows != null && rows.length > 0 && i < 4 && i < rows[0].length; i++) {
			bounds[i] = ArrayUtil.parseShort(rows[0][i]);
		}
		int n = frames.length;
		parts = new short[n][];
		boxX = new short[n][];
		boxY = new short[n][];
		boxWidth = new short[n][];
		boxHeight = new short[n][];
		boxType = new byte[n][];
		for (int f = 0; f < n; f++) {
			short[][] p = ArrayUtil.parseShortTable(frames[f][0], "|", ",");
			parts[f] = new short[p.length * 3];
			for (int i = 0; i < p.length; i++) {
				System.arraycopy(p[i], 0, parts[f], i * 3, 3);
			}
			short[][] b = frames[f].length > 1 && !frames[f][1].equals("0")
					? ArrayUtil.parseShortTable(frames[f][1], "|", ",") : new short[0][];
			boxType[f] = new byte[b.length];
			boxX[f] = new short[b.length];
			boxY[f] = new short[b.length];
			boxWidth[f] = new short[b.length];
			boxHeight[f] = new short[b.length];
			for (int i = 0; i < b.length; i++) {
				boxType[f][i] = (byte) b[i][0];
				boxX[f][i] = b[i][1];
				boxY[f][i] = b[i][2];
				boxWidth[f][i] = b[i][3];
				boxHeight[f][i] = b[i][4];
			}
		}
		sequences = new short[seqs.length][];
		for (int s = 0; s < seqs.length; s++) {
			sequences[s] = ArrayUtil.splitShorts(seqs[s][0], ",");
		}
		return true;
	}

	/** Loads the pictures named in the file from picsDir (the file's "pics" directory when null). */
	public final void loadSprites(String picsDir, String[] paths, String[] names, int[] xs, int[] ys, int n,
			boolean mirrored, boolean b, int layer) {
		if (picsDir == null) {
			picsDir = dir + "pics";
		}
		images = new Image[imageNames.length];
		for (int i = 0; i < images.length; i++) {
			images[i] = ImageLoader.loadImage(picsDir + "/" + imageNames[i], 0);
		}
	}

	public final short[] getBoxes(int seq, int frame, int x, int y, int type, boolean mirrored) {
		int f = frameIndex(seq, frame);
		if (f < 0) {
			return null;
		}
		short[] out = null;
		for (int j = 0; j < boxType[f].length; j++) {
			if (type == 0 || type == boxType[f][j]) {
				out = ArrayUtil.append(out, mirrored ? x - boxX[f][j] - boxWidth[f][j] : x + boxX[f][j]);
				out = ArrayUtil.append(out, y + boxY[f][j]);
				out = ArrayUtil.append(out, boxWidth[f][j]);
				out = ArrayUtil.append(out, boxHeight[f][j]);
			}
		}
		return out;
	}

	public final int getSequenceCount() {
		return sequences.length;
	}

	public final int getFrameCount(int seq) {
		return seq >= 0 && seq < sequences.length ? sequences[seq].length : 0;
	}

	public final short[] getBounds() {
		return bounds;
	}

	public final void draw(Graphics g, int seq, int frame, int x, int y, boolean mirrored) {
		int f = frameIndex(seq, frame);
		Image[] pics = tintMode == 1 && tintedFrames != null ? tintedFrames : images;
		for (int i = 0; f >= 0 && pics != null && i < parts[f].length; i += 3) {
			Image img = parts[f][i] < pics.length ? pics[parts[f][i]] : null;
			if (img == null) {
				continue;
			}
			if (mirrored) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR,
						x - parts[f][i + 1] - img.getWidth(), y + parts[f][i + 2], Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(img, x + parts[f][i + 1], y + parts[f][i + 2], Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Draws mirrored when mirror is set; flipX has no further effect here. */
	public final void drawWithOptions(Graphics g, int seq, int frame, int x, int y, boolean mirror, boolean flipX) {
		draw(g, seq, frame, x, y, mirror);
	}

	/** Builds tintedFrames: copies of the pictures with their alpha scaled to percent (mode 1). */
	public final void buildTint(int percent, int mode) {
		tintedFrames = new Image[images.length];
		for (int i = 0; i < images.length; i++) {
			Image img = images[i];
			if (img == null) {
				continue;
			}
			int[] px = new int[img.getWidth() * img.getHeight()];
			img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
			for (int p = 0; p < px.length; p++) {
				px[p] = ((px[p] >>> 24) * percent / 100 << 24) | (px[p] & 0xFFFFFF);
			}
			tintedFrames[i] = Image.createRGBImage(px, img.getWidth(), img.getHeight(), true);
		}
	}

	private int frameIndex(int seq, int frame) {
		if (seq < 0 || seq >= sequences.length || frame < 0 || frame >= sequences[seq].length) {
			return -1;
		}
		int f = sequences[seq][frame];
		return f < parts.length ? f : -1;
	}
}
