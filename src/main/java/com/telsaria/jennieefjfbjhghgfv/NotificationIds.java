/*
 * A process-wide AtomicInteger starting at 0 hands out 1, 2, 3 and so on without locking, even
 * across threads; past Integer.MAX_VALUE it wraps to negative values.
 */
package com.telsaria.jennieefjfbjhghgfv;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call, so no two PendingIntents replace one
 * another.
 */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
