package com.norrinix.core;

import com.norrinix.wrapper.ISDKWrapper;

/**
 * The networks the SDK can serve ads from, by the name the position config uses.
 */
class WrapperRegistry {
    static ISDKWrapper create(String name) {
        if (name == null) {
            return null;
        }
        switch (name) {
            default:
                return null;
        }
    }
}
