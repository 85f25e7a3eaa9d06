/*
 * Builds the JSON strings returned to the page. Every response map has originalRequest and
 * requestParameter. An error response also holds an error map of code and message, while a success
 * response holds result plus an explicit null error. All serialisation goes through JsonParser2.
 */
package com.quanovo.btchub.jsbridge;

import android.util.Log;

import com.quanovo.btchub.common.json.JsonParser2;

import java.util.HashMap;
import java.util.Map;

public class ResponseBuilder {
    private static final String TAG = ResponseBuilder.class.getSimpleName();

    public static String errorResponse(JSBridgeException e, String originalRequest) {
        Log.d(TAG, "JSBridgeException: " + originalRequest + ", " + e.getDetailMessage());
        return errorResponseFromCode(e.getDetailMessage(), e.getCode(), originalRequest);
    }

    public static String errorResponseFromCode(String message, int code, String originalRequest) {
        Map<String, String> error = new HashMap<>();
        // The code is stored as text, so error 102 is put in the map as the string "102".
        error.put("code", String.valueOf(code));
        error.put("message", message);
        // No request parameters are known on this path, so an empty map is sent under
        // requestParameter.
        return errorResponseFromMap(error, originalRequest, new HashMap<String, String>());
    }

    public static String errorResponseFromMap(Map<String, String> error, String originalRequest, Map<String, String> requestParameter) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("error", error);
        responseMap.put("originalRequest", originalRequest);
        responseMap.put("requestParameter", requestParameter);
        return JsonParser2.toJson2(responseMap);
    }

    public static String successResponse(RequestResult result, String originalRequest, Map<String, String> requestParameter, boolean doJsonSearch) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("result", result.result);
        responseMap.put("error", null);
        responseMap.put("originalRequest", originalRequest);
        responseMap.put("requestParameter", requestParameter);
        // With doJsonSearch the serialiser also gets the result's class and entity ids; otherwise
        // the map is serialised as it is.
        return doJsonSearch ? JsonParser2.toJsonFor(responseMap, result.resultType, result.resultIds) : JsonParser2.toJson2(responseMap);
    }
}
