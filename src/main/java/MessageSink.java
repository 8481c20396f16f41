/**
 * Callback interface taking an integer and a string for each message.
 */
public interface MessageSink {
	void onMessage(int n, String s);
}
