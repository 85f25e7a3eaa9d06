package com.quanovo.btchub.annotations.listeners;

/**
 * Lets annotation code end editing, saving or discarding, or start it again in the view.
 */
public interface AnnotationViewListener {

    void finishEditing(boolean save);
    void startEditing();
}
