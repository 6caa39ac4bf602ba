/*
 * Holds a postal address with a contact name and phone, plus an optional android Location. The
 * text getters hide both null and the literal text "null" behind "", while equals, hashCode and
 * toString read the raw fields. The copy constructor reads through those getters, so a copy
 * carries the cleaned values and no location. Location takes no part in equality or hashing.
 */
package com.fenvinix.LocationPilot.model;

import android.location.Location;

public class Address {
    private String line1;
    private String line2;
    private String city;
    private String region;
    private String zip;
    private String name;
    private String phone;
    private Location location;

    /**
     * Every text field starts as "" rather than null, so a fresh address compares equal to another
     * fresh one; location stays null until setLocation.
     */
    public Address() {
        this.line1 = "";
        this.line2 = "";
        this.city = "";
        this.region = "";
        this.zip = "";
        this.name = "";
        this.phone = "";
    }

    /**
     * Copies through the getters, so a source field holding null or "null" becomes "" in the copy.
     * Location is not copied and stays null. Because equals reads raw fields, a source whose city
     * is null does not equal its own copy, whose city is "". The source must not be null.
     */
    public Address(Address address) {
        this.line1 = address.getLine1();
        this.line2 = address.getLine2();
        this.city = address.getCity();
        this.region = address.getRegion();
        this.zip = address.getPostalCode();
        this.name = address.getName();
        this.phone = address.getPhone();
    }

    /**
     * A field counts as empty when it is null or when trimming and lower-casing it gives "null".
     * For example, " NULL " returns "" but "Nullville" is returned as is. The stored field is left
     * unchanged, and each text getter below uses the same rule.
     */
    public String getCity() {
        if (city != null && !city.trim().toLowerCase().equals("null")) {
            return city;
        }
        return "";
    }

    public Location getLocation() {
        return location;
    }

    public String getLine1() {
        if (line1 != null && !line1.trim().toLowerCase().equals("null")) {
            return line1;
        }
        return "";
    }

    public String getLine2() {
        if (line2 != null && !line2.trim().toLowerCase().equals("null")) {
            return line2;
        }
        return "";
    }

    public String getName() {
        if (name != null && !name.trim().toLowerCase().equals("null")) {
            return name;
        }
        return "";
    }

    public String getPhone() {
        if (phone != null && !phone.trim().toLowerCase().equals("null")) {
            return phone;
        }
        return "";
    }

    public String getRegion() {
        if (region != null && !region.trim().toLowerCase().equals("null")) {
            return region;
        }
        return "";
    }

    public String getPostalCode() {
        if (zip != null && !zip.trim().toLowerCase().equals("null")) {
            return zip;
        }
        return "";
    }

    /**
     * Compares the raw fields, not the getter results, so a null field and a "" field differ.
     * Location is not compared, so two addresses at different coordinates with the same text are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Address.class != o.getClass()) return false;

        Address address = (Address) o;

        if (line1 != null ? !line1.equals(address.line1) : address.line1 != null) return false;
        if (line2 != null ? !line2.equals(address.line2) : address.line2 != null) return false;
        if (city != null ? !city.equals(address.city) : address.city != null) return false;
        if (region != null ? !region.equals(address.region) : address.region != null) return false;
        if (zip != null ? !zip.equals(address.zip) : address.zip != null) return false;
        if (name != null ? !name.equals(address.name) : address.name != null) return false;
        return phone != null ? phone.equals(address.phone) : address.phone == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven raw fields that equals compares and leaves location out, so equal
        // addresses always share a hash.
        return java.util.Objects.hash(line1, line2, city, region, zip, name, phone);
    }

    /**
     * Setters store the value as given, null or "null" text included; the getters filter it only
     * when it is read.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setPostalCode(String zip) {
        this.zip = zip;
    }

    @Override
    public String toString() {
        // Prints raw fields, so a null field shows as null here while its getter returns "".
        // Location is left out.
        return "Address{" +
                "line1='" + line1 + '\'' +
                ", line2='" + line2 + '\'' +
                ", city='" + city + '\'' +
                ", region='" + region + '\'' +
                ", zip='" + zip + '\'' +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }
}
