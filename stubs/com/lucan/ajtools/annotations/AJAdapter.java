// Stand-in for the ajtools build-time stripping tool's annotation (no effect at run time).
package com.lucan.ajtools.annotations;

import com.lucan.ajtools.tag.AJTag;
import com.lucan.ajtools.tag.Indate;

public @interface AJAdapter {
    Indate indate();

    AJTag tag();

    String value();
}
