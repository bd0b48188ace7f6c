/*
 * Stand-in for com.shockwave.pdfium (PdfiumAndroid), written for this project: only the members the
 * project calls. The document work behind them (outline, links) is done with PDFBox by the
 * com.github.barteksc.pdfviewer stand-in, which fills these holders.
 */
package com.shockwave.pdfium;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {

    private PdfDocument() {
    }

    /** One outline entry: its title, the 0-based page it points to (-1 for none), its children. */
    public static class Bookmark {
        private final String title;
        private final long pageIdx;
        private final List<Bookmark> children;

        public Bookmark(String title, long pageIdx, List<Bookmark> children) {
            this.title = title;
            this.pageIdx = pageIdx;
            this.children = children != null ? children : new ArrayList<Bookmark>();
        }

        public String getTitle() { return title; }
        public long getPageIdx() { return pageIdx; }
        public List<Bookmark> getChildren() { return children; }
        public boolean hasChildren() { return !children.isEmpty(); }
    }

    /**
     * A link annotation. bounds: its rectangle as fractions of the displayed page (0..1, top-left
     * origin). A link has either a URI or a 0-based destination page (the other is null).
     */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() { return bounds; }
        public Integer getDestPageIdx() { return destPageIdx; }
        public String getUri() { return uri; }
    }
}
