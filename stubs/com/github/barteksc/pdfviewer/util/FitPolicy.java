/*
 * Stand-in for the PDF view library com.github.barteksc.pdfviewer (AndroidPdfViewer), written for
 * this project: only the members the project calls. The document work is handed to PDFBox.
 */
package com.github.barteksc.pdfviewer.util;

/** How pages are scaled to the view: to its width, to its height, or to fit both. */
public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
