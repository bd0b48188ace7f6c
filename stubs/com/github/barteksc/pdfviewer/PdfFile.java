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
        return turn((r.getLowerLeftX() - box.getLowerLeftX()) / box.getWidth(),
                    (box.getUpperRightY() - r.getUpperRightY()) / box.getHeight(),
                    (r.getUpperRightX() - box.getLowerLeftX()) / box.getWidth(),
                    (box.getUpperRightY() - r.getLowerLeftY()) / box.getHeight(), rotation(page));
    }

    /** A rectangle in fractions of a page (top-left origin), as shown after turning the page clockwise by rot. */
    private static RectF turn(float u0, float v0, float u1, float v1, int rot) {
        switch (rot) {
            case 90: return new RectF(1 - v1, u0, 1 - v0, u1);
            case 180: return new RectF(1 - u1, 1 - v1, 1 - u0, 1 - v0);
            case 270: return new RectF(v0, 1 - u1, v1, 1 - u0);
            default: return new RectF(u0, v0, u1, v1);
        }
    }

    /**
     * A glyph's box in fractions of the displayed page. PDFBox gives it upright in the text's own
     * direction (the DirAdj values); that frame is turned by the page rotation less the text direction.
     */
    private RectF glyphBox(TextPosition p, int page) {
        int rot = (((p.getRotation() - Math.round(p.getDir())) % 360) + 360) % 360;
        boolean swap = rot % 180 != 0;
        float w = swap ? pageHeight[page] : pageWidth[page], h = swap ? pageWidth[page] : pageHeight[page];
        return turn(p.getXDirAdj() / w, (p.getYDirAdj() - p.getHeightDir()) / h,
                    (p.getXDirAdj() + p.getWidthDirAdj()) / w, p.getYDirAdj() / h, rot);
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

    /**
     * Where term matches s from i on, case-insensitively, the index after the match, else -1. A
     * whitespace in the term matches any whitespace; a line break in s ('\n', where PDFBox ended a
     * line) may also be skipped, so words broken over lines (or glyphs PDFBox splits, as on turned
     * pages) are found.
     */
    private static int matchAt(String s, int i, String term) {
        int k = i;
        for (int j = 0; j < term.length(); j++) {
            char t = term.charAt(j);
            boolean space = Character.isWhitespace(t);
            if (!space && k < s.length() && s.charAt(k) == '\n')
                k++;
            if (k >= s.length())
                return -1;
            char c = s.charAt(k++);
            if (space ? !Character.isWhitespace(c)
                      : Character.toLowerCase(c) != Character.toLowerCase(t) && Character.toUpperCase(c) != Character.toUpperCase(t))
                return -1;
        }
        return k;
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
            @Override protected void writeWordSeparator() { gap(' '); }
            @Override protected void writeLineSeparator() { gap('\n'); }
            @Override protected void writeParagraphSeparator() { gap('\n'); }
            private void gap(char c) {
                text.append(c);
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
            for (int i = 0; i < s.length(); i++) {
                int end = s.charAt(i) == '\n' ? -1 : matchAt(s, i, term);
                if (end < 0)
                    continue;
                RectF box = null;
                for (int k = i; k < end; k++) {
                    if (at.get(k) == null)
                        continue;
                    RectF g = glyphBox(at.get(k), page);
                    if (box == null)
                        box = g;
                    else // RectF.union skips empty boxes; these may be thin
                        box.set(Math.min(box.left, g.left), Math.min(box.top, g.top),
                                Math.max(box.right, g.right), Math.max(box.bottom, g.bottom));
                }
                if (box != null)
                    hits.add(new Hit(term, page, box));
                i = end - 1;
            }
        }
        return hits;
    }
}
