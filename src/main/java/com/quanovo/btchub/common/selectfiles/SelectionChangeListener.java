/*
 * Notified by StoryFilesAdapter each time a file is selected or unselected.
 */
package com.quanovo.btchub.common.selectfiles;

public interface SelectionChangeListener {
    public void onSelectionChanged();
}
