// Stand-in for the QDAS analytics SDK's report-server address (com.qihoo.sdk.report).
package com.qihoo.sdk.report;

public class ReportServerAddress {

    public ReportServerAddress(String server, String encrypt, String config) {
    }
}
