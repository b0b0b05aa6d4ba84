package com.lorralio.najwakaram;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process runs, such as PendingIntent request codes.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
