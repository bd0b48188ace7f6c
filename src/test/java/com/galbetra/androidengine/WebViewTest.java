/*
 * Checks the web view overlay that engine commands place on the activity's layout, using
 * Robolectric's WebView shadow to see what is loaded and which navigation calls are made. Each
 * test starts from a new activity with the static web view and keyboard field cleared, the link
 * veto off and the captured output empty; the After step hides any view that is left. Commands are
 * idled through the main looper before their effects are checked. A reflection helper gives the
 * view a handler as on a device, which the navigation checks rely on.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The web view overlay: URL 205, HTML 208, hide 206, navigation 225-228, tests 243/244, veto 209; external URL 396. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest
{
	private static final int ALLOW_FILE_LINK = 0x00010000;

	@Rule
	public EngineOutput engine = new EngineOutput();

	private CitrusAndroidActivity activity;

	@Before
	public void start()
	{
		CitrusAndroidActivity.keyboardEditText = null;
		CitrusAndroidActivity.webview = null; // a web view of an earlier activity stays in the static
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbera.SemaSV");
		activity = Robolectric.buildActivity(CitrusAndroidActivity.class, launch).setup().get();
		// Turns the link veto off, so every test starts with links going through.
		JavaCallbacks.handleCommand(209, null, 0);
		// Drops the lines from setup and from the veto call.
		engine.clear();
	}

	@After
	public void hide()
	{
		// Hides any view a test left shown; the result is ignored because there may be none.
		JavaCallbacks.handleCommand(206, null, 0);
		idle();
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** uploadStrings 205 (URL) or 208 (HTML) at x 10, y 20, 300 x 400, path type 0. */
	private static ShadowWebView show(int function, int flags, String... strings)
	{
		// The flags sit at index 4, and these calls return the flags they were passed.
		assertEquals(flags, JavaCallbacks.uploadStrings(strings, 0, function, new int[]{10, 20, 300, 400, flags, 0}, null, null));
		idle();
		assertNotNull(CitrusAndroidActivity.webview);
		return shadowOf(CitrusAndroidActivity.webview);
	}

	@Test
	public void urlShowsTheWebViewAndHideRemovesIt()
	{
		ShadowWebView shown = show(205, 0, "https://example.com/page");
		WebView web = CitrusAndroidActivity.webview;
		assertEquals("https://example.com/page", shown.getLastLoadedUrl());
		assertSame(activity.mGLlayout, web.getParent());
		AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) web.getLayoutParams();
		assertEquals(10, at.x);
		assertEquals(20, at.y);
		assertEquals(300, at.width);
		assertEquals(400, at.height);

		// Gives 1 when a view was removed; the second call, with none shown, gives 0.
		assertEquals(1, JavaCallbacks.handleCommand(206, null, 0));
		idle();
		assertNull(web.getParent());
		assertNull(CitrusAndroidActivity.webview);
		assertEquals(0, JavaCallbacks.handleCommand(206, null, 0));
	}

	@Test
	public void htmlLoadsAsDataWithTheRightBase() throws Exception
	{
		ShadowWebView web = show(208, 0, "<p>a</p>");
		// A single string is loaded as data with no base URL.
		assertEquals("<p>a</p>", web.getLastLoadData().data);

		// The same WebView is reused, so the shadow taken on the first show also records this
		// load.
		show(208, 0, "<p>b</p>", "https://base.example/");
		assertEquals("https://base.example/", web.getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>b</p>", web.getLastLoadDataWithBaseURL().data);

		show(208, ALLOW_FILE_LINK, "<p>c</p>");
		assertEquals("file://", web.getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>c</p>", web.getLastLoadDataWithBaseURL().data);

		// a 205 "URL" without "://" is a file whose text is shown as HTML
		File page = File.createTempFile("page", ".html");
		try
		{
			Files.write(page.toPath(), "<p>d</p>".getBytes(StandardCharsets.UTF_8));
			show(205, 0, page.getAbsolutePath());
			assertEquals("<p>d</p>", web.getLastLoadData().data);
		}
		finally
		{
			page.delete();
		}
	}

	/** Robolectric's WebView provider answers getHandler() with null; a device's with the view's own. */
	private static void handlerAsOnADevice(WebView web) throws Exception
	{
		// mProvider is the WebView's private backend, whose view delegate answers getHandler.
		Field field = WebView.class.getDeclaredField("mProvider");
		field.setAccessible(true);
		Object provider = field.get(web);
		Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
		Class<?> delegateType = Class.forName("android.webkit.WebViewProvider$ViewDelegate");
		Object delegate = providerType.getMethod("getViewDelegate").invoke(provider);
		// The delegate proxy returns the handler passed to getHandler and forwards every other
		// call to the real delegate.
		Object deviceDelegate = Proxy.newProxyInstance(delegateType.getClassLoader(), new Class<?>[]{delegateType},
				(proxy, method, args) -> method.getName().equals("getHandler") ? args[0] : method.invoke(delegate, args));
		// The provider proxy hands out that delegate and forwards every other call to the real
		// provider.
		field.set(web, Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[]{providerType},
				(proxy, method, args) -> method.getName().equals("getViewDelegate") ? deviceDelegate : method.invoke(provider, args)));
	}

	@Test
	public void navigationCommandsReachTheWebView() throws Exception
	{
		ShadowWebView web = show(205, 0, "https://example.com/1");
		handlerAsOnADevice(CitrusAndroidActivity.webview);
		web.pushEntryToHistory("https://example.com/1"); // the user followed a link
		web.pushEntryToHistory("https://example.com/2");

		// 243/244 answer from the last check and post a new one
		assertEquals(0, JavaCallbacks.handleCommand(243, null, 0));
		idle();
		// The posted check has now run: two history entries allow a step back and nothing allows a
		// step forward.
		assertEquals(1, JavaCallbacks.handleCommand(243, null, 0));
		assertEquals(0, JavaCallbacks.handleCommand(244, null, 0));

		JavaCallbacks.handleCommand(225, null, 0);
		idle();
		assertEquals(1, web.getGoBackInvocations());
		// This call posts a new check, which runs on idle, so the next 244 sees the forward entry
		// that going back created.
		JavaCallbacks.handleCommand(244, null, 0);
		idle();
		assertEquals(1, JavaCallbacks.handleCommand(244, null, 0));

		JavaCallbacks.handleCommand(226, null, 0);
		JavaCallbacks.handleCommand(228, null, 0);
		// 226 goes forward and 228 reloads, each once, after the idle.
		idle();
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals(1, web.getReloadInvocations());
	}

	@Test
	public void linksAskTheEngineWhenVetoIsOnAndLoadingIsReported()
	{
		show(205, 0, "https://example.com/");
		WebView web = CitrusAndroidActivity.webview;
		WebViewClient client = shadowOf(web).getWebViewClient();

		// with 209 on, the engine decides; the stand-in answers 0, which vetoes the load
		JavaCallbacks.handleCommand(209, null, 1);
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
		assertTrue(engine.has("nativeHandleStringsCommand 210 0 | https://example.com/next"));
		// Nothing is reported as loading while the engine vetoes the link.
		assertFalse(engine.has("nativeHandleCommand 207 1"));

		// with 209 off, the load goes ahead and is reported once as started and once as finished
		JavaCallbacks.handleCommand(209, null, 0);
		assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
		// The load is reported as started when the link is let through, before onPageStarted.
		assertTrue(engine.has("nativeHandleCommand 207 1"));
		client.onPageStarted(web, "https://example.com/next", null);
		client.onPageFinished(web, "https://example.com/next");
		assertTrue(engine.has("nativeHandleCommand 207 0"));
		// onPageStarted adds no second report, so exactly one started line is counted.
		assertEquals(1, engine.text().split("nativeHandleCommand 207 1", -1).length - 1);

		// an intent:// link loads its browser fallback
		assertTrue(client.shouldOverrideUrlLoading(web, "intent://x#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"));
		assertEquals("https://fallback.example/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void externalUrlLeavesAsViewIntentOnly()
	{
		JavaCallbacks.handleCommand(396, "https://example.com/out", 0);
		idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The URL leaves as a VIEW intent carrying it as the data.
		assertEquals(Uri.parse("https://example.com/out"), view.getData());

		// a later embedded web view does not load it
		ShadowWebView web = show(208, 0, "<p>in</p>");
		// The embedded view shows only the HTML and never loaded the external URL.
		assertNull(web.getLastLoadedUrl());
		assertEquals("<p>in</p>", web.getLastLoadData().data);
	}
}
