/*
 * Unboxes a Byte[] into a byte[]; a null element throws NullPointerException.
 */
package unnamed;

public final class ByteArrays {

  private static byte[] emptyBytes = new byte[0];

  public static byte[] unboxBytes(Byte[] byteBoxed) {
    if (byteBoxed == null) {
      return null;
    }
    // Every empty input gets the same static array.
    if (byteBoxed.length == 0) {
      return emptyBytes;
    }
    byte[] b = new byte[byteBoxed.length];
    for (int i = 0; i < byteBoxed.length; i++) {
      b[i] = byteBoxed[i];
    }
    return b;
  }
}
