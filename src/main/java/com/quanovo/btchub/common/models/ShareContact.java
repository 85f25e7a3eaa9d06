/*
 * Holds one share recipient, read either from a contacts-style cursor or from a bare email, and
 * carries it between Android components as a Parcelable. The Cursor constructor works out the
 * recipient kind from which columns the row contains. getDescription and getRecipientCount then
 * branch on that kind, so groups show their name and count their members. The Parcel constructor
 * reads back exactly what writeToParcel writes.
 */
package com.quanovo.btchub.common.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanovo.btchub.common.utils.DateTextFormatter;

public class ShareContact implements Parcelable {
	
	public String name;
	public String type;
	public String email;
	public String badgeColor;
	public String badgeTitle;
	public String profileImageUri;
	public int id;
	
	/**
	 * Member count for group rows only. It is left out of equals and hashCode, so two contacts
	 * differing only here are equal.
	 */
	private int subRecipients;
	private String crmId;
	private int crmSource;
	
	/**
	 * Later checks can overwrite the type set by earlier ones. The CRM branch therefore wins over
	 * the hub-user and group checks, and the device-contact type is only a fallback for rows that
	 * matched nothing else.
	 */
	public ShareContact(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		// Prefers display_name_1 and falls back to display_name when that column is absent.
		name = cursor.getString(cursor.getColumnIndex("display_name_1") == -1 ? cursor.getColumnIndex("display_name") : cursor.getColumnIndex("display_name_1"));
		// A display_name_2 column marks a hub user, and its value is appended after a space: "Ann"
		// and "Lee" give "Ann Lee".
		if(cursor.getColumnIndex("display_name_2") != -1) {
			name += " " + cursor.getString(cursor.getColumnIndex("display_name_2"));
			badgeTitle = cursor.getString(cursor.getColumnIndex("badge_title"));
			badgeColor = cursor.getString(cursor.getColumnIndex("badge_colour"));
			profileImageUri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
			type = "TYPE_HUB_USER";
		}
		if(cursor.getColumnIndex("data1") != -1) {
			email = cursor.getString(cursor.getColumnIndex("data1"));
		}
		// A row with a sub-contacts column but no email is a group. For example, a row whose
		// COL_SUB_CONTACTS is 4 gets a recipient count of 4.
		if(email == null && cursor.getColumnIndex("COL_SUB_CONTACTS") != -1) {
			type = "TYPE_HUB_GROUP";
			subRecipients = cursor.getInt(cursor.getColumnIndex("COL_SUB_CONTACTS"));
		}
		// A CRM id with a source column and an email makes a CRM user, with a source and
		// sub-contacts a CRM group, and with a source alone a CRM account. A CRM id without a
		// source column makes a CRM opportunity.
		if(cursor.getColumnIndex("COL_CRM_ID") != -1) {
			crmId = cursor.getString(cursor.getColumnIndex("COL_CRM_ID"));
			if(cursor.getColumnIndex("COL_CRM_SOURCE") != -1) {
				crmSource = cursor.getInt(cursor.getColumnIndex("COL_CRM_SOURCE"));
				if(email != null) {
					type = "TYPE_SALESFORCE_USER";
				}
				else if( cursor.getColumnIndex("COL_SUB_CONTACTS") != -1) {
					type = "TYPE_SALESFORCE_GROUP";
				}
				else {
					type = "TYPE_SALESFORCE_ACCOUNT";
				}
			}
			else {
				type = "TYPE_SALESFORCE_OPPORTUNITY";
			}
		}
		if (type == null) {
			type = "TYPE_DEVICE_CONTACT";
			profileImageUri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
		}
	}
	
	/**
	 * Leaves type null, so getRecipientCount returns 1 and getDescription returns the email unless
	 * a name is set later.
	 */
	public ShareContact(String email) {
		this.email = email;
	}
	
	/**
	 * Groups always show their name, even when it is empty. Other kinds show the name when it
	 * isn't empty and the email otherwise.
	 */
	public String getDescription() {
		return type != null && (type.equalsIgnoreCase("TYPE_HUB_GROUP") || type.equalsIgnoreCase("TYPE_SALESFORCE_GROUP")) ?
				name : !DateTextFormatter.isEmpty(name) ? name : email;
	}

	/**
	 * Type strings are compared ignoring case. Only the two group types report subRecipients;
	 * every other type, or no type at all, counts as one recipient.
	 */
	public int getRecipientCount() {
		return type == null || !type.equalsIgnoreCase("TYPE_HUB_GROUP") && !type.equalsIgnoreCase("TYPE_SALESFORCE_GROUP") ? 1 : subRecipients;
	}
	
	public String getCrmId() {
		return crmId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((badgeColor == null) ? 0 : badgeColor.hashCode());
		result = prime * result
				+ ((badgeTitle == null) ? 0 : badgeTitle.hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + id;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime
				* result
				+ ((profileImageUri == null) ? 0 : profileImageUri.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((crmId == null) ? 0 : crmId.hashCode());
		result = prime * result + crmSource;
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
		ShareContact other = (ShareContact) obj;
		if (badgeColor == null) {
			if (other.badgeColor != null)
				return false;
		} else if (!badgeColor.equals(other.badgeColor))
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
		if (id != other.id) {
			return false;
		}
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (profileImageUri == null) {
			if (other.profileImageUri != null)
				return false;
		} else if (!profileImageUri.equals(other.profileImageUri))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (crmId == null) {
			if (other.crmId != null)
				return false;
		} else if (!crmId.equals(other.crmId))
			return false;
		if (crmSource != other.crmSource) {
			return false;
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor exactly. A new field has to be added to
	 * both, in the same position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(email);
		dest.writeString(badgeColor);
		dest.writeString(badgeTitle);
		dest.writeString(profileImageUri);
		dest.writeInt(id);
		dest.writeInt(subRecipients);
		dest.writeString(crmId);
		dest.writeInt(crmSource);
	}
	
	public static final Parcelable.Creator<ShareContact> CREATOR = new Parcelable.Creator<ShareContact>() {
        @Override
        public ShareContact createFromParcel(Parcel in) {
            return new ShareContact(in);
        }

        @Override
        public ShareContact[] newArray(int size) {
            return new ShareContact[size];
        }
    };
	
	protected ShareContact(Parcel in) {
		name = in.readString();
		type = in.readString();
		email = in.readString();
		badgeColor = in.readString();
		badgeTitle = in.readString();
		profileImageUri = in.readString();
		id = in.readInt();
		subRecipients = in.readInt();
		crmId = in.readString();
		crmSource = in.readInt();
	}

}
