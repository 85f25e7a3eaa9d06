package com.quanovo.btchub.common.callbacks;

public interface Checkable {
    /**
     * Handles the Back key; returns true when the implementer consumed it.
     */
    public boolean handleBackPress();
}
