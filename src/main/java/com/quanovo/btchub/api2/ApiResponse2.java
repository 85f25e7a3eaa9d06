/*
 * Wraps the outcome of one hub API call: a result code, the raw HTTP response, the JSON body text,
 * an optional error message and scope, and any exception thrown while sending. The static
 * factories build the failure and bodiless outcomes. The public constructor is used once a body
 * has been read, and the package-private setters let the parser attach error details afterwards.
 * Callers test the code with isSuccess or isNonJson, then read the body either leniently through
 * getJson or strictly through getJsonObject.
 */
package com.quanovo.btchub.api2;

import com.quanovo.btchub.api2.apis.HubAPI;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.HttpResponse;
import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse2 {

    /**
     * Local outcome codes are zero or negative. When the server sends an error header, the number
     * parsed from that header is stored as the code instead, so other values can appear.
     */
    public final static int HTTP_ERROR = -1;
    public final static int SUCCESS = 0;

    public final static int REDIRECT = -2;
    public final static int NOT_JSON = -3;


    private HttpResponse httpResponse;
    private String body;
    private int code;
    private String errorMessage;
    private String scope;
    private HubAPI api;
    private Exception exception;

    /**
     * Used when sending failed before any response arrived, so httpResponse and body stay null and
     * hasException returns true.
     */
    public static ApiResponse2 ofException(HubAPI api, Exception exception) {
        ApiResponse2 response = new ApiResponse2();
        response.code = HTTP_ERROR;
        response.api = api;
        response.exception = exception;
        return response;
    }

    /**
     * Keeps the raw response so its status line can still be read, but no body is read. The
     * response may also be null, as TokenRequestExecutor passes when a token refresh fails.
     */
    public static ApiResponse2 ofHttpError(HubAPI api, HttpResponse response) {
        ApiResponse2 response2 = new ApiResponse2();
        response2.code = HTTP_ERROR;
        response2.api = api;
        response2.httpResponse = response;
        return response2;
    }

    /**
     * Also used for a 2xx reply with no entity, so a redirect result does not always mean a 3xx
     * status.
     */
    public static ApiResponse2 ofRedirect(HubAPI api, HttpResponse response) {
        ApiResponse2 response2 = new ApiResponse2();
        response2.code = REDIRECT;
        response2.api = api;
        response2.httpResponse = response;
        return response2;
    }

    public static ApiResponse2 ofUnexpectedContent(HubAPI api, HttpResponse httpResponse) {
        ApiResponse2 response2 = new ApiResponse2();
        response2.code = NOT_JSON;
        response2.api = api;
        response2.httpResponse = httpResponse;
        return response2;
    }

    /**
     * Sets no api, response or body, so getJson on such a result returns null.
     */
    public static ApiResponse2 ofSuccess() {
        ApiResponse2 response = new ApiResponse2();
        response.code = SUCCESS;
        return response;
    }

    private ApiResponse2() { }

    public ApiResponse2(HubAPI api, HttpResponse response, String body, int code) {
        this.api = api;
        this.httpResponse = response;
        this.body = body;
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public boolean isNonJson() {
        return code == NOT_JSON;
    }

    public boolean hasException() {
		return exception != null;
	}

    /**
     * Lenient parse that returns null for a null or empty body and for text that is not a JSON
     * object. A body trimmed to start at "[" also yields null, so callers must null-check.
     */
    public JSONObject getJson() {
        JSONObject result = null;
        if (!TextUtils.isEmpty(body)) {
            try {
                result = new JSONObject(body);
            } catch (JSONException e) {
            }
        }

        return result;
    }

    /**
     * Strict parse through Gson: unlike getJson, a body that is not a JSON object makes Gson throw
     * rather than return null.
     */
    public JsonObject getJsonObject() {
        JsonParser parser = new JsonParser();
        return parser.parse(body).getAsJsonObject();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getScope() {
        return scope;
    }

    public HubAPI getApi() {
        return api;
    }

    /**
     * Package-private so that code in this package, such as ResponseParser, fills in the server
     * error details after construction.
     */
    void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

    void setScope(String scope) {
        this.scope = scope;
    }

    public Exception getException () {
		return exception;
	}

    @Override
    public String  toString (){
        // The label and the result and connectionException names differ from the field names;
        // anything matching on this text must use them as written.
        return "HubAPIresponse ["
                + "httpResponse=" + httpResponse
                + ", result=" + body
                + ", code=" + code
                + ", errorMessage=" + errorMessage
                + ", scope=" + scope
                + ", api=" + api
                + ", connectionException=" + exception
                + "]";
    }
}
