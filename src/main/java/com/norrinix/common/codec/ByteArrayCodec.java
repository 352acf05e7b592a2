package com.norrinix.common.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Symmetric codec keyed by a secret: each byte is XORed with the secret, repeated. Strings are
 * carried as UTF-8 and their encoded form is Base64 (no wrap).
 */
public class ByteArrayCodec implements Codec {
    /**
     * The array is kept as passed, so later changes to it change this codec.
     */
    private final byte[] secret;

    public ByteArrayCodec(byte[] secret) {
        this.secret = secret;
    }

    @Override
    public String encode(String raw) {
        return Base64.encodeToString(encode(raw.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Override
    public byte[] encode(byte[] raw) {
        byte[] out = new byte[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // Byte i uses secret[i % length]. With a 3-byte secret, byte 4 uses secret[1]. An
            // empty secret leaves the data unchanged.
            out[i] = secret.length == 0 ? raw[i] : (byte) (raw[i] ^ secret[i % secret.length]);
        }
        return out;
    }

    @Override
    public String decode(String encoded) {
        return new String(decode(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    @Override
    public byte[] decode(byte[] encoded) {
        // XOR with the same key undoes itself, so decoding is the same operation as encoding.
        return encode(encoded);
    }
}
