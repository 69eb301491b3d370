package unnamed;

/**
 * A difference between a left and a right value.
 */
public abstract class Diff {

  public abstract Object getLeft();

  public abstract Object getRight();

  public abstract Object setValue(Object value);
}
