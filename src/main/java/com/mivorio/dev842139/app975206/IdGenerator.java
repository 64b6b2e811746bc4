package com.mivorio.dev842139.app975206;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that differ only in their extras: a new value on every call,
 * starting from the clock so that a restarted process does not reuse codes.
 */
final class IdGenerator {
    /**
     * Seconds rather than milliseconds so the start fits an int; incrementAndGet keeps values
     * distinct across threads.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
