/*
 * Holds one open document and a current page index. On every frame, onDraw recomputes a fit scale
 * and page rectangle, and charAt, onTap and highlight reuse these to map view points to page
 * coordinates. Page bitmaps are rendered off the main thread, with at most one task in flight. The
 * view also keeps one text-loaded Page for hit tests and highlights, plus one Page held open for a
 * clicked link until PDFPerformAnnot or PDFClose. open must run before drawing or gestures do
 * anything, and PDFClose drops the document and closes the held pages.
 */
package com.quanovo.btchub.fileviewer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

/**
 * Shows one page of a Radaee document at a time, fitted whole into the view. A fling turns the
 * page, a tap on a link reports the link, a long press starts a text selection and search
 * highlights its match. After each page draw the listener may paint over the page.
 */
public class HubPdfReader extends View {

    public interface ReaderListener {
        void OnPageModified(int pageno);
        void OnPageChanged(int pageno);
        void OnOpenURI(String uri);
        void OnOpenMovie(String path);
        void OnOpenSound(int[] paras, String path);
        void OnOpenAttachment(String path);
        void OnOpen3D(String path);
        void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);
        void OnSingleTapped(float x, float y);
        void OnSelectEnd(String text);

        /**
         * Called after the page is drawn; pageScale is view pixels per PDF point, zoom stays 1 as
         * the page is always fitted, clipRect is the page on the canvas.
         */
        void onDrawPage(Canvas canvas, float pageScale, float zoom, Rect clipRect, int pageNum);
    }

    private final Paint paint = new Paint();
    private final GestureDetector gestures;
    private final RectF pageRect = new RectF();
    private Document document;
    private ReaderListener listener;
    private boolean rtol;
    private int currentPage;
    /**
     * View pixels per PDF point, set in onDraw. It stays 0 until the first draw, so earlier taps
     * and long presses are ignored.
     */
    private float pageScale;
    private Bitmap pageBitmap;
    /**
     * Page shown by pageBitmap, or -1 for none. Together with bitmapScale, it tells onDraw when a
     * new render is needed.
     */
    private int bitmapPage = -1;
    private float bitmapScale;
    private AsyncTask<Void, Void, Bitmap> renderTask;
    /**
     * Page opened with ObjsStart for text lookup. It is reopened only when currentPage differs
     * from textPageNo, and closed in loadText or PDFClose.
     */
    private Page textPage;
    private int textPageNo = -1;
    private boolean selecting;
    /**
     * Selection character range on textPage, with -1 for none. selEnd can fall below selStart, so
     * every reader takes the min and max.
     */
    private int selStart = -1;
    private int selEnd = -1;
    private Page.Annotation clickedAnnot;
    /**
     * Kept open alongside clickedAnnot, because the annotation comes from this page.
     */
    private Page clickedPage;
    private String findText;
    private boolean findMatchCase;
    private boolean findWholeWord;
    private int findPage;
    /**
     * First character index of the current match on findPage; -1 until a match is found.
     */
    private int findIndex = -1;

    public HubPdfReader(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down keeps this view receiving the rest of the gesture;
                // otherwise fling, long press and tap would never be detected.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The larger axis decides the direction. A horizontal fling with vx -800 and vy
                // 100 moves forward when rtol is false and backward when rtol is true. A mainly
                // vertical upward fling (vy below 0) always moves forward.
                boolean forward = Math.abs(vx) > Math.abs(vy) ? (vx < 0) != rtol : vy < 0;
                PDFGotoPage(currentPage + (forward ? 1 : -1));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // charAt returns -1 when the press is not on a character, and then no selection
                // starts.
                int index = charAt(e.getX(), e.getY());
                if (index >= 0) {
                    selecting = true;
                    selStart = selEnd = index;
                    invalidate();
                }
            }
        });
    }

    /** Shows the first page; the listener gets OnPageChanged only for later page changes. */
    public void open(Document doc, boolean rtol, ReaderListener listener) {
        this.document = doc;
        this.rtol = rtol;
        this.listener = listener;
        // Setting the page directly skips PDFGotoPage, so no OnPageChanged is sent for the first
        // page.
        currentPage = 0;
        invalidate();
    }

    public Document PDFGetDoc() {
        return document;
    }

    public void PDFGotoPage(int page) {
        // Out-of-range and same-page requests are ignored, so flings past either end do nothing
        // and send no callback.
        if (document == null || page < 0 || page >= document.GetPageCount() || page == currentPage) {
            return;
        }
        currentPage = page;
        // Selection indices belong to the old page's text, so a page change drops them.
        PDFSetSelect();
        listener.OnPageChanged(page);
    }

    /** Ends the text selection and clears its highlight. */
    public void PDFSetSelect() {
        selecting = false;
        selStart = selEnd = -1;
        invalidate();
    }

    /** Follows the link last reported through OnAnnotClicked: a page link here, others outside. */
    public void PDFPerformAnnot() {
        if (clickedAnnot == null) {
            return;
        }
        // Both values are read before the page is closed, since the annotation belongs to it. A
        // non-negative destination is a page index and takes precedence over a URI.
        int dest = clickedAnnot.GetDest();
        String uri = clickedAnnot.GetURI();
        clickedAnnot = null;
        clickedPage.Close();
        clickedPage = null;
        if (dest >= 0) {
            PDFGotoPage(dest);
        } else if (uri != null) {
            listener.OnOpenURI(uri);
        }
    }

    public void PDFFindStart(String text, boolean matchCase, boolean wholeWord) {
        findText = text;
        findMatchCase = matchCase;
        findWholeWord = wholeWord;
        // A findIndex of -1 lets the first forward search take any match on the starting page.
        findPage = currentPage;
        findIndex = -1;
    }

    /** Goes to the next match (dir 1) or the previous one (dir -1); stays put when there is none. */
    public void PDFFind(int dir) {
        if (document == null || findText == null) {
            return;
        }
        // Forward takes the first match after from; backward keeps overwriting and so ends with
        // the last match before from. For example, with matches at 10, 40 and 90 and findIndex 40,
        // dir 1 lands on 90 and dir -1 on 10.
        int from = findIndex;
        for (int page = findPage; page >= 0 && page < document.GetPageCount(); page += dir) {
            Page p = document.GetPage(page);
            Page.Finder finder = p.FindOpen(findText, findMatchCase, findWholeWord);
            int hit = -1;
            for (int i = 0; i < finder.GetCount(); i++) {
                int c = finder.GetFirstChar(i);
                if (dir > 0 ? c > from : c < from) {
                    hit = c;
                    if (dir > 0)
                        break;
                }
            }
            finder.Close();
            p.Close();
            if (hit >= 0) {
                findPage = page;
                findIndex = hit;
                PDFGotoPage(page);
                invalidate();
                return;
            }
            // After a page without a hit, the bound resets so the next page is searched whole: -1
            // going forward, MAX_VALUE going backward.
            from = dir > 0 ? -1 : Integer.MAX_VALUE;
        }
    }

    public void PDFClose() {
        if (renderTask != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a render still
            // in progress never installs its bitmap.
            renderTask.cancel(false);
            renderTask = null;
        }
        // With document null, onDraw, charAt, onTap and PDFFind all return early.
        document = null;
        pageBitmap = null;
        bitmapPage = -1;
        if (textPage != null) {
            textPage.Close();
        }
        textPage = null;
        textPageNo = -1;
        if (clickedPage != null) {
            clickedPage.Close();
            clickedPage = null;
        }
        clickedAnnot = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a selection, touches go to the gesture detector. During one, every event moves
        // selEnd and the detector sees nothing.
        if (!selecting) {
            return gestures.onTouchEvent(event);
        }
        // Clamping turns a miss (-1) into character 0, so dragging off the text extends the
        // selection to the page's first character.
        selEnd = Math.max(0, charAt(event.getX(), event.getY()));
        invalidate();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            selecting = false;
            // With selStart 12 and selEnd 5, this asks for the string from 5 to 13, which includes
            // character 12.
            listener.OnSelectEnd(textPage.ObjsGetString(Math.min(selStart, selEnd), Math.max(selStart, selEnd) + 1));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (document == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float pw = document.GetPageWidth(currentPage);
        float ph = document.GetPageHeight(currentPage);
        // For a 1080x1920 view and a 612x792 page, the scale is min(1.7647, 2.4242) = 1.7647. The
        // page is drawn 1080 wide and about 1397.6 tall, with a top offset of about 261.2.
        pageScale = Math.min(getWidth() / pw, getHeight() / ph);
        float left = (getWidth() - pw * pageScale) / 2;
        float top = (getHeight() - ph * pageScale) / 2;
        pageRect.set(left, top, left + pw * pageScale, top + ph * pageScale);

        paint.setColor(Color.WHITE);
        canvas.drawRect(pageRect, paint);
        // A bitmap of the same page at an old scale is stretched into the rectangle while a new
        // one renders; a different page's bitmap is not drawn, so the page stays white.
        if (pageBitmap != null && bitmapPage == currentPage) {
            canvas.drawBitmap(pageBitmap, null, pageRect, null);
        }
        // render ignores calls while a task is running. Each finished render invalidates the view,
        // so the next onDraw checks again and renders whenever the page or scale is still stale.
        if (bitmapPage != currentPage || bitmapScale != pageScale) {
            render();
        }

        paint.setColor(Global.selColor);
        if (selStart >= 0) {
            highlight(canvas, Math.min(selStart, selEnd), Math.max(selStart, selEnd));
        }
        if (findIndex >= 0 && findPage == currentPage) {
            // The match covers the query's length, so a match of "cat" at 40 highlights characters
            // 40 to 42.
            highlight(canvas, findIndex, findIndex + findText.length() - 1);
        }

        Rect clip = new Rect();
        pageRect.round(clip);
        canvas.save();
        // save and restore keep any transform or clip the listener applies from leaking into later
        // drawing.
        listener.onDrawPage(canvas, pageScale, 1f, clip, currentPage);
        canvas.restore();
    }

    private void highlight(Canvas canvas, int from, int to) {
        loadText();
        float[] r = new float[4];
        // Stops at the page's character count, so a range running past the text is cut off. Each
        // character's rectangle is scaled by pageScale and offset by the page origin.
        for (int i = from; i <= to && i < textPage.ObjsGetCharCount(); i++) {
            textPage.ObjsGetCharRect(i, r);
            canvas.drawRect(pageRect.left + r[0] * pageScale, pageRect.top + r[1] * pageScale,
                    pageRect.left + r[2] * pageScale, pageRect.top + r[3] * pageScale, paint);
        }
    }

    /** Draws the current page into a bitmap in the background; the view redraws when it is ready. */
    private void render() {
        if (renderTask != null) {
            return;
        }
        // The document, page and scale are captured at request time, so the background work and
        // the completion check use them rather than later changes.
        final Document doc = document;
        final int page = currentPage;
        final float scale = pageScale;
        renderTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                float ph = doc.GetPageHeight(page);
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, (int) (doc.GetPageWidth(page) * scale)),
                        Math.max(1, (int) (ph * scale)), Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.WHITE);
                Page p = doc.GetPage(page);
                // Scales points to pixels. The negative vertical scale with an origin at scale
                // times page height flips PDF's bottom-up y axis, so the page top lands on bitmap
                // row 0.
                Matrix mat = new Matrix(scale, -scale, 0, scale * ph);
                p.RenderToBmp(bmp, mat);
                mat.Destroy();
                p.Close();
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                renderTask = null;
                // A result for a document that has since been replaced or closed is dropped.
                // renderTask is cleared either way so that another render can start.
                if (doc == document) {
                    pageBitmap = bmp;
                    bitmapPage = page;
                    bitmapScale = scale;
                    invalidate();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadText() {
        if (textPageNo != currentPage) {
            if (textPage != null) {
                textPage.Close();
            }
            textPage = document.GetPage(currentPage);
            // Loads the page's text objects, which the Objs calls in charAt, highlight and
            // onTouchEvent read.
            textPage.ObjsStart();
            textPageNo = currentPage;
        }
    }

    private int charAt(float x, float y) {
        if (document == null || pageScale == 0) {
            return -1;
        }
        loadText();
        // Maps view coordinates to page points. With left 0, top 261.2 and scale 1.7647, a touch
        // at (540, 961) maps to about (306, 396.6).
        return textPage.ObjsGetCharIndex((x - pageRect.left) / pageScale, (y - pageRect.top) / pageScale);
    }

    private void onTap(float x, float y) {
        if (document == null || pageScale == 0) {
            return;
        }
        Page page = document.GetPage(currentPage);
        Page.Annotation annot = page.GetAnnotFromPoint((x - pageRect.left) / pageScale, (y - pageRect.top) / pageScale);
        if (annot != null) {
            // A new link closes the page held for the earlier one. The new page stays open so the
            // annotation remains usable until PDFPerformAnnot.
            if (clickedPage != null) {
                clickedPage.Close();
            }
            clickedPage = page;
            clickedAnnot = annot;
            listener.OnAnnotClicked(new PDFVPage(currentPage), annot);
        } else {
            // With no link under the tap, the page is closed at once and the tap is reported in
            // view coordinates.
            page.Close();
            listener.OnSingleTapped(x, y);
        }
    }
}
