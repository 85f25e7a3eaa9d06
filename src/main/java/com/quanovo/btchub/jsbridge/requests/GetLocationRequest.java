package com.quanovo.btchub.jsbridge.requests;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.RequestHandler;
import com.quanovo.btchub.common.callbacks.SizeListener;
import com.quanovo.btchub.common.utils.LocationUtils;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.util.Map;

/** 
 * GetLocationRequest body:
 * {
 * 	-empty-
 * }
 * 
 * On success:
 * {
 * 	latitude
 * 	longitude
 * 	timestamp
 * }
 * 
 */
public class GetLocationRequest extends JsBridgeRequest implements SizeListener {

    /**
     * The context is kept for onPermissionResult and fetchLocation, which can run after executeRequest has
     * returned.
     */
    private Context mContext;

    public GetLocationRequest(String callbackId, Map<String, String> paramsMap, RequestType requestType, WebViewBridge bridge) {
        super(callbackId, paramsMap, requestType, bridge);
    }

    @Override
    public RequestResult executeRequest (Context context) {

        this.mContext = context;

        // The permission prompt is shown through the context, so the context must be a
        // RequestHandler.
        if (!(context instanceof RequestHandler)) {
            throw new IllegalArgumentException("Context passed to GetLocationRequest must implement HubRequestPermission interface.");
        }

        // Either the coarse or the fine permission is enough to read a location.
        boolean networkLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean gpsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        Log.d("GetLocationRequest", "gpsPermission granted == " + gpsPermission + " --- networkLocationPermission granted == " + networkLocationPermission);

        RequestResult result = null;

        //if permission is present let's continue. if not, let's request it
        if (gpsPermission || networkLocationPermission) {
            result = fetchLocation();
        } else {
            // The prompt is posted to the main looper and null is returned, so the answer arrives
            // later through onPermissionResult. Request code 0 here is the value onPermissionResult checks for.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((RequestHandler)context).handleRequest(GetLocationRequest.this, 0, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_location_explanation);
                }
            });
        }

        return result;
    }

    /**
     * This sends the response itself instead of returning it, so it also works from async
     * callbacks.
     */
    protected void deliverLocation(Location location) {
        final GeoLocation geoLocation = new GeoLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
        sendResponse(buildResponse(new RequestResult(GeoLocation.class, geoLocation)));
    }

    /**
     * This is just for when returning from the permission request.
     */
    @Override
    public void onPermissionResult(int requestCode, int grantResult) {
        //permission result
        //if it gets granted again, we'll execute the request
        //if not, then just return an invalid GeoLocation object
        if (requestCode == 0) {
            Log.d("GetLocationRequest", "Permission result is " + grantResult);
            //0 means the permission was just granted
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                Log.d("GetLocationRequest", "Executing request");
                RequestResult result = fetchLocation();
                if (result != null) {
                    sendResponse(buildResponse(result));
                }
            } else {
                // Latitude -180 lies outside the valid range of -90 to 90, which lets the page
                // tell it from a real fix. Its altitude stays at the Location default of 0.
                final Location invalidLocation = new Location("");
                invalidLocation.setLatitude(-180);
                invalidLocation.setLongitude(-180);
                deliverLocation(invalidLocation);
            }
        }
    }

    /**
     * The actual method for fetching the location
     */
    private RequestResult fetchLocation () {
        final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // LocationUtils decides which of the two cached fixes wins; either of them may be null.
        Location location = LocationUtils.isBetterLocation(gpsLocation, networkLocation) ? gpsLocation : networkLocation;

        // a known location younger than two minutes is delivered right away
        if (location != null && (System.currentTimeMillis() - location.getTime()) < 120000) {
            deliverLocation(location);
        } else if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            // With no recent cached fix, one update is requested from the network provider and
            // delivered on the main looper.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    deliverLocation(location);

                    // The listener is removed only while the coarse permission is held.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.removeUpdates(this);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } else {
            // With no enabled network provider, an invalid location with time 0 is returned directly.
            return new RequestResult(GeoLocation.class, new GeoLocation(-180, -180, 0));
        }
        // Null is returned because deliverLocation has already sent the response or the listener
        // will send it.
        return null;
    }
}
