/*
 * Static factories for channel requests. Each builds a fresh BasicHubAPI with one operation and
 * its fields and returns it unexecuted. No ChannelAPI instance is created, even though the class
 * extends BasicHubAPI.
 */
package com.quanovo.btchub.api2.apis;

public class ChannelAPI extends BasicHubAPI{
    
    /**
     * Passing -1 for tab_id or featured_img_id leaves that field out, and a null name or
     * description leaves that key out.
     */
    public static HubAPI createChannel(String name, String desc, int tab_id, int featured_img_id) {
    	 return new BasicHubAPI().setApi(HubAPI.API.ADD_CHANNEL)
    	 				.setString(HubAPI.API_FIELD.NAME, name)
    	 				.setString(HubAPI.API_FIELD.DESCRIPTION, desc)
                        .setInt(HubAPI.API_FIELD.FEATURED_IMG_ID,featured_img_id)
                        .setInt(HubAPI.API_FIELD.TAB_ID, tab_id);
    }
    
    /**
     * Delete sends the channel under the generic id key, while the other calls here use
     * channel_id.
     */
    public static HubAPI deleteChannel (int channel_id){
         return new BasicHubAPI().setApi(HubAPI.API.DELETE_CHANNEL).setId(channel_id);
    }
    
    public static HubAPI getChannelSubscribers (int channel_id){
         return new BasicHubAPI().setApi(HubAPI.API.GET_CHANNEL_SUBSCRIBERS)
        		 .setInt(HubAPI.API_FIELD.CHANNEL_ID, channel_id);
    }
    
    public static HubAPI subscribeToChannel (int channel_id){
    	 return new BasicHubAPI().setApi(HubAPI.API.SUBSCRIBE_TO_CHANNEL).setInt(HubAPI.API_FIELD.CHANNEL_ID, channel_id);
    }
    
    public static HubAPI unsubscribeFromChannel (int channel_id){
    	 return new BasicHubAPI().setApi(HubAPI.API.UNSUBSCRIBE_FROM_CHANNEL).setInt(HubAPI.API_FIELD.CHANNEL_ID, channel_id);
    }
}
