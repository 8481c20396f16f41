/**
 * Polls every 500 ms while the owner is running. When lastActivity is over 60 seconds old, it
 * reports status 2 with a timeout message to the session listener and stops the owner.
 */
final class TimeoutWatcher implements Runnable {
	long lastActivity;
	private long timeoutMs;
	private Connection owner;

	TimeoutWatcher(final Connection owner) {
		this.owner = owner;
		this.timeoutMs = 60000L;
	}

	public final void run() {
		while (this.owner.running) {
			if (System.currentTimeMillis() - this.lastActivity > this.timeoutMs) {
				this.owner.session.listener.onStatus(this.owner.session.tag, 2, "连接超时");
				this.owner.running = false;
			}
			try {
				Thread.sleep(500L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
}
