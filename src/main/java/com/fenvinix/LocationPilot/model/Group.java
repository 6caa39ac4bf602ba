package com.fenvinix.LocationPilot.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.google.gson.Gson;

public class Group {
    public static String prefsName = "saveGroupPrefs";
    public static String jsonKey = "groupJson";
    private String name;
    private String address;
    private String color;
    private String tag;
    private String notes;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getColor() {
        return color;
    }

    public String getTag() {
        return tag;
    }

    public String getNotes() {
        return notes;
    }

    public static Group load(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        return gson.fromJson(prefs.getString(jsonKey,""), Group.class);
    }

    public static void clearSaved(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    public void save(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String data = gson.toJson(this);
        AppUtils.logMessage("Group",data);
        prefs.edit().putString(jsonKey,data).apply();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLabel(String label) {}

    public void setColor(String color) {
        this.color = color;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setActive(boolean active) {}

    public void setIcon(String icon) {}

    public void setVisible(boolean visible) {}

    public void setSortOrder(int sortOrder) {}

    public void setDescription(String description) {}

    public void setTitle(String title) {

    }
}
