package com.quanovo.btchub.common.callbacks;

public interface SizeListener {
    /**
     * Called with the new width and height after a size change.
     */
    public void onResize(int width, int height);
}
