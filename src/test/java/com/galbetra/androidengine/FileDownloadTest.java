/*
 * Runs the engine's file download against a local JDK HttpServer that serves 3000 bytes of x at
 * /f.bin. It then checks what the downloader reported and what it wrote under root 6. Each
 * download clears the captured output, starts the job with uploadStrings, and polls until a
 * command 44 line appears. Between polls it idles the main looper so that work posted there can
 * run. Storage space is set through ShadowStatFs before each run, so the same server can give
 * success or a refusal.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/** File download the engine starts with uploadStrings 42 (CitrusFileDownloader), from a local server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	private HttpServer server;
	private String base;
	private final byte[] content = new byte[3000];

	@Before
	public void setUp() throws Exception
	{
		Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		Arrays.fill(content, (byte) 'x');
		// Port 0 lets the system choose a free port, which is read back below to build the base
		// URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/f.bin", x -> {
			// The length header goes out before the body, so the client is told 3000 bytes up
			// front.
			x.sendResponseHeaders(200, content.length);
			x.getResponseBody().write(content);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private void download(String url, String name)
	{
		engine.clear();
		JavaCallbacks.uploadStrings(new String[]{url, name}, 0, 42, null, null, null);
		long end = System.currentTimeMillis() + 10000;
		// The trailing space matches command 44 with any status. The 10-second limit fails the
		// test and shows the output so far, rather than waiting forever.
		while (!engine.has("nativeHandleCommand 44 ")) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out; engine got:\n" + engine.text(), System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException ignored) {
			}
		}
	}

	@Test
	public void downloadReportsSizeProgressAndSavesTheFile() throws Exception
	{
		// Registers 10000 blocks, all free and available, for the storage holding the download
		// root.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		File target = new File(JavaCallbacks.getRootPath(6), "f.bin");
		// Deleted first, so that the byte comparison below proves this run wrote the file.
		target.delete();
		download(base + "/f.bin", "f.bin");
		// The size 3000 arrives on both commands 64 and 43, and the run ends with 44 and status 0.
		assertTrue(engine.text(), engine.has("nativeHandleCommand 64 3000"));
		assertTrue(engine.has("nativeHandleCommand 43 3000"));
		assertTrue(engine.has("nativeHandleCommand 44 0"));
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void missingFileOrNoSpaceFails()
	{
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		// A path the server does not serve ends with status 1 and leaves no file under root 6.
		download(base + "/none.bin", "none.bin");
		assertTrue(engine.text(), engine.has("nativeHandleCommand 44 1"));
		assertFalse(new File(JavaCallbacks.getRootPath(6), "none.bin").exists());

		// Now 10 blocks with none free: the download ends with status 1 and never sends a 43 line.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 0, 0);
		download(base + "/f.bin", "full.bin");
		assertTrue(engine.text(), engine.has("nativeHandleCommand 44 1"));
		assertFalse(engine.has("nativeHandleCommand 43 "));
	}
}
