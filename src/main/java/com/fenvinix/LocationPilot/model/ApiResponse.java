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

    public String getBody() {
        return label;
    }

    public int getStatusCode() {
        return version;
    }

    public String getStatusMessage() {
        return token;
    }

    public boolean isFailed() {
        return active;
    }

    public void setFailed(boolean active) {
        this.active = active;
    }

    public void setBody(String label) {
        this.label = label;
    }

    public void setStatusCode(int version) {
        this.version = version;
    }

    public void setStatusMessage(String token) {
        this.token = token;
    }
}
