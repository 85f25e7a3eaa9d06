package com.renvaren.tgv.lib;

/**
 * What the engine and the activity need from the view that shows the engine's output.
 */
public interface TGVDisplayInterface
{
    public float screenGetXdpi();

    public float screenGetYdpi();

    public int screenGetWidth();

    public int screenGetHeight();

    /**
     * Sets the part of the screen that is not covered, for instance by the soft keyboard.
     */
    public void screenSetActiveRectangle(int width, int height, int left, int top);

    /**
     * Tells the engine whether a host dialog is covering the display.
     */
    public void notifyDialogVisible(boolean visible);
}
