/*
 * Converts between JSON text and the app's model objects through one shared Gson instance, with
 * helpers that first unwrap or pick parts of a response using org.json. The shared instance reads
 * int and float fields from quoted or bare values through two lenient adapters, writes nulls, maps
 * camelCase fields to snake_case keys, and gives each model serializer an empty id list. toJsonFor
 * builds a one-off instance that hands a caller's id list only to the serializer of a chosen
 * class. Two methods write results into other classes' static state: notification settings go to
 * GeneralPreferences and image base URLs to FeaturedImage.
 */
package com.quanovo.btchub.common.json;

import android.content.Context;
import android.os.Bundle;

import com.quanovo.btchub.App;
import com.quanovo.btchub.annotations.models.HubAnnotation;
import com.quanovo.btchub.common.models.ApiError;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Comment;
import com.quanovo.btchub.common.models.CrmSearchResult;
import com.quanovo.btchub.common.models.FeaturedImage;
import com.quanovo.btchub.common.models.FeaturedImageCategory;
import com.quanovo.btchub.common.models.Feed;
import com.quanovo.btchub.common.models.Geolocation;
import com.quanovo.btchub.common.models.GetStructure;
import com.quanovo.btchub.common.models.Groups;
import com.quanovo.btchub.common.models.HubAction;
import com.quanovo.btchub.common.models.HubEvent;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.models.HubTimezone;
import com.quanovo.btchub.common.models.Link;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.models.SearchResult;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.Tag;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.UserPraise;
import com.quanovo.btchub.common.models.WhereIs;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.notifications.PushNotification;
import com.crashlytics.android.Crashlytics;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser2 {

    /**
     * One instance is shared by every serializer of GSON and returned by selectList for every
     * class other than the chosen one.
     */
    private static final List<Integer> EMPTY_LIST = new ArrayList<>( 0 );

    private static final String TAG = JsonParser2.class.getSimpleName();

    static Context context = App.getContext();

    // Reads integers given as strings; an empty string reads as null
    private static TypeAdapter<Number> INT_ADAPTER = new TypeAdapter<Number>() {

        @Override
        public void write( JsonWriter out, Number value ) throws IOException {
            out.value( value );
        }

        // nextString also accepts a bare number token, so both 12 and "12" read as 12.
        @Override
        public Number read( JsonReader reader ) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            String stringValue = reader.nextString();
            try {
                if ( "".equals( stringValue ) ) {
                    return null;
                }
                // A value such as "1.5" or "12a" fails here and is rethrown below.
                return Integer.parseInt( stringValue );
            } catch (NumberFormatException e) {
                String s = e.getMessage() + ", orig: " + stringValue;
                // Best effort only: reading the following name and value adds context to the
                // message but consumes them, and any failure while doing so is ignored.
                try {
                    s += ", nextProperty: " + reader.nextName() + ", nextValue: " + reader.nextString();
                } catch (Exception e1) {

                }
                throw new JsonSyntaxException( s, e);
            }
        }
    };

    // Reads floats given as strings; an empty string reads as 0
    private static TypeAdapter<Number> FLOAT_ADAPTER = new TypeAdapter<Number>() {

        @Override
        public void write(JsonWriter out, Number value) throws IOException {
            out.value(value);
        }

        @Override
        public Number read( JsonReader reader ) throws IOException {
            if ( reader.peek() == JsonToken.NULL ) {
                reader.nextNull();
                return null;
            }
            String stringValue = reader.nextString();
            try {
                if ( "".equals( stringValue ) ) {
                    // The zero is returned as an Integer, not a Float; a null token still gives
                    // null above, and "2.5" gives 2.5f below.
                    return 0;
                }
                return Float.parseFloat( stringValue );
            } catch (NumberFormatException e) {
                // Builds the same enriched message as the int adapter.
                String s = e.getMessage() + ", orig: " + stringValue;
                try {
                    s += ", nextProperty: " + reader.nextName() + ", nextValue: " + reader.nextString();
                } catch (Exception e1) {

                }
                throw new JsonSyntaxException( s, e);
            }
        }
    };

    /**
     * Registering both primitive and boxed types makes the lenient adapters apply to int, Integer,
     * float and Float fields alike. With LOWER_CASE_WITH_UNDERSCORES a field named firstName is
     * read from and written as first_name, and serializeNulls writes null fields as explicit nulls
     * instead of dropping them.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(int.class, INT_ADAPTER)
            .registerTypeAdapter(Integer.class, INT_ADAPTER)
            .registerTypeAdapter(float.class, FLOAT_ADAPTER)
            .registerTypeAdapter(Float.class, FLOAT_ADAPTER)
            .registerTypeAdapter( HubTab.class, new HubTab.Serializer( EMPTY_LIST ) )
            .registerTypeAdapter( Link.class, new Link.Serializer( EMPTY_LIST ) )
            .registerTypeAdapter( Channel.class, new Channel.Serializer( EMPTY_LIST ) )
            .registerTypeAdapter( Story.class, new Story.Serializer( EMPTY_LIST ))
            .registerTypeAdapter( HubFile.class, new HubFile.Serializer( EMPTY_LIST ))
            .registerTypeAdapter( Feed.class, new Feed.Serializer( EMPTY_LIST ))
            .registerTypeAdapter( Post.class, new Post.Serializer( EMPTY_LIST ))
            .registerTypeAdapter( User.class, new User.Serializer( EMPTY_LIST ))
            .registerTypeAdapter( Groups.class, new Groups.Serializer( EMPTY_LIST ))
            .registerTypeAdapter( Comment.class, new Comment.Serializer( EMPTY_LIST ))
            .registerTypeAdapter( HubEvent.class, new HubEvent.Serializer(EMPTY_LIST) )
            .registerTypeAdapter( Tag.class, new Tag.Serializer(EMPTY_LIST) )
            .serializeNulls()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static String toJson2( Map< String, ?> events ) {
        // Uses the shared instance, so every model serializer gets the empty id list.
        return GSON.toJson(events);
    }

    /**
     * Builds a new Gson on each call with the same settings as GSON, except that selectList passes
     * ids only to the serializer for itemClass. Example: itemClass Story.class with ids [3, 7]
     * gives Story.Serializer [3, 7] and every other serializer the empty list; an itemClass with
     * no serializer here leaves all of them empty.
     */
    public static String toJsonFor( Map<String, ?> data, Class<?> itemClass, List<Integer> ids ) {
        return new GsonBuilder()
                .registerTypeAdapter(int.class, INT_ADAPTER)
                .registerTypeAdapter(Integer.class, INT_ADAPTER)
                .registerTypeAdapter(float.class, FLOAT_ADAPTER)
                .registerTypeAdapter(Float.class, FLOAT_ADAPTER)
                .registerTypeAdapter( HubTab.class, new HubTab.Serializer( selectList( HubTab.class, itemClass, ids ) ) )
                .registerTypeAdapter( Link.class, new Link.Serializer( selectList( Link.class, itemClass, ids ) ) )
                .registerTypeAdapter( Channel.class, new Channel.Serializer( selectList( Channel.class, itemClass, ids ) ) )
                .registerTypeAdapter( Story.class, new Story.Serializer( selectList( Story.class, itemClass, ids ) ))
                .registerTypeAdapter( HubFile.class, new HubFile.Serializer( selectList( HubFile.class, itemClass, ids ) ))
                .registerTypeAdapter( Feed.class, new Feed.Serializer( selectList( Feed.class, itemClass, ids ) ))
                .registerTypeAdapter( Post.class, new Post.Serializer( selectList( Post.class, itemClass, ids ) ))
                .registerTypeAdapter( User.class, new User.Serializer( selectList( User.class, itemClass, ids ) ))
                .registerTypeAdapter( Groups.class, new Groups.Serializer( selectList( Groups.class, itemClass, ids ) ))
                .registerTypeAdapter( Comment.class, new Comment.Serializer( selectList( Comment.class, itemClass, ids ) ))
                .registerTypeAdapter( HubEvent.class, new HubEvent.Serializer( selectList( HubEvent.class, itemClass, ids ) ))
                .registerTypeAdapter( Tag.class, new Tag.Serializer( selectList( Tag.class, itemClass, ids ) ))
                .serializeNulls()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
                .toJson( data );
    }

    private static List<Integer> selectList( Class<?> itemClassProcessor, Class<?> itemClassSource, List<Integer> ids ) {
        // The match is exact through equals, so a subclass of the processor class does not receive
        // the ids.
        if ( itemClassProcessor.equals( itemClassSource ) ) {
            return ids;
        }
        return EMPTY_LIST;
    }

    /**
     * Returns the error member of the parsed ApiError, or null when the response yields no object
     * or is not valid JSON. Syntax errors are reported to Crashlytics and printed rather than
     * thrown.
     */
    public static ApiError.Error parseError( String response ) {
        try {
            ApiError apiError = GSON.fromJson( response, ApiError.class );
            return apiError != null ? apiError.error : null;
        }
        catch ( JsonSyntaxException e ) {
            Crashlytics.logException( e );
            e.printStackTrace();
        }

        return null;
    }

    public static GetStructure parseStructure( String json ){
        return GSON.fromJson( json, GetStructure.class );
    }

    public static SearchResult parseSearchResult( String json ) {
        return GSON.fromJson( json, SearchResult.class );
    }

    public static List<UserPraise> parseUserPraises( JSONArray jsonArray ) {
        // The anonymous TypeToken subclass keeps the generic List<UserPraise> type that erasure
        // would otherwise lose; the JSONArray is turned back into text for Gson.
        Type listType = new TypeToken<List<UserPraise>>() { }.getType();
        return GSON.fromJson( jsonArray.toString(), listType );
    }

    public static List<HubTimezone> parseTimezones( String responce ) {
        Type listType = new TypeToken<List<HubTimezone>>() { }.getType();
        return GSON.fromJson(responce, listType );
    }

    public static List<CrmSearchResult> parseCrmSearchResults( String responce ) {
        Type listType = new TypeToken<List<CrmSearchResult>>() { }.getType();
        return GSON.fromJson( responce, listType );
    }

    /**
     * Accepts either a wrapper object with a "praise" member or the praise object itself. If the
     * text is not a JSON object or lacks "praise", the JSONException is swallowed and the original
     * text is parsed unchanged. Example: {"praise":{...}} parses only the inner object.
     */
    public static UserPraise parsePraise( String response ) {
        Type listType = new TypeToken<UserPraise>() { }.getType();
        try {
            JSONObject praise = new JSONObject( response );
            response = praise.getJSONObject("praise" ).toString();
        }
        catch (JSONException e) {

        }
        // A null or empty response makes Gson return null here.
        return GSON.fromJson( response, listType );
    }

    public static List<Feed> parseFeeds(String res ) {
        Type listType = new TypeToken<List<Feed>>() { }.getType();
        return GSON.fromJson( res, listType );
    }

    /**
     * Returns an empty list for a null response. Without a subscription, each member of
     * "my_activity" must hold an array of actions, and all arrays are joined in the order names()
     * returns them. With one, only the "subscribed_activity" array is read, and if it is absent
     * the list is empty.
     */
    public static List<HubAction> parseHubActions( String response, boolean isSubscribed ) {

        if ( response == null ) {
            return new ArrayList<>();
        }

        Type listType = new TypeToken<List<HubAction>>() { }.getType();
        List<HubAction> userActions = new ArrayList<>();

        try {
            JSONObject allActions = new JSONObject( response );
            if( !isSubscribed ) {
                // MY ACTIVITY
                JSONObject myActions = allActions.getJSONObject( "my_activity" );
                JSONArray myKeys = myActions.names();
                for( int i = 0; myKeys != null && i < myKeys.length(); i++ ) {
                    JSONArray actions = myActions.getJSONArray( myKeys.getString( i ) );
                    // Each key's array is turned back into text, decoded on its own, then
                    // appended.
                    userActions.addAll( GSON.fromJson( actions.toString(), listType ) );
                }
            } else if( allActions.has( "subscribed_activity" ) ) {
                // SUBSCRIBED
                JSONArray actions = allActions.getJSONArray( "subscribed_activity" );
                userActions.addAll(GSON.fromJson(actions.toString(), listType));
            }
        } catch( JSONException e ) {
            // A missing "my_activity" or a non-array member is only printed; actions already
            // collected from earlier keys are still returned.
            e.printStackTrace();
        }

        return userActions;
    }

    public static List<HubAnnotation> parseAnnotations( String json ) {
        Type listType = new TypeToken<List<HubAnnotation>>() { }.getType();

        return GSON.fromJson( json, listType );
    }

    public static Story parseStory(String res){
        return GSON.fromJson(res, Story.class);
    }

    public static Comment parseComment(String res ) {
        return GSON.fromJson( res, Comment.class );
    }

    public static WhereIs parseWhereIs( String res ) {
        return GSON.fromJson( res, WhereIs.class );
    }

    public static Auth parseAuth( String json ) {
        // Removes only this exact text, so an empty oauth2 array written with spaces, or placed
        // last with no trailing comma, stays in place and reaches Gson unchanged.
        json = json.replace( "\"oauth2\":[],", "" );
        return GSON.fromJson(json, Auth.class);
    }

    /**
     * The result is cast to T without a check, so a mismatched type argument fails only where the
     * caller uses the value.
     */
    public static <T> T fromJson( String json, Type clazz ) {
        return GSON.fromJson( json, clazz );
    }

    /**
     * The dotted names are literal keys of the notifications object, not paths, and getInt also
     * accepts numeric strings. Every value is read before any preference is saved, so a missing or
     * non-numeric field throws JSONException, which is only printed, and no preference is written.
     */
    public static void parseNotificationSettings( String gotRequest ) {
        try {
            JSONObject tmpResponse = new JSONObject( gotRequest ).getJSONObject( "user" );
            JSONObject notificationsJson = tmpResponse.getJSONObject( "notifications" );
            int isWriteCommentFromMe = notificationsJson.getInt( "story.commented.author" );
            int isCommentFromMeToWrittenStory = notificationsJson.getInt( "story.commented.contributor" );
            int isStoryFromSubscribed = notificationsJson.getInt( "story.created.subscribed" );
            int isWriteAnnotateOnMyStoryFromMe = notificationsJson.getInt( "story.annotated.subscribed" );
            int isSubscribeToMeFromMe = notificationsJson.getInt( "story.user.subscribed" );
            int isReceiveSubscribedStoryOnlyOne = notificationsJson.getInt( "subscribed.content.only" );

            int isPrivate = tmpResponse.getInt( "private_activity" );

            GeneralPreferences.savePreference( GeneralPreferences.notificWhenStoryWrittenCommentedKey, String.valueOf( isWriteCommentFromMe ) );
            GeneralPreferences.savePreference( GeneralPreferences.notificWhenCommentOnCommentedStoryKey, String.valueOf( isCommentFromMeToWrittenStory ) );
            GeneralPreferences.savePreference( GeneralPreferences.notificWhenStoryCreatedSubscribedKey, String.valueOf( isStoryFromSubscribed ) );
            GeneralPreferences.savePreference( GeneralPreferences.notificWhenAnnotationKey, String.valueOf( isWriteAnnotateOnMyStoryFromMe ) );
            GeneralPreferences.savePreference( GeneralPreferences.notificWhenUserSubscribesMyStoryKey, String.valueOf( isSubscribeToMeFromMe ) );
            GeneralPreferences.savePreference( GeneralPreferences.notificSubscribedContentOnlyKey, String.valueOf( isReceiveSubscribedStoryOnlyOne ) );
            // Any nonzero private_activity value counts as private.
            GeneralPreferences.setPrivateActivityStream( isPrivate != 0 );
        }
        catch( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null unless both the story and user extras are present as JSON text. The file extra
     * is optional; without it the id is 0 and the name null. The timestamp is the time of parsing.
     * A malformed field is printed and reported to Crashlytics along with the extras, and the
     * method again returns null.
     */
    public static PushNotification parsePushNotification( Bundle extras ){
        try {
            String message = extras.getString( "message" );

            String strStory = extras.getString("story" );
            String strUser = extras.getString("user" );
            String strFile = extras.getString("file" );

            PushNotification notification = null;
            if ( strStory != null  && strUser != null ) {
                // story must hold perm_id and title, and user must hold id and name; a missing one
                // throws JSONException.
                JSONObject story = new JSONObject(strStory);
                JSONObject user = new JSONObject(strUser);

                String type = extras.getString("type");

                int file_id = 0;
                String file_name = null;

                if (strFile != null) {
                    JSONObject file = new JSONObject(strFile);
                    file_id = file.getInt("id");
                    file_name = file.getString("name");
                }
                notification = new PushNotification(  story.getInt("perm_id"),
                                                            story.getString("title"),

                                                            user.getInt("id"),
                                                            user.getString("name"),

                                                            file_id,
                                                            file_name,
                                                            type,

                                                            message,
                                                            System.currentTimeMillis());
            }
            return notification;
        }
        catch ( JSONException e ) {
            e.printStackTrace();
            Crashlytics.logException( new IllegalArgumentException("Error parsing pushNotifications: " + extras.toString() + " exception: " + e.toString() ) );
        }
        return null;
    }

    /**
     * Sets both static base URLs on FeaturedImage before parsing, then prepends a category with id
     * -100 named "company" that holds the company images, and finally points each image back at
     * its category. A missing key throws JSONException to the caller; a failure after the first
     * two lines leaves the base URLs already set.
     */
    public static List<FeaturedImageCategory> parseFeaturedImages( JSONObject featuredImages ) throws JSONException {
        FeaturedImage.setCategoryBaseUrl ( featuredImages.getString( "category_base_url" ) );
        FeaturedImage.setCompanyBaseUrl( featuredImages.getString( "company_base_url" ) );

        Type listType = new TypeToken<List<FeaturedImageCategory>>() { }.getType();
        List<FeaturedImageCategory> imageCategories = GSON.fromJson(featuredImages.getJSONArray( "categories" ).toString(), listType );

        listType = new TypeToken<List<FeaturedImage>>() { }.getType();
        List<FeaturedImage> companyImages = GSON.fromJson(featuredImages.getJSONArray( "company" ).toString(), listType );

        FeaturedImageCategory companyCategory = new FeaturedImageCategory( -100, "company", companyImages );
        // Index 0 puts the company category first; Gson builds a mutable ArrayList for a List, so
        // the insert succeeds.
        imageCategories.add( 0, companyCategory );

        for( FeaturedImageCategory category : imageCategories ) {
            for( FeaturedImage image : category.getImages() ) {
                image.setImageCategory( category );
            }
        }

        return imageCategories;
    }

    public static String toJsonGeolocations( List<Geolocation> geolocations ) {
        Type listType = new TypeToken<List<Geolocation>>() { }.getType();
        // Goes through the shared instance, so field names become snake_case and null fields are
        // written.
        return GSON.toJson( geolocations, listType );
    }
}
