/*
 * Toggles a text line between the text it has when the action is built and a shorter version cut
 * at a space. Apply and revert assign the text field directly, and the group argument is not used.
 */
package com.quanovo.btchub.annotations.models.actions;

import android.util.Log;

import com.quanovo.btchub.annotations.editor.UndoManager.UndoableAction;
import com.quanovo.btchub.annotations.models.AnnotationGroup;
import com.quanovo.btchub.annotations.models.HADrawableTextLine;

/**
 * Undoable action that switches a text line between its current text
 * and the text before its last word.
 */
public class TextChangeAction implements UndoableAction {

    // --------------------------------------------------------------------
    // Class Members
    // --------------------------------------------------------------------
    private static final String TAG = TextChangeAction.class.getSimpleName();

    // --------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------
    private HADrawableTextLine line;
    private final String newText, oldText;

    // --------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------
    public TextChangeAction(HADrawableTextLine line) {
        this.line = line;
        newText = line.text;

        // The search for the cut point skips the last two characters, so a space among them is
        // ignored; the text needs at least two characters or substring throws.
        String str = line.text.substring(0, line.text.length() - 2);
        int index = str.lastIndexOf(' ');
        // Example: "one two three " (14 chars) gives search text "one two thre" with the last
        // space at 7, so oldText is "one two"; with no space the old text is empty.
        oldText = newText.substring(0, (index < 0) ? 0 : index);
        Log.d(TAG, "changeTextAction " + oldText + " now: " + newText);
    }

    @Override
    public void apply(AnnotationGroup group) {
        line.text = newText;
    }

    @Override
    public void revert(AnnotationGroup group) {
        line.text = oldText;
    }

    @Override
    public void selectPage(int page) {

    }

    @Override
    public String toString() {
        return "before:" + oldText + " ::: now " + newText;
    }
}
