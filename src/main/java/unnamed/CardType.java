package unnamed;

/**
 * Card types, as {@link CardReader#detectCardType(String)} returns them.
 */
public final class CardType {

    public static final int UNKNOWN = 0;
    public static final int TEST = 1;
    public static final int TYPE_C = 2;
    public static final int TYPE_D = 3;
    public static final int TYPE_E = 4;
    public static final int TYPE_F = 5;
    public static final int TYPE_G = 6;
    public static final int TYPE_H = 7;

    /** Cards with GOST keys and certificates. */
    public static final int GOST = TYPE_G;

    /** Cards with GOST keys and certificates that also take a GOST PKCS#12 import. */
    public static final int GOST_PKCS12 = TYPE_H;
}
