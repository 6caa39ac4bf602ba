/*
 * Plain data holder for a circular fence: a centre given as latitude and longitude, a radius, a
 * name, and a version number that starts at 1. Its value-based equals is what GeofenceList relies
 * on to skip duplicates and find fences to remove, and its field names become the keys when that
 * list is saved as JSON.
 */
package com.fenvinix.LocationPilot.model;

public class GeoFence {
    private double latitude;
    private double longitude;
    private double radius;
    private String name;
    private int version = 1;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public double getRadius() {
        return radius;
    }

    public int getVersion() {
        return version;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Two fences match only when all five fields match. Double.compare treats NaN as equal to
     * itself and 0.0 as different from -0.0, unlike ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || GeoFence.class != o.getClass()) return false;

        GeoFence geoFence = (GeoFence) o;

        if (Double.compare(geoFence.latitude, latitude) != 0) return false;
        if (Double.compare(geoFence.longitude, longitude) != 0) return false;
        if (Double.compare(geoFence.radius, radius) != 0) return false;
        if (version != geoFence.version) return false;
        return name != null ? name.equals(geoFence.name) : geoFence.name == null;
    }
}
