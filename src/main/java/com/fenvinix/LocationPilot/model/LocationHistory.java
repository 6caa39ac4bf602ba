/*
 * Records a day's travel as paths of map points, a flat list of the kept points' speeds and a list
 * of labelled events, and saves the whole object as pretty-printed JSON after each change.
 * addPoint screens each fix with shouldSample when the current path is empty and with
 * isMovementValid otherwise. addEvent keeps one event per delivery id, and the listener hears of
 * every stored point and event.
 */
package com.fenvinix.LocationPilot.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationHistory {
    private List<List<LatLng>> paths;
    private List<Float> accuracies;     // the kept points' speeds (m/s), which the stats screen reads
    private List<HistoryEvent> events;
    private static String prefsName = "saveLHistPrefs";
    private static String jsonKey = "lHistJson";
    private Date startDate;

    //Internal for counting samples to take
    private int sampleCount = 0;
    /**
     * transient keeps the listener out of the saved JSON. The constructor and resetListener
     * install one that does nothing, so addPoint and addEvent can call it without a null check.
     */
    private transient Listener listener;

    public LocationHistory(){
        paths = new ArrayList<>();
        paths.add(new ArrayList<LatLng>());
        accuracies = new ArrayList<>();
        events = new ArrayList<>();
        startDate = new Date();
        listener = new Listener() {
            @Override
            public void onPointAdded(LatLng point) {

            }

            @Override
            public void onRouteUpdated(HistoryEvent event) {

            }
        };
    }

    public static LocationHistory load(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.fromJson(prefs.getString(jsonKey,""), LocationHistory.class);
    }

    public static void clearSaved(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * A kept point is appended to the last path, its speed is recorded, the object is saved and
     * the listener is told. A rejected fix changes nothing except, on the shouldSample route, the
     * sample counter.
     */
    public void addPoint(LatLng point, float accuracy, float speed, Context saveActivity){
        Date myDate = new Date();
        boolean sameDay = AppUtils.isSameDay(myDate, startDate);
        // On a new calendar day the paths, the speeds and the start date are reset, while the
        // events and sampleCount carry over.
        if(!sameDay){
            paths.clear();
            paths.add(new ArrayList<LatLng>());
            accuracies.clear();
            startDate = new Date();
        }

        // This runs on every call while the first path is empty, even if the fix is then rejected.
        // Delivery id -1 makes addEvent replace the earlier start event rather than add another.
        if(paths.get(0).size() == 0){
            //Have not started a path, create start event
            addEvent(-1,point,"typeStart","Start Location",saveActivity);
        }

        List<LatLng> currentPath = paths.get(paths.size()-1);
        if(currentPath.size() > 0){
            //Check if this point is close enough to last point
            if(isMovementValid(currentPath.get(currentPath.size()-1),point,accuracy,speed)){
                paths.get(paths.size()-1).add(point);
                accuracies.add(speed);
                save(saveActivity);
                listener.onPointAdded(point);
            }
        }else{
            if(shouldSample(accuracy,speed)){
                paths.get(paths.size()-1).add(point);
                accuracies.add(speed);
                save(saveActivity);
                listener.onPointAdded(point);
            }
        }
    }

    /**
     * If several events share the delivery id, the last match is removed. The new event is
     * appended at the end in both branches, so the list is ordered by latest update and the
     * listener receives that new event.
     */
    public void addEvent(int deliveryId, LatLng p, String tag, String msg,Context saveActivity){
        HistoryEvent findMe = null;

        for(HistoryEvent h : events){
            if(deliveryId == h.getDeliveryId()){
                findMe = h;
            }
        }

        if(findMe == null){
            events.add(new HistoryEvent(p,tag,deliveryId,msg));
        }else{
            events.remove(findMe);
            events.add(new HistoryEvent(p,tag,deliveryId,msg));
        }

        save(saveActivity);
        listener.onRouteUpdated(events.get(events.size()-1));
    }

    /**
     * Saves through clearEvents and then wipes the preferences file. sampleCount and startDate are
     * left as they are.
     */
    public void reset(Context saveActivity){
        paths.clear();
        paths.add(new ArrayList<LatLng>());
        accuracies.clear();
        clearEvents(false,saveActivity);
        clearSaved(saveActivity);
    }

    /**
     * With saveStart true, only the last event tagged typeStart survives. Either way the result is
     * saved.
     */
    public void clearEvents(boolean saveStart, Context saveActivity){
        if(saveStart){
            HistoryEvent findMe = null;
            for(HistoryEvent h : events){
                if(h.getTag().equals("typeStart")){
                    findMe = h;
                }
            }
            events.clear();
            if(findMe != null){
                events.add(findMe);
            }
            save(saveActivity);
        }else{
            events.clear();
            save(saveActivity);
        }
    }

    /**
     * Does nothing while the current path is empty, so repeated calls cannot stack up empty paths.
     */
    public void startNewPath(Context saveActivity){
        List<LatLng> currentPath = paths.get(paths.size()-1);
        if(currentPath.size() > 0){
            paths.add(new ArrayList<LatLng>());
            save(saveActivity);
        }
    }

    /**
     * Counts rejected fixes; once five in a row are rejected, the next call accepts regardless of
     * speed and accuracy. Example: six calls at speed 40 return false five times while sampleCount
     * climbs to 5, then return true on the sixth and reset it to 0. A fix with speed up to 30 and
     * accuracy up to 50 is accepted at once.
     */
    public boolean shouldSample(float accuracy, float speed){
        if(sampleCount >= 5){
            sampleCount = 0;
            return true;
        }
        sampleCount++;
        if(speed > 30){
            return false;
        }

        if(accuracy > 50){
            return false;
        }

        sampleCount = 0;
        return true;
    }

    /**
     * Rejects accuracy over 70 or speed over 100. It then measures the distance in metres with
     * Location.distanceBetween and rejects jumps under 5 m or smaller than the speed value.
     * Example: speed 10 with a point 40 m away passes; the same speed with a point 8 m away fails.
     */
    public boolean isMovementValid(LatLng last, LatLng cur, float accuracy, float speed){
        if(accuracy > 70){
            return false;
        }

        if(speed > 100){
            return false;
        }

        float[] results = new float[3];
        Location.distanceBetween(last.latitude,last.longitude,cur.latitude,cur.longitude,results);
        float distance = results[0];

        if(speed > distance){
            return false;
        }

        if(distance < 5){
            return false;
        }

        return true;
    }

    /**
     * Returns the live list, as getEvents and getSpeeds do too. Changes made through them reach
     * storage only on the next save.
     */
    public List<List<LatLng>> getPaths() {
        return paths;
    }

    public List<HistoryEvent> getEvents() {
        return events;
    }

    public List<Float> getSpeeds() {
        return accuracies;
    }

    public void resetListener() {
        this.listener = new Listener() {
            @Override
            public void onPointAdded(LatLng point) {

            }

            @Override
            public void onRouteUpdated(HistoryEvent event) {

            }
        };
    }

    public void save(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String data = gson.toJson(this);
        AppUtils.logMessage("History",data);
        prefs.edit().putString(jsonKey,data).apply();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener{
        void onPointAdded(LatLng point);
        void onRouteUpdated(HistoryEvent event);
    }

    //  HistoryEvent class
    public class HistoryEvent{
        private int type;       // the delivery id, -1 for the start
        private LatLng point;
        private String label;
        private String tag;


        HistoryEvent(LatLng point, String tag, int deliveryId, String label){
            this.point = point;
            this.tag = tag;
            this.type = deliveryId;
            this.label = label;
        }

        public int getDeliveryId() {
            return type;
        }

        public LatLng getPoint() {
            return point;
        }

        public String getLabel() {
            return label;
        }

        public String getTag() {
            return tag;
        }
    }
}
