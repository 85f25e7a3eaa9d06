/*
 * Holds app-wide settings: singular and plural words for channels, stories and tabs, a theme
 * colour, version strings and a server URL. The terminology objects are final and created inline,
 * so they are never null, but their strings start null.
 */
package com.quanovo.btchub.common.models;

import com.google.gson.annotations.SerializedName;

public class SystemConfiguration {
	
	public class Terminology {
		public class NounPlural {
			public String channel;
			public String story;
			public String tab;
		}
		public final NounPlural nounPlural = new NounPlural();
		public class NounSingular {
			public String channel;
			public String story;
			public String tab;
		}
		public final NounSingular nounSingular = new NounSingular();
	}
	
	public final Terminology terminology = new Terminology();
	public String mainThemeHexColor;
	
	
	
	public String appVersion;
	public String bridgeVersion;
	/**
	 * Gson's SerializedName fixes the JSON key as serverURL, the same as the field name.
	 */
	@SerializedName("serverURL")
	public String serverURL;


	/**
	 * terminology prints as Object's default text, since Terminology has no toString of its own.
	 */
	@Override
	public String toString() {
		return "SystemConfiguration [terminology=" + terminology
				+ ", mainThemeHexColor=" + mainThemeHexColor + ", serverURL="
				+ serverURL + ", appVersion=" + appVersion + ", bridgeVersion="
				+ bridgeVersion + "]";
	}
	
}
