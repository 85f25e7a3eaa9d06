package com.quanovo.btchub.storyedit;

public interface ItemSelectionListener {
	/**
	 * convertSettings is an Integer, so callers can pass null.
	 */
	public void onItemChosen(String name,String shareType, int watermark,Integer convertSettings);
}
