/*
 * Records one annotation and a position so the undo manager can replay its insertion: apply passes
 * both to addShape on the group, and revert passes the same pair to removeShape.
 */
package com.quanovo.btchub.annotations.models.actions;

import com.quanovo.btchub.annotations.editor.UndoManager.UndoableAction;
import com.quanovo.btchub.annotations.models.Annotation;
import com.quanovo.btchub.annotations.models.AnnotationGroup;

/**
 * Undoable action: applying adds the item at its index,
 * reverting updates the shape at that index.
 */
public class IndexedItemAction implements UndoableAction {

    private Annotation item;
    private int index;

    public IndexedItemAction(Annotation item, int index) {
        this.item = item;
        this.index = index;
    }

    @Override
    public void apply(AnnotationGroup group) {
        group.addShape(item, index);
    }

    @Override
    public void revert(AnnotationGroup group) {
        group.removeShape(item, index);
    }

    @Override
    public void selectPage(int page) {
        // Replaces the stored index with the page number, so later apply and revert calls use that
        // page value as the position.
        index = page;
    }
}
