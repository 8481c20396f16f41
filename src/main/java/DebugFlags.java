/**
 * Device and game settings shared by all classes. Everything debug-like is off; model "" selects
 * the generic layout branches.
 */
public final class DebugFlags {
    /** phone model selecting per-device layout; "" = generic */
    public static String model = "";
    public static boolean touchScreen;
    /** System.gc() and a short sleep before the main menu */
    public static boolean gcOnExit;
    /** draws debug rectangles */
    public static boolean enabled;
    /** gates the script commands that play or switch background music */
    public static boolean musicOn = true;
    /** releases cached images at scene, chapter and dialog boundaries */
    public static boolean debug;
    /** music volume 0..100 */
    public static int volume = 80;
    public static boolean cheatEnabled;
    public static boolean fastMode;
    /** > 0 draws numbers as split frame images */
    public static int frameAnimation;
    public static boolean keepPlayers;
    public static boolean useEncryptedAudio;
    public static String audioKey;
    public static int graphicsLevel;
    public static boolean occlusion;
    public static boolean alphaBlend;
    public static boolean paused;
    public static boolean menuOpen;
    /** sell price +50% */
    public static boolean hardMode;
    public static boolean bonusLevelOnMax;
    /** added per level-up; [1] is used */
    public static int[] growthBonus = {0, 0};
    public static byte flyMode;
    public static boolean chestOpen;
    /** ids already sent by the 发送 command, and the one to send */
    public static short[] sentIds;
    public static short pendingId;
    /** [n][0] is the title of the payment confirm screen */
    public static String[][] mailTexts = new String[28][];

    static {
        for (int i = 0; i < mailTexts.length; i++) {
            mailTexts[i] = new String[]{"支付信息"};
        }
    }

    /** Applies the flags after a script changed them; chestOpen needs nothing more. */
    public static void apply() {
    }
}
