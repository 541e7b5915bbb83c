package com.rentarix.axc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes and notification ids that no other caller has had.
 */
final class NotificationIds {
    private static final AtomicInteger next = new AtomicInteger(1000);

    static int nextId() {
        // getAndIncrement gives each caller a different value, from 1000 up, across threads.
        return next.getAndIncrement();
    }
}
