/*
 * Keeps an in-memory list of GeoFence values without equal duplicates and persists the whole list
 * as pretty-printed JSON under one key in a private SharedPreferences file. load rebuilds a list
 * from that JSON. The add and remove methods change only memory, so save must be called to keep a
 * change.
 */
package com.fenvinix.LocationPilot.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class GeofenceList {
    private static String prefsName = "saveGeoPrefs";
    private static String jsonKey = "geoJson";
    private List<GeoFence> fences;

    public GeofenceList(){
        fences = new ArrayList<>();
    }

    /**
     * Reads the stored JSON, or an empty string when the key was never written, and lets Gson
     * build the object from it.
     */
    public static GeofenceList load(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.fromJson(prefs.getString(jsonKey,""), GeofenceList.class);
    }

    public static void clearSaved(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Uses GeoFence.equals, so a fence with the same coordinates, radius, name and version as one
     * already held is ignored.
     */
    public void addFence(GeoFence fence){
        if(!fences.contains(fence)){
            fences.add(fence);
        }
    }

    public void clearFences(){
        fences.clear();
    }

    /**
     * Returns the live list, so additions made through it skip the duplicate check in addFence.
     */
    public List<GeoFence> getFences(){
        return fences;
    }

    public void removeFence(GeoFence fence){
        if(fences.contains(fence)){
            fences.remove(fence);
        }
    }

    public void save(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String data = gson.toJson(this);
        AppUtils.logMessage("GeofenceList",data);
        prefs.edit().putString(jsonKey,data).apply();
    }
}
