/*
 * Orders Tag objects by name, ignoring case; the raw compare casts both arguments to Tag, so other
 * types throw ClassCastException.
 */
package com.quanovo.btchub.storyedit;

import com.quanovo.btchub.common.models.Tag;

import java.util.Comparator;

public class TagNameComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareNames((Tag)lhs, (Tag)rhs);
	}
	
	public int compareNames(Tag lhs, Tag rhs){
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}
}
