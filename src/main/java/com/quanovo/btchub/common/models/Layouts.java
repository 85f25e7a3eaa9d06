/*
 * Lists the hub layouts, each tied to a name string plus an unselected and a selected image
 * resource, with parsing from stored layout names.
 */
package com.quanovo.btchub.common.models;

import com.quanovo.android.btchub.R;
import com.crashlytics.android.Crashlytics;

public class Layouts {
	public enum HubLayout {
		CHANNELS_STORIES_STREAMS(R.string.streams, R.drawable.btn_layout_stories_stream_unsel, R.drawable.btn_layout_stories_stream_sel), 
		CHANNELS_STORIES_LIST(R.string.list, R.drawable.btn_layout_channels_stories_unsel, R.drawable.btn_layout_channels_stories_sel), 
		CHANNELS_TILES(R.string.tiles, R.drawable.btn_layout_channels_stream_unsel, R.drawable.btn_layout_channels_stream_sel);

		public int nameResId;
		public int imageResId;
		public int imageSelResId;
		HubLayout(int pNameResId, int pImageResId, int pImageSelResId) {
			nameResId = pNameResId;
			imageResId = pImageResId;
			imageSelResId = pImageSelResId;
		}
		
		@Override
		public String toString() {
			// Returns the constant name so the string form can be fed back into parseOrNull.
			return this.name();
		}
		
	 	public String getDisplayName() 
		{
			String ret = "Unknown layout";
			// Display text is fixed here rather than read from nameResId.
			switch(this)
			{
				case CHANNELS_STORIES_LIST:
					ret = "Channel Stories"; 
					break;
				case CHANNELS_STORIES_STREAMS:
					ret = "Stories Stream"; 
					break;
				case  CHANNELS_TILES:
					ret = "Channel Stream"; 
					break;
			}
			return ret;
		}

		public static HubLayout parseOrNull(String pNameOrNull)
		{
			HubLayout result = null;

			// An unknown name returns null quietly; a null name makes valueOf throw
			// NullPointerException, which is logged to Crashlytics before null is returned.
			try {
				result = HubLayout.valueOf(pNameOrNull);
			} catch (IllegalArgumentException ioe) {
				// just return null
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}

			return result;
		}
	} 	
}
