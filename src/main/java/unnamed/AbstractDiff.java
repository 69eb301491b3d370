/*
 * Diff whose toString prints "[label: left, right]" and whose final setValue always throws
 * UnsupportedOperationException.
 */
package unnamed;

public abstract class AbstractDiff extends Diff {

  private String label;

  @Override
  public final String toString() {
    return String.format("[%s: %s, %s]", label, getLeft(), getRight());
  }

  @Override
  public final Object setValue(Object value) {
    throw new UnsupportedOperationException("Cannot alter Diff object.");
  }
}
