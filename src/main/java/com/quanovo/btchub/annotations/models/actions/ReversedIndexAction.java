package com.quanovo.btchub.annotations.models.actions;

import com.quanovo.btchub.annotations.editor.UndoManager.UndoableAction;
import com.quanovo.btchub.annotations.models.Annotation;
import com.quanovo.btchub.annotations.models.AnnotationGroup;

/**
 * Inverse of {@link IndexedItemAction}: applying updates the shape at the
 * index, reverting adds the item back at that index.
 */
public class ReversedIndexAction implements UndoableAction {

    // --------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------
    private Annotation item;
    private int index;

    // --------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------
    public ReversedIndexAction(Annotation item, int index) {
        this.item = item;
        this.index = index;
    }

    @Override
    public void apply(AnnotationGroup group) {
        // This is the mirror of IndexedItemAction: removeShape on apply and addShape on revert,
        // both at the same index.
        group.removeShape(item, index);
    }

    @Override
    public void revert(AnnotationGroup group) {
        group.addShape(item, index);
    }

    @Override
    public void selectPage(int page) {
        // The page number replaces the index used by apply and revert.
        index = page;
    }
}
