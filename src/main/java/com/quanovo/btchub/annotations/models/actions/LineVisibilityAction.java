/*
 * Steps a text line's font size by one. Revert calls the opposite method, so apply followed by
 * revert leaves the line as it was; the group argument is not used.
 */
package com.quanovo.btchub.annotations.models.actions;

import com.quanovo.btchub.annotations.editor.UndoManager.UndoableAction;
import com.quanovo.btchub.annotations.models.AnnotationGroup;
import com.quanovo.btchub.annotations.models.HADrawableTextLine;

/**
 * Undoable action that increases or decreases the font size of a text line.
 */
public class LineVisibilityAction implements UndoableAction {

    private final HADrawableTextLine line;
    /**
     * Any value above zero means grow on apply; zero and negative values both mean shrink.
     */
    private final int flag;

    public LineVisibilityAction(HADrawableTextLine line, int flag) {
        this.line = line;
        this.flag = flag;
    }

    @Override
    public void apply(AnnotationGroup group) {
        if (flag > 0) {
            line.increaseFontSize();
        } else {
            line.decreaseFontSize();
        }
    }

    @Override
    public void revert(AnnotationGroup group) {
        if (flag > 0) {
            line.decreaseFontSize();
        } else {
            line.increaseFontSize();
        }
    }

    @Override
    public void selectPage(int page) {

    }

}
