package com.alriren.sms.security;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhishingScanner {

    private static final List<String> URL_SHORTENERS = Arrays.asList(
        "bit.ly", "goo.gl", "tinyurl.com", "t.co", "ow.ly", "is.gd", "buff.ly", "adf.ly"
    );

    private static final List<String> HIGH_RISK_KEYWORDS = Arrays.asList(
        "verify your account", "suspended", "update billing", "click here", "immediate action",
        "bank alert", "login now", "won a prize", "security alert"
    );

    private static final Pattern URL_PATTERN = Pattern.compile(
            "((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])",
            Pattern.CASE_INSENSITIVE);

    public static class ScanResult {
        public final boolean isSuspicious;
        public final String statusLabel;
        public final int riskScore;

        public ScanResult(boolean isSuspicious, String statusLabel, int riskScore) {
            this.isSuspicious = isSuspicious;
            this.statusLabel = statusLabel;
            this.riskScore = riskScore;
        }
    }

    /**
     * Points add up without a cap. A score of 25 or more is suspicious and 50 or more is high
     * risk.
     */
    public static ScanResult scanMessage(String messageBody) {
        if (messageBody == null || messageBody.isEmpty()) {
            return new ScanResult(false, "Clean", 0);
        }

        String lowerBody = messageBody.toLowerCase();
        int riskScore = 0;
        boolean containsUrl = false;

        // 1. Check for high-risk keywords (+30 points per match)
        for (String keyword : HIGH_RISK_KEYWORDS) {
            // Each keyword counts once, however often it repeats.
            if (lowerBody.contains(keyword)) {
                riskScore += 30;
            }
        }

        // 2. Find URLs and analyze heuristics
        Matcher matcher = URL_PATTERN.matcher(messageBody);
        while (matcher.find()) {
            containsUrl = true;
            String url = matcher.group(1).toLowerCase();
            String host = url.replaceFirst("^[a-z]+://(?:[^/?#@]*@)?([^/?#:]*).*$", "$1");

            // Check if its host is a URL shortener or one of its subdomains (+40 points)
            for (String shortener : URL_SHORTENERS) {
                if (host.equals(shortener) || host.endsWith("." + shortener)) {
                    riskScore += 40;
                    // Only one shortener counts per URL, so a link matching several still adds 40.
                    break;
                }
            }

            // Check if the URL uses an IP address directly instead of a domain (+50 points)
            if (url.matches(".*://\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}.*")) {
                // This alone reaches High Risk, since the baseline is then skipped.
                riskScore += 50;
            }
        }

        // Presence of any link earns a small baseline risk score unless the score is already 20 or more
        if (containsUrl && riskScore < 20) {
            riskScore += 10;
        }

        String status = "Clean";
        if (riskScore >= 50) {
            status = "High Risk / Phishing";
        } else if (riskScore >= 25) {
            status = "Suspicious";
        }

        return new ScanResult(riskScore >= 25, status, riskScore);
    }
}
