package com.fenvinix.LocationPilot.model;

/**
 * The no-argument constructor leaves label null and both flags false. Each field changes only
 * through its own setter or the six-argument constructor.
 */
public class DebugSettings {

    private boolean enabled;
    private String label;
    private boolean visible;

    public DebugSettings() {
    }

    // Only label, enabled and visible are stored; the other arguments are ignored.
    public DebugSettings(String label, boolean unusedFlag, boolean unusedOption, boolean enabled, boolean visible, String unusedText) {
        this.label = label;
        this.enabled = enabled;
        this.visible = visible;
    }

    public String getLabel() {
        return label;
    }

    public boolean isTestEnabled() {
        return visible;
    }

    public boolean isDevEnabled() {
        return enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabel(String label) {
        this.label = label;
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
