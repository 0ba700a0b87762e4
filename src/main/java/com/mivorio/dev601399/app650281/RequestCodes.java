/*
 * Process-wide counter for PendingIntent request codes.
 */
package com.mivorio.dev601399.app650281;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Every call returns a code not returned before in this
 * process, so PendingIntents that differ only in their extras stay separate.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The counter starts at 1000, so the first call returns 1001. incrementAndGet keeps
        // concurrent callers from getting the same code.
        return lastCode.incrementAndGet();
    }
}
