// Stand-in for the ajtools build-time stripping tool's value tags.
package com.lucan.ajtools.tag;

public enum AJTag {
    INT
}
