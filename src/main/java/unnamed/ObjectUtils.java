package unnamed;

public final class ObjectUtils {

  static {
    new NonInstantiable();
  }

  /**
   * Returns "true" if both objects are equal. <br>
   * <br>
   * This function safely tests equality - if both references are the same
   * (including both "null"), "true" is returned. If only one object is "null",
   * "false" is returned ("equals()" would throw an null pointer exception in
   * that case). In all other cases it returns the value of the objects
   * "equals()"-method.
   *
   * @param a
   * @param b
   * @return true, if both objects are equal
   */
  public static boolean safeEquals(final Object a, final Object b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    return a.equals(b);
  }
}
