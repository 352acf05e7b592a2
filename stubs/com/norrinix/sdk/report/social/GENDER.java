// Stand-in for the vendored stats SDK's gender enum.
package com.norrinix.sdk.report.social;

public enum GENDER {
    MALE, FEMALE, UNKNOWN
}
