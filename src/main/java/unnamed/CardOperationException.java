package unnamed;

/**
 * A card operation that could not be carried out.
 */
public class CardOperationException extends Exception {
}
