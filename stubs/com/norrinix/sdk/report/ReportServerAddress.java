// Stand-in for the vendored stats SDK's report-server address: the collector URL (the encryption
// and config entries are not used here).
package com.norrinix.sdk.report;

public class ReportServerAddress {
    final String server;

    public ReportServerAddress(String server, String encrypt, String config) {
        this.server = server;
    }
}
