/*
 * Sends the engine's HTTP requests, started with uploadStrings 116, to a loopback server on a free
 * port and checks the result lines the engine receives. The handler records each request in seen
 * and picks its reply by path: /slow is held, /moved is a relative 302, /missing is a 404, /chunks
 * sends its body in two flushes, and any other path gets a 200 with a cookie and an extra header.
 * request() clears the captured output, then polls while idling the main looper until a 117 line
 * appears. Two latches let a test wait for the server to hold a request and decide when a held
 * reply may go on.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** HTTP requests the engine makes through uploadStrings 116 (WebPostTask), against a local server. */
@RunWith(RobolectricTestRunner.class)
public class WebPostTaskTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	private HttpServer server;
	private String base;
	/** What the server last received: method, the X-Test header and the body. */
	private volatile String seen = "";
	/**
	 * Counted down by the first request to arrive; the cancel test waits on it.
	 */
	private final CountDownLatch arrived = new CountDownLatch(1);
	/**
	 * Holds /slow replies until it is counted down or 10 s pass. tearDown counts it down, so a
	 * held handler can finish before the server stops.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception
	{
		Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		release.countDown();
		server.stop(0);
	}

	private void handle(HttpExchange x) throws java.io.IOException
	{
		byte[] body = x.getRequestBody().readAllBytes();
		// The parts are joined by spaces, and an absent X-Test gives "null". A GET with that
		// header but no body gives "GET abc ".
		seen = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Test") + " " + new String(body, StandardCharsets.UTF_8);
		arrived.countDown();
		String path = x.getRequestURI().getPath();
		if (path.equals("/slow")) {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
		}
		if (path.equals("/moved")) {
			x.getResponseHeaders().add("Location", "/page");
			// A relative Location and no body (length -1); the engine has to resolve it against
			// the request URL itself.
			x.sendResponseHeaders(302, -1);
			x.close();
			return;
		}
		x.getResponseHeaders().add("Content-Type", "text/plain");
		x.getResponseHeaders().add("Set-Cookie", "sid=42");
		x.getResponseHeaders().add("X-Reply", "yes");
		int code = path.equals("/missing") ? 404 : 200;
		// A length of 0 makes the reply chunked, which lets /chunks flush part1 and send part2
		// later.
		x.sendResponseHeaders(code, 0);
		OutputStream out = x.getResponseBody();
		out.write((path.equals("/missing") ? "not here" : "part1").getBytes());
		out.flush();
		if (path.equals("/chunks")) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ignored) {
			}
			out.write("part2".getBytes());
		}
		out.close();
	}

	/** timeout ms, validate, headers, chunked, flags, method, progressive, storage, content type */
	private static int[] params(int timeout, int headers, int chunked, int flags, int method, int progressive, int storage, int contentType)
	{
		// The second slot, validation, is always 0 in these tests.
		return new int[]{timeout, 0, headers, chunked, flags, method, progressive, storage, contentType};
	}

	private void await(BooleanSupplier done)
	{
		// Gives up after 10 s. Each round idles the main looper first, so results posted there
		// reach the engine before the check.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out; engine got:\n" + engine.text(), System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException ignored) {
			}
		}
	}

	/** Runs one request as the engine does and waits for its result (117). */
	private void request(String[] s, int[] p, byte[] bytes)
	{
		// Cleared first, so a 117 line left by an earlier request cannot end the wait.
		engine.clear();
		// 0 means only that the request started; its outcome arrives later as a 117 line.
		assertEquals(0, JavaCallbacks.uploadStrings(s, 0, 116, p, null, bytes));
		await(() -> engine.has("nativeHandleStringsCommand 117 "));
	}

	@Test
	public void getWithHeaderGivesBodyTypeCookieHeadersAndCode()
	{
		// With headers set to 1, the strings after the URL are name and value pairs sent as
		// request headers.
		request(new String[]{base + "/page", "X-Test", "abc"}, params(5000, 1, 0, 0, WebPostTask.HTTP_METHOD_GET, 0, 3, 0), null);
		assertEquals("GET abc ", seen);
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 117 0 | part1"));
		assertTrue(engine.has("nativeHandleStringsCommand 184 0 | text/plain"));
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 246 0 | sid=42"));
		// The server's header map keeps only the first letter upper case, so X-Reply is reported
		// as X-reply.
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 328 0 | ") && engine.text().contains("| X-reply | yes |"));
		// 216 returns the status code of the last response.
		assertEquals(200, JavaCallbacks.handleCommand(216, null, 0));

		// A relative redirect is followed by hand to the page it names.
		request(new String[]{base + "/moved"}, params(5000, 0, 0, 0, WebPostTask.HTTP_METHOD_GET, 0, 3, 0), null);
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 117 0 | part1"));
	}

	@Test
	public void postSendsFormBytesOrBodyText()
	{
		// Without the headers flag the pairs become a form body, and the space in "x y" is encoded
		// as %20, not +.
		request(new String[]{base + "/page", "a", "1", "b", "x y"}, params(5000, 0, 0, 0, WebPostTask.HTTP_METHOD_POST, 0, 3, 0), null);
		assertEquals("POST null a=1&b=x%20y", seen);
		assertTrue(engine.has("nativeHandleStringsCommand 117 0 | part1"));

		// The byte array is sent unchanged as the body.
		request(new String[]{base + "/page"}, params(5000, 0, 0, 0, WebPostTask.HTTP_METHOD_PUT, 0, 3, 0), "raw".getBytes());
		assertEquals("PUT null raw", seen);

		// The header pair sets the content type, and with the flag the one remaining string
		// becomes the body text.
		request(new String[]{base + "/page", "Content-Type", "application/json", "{\"k\":1}"},
				params(5000, 1, 0, WebPostTask.HTTP_FLAG_CONTENT_TYPE, WebPostTask.HTTP_METHOD_POST, 0, 3, 0), null);
		assertEquals("POST null {\"k\":1}", seen);
	}

	@Test
	public void fileUploadsSendTheFileAndReportProgress() throws Exception
	{
		File f = new File(JavaCallbacks.getRootPath(3), "up.txt");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("FILEDATA".getBytes());
		}
		// multipart: file name, its field name, then form fields
		request(new String[]{base + "/page", "up.txt", "upload", "k", "v"}, params(5000, 0, 0, 0, WebPostTask.HTTP_METHOD_POST, 1, 3, 2), null);
		assertTrue(seen, seen.contains("name=\"k\"\r\n\r\nv\r\n"));
		assertTrue(seen, seen.contains("name=\"upload\"; filename=\"up.txt\"\r\n\r\nFILEDATA\r\n"));
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 290 8 | 8"));
		assertTrue(engine.has("nativeHandleStringsCommand 117 0 | part1"));

		// the file itself as the body
		request(new String[]{base + "/page", "up.txt"}, params(5000, 0, 0, 0, WebPostTask.HTTP_METHOD_POST, 0, 3, 1), null);
		assertEquals("POST null FILEDATA", seen);

		// a multipart file that cannot be opened (no such asset): the form goes without it
		request(new String[]{base + "/page", "no_such_asset.bin", "upload", "k", "v"}, params(5000, 0, 0, 0, WebPostTask.HTTP_METHOD_POST, 0, 2, 2), null);
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 117 0 | part1"));
		assertTrue(seen, seen.contains("name=\"k\"\r\n\r\nv\r\n") && !seen.contains("filename"));
	}

	@Test
	public void httpsServerWhoseCertificateNothingTrustsIsRefused() throws Exception
	{
		File store = new File(JavaCallbacks.getRootPath(3), "server.p12");
		// keytool writes a self-signed RSA key pair for localhost into a PKCS12 store; a nonzero
		// exit fails the test.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "server", "-dname", "CN=localhost", "-keystore", store.getPath(), "-storepass", "password").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "password".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "password".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// No trust managers or random source are given, so the defaults are used; only the
		// server's key matters here.
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.start();
		try {
			// the engine asks for no validation (the default); the self-signed certificate is still refused
			request(new String[]{"https://localhost:" + https.getAddress().getPort() + "/page"}, params(5000, 0, 0, 0, WebPostTask.HTTP_METHOD_GET, 0, 3, 0), null);
			// The newline right after -3 shows that the failure carries no body.
			assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 117 -3\n"));
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void progressiveResponseArrivesInPieces()
	{
		request(new String[]{base + "/chunks"}, params(5000, 0, 1, 0, WebPostTask.HTTP_METHOD_GET, 0, 3, 0), null);
		String text = engine.text();
		assertTrue(text, text.contains("nativeHandleStringsCommand 182 5 | part1"));
		assertTrue(text, text.matches("(?s).*nativeHandleStringsCommand 182 5 \\| part2 \\| 10?.*"));
		// With limit -1, the number of pieces minus one is the number of matches. The content type
		// is reported once even though the body arrives in two pieces.
		assertEquals(1, text.split("nativeHandleStringsCommand 184 0 \\| text/plain", -1).length - 1);
		// The final 117 line has no body, because the pieces were already delivered.
		assertTrue(text, text.contains("nativeHandleStringsCommand 117 0\n"));
	}

	@Test
	public void cancelStopsTheRequestAndReportsOnlyCancelled() throws Exception
	{
		// Called directly rather than through request, because the cancel has to happen while the
		// reply is held.
		assertEquals(0, JavaCallbacks.uploadStrings(new String[]{base + "/slow"}, 0, 116, params(5000, 0, 0, 0, WebPostTask.HTTP_METHOD_GET, 0, 3, 0), null, null));
		WebPostTask task = JavaCallbacks.currentWebPostTask.get();
		// Waits until the server holds the request, so the cancel hits a request that is in
		// flight.
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		// The cancel returns 0 and reports -6 at once, without waiting for the task.
		assertEquals(0, JavaCallbacks.handleCommand(181, null, 0));
		assertTrue(engine.has("nativeHandleStringsCommand 117 -6"));
		release.countDown();
		await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		// Only one 117 line: the task finishing after the release adds no second result.
		assertEquals(1, engine.text().split("nativeHandleStringsCommand 117 ", -1).length - 1);
		// nothing left to cancel
		assertEquals(-1, JavaCallbacks.handleCommand(181, null, 0));
	}

	@Test
	public void failuresGiveTheirCodes() throws Exception
	{
		int closed;
		// The socket closes when the block ends, so nothing listens on that port and the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		request(new String[]{"http://127.0.0.1:" + closed + "/"}, params(2000, 0, 0, 0, WebPostTask.HTTP_METHOD_GET, 0, 3, 0), null);
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 117 -3"));

		// A 300 ms timeout against a reply held for up to 10 s gives -5. The release that follows
		// lets the handler thread finish.
		request(new String[]{base + "/slow"}, params(300, 0, 0, 0, WebPostTask.HTTP_METHOD_GET, 0, 3, 0), null);
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 117 -5"));
		release.countDown();

		request(new String[]{base + "/missing"}, params(5000, 0, 0, 0, WebPostTask.HTTP_METHOD_GET, 0, 3, 0), null);
		// An error status still delivers its body, under -3.
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 117 -3 | not here"));
		assertEquals(404, JavaCallbacks.handleCommand(216, null, 0));
	}

	@Test
	public void testConnectionProbesHostOrChecksNetwork()
	{
		int port = server.getAddress().getPort();
		// A host with a port, plus -2000, probes the listening test server, which answers, so the
		// result is 1.
		assertEquals(1, JavaCallbacks.handleCommand(7, "127.0.0.1:" + port, -2000));
		// without a probe, a mobile network answers 0 and no network -1
		assertEquals(0, JavaCallbacks.handleCommand(7, "127.0.0.1", 0));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network turns the same check into -1.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(-1, JavaCallbacks.handleCommand(7, "127.0.0.1", 0));
	}
}
