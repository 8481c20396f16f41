import javax.microedition.lcdui.Image;

/**
 * Something placed on the map: the superclass of BattleUnit, AnimationPlayer and TreasureBox.
 */
public abstract class Actor {
	short x; // position (feet)
	short y;
	boolean visible = true; // drawn
	boolean active = true; // BattleUnit.draw returns while false
	boolean enabled = true; // takes part in collisions
	byte kind = 1; // 1 = BattleUnit, 12 = treasure box
	byte renderMode; // 0 = still image, 1 = animPlayer
	Image image; // still image
	AnimationPlayer animPlayer; // animation
	short width; // size of the bounds
	short height;
	short baseY; // foot offset
	byte direction; // 0 down, 1 up, 2 left, 3 right; 4-7 idle
	boolean inBattle; // flying, off the collision list
	short unitId; // role id (units), box id (boxes)
	boolean playing;

	public void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}
}
