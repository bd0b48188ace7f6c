/*
 * Stand-in for the PDF view library com.github.barteksc.pdfviewer (AndroidPdfViewer), written for
 * this project: only the members the project calls. The document work is handed to PDFBox.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a PDF as a vertical strip of pages, each drawn plainly (a white page-sized rectangle with
 * its number; no content rendering), then handed to the OnDrawListener. Drag scrolls, pinch and
 * double tap zoom (1 to 3), a single tap goes to the OnTapListener and, on a link, to the
 * LinkHandler.
 *
 * Units: offsets, document size and page sizes on screen are view pixels at the current zoom. As in
 * the library, getCurrentXOffset/getCurrentYOffset are where the document's top-left corner is in
 * the view (0 or negative once scrolled) and setPosition takes the same values.
 *
 * Loading is done at once on the calling thread. A source that can't be read or is not a PDF with
 * pages fails as the library fails without an error listener: it is logged ("load pdf error") and
 * the view stays empty (page count 0).
 */
public class PDFView extends RelativeLayout {

    private static final String TAG = PDFView.class.getSimpleName();
    private static final float MIN_ZOOM = 1f, MID_ZOOM = 1.75f, MAX_ZOOM = 3f;

    /** Drawable resources for the scroll handle; the vertical strip uses the right one. */
    private static int handleLeft, handleRight, handleTop, handleBottom;

    /** Drawable resource ids for the scroll handle (left, right, top, bottom sides); 0 for none. */
    public static void setScrollHandles(int left, int right, int top, int bottom) {
        handleLeft = left;
        handleRight = right;
        handleTop = top;
        handleBottom = bottom;
    }

    private volatile PdfFile pdfFile;
    private FitPolicy fitPolicy = FitPolicy.WIDTH;
    private float spacingPx;
    private OnPageChangeListener onPageChangeListener;
    private OnDrawListener onDrawListener;
    private OnTapListener onTapListener;
    private LinkHandler linkHandler;
    private DefaultScrollHandle scrollHandle;

    private float zoom = MIN_ZOOM;
    private float currentXOffset, currentYOffset;
    private int currentPage;

    // Layout at zoom 1: pixels per PDF point, each page's top, the widest page and the strip's length.
    private float ratio;
    private float[] pageTops = new float[0];
    private float maxPageWidth, docLen;

    private int highlightPage = -1;
    private RectF highlight;

    private PdfFile searchFile;
    private String[] searchTerms;
    private int searchNextPage;
    private final ArrayDeque<PdfFile.Hit> searchQueue = new ArrayDeque<>();

