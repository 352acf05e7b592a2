// Stand-in for the ajtools build-time stripping tool's build flavours.
package com.lucan.ajtools.tag;

public enum Indate {
    GAME, OUTER
}
