/*
 * Stores one group record, with a guid, display name, short name, image path and type, as JSON in
 * a private SharedPreferences file. The public getters and setters map onto differently named
 * fields, so the JSON keys differ from the property names. save writes the whole object, load
 * rebuilds it, and clearSaved empties the file.
 */
package com.fenvinix.LocationPilot.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.google.gson.Gson;

public class Group {
    public static String prefsName = "saveGroupPrefs";
    public static String jsonKey = "groupJson";
    // The field names are the saved JSON keys: name holds the guid, address the display name,
    // color the short name, tag the image path and notes the type.
    private String name;
    private String address;
    private String color;
    private String tag;
    private String notes;

    public String getGuid() {
        return name;
    }

    public String getName() {
        return address;
    }

    public String getShortName() {
        return color;
    }

    public String getImageUrl() {
        return tag;
    }

    public String getType() {
        return notes;
    }

    /**
     * Uses plain Gson with no type adapter, so only the five string fields are read back, and keys
     * the class lacks are ignored.
     */
    public static Group load(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        return gson.fromJson(prefs.getString(jsonKey,""), Group.class);
    }

    public static void clearSaved(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Logs the JSON, then stores it with apply(), which updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    public void save(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String data = gson.toJson(this);
        AppUtils.logMessage("Group",data);
        prefs.edit().putString(jsonKey,data).apply();
    }

    public void setGuid(String guid) {
        this.name = guid;
    }

    public void setName(String name) {
        this.address = name;
    }

    public void setLabel(String label) {}

    public void setShortName(String shortName) {
        this.color = shortName;
    }

    public void setImageUrl(String imageUrl) {
        this.tag = imageUrl;
    }

    public void setType(String type) {
        this.notes = type;
    }

    public void setActive(boolean active) {}

    public void setIcon(String icon) {}

    public void setVisible(boolean visible) {}

    public void setSortOrder(int sortOrder) {}

    public void setDescription(String description) {}

    public void setTitle(String title) {

    }
}
