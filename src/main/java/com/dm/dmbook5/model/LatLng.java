/*
 * A mutable latitude/longitude pair with equals and hashCode based on value.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;

/**
 * Represents latitude and longitude
 */
public class LatLng implements Serializable {

    public double latitude;
    public double longitude;

    public LatLng(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
    }

    public double getLat() {
        return latitude;
    }

    public double getLng() {
        return longitude;
    }

    @Override
    public String toString() {
        return "Lat:" + latitude + ", Lng:" + longitude;
    }

    /**
     * Folds each coordinate's 64-bit pattern into 32 bits and mixes the results with 31, so
     * LatLng(0, 0) gives 31*(31*1+0)+0 = 961. The fields are public and mutable, so changing them
     * after the object is used as a hash key breaks lookups.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * Compares bit patterns, not ==, so NaN equals NaN while 0.0 and -0.0 differ; the getClass
     * check keeps subclass instances unequal to a LatLng.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LatLng other = (LatLng) obj;
        if (Double.doubleToLongBits(latitude) != Double
                .doubleToLongBits(other.latitude))
            return false;
        if (Double.doubleToLongBits(longitude) != Double
                .doubleToLongBits(other.longitude))
            return false;
        return true;
    }

}
