/*
 * Holds search hits grouped into files, stories and users, each hit carrying only an id. Nothing
 * here assigns the lists, so each getter returns null until the object is filled from outside.
 */
package com.quanovo.btchub.common.models;

import java.util.List;

public class SearchResult {
	
	private List<Item> files;
	private List<Item> stories;
	private List<Item> users;
	
	public List<Item> getFiles() {
		return files;
	}
	public List<Item> getStories() {
		return stories;
	}
	public List<Item> getUsers() {
		return users;
	}

	public static class Item implements Identifiable {
		
		private int id;

		// takes precedence over 'id' when present
		private Integer permId;
		
		@Override
		public int getId() {
			// permId wins when it is set. For example, id 5 with permId 12 gives 12, and id 5 with
			// permId null gives 5.
			return permId != null ? permId : id;
		}
		
		@Override
		public String toString() {
			return getId() + "";
		}
		
	}
	
}