    private final Paint pagePaint = new Paint();
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setWillNotDraw(false);
        pagePaint.setColor(Color.WHITE);
        numberPaint.setColor(Color.GRAY);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(dp(24));
        highlightPaint.setColor(0x80FFEB3B);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!scaler.isInProgress())
                    moveTo(currentXOffset - dx, currentYOffset - dy, true);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onTapListener != null)
                    onTapListener.onTap(e);
                checkLinkTapped(e.getX(), e.getY());
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float z = zoom < MID_ZOOM - 0.01f ? MID_ZOOM : zoom < MAX_ZOOM - 0.01f ? MAX_ZOOM : MIN_ZOOM;
                zoomCenteredTo(z, e.getX(), e.getY());
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * d.getScaleFactor()));
                zoomCenteredTo(z, d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /* ---------- opening ---------- */

    private interface Source {
        byte[] read(Context context) throws IOException;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null)
            throw new IOException("no stream");
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    public Configurator fromAsset(final String assetName) {
        return new Configurator(c -> readAll(c.getAssets().open(assetName)));
    }

    public Configurator fromFile(final File file) {
        return new Configurator(c -> Files.readAllBytes(file.toPath()));
    }

    public Configurator fromUri(final Uri uri) {
        return new Configurator(c -> readAll(c.getContentResolver().openInputStream(uri)));
    }

    /** Options for one load; load() opens the document. */
    public class Configurator {
        private final Source source;
        private FitPolicy pageFitPolicy = FitPolicy.WIDTH;
        private int defaultPage;
        private int spacing;
        private OnPageChangeListener onPageChangeListener;
        private OnDrawListener onDrawListener;
        private OnTapListener onTapListener;
        private LinkHandler linkHandler;
        private DefaultScrollHandle scrollHandle;

        private Configurator(Source source) {
            this.source = source;
        }

        public Configurator pageFitPolicy(FitPolicy policy) { pageFitPolicy = policy; return this; }
        public Configurator defaultPage(int page) { defaultPage = page; return this; }
        /** Space between pages, in dp. */
        public Configurator spacing(int dp) { spacing = dp; return this; }
        public Configurator onPageChange(OnPageChangeListener l) { onPageChangeListener = l; return this; }
        public Configurator onDraw(OnDrawListener l) { onDrawListener = l; return this; }
        public Configurator onTap(OnTapListener l) { onTapListener = l; return this; }
        public Configurator linkHandler(LinkHandler h) { linkHandler = h; return this; }
        public Configurator scrollHandle(DefaultScrollHandle h) { scrollHandle = h; return this; }

        public void load() {
            PDFView.this.load(this);
        }
    }

    private void load(Configurator c) {
        recycle();
        fitPolicy = c.pageFitPolicy != null ? c.pageFitPolicy : FitPolicy.WIDTH;
        spacingPx = dp(c.spacing);
        onPageChangeListener = c.onPageChangeListener;
        onDrawListener = c.onDrawListener;
        onTapListener = c.onTapListener;
        linkHandler = c.linkHandler;
        try {
            pdfFile = PdfFile.open(c.source.read(getContext()));
        } catch (Throwable t) {
            Log.e(TAG, "load pdf error", t);
            invalidate();
            return;
        }
        scrollHandle = c.scrollHandle;
        if (scrollHandle != null) {
            if (handleRight != 0) {
                try {
                    scrollHandle.setBackgroundResource(handleRight);
                } catch (Resources.NotFoundException ignored) {
                }
            }
            scrollHandle.setupLayout(this);
        }
        relayout();
        jumpTo(c.defaultPage);
    }

    private void recycle() {
        PdfFile old = pdfFile;
        pdfFile = null;
        if (old != null)
            old.close();
        if (scrollHandle != null)
            scrollHandle.destroyLayout();
        scrollHandle = null;
        zoom = MIN_ZOOM;
        currentXOffset = currentYOffset = 0;
        currentPage = 0;
        highlightPage = -1;
        highlight = null;
        pageTops = new float[0];
        ratio = maxPageWidth = docLen = 0;
    }

    /* ---------- layout and position ---------- */

    private void relayout() {
        PdfFile f = pdfFile;
        if (f == null)
            return;
        float maxW = 0, maxH = 0;
        for (int i = 0; i < f.pageCount; i++) {
            maxW = Math.max(maxW, f.pageWidth[i]);
            maxH = Math.max(maxH, f.pageHeight[i]);
        }
        float byWidth = maxW > 0 ? getWidth() / maxW : 0;
        float byHeight = maxH > 0 ? getHeight() / maxH : 0;
        ratio = fitPolicy == FitPolicy.HEIGHT ? byHeight : fitPolicy == FitPolicy.BOTH ? Math.min(byWidth, byHeight) : byWidth;
        float gap = ratio > 0 ? spacingPx : 0; // nothing has a size before the view has one
        pageTops = new float[f.pageCount];
        float top = 0;
        for (int i = 0; i < f.pageCount; i++) {
            pageTops[i] = top;
            top += f.pageHeight[i] * ratio + gap;
        }
        docLen = top - gap;
        maxPageWidth = maxW * ratio;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pdfFile == null)
            return;
        relayout();
        moveTo(currentXOffset, 0 - pageTops[currentPage] * zoom, false); // 0 - x rather than -x: page 0 gives 0, not -0.0
    }

    private int pageAt(float docY) { // docY at zoom 1
        int p = 0;
        while (p + 1 < pageTops.length && pageTops[p + 1] <= docY)
            p++;
        return p;
    }

    private void moveTo(float x, float y, boolean detectPage) {
        float docW = maxPageWidth * zoom, docH = docLen * zoom;
        int w = getWidth(), h = getHeight();
        x = docW < w ? (w - docW) / 2 : Math.max(w - docW, Math.min(0, x));
        y = docH < h ? (h - docH) / 2 : Math.max(h - docH, Math.min(0, y));
        currentXOffset = x;
        currentYOffset = y;
        PdfFile f = pdfFile;
        if (detectPage && f != null) {
            int p;
            if (y >= 0)
                p = 0;
            else if (y <= h - docH + 0.5f)
                p = f.pageCount - 1;
            else
                p = pageAt((-y + h / 2f) / zoom);
            if (p != currentPage) {
                currentPage = p;
                if (onPageChangeListener != null)
                    onPageChangeListener.onPageChanged(p, f.pageCount);
            }
        }
        if (scrollHandle != null) {
            boolean scrolls = docH > h;
            scrollHandle.setVisibility(scrolls ? VISIBLE : INVISIBLE);
            scrollHandle.setPageNum(currentPage + 1);
            scrollHandle.setScroll(scrolls ? -y / (docH - h) : 0);
        }
        invalidate();
    }

    private void zoomCenteredTo(float z, float pivotX, float pivotY) {
        float dz = z / zoom;
        zoom = z;
        moveTo(currentXOffset * dz + pivotX * (1 - dz), currentYOffset * dz + pivotY * (1 - dz), true);
    }

    /** Shows the page (0-based, clamped) at the top and reports it to the OnPageChangeListener. */
    public void jumpTo(int page) {
        PdfFile f = pdfFile;
        if (f == null)
            return;
        page = Math.max(0, Math.min(f.pageCount - 1, page));
        currentPage = page;
        moveTo(currentXOffset, 0 - pageTops[page] * zoom, false); // 0 - x rather than -x: page 0 gives 0, not -0.0
        if (onPageChangeListener != null)
            onPageChangeListener.onPageChanged(page, f.pageCount);
    }

    /** Moves the document's top-left corner to (x, y) in the view, as getCurrentX/YOffset report it. */
    public void setPosition(float x, float y) {
        moveTo(x, y, true);
    }

    public float getCurrentXOffset() { return currentXOffset; }
    public float getCurrentYOffset() { return currentYOffset; }
    public float getZoom() { return zoom; }

    public int getPageCount() {
        PdfFile f = pdfFile;
        return f == null ? 0 : f.pageCount;
    }

    /** {width, height} of the whole strip of pages, spacing included, in pixels at the current zoom. */
    public float[] getDocumentSize() {
        return new float[] {maxPageWidth * zoom, docLen * zoom};
    }

    /* ---------- drawing and taps ---------- */

    private float pageLeft(int page) { // at the current zoom, from the strip's left
        return (maxPageWidth - pdfFile.pageWidth[page] * ratio) * zoom / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PdfFile f = pdfFile;
        if (f == null || ratio <= 0)
            return;
        for (int i = 0; i < f.pageCount; i++) {
            float top = currentYOffset + pageTops[i] * zoom;
            float pw = f.pageWidth[i] * ratio * zoom, ph = f.pageHeight[i] * ratio * zoom;
            if (top > getHeight())
                break;
            if (top + ph < 0)
                continue;
            float left = currentXOffset + pageLeft(i);
            canvas.drawRect(left, top, left + pw, top + ph, pagePaint);
            canvas.drawText(String.valueOf(i + 1), left + pw / 2, top + ph / 2, numberPaint);
            RectF hl = highlight;
            if (i == highlightPage && hl != null)
                canvas.drawRect(left + hl.left * pw, top + hl.top * ph, left + hl.right * pw, top + hl.bottom * ph, highlightPaint);
            if (onDrawListener != null) {
                int saved = canvas.save();
                canvas.translate(left, top);
                onDrawListener.onLayerDrawn(canvas, pw, ph, i);
                canvas.restoreToCount(saved);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pdfFile == null)
            return super.onTouchEvent(event);
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    private boolean checkLinkTapped(float x, float y) {
        PdfFile f = pdfFile;
        if (f == null || ratio <= 0)
            return false;
        float docX = x - currentXOffset, docY = y - currentYOffset;
        int page = pageAt(docY / zoom);
        float pw = f.pageWidth[page] * ratio * zoom, ph = f.pageHeight[page] * ratio * zoom;
        float left = pageLeft(page), top = pageTops[page] * zoom;
        float u = (docX - left) / pw, v = (docY - top) / ph;
        for (PdfDocument.Link link : f.links(page)) {
            RectF b = link.getBounds();
            if (!b.contains(u, v))
                continue;
            if (linkHandler != null) {
                RectF mapped = new RectF(currentXOffset + left + b.left * pw, currentYOffset + top + b.top * ph,
                        currentXOffset + left + b.right * pw, currentYOffset + top + b.bottom * ph);
                linkHandler.handleLinkEvent(new LinkTapEvent(x, y, docX, docY, mapped, link));
            }
            return true;
        }
        return false;
    }

    /* ---------- outline ---------- */

    /** The document outline (empty without a document or outline). */
    public List<PdfDocument.Bookmark> getTableOfContents() {
        PdfFile f = pdfFile;
        return f == null ? new ArrayList<PdfDocument.Bookmark>() : f.bookmarks();
    }

    /**
     * Jumps to a bookmark's page. Each string may be a bookmark as getPDFbookmarks reports it
     * ({"text":..,"page":..}), a page index, or a bookmark title; the first that names a page wins.
     */
    public void showBookmark(String[] bookmark) {
        if (bookmark == null)
            return;
        for (String s : bookmark) {
            if (s == null)
                continue;
            int page = bookmarkPage(s.trim());
            if (page >= 0 && page < getPageCount()) {
                jumpTo(page);
                return;
            }
        }
    }

    private int bookmarkPage(String s) {
        String title = s;
        if (s.startsWith("{")) {
            try {
                JSONObject o = new JSONObject(s);
                if (o.has("page"))
                    return o.getInt("page");
                title = o.optString("text", "");
            } catch (JSONException ignored) {
            }
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
        }
        return pageOfTitle(getTableOfContents(), title);
    }

    private static int pageOfTitle(List<PdfDocument.Bookmark> list, String title) {
        for (PdfDocument.Bookmark b : list) {
            if (b.getTitle().trim().equals(title) && b.getPageIdx() >= 0)
                return (int) b.getPageIdx();
            int p = pageOfTitle(b.getChildren(), title);
            if (p >= 0)
                return p;
        }
        return -1;
    }

    /* ---------- search ---------- */

    /**
     * Starts a case-insensitive search for every non-empty string of searchStrings; results are
     * taken with nextSearchResult on the calling thread. options (the engine's ints) are not read.
     */
    public void startSearch(String[] searchStrings, int[] options) {
        endSearch();
        searchFile = pdfFile;
        searchTerms = searchStrings != null ? searchStrings : new String[0];
    }

    /**
     * The next result, or null when there are no more: a one-element array holding a JSON object
     * {"text": the search string, "page": 0-based page, "x", "y", "width", "height": the hit's
     * rectangle as fractions of the page, top-left origin}. Pages are searched in order, each as it
     * is needed.
     */
    public Object[] nextSearchResult() {
        while (searchQueue.isEmpty() && searchFile != null && searchNextPage < searchFile.pageCount) {
            int page = searchNextPage++;
            try {
                searchQueue.addAll(searchFile.find(page, searchTerms));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "search failed on page " + page, e);
            }
        }
        PdfFile.Hit h = searchQueue.poll();
        if (h == null)
            return null;
        return new Object[] {"{\"text\":" + JSONObject.quote(h.term) + ",\"page\":" + h.page
                + ",\"x\":" + h.rect.left + ",\"y\":" + h.rect.top
                + ",\"width\":" + h.rect.width() + ",\"height\":" + h.rect.height() + "}"};
    }

    public void endSearch() {
        searchFile = null;
        searchTerms = null;
        searchNextPage = 0;
        searchQueue.clear();
    }

    /**
     * Shows a search result as nextSearchResult gave it (the first string that parses): its page,
     * scrolled so the hit is centred where possible, with the hit highlighted.
     */
    public void showSearchResult(String[] result) {
        PdfFile f = pdfFile;
        if (f == null || result == null)
            return;
        for (String s : result) {
            if (s == null)
                continue;
            try {
                JSONObject o = new JSONObject(s);
                int page = o.getInt("page");
                if (page < 0 || page >= f.pageCount)
                    continue;
                float x = (float) o.optDouble("x", 0), y = (float) o.optDouble("y", 0);
                RectF r = new RectF(x, y, x + (float) o.optDouble("width", 0), y + (float) o.optDouble("height", 0));
                highlightPage = page;
                highlight = r;
                jumpTo(page);
                float pw = f.pageWidth[page] * ratio * zoom, ph = f.pageHeight[page] * ratio * zoom;
                float cx = pageLeft(page) + r.centerX() * pw, cy = pageTops[page] * zoom + r.centerY() * ph;
                moveTo(getWidth() / 2f - cx, getHeight() / 2f - cy, false);
                return;
            } catch (JSONException ignored) {
            }
        }
    }
}
