// Stand-in for the ajtools build-time stripping tool's annotation (no effect at run time).
package com.lucan.ajtools.annotations;

public @interface AJAdapters {
    AJAdapter[] value();
}
