// Stand-in for the Radaee PDF library's Page (library not served): draws the page with Apache
// PDFBox and gives its text, text search and link annotations. Text, search and link positions
// are in points with the origin at the top left of the page as shown.
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Page {
    private final Document mDoc;
    private final int mPageNo;
    private StringBuilder mText;
    private List<float[]> mCharRects;

    Page(Document doc, int pageno) {
        mDoc = doc;
        mPageNo = pageno;
    }

    /** Draws the page into bmp through the matrix; y is flipped, as the matrix maps PDF space. */
    public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
        BufferedImage img;
        synchronized (mDoc) {
            if (mDoc.mRenderer == null) {
                return false;
            }
            mDoc.mRenderer.setSubsamplingAllowed(Global.render_mode < 2);
            try {
                // Both axes are drawn at the absolute value of sx; the size of sy is not used,
                // unlike the real Page, which scales each axis by its own factor.
                img = mDoc.mRenderer.renderImage(mPageNo, Math.abs(mat.sx), ImageType.RGB);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
        int dx = Math.round(mat.x0);
        // With sy negative, the top edge lands at y0 + sy * page height, so Matrix(s, -s, 0, s *
        // h) gives dy = 0 and puts the page's top at the bitmap's top.
        int dy = Math.round(mat.sy < 0 ? mat.y0 + mat.sy * mDoc.GetPageHeight(mPageNo) : mat.y0);
        int x0 = Math.max(0, dx);
        int y0 = Math.max(0, dy);
        int x1 = Math.min(bmp.getWidth(), dx + w);
        int y1 = Math.min(bmp.getHeight(), dy + h);
        if (x1 > x0 && y1 > y0) {
            bmp.setPixels(pixels, (y0 - dy) * w + (x0 - dx), w, x0, y0, x1 - x0, y1 - y0);
        }
        return true;
    }

    public void Close() {
        mText = null;
        mCharRects = null;
    }

    /** Reads the page's characters and their boxes. */
    public void ObjsStart() {
        if (mText != null) {
            return;
        }
        final StringBuilder text = new StringBuilder();
        final List<float[]> rects = new ArrayList<>();
        try {
            // The separators PDFBox writes between words and lines each become one space with the
            // box of the character before, so text and boxes stay index for index.
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String s, List<TextPosition> positions) {
                    for (TextPosition p : positions) {
                        float[] r = {p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
                                p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj()};
                        for (int i = 0; i < p.getUnicode().length(); i++) {
                            text.append(p.getUnicode().charAt(i));
                            rects.add(r);
                        }
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    if (!rects.isEmpty()) {
                        text.append(' ');
                        rects.add(rects.get(rects.size() - 1));
                    }
                }

                @Override
                protected void writeLineSeparator() {
                    writeWordSeparator();
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(mPageNo + 1);
            stripper.setEndPage(mPageNo + 1);
            synchronized (mDoc) {
                stripper.getText(mDoc.mDoc);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mText = text;
        mCharRects = rects;
    }

    public int ObjsGetCharCount() {
        return mText.length();
    }

    public String ObjsGetString(int from, int to) {
        return mText.substring(Math.max(0, from), Math.min(to, mText.length()));
    }

    /** Fills rect with left, top, right, bottom of the character. */
    public void ObjsGetCharRect(int index, float[] rect) {
        System.arraycopy(mCharRects.get(index), 0, rect, 0, 4);
    }

    /** The character under the point, or the nearest one, or -1 when the page has no text. */
    public int ObjsGetCharIndex(float x, float y) {
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < mCharRects.size(); i++) {
            float[] r = mCharRects.get(i);
            float dx = x < r[0] ? r[0] - x : (x > r[2] ? x - r[2] : 0);
            float dy = y < r[1] ? r[1] - y : (y > r[3] ? y - r[3] : 0);
            float dist = dx * dx + dy * dy;
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    public Finder FindOpen(String str, boolean matchCase, boolean wholeWord) {
        ObjsStart();
        String text = matchCase ? mText.toString() : mText.toString().toLowerCase();
        String key = matchCase ? str : str.toLowerCase();
        List<Integer> found = new ArrayList<>();
        // Matches may overlap, because the search resumes one character after each hit; an empty
        // key finds nothing.
        for (int i = text.indexOf(key); i >= 0 && key.length() > 0; i = text.indexOf(key, i + 1)) {
            int end = i + key.length();
            if (!wholeWord || ((i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end))))) {
                found.add(i);
            }
        }
        return new Finder(found);
    }

    /** The link annotation under the point, or null. */
    public Annotation GetAnnotFromPoint(float x, float y) {
        synchronized (mDoc) {
            try {
                // Only link annotations are matched in this stub; the point is turned into PDF
                // space against the crop box, so (10, 20) on a crop box of 0 0 612 792 is tested
                // at (10, 772).
                PDPage page = mDoc.mDoc.getPage(mPageNo);
                PDRectangle crop = page.getCropBox();
                float px = crop.getLowerLeftX() + x;
                float py = crop.getUpperRightY() - y;
                for (PDAnnotation a : page.getAnnotations()) {
                    if (a instanceof PDAnnotationLink && a.getRectangle() != null && a.getRectangle().contains(px, py)) {
                        return new Annotation((PDAnnotationLink) a);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static class Finder {
        private final List<Integer> mFound;

        Finder(List<Integer> found) {
            mFound = found;
        }

        public int GetCount() {
            return mFound.size();
        }

        public int GetFirstChar(int index) {
            return mFound.get(index);
        }

        public void Close() {
            mFound.clear();
        }
    }

    public class Annotation {
        private final PDAnnotationLink mLink;

        Annotation(PDAnnotationLink link) {
            mLink = link;
        }

        /** The web address of a link, or null. */
        public String GetURI() {
            PDAction action = mLink.getAction();
            return action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
        }

        /** The zero-based page a link goes to, or -1. */
        public int GetDest() {
            synchronized (mDoc) {
                try {
                    PDAction action = mLink.getAction();
                    PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : mLink.getDestination();
                    if (dest instanceof PDNamedDestination) {
                        dest = mDoc.mDoc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
                    }
                    return dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : -1;
                } catch (IOException e) {
                    return -1;
                }
            }
        }
    }
}
