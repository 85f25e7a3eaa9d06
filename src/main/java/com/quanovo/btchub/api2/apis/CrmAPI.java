/*
 * Static factories for CRM lookup requests, each returned unexecuted. All three operations carry
 * version "3.0" in the operation enum, so their URLs use that segment.
 */
package com.quanovo.btchub.api2.apis;

public class CrmAPI {
	 
	/**
	 * A crmSource or limit of -1, or a null search, leaves that key out of the request.
	 */
	public static HubAPI getCrmCompanies (int crmSource, int limit, String search){
		return new BasicHubAPI().setApi(HubAPI.API.CRM_COMPANY)
                .setInt(HubAPI.API_FIELD.CRM_SOURCE,crmSource)
                .setInt(HubAPI.API_FIELD.LIMIT, limit)
                .setString(HubAPI.API_FIELD.SEARCH, search);
    }
     
	public static HubAPI getCrmContacts (int limit, String search, String sortBy){
		return new BasicHubAPI().setApi(HubAPI.API.CRM_CONTACTS)
            .setInt(HubAPI.API_FIELD.LIMIT, limit)
            .setString(HubAPI.API_FIELD.SEARCH, search)
            .setString(HubAPI.API_FIELD.SORT_BY, sortBy);
     }
     
	public static HubAPI getCrmOpportunities (int limit, String search){
		return new BasicHubAPI().setApi(HubAPI.API.CRM_OPPORTUNITY)
            .setInt(HubAPI.API_FIELD.LIMIT, limit)
            .setString(HubAPI.API_FIELD.SEARCH, search);
     }
}
