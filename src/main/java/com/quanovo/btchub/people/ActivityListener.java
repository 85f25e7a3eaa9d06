/*
 * Lets a list report an item update by id and position.
 */
package com.quanovo.btchub.people;

interface ActivityListener {
	void onItemUpdated(long itemId, int position);
    int getItemCount();
}
