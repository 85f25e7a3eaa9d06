/*
 * Turns a raw HTTP response into an ApiResponse2. Status codes outside 200–299 become redirect or
 * HTTP-error results without the body being read. A 2xx reply must carry an application/json
 * content type, or it becomes a non-JSON result. The body is then trimmed to its first brace or
 * bracket. If a BTC-Error header is present, it supplies the result code, and the body is parsed
 * for an error message and scope.
 */
package com.quanovo.btchub.api2;

import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.ApiError;
import com.quanovo.btchub.common.utils.FileUtils;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ResponseParser {

    private final static String TAG = ResponseParser.class.getSimpleName();

    public static ApiResponse2 parse(HttpResponse httpResponse, HubAPI api) throws IOException {
        String response;
        try {
            int code = httpResponse.getStatusLine().getStatusCode();
            // Example: 304 becomes a redirect and 404 or 503 an HTTP error; 102 or 600 falls
            // through, is reported to Crashlytics, and also becomes an HTTP error.
            if (code < 200 || code > 299) {
                if (code >= 300 && code <= 399) {
                    return ApiResponse2.ofRedirect(api, httpResponse);
                }
                if (code >= 400 && code <= 599) {
                    return ApiResponse2.ofHttpError(api, httpResponse);
                }
                // Not sure how to handle other codes.. most are informational between 100 - 199.
                Crashlytics.logException(new IllegalArgumentException("Not expected status code: " + code + ", " + httpResponse));
                return ApiResponse2.ofHttpError(api, httpResponse);
            }

            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                // The match is exact, so a value such as application/json followed by a charset
                // parameter is treated as unexpected content.
                if (entity.getContentType() == null || !"application/json".equals(entity.getContentType().getValue())) {
                    return ApiResponse2.ofUnexpectedContent(api, httpResponse);
                }
                response = FileUtils.readLines(entity.getContent());
            } else {
                response = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        // a successful response without a body is treated as a redirect
        if (response == null) {
            return ApiResponse2.ofRedirect(api, httpResponse);
        }

        String json = skipToJson(response);

        Header header = httpResponse.getFirstHeader("BTC-Error");

        // Without a BTC-Error header the code stays SUCCESS, whatever the body contains.
        int code = ApiResponse2.SUCCESS;

        ApiError.Error error = null;

        // A header value such as 42 becomes the code, and a non-numeric value falls back to
        // HTTP_ERROR. In both cases the body is parsed for an error object, and a missing one is
        // only logged.
        if (header != null) {
            try {
                code = Integer.parseInt(header.getValue());
            } catch (NumberFormatException e) {
                Crashlytics.logException(e);
                code = ApiResponse2.HTTP_ERROR;
            }

            error = JsonParser2.parseError(json);

            if (error == null) {
                Crashlytics.logException(new IllegalArgumentException("BTC-Error occurred without receviging an error object."));
            }
        }

        ApiResponse2 apiResponse2 = new ApiResponse2(api, httpResponse, json, code);

        if (error != null) {
            apiResponse2.setErrorMessage(error.getMessage());
            apiResponse2.setScope(error.getScope());
        }

        return apiResponse2;
    }

    /**
     * Drops any text before the first { or [, whichever comes first; for example, ok {"x":1}
     * becomes {"x":1}. Text with neither character is returned unchanged.
     */
    private static String skipToJson(String json) {
        int i1 = json.indexOf("{");
        int i2 = json.indexOf("[");

        if (i1 != -1 && i2 != -1) {
            return json.substring(Math.min(i1, i2));
        } else {
            if (i1 != -1) {
                return json.substring(i1);
            } else if (i2 != -1) {
                return json.substring(i2);
            }
        }

        return json;
    }
}
