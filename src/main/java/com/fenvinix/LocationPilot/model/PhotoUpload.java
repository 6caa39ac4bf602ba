/*
 * Describes one photo waiting to be uploaded: its image Uri, the delivery it belongs to, an upload
 * type, the signer's name and relationship, a timestamp and an optional location. The location is
 * held as a LatLng so it saves to JSON as two numbers. Equality depends only on the Uri, which
 * PhotoQueue uses to avoid adding the same image twice.
 */
package com.fenvinix.LocationPilot.model;

import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public class PhotoUpload {
    // The field names are the saved JSON keys: path holds the signer's relationship, name the
    // signer's name, status the delivery id and orderId the upload type.
    private String path;
    private Uri uri;
    private String name;
    private int status;
    private LatLng location;
    private long timestamp;
    private int orderId;

    public int getDeliveryId() {
        return status;
    }

    public String getSignerName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public String getSignerRelationship() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return orderId;
    }

    /**
     * Rebuilds an android Location with an empty provider name from the stored coordinates, or
     * returns null when none were set. Altitude, accuracy and time are not kept.
     */
    public Location getLocation(){
        Location l = new Location("");
        if(location == null){
            return null;
        }else{
            l.setLatitude(location.latitude);
            l.setLongitude(location.longitude);
            return l;
        }
    }

    public void setLocation(Location location) {
        this.location = location == null ? null : new LatLng(location.getLatitude(),location.getLongitude());
    }

    public void setDeliveryId(int deliveryId) {
        this.status = deliveryId;
    }

    public void setSignerName(String signerName) {
        this.name = signerName;
    }

    public void setSignerRelationship(String relationship) {
        this.path = relationship;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.orderId = type;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Uploads with equal Uris are equal whatever their other fields, and hashCode follows the same
     * rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PhotoUpload.class != o.getClass()) return false;

        PhotoUpload that = (PhotoUpload) o;

        return uri != null ? uri.equals(that.uri) : that.uri == null;

    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }
}
