/*
 * Stand-in for the PDF view library com.github.barteksc.pdfviewer (AndroidPdfViewer), written for
 * this project: only the members the project calls. The document work is handed to PDFBox.
 */
package com.github.barteksc.pdfviewer.link;

import com.github.barteksc.pdfviewer.model.LinkTapEvent;

public interface LinkHandler {
    /** A tap on a link annotation of the document. */
    void handleLinkEvent(LinkTapEvent event);
}
