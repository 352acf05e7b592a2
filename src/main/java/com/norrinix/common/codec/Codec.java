/*
 * Defines paired encode and decode operations for both strings and byte arrays.
 */
package com.norrinix.common.codec;

public interface Codec {
    String encode(String raw);

    byte[] encode(byte[] raw);

    String decode(String encoded);

    byte[] decode(byte[] encoded);
}
