/*
 * Turns a failed API response into a message for the user or, for authentication failures, into an
 * action on the session. Both public entry points go through resolveErrorMessage, which checks the
 * context and API type and then asks buildErrorMessage for text. buildErrorMessage picks strings
 * by API kind and response code, or throws AuthenticationErrorException carrying a type number.
 * resolveErrorMessage catches that exception and, depending on the type, clears the authenticated
 * flag and prompts for sign-in again, logs out, requests a password change or refreshes the access
 * token. A dialog appears only when the caller goes through showError with an Activity.
 */
package com.quanovo.btchub.common.network;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.AuthManager;
import com.quanovo.btchub.api2.apis.BasicHubAPI;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.api2.exceptions.AuthenticationErrorException;
import com.quanovo.btchub.authentication.ChangePasswordDialogActivity;
import com.quanovo.btchub.authentication.LogoutManager;
import com.quanovo.btchub.authentication.PasswordCheckDialogActivity;
import com.quanovo.btchub.authentication.SamlLoginDialogActivity;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.utils.CrashReporter;
import com.quanovo.btchub.common.utils.LogTags;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;

/**
 * Stateless helper: every method is static and the only field is the log tag.
 */
public class ApiErrorHandler {

    private static final String TAG = ApiErrorHandler.class.getSimpleName();

    /**
     * Shows the resolved text in an alert dialog on the given activity and discards the returned
     * string; when an authentication action is taken instead, no dialog appears.
     */
    public static void showError(Activity activity, ApiResponse2 apiResponse) {
        resolveErrorMessage(activity, apiResponse, true);
    }

    /**
     * Runs the same resolution as showError but only logs the text at debug level and returns it.
     * The result is null when the context or API is missing, when the API is not a BasicHubAPI, or
     * when an authentication action was taken.
     */
    public static String getErrorMessage(Context context, ApiResponse2 apiResponse) {
        return resolveErrorMessage(context, apiResponse, false);
    }

    /**
     * When showDialog is true, context must be an Activity, because it is cast to one before the
     * dialog is built.
     */
    private static String resolveErrorMessage(Context context, final ApiResponse2 apiResponse, boolean showDialog) {

        // A null context returns before any side effect runs; apiResponse is dereferenced here, so
        // it must not be null.
        if (context == null || apiResponse.getApi() == null) {
            String msg = "context == null (activity might be closed) or api null in response";
            CrashReporter.logError(TAG, msg);
            return null;
        }

        String errorMessage = null;

        HubAPI api1 = apiResponse.getApi();

        // buildErrorMessage and isPasswordGrant take a BasicHubAPI, so any other HubAPI
        // implementation is logged and yields null.
        if (!(api1 instanceof BasicHubAPI)) {

            CrashReporter.logError(TAG, "api not of type HubAPIBasic " + api1);
            return null;
        }

        BasicHubAPI api = (BasicHubAPI)api1;

        // Every response that passes the checks above is reported, whatever its code.
        CrashReporter.logError(LogTags.TAG, "" + apiResponse);


        Exception e = apiResponse.getException();
        if (e != null) {
            e.printStackTrace();
        }

        // If buildErrorMessage throws, errorMessage keeps its null value, so every authentication
        // branch below returns null and shows no dialog.
        try {
            errorMessage = buildErrorMessage(api, apiResponse);

            if (showDialog) {
                AlertDialogs.activityMessageDialog((Activity) context, errorMessage, null).show();
            } else {
                Log.d(TAG, "Error dialog not shown: " + errorMessage);
            }

        } catch (AuthenticationErrorException authException) {

            // Where the types come from in buildErrorMessage: 14 from auth codes 1, 2, 7, 9, 95
            // and 96; 13 from auth code 8 or from a non-JSON body with a Location header in
            // sign-in mode 3; 11 from codes 3, 4, 10, 11, 12, 14 and 17; 12 from code 5; 15 from
            // code 13; 101 to 103 unchanged.
            switch (authException.getType()) {

                // Types 14, 13, 102 and 103 run the same steps: the session is marked
                // unauthenticated, then the user is prompted again, through
                // PasswordCheckDialogActivity outside sign-in mode 3 and through the SAML login
                // dialog in mode 3.
                case 14:
                    LoginPreferences.setAuthenticated(false);
                    if (ServerPreferences.getSigninMode() != 3) {
                        PasswordCheckDialogActivity.startIfLocked();

                    } else {
                        SamlLoginDialogActivity.startLogin(context);
                    }
                    break;

                case 13:
                    LoginPreferences.setAuthenticated(false);
                    if (ServerPreferences.getSigninMode() != 3) {
                        PasswordCheckDialogActivity.startIfLocked();

                    } else {
                        SamlLoginDialogActivity.startLogin(context);
                    }
                    break;
                // Calls logout with the forced sign-out string first, then goToEmptyActivity.
                case 11:
                    LogoutManager.getInstance().logout(false, context.getString(R.string.force_sign_out), context);
                    LogoutManager.getInstance().goToEmptyActivity(context);
                    break;

                // Type 12 comes from auth code 5; the flag is saved in UserPreferences before the
                // dialog is launched.
                case 12:
                    // ask for change password if its set as so
                    UserPreferences.setForcePasswordChangeRequested(true);
                    ChangePasswordDialogActivity.launch();

                    break;

                // Type 15 comes from auth code 13 outside a password grant and runs the same
                // two-step sign-out as type 11, with the max-devices string.
                case 15:
                    // max devices reached so sign out
                    LogoutManager.getInstance().logout(false, context.getString(R.string.max_devices_number_reached), context);
                    LogoutManager.getInstance().goToEmptyActivity(context);
                    break;

                // The stored token is cleared before ensureValidToken is called, so that call
                // starts with no access token.
                case 101:
                    AuthManager.setAccessToken(null);
                    AuthManager.ensureValidToken();
                    break;

                case 102:
                    LoginPreferences.setAuthenticated(false);
                    if (ServerPreferences.getSigninMode() != 3) {
                        PasswordCheckDialogActivity.startIfLocked();

                    } else {
                        SamlLoginDialogActivity.startLogin(context);
                    }
                    break;

                case 103:
                    LoginPreferences.setAuthenticated(false);
                    if (ServerPreferences.getSigninMode() != 3) {
                        PasswordCheckDialogActivity.startIfLocked();
                    } else {
                        SamlLoginDialogActivity.startLogin(context);
                    }
                    break;

                // Any other type is reported and logged, and the session is left unchanged.
                default:
                    Crashlytics.logException(authException);
                    Log.e(TAG, "Not handled AuthenticationErrorException: " + authException.getMessage());
                    authException.printStackTrace();
                    break;
            }
        }

        // Null on every authentication path and for SUCCESS; otherwise the text built by
        // buildErrorMessage.
        return errorMessage;
    }

