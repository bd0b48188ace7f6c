/*
 * Stand-in for the PDF view library com.github.barteksc.pdfviewer (AndroidPdfViewer), written for
 * this project: only the members the project calls. The document work is handed to PDFBox.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

/**
 * The page number beside the right edge of a PDFView, moved along it as the document scrolls. Its
 * background is the right handle drawable given to PDFView.setScrollHandles.
 */
public class DefaultScrollHandle extends TextView {

    public DefaultScrollHandle(Context context) {
        super(context);
        setTextColor(Color.BLACK);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setGravity(Gravity.CENTER);
        setVisibility(INVISIBLE);
    }

    public void setupLayout(PDFView pdfView) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pdfView.addView(this, lp);
    }

    public void destroyLayout() {
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
    }

    /** position: 0 at the top of the document, 1 at its end. */
    public void setScroll(float position) {
        if (getParent() instanceof ViewGroup)
            setTranslationY(position * (((ViewGroup) getParent()).getHeight() - getHeight()));
    }

    public void setPageNum(int pageNum) {
        setText(String.valueOf(pageNum));
    }
}
