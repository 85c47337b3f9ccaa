/*
 * Holds decrypted text in one process-wide ConcurrentHashMap keyed by message id; null text is
 * skipped, unknown ids return null, and clear empties every entry.
 */
package com.alriren.sms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GhostMessageStore {

    private static final Map<Long, String> memory =
            new ConcurrentHashMap<>();

    public static void put(long messageId,
                           String plainText) {

        if (plainText != null)
            memory.put(messageId, plainText);
    }

    public static String get(long messageId) {
        return memory.get(messageId);
    }

    public static void clear() {
        memory.clear();
    }
}
