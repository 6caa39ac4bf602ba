/*
 * Carries one order's id, status, customer name, notes, phone and address for display, through
 * plain getters and setters.
 */
package com.fenvinix.LocationPilot.model;

public class OrderInfo {
    private String orderId;
    private String status;
    private String customerName;
    private String notes;
    private String phone;
    private String address;


    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setQuantity(int quantity) {
    }

    public void setSequence(int sequence) {
    }

    public void setSignature(String signature) {
    }

    public void setPriority(float priority) {
    }

    public void setPackages(int packages) {
    }

    public String getOrderId() {
        return orderId;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * status has a getter but no setter, so none of this class's methods assign it, and it stays
     * null unless it is filled by other means.
     */
    public String getStatus() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
