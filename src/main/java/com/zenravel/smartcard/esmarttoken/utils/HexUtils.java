package com.zenravel.smartcard.esmarttoken.utils;

import java.util.HexFormat;

/**
 * Conversion between bytes and their hexadecimal text.
 */
public final class HexUtils {

    private static final HexFormat HEX = HexFormat.of();

    /**
     * @param data bytes to encode
     * @return lower-case hex, two characters a byte
     */
    public static String encodeHexString(byte[] data) {
        return HEX.formatHex(data);
    }

    /**
     * @param hex an even number of hex digits, in either case
     * @return the bytes they stand for
     * @throws IllegalArgumentException if the text is not such hex
     */
    public static byte[] decodeHex(String hex) {
        return HEX.parseHex(hex);
    }
}
