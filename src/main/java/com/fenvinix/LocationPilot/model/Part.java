/*
 * Holds one line item of a delivery: identity, naming, unit, quantity and status text. Setters
 * store values unchecked, and equals and hashCode cover the same fields except fragile and
 * hasQuantity. Delivery.equals relies on this equality when it matches one delivery's parts
 * against another's.
 */
package com.fenvinix.LocationPilot.model;

public class Part {
    private String itemId;
    private String name;
    private String category;
    private String unit;
    private String code;
    private String note;
    private double quantity;
    private boolean fragile;
    private String referenceNumber;
    private String assetId;
    private String serialNumber;
    /**
     * No setter exists for orderNumber, yet equals compares it and hashCode includes it.
     */
    private String orderNumber;
    private String description;
    private String status;
    private String deliveryId;
    /**
     * Set independently of quantity; setQuantity does not change it, and equality ignores it.
     */
    private boolean hasQuantity;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getUnit() {
        return unit;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public String getCategory() {
        return category;
    }

    public String getNote() {
        return note;
    }

    public boolean isFragile() {
        return fragile;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the flag only, whatever the quantity; a part with quantity 2.0 can still report
     * false.
     */
    public boolean hasQuantity() {
        return hasQuantity;
    }

    @Override
    public boolean equals(Object o) {
        // fragile and hasQuantity are not compared, so two parts differing only in those flags are
        // equal.
        if (this == o) return true;
        if (o == null || Part.class != o.getClass()) return false;

        Part part = (Part) o;

        // Double.compare tells 0.0 from -0.0 and treats NaN as equal to NaN, matching the
        // doubleToLongBits use in hashCode.
        if (Double.compare(part.getQuantity(), getQuantity()) != 0) return false;
        // The first five fields are read through getters and the rest directly. Both read the same
        // fields, since the getters only return them.
        if (getItemId() != null ? !getItemId().equals(part.getItemId()) : part.getItemId() != null)
            return false;
        if (getName() != null ? !getName().equals(part.getName()) : part.getName() != null)
            return false;
        if (getCategory() != null ? !getCategory().equals(part.getCategory()) : part.getCategory() != null)
            return false;
        if (getUnit() != null ? !getUnit().equals(part.getUnit()) : part.getUnit() != null)
            return false;
        if (getCode() != null ? !getCode().equals(part.getCode()) : part.getCode() != null)
            return false;
        if (referenceNumber != null ? !referenceNumber.equals(part.referenceNumber) : part.referenceNumber != null)
            return false;
        if (assetId != null ? !assetId.equals(part.assetId) : part.assetId != null)
            return false;
        if (serialNumber != null ? !serialNumber.equals(part.serialNumber) : part.serialNumber != null)
            return false;
        if (orderNumber != null ? !orderNumber.equals(part.orderNumber) : part.orderNumber != null)
            return false;
        if (description != null ? !description.equals(part.description) : part.description != null)
            return false;
        if (status != null ? !status.equals(part.status) : part.status != null)
            return false;
        if (deliveryId != null ? !deliveryId.equals(part.deliveryId) : part.deliveryId != null)
            return false;
        return getNote() != null ? getNote().equals(part.getNote()) : part.getNote() == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, each step multiplying by 31, with note sixth
        // here though it is compared last; order affects only the hash value, not consistency with
        // equals.
        int result;
        long temp;
        result = getItemId() != null ? getItemId().hashCode() : 0;
        result = 31 * result + (getName() != null ? getName().hashCode() : 0);
        result = 31 * result + (getCategory() != null ? getCategory().hashCode() : 0);
        result = 31 * result + (getUnit() != null ? getUnit().hashCode() : 0);
        result = 31 * result + (getCode() != null ? getCode().hashCode() : 0);
        result = 31 * result + (getNote() != null ? getNote().hashCode() : 0);
        result = 31 * result + (referenceNumber != null ? referenceNumber.hashCode() : 0);
        result = 31 * result + (assetId != null ? assetId.hashCode() : 0);
        result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
        result = 31 * result + (orderNumber != null ? orderNumber.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (deliveryId != null ? deliveryId.hashCode() : 0);
        // Folds the 64 bits of the quantity into an int. For 1.0 the bits are 0x3FF0000000000000,
        // the xor with the shifted high half leaves low bits 0x3FF00000, and the cast gives
        // 1072693248.
        temp = Double.doubleToLongBits(getQuantity());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFragile(boolean fragile) {
        this.fragile = fragile;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Takes any double, including negatives and NaN; equals and hashCode still handle NaN
     * consistently.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setItemId(String id) {
        this.itemId = id;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    public void setHasQuantity(boolean hasQuantity) {
        this.hasQuantity = hasQuantity;
    }
}
