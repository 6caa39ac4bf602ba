/*
 * Holds a country's name, zone and priority. Sorting orders countries by name alone, and describe
 * joins name and priority, e.g. name "Chile" with priority 3 gives "Chile +3".
 */
package com.fenvinix.LocationPilot.model;

public class Country implements Comparable<Country> {

    private String name;
    private String zone;
    private int priority;

    public Country() {
    }

    public Country(String name, String zone, int priority) {
        this.name = name;
        this.zone = zone;
        this.priority = priority;
    }

    @Override
    public int compareTo(Country b) {
        // Returns 0 when either name is null, so such a country ties with every other in a sort.
        if (name != null && b.getName() != null) {
            return name.compareTo(b.getName());
        }
        return 0;
    }

    public String describe() {
        return name + " +" + priority;
    }

    public String getName() {
        return name;
    }

    public String getZone() {
        return zone;
    }

    public int getPriority() {
        return priority;
    }
}
