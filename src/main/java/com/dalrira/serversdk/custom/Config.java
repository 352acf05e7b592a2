package com.dalrira.serversdk.custom;

/**
 * PEM certificates RestClient pins for https, with the alias prefix of each. Empty: the platform
 * trust store is used.
 */
public class Config {
    /**
     * The two arrays pair by index: CA_NAMES[i] is the alias prefix for CA_CERTS[i], so they must
     * keep the same length.
     */
    public static String[] CA_CERTS = {};
    public static String[] CA_NAMES = {};
}
