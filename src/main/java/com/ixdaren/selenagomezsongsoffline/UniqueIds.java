package com.ixdaren.selenagomezsongsoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide increasing numbers, used as PendingIntent request codes so that no two
 * PendingIntents share one.
 */
public final class UniqueIds {
    private static final AtomicInteger counter = new AtomicInteger();

    private UniqueIds() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
