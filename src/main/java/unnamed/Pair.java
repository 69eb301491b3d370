package unnamed;

import java.io.Serializable;

/**
 * Defines a triple-tuple.
 *
 */
public abstract class Pair implements Serializable, Comparable {

  /**
   * Get first element in tuple
   *
   * @return - first object
   */
  public abstract Object getFirst();

  /**
   * Gets second element in tuple
   *
   * @return - second object
   */
  public abstract Object getSecond();

  /**
   * Gets third element in tuple
   *
   * @return - third object
   */
  public abstract Object getThird();

  /**
   * Returns true if all elements of tuple are equal.
   *
   * @param o object
   * @return true if all elements of tuple are equal
   */
  @Override
  public boolean equals(Object o) {
    if(o == this) {
      return true;
    }
    if(o instanceof Pair) {
      final Pair pair = (Pair) o;
      if(!(ObjectUtils.safeEquals(getFirst(), pair.getFirst()) && ObjectUtils
          .safeEquals(getSecond(), pair.getSecond())
          && ObjectUtils.safeEquals(getThird(), pair.getThird()))) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns combined hashCode of this tuple.
   *
   * @return hash code of this tuple.
   */
  @Override
  public int hashCode() {
    return (getFirst() == null ? 0 : getFirst().hashCode())
        ^ (getSecond() == null ? 0 : getSecond().hashCode())
        ^ (getThird() == null ? 0 : getThird().hashCode());
  }

  /**
   * Returns string representation of this tuple.
   *
   * @return string presentation of tuple
   */
  @Override
  public String toString() {
    return "(" + getFirst() + "," + getSecond() + "," + getThird() + ")";
  }

  /**
   * Compares one tuple with another tuple.
   *
   * @param obj - pair tuple
   * @return - integer result code
   */
  @Override
  public int compareTo(Object obj) {
    final Pair other = (Pair) obj;
    return new CompareToBuilder().append(this.getFirst(), other.getFirst(),
        null)
        .append(this.getSecond(), other.getSecond(), null)
        .append(this.getThird(), other.getThird(), null).comparison;
  }
}
