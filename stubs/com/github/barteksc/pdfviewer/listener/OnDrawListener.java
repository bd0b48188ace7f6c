/*
 * Stand-in for the PDF view library com.github.barteksc.pdfviewer (AndroidPdfViewer), written for
 * this project: only the members the project calls. The document work is handed to PDFBox.
 */
package com.github.barteksc.pdfviewer.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
    /**
     * Called from the view's onDraw for each visible page, after the page itself is drawn. The
     * canvas is translated to the page's top-left corner; pageWidth and pageHeight are the page's
     * size on screen in pixels (zoom included).
     */
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
