package com.fenvinix.LocationPilot.model;

/**
 * deliveryId, the scroll position and the type start at 0, and group is null until set. The setters
 * store values as given, with no check for negatives.
 */
public class ActionEvent {

    private int deliveryId;
    private int scrollX = 0;
    private int scrollY = 0;
    private int type;
    private Group group;

    public ActionEvent() {
    }

    public Group getGroup() {
        return group;
    }

    public int getDeliveryId() {
        return deliveryId;
    }

    public int getType() {
        return type;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setDeliveryId(int deliveryId) {
        this.deliveryId = deliveryId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }
}
