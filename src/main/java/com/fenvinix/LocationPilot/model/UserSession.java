/*
 * Keeps the signed-in driver's ids, photo URL, groups and stats, and persists the whole object as
 * one Gson JSON string in private preferences. save overwrites that string, load rebuilds a
 * session from it, and clearSaved empties the preferences file.
 */
package com.fenvinix.LocationPilot.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in driver. userId is the courier id the orders carry.
 */
public class UserSession {
    /**
     * The file name and key used by load, save and clearSaved.
     */
    public static String prefsName = "saveSessionPrefs";
    public static String jsonKey = "sessionJson";
    private String sessionId;
    private String userGuid;
    private int userId;
    private String photoUrl;
    /**
     * These start empty, so a session built in code has a list and a store before any setter runs.
     */
    private List<Group> groups = new ArrayList<>();
    private ItemStore stats = new ItemStore();

    public static UserSession load(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // With nothing saved, getString gives "", and Gson returns null for empty input. load then
        // returns null, so callers must check for it.
        return gson.fromJson(prefs.getString(jsonKey,""), UserSession.class);
    }

    public static void clearSaved(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // clear removes every key in this preferences file, not only jsonKey.
        prefs.edit().clear().apply();
    }

    public void save(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String data = gson.toJson(this);
        AppUtils.logMessage("Session",data);
        // apply updates the in-memory preferences at once and writes to disk later, so a load
        // right after save already sees the new JSON.
        prefs.edit().putString(jsonKey,data).apply();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public ItemStore getStats() {
        return stats;
    }

    public void setStats(ItemStore stats) {
        this.stats = stats;
    }
}
