/*
 * Takes a page-keyed shape out of the group on apply, looking it up by the target's page number.
 * The target reference is kept so that revert can pass the whole object to putShape.
 */
package com.quanovo.btchub.annotations.models.actions;

import com.quanovo.btchub.annotations.editor.UndoManager.UndoableAction;
import com.quanovo.btchub.annotations.models.AnnotationGroup;
import com.quanovo.btchub.annotations.models.Page2;

/**
 * Action that removes a shape by its page number and puts it back on revert.
 */
public class TargetAction implements UndoableAction {

    // --------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------
    private Page2 target;

    // --------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------
    public TargetAction(Page2 target) {
        this.target = target;
    }

    @Override
    public void apply(AnnotationGroup group) {
        group.removeShape(target.getPageNumber());
    }

    @Override
    public void revert(AnnotationGroup group) {
        group.putShape(target);
    }

    /**
     * No-op: the page comes from the target itself.
     */
    @Override
    public void selectPage(int page) {

    }
}
