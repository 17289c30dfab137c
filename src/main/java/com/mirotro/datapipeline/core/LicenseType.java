package com.mirotro.datapipeline.core;

public enum LicenseType {
    PERPETUAL, SUBSCRIPTION;

    /**
     * Matches the constant name ignoring case and surrounding blanks; null gives null.
     */
    public static LicenseType fromString(String s) {
        if (s == null) {
            return null;
        }
        return valueOf(s.trim().toUpperCase());
    }
}
