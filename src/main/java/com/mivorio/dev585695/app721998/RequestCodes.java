/*
 * Gives each PendingIntent its own request code, starting at 1.
 */
package com.mivorio.dev585695.app721998;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, a new one each call. */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    /**
     * AtomicInteger keeps the codes distinct even when several threads call at once.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
