/** Receives the end of a purchase request: code 0 paid, 1 answered unpaid, 2 failed (no answer, 连接超时). */
interface SessionListener {
	void onStatus(int tag, int code, String text);
}
