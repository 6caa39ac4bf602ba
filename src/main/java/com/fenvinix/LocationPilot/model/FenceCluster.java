/*
 * Groups deliveries under a batch id and name. The list is created by the first addDelivery call,
 * so getDeliveries returns null until then and hands out the live list afterwards.
 */
package com.fenvinix.LocationPilot.model;

import java.util.ArrayList;
import java.util.List;

public class FenceCluster {

    private List<Delivery> deliveries;
    private String batchId;
    private String batchName;

    public FenceCluster() {
    }

    /**
     * Duplicates are allowed; the same Delivery added twice appears twice in the list.
     */
    public void addDelivery(Delivery d) {
        if (deliveries == null) {
            deliveries = new ArrayList<>();
        }
        this.deliveries.add(d);
    }

    public List<Delivery> getDeliveries() {
        return deliveries;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    // Accepted but not stored.
    public void setUnusedText(String text) {
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }
}
