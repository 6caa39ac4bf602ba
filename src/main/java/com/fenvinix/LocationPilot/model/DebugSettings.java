package com.fenvinix.LocationPilot.model;

/**
 * The no-argument constructor leaves serverUrl null and both flags false. Each field changes only
 * through its own setter or the six-argument constructor.
 */
public class DebugSettings {

    private boolean infoFrame;
    private String serverUrl;
    private boolean geoFrame;

    public DebugSettings() {
    }

    // Only serverUrl, infoFrame and geoFrame are stored; the other arguments are ignored.
    public DebugSettings(String serverUrl, boolean unusedFlag, boolean unusedOption, boolean infoFrame, boolean geoFrame, String unusedText) {
        this.serverUrl = serverUrl;
        this.infoFrame = infoFrame;
        this.geoFrame = geoFrame;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public boolean isGeoFrameOn() {
        return geoFrame;
    }

    public boolean isInfoFrameOn() {
        return infoFrame;
    }

    public void setGeoFrame(boolean geoFrame) {
        this.geoFrame = geoFrame;
    }

    public void setInfoFrame(boolean infoFrame) {
        this.infoFrame = infoFrame;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    // Accepted but not stored.
    public void setUnusedFlag(boolean flag) {
    }

    // Accepted but not stored.
    public void setUnusedText(String text) {
    }

    // Accepted but not stored.
    public void setUnusedOption(boolean option) {
    }
}
