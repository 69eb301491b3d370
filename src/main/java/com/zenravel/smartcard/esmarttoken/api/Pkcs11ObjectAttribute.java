package com.zenravel.smartcard.esmarttoken.api;

/**
 * One token object as listObjects returns it.
 */
public class Pkcs11ObjectAttribute {

    private final String type;
    private final String label;
    private final String id;
    private final String keyType;

    /**
     * @param type "certificate", "public key" or "private key"
     * @param label the object's label
     * @param id the object's id in hex
     * @param keyType "RSA" or "GOSTR3410" for a key, null for a certificate
     */
    public Pkcs11ObjectAttribute(String type, String label, String id, String keyType) {
        this.type = type;
        this.label = label;
        this.id = id;
        this.keyType = keyType;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return id;
    }

    public String getKeyType() {
        return keyType;
    }
}
