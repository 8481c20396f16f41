/**
 * Temporary global stat bonus: bonus[k] (attribute k 0..6) is added to every total while remaining > 0.
 */
public final class Blessing {
    static int remaining;
    static int[] bonus;
}
