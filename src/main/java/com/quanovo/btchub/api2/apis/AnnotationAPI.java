/*
 * Static factories, each of which creates a fresh request, selects one annotation operation and
 * fills in its fields. The request comes back unexecuted, and the caller must call execute on it.
 */
package com.quanovo.btchub.api2.apis;

public class AnnotationAPI{    
    /**
     * The since time goes through setDouble, so -1, NaN or an infinite value leaves since_time out
     * of the request.
     */
    public static HubAPI getAnnotations(double sinceTime) {
    	return new BasicHubAPI().setApi(HubAPI.API.GET_ANNOTATIONS).setSinceTime(sinceTime);
    }
     
    public static HubAPI addAnnotation (String filename, String data, int perm_id, int is_private) {
         return new BasicHubAPI().setApi(HubAPI.API.ADD_ANNOTATION)
                 .setString(HubAPI.API_FIELD.FILENAME, filename)
                 .setString(HubAPI.API_FIELD.DATA, data)
                 .setInt(HubAPI.API_FIELD.STORY_PERM_ID, perm_id)
                 .setInt(HubAPI.API_FIELD.IS_PRIVATE,is_private);
     }
     
    public static HubAPI deleteAnnotation (int id) {
    	 return new BasicHubAPI().setApi(HubAPI.API.DELETE_ANNOTATION)
                 .setId(id);
     }
     
    /**
     * The argument order differs from addAnnotation: here is_private comes before the story
     * permission id.
     */
    public static HubAPI toggleAnnotationPrivacy(String filename, int is_private, int story_perm_id) {
    	 return new BasicHubAPI().setApi(HubAPI.API.TOGGLE_ANNOTATION_PRIVACY)
                 .setString(HubAPI.API_FIELD.FILENAME, filename)
                 .setInt(HubAPI.API_FIELD.STORY_PERM_ID, story_perm_id)
                 .setInt(HubAPI.API_FIELD.IS_PRIVATE, is_private);
     }
}
