package com.fenvinix.LocationPilot.model;

/**
 * All counters and delayMs start at 0, and lastFailure is null until set. The setters store values
 * as given, with no check for negatives.
 */
public class ActionEvent {

    private Group lastFailure;
    private int successCount = 0;
    private int failureCount = 0;
    private int retryCount;
    private int delayMs;

    public ActionEvent() {
    }

    public int getDelayMs() {
        return delayMs;
    }

    public Group getLastFailure() {
        return lastFailure;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setDelayMs(int delayMs) {
        this.delayMs = delayMs;
    }

    public void setLastFailure(Group lastFailure) {
        this.lastFailure = lastFailure;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }
}
