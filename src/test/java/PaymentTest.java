/*
 * Runs the purchase flow against local HTTP servers. These are BillingStandIn, which answers
 * unpaid; serve, which answers with a fixed body; a closed port; and a socket that accepts but
 * never replies. purchase drives a Session directly and keeps its first report, while runPaidStory
 * plays a 发送 script event through the purchase screen and tells which branch ran by the gold and
 * DebugFlags.sentIds. setUp resets gold and sentIds, and tearDown releases servers and sockets and
 * clears billing.url, so that no later test reaches a dead address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The 发送 purchase screen, Session and Connection against the billing stand-in. */
public class PaymentTest {
	/**
	 * These are kept in fields so tearDown can release them even when an assertion fails midway.
	 */
	private HttpServer server;
	private ServerSocket silent;
	private Socket accepted;

	@Before
	public void setUp() {
		Emulator.start();
		new GameMain();
		Actions.gold = 0;
		DebugFlags.sentIds = null;
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) {
			server.stop(0);
		}
		if (silent != null) {
			silent.close();
		}
		if (accepted != null) {
			accepted.close();
		}
		System.clearProperty("billing.url");
	}

	/** Runs 发送 5, then +7 gold on 未发送 5 and +100 on 已发送 5; presses OK until the screen closes. */
	private void runPaidStory() throws Exception {
		RecordData event = new RecordData();
		event.lines = new String[][] { { "发送", "5" }, { "未发送", "5", "改变金钱", "7" },
				{ "已发送", "5", "改变金钱", "100" } };
		GameScene scene = GameMain.instance.scene;
		// Starting the event and running one update is expected to open the purchase screen as
		// scene.mail.
		scene.script.start(event);
		scene.script.update();
		GameWorld mail = scene.mail;
		assertTrue(mail != null);
		mail.draw(Image.createImage(240, 320).getGraphics());
		// The screen closes only after the purchase answer arrives, so OK is pressed repeatedly,
		// with a 10-second cap so that a missing answer fails the test instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (scene.mail != null && System.currentTimeMillis() < end) {
			mail.onKey(Keys.leftSoftKey);
			Thread.sleep(20);
		}
		assertNull(scene.mail);
		// Extra updates let the script reach the 未发送 or 已发送 line and apply its 改变金钱.
		for (int i = 0; i < 5; i++) {
			scene.script.update();
		}
	}

	private void serve(final String answer) throws Exception {
		// Port 0 takes a free port; the handler answers every path with status 200 and the given
		// body, and billing.url is set to that port.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] body = answer.getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		System.setProperty("billing.url", "http://localhost:" + server.getAddress().getPort() + "/pay");
	}

	/** Starts a Session on url and waits for its one report: {code, text}. */
	private static Object[] purchase(String url, long limitMs) throws Exception {
		// The listener is synchronized and checks for null, so only the first report is kept even
		// if several arrive.
		final Object[] result = new Object[2];
		new Session(new SessionListener() {
			public synchronized void onStatus(int tag, int code, String text) {
				if (result[0] == null) {
					result[0] = new Integer(code);
					result[1] = text;
				}
			}
		}, 5).start(url, limitMs);
		// The wait runs 5 seconds past the Session's own limit, so a late report still counts,
		// while a lost one yields nulls.
		long end = System.currentTimeMillis() + limitMs + 5000;
		while (result[0] == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return result;
	}

	@Test
	public void standInAnswersUnpaidAndTheUnsentBranchRuns() throws Exception {
		server = BillingStandIn.start(0);
		String url = "http://localhost:" + server.getAddress().getPort() + "/pay";
		// An unpaid answer is expected to report code 1 with the text 未支付.
		Object[] r = purchase(url + "?id=5", 3000);
		assertEquals(new Integer(1), r[0]);
		assertEquals("未支付", r[1]);

		System.setProperty("billing.url", url);
		runPaidStory();
		// The unsent branch runs: no id is recorded and gold gains only 7.
		assertNull(DebugFlags.sentIds);
		assertEquals(7, Actions.gold);
	}

	@Test
	public void paidAnswerRecordsTheIdAndTheSentBranchRuns() throws Exception {
		serve("paid");
		runPaidStory();
		assertEquals(1, DebugFlags.sentIds.length);
		assertEquals(5, DebugFlags.sentIds[0]);
		assertEquals(100, Actions.gold);
	}

	@Test
	public void noServerListeningFailsUnpaid() throws Exception {
		// Binding and then closing a socket yields a port with nothing listening, which is
		// expected to report code 2.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Object[] r = purchase("http://localhost:" + port + "/pay", 3000);
		assertEquals(new Integer(2), r[0]);
	}

	@Test
	public void serverThatNeverAnswersEndsAtTheTimeLimit() throws Exception {
		// The accept thread takes the connection but never writes, so only the 1000 ms limit can
		// end the purchase, which must happen well inside 5 seconds with 连接超时.
		silent = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					accepted = silent.accept();
				} catch (Exception e) {
				}
			}
		}.start();
		long start = System.currentTimeMillis();
		Object[] r = purchase("http://localhost:" + silent.getLocalPort() + "/pay", 1000);
		assertEquals(new Integer(2), r[0]);
		assertEquals("连接超时", r[1]);
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
