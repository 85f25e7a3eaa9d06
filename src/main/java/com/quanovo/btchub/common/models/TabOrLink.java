package com.quanovo.btchub.common.models;

/**
 * Base for entries that are either a tab or a link; subclasses supply an id and a name.
 */
public abstract class TabOrLink implements Identifiable {

	/**
	 * Return the name of this tab or link
	 * @return the name of this tab or link
	 */
	public abstract String getName();

}
