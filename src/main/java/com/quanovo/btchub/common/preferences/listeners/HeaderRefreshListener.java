/*
 * Callback that SelectFilesPagerFragment implements to rebuild its tab titles.
 */
package com.quanovo.btchub.common.preferences.listeners;

public interface HeaderRefreshListener
{
	public void refreshHeaders();
}
