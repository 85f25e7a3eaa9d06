package com.quanovo.btchub.common.callbacks;

/**
 * A fragment that consumes Back itself; MainActivity hands Back and the toolbar's up arrow to
 * Checkable fragments.
 */
public interface BackPressHandler extends Checkable {
}
