/*
 * Supplies the bitmap for a given page number and accepts a page number to set.
 */
package com.quanovo.btchub.annotations.listeners;

import android.graphics.Bitmap;

public interface PageBitmapSource {

    Bitmap getPageBitmap(int page);

    void setPage(int page);
}
