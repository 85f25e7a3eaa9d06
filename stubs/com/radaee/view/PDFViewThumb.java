// Stand-in for the Radaee PDF library's PDFViewThumb (library not served): only its listener is
// used; the strip itself is com.radaee.util.PDFThumbView.
package com.radaee.view;

public final class PDFViewThumb {
    private PDFViewThumb() {
    }

    public interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }
}
