package com.fenvinix.LocationPilot.model;

/**
 * token and label start as "", not null, active starts false and version 0. The setters store
 * whatever they get, including null.
 */
public class ApiResponse {

    private int version;
    private String token;
    private String label;
    private boolean active;

    public ApiResponse() {
        this.token = "";
        this.label = "";
        this.active = false;
    }

    public String getLabel() {
        return label;
    }

    public int getVersion() {
        return version;
    }

    public String getToken() {
        return token;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
