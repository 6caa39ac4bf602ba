/*
 * Keeps a queue of PhotoUpload entries in memory and as JSON in a private SharedPreferences file,
 * deleting the local image files as entries leave. addPhoto and removePhoto save after each
 * change. removeSynced drops entries whose delivery is no longer in the given list, and purge
 * deletes every queued file and wipes the saved copy. Gson cannot build the abstract Uri class by
 * reflection, so load and save both register UriAdapter to store it as a string.
 */
package com.fenvinix.LocationPilot.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoQueue {
    public static String prefsName = "saveUPListPrefs";
    public static String jsonKey = "upListJson";
    private List<PhotoUpload> photos;

    public PhotoQueue(){
        photos = new ArrayList<>();
    }

    public static PhotoQueue load(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Uri.class, new UriAdapter())
                .create();
        return gson.fromJson(prefs.getString(jsonKey,""), PhotoQueue.class);
    }

    public static void clearSaved(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Duplicates are found by PhotoUpload.equals, which compares only the Uri, and are ignored
     * without saving. For types 301 and 302, an earlier entry of the same type is removed first,
     * keeping at most one of each; its image file is not deleted.
     */
    public void addPhoto(Context caller, PhotoUpload photoUpload){
        if(!photos.contains(photoUpload)){
            //Only one photo is kept for codes 302 and 301
            if(photoUpload.getType() == 302 || photoUpload.getType() == 301){
                PhotoUpload previous = null;
                for(PhotoUpload p : photos){
                    if(p.getType() == photoUpload.getType()){
                        previous = p;
                    }
                }

                if(previous != null){
                    photos.remove(previous);
                }
            }
            photos.add(photoUpload);
            save(caller);
        }
    }

    public List<PhotoUpload> getUploads() {
        return photos;
    }

    /**
     * Deletes the file at the Uri's path when there is one, then removes the entry and saves.
     */
    public void removePhoto(Context caller, PhotoUpload photoUpload){
        if(!(photoUpload.getUri().getPath()==null)){
            File file = new File(photoUpload.getUri().getPath());
            if(file.exists()){
                file.delete();
            }
        }
        photos.remove(photoUpload);
        save(caller);
    }

    /**
     * An entry counts as synced when no delivery in currentList has its delivery id. Each such
     * entry whose Uri has a path gets its file deleted and is dropped, then the queue is saved.
     * Example: with deliveries 7 and 9 listed, an upload for delivery 4 is removed.
     */
    public void removeSynced(Context caller, List<Delivery> currentList){
        List<PhotoUpload> nowSynced = new ArrayList<>();
        for(PhotoUpload p : photos){
            boolean found = false;
            for(Delivery d : currentList){
                if(d.getId() == p.getDeliveryId()){
                    found = true;
                }
            }
            if(!found){
                nowSynced.add(p);
            }
        }
        for(PhotoUpload p : nowSynced){
            if(!(p.getUri().getPath()==null)){
                File file = new File(p.getUri().getPath());
                if (file.exists()) {
                    file.delete();
                }
                photos.remove(p);
            }
        }

        save(caller);
    }

    /**
     * Deletes each queued file that exists, then clears the preferences file; the in-memory list
     * keeps its entries.
     */
    public void purge(Context caller){
        AppUtils.logMessage("UnsynchedPhotos","Clearing ListA");
        for(PhotoUpload p : photos){
            AppUtils.logMessage("UnsynchedPhotos","Clearing ListB: "+p.getUri().getPath());
            if(!(p.getUri().getPath()==null)){
                AppUtils.logMessage("UnsynchedPhotos","Clearing ListC: "+p.getUri().getPath());
                File file = new File(p.getUri().getPath());
                if (file.exists()) {
                    AppUtils.logMessage("UnsynchedPhotos","Clearing ListD: "+p.getUri().getPath());
                    file.delete();
                }
            }
        }
        clearSaved(caller);
    }

    public void save(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Uri.class, new UriAdapter())
                .create();
        String data = gson.toJson(this);
        AppUtils.logMessage("UPList",data);
        prefs.edit().putString(jsonKey,data).apply();
    }

    public static final class UriAdapter extends com.google.gson.TypeAdapter<Uri> {
        @Override public void write(JsonWriter out, Uri value) throws IOException {
            out.value(value.toString());
        }

        @Override public Uri read(JsonReader in) throws IOException {
            return Uri.parse(in.nextString());
        }
    }
}
