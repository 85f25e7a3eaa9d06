/*
 * Immutable latitude, longitude and altitude values, serialized by Gson under their field names.
 */
package com.quanovo.btchub.jsbridge.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Convenience class to hold geo location information. 
 */
public class GeoLocation
{
    final double lat;
    /**
     * Gson writes this field under the JSON key "long".
     */
    @SerializedName("long")
    final double longitude;
    final double altitude;

    public GeoLocation(double lat, double lng, double alt)
    {
        this.lat = lat;
        this.longitude = lng;
        this.altitude = alt;
    }
}
