package unnamed;

import java.io.Serializable;

/** Serializable placeholder object, created when {@link ObjectUtils} is loaded. */
public final class NonInstantiable implements Serializable {

  NonInstantiable() {
  }

}
