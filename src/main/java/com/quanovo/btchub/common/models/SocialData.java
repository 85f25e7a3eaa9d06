/*
 * Plain holder for one user's social profile links and ids, plus two free custom fields, filled
 * through its public fields. toString, hashCode and equals each cover the same ten fields, so
 * instances with equal field values are equal and hash alike.
 */
package com.quanovo.btchub.common.models;

public class SocialData {
	
	public int id;
	public int userId;
	public String appleId;
	public String facebookUrl;
	public String skypeId;
	public String twitterUrl;
	public String linkedin;
	public String profilePhoto;
	public String custom1;
	public String custom2;
	
	/**
	 * Prints every field in declaration order, and null fields appear as the text null.
	 */
	@Override
	public String toString() {
		return "SocialData [id=" + id + ", userId=" + userId + ", appleId="
				+ appleId + ", facebookUrl=" + facebookUrl + ", skypeId="
				+ skypeId + ", twitterUrl=" + twitterUrl + ", linkedin="
				+ linkedin + ", profilePhoto=" + profilePhoto + ", custom1="
				+ custom1 + ", custom2=" + custom2 + "]";
	}
	
	/**
	 * Combines the fields with the multiply-by-31 pattern, where null strings count as 0 and the
	 * two ints are added directly. For example, with all strings null, id 0 and userId 7, the
	 * result is 31^10 + 7 computed with int overflow.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appleId == null) ? 0 : appleId.hashCode());
		result = prime * result + ((custom1 == null) ? 0 : custom1.hashCode());
		result = prime * result + ((custom2 == null) ? 0 : custom2.hashCode());
		result = prime * result
				+ ((facebookUrl == null) ? 0 : facebookUrl.hashCode());
		result = prime * result + id;
		result = prime * result + ((linkedin == null) ? 0 : linkedin.hashCode());
		result = prime * result
				+ ((profilePhoto == null) ? 0 : profilePhoto.hashCode());
		result = prime * result + ((skypeId == null) ? 0 : skypeId.hashCode());
		result = prime * result
				+ ((twitterUrl == null) ? 0 : twitterUrl.hashCode());
		result = prime * result + userId ;
		return result;
	}
	
	/**
	 * Requires the exact same class, so an instance of a subclass never equals a SocialData. It
	 * then compares all ten fields, treating two nulls as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SocialData other = (SocialData) obj;
		if (appleId == null) {
			if (other.appleId != null)
				return false;
		} else if (!appleId.equals(other.appleId))
			return false;
		if (custom1 == null) {
			if (other.custom1 != null)
				return false;
		} else if (!custom1.equals(other.custom1))
			return false;
		if (custom2 == null) {
			if (other.custom2 != null)
				return false;
		} else if (!custom2.equals(other.custom2))
			return false;
		if (facebookUrl == null) {
			if (other.facebookUrl != null)
				return false;
		} else if (!facebookUrl.equals(other.facebookUrl))
			return false;
		if (id != other.id)
			return false;
		if (linkedin == null) {
			if (other.linkedin != null)
				return false;
		} else if (!linkedin.equals(other.linkedin))
			return false;
		if (profilePhoto == null) {
			if (other.profilePhoto != null)
				return false;
		} else if (!profilePhoto.equals(other.profilePhoto))
			return false;
		if (skypeId == null) {
			if (other.skypeId != null)
				return false;
		} else if (!skypeId.equals(other.skypeId))
			return false;
		if (twitterUrl == null) {
			if (other.twitterUrl != null)
				return false;
		} else if (!twitterUrl.equals(other.twitterUrl))
			return false;
		if (userId != other.userId)
			return false;
		return true;
	}
	
	
	
}
