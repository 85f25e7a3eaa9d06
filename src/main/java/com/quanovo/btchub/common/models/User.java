/*
 * Models a hub user as a flat set of profile fields plus a SocialData group, loaded from a cursor
 * row and written back to ContentValues under matching column names. The cursor constructor reads
 * either plain column names or names carrying a users_ prefix. D lists the content URIs for the
 * user tables and views. The nested Serializer builds the JSON form of a user, HTML-escaping text
 * fields and fetching followers, groups and story subscriptions from HubDataAccess at
 * serialization time; it also maps JSON sort keys to database columns.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User implements Identifiable {

	public static class UserContract extends D {}
	public static class UserUris extends D {}
	public static class D implements BaseColumns {

		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/users");
		public static final Uri URI_VIEW_USERS_WITH_GROUP_IDS = Uri.parse("content://com.quanovo.thehub.provider/users_with_group_ids");
		public static final Uri URI_VIEW_FOLLOWER_IDS_WITH_USER = Uri.parse("content://com.quanovo.thehub.provider/follower_ids_with_user");
		public static final Uri URI_VIEW_FOLLOWED_IDS_WITH_USER = Uri.parse("content://com.quanovo.thehub.provider/followed_ids_with_user");
		public static final Uri URI_TOP_COMMENTERS = Uri.parse("content://com.quanovo.thehub.provider/top_commenters");
		public static final Uri URI_USERS_RECOMMENDED = Uri.parse("content://com.quanovo.thehub.provider/users_recommended");
		public static final Uri URI_USERS_RECOMMENDED_WITH_GROUP = Uri.parse("content://com.quanovo.thehub.provider/users_recommended_with_group");
    	public static final Uri URI_TOP_PUBLISHER = Uri.parse("content://com.quanovo.thehub.provider/query_top_publisher");

	};

	private int id;
	private String firstName;
	private String lastName;
	private String email;
	private String jobTitle;
	private String score;
	private String badgeTitle;
	private String badgeColour;
	private String profilePhotoUrl;
	private SocialData socialData;
	/**
	 * The cursor constructors do not fill following or groups, so both stay null for users built
	 * from a cursor; equals, hashCode and toString use the null-tolerant Arrays methods on them.
	 */
	private Integer[] following;
	private Integer[] groups;
	/**
	 * Boxed so it can be unset; toContentValues writes is_downloaded only when this is non-null,
	 * leaving the column out of the map otherwise.
	 */
	private Boolean isDownloaded;

	public User(Cursor c) {
		this(c, false);
	}

	public User(Cursor c, boolean prefixed) {

		// With prefixed true every column name gets users_ in front, e.g. first_name is read from
		// users_first_name; getColumnIndexOrThrow throws IllegalArgumentException if any expected
		// column is absent.
		final String prefix = (prefixed ? "users_" : "");
		
		id = c.getInt(c.getColumnIndexOrThrow(prefix + "_id"));
		firstName = c.getString(c.getColumnIndexOrThrow(prefix + "first_name"));
		lastName = c.getString(c.getColumnIndexOrThrow(prefix + "last_name"));
		email = c.getString(c.getColumnIndexOrThrow(prefix + "email"));
		score = c.getString(c.getColumnIndexOrThrow(prefix + "score"));
		badgeTitle = c.getString(c.getColumnIndexOrThrow(prefix + "badge_title"));
		badgeColour = c.getString(c.getColumnIndexOrThrow(prefix + "badge_colour"));
		profilePhotoUrl = c.getString(c.getColumnIndexOrThrow(prefix + "profile_photo_url"));
		jobTitle = c.getString(c.getColumnIndexOrThrow(prefix + "job_title"));
		isDownloaded = QueryUtils.toBoolean(c.getInt(c.getColumnIndexOrThrow(prefix + "is_downloaded")));
		
		// Always creates a SocialData, so a user built from a cursor never has it null, even when
		// every social column is null.
		socialData = new SocialData();
		
		socialData.appleId = c.getString(c.getColumnIndexOrThrow(prefix + "apple_id"));
		socialData.facebookUrl = c.getString(c.getColumnIndexOrThrow(prefix + "facebook_url"));
		socialData.skypeId = c.getString(c.getColumnIndexOrThrow(prefix + "skype_id"));
		socialData.twitterUrl = c.getString(c.getColumnIndexOrThrow(prefix + "twitter_url"));
		socialData.linkedin = c.getString(c.getColumnIndexOrThrow(prefix + "linkedin"));
		socialData.custom1 = c.getString(c.getColumnIndexOrThrow(prefix + "custom1"));
		socialData.custom2 = c.getString(c.getColumnIndexOrThrow(prefix + "custom2"));
	}

	public void toContentValues(ContentValues v) {

		v.put("_id", id);
		v.put("first_name", firstName);
		v.put("last_name", lastName);
		v.put("email", email);
		
		v.put("score", score);
		v.put("badge_title", badgeTitle);
		v.put("badge_colour", badgeColour);
		// Goes through the getter rather than the field, so an empty photo URL is written as null
		// instead of an empty string.
		v.put("profile_photo_url", getProfilePhotoUrl());

		v.put("job_title", jobTitle);

		if (isDownloaded != null)
			v.put("is_downloaded", isDownloaded);

		// When SocialData is null, all seven social columns get empty strings rather than nulls.
		v.put("apple_id", socialData != null ? socialData.appleId : "");
		v.put("facebook_url", socialData != null ? socialData.facebookUrl : "");
		v.put("skype_id", socialData != null ? socialData.skypeId : "");
		v.put("twitter_url", socialData != null ? socialData.twitterUrl : "");
		v.put("linkedin", socialData != null ? socialData.linkedin : "");
		v.put("custom1", socialData != null ? socialData.custom1 : "");
		v.put("custom2", socialData != null ? socialData.custom2 : "");
	}

	public CharSequence getDisplayName() {
		// Joins the first and last name with one space, e.g. Ann and Lee give "Ann Lee".
		return new StringBuilder().append(firstName).append(" ").append(lastName).toString();
	}

	public void markNotDownloaded() {
		// Changes only the in-memory flag; it reaches storage only when toContentValues is called
		// afterwards.
		isDownloaded = false;
	}

	/**
	 * Parses the colour value. Color.parseColor() throws
	 * {@link IllegalArgumentException} if the supplied string is invalid.
	 * Invalid strings here are acceptable so we hide any exceptions and return
	 * transparent (0).
	 * 
	 * @return a parsed colour value.
	 */
	public static int parseColour(String colorStr) {
		int color = Color.TRANSPARENT;
		
		// TextUtils.isEmpty is true for both null and the empty string, so neither reaches
		// parseColor and both return transparent.
		if (!TextUtils.isEmpty(colorStr)) {
			try {
				color = Color.parseColor(colorStr);
			} catch (IllegalArgumentException e) {
				// Invalid colour. Keep the default colour as the return value.
			}
		}
		return color;
	}

	public int getBadgeColourValue() {
		return parseColour(badgeColour);
	}

	@Override
	public int getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public String getScore() {
		return score;
	}

	public String getBadgeTitle() {
		return badgeTitle;
	}

	public String getBadgeColour() {
		return badgeColour;
	}

	public String getProfilePhotoUrl() {
		// treat an empty URL as no URL
		if (profilePhotoUrl != null) {
			if (profilePhotoUrl.length() == 0) {
				profilePhotoUrl = null;
			}
		}

		return profilePhotoUrl;
	}

	public Integer[] getFollowing() {
		return following;
	}

	public Integer[] getGroups() {
		return groups;
	}

	public SocialData getSocialData() {
		return socialData;
	}

	@Override
	public String toString() {
		return "User [id=" + id + ", firstName=" + firstName + ", lastName="
				+ lastName + ", email=" + email + ", jobTitle=" + jobTitle
				+ ", score=" + score + ", badgeTitle=" + badgeTitle
				+ ", badgeColour=" + badgeColour + ", profilePhotoUrl="
				+ profilePhotoUrl + ", socialData=" + socialData
				+ ", following=" + Arrays.toString(following) + ", groups="
				+ Arrays.toString(groups) + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// isDownloaded takes no part in equality, so two users who differ only in that flag
		// compare equal.
		User other = (User) obj;
		if (badgeColour == null) {
			if (other.badgeColour != null)
				return false;
		} else if (!badgeColour.equals(other.badgeColour))
			return false;
		if (badgeTitle == null) {
			if (other.badgeTitle != null)
				return false;
		} else if (!badgeTitle.equals(other.badgeTitle))
			return false;
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		if (firstName == null) {
			if (other.firstName != null)
				return false;
		} else if (!firstName.equals(other.firstName))
			return false;
		if (!Arrays.equals(following, other.following))
			return false;
		if (!Arrays.equals(groups, other.groups))
			return false;
		if (id != other.id)
			return false;
		if (jobTitle == null) {
			if (other.jobTitle != null)
				return false;
		} else if (!jobTitle.equals(other.jobTitle))
			return false;
		if (lastName == null) {
			if (other.lastName != null)
				return false;
		} else if (!lastName.equals(other.lastName))
			return false;
		if (profilePhotoUrl == null) {
			if (other.profilePhotoUrl != null)
				return false;
		} else if (!profilePhotoUrl.equals(other.profilePhotoUrl))
			return false;
		if (score == null) {
			if (other.score != null)
				return false;
		} else if (!score.equals(other.score))
			return false;
		if (socialData == null) {
			if (other.socialData != null)
				return false;
		} else if (!socialData.equals(other.socialData))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, isDownloaded excluded, so equal users
		// always produce the same hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((badgeColour == null) ? 0 : badgeColour.hashCode());
		result = prime * result + ((badgeTitle == null) ? 0 : badgeTitle.hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + Arrays.hashCode(following);
		result = prime * result + Arrays.hashCode(groups);
		result = prime * result + id;
		result = prime * result + ((jobTitle == null) ? 0 : jobTitle.hashCode());
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((profilePhotoUrl == null) ? 0 : profilePhotoUrl.hashCode());
		result = prime * result + ((score == null) ? 0 : score.hashCode());
		result = prime * result + ((socialData == null) ? 0 : socialData.hashCode());
		return result;
	}

	/*
	 * API serialization 
	 */

	public static class Serializer extends AbstractSerializer {

		/**
		 * Maps JSON attribute names to sort columns for toSortColumn, e.g. title sorts by
		 * job_title and followers by virtual_followers_amount.
		 */
		private static final Map<String, String> JS_SORT_MAP;
		
		static {
			JS_SORT_MAP = new HashMap<String, String>();
			JS_SORT_MAP.put("badgeColour", "badge_colour");
			JS_SORT_MAP.put("badgeTitle", "badge_title");
			JS_SORT_MAP.put("email", "email");
			JS_SORT_MAP.put("firstName", "first_name");
			JS_SORT_MAP.put("followers", "virtual_followers_amount");
			JS_SORT_MAP.put("following", "virtual_following_amount");
			JS_SORT_MAP.put("groups", "virtual_groups_amount");
			JS_SORT_MAP.put("id", "_id");
			JS_SORT_MAP.put("lastName", "last_name");
			JS_SORT_MAP.put("score", "score");
			JS_SORT_MAP.put("subscribedStories", "virtual_subscribed_stories_amount");
			JS_SORT_MAP.put("title", "job_title");
		}		
		
		public Serializer(List<Integer> serializationDepths) {
			super(serializationDepths);
		}

		@Override
		public JsonElement serialize(Object obj, Type type, JsonSerializationContext context) {
			User user = (User) obj;
			return serializeUser(user, type, context); 
		}
		
		public JsonElement serializeUser(User user, Type type, JsonSerializationContext context) {
			JsonObject userJs = new JsonObject();
			// Each text field passes through DateTextFormatter.escapeHtml before it goes into the
			// JSON.
			userJs.addProperty("badgeColour", DateTextFormatter.escapeHtml(user.badgeColour));
			userJs.addProperty("badgeTitle", DateTextFormatter.escapeHtml(user.badgeTitle));
			userJs.addProperty("email", DateTextFormatter.escapeHtml(user.getEmail()));
			userJs.addProperty("firstName", DateTextFormatter.escapeHtml(user.firstName));
	
			// The relation lists are fetched fresh from HubDataAccess for each user serialized;
			// they are not taken from the following or groups fields.
			HubDataAccess hubAccess = HubDataAccess.getInstance();
			userJs.add("followers", serializeListInto(hubAccess.getFollowing(user.id), user, new JsonArray(), context));
			userJs.add("following", serializeListInto(hubAccess.getFollowers(user.id), user, new JsonArray(), context));
			userJs.add("groups", serializeList(hubAccess.getGroupsForUser(user.id), user, context));
			
			userJs.addProperty("id", user.id);
			userJs.addProperty("lastName", DateTextFormatter.escapeHtml(user.lastName));
			// Double.parseDouble throws NullPointerException for a null score and
			// NumberFormatException for a non-numeric one, so score must hold a number string at
			// this point.
			userJs.addProperty("score", Double.parseDouble(user.score));
			userJs.add("subscribedStories", serializeList(hubAccess.getStorySubscriptionIds(user.id, null), user, context));
			userJs.addProperty("title", DateTextFormatter.escapeHtml(user.jobTitle));
			
			return userJs;
		}
		
		public static String toSortColumn(String key) throws JSBridgeException {
			// Passes the key, the fixed string "first_name, last_name" and JS_SORT_MAP to
			// resolveSortAttribute, and lets any JSBridgeException it throws propagate.
			return resolveSortAttribute(key, "first_name, last_name", JS_SORT_MAP);
		}

	}

}
