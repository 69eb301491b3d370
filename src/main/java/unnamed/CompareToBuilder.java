/*
 * Builds a lexicographic comparison: callers chain append calls and then read the public
 * comparison field. Once the field is non-zero, each later call leaves it alone, so the first
 * differing pair decides the result. Arrays are ordered by length first and then element by
 * element, with Object[] elements compared through recursive append calls. Other values go through
 * the comparator, or through their own compareTo when no comparator is given.
 */
package unnamed;

import java.util.Comparator;

/**
 * Assists in implementing {@link Comparable#compareTo} methods.
 *
 * <p>
 * Arrays are compared by length first, then element by element.
 *
 * <p>
 * Two null references are considered to be equal; a null reference is
 * less than any non-null one.
 *
 */
public final class CompareToBuilder {

  /**
   * Running result: zero while every pair so far is equal, otherwise set by the first difference.
   * Values from a comparator or compareTo are stored as returned, so the field may hold any int,
   * not just -1 or 1.
   */
  public int comparison = 0;

  /**
   * Appends to the buider the comparison of two Object values, optionally using
   * a comparator.
   *
   * @param obj1 The left-hand side of the comparison
   * @param obj2 The right-hand side of the comparison
   * @param comparator The comparator to use, may be null
   * @return This, so method calls may be chained.
   */
  public CompareToBuilder append(Object obj1, Object obj2,
      Comparator comparator) {
    // An earlier difference is final, and later pairs are ignored.
    if (comparison != 0) {
      return this;
    }
    // The same reference, including both null, counts as equal and leaves the result unchanged.
    if (obj1 == obj2) {
      return this;
    }
    // Null sorts before any non-null value.
    if (obj1 == null) {
      comparison = -1;
      return this;
    }
    if (obj2 == null) {
      comparison = 1;
      return this;
    }
    // The branch is chosen by obj1's runtime type, and obj2 is cast to the same array type, so
    // mismatched types throw ClassCastException.
    if (obj1.getClass().isArray()) {
      if (obj1 instanceof long[]) {
        long[] lhs = (long[]) obj1;
        long[] rhs = (long[]) obj2;
        if (comparison == 0 && lhs != rhs) {
          if (lhs == null) {
            comparison = -1;
          } else if (rhs == null) {
            comparison = 1;
          } else if (lhs.length != rhs.length) {
            // Length decides before contents: {9} against {1, 2} gives -1 even though 9 > 1.
            comparison = (lhs.length < rhs.length) ? -1 : 1;
          } else {
            // The loop stops at the first unequal element: {1, 5, 2} against {1, 7, 0} stops at
            // index 1 with -1.
            for (int i = 0; i < lhs.length && comparison == 0; i++) {
              comparison = (lhs[i] < rhs[i] ? -1
                  : (lhs[i] > rhs[i] ? 1 : 0));
            }
          }
        }
      } else if (obj1 instanceof int[]) {
        int[] lhs = (int[]) obj1;
        int[] rhs = (int[]) obj2;
        if (comparison == 0 && lhs != rhs) {
          if (lhs == null) {
            comparison = -1;
          } else if (rhs == null) {
            comparison = 1;
          } else if (lhs.length != rhs.length) {
            comparison = (lhs.length < rhs.length) ? -1 : 1;
          } else {
            for (int i = 0; i < lhs.length && comparison == 0; i++) {
              comparison = (lhs[i] < rhs[i] ? -1
                  : (lhs[i] > rhs[i] ? 1 : 0));
            }
          }
        }
      } else if (obj1 instanceof short[]) {
        short[] lhs = (short[]) obj1;
        short[] rhs = (short[]) obj2;
        if (comparison == 0 && lhs != rhs) {
          if (lhs == null) {
            comparison = -1;
          } else if (rhs == null) {
            comparison = 1;
          } else if (lhs.length != rhs.length) {
            comparison = (lhs.length < rhs.length) ? -1 : 1;
          } else {
            for (int i = 0; i < lhs.length && comparison == 0; i++) {
              comparison = (lhs[i] < rhs[i] ? -1
                  : (lhs[i] > rhs[i] ? 1 : 0));
            }
          }
        }
      } else if (obj1 instanceof char[]) {
        char[] lhs = (char[]) obj1;
        char[] rhs = (char[]) obj2;
        if (comparison == 0 && lhs != rhs) {
          if (lhs == null) {
            comparison = -1;
          } else if (rhs == null) {
            comparison = 1;
          } else if (lhs.length != rhs.length) {
            comparison = (lhs.length < rhs.length) ? -1 : 1;
          } else {
            for (int i = 0; i < lhs.length && comparison == 0; i++) {
              comparison = (lhs[i] < rhs[i] ? -1
                  : (lhs[i] > rhs[i] ? 1 : 0));
            }
          }
        }
      } else if (obj1 instanceof byte[]) {
        byte[] lhs = (byte[]) obj1;
        byte[] rhs = (byte[]) obj2;
        if (comparison == 0 && lhs != rhs) {
          if (lhs == null) {
            comparison = -1;
          } else if (rhs == null) {
            comparison = 1;
          } else if (lhs.length != rhs.length) {
            comparison = (lhs.length < rhs.length) ? -1 : 1;
          } else {
            for (int i = 0; i < lhs.length && comparison == 0; i++) {
              comparison = (lhs[i] < rhs[i] ? -1
                  : (lhs[i] > rhs[i] ? 1 : 0));
            }
          }
        }
      } else if (obj1 instanceof double[]) {
        double[] lhs = (double[]) obj1;
        double[] rhs = (double[]) obj2;
        if (comparison == 0 && lhs != rhs) {
          if (lhs == null) {
            comparison = -1;
          } else if (rhs == null) {
            comparison = 1;
          } else if (lhs.length != rhs.length) {
            comparison = (lhs.length < rhs.length) ? -1 : 1;
          } else {
            for (int i = 0; i < lhs.length && comparison == 0; i++) {
              // Double.compare puts -0.0 before 0.0, puts NaN after every other value, and treats
              // NaN as equal to NaN.
              comparison = Double.compare(lhs[i], rhs[i]);
            }
          }
        }
      } else if (obj1 instanceof float[]) {
        float[] lhs = (float[]) obj1;
        float[] rhs = (float[]) obj2;
        if (comparison == 0 && lhs != rhs) {
          if (lhs == null) {
            comparison = -1;
          } else if (rhs == null) {
            comparison = 1;
          } else if (lhs.length != rhs.length) {
            comparison = (lhs.length < rhs.length) ? -1 : 1;
          } else {
            for (int i = 0; i < lhs.length && comparison == 0; i++) {
              // Float.compare follows the same ordering rules as for doubles.
              comparison = Float.compare(lhs[i], rhs[i]);
            }
          }
        }
      } else if (obj1 instanceof boolean[]) {
        boolean[] lhs = (boolean[]) obj1;
        boolean[] rhs = (boolean[]) obj2;
        if (comparison == 0 && lhs != rhs) {
          if (lhs == null) {
            comparison = -1;
          } else if (rhs == null) {
            comparison = 1;
          } else if (lhs.length != rhs.length) {
            comparison = (lhs.length < rhs.length) ? -1 : 1;
          } else {
            // False sorts before true; setting comparison ends the loop at the first differing
            // element.
            for (int i = 0; i < lhs.length && comparison == 0; i++) {
              if (lhs[i] != rhs[i]) {
                if (lhs[i] == false) {
                  comparison = -1;
                } else {
                  comparison = 1;
                }
              }
            }
          }
        }
      } else {
        // Every primitive array type is handled above, so any other array is an Object[].
        Object[] lhs = (Object[]) obj1;
        Object[] rhs = (Object[]) obj2;
        if (comparison == 0 && lhs != rhs) {
          if (lhs == null) {
            comparison = -1;
          } else if (rhs == null) {
            comparison = 1;
          } else if (lhs.length != rhs.length) {
            comparison = (lhs.length < rhs.length) ? -1 : 1;
          } else {
            for (int i = 0; i < lhs.length && comparison == 0; i++) {
              // Each element is compared by recursion with the same comparator, so nested arrays
              // and nulls inside follow the same rules. The recursion writes comparison, and a
              // non-zero value stops this loop.
              append(lhs[i], rhs[i], comparator);
            }
          }
        }
      }
    } else {
      // A non-array value without a comparator must implement Comparable, or the cast throws
      // ClassCastException.
      if (comparator == null) {
        // the Objects are asserted were not null, therefore compare them
        // directly
        comparison = ((Comparable) obj1).compareTo(obj2);
      } else {
        // A supplied comparator replaces natural ordering here and for every nested Object[]
        // element.
        comparison = comparator.compare(obj1, obj2);
      }
    }
    return this;
  }
}
