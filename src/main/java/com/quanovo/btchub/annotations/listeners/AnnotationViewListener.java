package com.quanovo.btchub.annotations.listeners;

/**
 * Lets annotation code report a busy state and ask for a redraw.
 */
public interface AnnotationViewListener {

    void setBusy(boolean busy);
    void refresh();
}
