// Stand-in for the vendored stats SDK's social platform enum.
package com.norrinix.sdk.report.social;

public enum Platform {
    WEIBO, QQ, WEIXIN
}
