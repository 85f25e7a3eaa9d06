// Stand-in for the Radaee PDF library's PDFThumbView (library not served): a horizontal strip of
// page thumbnails, drawn through com.radaee.pdf.Page; dragging scrolls it, a tap picks a page.
package com.radaee.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFViewThumb;

public class PDFThumbView extends View {
    private final Paint mPaint = new Paint();
    private final GestureDetector mGestures;
    private Document mDoc;
    private PDFViewThumb.PDFThumbListener mListener;
    private Bitmap[] mThumbs;
    private AsyncTask<Void, Void, Bitmap> mTask;
    private int mCurrent;
    private float mScroll;

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xC0202020);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(mScroll + dx);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int page = (int) ((e.getX() + mScroll) / slot());
                if (mDoc != null && page >= 0 && page < mThumbs.length) {
                    thumbGotoPage(page);
                    mListener.OnPageClicked(page);
                }
                return true;
            }
        });
    }

    public boolean thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener) {
        thumbClose();
        mDoc = doc;
        mListener = listener;
        mThumbs = new Bitmap[doc.GetPageCount()];
        invalidate();
        return true;
    }

    public void thumbGotoPage(int pageno) {
        mCurrent = pageno;
        // Centres the page's slot in the view; slots are 0.8 times the height wide, so with height
        // 100 and width 300, page 5 scrolls to 5.5 * 80 - 150 = 290 before clamping.
        scrollTo((pageno + 0.5f) * slot() - getWidth() / 2f);
    }

    public void thumbUpdatePage(int pageno) {
        if (mThumbs != null && pageno >= 0 && pageno < mThumbs.length) {
            mThumbs[pageno] = null;
            invalidate();
        }
    }

    public void thumbClose() {
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
        mDoc = null;
        mThumbs = null;
    }

    private float slot() {
        return getHeight() * 0.8f;
    }

    private void scrollTo(float x) {
        float max = mThumbs == null ? 0 : Math.max(0, mThumbs.length * slot() - getWidth());
        mScroll = Math.max(0, Math.min(max, x));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDoc == null || getHeight() == 0) {
            return;
        }
        float slot = slot();
        float pad = getHeight() * 0.1f;
        int first = (int) (mScroll / slot);
        int last = Math.min(mThumbs.length - 1, (int) ((mScroll + getWidth()) / slot));
        for (int i = first; i <= last; i++) {
            float left = i * slot - mScroll + pad / 2;
            float w = slot - pad;
            float h = getHeight() - 2 * pad;
            if (i == mCurrent) {
                mPaint.setColor(Global.selColor | 0xFF000000);
                canvas.drawRect(left - pad / 3, pad * 2 / 3, left + w + pad / 3, pad + h + pad / 3, mPaint);
            }
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(left, pad, left + w, pad + h, mPaint);
            if (mThumbs[i] != null) {
                canvas.drawBitmap(mThumbs[i], left + (w - mThumbs[i].getWidth()) / 2, pad + (h - mThumbs[i].getHeight()) / 2, null);
            } else if (mTask == null) {
                render(i, w, h);
            }
        }
    }

    private void render(final int pageno, final float w, final float h) {
        final Document doc = mDoc;
        mTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                float pw = doc.GetPageWidth(pageno);
                float ph = doc.GetPageHeight(pageno);
                if (isCancelled() || pw <= 0 || ph <= 0) {
                    return null;
                }
                float scale = Math.min(w / pw, h / ph);
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, (int) (pw * scale)), Math.max(1, (int) (ph * scale)), Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.WHITE);
                Page page = doc.GetPage(pageno);
                Matrix mat = new Matrix(scale, -scale, 0, scale * ph);
                page.RenderToBmp(bmp, mat);
                mat.Destroy();
                page.Close();
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                mTask = null;
                // A result for a document that has since been closed or replaced is dropped.
                if (mDoc == doc) {
                    mThumbs[pageno] = bmp;
                    invalidate();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
