/*
 * Wraps one row of a search or activity list in a tagged holder. type says which kind of object
 * mObject holds, and each getter casts mObject to one kind. Static factories build items from
 * cursors, comments, events, posts, string resources and tag–story pairs, while three public
 * constructors wrap objects that already exist. Calling a getter that doesn't match type throws
 * ClassCastException.
 */
package com.quanovo.btchub.common.models;

import android.database.Cursor;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.files.HubFile;

public class SearchResultItem {
	
	/**
	 * Holds a String, HubFile, Story, User, Comment, HubEvent, Post or Tag, depending on type.
	 */
	public Object mObject;
	
	public static final int RESULT_TYPE_TITLE = 0;
	public static final int RESULT_TYPE_STORIES = 1;
	public static final int RESULT_TYPE_FILES = 2;
	public static final int RESULT_TYPE_USERS = 3;
	public static final int RESULT_TYPE_HISTORY = 4;
	public static final int RESULT_TYPE_ACTIVITY = 5;
	public static final int RESULT_TYPE_CORRESPONDENCE= 6;
	public static final int RESULT_TYPE_TAGS_ADDED= 7;
	
	public int type;

	/**
	 * Set for story, history, activity and tags-added items. It stays null for title, file, user
	 * and correspondence items.
	 */
	public Story mStory;
	
	/**
	 * For cursor factories this is column 0 of the row. For history, activity and tags-added items
	 * it is the story's id, not the id of the comment, event or tag.
	 */
	public int ID;
	
	private SearchResultItem(){}

	/**
	 * Section-heading item: mObject is the resolved string and ID stays 0.
	 */
	public static SearchResultItem fromStringResource(int res) {
		SearchResultItem result = new SearchResultItem();
		result.type = RESULT_TYPE_TITLE;
		result.mObject = App.getContext().getResources().getString(res);
		return result;
	}

	/**
	 * Assumes the query puts the id in column 0, and reads the cursor at its current position.
	 */
	public static SearchResultItem fromFileCursor(Cursor cursor) {
		SearchResultItem result = new SearchResultItem();
		result.type = RESULT_TYPE_FILES;
		result.ID = cursor.getInt(0);
		result.mObject = new HubFile(cursor);
		return result;
	}

	public static SearchResultItem fromStoryCursor(Cursor cursor) {
		SearchResultItem result = new SearchResultItem();
		result.type = RESULT_TYPE_STORIES;
		result.ID = cursor.getInt(0);
		result.mStory = new Story(cursor);
		result.mObject = result.mStory;
		return result;
	}

	public static SearchResultItem fromUserCursor(Cursor cursor) {
		SearchResultItem result = new SearchResultItem();
		result.type = RESULT_TYPE_USERS;
		result.ID = cursor.getInt(0);
		result.mObject = new User(cursor);
		return result;
	}

	/**
	 * Looks up the story for the comment's story id at build time and keeps it alongside the
	 * comment.
	 */
	public static SearchResultItem fromComment(Comment comment) {
		SearchResultItem result = new SearchResultItem();
		result.type = RESULT_TYPE_HISTORY;
		result.ID = comment.getStoryId();
		result.mStory = HubDataAccess.getInstance().getStory(
				comment.getStoryId());
		result.mObject = comment;
		return result;
	}

	public static SearchResultItem fromEvent(HubEvent event) {
		SearchResultItem result = new SearchResultItem();
		result.type = RESULT_TYPE_ACTIVITY;
		result.ID = event.getStoryId();
		result.mStory = HubDataAccess.getInstance().getStory(
				event.getStoryId());
		result.mObject = event;
		return result;
	}

	public static SearchResultItem fromPost(Post post) {
		SearchResultItem result = new SearchResultItem();
		result.type = RESULT_TYPE_CORRESPONDENCE;
		result.ID = post.getId();
		result.mObject = post;
		return result;
	}

	public static SearchResultItem fromTagAndStory(Tag tag, Story story) {
		SearchResultItem result = new SearchResultItem();
		result.type = RESULT_TYPE_TAGS_ADDED;
		result.ID = story.getId();
		result.mStory = story;
		result.mObject = tag;
		return result;
	}
	
	/**
	 * Gives the same result as fromStoryCursor, except that ID comes from story.getId() rather
	 * than from a column.
	 */
	public SearchResultItem(Story story){
		type = RESULT_TYPE_STORIES;
		ID = story.getId();
		mStory = story;
		mObject = mStory;
	}
	
	public SearchResultItem(HubFile file){
		type = RESULT_TYPE_FILES;
		ID = file.getId();
		mObject = file;
	}
	
	public SearchResultItem(User user){
		type = RESULT_TYPE_USERS;
		ID = user.getId();
		mObject = user;
	}
	
	/**
	 * Uses the wrapped object's own toString, so for a title item this is the heading text.
	 */
	public String getDisplayText(){
		return mObject.toString();
	}
	
	public Story getStory() {
		return mStory;
	}
	
	public User getUser() {
		return (User)mObject;
	}
	
	public HubFile getFile() {
		return (HubFile)mObject;
	}

	public Comment getComment() {
		return (Comment) mObject;
	}
	
	public HubEvent getEvent() {
		return (HubEvent) mObject;
	}
	
	public Post getPost() {
		return (Post) mObject;
	}

	public Tag getTag() {
		return (Tag) mObject;
	}

	
	
}
