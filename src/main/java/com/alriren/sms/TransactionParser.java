/*
 * Turns a bank or payment SMS into a short signed amount. Keyword checks set the direction and a
 * regex takes the first amount-like text. Returns null for empty text, for text with no direction
 * keyword, or when no amount is found.
 */
package com.alriren.sms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransactionParser {
    public static class TxResult {
        public String summary;
        public boolean isCredit;
    }

    public static TxResult parse(String body) {
        if (body == null || body.isEmpty()) return null;
        String lower = body.toLowerCase();

        // Check direction keywords
        boolean isDebit = lower.contains("withdraw") || lower.contains("transfer") || lower.contains("paid") || lower.contains("sent") || lower.contains("purchase") || lower.contains("debit") || lower.contains("bought") || lower.contains("payment");
        boolean isCredit = lower.contains("deposit") || lower.contains("received") || lower.contains("credited") || lower.contains("refund") || lower.contains("reversal") || lower.contains("cashback");

        // When both kinds of keyword appear, credit wins, so "transfer received" counts as a
        // credit.
        if (!isDebit && !isCredit) return null;

        // Recognize common currency signs and codes
        Pattern pattern = Pattern.compile("(?i)((?:K|\\$|\u20ac|\u00a3|USD|ZMW|ZMK)\\s?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?|(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?\\s?(?:K|\\$|\u20ac|\u00a3|USD|ZMW|ZMK)?)");
        Matcher matcher = pattern.matcher(body);
        if (matcher.find()) {
            // trim drops the space that the optional \s? can take after a bare amount. For
            // example, "Paid 1,250.50 to shop" is a debit, matches "1,250.50 " and yields "-
            // K1,250.50".
            String amount = matcher.group(1).trim();
            // Prepend a currency sign if the amount carries no currency sign or code before or after it
            if (amount.matches("[\\d,.]+")) {
                amount = "K" + amount; // Default to K (Zambian Kwacha)
            }
            TxResult res = new TxResult();
            res.summary = (isCredit ? "+" : "-") + " " + amount;
            res.isCredit = isCredit;
            return res;
        }

        return null;
    }
}
