/*
 * Stand-in for the PDF view library com.github.barteksc.pdfviewer (AndroidPdfViewer), written for
 * this project: only the members the project calls. The document work is handed to PDFBox.
 */
package com.github.barteksc.pdfviewer;

import android.graphics.RectF;

import com.shockwave.pdfium.PdfDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * An open document. Page sizes are in PDF points as displayed (page rotation applied); link and
 * search rectangles are fractions of the displayed page with a top-left origin. Its methods are
 * synchronized: the engine searches on its own thread while the view works on the UI thread.
 */
final class PdfFile {

    private final PDDocument doc;
    final int pageCount;
    final float[] pageWidth;
    final float[] pageHeight;
    private final List<List<PdfDocument.Link>> links = new ArrayList<>();

    /** Fails (IOException) for anything that is not a PDF with at least one page. */
    static PdfFile open(byte[] data) throws IOException {
        PDDocument d = Loader.loadPDF(data);
        try {
            return new PdfFile(d);
        } catch (IOException | RuntimeException e) {
            d.close();
            throw e;
        }
    }

    private PdfFile(PDDocument doc) throws IOException {
        this.doc = doc;
        pageCount = doc.getNumberOfPages();
        if (pageCount <= 0)
            throw new IOException("the document has no pages");
        pageWidth = new float[pageCount];
        pageHeight = new float[pageCount];
        for (int i = 0; i < pageCount; i++) {
            PDPage page = doc.getPage(i);
            PDRectangle box = page.getCropBox();
            boolean turned = rotation(page) % 180 != 0;
            pageWidth[i] = turned ? box.getHeight() : box.getWidth();
            pageHeight[i] = turned ? box.getWidth() : box.getHeight();
            links.add(readLinks(page));
        }
    }

    synchronized void close() {
        try {
            doc.close();
        } catch (IOException ignored) {
        }
    }

    List<PdfDocument.Link> links(int page) {
        return links.get(page);
    }

    private static int rotation(PDPage page) {
        return ((page.getRotation() % 360) + 360) % 360;
    }

    /** Turns a rectangle in PDF user space into fractions of the displayed page, top-left origin. */
    private static RectF toFraction(PDRectangle r, PDPage page) {
        PDRectangle box = page.getCropBox();
        float u0 = (r.getLowerLeftX() - box.getLowerLeftX()) / box.getWidth();
        float u1 = (r.getUpperRightX() - box.getLowerLeftX()) / box.getWidth();
        float v0 = (box.getUpperRightY() - r.getUpperRightY()) / box.getHeight();
        float v1 = (box.getUpperRightY() - r.getLowerLeftY()) / box.getHeight();
        switch (rotation(page)) { // the page is shown turned clockwise
            case 90: return new RectF(1 - v1, u0, 1 - v0, u1);
            case 180: return new RectF(1 - u1, 1 - v1, 1 - u0, 1 - v0);
            case 270: return new RectF(v0, 1 - u1, v1, 1 - u0);
            default: return new RectF(u0, v0, u1, v1);
        }
    }

    private List<PdfDocument.Link> readLinks(PDPage page) {
        List<PdfDocument.Link> out = new ArrayList<>();
        try {
            for (PDAnnotation a : page.getAnnotations()) {
                if (!(a instanceof PDAnnotationLink) || a.getRectangle() == null)
                    continue;
                PDAnnotationLink link = (PDAnnotationLink) a;
                PDAction action = link.getAction();
                String uri = null;
                Integer dest = null;
                if (action instanceof PDActionURI) {
                    uri = ((PDActionURI) action).getURI();
                } else {
                    PDDestination d = link.getDestination();
                    if (d == null && action instanceof PDActionGoTo)
                        d = ((PDActionGoTo) action).getDestination();
                    int p = pageOf(d);
                    if (p >= 0 && p < pageCount)
                        dest = p;
                }
                if (uri != null || dest != null)
                    out.add(new PdfDocument.Link(toFraction(a.getRectangle(), page), dest, uri));
            }
        } catch (IOException | RuntimeException ignored) {
            // a page whose annotations can't be read has no links
        }
        return out;
    }

    private int pageOf(PDDestination d) throws IOException {
        if (d instanceof PDNamedDestination)
            d = doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) d);
        if (d instanceof PDPageDestination)
            return ((PDPageDestination) d).retrievePageNumber();
        return -1;
    }

    /** The outline; entries without a destination page have pageIdx -1. */
    synchronized List<PdfDocument.Bookmark> bookmarks() {
        PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
        return outline == null ? new ArrayList<PdfDocument.Bookmark>() : bookmarks(outline, 0);
    }

    private List<PdfDocument.Bookmark> bookmarks(PDOutlineNode node, int depth) {
        List<PdfDocument.Bookmark> out = new ArrayList<>();
        if (depth > 64) // a guard against outlines that loop back on themselves
            return out;
        for (PDOutlineItem item : node.children()) {
            int page = -1;
            try {
                PDPage p = item.findDestinationPage(doc);
                if (p != null)
                    page = doc.getPages().indexOf(p);
            } catch (IOException | RuntimeException ignored) {
            }
            String title = item.getTitle();
            out.add(new PdfDocument.Bookmark(title != null ? title : "", page, bookmarks(item, depth + 1)));
        }
        return out;
    }

    /** A hit of a text search: the term, its page and its rectangle as fractions of the page. */
    static final class Hit {
        final String term;
        final int page;
        final RectF rect;

        Hit(String term, int page, RectF rect) {
            this.term = term;
            this.page = page;
            this.rect = rect;
        }
    }

    /** Every case-insensitive occurrence of the terms on one page, term by term, in text order. */
    synchronized List<Hit> find(int page, String[] terms) throws IOException {
        final StringBuilder text = new StringBuilder();
        final List<TextPosition> at = new ArrayList<>(); // one per char of text, null for gaps
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String s, List<TextPosition> positions) {
                for (TextPosition p : positions) {
                    String u = p.getUnicode();
                    for (int k = 0; k < u.length(); k++) {
                        text.append(u.charAt(k));
                        at.add(p);
                    }
                }
            }
            @Override protected void writeWordSeparator() { gap(); }
            @Override protected void writeLineSeparator() { gap(); }
            @Override protected void writeParagraphSeparator() { gap(); }
            private void gap() {
                text.append(' ');
                at.add(null);
            }
        };
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        stripper.writeText(doc, Writer.nullWriter());

        String s = text.toString();
        List<Hit> hits = new ArrayList<>();
        for (String term : terms) {
            if (term == null || term.isEmpty())
                continue;
            int n = term.length();
            for (int i = 0; i + n <= s.length(); i++) {
                if (!s.regionMatches(true, i, term, 0, n))
                    continue;
                RectF r = null;
                for (int k = i; k < i + n; k++) {
                    TextPosition p = at.get(k);
                    if (p == null)
                        continue;
                    RectF c = new RectF(p.getX(), p.getY() - p.getHeight(), p.getX() + p.getWidth(), p.getY());
                    if (r == null)
                        r = c;
                    else
                        r.union(c);
                }
                if (r != null) {
                    r.set(r.left / pageWidth[page], r.top / pageHeight[page],
                          r.right / pageWidth[page], r.bottom / pageHeight[page]);
                    hits.add(new Hit(term, page, r));
                }
                i += n - 1;
            }
        }
        return hits;
    }
}
