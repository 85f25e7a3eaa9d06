// Stand-in for the Radaee PDF library's Document (library not served): opens the file with Apache
// PDFBox and answers page count, page sizes and the outline from it.
package com.radaee.pdf;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class Document {
    PDDocument mDoc;
    PDFRenderer mRenderer;

    /**
     * Returns 0 when open, -1 when a password is needed or wrong, -2 for an unknown encryption,
     * -3 for a damaged file and -10 when the file cannot be read.
     */
    public int Open(String path, String password) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.canRead()) {
            return -10;
        }
        Close();
        try {
            MemoryUsageSetting memory = Global.tmp_path == null ? MemoryUsageSetting.setupMainMemoryOnly()
                    : MemoryUsageSetting.setupMixed(16 << 20).setTempDir(new File(Global.tmp_path));
            mDoc = PDDocument.load(file, password == null ? "" : password, memory);
            mRenderer = new PDFRenderer(mDoc);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            String msg = String.valueOf(e.getMessage());
            return msg.contains("security handler") ? -2 : -3;
        }
    }

    /** Pages are kept in memory by the reader, so the cache file only needs a folder to live in. */
    public boolean SetCache(String path) {
        File dir = new File(path).getParentFile();
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    public synchronized int GetPageCount() {
        return mDoc == null ? 0 : mDoc.getNumberOfPages();
    }

    public Page GetPage(int pageno) {
        return new Page(this, pageno);
    }

    public float GetPageWidth(int pageno) {
        return size(pageno, true);
    }

    public float GetPageHeight(int pageno) {
        return size(pageno, false);
    }

    /** The size of the page as shown, in points: the crop box, turned by the page's rotation. */
    private synchronized float size(int pageno, boolean width) {
        if (mDoc == null) {
            return 0;
        }
        PDPage page = mDoc.getPage(pageno);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return width != turned ? box.getWidth() : box.getHeight();
    }

    public synchronized Outline GetOutlines() {
        PDDocumentOutline outline = mDoc == null ? null : mDoc.getDocumentCatalog().getDocumentOutline();
        PDOutlineItem first = outline == null ? null : outline.getFirstChild();
        return first == null ? null : new Outline(first);
    }

    public synchronized void Close() {
        if (mDoc != null) {
            try {
                mDoc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mDoc = null;
            mRenderer = null;
        }
    }

    public class Outline {
        private final PDOutlineItem mItem;

        Outline(PDOutlineItem item) {
            mItem = item;
        }

        public String GetTitle() {
            return mItem.getTitle();
        }

        /** The zero-based page the entry points to, or -1. */
        public int GetDest() {
            synchronized (Document.this) {
                try {
                    PDPage page = mItem.findDestinationPage(mDoc);
                    return page == null ? -1 : mDoc.getPages().indexOf(page);
                } catch (IOException e) {
                    return -1;
                }
            }
        }

        public Outline GetChild() {
            PDOutlineItem child = mItem.getFirstChild();
            return child == null ? null : new Outline(child);
        }

        public Outline GetNext() {
            PDOutlineItem next = mItem.getNextSibling();
            return next == null ? null : new Outline(next);
        }
    }
}
