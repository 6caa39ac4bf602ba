package com.fenvinix.LocationPilot.model;

/**
 * All counters and lastFailure start at 0, and delayMs is null until set. The setters store values
 * as given, with no check for negatives.
 */
public class ActionEvent {

    private int lastFailure;
    private int successCount = 0;
    private int failureCount = 0;
    private int retryCount;
    private Group delayMs;

    public ActionEvent() {
    }

    public Group getDelayMs() {
        return delayMs;
    }

    public int getLastFailure() {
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

    public void setGroup(Group delayMs) {
        this.delayMs = delayMs;
    }

    public void setDeliveryId(int lastFailure) {
        this.lastFailure = lastFailure;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setScrollX(int successCount) {
        this.successCount = successCount;
    }

    public void setScrollY(int failureCount) {
        this.failureCount = failureCount;
    }
}
