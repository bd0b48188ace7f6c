package com.galbetra.androidengine;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer draws through native
 * code that the test host lacks), registered for every test in robolectric.properties. It reads
 * the document's page sizes with PDFBox and draws nothing: the caller's own page background stays.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer
{
	private PDRectangle[] pages;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor fd) throws IOException
	{
		try (PDDocument d = Loader.loadPDF(new FileInputStream(fd.getFileDescriptor()).readAllBytes())) {
			pages = new PDRectangle[d.getNumberOfPages()];
			for (int i = 0; i < pages.length; i++)
				pages[i] = d.getPage(i).getMediaBox();
		}
	}

	@Implementation
	protected int getPageCount()
	{
		return pages.length;
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index)
	{
		PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
		((ShadowPage) Shadow.extract(page)).size = pages[index];
		return page;
	}

	@Implementation
	protected void close()
	{
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage
	{
		PDRectangle size;

		@Implementation
		protected int getWidth()
		{
			return (int) size.getWidth();
		}

		@Implementation
		protected int getHeight()
		{
			return (int) size.getHeight();
		}

		@Implementation
		protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode)
		{
		}

		@Implementation
		protected void close()
		{
		}
	}
}