    /**
     * Checks run in a fixed order: an attached exception, then HTTP_ERROR and SUCCESS, then
     * NOT_JSON and 9001, then the per-API code tables. Outcomes that need an action rather than
     * text are thrown as AuthenticationErrorException.
     */
    private static String buildErrorMessage(BasicHubAPI api, ApiResponse2 apiResponse) throws AuthenticationErrorException {

        String errorMessage = null;

        // This value can change: it is replaced with AUTH below when the response scope contains
        // the auth segment.
        HubAPI.API currentApi = api.getApi();

        int code = apiResponse.getCode();

        Exception e = apiResponse.getException();
        // An attached exception takes priority over any code. An IOException gives the
        // connection-problem text, and any other exception gives the generic error text.
        if (e != null) {
            if (e instanceof IOException) {
                errorMessage = App.getContext().getString(R.string.connection_problem);
            } else {
                errorMessage = App.getContext().getString(R.string.error_occurred);
            }
            return errorMessage;
        }

        // HTTP_ERROR gives the same connection-problem text as an IOException.
        if (code == ApiResponse2.HTTP_ERROR) {
            errorMessage = App.getContext().getString(R.string.connection_problem);
            return errorMessage;
        }

        // SUCCESS has no message, so null is returned.
        if (code == ApiResponse2.SUCCESS) {
            return errorMessage;
        }

        // A non-JSON body that carries a Location header in sign-in mode 3 throws type 13. Any
        // other non-JSON body falls through to the tables below with its API unchanged.
        if (code == ApiResponse2.NOT_JSON) {

            if (apiResponse.getHttpResponse().getHeaders("Location").length > 0
                    && ServerPreferences.getSigninMode() == 3) {
                throw new AuthenticationErrorException(13);
            }

        } else if (code == 9001) {
            // Code 9001 is reported as REQUESTED_API_NOT_AVAILABLE and shown as the generic error
            // text.
            String msg = "REQUESTED_API_NOT_AVAILABLE";
            Log.e(TAG, msg);
            Crashlytics.getInstance().core.logException(new IllegalArgumentException(msg));
            errorMessage = App.getContext().getString(R.string.error_occurred);
            return errorMessage;
        } else {
            // responses with an auth scope are handled as auth responses
            if (currentApi != HubAPI.API.AUTH) {
                // This check runs only for codes other than NOT_JSON and 9001. For example, a feed
                // call whose scope contains HubAPI.AUTH_SEGMENT is then mapped by the AUTH table.
                String scope = apiResponse.getScope();
                if (scope != null && scope.contains(HubAPI.AUTH_SEGMENT)) {
                    currentApi = HubAPI.API.AUTH;
                }
            }
        }


        // messageExt is the specific detail appended after the generic text. It stays null when a
        // code has no entry, which leaves the generic text alone.
        String messageExt = null;

        // generic error message
        boolean showGenericErrorMessage = true;

        // Each case maps only the codes it lists. Unlisted codes, and APIs with no case here,
        // produce the generic text alone; RATE_STORY and GET_STORY set nothing either.
        switch (currentApi) {

            // Code 1 shows only the invalid-email text, without the generic prefix.
            case FORGOT_PASSWORD:
                switch (code) {
                    case 1:
                        messageExt = App.getContext().getString(R.string.invalid_email);
                        showGenericErrorMessage = false;
                        break;

                }
                break;

            case ADD_FEATURED_IMAGE:
                switch (code) {
                    case 4:
                        messageExt = App.getContext().getString(R.string.no_attachment_found);
                        break;
                    case 5:
                        messageExt = App.getContext().getString(R.string.file_not_image);
                        break;
                    case 6:
                        messageExt = App.getContext().getString(R.string.file_type_not_supported);
                        break;
                    case 7:
                        messageExt = App.getContext().getString(R.string.failed_create_featured_image);
                        break;
                }
                break;

            case NEW_FEED:
                switch (code) {
                    case 4:
                        messageExt = App.getContext().getString(R.string.failed_to_add_feed);
                        break;
                    case 5:
                        messageExt = App.getContext().getString(R.string.could_not_reach_host);
                        break;
                    case 6:
                        messageExt = App.getContext().getString(R.string.invalid_feed_content_type);
                        break;
                    case 7:
                        messageExt = App.getContext().getString(R.string.could_not_load_xml_content);
                        break;
                    case 8:
                        messageExt = App.getContext().getString(R.string.failed_to_add_feed);
                        break;
                    case 11:
                        messageExt = App.getContext().getString(R.string.permission_denied);
                        break;

                }
                break;

            case ADD_TAB:
                switch (code) {
                    case 5:
                        messageExt = App.getContext().getString(R.string.tab_name_is_invalid);
                        break;
                    case 6:
                        messageExt = App.getContext().getString(R.string.tab_name_already_exists);
                        break;
                    case 7:
                        messageExt = App.getContext().getString(R.string.tab_type_is_invalid);
                        break;
                    // Code 8 joins two strings with a space: the invalid-URL text and the
                    // try_use_http text.
                    case 8:
                        messageExt = App.getContext().getString(R.string.url_invalid);
                        messageExt += " " + App.getContext().getString(R.string.try_use_http);
                        break;
                    case 9:
                        messageExt = App.getContext().getString(R.string.permission_denied);
                        break;
                }
                break;

            case ADD_CHANNEL:
                switch (code) {
                    case 4:
                        messageExt = App.getContext().getString(R.string.channel_name_invalid);
                        break;
                    case 5:
                        messageExt = App.getContext().getString(R.string.invalid_tab_id);
                        break;
                    case 6:
                        messageExt = App.getContext().getString(R.string.cant_add_private_channel_to_public_tab);
                        break;
                    case 7:
                        messageExt = App.getContext().getString(R.string.permission_denied);
                        break;
                }
                break;

            case ADD_COMMENT:
                switch (code) {

                    case 1:
                        messageExt = App.getContext().getString(R.string.invalid_message);
                        break;
                }
                break;

            case RATE_STORY:
                break;

            case DELETE_STORY:
                switch(code){
                    case 5:
                        messageExt = App.getContext().getString(R.string.permission_denied);
                        break;
                }
                break;

            // Because showGenericErrorMessage is still true, these codes give the generic string,
            // a space, and the same string again.
            case GET_FILE_THUMBNAIL:
                switch (code) {
                    case -1:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                        messageExt = App.getContext().getString(R.string.error_occurred);
                        break;
                }
                break;

            case CHANGE_PASSWORD:
                switch (code) {
                    case 4:
                        messageExt = App.getContext().getString(R.string.no_password_set);
                        break;
                    case 5:
                        messageExt = App.getContext().getString(R.string.new_password_does_not_meet_security_requirements);
                        break;
                    case 6:
                        messageExt = App.getContext().getString(R.string.new_password_has_been_used_before);
                        break;
                    case 7:
                        messageExt = App.getContext().getString(R.string.server_response_error);
                        break;
                    case 8:
                        messageExt = App.getContext().getString(R.string.password_wrong);
                        break;
                }
                break;

            case GET_STORY:
                break;
            // Most codes branch on isPasswordGrant. During a password grant before login they
            // produce text; on any other request they throw a type that resolveErrorMessage acts
            // on.
            case AUTH:

                switch (code) {

                    // Codes -3 and -2 are each reported twice, with different prefixes, and show
                    // the generic text.
                    case -3:
                    case -2:
                        Crashlytics.getInstance().core.logException(new IllegalArgumentException("Auth response noContent: " + apiResponse));
                        Crashlytics.getInstance().core.logException(new IllegalArgumentException("Auth response: " + apiResponse));
                        break;

                    case 1:
                    case 2:
                    case 7:

                        // Example: code 1 with a password grant while not logged in gives the
                        // generic text plus the authentication detail, while the same code on any
                        // other request throws type 14.
                        if (isPasswordGrant(api)) {
                            messageExt = App.getContext().getString(R.string.message_error_authentication);
                            break;
                        }
                        throw new AuthenticationErrorException(14);

                    case 3:
                        throw new AuthenticationErrorException(11);

                    case 4:

                        if (isPasswordGrant(api)) {
                            messageExt = App.getContext().getString(R.string.message_error_authentication);
                            break;
                        }
                        throw new AuthenticationErrorException(11);

                    case 5:
                        throw new AuthenticationErrorException(12);

                    case 8:
                        throw new AuthenticationErrorException(13);

                    case 9:
                        throw new AuthenticationErrorException(14);

                    case 11:
                    case 12:
                    case 14:
                        throw new AuthenticationErrorException(11);

                    case 95:
                    case 96:

                        if (isPasswordGrant(api)) {
                            messageExt = App.getContext().getString(R.string.message_error_authentication);
                            break;
                        }
                        throw new AuthenticationErrorException(14);

                    // Under a password grant, code 17 shows only the server-authentication text,
                    // without the generic prefix, and is also reported.
                    case 17:


                        if (isPasswordGrant(api)) {
                            messageExt = App.getContext().getString(R.string.message_error_authentication_from_server);
                            showGenericErrorMessage = false;
                            Crashlytics.logException(new IllegalArgumentException("Auth response code " + code));
                            break;
                        }
                        throw new AuthenticationErrorException(11);

                     /* max devices reached */
                    case 13:
                        // Under a password grant, code 13 shows only the max-devices text;
                        // otherwise type 15 leads to sign-out in resolveErrorMessage.
                        if (isPasswordGrant(api)) {
                            messageExt = App.getContext().getString(R.string.max_devices_number_reached);
                            showGenericErrorMessage = false;

                            break;
                        } else {
                            throw new AuthenticationErrorException(15);
                        }


                    // Codes 90 to 94 are reported and show the generic text alone.
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 94:
                        messageExt = null;
                        Crashlytics.logException(new IllegalArgumentException("Auth response code " + code));
                        break;


                    case 10:

                        if (isPasswordGrant(api)) {
                            messageExt = App.getContext().getString(R.string.message_error_android_device_not_supported);
                            break;
                        }
                        throw new AuthenticationErrorException(11);

                    // Codes 101 to 103 are passed on as the same exception type and handled by the
                    // matching cases in resolveErrorMessage.
                    case 101:
                        throw new AuthenticationErrorException(101);

                    case 102:
                        throw new AuthenticationErrorException(102);

                    case 103:
                        throw new AuthenticationErrorException(103);

                    // These codes are reported by number only and show the generic text.
                    case 6:
                    case 15:
                    case 16:
                    case 97:
                    case 98:
                    case 99:
                    case 100:
                        Crashlytics.logException(new IllegalArgumentException("Auth response code " + code));
                        break;

                    // Unknown auth codes log the whole response, while the listed codes log only
                    // the number.
                    default:
                        Crashlytics.getInstance().core.logException(new IllegalArgumentException("Auth response: " + apiResponse));
                        break;
                }
                break;
        }

        // build error message
        StringBuilder sb = new StringBuilder();

        // The text is the generic string, then a space only when both parts are present, then the
        // detail. For example, generic off with a detail gives the detail alone, and both on gives
        // "generic detail".
        if (showGenericErrorMessage) {
            sb.append(App.getContext().getString(R.string.error_occurred));
        }

        if (messageExt != null) {
            if (showGenericErrorMessage) {
                sb.append(" ");
            }
            sb.append(messageExt);
        }

        errorMessage = sb.toString();

        return errorMessage;
    }

    /**
     * True only when the GRANT_TYPE field equals "password", ignoring case, and no user is logged
     * in yet; a missing field gives false.
     */
    private static boolean isPasswordGrant(BasicHubAPI api) {
        String grantType = api.getString(HubAPI.API_FIELD.GRANT_TYPE);
        return grantType != null && grantType.equalsIgnoreCase("password") && !LoginPreferences.isLogged();
    }
}
