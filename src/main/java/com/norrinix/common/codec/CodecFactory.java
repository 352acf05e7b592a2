/*
 * Builds a ByteArrayCodec keyed by the secret's bytes in the platform default charset.
 */
package com.norrinix.common.codec;

public class CodecFactory {

    public static Codec create(String secret) {
        return new ByteArrayCodec(secret.getBytes());
    }
}
