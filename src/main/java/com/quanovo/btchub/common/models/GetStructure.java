/*
 * Holds lists of stories, collections, groups, tabs, links, channels, users, tags, deletions and
 * aliases, exposed only through getters.
 */
package com.quanovo.btchub.common.models;

import java.util.List;

public class GetStructure {
	
	public List<HubCollection> getCollections(){

		return collections;
	}	
	
	public List<Groups> getGroups(){
		
		return groups;
	}
	
	public List<HubTab> getTabs(){
		return tabs;
	}
	
	public List<Link> getLinks(){
		return links;
	}
	
	public List<Channel> getChannels() {
		return channels;
	}

	public List<Story> getStories() {
		return stories;
	}

	public List<User> getUsers() {
		return users;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public List<Alias> getAliases() {
		return aliases;
	}
	
	public List<Deletion> getDeletions(){
		return deletions;
	}
	
	/**
	 * No code here assigns these fields. A list that is never filled stays null, and each getter
	 * returns its field itself.
	 */
	private List<Story> stories;
	private List<HubCollection> collections;
	private List<Groups> groups;
	private List<HubTab> tabs;
	private List<Link> links;
	private List<Channel> channels;
	private List<User> users;
	private List<Tag> tags;
	private List<Deletion> deletions;
	private List<Alias> aliases;
}
