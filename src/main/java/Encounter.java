/**
 * Fly transform (take-off / landing) state of the leader; while animating, random encounters and
 * monster AI are suppressed.
 */
public final class Encounter {
    static boolean animating;
    static boolean inputLocked;
    static boolean aggro;

    /**
     * Places the leader at (x, y) facing dir. A take-off (animating set by beginAttack) ends here and
     * resumes the script, which "人变飞" does not do itself.
     */
    static void begin(int x, int y, int dir) {
        BattleUnit leader = BattleState.getLeader();
        if (leader != null) {
            leader.setPosition(x, y);
            leader.setDirection(dir);
        }
        if (animating) {
            animating = false;
            if (GameMain.instance != null && GameMain.instance.scene != null && GameMain.instance.scene.script != null) {
                GameMain.instance.scene.script.advance(0);
            }
        }
    }
}
