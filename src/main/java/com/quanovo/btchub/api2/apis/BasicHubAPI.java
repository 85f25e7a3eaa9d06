/*
 * Holds the state of one request: the chosen operation, the base URL captured at construction, a
 * map of text parameters and a map of file parameters. The typed setters turn values into strings
 * and skip sentinel inputs. buildUrl joins the endpoint and the text parameters into a query URL.
 * execute hands the whole object to an executor, creating one on the first call. The transport and
 * executor can be injected beforehand; otherwise they come from the shared session and from
 * createExecutor.
 */
package com.quanovo.btchub.api2.apis;

import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.ApiSession;
import com.quanovo.btchub.api2.AuthManager;
import com.quanovo.btchub.api2.http.HttpTransport;
import com.quanovo.btchub.api2.http.RequestExecutor;
import com.quanovo.btchub.api2.http.TokenRequestExecutor;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicHubAPI extends HubAPI {
    
    protected API api;
    
    protected String baseUrl;
    protected HttpTransport httpHelper;
    protected RequestExecutor executor;
    
    /**
     * Keys are wire names, and a later put to the same key overwrites the earlier value. This is a
     * HashMap, so iteration, and with it the order of parameters in the built URL, does not follow
     * insertion order.
     */
    protected final Map<String, String> stringParams = new HashMap<String, String>();
    protected final Map<String, File> fileParams = new HashMap<String, File>();
    
    /**
     * The base URL is read only once, here, so later changes to the session's base URL do not
     * reach an existing request.
     */
    public BasicHubAPI(){
        // set base url
        baseUrl =  ApiSession.getInstance().getBaseUrl();
    }
    
    public API getApi(){
        return api;
    }
    
    public String getBaseUrl(){
        return baseUrl;
    }
    
    
    protected HubAPI setApi(API api){
        this.api = api;
        return this;
    }
    
    public String getName(){
        return api.getName();
    }
    
    public String getVersion(){
        return api.getVersion();
    }
    
    @Override
    public HubAPI setString(API_FIELD field, String value){
        if(value !=null) {
            stringParams.put(field.key(), value);
        }
        return this;
    }
    
    
    @Override
    public HubAPI setInt(API_FIELD field, int value){
        // -1 serves as "not set" for ints, so a real value of -1 can never be sent through this
        // method or putInt.
        if(value !=-1) {
            stringParams.put(field.key(), String.valueOf(value));
        }
        return this;
    }
    
    @Override
    public HubAPI setBoolean(API_FIELD field, boolean value){
        // Booleans are always stored, as "1" or "0", because a primitive boolean has no unset
        // value.
        stringParams.put(field.key(), value?"1":"0");
        return this;
    }
    
    public HubAPI setDouble(API_FIELD field, double value){
        if(value ==-1 || Double.isInfinite(value) || Double.isNaN(value)){
            return this;
        }
        
        // BigDecimal renders the exact binary value of the double in plain notation, avoiding the
        // exponent form of Double.toString. For example, 1.0E10 becomes "10000000000", while a
        // fraction such as 0.1 expands to its full binary expansion rather than "0.1".
        BigDecimal bd = new BigDecimal(value);
        String bdStr = bd.toPlainString();
        stringParams.put(field.key(), bdStr);
        return this;
    }
    
    @Override
    public HubAPI setFile(API_FIELD field, File file){
        fileParams.put(field.key(), file);
        return this;
    }
    
    public HubAPI putFile(String key, File file){
        fileParams.put(key, file);
        return this;
    }
    
    public HubAPI putInt(String key, int value){
        if(value !=-1) {
            stringParams.put(key, String.valueOf(value));
        }
        return this;
    }
    
    public HubAPI putInteger(String key, Integer value){
        if(value != null) {
            stringParams.put(key, String.valueOf(value));
        }
        return this;
    }
    
    public HubAPI putString(String key, String value){
        if(value !=null) {
            stringParams.put(key, value);
        }
        return this;
    }
    
    @Override
    public int addFiles(API_FIELD fileTag, List<File> files){
        // only existing files are added; returns how many were added
        int addedFile = 0;  
        // Keys use the position in the list, not the count added, so a skipped file leaves a gap.
        // If the first of three files is missing, the keys are "files[1]" and "files[2]" and the
        // result is 2.
        for (int i=0; i<files.size(); i++){
            if (files.get(i).exists()){
                fileParams.put(fileTag.key()+"["+i+"]", files.get(i));
                addedFile++;
            }
        }
        return addedFile;
    }
    
    public Map<String, String> getStringParams(){
        return stringParams;
    }
    
    public Map<String, File> getFileParams(){
        return fileParams;
    } 
    
    public String getString(API_FIELD api_field){
        return getStringParams().get(api_field.key());
    }
    
    @Override
    public void setExecutor(RequestExecutor executor){
        this.executor = executor;
    }

    public HubAPI setHttpHelper(HttpTransport httpHelper){
        this.httpHelper = httpHelper;
        return this;
    }

    public HttpTransport getHttpHelper() {
        // Falls back to the session's shared transport the first time it is asked for, then keeps
        // that one.
        if(httpHelper ==null){
            httpHelper =ApiSession.getInstance().getTransport();
        }
        return this.httpHelper;
    }
    
    @Override
    public ApiResponse2 execute() {
        // The executor is created on the first execute and reused after that. Calling setExecutor
        // beforehand replaces the default.
        if(executor ==null){
            executor = createExecutor();
        }
        return executor.execute(this);
    }
    
    @Override
    public HubAPI setId(int id){
        setInt(HubAPI.API_FIELD.ID, id);
        return this;
    }
    
    @Override
    public HubAPI setSinceTime(double value){
        setDouble(HubAPI.API_FIELD.SINCE_TIME, value);
        return this;
    }
    
    @Override
    public String buildUrl(){
        StringBuilder sb = new StringBuilder();
        
        sb.append(getEndpoint());
        
        // Only string parameters go into the URL; the file parameters are not part of it. With no
        // parameters and no token, only the "?" is appended, and the final trim removes it.
        sb.append("?");
        for(String key: stringParams.keySet()){
            sb.append(encodeQueryComponent(key));
            sb.append("=");
            sb.append(encodeQueryComponent(stringParams.get(key)));
            sb.append("&");
        }
        // The token is read from the auth manager when the URL is built. It is added on top of any
        // access_token already stored through setAccessToken, so in that case the key appears
        // twice.
        if (AuthManager.getAccessToken() != null) {
            sb.append(HubAPI.API_FIELD.ACCESS_TOKEN.key());
            sb.append("=");
            sb.append(encodeQueryComponent(AuthManager.getAccessToken()));
            sb.append("&");
        }
        // drop the trailing "&" (or the "?" when nothing was appended)
        sb.setLength(sb.length() -1);
        return sb.toString();
    }

    /**
     * URLEncoder form-encodes, so a space becomes "+", and "&" or "=" inside a key or value
     * becomes a percent escape, which keeps the pairs separable. UTF-8 is always supported by the
     * JVM, so the catch exists only to meet the checked exception.
     */
    private static String encodeQueryComponent(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public String getEndpoint(){
        // For example, ADD_STORY gives the base URL followed by "/api/2.05/add-story".
        return getBaseUrl() + "/api/" + getVersion() + "/" + getName();
    }

    /**
     * Subclasses can override this to pick a different default executor for execute.
     */
    protected RequestExecutor createExecutor(){
        return new TokenRequestExecutor();
    }
    
    public HubAPI setAccessToken(String accessToken){
        setString(HubAPI.API_FIELD.ACCESS_TOKEN, accessToken);
        return this;
    }
    
    public HubAPI setApplicationKey(String applicationKey){
        setString(HubAPI.API_FIELD.APPLICATION_KEY, applicationKey);
        return this;
    }
    
    @Override
    public String toString() {
        return "HubAPIBasic [mApi=" + api + ", mBaseUrl=" + baseUrl + ", mHttpHelper=" + httpHelper
                + ", mStringParams=" + stringParams + ", mFileParams=" + fileParams + ", mAPIexecutor=" + executor + "]";
    }
    
    
}
