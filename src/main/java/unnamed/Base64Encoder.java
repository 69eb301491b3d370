/*
 * Encodes bytes to standard Base64 with '=' padding and returns the encoded characters as ASCII
 * bytes. A static block fills the 64-entry encode table once, when the class loads. encode then
 * walks the input three bytes at a time and splits each 24-bit group into four 6-bit table
 * indexes. A trailing one or two bytes are finished as a padded block.
 */
package unnamed;

import java.util.Arrays;

/** Encoding of Base64 data. */
public final class Base64Encoder {

  /** Decode table */
  private static byte[] decodeTable = new byte[255];

  /** Encode table */
  private static byte[] encodeTable = new byte[64];

  static {
    Arrays.fill(decodeTable, (byte) -1);
    for (int i = 'Z'; i >= 'A'; i--) {
      decodeTable[i] = (byte) (i - 'A');
    }
    for (int i = 'z'; i >= 'a'; i--) {
      decodeTable[i] = (byte) (i - 'a' + 26);
    }
    for (int i = '9'; i >= '0'; i--) {
      decodeTable[i] = (byte) (i - '0' + 52);
    }
    decodeTable['+'] = 62;
    decodeTable['/'] = 63;

    // Indexes 0-25 map to 'A'-'Z', 26-51 to 'a'-'z', 52-61 to '0'-'9', and 62 and 63 to '+' and
    // '/'.
    for (int i = 0; i <= 25; i++) {
      encodeTable[i] = (byte) ('A' + i);
    }

    for (int i = 0, j = 26; i + j <= 51; i++) {
      encodeTable[i + j] = (byte) ('a' + i);
    }

    for (int i = 0, j = 52; i + j <= 61; i++) {
      encodeTable[i + j] = (byte) ('0' + i);
    }
    encodeTable[62] = '+';
    encodeTable[63] = '/';
  }

  /**
   * Encode the given byte[] data according to BASE64.
   *
   * @param data - must not be <em>null<em>
   * @return encoded data
   */
  public static byte[] encode(final byte[] data) {
    // Each full 3-byte group gives four output bytes; e.g. 5 input bytes are 40 bits, 40/24 = 1
    // group, so len starts at 4.
    int len = (data.length << 3) / 24 * 4;

    byte pad = '=';
    // Leftover bits are 8 or 16 when one or two bytes trail the full groups, and either case adds
    // one padded 4-byte block; e.g. 5 bytes leave 16, so len becomes 8. Empty input gives an empty
    // array.
    int modulus = (data.length << 3) % 24;
    if (modulus != 0) {
      len += 4;
    }
    byte[] out = new byte[len];
    int index = 0, dataIndex = 0;

    for (int i = 0; i < (data.length << 3) / 24; i++) {
      byte d0 = data[dataIndex++];
      byte d1 = data[dataIndex++];
      byte d2 = data[dataIndex++];

      char low0 = (char) (0x3 & d0);
      char low1 = (char) (0xf & d1);
      char low2 = (char) (0x3f & d2);

      // Java bytes are signed, so shifting a negative byte right fills the top with ones; the XOR
      // clears those copied sign bits, leaving only the byte's top six data bits.
      if ((d0 & ~0x0000007f) == 0) {
        d0 = (byte) (d0 >> 2);
      } else {
        d0 = (byte) (d0 >> 2 ^ 0xC0);
      }

      if ((d1 & ~0x0000007f) == 0) {
        d1 = (byte) (d1 >> 4);
      } else {
        d1 = (byte) (d1 >> 4 ^ 0xF0);
      }

      if ((d2 & ~0x0000007f) == 0) {
        d2 = (byte) (d2 >> 6);
      } else {
        d2 = (byte) (d2 >> 6 ^ 0xFC);
      }

      out[index++] = encodeTable[(0x3F & d0)];
      // The second character joins the low 2 bits of the first byte with the top 4 bits of the
      // second byte.
      out[index++] = encodeTable[(0x3F & ((low0 << 4) | d1))];
      out[index++] = encodeTable[(0x3F & ((low1 << 2) | d2))];
      out[index++] = encodeTable[(0x3F & low2)];
    }

    if (modulus == 8) {
      byte d0 = data[dataIndex];

      char low0 = (char) (d0 & 0x3);

      if ((d0 & ~0x0000007f) == 0) {
        d0 = (byte) (d0 >> 2);
      } else {
        d0 = (byte) (d0 >> 2 ^ 0xC0);
      }

      out[index++] = encodeTable[(0x3F & d0)];
      out[index++] = encodeTable[(0x3F & (low0 << 4))];
      out[index++] = pad;
      out[index++] = pad;
    } else if (modulus == 16) {
      byte d0 = data[dataIndex++];
      byte d1 = data[dataIndex];

      char low0 = (char) (0x3 & d0);
      char low1 = (char) (0xf & d1);

      if ((d0 & ~0x0000007f) == 0) {
        d0 = (byte) (d0 >> 2);
      } else {
        d0 = (byte) (d0 >> 2 ^ 0xC0);
      }

      if ((d1 & ~0x0000007f) == 0) {
        d1 = (byte) (d1 >> 4);
      } else {
        d1 = (byte) (d1 >> 4 ^ 0xF0);
      }

      out[index++] = encodeTable[(0x3F & d0)];
      out[index++] = encodeTable[(0x3F & ((low0 << 4) | d1))];
      out[index++] = encodeTable[(0x3F & (low1 << 2))];
      out[index++] = pad;
    }

    return out;
  }
}
