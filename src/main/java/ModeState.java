/**
 * Shop/trade list mode: non-null while a shop page with prices is shown (set by the shop screen).
 */
public class ModeState {
    static ModeState activeMode;
    Object state;

    /** Non-null when the current page shows prices. */
    Object getState() {
        return this.state;
    }
}
