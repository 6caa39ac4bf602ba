package com.fenvinix.LocationPilot.adapter;

import java.util.HashMap;
import java.util.Map;

/** Keeps a status from being sent twice at once for the same delivery, e.g. on a double tap. */
public class ApiLock {

    /** How long a delivery and status pair stays locked. */
    private static final long HOLD_MS = 10000;
    private static final ApiLock instance = new ApiLock();
    private final Map<String, Long> locked = new HashMap<>();

    public static ApiLock getInstance() {
        return instance;
    }

    /** @return false when the same status was locked for this delivery less than HOLD_MS ago */
    public synchronized boolean lock(int deliveryId, String status) {
        long now = System.currentTimeMillis();
        Long since = locked.get(deliveryId + status);
        if (since != null && now - since < HOLD_MS) return false;
        locked.put(deliveryId + status, now);
        return true;
    }
}
