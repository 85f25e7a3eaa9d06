package com.quanovo.btchub.storyedit;

public interface ItemSelectionListener {
	/**
	 * id is an Integer, so callers can pass null.
	 */
	public void onItemChosen(String title,String key, int type,Integer id);
}
