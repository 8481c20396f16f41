import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The purchase request's worker: one HTTP GET (javax.microedition.io) to the billing server. An
 * answer whose body is "paid" is paid (code 0), any other answer unpaid (1), no answer a failure
 * (2). TimeoutWatcher ends it after 60 s without I/O; the session's timer tasks end it through
 * wake(). Whoever ends it first sets running false and tells the listener, once.
 */
final class Connection implements Runnable {
	volatile boolean running;
	Session session;
	private String url;
	private TimeoutWatcher watcher;
	private int code = 2;
	private String text = "连接失败";

	Connection(Session session, String url) {
		this.session = session;
		this.url = url;
		this.watcher = new TimeoutWatcher(this);
	}

	public void run() {
		running = true;
		watcher.lastActivity = System.currentTimeMillis();
		new Thread(watcher).start();
		HttpConnection http = null;
		InputStream in = null;
		try {
			http = (HttpConnection) Connector.open(url);
			int status = http.getResponseCode();
			watcher.lastActivity = System.currentTimeMillis();
			if (status == HttpConnection.HTTP_OK) {
				in = http.openInputStream();
				StringBuffer answer = new StringBuffer();
				for (int c = in.read(); c > ' '; c = in.read()) {
					answer.append((char) c);
				}
				watcher.lastActivity = System.currentTimeMillis();
				boolean paid = answer.toString().equals("paid");
				code = paid ? 0 : 1;
				text = paid ? "支付成功" : "未支付";
			}
		} catch (Exception e) {
			// no answer: code 2
		}
		try {
			if (in != null) {
				in.close();
			}
			if (http != null) {
				http.close();
			}
		} catch (Exception e) {
		}
		synchronized (this) {
			if (running) {
				session.answered();
			}
		}
	}

	/** Called by FinishTask or CancelTask: ends the request and reports it unless already ended. */
	synchronized void wake() {
		boolean late = session.stop();
		if (running) {
			running = false;
			session.listener.onStatus(session.tag, late ? 2 : code, late ? "连接超时" : text);
		}
	}
}
