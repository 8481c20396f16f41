/*
 * Plays one scripted story chapter. loadChapter parses one chapter section of a text script into
 * background, animation, text and effect settings held in fields. draw renders those settings each
 * frame and advances the scrolling, flashing and animation. onKey decides when the player may
 * leave, and leaving goes through finishScene, which reads nextScene to change either the map
 * scene or the game state and then resets the battle and fade effects. loadChapter must succeed
 * before draw or onKey are used, because the layout arrays they read are only filled there.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneLoader {

	private int bgColor;

	private Image bgImage;
	private short[] bgImagePos;

	/**
	 * A value of 1 scrolls the background left as a tiled strip; any other value draws it once at
	 * bgImagePos.
	 */
	private byte bgMoveType;

	private AnimationPlayer avPlayer;
	private short[] avPos;

	/**
	 * Chooses the full-screen overlay: 1 draws the BattleState effect, 2 the Fade overlay, and 3
	 * white flashes plus a Transition. Other values draw nothing extra.
	 */
	private byte otherMoveType;

	private WrappedTextBox textPanel;
	private short[] textRect;

	/**
	 * Screen y of the first text line in scroll mode. It starts at the bottom edge of textRect and
	 * falls as the text scrolls up.
	 */
	private short textBottom;
	/**
	 * Base pixels moved per scroll tick; scrollAdjust adds 5 while key 6 or 8 is held, giving 6
	 * pixels per tick.
	 */
	private byte scrollStep = 1;
	private byte scrollAdjust;

	private String[] textLines;

	/**
	 * A value of 1 means scrolling text lines, 2 to 4 mean a WrappedTextBox in mode 0 to 2, and
	 * any other value means no text, only the skip label.
	 */
	private byte contentShowType;

	private int contentColor = 0x9cdaf9;
	private int outerColor = 0x1a3f53;

	/**
	 * Element 0 selects the exit kind (1 changes the scene, 2 changes the state); the later
	 * elements are its arguments.
	 */
	private short[] nextScene;

	private Transition transition;
	/** Set when the chapter has ended, so the scene can drop it and resume its script. */
	boolean finished;
	private int bgX;
	/**
	 * Start of the current 3.5 s flash cycle in milliseconds. It stays 0 until the first draw,
	 * where the huge elapsed time starts a fresh cycle at once.
	 */
	private long flashStart;
	private long currentTime;

	/**
	 * Returns false when the script has no text between "chapterN:" and "chapterNEnd"; in that
	 * case the layout fields keep their old values. Music is stopped and battle state reset in
	 * either case.
	 */
	public final boolean loadChapter(String scriptFile, int chapterIndex) {

		Main.instance.stopMusic();
		BattleState.reset();
		
		if (DebugFlags.debug) {
			ImageLoader.checkMemory(0);
		}
		String fullScript = ArrayUtil.readText(scriptFile);
		String chapter = ArrayUtil.extractSection(fullScript, "chapter"
				+ chapterIndex + ":", "chapter" + chapterIndex
				+ "End");
		if (chapter != null) {
			String soundFile = ArrayUtil.getValue(chapter, "music");
			bgColor = ArrayUtil.parseInt(ArrayUtil.getValue(chapter, "bgColor"));

			String bgImageName = ArrayUtil.getValue(chapter, "contentImg");

			// A missing position falls back to the top-left corner, so draw can index both
			// entries.
			bgImagePos = ArrayUtil.getShorts(chapter, "contentImgPos");
			if (bgImagePos == null)
				bgImagePos = new short[] { 0, 0 };

			bgMoveType = ArrayUtil.getByte(chapter, "move");
			
			otherMoveType = ArrayUtil.getByte(chapter, "otherMoveType");

			// Names ending in .map go through the map-image builder, and any other non-empty name
			// is loaded as a plain image. An empty or absent name leaves bgImage unchanged.
			if (bgImageName != null && !bgImageName.equals("")) {
				if (bgImageName.endsWith(".map")) {
					bgImage = ImageLoader.loadMapImage(bgImageName);
				} else {
					bgImage = ImageLoader.loadImage(bgImageName, 0);
				}
			}

			String avFile = ArrayUtil.getValue(chapter, "av");
			avPos = ArrayUtil.getShorts(chapter, "avPos");

			// Only .av files create a player, and it reads avPos[0] and avPos[1], so a chapter
			// naming an animation must also supply avPos.
			if (avFile != null && !avFile.equals("")) { 
				if (avFile.endsWith(".av")) {
					avPlayer = new AnimationPlayer();
					avPlayer.loadPair(avFile, "pics", 0);
					avPlayer.setPosition(avPos[0], avPos[1]);
					avPlayer.setSequence(3);
				}
			}

			String content;
			content = ArrayUtil.extractSection(
							chapter,
							"content:",
							"contentEnd");
			short[] contentRect = ArrayUtil.getShorts(chapter, "contentPos");
			nextScene = ArrayUtil.getShorts(chapter, "nextScene");
			contentShowType = ArrayUtil.getByte(chapter,
					"contentShowType");

			contentColor = ArrayUtil.parseInt(ArrayUtil
					.getValue(chapter,
							"contentColor"));
			
			outerColor = ArrayUtil.parseInt(ArrayUtil.getValue(chapter, "outerColor"));

			// A two-value contentPos is an x,y origin: the width mirrors x as the right margin,
			// and the height stops one font line above the bottom. For example, {10, 30} on a
			// 240x320 canvas with a 12-pixel font gives {10, 30, 220, 278}.
			if (contentShowType == 1) {
				if (contentRect != null) {
					if (contentRect.length > 2) {
						textRect = contentRect;
					} else {
						textRect = new short[] { contentRect[0],
								contentRect[1],
								(short) (GameMain.instance.screenWidth - (contentRect[0] << 1)),
								(short) (GameMain.instance.screenHeight - ArrayUtil.fontHeight - contentRect[1]) };
					}
				} else {
					textRect = new short[] { 10, 10,
							(short) (GameMain.instance.screenWidth - 20),
							(short) (GameMain.instance.screenHeight - ArrayUtil.fontHeight - 10) };
				}

				// The first line starts at the rect's bottom edge, so the text enters from below
				// as textBottom falls.
				textBottom = (short) (textRect[1] + textRect[3]);
				textLines = ArrayUtil.wrapText(content, "|",
						textRect[2]);
			} else if (contentShowType == 2 || contentShowType == 3
					|| contentShowType == 4) {
				textPanel = new WrappedTextBox();
				textPanel.setColors(contentColor, outerColor);
				short[] panelRect;
				if (contentRect != null) {
					if (contentRect.length > 2) {
						panelRect = contentRect;
					} else {
						panelRect = new short[] { contentRect[0],
								contentRect[1],
								(short) (GameMain.instance.getWidth() - (contentRect[0] << 1)),
								(short) (GameMain.instance.getHeight() - contentRect[1] - ArrayUtil.fontHeight) };
					}
				} else {
					panelRect = new short[] { 5, 5,
							(short) (GameMain.instance.getWidth() - 10),
							(short) (GameMain.instance.getHeight() - 5 - ArrayUtil.fontHeight) };
				}
				// The show type is rebased, so types 2, 3 and 4 reach the panel as 0, 1 and 2.
				textPanel.setText(content, contentShowType - 2,
						panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
			} 
			
			if(otherMoveType == 3){
				transition = new Transition();
				// The size scales as 50 pixels per 240 of width; a 176-wide canvas gives 8800/240
				// = 36 after integer division.
				int size = 50*GameMain.instance.screenWidth/240;
				transition.init(0, 0, GameMain.instance.screenWidth, GameMain.instance.screenHeight, size);
			}

			// Music starts only after every image and animation of the chapter has loaded.
			Main.instance.playMusic(soundFile, -1, DebugFlags.volume);
			return true;
		}

		if (DebugFlags.debug)
			ImageLoader.checkMemory(0);
		return false;
	}

	/**
	 * Paints in layer order: background colour, background image, flashes, animation, text or
	 * panel with its prompt label, and finally the chosen overlay on top.
	 */
	public final void draw(Graphics g) {
		g.setColor(bgColor);
		g.fillRect(0, 0, GameMain.instance.screenWidth, GameMain.instance.screenHeight);

		if (bgImage != null) {
			if (bgMoveType == 1) {
				// bgX drops 2 pixels every second frame, so the strip drifts left at one pixel per
				// frame on average. Only bgImagePos[1] is used in this mode.
				if(GameMain.instance.tick % 2 == 0){
					bgX -= 2;
				}
				ArrayUtil.drawTiled(g, bgX, bgImagePos[1], GameMain.instance.screenWidth, bgImage, 0, 1);
			} else {
				g.drawImage(bgImage, bgImagePos[0], bgImagePos[1], 20);
			}
		}
		
		// white flashes, repeated every 3.5 seconds
		if(otherMoveType == 3){
			currentTime = System.currentTimeMillis();  
			// In each 3.5 s cycle the screen turns white for 100 ms at 3.0 s, 3.2 s and 3.4 s.
			// Once 3.5 s have passed, flashStart moves to now.
			if(currentTime - flashStart > 3000 && currentTime - flashStart < 3100){
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameMain.instance.screenWidth, GameMain.instance.screenHeight);
	        }   
	        else if(currentTime - flashStart >= 3200 && currentTime - flashStart < 3300){  
	        	g.setColor(0xffffff);
				g.fillRect(0, 0, GameMain.instance.screenWidth, GameMain.instance.screenHeight);
	        }  
	        else if(currentTime - flashStart >= 3400 && currentTime - flashStart < 3500){  
	        	g.setColor(0xffffff);
				g.fillRect(0, 0, GameMain.instance.screenWidth, GameMain.instance.screenHeight);
	        } 
	        else if(currentTime - flashStart >= 3500){  
	            flashStart = currentTime;
	        } 
		}

		if (avPlayer != null) {
			avPlayer.draw(g);
			// The animation advances only on even frame counts, so it plays at half the frame
			// rate.
			if(GameMain.instance.tick % 2 == 0){
				avPlayer.nextFrame(true);
			}
		}

		if (contentShowType == 1) {
			if (textLines != null && textRect != null) {
				// Holding key 6 or 8 raises the scroll speed from 1 to 6 pixels per tick.
				if (ArrayUtil.isKeyDown(GameMain.instance.keyStates, Canvas.DOWN)
						|| ArrayUtil.isKeyDown(GameMain.instance.keyStates, Canvas.FIRE)) {
					scrollAdjust = 5;
				} else {
					scrollAdjust = 0;
				}

				// The clip is widened 5 pixels on each side, while vertically the text stays
				// confined to the rect.
				g.setClip(textRect[0] - 5, textRect[1], textRect[2] + 10,
						textRect[3]);
				short drawHeight = 0;
				g.setColor(contentColor);
				for (int l = 0; textLines != null && l < textLines.length; l++) {
					// The check uses the line's own y (textBottom plus drawHeight), so only lines
					// within one line pitch of the rect are drawn. Skipped lines still advance
					// drawHeight.
					if (drawHeight + textBottom > textRect[1]
							- (ArrayUtil.fontHeight + 2)
							&& drawHeight + textBottom < textRect[1]
									+ textRect[3] + (ArrayUtil.fontHeight + 2)) {
						// Model N7370 gets plain strings in contentColor instead of outlined text.
						if (!DebugFlags.model.equals("N7370")) {
							ArrayUtil.drawOutlined(g, textLines[l],
									textRect[0], textBottom + (ArrayUtil.fontHeight + 2)
											* l, contentColor,
									outerColor, 20);
						} else {
							g.drawString(textLines[l],
									textRect[0], textBottom + (ArrayUtil.fontHeight + 2)
											* l, 20);
						}
					}
					drawHeight += ArrayUtil.fontHeight + 2;
				}
				// The clip is restored to the full canvas before the labels, which sit outside the
				// text rect.
				g.setClip(0, 0, GameMain.instance.screenWidth, GameMain.instance.screenHeight);
				if(GameMain.instance.tick % 2 == 0){
					textBottom -= scrollStep + scrollAdjust;	
				}
				
				// The end is reached once the whole text height has risen above the rect top. For
				// example, with top 10, 5 lines and a 12-pixel font the threshold is 10 - 5*14 =
				// -60. After that, the continue prompt replaces the skip label.
				if (textBottom < textRect[1] - textLines.length
						* (ArrayUtil.fontHeight + 2)) {

					ArrayUtil.drawOutlined(g, "按确定键继续", GameMain.instance.getWidth() / 2,
							GameMain.instance.getHeight() - 2, 0xff4d00,
							0xffffff, Graphics.BOTTOM | Graphics.HCENTER);

				} else {
					// For the listed model names the skip label sits bottom-left. Otherwise it
					// sits bottom-right, and on touch screens ArrayUtil.touchRect is set to cover
					// the label.
					if (DebugFlags.model.equals("E2")
							|| DebugFlags.model.equals("E398")
							|| DebugFlags.model.equals("L7")
							|| DebugFlags.model.equals("L6")
							|| DebugFlags.model.equals("K1")
							|| DebugFlags.model.equals("V8")
							|| DebugFlags.model.equals("V600")) {
						ArrayUtil.drawOutlined(g, "跳过", 2, GameMain.instance.getHeight() - 2, 0xff4d00, 0xffffff,
								Graphics.BOTTOM | Graphics.LEFT);
					} else {
						ArrayUtil.drawOutlined(g, "跳过", GameMain.instance.getWidth() - 2,
								GameMain.instance.getHeight() - 2, 0xff4d00, 0xffffff,
								Graphics.BOTTOM | Graphics.RIGHT);
						if (DebugFlags.touchScreen) {
							ArrayUtil.touchRect = new int[] {
									GameMain.instance.screenWidth
											- ArrayUtil.font
													.stringWidth("跳过") - 2,
									GameMain.instance.screenHeight - ArrayUtil.fontHeight,
									ArrayUtil.font.stringWidth("跳过") + 2,
									ArrayUtil.fontHeight };
						}
					}
				}
			}
		} else if (contentShowType == 2 || contentShowType == 3
				|| contentShowType == 4) {
			if (textPanel != null) {
				textPanel.drawText(g);
				// Skip is offered while the panel reports unfinished; once it is finished, the
				// continue prompt is shown instead.
				if (!textPanel.isRevealed()) {
					if (DebugFlags.model.equals("E2")
							|| DebugFlags.model.equals("E398")
							|| DebugFlags.model.equals("L7")
							|| DebugFlags.model.equals("L6")
							|| DebugFlags.model.equals("K1")
							|| DebugFlags.model.equals("V8")
							|| DebugFlags.model.equals("V600")) {
						ArrayUtil.drawOutlined(g, "跳过", 2, GameMain.instance.getHeight() - 2, 0xff4d00, 0xffffff,
								Graphics.BOTTOM | Graphics.LEFT);
					} else {
						ArrayUtil.drawOutlined(g, "跳过", GameMain.instance.getWidth() - 2,
								GameMain.instance.getHeight() - 2, 0xff4d00, 0xffffff,
								Graphics.BOTTOM | Graphics.RIGHT);
						if (DebugFlags.touchScreen) {
							ArrayUtil.touchRect = new int[] {
									GameMain.instance.screenWidth - ArrayUtil.font.stringWidth("跳过") - 2,
									GameMain.instance.screenHeight - ArrayUtil.fontHeight,
									ArrayUtil.font.stringWidth("跳过") + 2,
									ArrayUtil.fontHeight };
						}
					}
				} else {
					ArrayUtil.drawOutlined(g, "按确定键继续", GameMain.instance.getWidth() / 2,
							GameMain.instance.getHeight() - 2, 0xff4d00, 0xffffff,
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		} else {
			// With no text mode only the skip label is drawn, using the same placement rules.
			if (DebugFlags.model.equals("E2")
					|| DebugFlags.model.equals("E398")
					|| DebugFlags.model.equals("L7")
					|| DebugFlags.model.equals("L6")
					|| DebugFlags.model.equals("K1")
					|| DebugFlags.model.equals("V8")
					|| DebugFlags.model.equals("V600")) {
				ArrayUtil.drawOutlined(g, "跳过", 2, GameMain.instance.getHeight() - 2, 0xff4d00, 0xffffff,
						Graphics.BOTTOM | Graphics.LEFT);
			} else {
				ArrayUtil.drawOutlined(g, "跳过", GameMain.instance.getWidth() - 2,
						GameMain.instance.getHeight() - 2, 0xff4d00, 0xffffff,
						Graphics.BOTTOM | Graphics.RIGHT);
				if (DebugFlags.touchScreen) {
					ArrayUtil.touchRect = new int[] {
							GameMain.instance.screenWidth - ArrayUtil.font.stringWidth("跳过") - 2,
							GameMain.instance.screenHeight - ArrayUtil.fontHeight,
							ArrayUtil.font.stringWidth("跳过") + 2,
							ArrayUtil.fontHeight };
				}
			}
		}
		
		// Overlays come last so they cover the text and labels.
		if(otherMoveType == 1){
			BattleState.drawEffect(g, -5, -5, GameMain.instance.screenWidth + 10, GameMain.instance.screenHeight + 10, 40, 1,2);
		}else if(otherMoveType == 2){
			Fade.draw(g, 0, 0, GameMain.instance.screenWidth, GameMain.instance.screenHeight);
		}else if(otherMoveType ==3){
			if(transition != null){
				transition.draw(g);
			}
		}
	}

	/**
	 * The right soft key skips in every mode at any time. Key 8 leaves scroll mode only after the
	 * text passes the line count times the line pitch (font height + 2) above the rect top, and
	 * leaves panel modes only once the panel is finished.
	 */
	public final void onKey(int keyCode) {
		if (contentShowType == 1) {
			if (textLines != null && textRect != null) {
				if (keyCode == Canvas.FIRE) {
					if (textBottom < textRect[1] - textLines.length
							* (ArrayUtil.fontHeight + 2)) {
						finishScene();
					}
				} else {
					if (keyCode == Keys.rightSoftKey) {
						finishScene();
					}
				}
			}
		} else if (contentShowType == 2 || contentShowType == 3
				|| contentShowType == 4) {
			if (keyCode == Canvas.FIRE) {
				if (textPanel != null && textPanel.isRevealed()) {
					finishScene();
				}
			} else {
				if (keyCode == Keys.rightSoftKey) {
					finishScene();
				}
			}
		} else if (keyCode == Keys.rightSoftKey) {
			finishScene();
		}
	}

	/**
	 * A nextScene[0] of 1 changes the scene and drops the current story, and 2 sets the game state
	 * from nextScene[1]. Any other value only resets the effects. A missing nextScene still runs
	 * applyNextScene, which then only resets the player action.
	 */
	private void finishScene() {
		if (nextScene != null) {
			if (nextScene[0] == 1) {
				applyNextScene();
				GameMain.instance.scene.story = null;
			} else if (nextScene[0] == 2) {
				GameMain.instance.scene.setState((byte) nextScene[1]);
			}
		} else {
			applyNextScene();
		}
		// Battle and fade effects are reset on every exit path, whichever branch ran above.
		BattleState.reset();
		Fade.reset();
		if (DebugFlags.debug) {
			ImageLoader.checkMemory(0);
		}
		finished = true;
	}

	/**
	 * Needs at least three entries: index 1 is passed as the scene and index 2, narrowed to byte,
	 * as the second argument. sceneChanged is raised before the change call.
	 */
	private void applyNextScene() {
		if (nextScene != null && nextScene.length >= 3) {
			GameMain.instance.scene.sceneChanged = true;
			GameMain.instance.scene.changeScene(nextScene[1], (byte) nextScene[2]);
		}

		if (GameMain.instance.scene.player != null) {
			GameMain.instance.scene.player.playAnim(0);
		}
	}
}
