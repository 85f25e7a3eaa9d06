/*
 * Request object for the authentication call, with one setter for each credential or token field.
 * Only setEmail, setPassword and withSinceTime return the object for chaining. The other setters
 * return nothing, so they must be called as separate statements.
 */
package com.quanovo.btchub.api2.apis;

import com.quanovo.btchub.api2.http.BasicRequestExecutor;
import com.quanovo.btchub.api2.http.RequestExecutor;

public class AuthAPI extends BasicHubAPI {
    
    public AuthAPI(){
    	 api = HubAPI.API.AUTH;
    }     
    
    public void setToken(String value){
        setString(HubAPI.API_FIELD.TOKEN, value);
    }
    
    public void setDeviceId(String value){
        setString(HubAPI.API_FIELD.DEVICE_ID, value);
    }
    
    public void setAuthType(String value){
        setString(HubAPI.API_FIELD.AUTH_TYPE, value);
    }
    
    public AuthAPI setEmail(String value) {
        setString(HubAPI.API_FIELD.EMAIL, value);
        return this;
    }

    public AuthAPI setPassword(String value) {
        setString(HubAPI.API_FIELD.PASSWORD, value);
        return this;
    }
    
    public void setGrantType(String value){
        setString(HubAPI.API_FIELD.GRANT_TYPE, value);
    }
    
    public void setClientSecret(String value){
        setString(HubAPI.API_FIELD.CLIENT_SECRET, value);
    }
    
    public void setClientId(String value){
        setString(HubAPI.API_FIELD.CLIENT_ID, value);
    }
    
    public void setRefreshToken(String value){
        setString(HubAPI.API_FIELD.REFRESH_TOKEN, value);
    }

    /**
     * Hands off to withSinceTime so that callers get the object back. withSinceTime reaches the
     * parent's version directly through super, so the two methods do not call each other in a
     * loop. Storage follows the parent's rules, which skip -1, NaN and infinity.
     */
    @Override
    public HubAPI setSinceTime(double value){
        return withSinceTime(value);
    }

    public AuthAPI withSinceTime(double value) {
        super.setSinceTime(value);
        return this;
    }

    /**
     * Returns a BasicRequestExecutor, not the token-based executor that the inherited
     * createExecutor returns. The name differs from createExecutor, so this method does not
     * override it, and execute uses the inherited choice unless this result is passed to
     * setExecutor first.
     */
    RequestExecutor createAuthExecutor(){
        return new BasicRequestExecutor();
    }
}
