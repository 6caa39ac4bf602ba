package com.fenvinix.LocationPilot.adapter;

import java.util.HashMap;
import java.util.Map;

/** Keeps a status from being sent twice for the same delivery, e.g. on a double tap. */
public class ApiLock {

    private static final ApiLock instance = new ApiLock();
    private final Map<Integer, String> sent = new HashMap<>();

    public static ApiLock getInstance() {
        return instance;
    }

    /** @return false when this status was the last one locked for this delivery */
    public synchronized boolean lock(int deliveryId, String status) {
        return !status.equals(sent.put(deliveryId, status));
    }
}
