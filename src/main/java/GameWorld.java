/*
 * Lays out and runs a scrollable menu screen. SceneObject items are stacked in a Vector and drawn
 * shifted by scrollOffset between fixed top and bottom bars, with OK and back buttons, scroll
 * arrows, a modal dialog and a waiting line drawn over them. Key and pointer input move focus
 * among focusable items, or hand the focused item or a button to the Navigator, which must be set
 * before input arrives. totalHeight grows in addItem and is zeroed by clear, and it bounds
 * scrolling against the visible span visibleHeight.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameWorld {
	private Image logoImage;
	private Image titleImage;
	private Image backImage;
	private Image urlImage;
	private Image bottomImage;
	
	private short width;
	private short height;
	
	/**
	 * Gates both the logo and the url image in the top bar.
	 */
	private boolean showLogo = true;
	private boolean showPayInfo;
	private boolean showDialog;
	private String[] dialogLines;
	private boolean showInput;
	private String inputPrompt;
	/**
	 * Holds only the animated dots of the waiting line, not typed text.
	 */
	private StringBuffer waitDots;
	
	private MIDlet midlet;
	private Vector items;
	private SceneObject focusItem;
	private Navigator navigator;
	
	private short barHeight; //上部高度
	private short margin;
	
	/**
	 * Top edge of the scrolling area, bar height plus margin (34 with the constructor values).
	 */
	private short contentTop;
	/**
	 * Visible span of the scrolling area, computed from the canvas height minus contentTop at both
	 * ends; for example, 320 - 68 = 252.
	 */
	private short visibleHeight;
	private short totalHeight; //滚动应用了的高度
	
	/**
	 * Pixels scrolled, kept by scroll between 0 and totalHeight - visibleHeight.
	 */
	private short scrollOffset;
	
	private short dialogX;
	private short dialogWidth;
	private short dialogHeight;
	private short dialogY;
	
	private Button okButton;
	private Button backButton;
	
	/**
	 * draw checks each image for null and falls back to flat colour bars or text, so missing
	 * images do not stop the screen.
	 */
	public GameWorld(MIDlet mid, int canvasWidth, int canvasHeight){
		this.logoImage = ImageLoader.loadImage("/ui/topbar_logo.gf");
		this.titleImage = ImageLoader.loadImage("/ui/topbar_logo_title.gf");
		this.backImage = ImageLoader.loadImage("/ui/topbar_back.gf");
		this.urlImage = ImageLoader.loadImage("/ui/topbar_url.gf");
		this.bottomImage = ImageLoader.loadImage("/ui/bottom_back.gf");
		
		this.width = (short)canvasWidth;
		this.height = (short)canvasHeight;
		this.waitDots = new StringBuffer("");
		
		this.midlet = mid;
		this.items = new Vector();
		this.barHeight = 29;
		this.margin = 5;
		this.contentTop = (short)(barHeight + margin);
		this.visibleHeight = (short)(canvasHeight - (contentTop << 1));
		//初始化按钮
		this.okButton = new Button("确定", (byte)0);
		this.backButton = new Button("返回", (byte)1);
		this.okButton.update(this);
		this.backButton.update(this);
	}
	
	public final void setNavigator(Navigator navigator) {
		this.navigator = navigator;
	}

	//画游戏界面
	public final void draw(Graphics g){
		// Background is painted first; items are drawn next, and the bars are drawn after them.
		g.setFont(ArrayUtil.font);
		g.setClip(0, 0, width, height);
		g.setColor(0x3e3830);
		g.fillRect(0, 0, width, height);
		// Items use content coordinates, and moving the origin up by scrollOffset scrolls them.
		// The bars drawn afterwards cover whatever passes under them.
		g.translate(0, -scrollOffset);
		SceneObject o;
		for(byte i=0; i<items.size(); i++){
			o = (SceneObject)items.elementAt(i);
			o.draw(g);
		}
		//进行反先前的平移操作
		g.translate(0, scrollOffset);
		
		//顶部背景
		if (this.backImage != null) {
			int x = 0;
			// The bar image is tiled left to right until the full width is covered.
			while (x < width) {
				g.drawImage(backImage, x, 0, Graphics.TOP | Graphics.LEFT);
				x += backImage.getWidth();
			}
		} else {
			g.setColor(0xefebe7);
			g.fillRect(0, 0, width, barHeight);	
		}
		
		//Logo
		if (showLogo) {
			if(logoImage != null){
				//Logo的起始位置,距左上角位置
				g.drawImage(logoImage, 4, 0, 
					Graphics.TOP | Graphics.LEFT);
			}
			
		}

		if (showPayInfo) {
			if (titleImage != null) {
				g.drawImage(titleImage, 4 + (logoImage != null ? logoImage
						.getWidth()
						: 0), 0, Graphics.TOP | Graphics.LEFT);
			} else {
				ArrayUtil.drawOutlined(g, "支付信息", width / 2, (barHeight - ArrayUtil.fontHeight) / 2,
						0xe04812, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			}
		}
		// The url image appears only together with the logo, and only on canvases wider than 128
		// pixels.
		if (showLogo && width > 128 && urlImage != null) {
			g.drawImage(urlImage, width - 4, 0,
					Graphics.TOP | Graphics.RIGHT);
		}
		//底部背景
		if (this.bottomImage != null) {
			int x = 0;
			while (x < width) {
				g.drawImage(bottomImage, x, height, Graphics.BOTTOM | Graphics.LEFT);
				x += bottomImage.getWidth();
			}
		} else {
			g.setColor(0xefebe7);
			g.fillRect(0, height - barHeight, width, barHeight);
		}
		
		//最下部的滚动箭头
		final int ARROW_SIZE = 5;
		int centerX = width/2;
		int centerY = height - (barHeight / 2);
		// Arrows appear only when the content is taller than the visible span. Each arrow turns
		// grey at its end stop: the up arrow at offset 0, the down arrow at the maximum offset.
		if (totalHeight > visibleHeight) {
			if (scrollOffset == 0) {
				g.setColor(0x707070);
			} else {
				g.setColor(0);
			}
			g.fillTriangle(centerX,
					centerY - ARROW_SIZE, centerX
							- ARROW_SIZE, centerY, centerX
							+ ARROW_SIZE, centerY);
			if (scrollOffset >= totalHeight - visibleHeight) {
				g.setColor(0x707070);
			} else {
				g.setColor(0);
			}
			g.fillTriangle(centerX, centerY
					+ ARROW_SIZE, centerX + ARROW_SIZE - 1,
					centerY + 1, centerX - ARROW_SIZE + 1, centerY
							+ 1);
		}
		
		//画按钮
		okButton.draw(g);
		backButton.draw(g);
		
		//提示框
		if (showDialog) {
			g.setColor(0);
			g.fillRect(dialogX - 1, dialogY - 1, dialogWidth + 2,
					dialogHeight + 2);
			g.setColor(0xf0e57d);
			g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
			g.setColor(0);
			// Lines start 5 pixels in; the bottom strip, one font line high, holds the confirm
			// label.
			for (byte i = 0; i < dialogLines.length; i++) {
				g.drawString(dialogLines[i], dialogX + 5, dialogY + 5 + ArrayUtil.fontHeight
						* i, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0xffbd43);
			g.fillRect(dialogX, dialogY + dialogHeight - ArrayUtil.fontHeight, dialogWidth, ArrayUtil.fontHeight);
			g.setColor(0x000000);
			g.drawString("确定", width/2, dialogY + dialogHeight, 
					Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (showInput) {
			int inputWidth = width;
			int inputHeight = ArrayUtil.fontHeight;
			final int MARGIN = 2;
			int inputX = 0;
			int inputY = height - barHeight - inputHeight - MARGIN;
			
			g.setColor(0xFFFFFF);
			g.fillRect(inputX, inputY, inputWidth, inputHeight);
			g.setColor(0xAB0000);
			
			g.drawString(inputPrompt, width/2, inputY, Graphics.TOP | Graphics.HCENTER);
			
			g.drawString("" + waitDots.toString(), width/2 + (ArrayUtil.font.stringWidth(inputPrompt)/2), 
					inputY, Graphics.TOP | Graphics.LEFT);
			
			//动态的 .. 字符
			if(waitDots.length() < 4){
				// Each draw adds one dot until there are four, then empties the buffer, so the
				// line cycles through 0 to 4 dots at the frame rate.
				waitDots.append(".");
			}else{
				waitDots = new StringBuffer("");
			}
		}
	}

	/**
	 * While the waiting line shows, every key is ignored. While a dialog shows, only the left soft
	 * key or key 8 closes it, and all other keys are swallowed.
	 */
	public final void onKey(int keyCode) {
		//显示等待提示时不响应按键
		if (showInput) {
			return;
		}
		
		if (showDialog) {
			//如果点击左软键或是确定键，则关闭提示
			if (keyCode == Keys.leftSoftKey || keyCode == 8) {
				showDialog = false;
			}
			return;
		}
		
		//设定点击上下键
		if (keyCode == 1 || keyCode == 6) {
			//向上进行滚动
			if(keyCode == 1){
				scroll(-ArrayUtil.fontHeight);
			}else if(keyCode == 6){
				scroll(ArrayUtil.fontHeight);
			}
			// The scroll runs first, so the focus search tests visibility against the new offset.
			// If no focusable item in that direction lies fully in view, focus stays where it was.
			int index = indexOfFocus();
			
			SceneObject so;
			if (keyCode == 1) {
				//正上滚动
				for (int i = index - 1; i >= 0; i--) {
					so = (SceneObject) items.elementAt(i);
					if (so.isFocusable() && isItemVisible(so)) {
						setFocus(so);
						break;
					}
				}
			} else if (keyCode == 6) {
				for (int i = index + 1; i <= items.size() - 1; i++) {
					so = (SceneObject) items.elementAt(i);
					if (so.isFocusable() && isItemVisible(so)) {
						setFocus(so);
						break;
					}
				}
			}
		} else if (keyCode == Keys.leftSoftKey) {
			// Without a focused item the OK button itself is selected.
			if (focusItem != null) {
				navigator.onSelect(focusItem);
			} else {
				navigator.onSelect(okButton);
			}
		} else if (keyCode == Keys.rightSoftKey) {
			navigator.onSelect(backButton);
		}
	}
	
	/**
	 * Buttons are tested first in screen coordinates, while items are tested with y shifted by
	 * scrollOffset into content coordinates. A focusable item needs two taps, the first to focus
	 * and the second to select, while a non-focusable item is selected at once. Only the first hit
	 * item counts.
	 */
	public final void onPointer(int x, int y) {
		//显示等待提示时不响应点击
		if (showInput) {
			return;
		}
		
		if (showDialog) {
			//如果显示提示，则关闭显示
			showDialog = false;
			return;
		}
		
		if (okButton.hitTest(x, y)) {
			if (focusItem != null) {
				navigator.onSelect(focusItem);
			} else {
				navigator.onSelect(okButton);
			}
		} else if (backButton.hitTest(x, y)) {
			navigator.onSelect(backButton);
		} else {
			SceneObject so;
			for (byte i = 0; i < items.size(); i++) {
				so = (SceneObject) items.elementAt(i);
				if (so.hitTest(x, y + scrollOffset)) {
					if (so.isFocusable()) {
						if (so.equals(focusItem)) {
							navigator.onSelect(focusItem);
						} else {
							setFocus(so);
						}
					} else {
						navigator.onSelect(so);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Does nothing when the content fits. Otherwise it clamps the offset; for example, totalHeight
	 * 400 and visibleHeight 252 limit it to 0..148.
	 */
	private void scroll(int step){
		if(totalHeight > visibleHeight){
			scrollOffset += step;
			if(scrollOffset < 0){
				scrollOffset = 0;
			}else if (scrollOffset > totalHeight - visibleHeight) {
				scrollOffset = (short)(totalHeight - visibleHeight);
			}
		}
	}
	
	public final void setPayInfoShown(boolean payInfoShown) {
		this.showPayInfo = payInfoShown;
	}
	
	/**
	 * Also true whenever the content fits, because the maximum offset is then zero or negative.
	 */
	public final boolean isScrolledToEnd() {
		//仍根据当前滚动位置是否大于内容总高减画面显示高判断
		if (scrollOffset >= totalHeight - visibleHeight) {
			return true;
		}
		return false;
	}
	//第一个是确定按钮，第二个是返回按钮
	public final void setButtonTexts(String okLabel, String backLabel){
		okButton.setLabel(okLabel);
		backButton.setLabel(backLabel);
	}
	
	/**
	 * Each item adds its height plus the margin to totalHeight, with the height read after
	 * update(this). The first focusable item added takes the focus.
	 */
	public final void addItem(SceneObject o) {
		items.addElement(o);
		o.update(this);
		//累加内容总高度
		totalHeight += o.getHeight();
		totalHeight += margin;
		
		if (focusItem == null && o.isFocusable()) {
			setFocus(o);
		}
	}

	public final int indexOfFocus() {
		return items.indexOf(focusItem);
	}
	
	//设置获得焦点位置
	public final void setFocusIndex(int index) {
		// An out-of-range index only logs a message and keeps the current focus.
		if (index >= 0 && index <= items.size() - 1) {
			SceneObject o = (SceneObject) items.elementAt(index);
			setFocus(o);
		} else {
			System.out.println("设置焦点的参考下标不存在 错误码：" + index);
		}
	}

	//设置以哪个SceneObject对象行程焦点位置
	private void setFocus(SceneObject item) {
		// Only items reporting isFocusable can take focus. The old focus is deactivated before the
		// new one is activated, so at most one item stays active.
		if (item.isFocusable()) {
			if (this.focusItem != null) {
				focusItem.setActive(false);
			}
			item.setActive(true);
			//设置世界形成的焦点位置
			this.focusItem = item;
		} else {
			System.out.println("要设置为焦点的组件不可被操作");
		}
	}
	
	/**
	 * Resets the layout, so the next addItem calls rebuild the height and focus from scratch.
	 */
	public final void clear(){
		totalHeight = 0;
		scrollOffset = 0;
		items.removeAllElements();
		focusItem = null;
	}
	
	/**
	 * Null messages are ignored. The box sits 20 pixels in from each side, wraps text 10 pixels
	 * narrower, and is two font lines plus 5 taller than the text. For example, width 240 with 3
	 * lines of a 16-pixel font gives width 200 and height 85, centred vertically.
	 */
	public final void showDialog(String message){
		if (message != null) {
			this.dialogX = 20;
			this.dialogWidth = (short) (width - (dialogX << 1));
			this.dialogLines = ArrayUtil.wrapText(message, "|", dialogWidth - 10);
			this.dialogHeight = (short) ((ArrayUtil.fontHeight * (dialogLines.length + 2)) + 5);
			this.dialogY = (short) ((height - dialogHeight) / 2);

			this.showDialog = true;
		}
	}
	
	/**
	 * Blocks all key and pointer input until hideInput is called.
	 */
	public final void showInput(String prompt){
		this.showInput = true;
		this.inputPrompt = prompt;
	}
	
	public final void hideInput() {
		this.showInput = false;
		this.inputPrompt = "";
	}
	
	/*-----------get------------*/
	
	public final short getMargin() {
		return margin;
	}

	public final short getContentTop() {
		return contentTop;
	}
	
	public final short getWidth(){
		return width;
	}
	
	public final short getHeight(){
		return height;
	}
	
	public final short getTotalHeight() {
		return totalHeight;
	}

	public final short getBarHeight() {
		return barHeight;
	}
	
	public final Button getOkButton(){
		return this.okButton;
	}
	
	public final Button getBackButton() {
		return this.backButton;
	}

	public final boolean isShowLogo() {
		return showLogo;
	}
	//获取midlet对象
	public final MIDlet getMidlet(){
		return this.midlet;
	}
	
	/**
	 * 确认按钮与返回按钮切换
	 * */
	public final void swapButtons(boolean reverse) {
		// Both buttons are recreated, with the byte arguments exchanged when reverse is true.
		// Labels set earlier through setButtonTexts are replaced by the defaults.
		if (!reverse) {
			okButton = new Button("确定", (byte) 0);
			backButton = new Button("返回", (byte) 1);
		} else {
			okButton = new Button("确定", (byte) 1);
			backButton = new Button("返回", (byte) 0);
		}

		okButton.update(this);
		backButton.update(this);
	}
	
	//是否在显示区域内
	private boolean isItemVisible(SceneObject obj){
		// True only when the item lies wholly within contentTop + scrollOffset and contentTop +
		// visibleHeight + scrollOffset; partly shown items do not count.
		if (obj != null
				&& obj.getY() >= (contentTop + scrollOffset)
				&& obj.getY() + obj.getHeight() <= contentTop + visibleHeight
						+ scrollOffset) {
			return true;
		} else {
			return false;
		}
	}
	
}
