// Stand-in for the Radaee PDF library's PDFVPage (library not served): a page as a reader view
// shows it.
package com.radaee.view;

public class PDFVPage {
    private final int mPageNo;

    public PDFVPage(int pageno) {
        mPageNo = pageno;
    }

    @Override
    public String toString() {
        return "PDFVPage " + mPageNo;
    }
}
