package com.fenvinix.LocationPilot;

import com.fenvinix.LocationPilot.model.Delivery;

import java.util.Date;

/** Process-wide state: the app version status the server reports, and the delivery picked on a map list. */
public class DeliveryState {
    /** The version status the server sent last: OK, BETTER_VERSION, NEW_FEATURE or INCOMPATIBLE. */
    public static String statusMessage = "OK";
    /** The version status the app has already acted on. */
    public static String statusOk = "OK";
    /** When the version dialog was last shown. */
    public static Date lastSync;
    public static Delivery selectedDelivery;
}
