package com.fenvinix.LocationPilot.model;

import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public class PhotoUpload {
    private String path;
    private Uri uri;
    private String name;
    private int status;
    private LatLng location;
    private long timestamp;
    private int orderId;

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getOrderId() {
        return orderId;
    }

    public Location toLocation(){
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
        this.location = new LatLng(location.getLatitude(),location.getLongitude());
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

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
