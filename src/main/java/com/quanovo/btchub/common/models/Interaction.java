/*
 * Records a user action on an object for the interactions content provider table. fromCursor
 * rebuilds one from a stored row, fillContentValues writes one for storage, and toJson builds the
 * outgoing form tagged with the android platform. The stored timestamp is finishTime, while
 * startTIme and sent live only in memory, so they do not survive a round trip through the
 * database.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

public class Interaction {
	public static class D implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/interactions");
	}

	public int id;
	public int objectId;
	public long startTIme;
	public long finishTime;
	public int duration;
	public int sent;
	public String action;
	public String extraUrl;
	
	public Interaction(String pAction, int pId)
	{
		// An object id of 0 becomes -1, so a new interaction and one read back from a row with
		// object_id 0 both carry -1.
		if(pId == 0)
			objectId = -1;
		else
			objectId = pId;
		
		action = pAction;
	}
	
	public JSONObject toJson() {
		JSONObject jsonInteraction = new JSONObject();
		try {
			// The JSON "id" is the object id, not the row id, and "timestamp" carries finishTime.
			jsonInteraction.put("id", objectId);
			jsonInteraction.put("action", action);
			jsonInteraction.put("duration", duration);
			jsonInteraction.put("timestamp", finishTime);
			jsonInteraction.put("platform", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonInteraction;
	}
	
	public static Interaction fromCursor(Cursor c) {
		Interaction result = new Interaction(
				c.getString(c.getColumnIndex("action")),
				c.getInt(c.getColumnIndex("object_id"))
				);

		// The row id and remaining columns are set after construction because the constructor
		// takes only action and object id.
		result.id = c.getInt(c.getColumnIndex(Interaction.D._ID));
		result.duration = c.getInt(c.getColumnIndex("duration"));
		
		result.extraUrl = c.getString(c.getColumnIndex("extra_url"));
		result.finishTime = c.getLong(c.getColumnIndex("timestamp"));
		return result;
	}

	public static void fillContentValues(Interaction pInteraction, ContentValues pCv)
	{
		// The row id is not written; only action, object id, duration, finishTime and extraUrl are
		// stored.
		pCv.put("action", pInteraction.action);
		pCv.put("object_id", pInteraction.objectId);
		pCv.put("duration", pInteraction.duration);
		pCv.put("timestamp", pInteraction.finishTime);
		pCv.put("extra_url", pInteraction.extraUrl);
	}

	@Override
	public String toString() {
		return "Interaction [id=" + id + ", objectId=" + objectId + ", startTIme=" + startTIme + ", finishTime="
				+ finishTime + ", duration=" + duration + ", sent=" + sent + ", extraUrl=" + extraUrl + ", action="
				+ action + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result + duration;
		result = prime * result + ((extraUrl == null) ? 0 : extraUrl.hashCode());
		result = prime * result + (int) (finishTime ^ (finishTime >>> 32));
		result = prime * result + id;
		result = prime * result + objectId;
		result = prime * result + sent;
		result = prime * result + (int) (startTIme ^ (startTIme >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Interaction other = (Interaction) obj;
		if (action == null) {
			if (other.action != null)
				return false;
		} else if (!action.equals(other.action))
			return false;
		if (duration != other.duration)
			return false;
		if (extraUrl == null) {
			if (other.extraUrl != null)
				return false;
		} else if (!extraUrl.equals(other.extraUrl))
			return false;
		if (finishTime != other.finishTime)
			return false;
		if (id != other.id)
			return false;
		if (objectId != other.objectId)
			return false;
		if (sent != other.sent)
			return false;
		if (startTIme != other.startTIme)
			return false;
		return true;
	}
}
