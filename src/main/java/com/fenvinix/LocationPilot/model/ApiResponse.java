package com.fenvinix.LocationPilot.model;

/**
 * statusMessage and body start as "", not null, failed starts false and statusCode 0. The setters
 * store whatever they get, including null.
 */
public class ApiResponse {

    private int statusCode;
    private String statusMessage;
    private String body;
    private boolean failed;

    public ApiResponse() {
        this.statusMessage = "";
        this.body = "";
        this.failed = false;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
