/*
 * Static null-safe string checks: non-empty, blank after trimming, and dotted-quad IPv4 through
 * one precompiled pattern.
 */
package com.cytabex.vpntube.util;

import java.util.regex.Pattern;

/**
 * Null-safe string checks.
 */
public class StringUtils {

    private static final Pattern IPV4 =
            Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isValidIpv4(String value) {
        return value != null && IPV4.matcher(value).matches();
    }
}
