package com.norrinix.config;

/**
 * Holds the config server mode; in test mode the SDK reports a "-beta" version (BumpVersion).
 */
public class ReaperConfigFetcher {
    public static boolean SERVER_TEST_MODE = false;
}
