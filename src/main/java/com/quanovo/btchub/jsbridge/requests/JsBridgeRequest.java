package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.json.BridgeUtils;
import com.quanovo.btchub.common.models.Entity;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.ResponseBuilder;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class JsBridgeRequest {

    private final String requestUrl;
    /**
     * Query parameters parsed from the URL; read by every getter below and by buildResponse for
     * jsListener.
     */
    private final Map<String, String> parameters;
    /**
     * Taken from the bridge when the request is built, so later changes on the bridge do not
     * affect this request.
     */
    private final String originalUrl;
    private final RequestType requestType;
    private final WebViewBridge bridge;
    /**
     * Exact, case-sensitive spellings accepted by the boolean getters; "TRUE" or "yes" is rejected
     * as an invalid parameter.
     */
    private final Set<String> booleanValues = new HashSet<>(Arrays.asList("true", "false", "1", "0"));
    private String currentUrl;

    public static JsBridgeRequest createRequest(final String url, WebViewBridge bridge) throws JSBridgeException {
        JsBridgeRequest result;
        final String apiRequest = "btcjsapi://";
        // Anything without the API scheme is treated as a link to open, with the whole URL as its
        // only parameter.
        if (!url.startsWith(apiRequest)) {
            final Map<String, String> commandParams = new HashMap<>();
            commandParams.put("url", url);
            result = new OpenUrlRequest(url, commandParams, RequestType.OpenURL, bridge);
        } else {
            // replaceFirst takes a regex, but the prefix has no special characters, and startsWith
            // has already placed it at the front, so this just drops the scheme.
            final String apiCommandString = url.replaceFirst(apiRequest, "");
            String[] urlParts = apiCommandString.split("\\?");
            // A second "?" gives three parts and is rejected; a trailing "?" is dropped by split,
            // leaving one part and an empty query; a command made only of "?" characters gives
            // zero parts.
            if (urlParts.length == 0 || urlParts.length > 2) {
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidRequest, "Invalid url " + url);
            }
            final String requestTypeName = urlParts[0];
            final String queryString = urlParts.length > 1 ? urlParts[1] : "";
            final RequestType type = RequestType.fromName(requestTypeName);
            if (type == null) {
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidRequest, "Unknown requestType " + requestTypeName);
            }
            final Map<String, String> commandParams = BridgeUtils.parseQuery(queryString);
            //validate jsListener
            final String jsListener = commandParams.get("jsListener");
            // Data requests answer later to a named JavaScript callback, so they are refused here
            // if it is missing or empty; other categories may omit it.
            if (RequestCategory.data.equals(type.getCategory()) && TextUtils.isEmpty(jsListener)) {
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorMissingParameter, requestTypeName + " must contain jsListener parameter");
            }
            switch (type) {
                case GetList:
                    result = new QueryEntitiesRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case GetRecommendedList:
                    result = new ListEntitiesRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case GetNewList:
                    result = new StoryListRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case GetEntity:
                    result = new GetEntityRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case GetEntityImage:
                    result = new EntityImageRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case GetLocation:
                    result = new GetLocationRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case GetSystemConfig:
                    result = new SystemConfigRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case ReadFile:
                    result = new ReadFileRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case OpenEntity:
                    result = new OpenEntityRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case CloseFileViewer:
                    result = new CloseFileViewerRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case OpenURL:
                    result = new OpenUrlRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case CreateStory:
                // Both story commands share one class, which receives the actual type.
                case EditStory:
                    result = new CreateStoryRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case Search:
                    result = new SearchRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case SendEmail:
                    result = new SendEmailRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case OpenMenu:
                    result = new NavigateMenuRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case CreateForm:
                    result = new CreateFormRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case AttachFormMedia:
                    result = new AttachFormMediaRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case SubmitForm:
                    result = new SubmitFormRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case SetExternalScreenMode:
                    result = new SetExternalScreenModeRequest(apiCommandString, commandParams, type, bridge);
                    break;
                case InvokeFunction:
                    result = new ExternalPresentationCallRequest(apiCommandString, commandParams, type, bridge);
                    break;
                // Reached by RequestType values that fromName knows but that have no request class
                // here.
                default:
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidRequest, "Unsupported requestType: " + requestTypeName);
            }
        }
        return result;
    }

    /**
     * Background task of a data request; guarded by this object's monitor and set back to null
     * when the task finishes or is cancelled, which is what stopLoading tests.
     */
    private AsyncTask<Void, Void, Response> task;

    protected JsBridgeRequest(String requestUrl,
                           Map<String, String> parameters,
                           RequestType requestType,
                           WebViewBridge bridge) {
        this.requestUrl = requestUrl;
        this.parameters = parameters;
        this.requestType = requestType;
        this.bridge = bridge;
        this.originalUrl = bridge.getOriginalUrl();
    }

    /**
     * Runs the request once, choosing the thread by category. A JSBridgeException from a non-data
     * request's executeRequest is caught here and turned into an error response; a data request's
     * errors are handled inside RequestTask instead.
     */
    public final void processRequest() {
        try {
            if (RequestCategory.data.equals(requestType.getCategory())) {
                // Data requests run executeRequest on the shared thread pool so the caller is not
                // blocked; their response is sent later from onPostExecute.
                final AsyncTask<Void, Void, Response> task = new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                synchronized (this) {
                    this.task = task;
                }
            } else {
                // Non-data requests run on the calling thread and send their response before the
                // bridge drops the request.
                sendResponse(buildResponse(executeRequest(bridge.getContext())));
                bridge.removeRequest(this);
            }
        } catch (JSBridgeException e) {
            sendResponse(buildErrorResponse(e));
            bridge.removeRequest(this);
        }
    }

    /**
     * Each subclass does its work here and returns the payload, or throws JSBridgeException with
     * the error type the page should see. For data requests this runs on a worker thread.
     */
    protected abstract RequestResult executeRequest(final Context context) throws JSBridgeException;

    /**
     * Cancels the background task with interruption, if any; non-data requests have no task, so
     * nothing happens for them. After cancelling, AsyncTask calls onCancelled instead of
     * onPostExecute, so no response reaches the page.
     */
    public synchronized void stopLoading() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public void setCurrentUrl(final String currentUrl) {
        this.currentUrl = currentUrl;
    }

    /**
     * Generic payload of Boolean true for commands that have nothing else to return.
     */
    protected RequestResult successResult() {
        return new RequestResult(Boolean.class, true);
    }

    /**
     * Returns null for a null result, which sendResponse then skips. The success body is built
     * from the result, the command URL and all parameters, and addressed to the page's jsListener
     * callback.
     */
    protected Response buildResponse(RequestResult result) {
        Response response = null;
        if (result != null) {
            boolean fullRelationshipRecord = false;
            // An invalid or empty fullRelationshipRecord value is ignored here and read as false,
            // instead of failing a request whose work is already done.
            try {
                fullRelationshipRecord = getBooleanParamOrDefault("fullRelationshipRecord", false);
            } catch (JSBridgeException ignored) {
            }
            final String body = ResponseBuilder.successResponse(result, requestUrl, parameters, fullRelationshipRecord);
            setCurrentUrl(body);
            response = new Response(body, parameters.get("jsListener"));
        }
        return response;
    }

    /**
     * Errors go to the fixed BTCJSAPIDebugger listener, not to jsListener, so the page's own
     * callback is not called for a failure.
     */
    Response buildErrorResponse(JSBridgeException e) {
        final String body = ResponseBuilder.errorResponse(e, requestUrl);
        return new Response(body, "BTCJSAPIDebugger");
    }

    /**
     * Formats the listener and body into one JavaScript call and runs it in the web view; a null
     * response sends nothing.
     */
    protected void sendResponse(Response response) {
        if (response != null) {
            String js = BridgeUtils.formatJsCall(response.listener, response.body);
            bridge.runScript(js);
        }
    }

    protected RequestType getRequestType() {
        return requestType;
    }

    protected String getOriginalUrl() {
        return originalUrl;
    }

    /**
     * Loads a file by id, turning a null lookup result into an ObjectNotFound error so callers do
     * not receive null.
     */
    protected HubFile getFileById(int id) throws JSBridgeException {
        final HubFile file = HubDataAccess.getInstance().getHubFile(id);
        if (file == null) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "id: " + id);
        }
        return file;
    }

    /**
     * Builds paging from limit and offset, each -1 when absent, and sort direction from ascend,
     * ascending unless the page passes false or 0. Example: limit=20 with no offset gives
     * QueryOptions(20, -1), ascending.
     */
    protected QueryOptions getQueryOptions() throws JSBridgeException {
        int limit = getOptionalIntParam("limit");
        limit = limit == -1 ? -1 : limit;
        int offset = getOptionalIntParam("offset");
        offset = offset == -1 ? -1 : offset;
        final QueryOptions queryOptions = new QueryOptions(limit, offset);
        queryOptions.ascending = getBooleanParamOrDefault("ascend", true);
        return queryOptions;
    }

    /**
     * Gives -1 when peid is absent; an empty peid is rejected by getOptionalParam and a
     * non-numeric one by parsePeIdParam.
     */
    protected int getParentEntityId() throws JSBridgeException {
        final String peid = getOptionalParam("peid");
        return peid == null ? -1 : parsePeIdParam(peid);
    }

    private int parsePeIdParam(final String peid) throws JSBridgeException {
        int id;
        try {
            id = Integer.parseInt(peid);
        } catch (NumberFormatException e) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidParameter, "Parameter: peid, Value: " + peid);
        }
        return id;
    }

    /**
     * Maps the required entityName to an Entity; an IllegalArgumentException from the lookup
     * becomes an UnsupportedEntity error carrying the name.
     */
    protected Entity getEntity() throws JSBridgeException {
        final String entityName = getRequiredParam("entityName");
        try {
            return Entity.fromTypeName(entityName);
        } catch (IllegalArgumentException e) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntity, entityName);
        }
    }

    protected WebViewBridge getBridge() {
        return bridge;
    }

    /**
     * Takes revisionId and returns Story.id
     */
    int resolveStoryId(int revisionId) throws JSBridgeException {
        // -1 means no revision and is returned as is without a lookup; a lookup that throws
        // IllegalArgumentException becomes ObjectNotFound.
        try {
            if (revisionId != -1) {
                return HubDataAccess.getInstance().getIdByRevisionId(revisionId);
            } else {
                return revisionId;
            }
        } catch (IllegalArgumentException e) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "Story not found with revisionId: " + revisionId);
        }
    }

    /**
     * Required boolean: absent gives MissingParameter, empty gives EmptyParameter, and anything
     * outside booleanValues gives InvalidParameter. "1" and "true" read as true, "0" and "false"
     * as false.
     */
    boolean getBooleanParam(String name) throws JSBridgeException {
        final String param = parameters.get(name);
        boolean result;
        if (param == null) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorMissingParameter, name);
        }
        validateParam(name, param);
        if (!booleanValues.contains(param)) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidParameter, "Parameter: " + name + ", Value: " + param);
        } else {
            result = "true".equals(param) || "1".equals(param);
        }
        return result;
    }


    /**
     * Same checks as getBooleanParam, but an absent parameter returns defaultValue; a present but
     * bad value still throws.
     */
    boolean getBooleanParamOrDefault(String name, boolean defaultValue) throws JSBridgeException {
        final String param = parameters.get(name);
        boolean result = defaultValue;
        if (param != null) {
            validateParam(name, param);
            if (!booleanValues.contains(param)) {
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidParameter, "Parameter: " + name + ", Value: " + param);
            } else {
                result = "true".equals(param) || "1".equals(param);
            }
        }
        return result;
    }

    /**
     * Required int in base 10; a value outside the int range, such as 2147483648, fails parsing
     * and is reported as InvalidParameter like any non-number.
     */
    int getIntParam(String name) throws JSBridgeException {
        final String param = parameters.get(name);
        int result;
        if (param == null) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorMissingParameter, name);
        }
        validateParam(name, param);
        try {
            result = Integer.parseInt(param);
        } catch (NumberFormatException e) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidParameter, "Parameter: " + name + ", Value: " + param);
        }
        return result;
    }

    /**
     * Absent gives -1, so a caller cannot tell an explicit -1 from a missing value.
     */
    int getOptionalIntParam(String name) throws JSBridgeException {
        final String param = parameters.get(name);
        int result = -1;
        if (param != null) {
            validateParam(name, param);
            try {
                result = Integer.parseInt(param);
            } catch (NumberFormatException e) {
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidParameter, "Parameter: " + name + ", Value: " + param);
            }
        }
        return result;
    }

    /**
     * Gives -1 when absent, like getOptionalIntParam, and otherwise parses a long with the same
     * empty and invalid-value errors.
     */
    long getLongParam(String name) throws JSBridgeException {
        final String param = parameters.get(name);
        long result = -1;
        if (param != null) {
            validateParam(name, param);
            try {
                result = Long.parseLong(param);
            } catch (NumberFormatException e) {
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidParameter, "Parameter: " + name + ", Value: " + param);
            }
        }
        return result;
    }

    /**
     * Returns the raw value; absent gives MissingParameter and empty gives EmptyParameter.
     */
    String getRequiredParam(String name) throws JSBridgeException {
        final String param = parameters.get(name);
        if (param == null) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorMissingParameter, name);
        }
        validateParam(name, param);
        return param;
    }

    /**
     * Returns null when absent; an empty value is still rejected, because validateParam only lets
     * null through.
     */
    String getOptionalParam(String name) throws JSBridgeException {
        final String param = parameters.get(name);
        validateParam(name, param);
        return param;
    }

    /**
     * Validates single parameter: a present value must not be empty
     *
     * @param name  param name
     * @param value param value
     */
    private void validateParam(String name, String value) throws JSBridgeException {
        if (value != null && value.length() == 0) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorEmptyParameter, name);
        }
    }

    /**
     * Pairs the script body with the JavaScript function name it is passed to; listener is null
     * for a non-data request sent without jsListener.
     */
    protected static class Response {

        final String body;
        final String listener;

        Response(String body, String listener) {
            this.body = body;
            this.listener = listener;
        }
    }

    /**
     * Runs a data request off the main thread: doInBackground computes the response and
     * onPostExecute delivers it on the main thread; when cancelled, onCancelled only unregisters
     * the request and clears the task.
     */
    private class RequestTask extends AsyncTask<Void, Void, Response> {

        @Override
        protected Response doInBackground(Void... params) {
            return computeResult();
        }

        @Override
        protected void onPostExecute(Response result) {
            deliverResult(result);
        }

        @Override
        protected void onCancelled() {
            // No response is sent for a cancelled request; it is only removed from the bridge and
            // its task reference dropped.
            bridge.removeRequest(JsBridgeRequest.this);
            synchronized (JsBridgeRequest.this) {
                JsBridgeRequest.this.task = null;
            }
        }

        protected Response computeResult(){
            Response result;
            try {
                final RequestResult res = executeRequest(bridge.getContext());
                // If stopLoading cancelled the task while executeRequest ran, the result is
                // discarded and null returned, so no response is built for the page.
                result = isCancelled() ? null : buildResponse(res);
            } catch (JSBridgeException e) {
                // Errors are turned into a response here, on the worker thread, and delivered like
                // a success.
                result = buildErrorResponse(e);
            }
            return result;
        }

        /**
         * Sends the response, then unregisters the request and clears the task under the request's
         * lock, so a later stopLoading finds nothing to cancel.
         */
        protected void deliverResult(Response result){
            sendResponse(result);
            bridge.removeRequest(JsBridgeRequest.this);
            synchronized (JsBridgeRequest.this){
                JsBridgeRequest.this.task = null;
            }
        }
    }
}
