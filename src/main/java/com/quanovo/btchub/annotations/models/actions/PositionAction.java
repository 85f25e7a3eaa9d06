/*
 * Moves a text line or text annotation between two points. The constructor records where the item
 * is when the action is created and captureState records where it is later; apply writes the later
 * point back and revert writes the first. Callers need to call captureState after the move and
 * before apply, because until then the saved point is 0,0 from the field defaults and apply would
 * move the item there. Items of any other type are left untouched by every method.
 */
package com.quanovo.btchub.annotations.models.actions;

import com.quanovo.btchub.annotations.editor.UndoManager.UndoableAction;
import com.quanovo.btchub.annotations.models.Annotation;
import com.quanovo.btchub.annotations.models.AnnotationGroup;
import com.quanovo.btchub.annotations.models.HADrawableTextLine;
import com.quanovo.btchub.annotations.models.TextAnnotation;

/**
 * Undoable action that moves a text item between its initial position
 * and the position captured by {@link #captureState()}.
 */
public class PositionAction implements UndoableAction {

    // --------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------
    private float initialX, initialY;
    /**
     * Position read by captureState and written back by apply.
     */
    private float savedX, savedY;
    public float originX, originY;

    private final Annotation item;

    private int index;

    @Override
    public void selectPage(int page) {
        index = page;
    }

    // --------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------
    public PositionAction(Annotation item) {
        this.item = item;

        // HADrawableTextLine is tested first, so an item matching both types is read through xPos
        // and yPos.
        if (item instanceof HADrawableTextLine) {
            initialX = ((HADrawableTextLine) item).xPos;
            initialY = ((HADrawableTextLine) item).yPos;
        } else if (item instanceof TextAnnotation) {
            initialX = ((TextAnnotation) item).x;
            initialY = ((TextAnnotation) item).y;
        }
    }

    @Override
    public void apply(AnnotationGroup group) {

        if (item instanceof HADrawableTextLine) {
            ((HADrawableTextLine) item).xPos = savedX;
            ((HADrawableTextLine) item).yPos = savedY;
        } else if (item instanceof TextAnnotation) {
            ((TextAnnotation) item).x = savedX;
            ((TextAnnotation) item).y = savedY;
        }


    }

    @Override
    public void revert(AnnotationGroup group) {

        if (item instanceof HADrawableTextLine) {
            ((HADrawableTextLine) item).xPos = initialX;
            ((HADrawableTextLine) item).yPos = initialY;
        } else if (item instanceof TextAnnotation) {
            ((TextAnnotation) item).x = initialX;
            ((TextAnnotation) item).y = initialY;
        }

    }

    /**
     * Call once the item has reached its new position; calling it again overwrites the saved point
     * with the current one.
     */
    public void captureState() {
        if (item instanceof HADrawableTextLine) {
            savedX = ((HADrawableTextLine) item).xPos;
            savedY = ((HADrawableTextLine) item).yPos;
        } else if (item instanceof TextAnnotation) {
            savedX = ((TextAnnotation) item).x;
            savedY = ((TextAnnotation) item).y;
        }

    }
}
