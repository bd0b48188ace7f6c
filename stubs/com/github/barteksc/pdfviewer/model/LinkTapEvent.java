/*
 * Stand-in for the PDF view library com.github.barteksc.pdfviewer (AndroidPdfViewer), written for
 * this project: only the members the project calls. The document work is handed to PDFBox.
 */
package com.github.barteksc.pdfviewer.model;

import android.graphics.RectF;
import com.shockwave.pdfium.PdfDocument;

/** A tap on a link: where it was (view and document pixels), the link's rectangle on screen, the link. */
public class LinkTapEvent {
    private final float originalX, originalY, documentX, documentY;
    private final RectF mappedLinkRect;
    private final PdfDocument.Link link;

    public LinkTapEvent(float originalX, float originalY, float documentX, float documentY,
                        RectF mappedLinkRect, PdfDocument.Link link) {
        this.originalX = originalX;
        this.originalY = originalY;
        this.documentX = documentX;
        this.documentY = documentY;
        this.mappedLinkRect = mappedLinkRect;
        this.link = link;
    }

    public float getOriginalX() { return originalX; }
    public float getOriginalY() { return originalY; }
    public float getDocumentX() { return documentX; }
    public float getDocumentY() { return documentY; }
    public RectF getMappedLinkRect() { return mappedLinkRect; }
    public PdfDocument.Link getLink() { return link; }
}
