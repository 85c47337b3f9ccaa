/*
 * Derives a placeholder name, phone number and email from a seed string. Each Random is seeded
 * from the string's hash code, so the same seed always gives the same values.
 */
package com.alriren.sms;

import java.util.Random;

public class GhostAliasGenerator {
    private static final String[] FIRST_NAMES = {"Alex", "Jordan", "Taylor", "Morgan", "Casey", "Riley", "Quinn", "Avery", "Cameron", "Dakota"};
    private static final String[] LAST_INITIALS = {"M.", "R.", "T.", "K.", "L.", "S.", "W.", "B.", "N.", "P."};

    public static String generateFakeName(String seed) {
        // A null seed throws NullPointerException.
        Random random = new Random(seed.hashCode());
        String first = FIRST_NAMES[random.nextInt(FIRST_NAMES.length)];
        String last = LAST_INITIALS[random.nextInt(LAST_INITIALS.length)];
        return first + " " + last;
    }

    public static String generateFakeNumber(String seed) {
        // Adding 31 gives the number a different random sequence from the name for the same seed.
        Random random = new Random(seed.hashCode() + 31);
        int mid = 10 + random.nextInt(90);
        int last = 1000 + random.nextInt(9000);
        // mid 42 and last 1234 give "(555) 042-1234".
        return String.format("(555) 0%d-%d", mid, last);
    }

    public static String generateFakeEmail(String fakeName) {
        String clean = fakeName.toLowerCase().replace(".", "").replace(" ", ".");
        return clean + "@nine99.local";
    }
}
