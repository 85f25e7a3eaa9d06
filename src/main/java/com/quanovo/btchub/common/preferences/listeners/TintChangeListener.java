/*
 * Callback that the file-selection fragments implement to redraw or re-tint their views when the
 * tint changes.
 */
package com.quanovo.btchub.common.preferences.listeners;

public interface TintChangeListener {
	public void onTintChanged();
}
