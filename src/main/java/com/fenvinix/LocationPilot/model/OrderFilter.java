/*
 * Holds a chosen delivery filter as a pair of codes, a group in mainType and an option in subType.
 * It uses that pair to pick deliveries from a list by status string or type number, to name the
 * choice for display, and to build a list title with counts. The pair is saved as JSON in private
 * SharedPreferences. Each method checks the same code pairs in its own if-chain, so a new option
 * has to be added to filter, getStatusLabel and buildTitle alike.
 */
package com.fenvinix.LocationPilot.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class OrderFilter {
    public static String prefsName = "saveFilterPrefs";
    public static String jsonKey = "filterJson";
    // Filter group: 100 = main, 101 = status, 102 = type; subType is the option within the group
    private int mainType;
    private int subType;

    /**
     * Leaves both codes at 0, which no chain matches. filter then returns an empty list,
     * getStatusLabel an empty string, and buildTitle only the counts, for example " (0/5)".
     */
    public OrderFilter(){

    }

    /**
     * Saved codes come back exactly as stored, so an unknown pair read here behaves as the chains
     * below describe.
     */
    public static OrderFilter load(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        return gson.fromJson(prefs.getString(jsonKey,""), OrderFilter.class);
    }

    public static void clearSaved(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * The pair 100/200 returns the caller's own list instance, not a copy. Every other pair builds
     * a new list of matches in input order, and an unknown pair yields an empty list.
     */
    public List<Delivery> filter(List<Delivery> save){
        List<Delivery> toShow = new ArrayList<>();
        if(mainType == 100 && subType == 200){
            toShow = save;
        }else{
            for(Delivery d : save){
                if(mainType == 100){
                    // 201 keeps every delivery whose status is none of NEW, DELIVERED, CANCELLED,
                    // REJECTED and UNDELIVERABLE, and 202 keeps exactly those. Under group 100,
                    // any option other than 200, 201 and 202 matches nothing.
                    if(subType == 201){
                        if(!(d.getStatus().equals("NEW") ||
                                d.getStatus().equals("DELIVERED") ||
                                d.getStatus().equals("CANCELLED") ||
                                d.getStatus().equals("REJECTED") ||
                                d.getStatus().equals("UNDELIVERABLE"))){
                            toShow.add(d);
                        }
                    }else if(subType == 202){
                        if(d.getStatus().equals("NEW") ||
                                d.getStatus().equals("DELIVERED") ||
                                d.getStatus().equals("CANCELLED") ||
                                d.getStatus().equals("REJECTED") ||
                                d.getStatus().equals("UNDELIVERABLE")){
                            toShow.add(d);
                        }
                    }
                }else if(mainType == 101){
                    // Group 101 matches one exact status string per option, 300 to 309. The labels
                    // differ from some of the strings: for example, 302 matches WAITING but reads
                    // Picking Up, and 306 matches DELIVERED but reads Complete.
                    if(subType == 300){
                        if(d.getStatus().equals("NEW")){
                            toShow.add(d);
                        }
                    }else if(subType == 301){
                        if(d.getStatus().equals("ACCEPTED")){
                            toShow.add(d);
                        }
                    }else if(subType == 302){
                        if(d.getStatus().equals("WAITING")){
                            toShow.add(d);
                        }
                    }else if(subType == 303){
                        if(d.getStatus().equals("ENROUTE")){
                            toShow.add(d);
                        }
                    }else if(subType == 304){
                        if(d.getStatus().equals("APPROACHING")){
                            toShow.add(d);
                        }
                    }else if(subType == 305){
                        if(d.getStatus().equals("AT_LOCATION")){
                            toShow.add(d);
                        }
                    }else if(subType == 306){
                        if(d.getStatus().equals("DELIVERED")){
                            toShow.add(d);
                        }
                    }else if(subType == 307){
                        if(d.getStatus().equals("CANCELLED")){
                            toShow.add(d);
                        }
                    }else if(subType == 308){
                        if(d.getStatus().equals("REJECTED")){
                            toShow.add(d);
                        }
                    }else if(subType == 309){
                        if(d.getStatus().equals("UNDELIVERABLE")){
                            toShow.add(d);
                        }
                    }
                }else if(mainType == 102){
                    // Group 102 compares the numeric delivery type: 401 matches 3000, 402 matches
                    // 3001 and 403 matches 3002, labelled Regular, Pickup and Return.
                    if(subType == 401){
                        if(d.getType() == 3000){
                            toShow.add(d);
                        }
                    }else if(subType == 402){
                        if(d.getType() == 3001){
                            toShow.add(d);
                        }
                    }else if(subType == 403){
                        if(d.getType() == 3002){
                            toShow.add(d);
                        }
                    }
                }
            }
        }

        return toShow;
    }

    public int getMainType() {
        return mainType;
    }

    public int getSubType() {
        return subType;
    }

    public void setMainType(int mainType) {
        this.mainType = mainType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    /**
     * Gives the short name of the current choice, without counts. Under group 100, every option
     * except 201 and 202 reads All, while an unknown option under 101 or 102 gives an empty
     * string.
     */
    public String getStatusLabel(){
        StringBuilder describe = new StringBuilder("");
        if(mainType == 100){
            if(subType == 201){
                describe.append("Active");
            }else if(subType == 202){
                describe.append("Inactive");
            }else{
                describe.append("All");
            }
        }else if(mainType == 101){
            if(subType == 300){
                describe.append("New");
            }else if(subType == 301){
                describe.append("Accepted");
            }else if(subType == 302){
                describe.append("Picking Up");
            }else if(subType == 303){
                describe.append("EnRoute");
            }else if(subType == 304){
                describe.append("Approaching");
            }else if(subType == 305){
                describe.append("At Location");
            }else if(subType == 306){
                describe.append("Complete");
            }else if(subType == 307){
                describe.append("Cancelled");
            }else if(subType == 308){
                describe.append("Rejected");
            }else if(subType == 309){
                describe.append("Undeliverable");
            }
        }else if(mainType == 102){
            if(subType == 401){
                describe.append("Regular");
            }else if(subType == 402){
                describe.append("Pickup");
            }else if(subType == 403){
                describe.append("Return");
            }
        }
        return describe.toString();
    }

    /**
     * Builds the list heading as the label plus the shown and total counts. Example: 101/303 with
     * shown 4 and maxCount 10 gives "Status: EnRoute (4/10)", and 100/200 gives "All Orders
     * (4/10)".
     */
    public String buildTitle(int maxCount, int shown){
        if(mainType == 100 && subType == 200){
            return "All Orders" + " ("+shown+"/"+maxCount+")";
        }else{
            StringBuilder formatTitle = new StringBuilder("");

            // Group 100 puts Active or Inactive before Orders, so any other option here gives
            // plain Orders.
            if(mainType == 100){
                if(subType == 201){
                    formatTitle.append("Active ");
                }else if(subType == 202){
                    formatTitle.append("Inactive ");
                }
                formatTitle.append("Orders");
            }else if(mainType == 101){
                formatTitle.append("Status: ");
                if(subType == 300){
                    formatTitle.append("New");
                }else if(subType == 301){
                    formatTitle.append("Accepted");
                }else if(subType == 302){
                    formatTitle.append("Picking Up");
                }else if(subType == 303){
                    formatTitle.append("EnRoute");
                }else if(subType == 304){
                    formatTitle.append("Approaching");
                }else if(subType == 305){
                    formatTitle.append("At Location");
                }else if(subType == 306){
                    formatTitle.append("Complete");
                }else if(subType == 307){
                    formatTitle.append("Cancelled");
                }else if(subType == 308){
                    formatTitle.append("Rejected");
                }else if(subType == 309){
                    formatTitle.append("Undeliverable");
                }else{
                    formatTitle = new StringBuilder("");
                    formatTitle.append("Orders");
                }
            }else if(mainType == 102){
                formatTitle.append("Type: ");
                if(subType == 401){
                    formatTitle.append("Regular");
                }else if(subType == 402){
                    formatTitle.append("Pickup");
                }else if(subType == 403){
                    formatTitle.append("Return");
                }else{
                    formatTitle = new StringBuilder("");
                    formatTitle.append("Orders");
                }
            }

            return formatTitle.append(" (").append(shown).append("/").append(maxCount).append(")").toString();
        }
    }



    /**
     * Uses plain Gson without pretty printing. The JSON holds only mainType and subType, because
     * the prefs name and key are static and Gson skips static fields.
     */
    public void save(Context caller){
        SharedPreferences prefs = caller.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String data = gson.toJson(this);
        AppUtils.logMessage("Filter",data);
        prefs.edit().putString(jsonKey,data).apply();
    }
}
