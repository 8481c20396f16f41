import javax.microedition.lcdui.Graphics;

/**
 * Scene-wide transient state: battle lock, home scene group and its return point, opening and
 * letterbox overlays, the current map's arrival rects, and party unit lookups.
 */
public final class BattleState {
    static boolean busy;
    static boolean pending;
    static boolean waiting = true;
    static boolean hasScene;
    static boolean sceneChange;
    /** Scene ids of the home group; [0] is its entrance. */
    static short[] sceneIds = {-1};
    static short previousScene;
    static short sceneX;
    static short sceneY;
    static short sceneDir;
    static short homeIndex = -1;
    static short[][] currentArea;
    static boolean opening;
    static boolean chapterFlag;
    static boolean letterbox;
    static boolean letterboxActive;
    static boolean letterboxOff;
    static short letterboxTop;
    static short letterboxBottom;
    static byte nextState;

    /** Party hero with that unit id, then the reserve; null when none. */
    static BattleUnit getUnit(int id) {
        short i = Actions.indexOf(id);
        return i >= 0 ? Actions.party[i] : Actions.findReserve(id);
    }

    /** The controlled leader, or null. */
    static BattleUnit getLeader() {
        return Actions.party != null && Actions.party.length > 0 ? Actions.party[0] : null;
    }

    /** Reloads the current map (after the map or pics path changed), keeping the leader where he is. */
    static void reloadMap() {
        BattleUnit leader = getLeader();
        if (leader != null) {
            Actions.arrivalTarget = new short[] {leader.x, leader.y, 1, 1};
        }
        GameMain.instance.scene.changeScene(Actions.sceneId, (byte) 1);
    }

    /** Clears the transient overlay state. */
    static void reset() {
        letterbox = letterboxActive = letterboxOff = false;
        letterboxTop = letterboxBottom = 0;
        busy = pending = false;
    }

    /** Overlay of a chapter card: black bars of height barHeight over the top and bottom of the rect (b, c unused). */
    static void drawEffect(Graphics g, int x, int y, int w, int h, int barHeight, int b, int c) {
        g.setColor(0);
        g.fillRect(x, y, w, barHeight);
        g.fillRect(x, y + h - barHeight, w, barHeight);
    }
}
