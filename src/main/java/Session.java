import java.util.Timer;

/**
 * One purchase request to the billing server: the listener told of its end and the caller's tag
 * echoed to it, the Connection doing the request, and the timer that ends it: FinishTask once the
 * answer is in, CancelTask when the caller's time limit passes first. Status 6 = ended.
 */
final class Session {
	SessionListener listener;
	int tag;
	private boolean finished;
	private boolean cancelled;
	private byte status;
	private Connection worker;
	private Timer timer = new Timer();

	Session(SessionListener listener, int tag) {
		this.listener = listener;
		this.tag = tag;
	}

	/**
	 * The billing server's address: the JAD/manifest property Billing-URL, else the system property
	 * billing.url (runs and tests).
	 */
	static String serverUrl() {
		String url = Main.instance == null ? null : Main.instance.getAppProperty("Billing-URL");
		return url != null ? url : System.getProperty("billing.url");
	}

	/** Sends the request in its own thread; CancelTask ends it after limitMs. */
	void start(String url, long limitMs) {
		status = 1;
		worker = new Connection(this, url);
		timer.schedule(new CancelTask(this), limitMs);
		new Thread(worker).start();
	}

	/** The answer is in: FinishTask ends the session on the timer's thread. */
	void answered() {
		timer.schedule(new FinishTask(this), 0);
	}

	/** Stops the timer; true when CancelTask ended the session before the answer. */
	boolean stop() {
		timer.cancel();
		return cancelled && !finished;
	}

	static void setFinished(Session s, boolean b) {
		s.finished = b;
	}

	static void setCancelled(Session s, boolean b) {
		s.cancelled = b;
	}

	static void setStatus(Session s, byte b) {
		s.status = b;
	}

	static Connection getListener(Session s) {
		return s.worker;
	}
}
