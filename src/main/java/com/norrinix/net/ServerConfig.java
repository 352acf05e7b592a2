package com.norrinix.net;

/**
 * The config servers ApiClient uses when its config gives no baseUrl, tried in order by RestClient,
 * and the PEM certificates it trusts for them. The hosts are placeholders; set the lists to point
 * the client elsewhere (tests use local servers). With no certificates the platform trust is used.
 */
public class ServerConfig {
    /**
     * Not final, so tests can replace the lists; the order of the entries is the order in which
     * they are tried.
     */
    public static String[] DOMESTIC_URLS = {
            "https://api.os.vendor.example/", "https://api-bak.os.vendor.example/"};
    public static String[] ABROAD_URLS = {
            "https://api-en.os.vendor.example/", "https://api-en-bak.os.vendor.example/"};

    public static String[] certificates = {};
    public static String[] certificateNames = {};
}
