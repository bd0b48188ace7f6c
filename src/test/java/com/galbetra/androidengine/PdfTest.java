/*
 * Exercises the PDF viewer as the engine drives it through JavaCallbacks. It covers opening a file
 * into a view placed on the activity's GL layout, moving and closing it, thumbnails, search,
 * outline, size, scroll position, image annotations, links, rebuilding after a stop, stacking
 * under the GL view and handing the file to another app. Each test starts from a fresh data
 * directory holding the generated t.pdf in user root 3, with static viewer state reset. Answers
 * come back as return values, as JSON strings from getString, or as lines in the EngineOutput
 * rule's text. The main looper is idled after each step.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.github.barteksc.pdfviewer.PDFView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The PDF viewer (NOTES section 5, job 6), driven as the engine drives it: handleCommand 99/132/283/356,
 * uploadStrings 128/346-360, getString 350-358. The document is made here with PDFBox: three A4
 * pages shown 300 px wide (so 842 * 300 / 595 px high), words "World" on pages 0 and 2, a URI link
 * and a link to page 2 on page 0, and an outline.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfTest
{
	/**
	 * Flag bits for command 99, shifted left by 8 above the root number in the low byte: FIT_WIDTH
	 * gives 3 | 0x400 = 0x403, EXTERNAL gives 3 | 0x100000.
	 */
	private static final int FIT_WIDTH = 0x4, BEHIND = 0x2000, EXTERNAL = 0x1000;
	/**
	 * Height in view pixels of one A4 page shown 300 px wide: 841.89 * 300 / 595.28, about 424.3.
	 */
	private static final float PAGE_H = PDRectangle.A4.getHeight() * 300 / PDRectangle.A4.getWidth();

	@Rule
	public EngineOutput engine = new EngineOutput();

	private ActivityController<CitrusAndroidActivity> controller;
	private CitrusAndroidActivity activity;
	private File files; // the engine's user path 3

	@Before
	public void start() throws Exception
	{
		// Static and so shared by every test in the process; reset here, and again at the end of
		// the BEHIND test.
		CitrusGLSurfaceView.requiredLayerMode = 0;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbera.SemaSV");
		controller = Robolectric.buildActivity(CitrusAndroidActivity.class, launch).setup();
		activity = controller.get();
		JavaCallbacks.handleCommand(132, null, 0); // annotations are static: start without any
		// Command 283 with 0 is reset too: with it, taps on page links scroll inside the viewer
		// instead of going to the engine, as the links test shows.
		JavaCallbacks.handleCommand(283, null, 0);
		idle();
		// root paths and FileProvider roots are cached for the process; each test has its own data dir
		FileIoTest.freshPaths();
		// The PDF is written into the directory that root 3 resolves to, the root open() passes in
		// the low byte of command 99.
		files = new File(JavaCallbacks.getRootPath(3));
		try (PDDocument d = new PDDocument()) {
			PDPage[] p = {new PDPage(PDRectangle.A4), new PDPage(PDRectangle.A4), new PDPage(PDRectangle.A4)};
			String[] words = {"Hello World", "second page", "World again"};
			for (int i = 0; i < 3; i++) {
				d.addPage(p[i]);
				try (PDPageContentStream cs = new PDPageContentStream(d, p[i])) {
					cs.beginText();
					cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
					// Text baseline at (100, 700) in PDF points, measured from the bottom edge of
					// the page.
					cs.newLineAtOffset(100, 700);
					cs.showText(words[i]);
					cs.endText();
				}
			}
			PDActionURI uri = new PDActionURI();
			uri.setURI("https://example.com/x");
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(p[2]);
			PDActionGoTo go = new PDActionGoTo();
			go.setDestination(dest);
			// The URI link covers PDF y 500..520 and the page-2 link y 300..320, both at x
			// 100..200.
			p[0].getAnnotations().add(link(500, uri));
			p[0].getAnnotations().add(link(300, go));
			PDDocumentOutline o = new PDDocumentOutline();
			PDOutlineItem c1 = item("Chapter 1", p[0]), c2 = item("Chapter 2", p[2]);
			// The quotes in this title come back escaped in the JSON the bookmarks test expects.
			c1.addLast(item("Section \"1.1\"", p[1]));
			o.addLast(c1);
			o.addLast(c2);
			d.getDocumentCatalog().setDocumentOutline(o);
			d.save(new File(files, "t.pdf"));
		}
		// Drops the output produced by setup, so each test sees only its own engine calls.
		engine.clear();
	}

	@Test
	public void thumbnailCoversTheRequestedSize()
	{
		// 200 x 100 from an A4 page: scaled by the larger ratio, handed out once as pixels
		assertEquals(1, JavaCallbacks.uploadStrings(new String[]{"t.pdf"}, 0, 353, new int[]{200, 100, 3}, null, null));
		// 200/595 ≈ 0.34 is larger than 100/842 ≈ 0.12, so the page is scaled by 0.34, yet
		// image[0] and image[1] hold exactly the requested 200 and 100.
		int[] image = JavaCallbacks.loadImageInternal((byte[]) null);
		assertEquals(200, image[0]);
		assertEquals(100, image[1]);
		assertNull(JavaCallbacks.loadImageInternal((byte[]) null));
		// A file that doesn't exist makes the same call return -1.
		assertEquals(-1, JavaCallbacks.uploadStrings(new String[]{"none.pdf"}, 0, 353, new int[]{200, 100, 3}, null, null));
	}

	private static PDAnnotationLink link(float y, org.apache.pdfbox.pdmodel.interactive.action.PDAction action)
	{
		PDAnnotationLink l = new PDAnnotationLink();
		l.setRectangle(new PDRectangle(100, y, 100, 20)); // shown at x 50..101, from view y (842 - y - 20) * 300 / 595
		l.setAction(action);
		return l;
	}

	private static PDOutlineItem item(String title, PDPage page)
	{
		PDOutlineItem i = new PDOutlineItem();
		i.setTitle(title);
		i.setDestination(page);
		return i;
	}

	private static void idle()
	{
		// Idles for a simulated second rather than only what is due now, so work posted with a
		// delay of up to one second also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Places the view at (10, 20), 300 x 400, and opens the file from the files dir (user path 3). */
	private PDFView open(String name, int flags)
	{
		// Command 128 sets the placement and returns 1; command 99 must then return 5 for a shown
		// file.
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 128, new int[]{10, 20, 300, 400}, null, null));
		assertEquals(5, JavaCallbacks.handleCommand(99, name, 3 | (flags << 8)));
		idle();
		return pdfView();
	}

	private PDFView pdfView()
	{
		// The PDFView is searched among the direct children of the activity's GL layout; null
		// means no viewer is shown.
		ViewGroup layout = activity.mGLlayout;
		for (int i = 0; layout != null && i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof PDFView)
				return (PDFView) layout.getChildAt(i);
		return null;
	}

	private static String get(int id)
	{
		byte[] b = JavaCallbacks.getString(null, 0, id, null, null, null);
		// Strips the last byte of the returned array, which is not part of the text; a null array
		// stays null.
		return b == null ? null : new String(b, 0, b.length - 1);
	}

	private static float y() throws Exception
	{
		// Scroll position from getString 358 as {"x":..,"y":..}; y becomes negative as the
		// document scrolls down, e.g. -100 after upload 357 sets (0, -100).
		return (float) new JSONObject(get(358)).getDouble("y");
	}

	/** Where page 2 starts, from the document's height: three pages and two gaps. */
	private static float page2() throws Exception
	{
		// Three pages and two gaps minus one page height leaves two pages and two gaps: about
		// 848.6 px plus both gaps.
		return (float) new JSONObject(get(354)).getDouble("height") - PAGE_H;
	}

	/** A tap by the user at (x, y) in the PDF view, given to the activity in window coordinates. */
	private void tap(float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// Both events are shifted by the view's placement at (10, 20); the up event comes 50 ms
		// after the down.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10 + x, 20 + y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10 + x, 20 + y, 0));
		idle();
	}

	@Test
	public void opensAFileAtThePlacementCountsPagesAndCloses()
	{
		PDFView v = open("t.pdf", FIT_WIDTH);
		assertNotNull(v);
		// The placement from command 128 must appear exactly in the view's frame.
		assertEquals(10, v.getLeft());
		assertEquals(20, v.getTop());
		assertEquals(300, v.getWidth());
		assertEquals(400, v.getHeight());
		// Command 356 returns the page count.
		assertEquals(3, JavaCallbacks.handleCommand(356, null, 0));

		// Placing again while open moves and resizes the same view through its AbsoluteLayout
		// parameters instead of making a new one.
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 128, new int[]{5, 6, 200, 100}, null, null));
		idle();
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
		assertEquals("5,6 200x100", lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);
		assertEquals(v, pdfView());

		// Command 132 closes the viewer, returns 0 and detaches the view from the window.
		assertEquals(0, JavaCallbacks.handleCommand(132, null, 0));
		idle();
		assertNull(pdfView());
		assertFalse(v.isAttachedToWindow());
	}

	@Test
	public void onlyPdfFilesAreOpened() throws Exception
	{
		// Content that isn't a PDF, a missing file and a directory with a .pdf name are all
		// refused with -3.
		Files.writeString(new File(files, "n.pdf").toPath(), "this is not a PDF");
		assertEquals(-3, JavaCallbacks.handleCommand(99, "n.pdf", 3));
		assertEquals(-3, JavaCallbacks.handleCommand(99, "missing.pdf", 3));
		new File(files, "dir.pdf").mkdir();
		assertEquals(-3, JavaCallbacks.handleCommand(99, "dir.pdf", 3));
		// A URL is answered with 3, and no viewer appears.
		assertEquals(3, JavaCallbacks.handleCommand(99, "https://example.com/a.pdf", 3));
		idle();
		assertNull(pdfView());

		File sub = new File(files, "docs");
		sub.mkdir();
		// Names may include a subfolder below root 3.
		Files.copy(new File(files, "t.pdf").toPath(), new File(sub, "t.pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);
		open("docs/t.pdf", FIT_WIDTH);
		assertEquals(3, JavaCallbacks.handleCommand(356, null, 0));
	}

	@Test
	public void searchHitsReachTheEngineAndTheChosenOneIsShown() throws Exception
	{
		open("t.pdf", FIT_WIDTH);
		// Search command 346 returns 0; each hit arrives as its own 347 line, and "WORLD" must
		// find "World" on pages 0 and 2, so case doesn't matter.
		assertEquals(0, JavaCallbacks.uploadStrings(new String[]{"WORLD"}, 0, 346, new int[]{0}, null, null));
		String[] hits = engine.text().lines().filter(l -> l.contains(" 347 ")).toArray(String[]::new);
		assertEquals(engine.text(), 2, hits.length);
		assertTrue(hits[0], hits[0].startsWith("engine: nativeHandleStringsCommand 347 0 | {\"text\":\"WORLD\",\"page\":0,"));
		assertTrue(hits[1], hits[1].startsWith("engine: nativeHandleStringsCommand 347 0 | {\"text\":\"WORLD\",\"page\":2,"));

		// The JSON of the second hit, on page 2, is sent back with 348 to bring it into view.
		String hit = hits[1].substring(hits[1].indexOf('{'));
		assertEquals(1, JavaCallbacks.uploadStrings(new String[]{hit}, 0, 348, null, null, null));
		idle();
		// View y of the hit: the (negative) scroll offset, plus where page 2 starts, plus the
		// hit's y as a fraction of the page height; it must fall inside the 400 px view.
		float onScreen = y() + page2() + (float) new JSONObject(hit).getDouble("y") * PAGE_H;
		assertTrue("hit at " + onScreen, onScreen > 0 && onScreen < 400);
	}

	@Test
	public void bookmarksAreAJsonTreeAndOneCanBeShown() throws Exception
	{
		open("t.pdf", FIT_WIDTH);
		// Outline as nested JSON: each item has text and page, children only when it has any, and
		// quotes in titles are escaped.
		assertEquals("[{\"text\":\"Chapter 1\",\"page\":0,\"children\":[{\"text\":\"Section \\\"1.1\\\"\",\"page\":1}]},"
				+ "{\"text\":\"Chapter 2\",\"page\":2}]", get(350));
		// Showing a bookmark puts its page at the top, so y equals minus the start of page 2,
		// within 1 px.
		assertEquals(1, JavaCallbacks.uploadStrings(new String[]{"{\"text\":\"Chapter 2\",\"page\":2}"}, 0, 351, null, null, null));
		idle();
		assertEquals(-page2(), y(), 1f);

		// another document in the same view, without an outline
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			d.save(new File(files, "plain.pdf"));
		}
		// Opened into the same view; a document without an outline makes getString 350 return
		// null.
		open("plain.pdf", FIT_WIDTH);
		assertEquals(1, JavaCallbacks.handleCommand(356, null, 0));
		assertNull(get(350));
	}

	@Test
	public void sizePositionAndZoom() throws Exception
	{
		open("t.pdf", FIT_WIDTH);
		JSONObject size = new JSONObject(get(354));
		// Fit width makes the document 300 px wide; the height of three pages is checked within 30
		// px to allow for the gaps.
		assertEquals(300, size.getDouble("width"), 0.01);
		assertEquals(3 * PAGE_H, size.getDouble("height"), 30);
		// Zoom from getString 355 is "1.0" when the page is fitted to the width.
		assertEquals("1.0", get(355));
		// Upload 357 takes the position from the float array, and 358 then reports it back.
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 357, null, new float[]{0, -100}, null));
		idle();
		assertEquals("{\"x\":0.0,\"y\":-100.0}", get(358));
	}

	/** An image annotation: 4 x 4 red pixels (uploadStrings 359), placed at 0.1..0.3 x 0.1..0.2 of page 0 (360). */
	private static void annotate(int index, int touch, float x)
	{
		// Eight header ints, the first three set to 4, followed by 16 opaque red ARGB pixels for
		// the 4 x 4 image.
		int[] image = new int[8 + 16];
		image[0] = image[1] = image[2] = 4;
		java.util.Arrays.fill(image, 8, image.length, 0xFFFF0000);
		assertEquals(1, JavaCallbacks.uploadStrings(null, 0, 359, image, null, null));
		// Index and touch flag sit in slots 2 and 5 of the int array; the floats are x, y, width
		// and height as fractions of page 0, so x 0.1 spans 0.1..0.3 of the width.
		assertEquals(1, JavaCallbacks.uploadStrings(new String[]{"note", null}, 0, 360,
				new int[]{0, 0x80000000, index, 0, 0, touch}, new float[]{x, 0.1f, 0.2f, 0.1f}, null));
	}

	private static void draw(PDFView v)
	{
		// Draws the view once on a bitmap of its own 300 x 400 size, so drawing with the
		// annotations has run before any tap.
		v.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void annotationIsDrawnAndATapOnItReachesTheEngine()
	{
		PDFView v = open("t.pdf", FIT_WIDTH);
		annotate(7, 1, 0.1f);
		draw(v);
		// x 60 is the middle of 30..90 px (0.1..0.3 of 300), and 0.15 page heights, about 63.6 px,
		// is the middle of 0.1..0.2.
		tap(60, 0.15f * PAGE_H);
		assertTrue(engine.text(), engine.has("nativeHandleCommand 361 7"));
	}

	@Test
	public void onlyTouchableAnnotationsOfTheOpenDocumentAnswerTaps()
	{
		PDFView v = open("t.pdf", FIT_WIDTH);
		// At x 0.5 this annotation spans 150..210 px, so the tap at 180 lands on it yet must
		// report nothing.
		annotate(8, 0, 0.5f); // not touchable
		annotate(9, 1, 0.1f);
		draw(v);
		tap(180, 0.15f * PAGE_H);
		// A tap on plain page area must not report 361 either.
		tap(150, 300);
		assertFalse(engine.text(), engine.text().contains("nativeHandleCommand 361"));

		// Closing drops the annotations: after reopening the same file, a tap where annotation 9
		// was gets no answer.
		JavaCallbacks.handleCommand(132, null, 0);
		idle();
		// A new String instance, so the file name can't match by reference alone.
		v = open(new String("t.pdf"), FIT_WIDTH);
		draw(v);
		tap(60, 0.15f * PAGE_H);
		assertFalse(engine.text(), engine.text().contains("nativeHandleCommand 361"));
	}

	@Test
	public void linksGoToTheEngineWhenAskedElsePageLinksJump() throws Exception
	{
		open("t.pdf", FIT_WIDTH);
		// Middles of the links in view pixels: (842 - 510) * 300 / 595 ≈ 167.4 for the URI link
		// and (842 - 310) * 300 / 595 ≈ 268.2 for the page link; x 75 lies inside 50..101.
		float uriY = (842 - 510) * 300 / 595f, pageY = (842 - 310) * 300 / 595f;
		// With 283 set to 1, link taps go to the engine as 284: value 0 with the URI, value 1 with
		// #page2 for the page link.
		assertEquals(0, JavaCallbacks.handleCommand(283, null, 1));
		tap(75, uriY);
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 284 0 | https://example.com/x"));
		tap(75, pageY);
		assertTrue(engine.text(), engine.has("nativeHandleStringsCommand 284 1 | #page2"));
		assertEquals(0, y(), 0); // the engine answered 0: no jump

		// Back to 0: the URI tap sends nothing to the engine, and the page link scrolls to page 2
		// in the viewer itself.
		JavaCallbacks.handleCommand(283, null, 0);
		engine.clear();
		tap(75, uriY);
		tap(75, pageY);
		assertEquals(-page2(), y(), 1f);
		assertFalse(engine.text(), engine.has("nativeHandleStringsCommand 284"));
	}

	@Test
	public void aRebuiltViewReopensAtTheLastPage() throws Exception
	{
		PDFView v = open("t.pdf", FIT_WIDTH);
		JavaCallbacks.uploadStrings(new String[]{"{\"text\":\"Chapter 2\",\"page\":2}"}, 0, 351, null, null, null);
		idle();
		float at = y();
		// Stopping removes the view; restarting builds a new PDFView, which must come back at the
		// same scroll position.
		controller.pause().stop();
		assertNull(pdfView());
		controller.restart().start().resume();
		idle();
		assertNotSame(v, pdfView());
		assertNotNull(pdfView());
		assertEquals(at, y(), 0.01f);
	}

	@Test
	public void behindPutsTheViewUnderTheGLView()
	{
		// With BEHIND, the PDF view is child 0, the GL view child 1, and the GL view's layer mode
		// becomes 1.
		PDFView v = open("t.pdf", FIT_WIDTH | BEHIND);
		assertEquals(0, activity.mGLlayout.indexOfChild(v));
		assertTrue(activity.mGLlayout.getChildAt(1) instanceof CitrusGLSurfaceView);
		assertEquals(1, CitrusGLSurfaceView.currentLayerMode);
		// Restores the static required mode for later tests.
		CitrusGLSurfaceView.requiredLayerMode = 0;
	}

	@Test
	public void externalViewerGetsTheFileThroughTheFileProvider()
	{
		// EXTERNAL opens nothing inside the app: a missing file returns -1 and starts no activity.
		assertEquals(-1, JavaCallbacks.handleCommand(99, "missing.pdf", 3 | (EXTERNAL << 8)));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// An existing file returns 0 and starts ACTION_VIEW with the file's FileProvider content
		// URI under the files root and a read grant on that URI.
		assertEquals(0, JavaCallbacks.handleCommand(99, "t.pdf", 3 | (EXTERNAL << 8)));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("content://com.pelbera.SemaSV.fileprovider/files/t.pdf", view.getData().toString());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertNull(pdfView());
	}
}
