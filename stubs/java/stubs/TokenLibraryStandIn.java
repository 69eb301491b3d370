/*
 * Stand-in for the native library EsmartToken_Javalib and the token behind it. The C file
 * stubs/native/EsmartToken_Javalib.c hands each native call of Pkcs11Wrapper to the static method
 * of the same name here. Tokens are kept in memory per reader name; the cryptography is
 * BouncyCastle's and the JDK's. Results are PKCS#11 return codes: 0 on success.
 */
package stubs;

import com.zenravel.smartcard.esmarttoken.api.Pkcs11ObjectAttribute;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;

/**
 * Every method here ignores the module argument and loads no PKCS#11 library, whereas the callers
 * pass the name of a native PKCS#11 module file such as libisbc_pkcs11_main.so.
 */
public final class TokenLibraryStandIn {

    private static final long OK = 0;
    private static final long DATA_INVALID = 0x20;
    private static final long OBJECT_NOT_FOUND = 0x82;
    private static final long PIN_INCORRECT = 0xA0;
    private static final long SIGNATURE_INVALID = 0xC0;
    private static final long CERTIFICATE_EXPIRED = 0x80000600L;
    private static final long DETACHED = 64;
    private static final String DEFAULT_PIN = "12345678";
    private static final List<String> KEY_USAGES = List.of("digitalSignature", "nonRepudiation",
            "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly");

    /**
     * Tokens exist only in this JVM's memory, keyed by reader name, so their objects, PIN and PUK
     * vanish when the process ends, while a real token keeps them on the card.
     */
    private static final Map<String, Token> TOKENS = new HashMap<>();

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    private static final class Token {
        String pin;
        String puk;
        final List<TokenObject> objects = new ArrayList<>();

        Token(String pin) {
            this.pin = pin;
            this.puk = pin;
        }
    }

    private record TokenObject(String type, String label, byte[] id, String keyType, Object value) {
    }

    private static Token token(String terminal) {
        return TOKENS.computeIfAbsent(terminal, name -> new Token(DEFAULT_PIN));
    }

    /** The reader's token when pin is its PIN, else null. */
    private static Token login(String terminal, byte[] pin) {
        Token token = token(terminal);
        return token.pin.equals(new String(pin)) ? token : null;
    }

    private static TokenObject find(Token token, String type, String label, byte[] id) {
        for (TokenObject object : token.objects) {
            if (object.type.equals(type) && (label == null || object.label.equals(label)) && Arrays.equals(object.id, id)) {
                return object;
            }
        }
        return null;
    }

    private static void addBytes(List<Object> list, byte[] bytes) {
        for (byte b : bytes) {
            list.add(b);
        }
    }

    private static void addKeyPair(Token token, KeyPair keyPair, String label, byte[] id, String keyType) {
        token.objects.add(new TokenObject("public key", label, id, keyType, keyPair.getPublic()));
        token.objects.add(new TokenObject("private key", label, id, keyType, keyPair.getPrivate()));
    }

    private static ContentSigner signer(TokenObject key) throws Exception {
        String algorithm = key.keyType.equals("RSA") ? "SHA256withRSA" : "GOST3411withECGOST3410";
        return new JcaContentSignerBuilder(algorithm).setProvider("BC").build((PrivateKey) key.value);
    }

    public static synchronized long initCard(String terminal, String module, byte[] pin) {
        TOKENS.put(terminal, new Token(new String(pin)));
        return OK;
    }

    public static synchronized long cleanCard(String terminal, String module, byte[] pin) {
        Token token = login(terminal, pin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        token.objects.clear();
        return OK;
    }

    public static synchronized long setPin(String terminal, String module, byte[] oldPin, byte[] newPin) {
        Token token = login(terminal, oldPin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        token.pin = new String(newPin);
        return OK;
    }

    public static synchronized long setPuk(String terminal, String module, byte[] oldPuk, byte[] newPuk) {
        Token token = token(terminal);
        if (!token.puk.equals(new String(oldPuk))) {
            return PIN_INCORRECT;
        }
        token.puk = new String(newPuk);
        return OK;
    }

    /** Imports the PKCS#12 private key and its certificate, both with the SHA-1 of the public key as id. */
    public static synchronized long loadCert(String terminal, String module, byte[] pkcs12, byte[] password, byte[] pin) {
        Token token = login(terminal, pin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        try {
            char[] secret = new String(password).toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12", "BC");
            store.load(new ByteArrayInputStream(pkcs12), secret);
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    Key key = store.getKey(alias, secret);
                    X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
                    byte[] id = MessageDigest.getInstance("SHA-1").digest(certificate.getPublicKey().getEncoded());
                    String keyType = key.getAlgorithm().equals("ECGOST3410") ? "GOSTR3410" : key.getAlgorithm();
                    token.objects.add(new TokenObject("private key", "Import " + alias, id, keyType, key));
                    token.objects.add(new TokenObject("certificate", "Import " + alias, id, null, certificate));
                    return OK;
                }
            }
            return OBJECT_NOT_FOUND;
        } catch (Exception e) {
            return DATA_INVALID;
        }
    }

    public static synchronized long loadX509Certificate(String terminal, String module, byte[] pin, String label, byte[] id, byte[] der) {
        Token token = login(terminal, pin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        try {
            Object certificate = CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(der));
            token.objects.add(new TokenObject("certificate", label, id, null, certificate));
            return OK;
        } catch (Exception e) {
            return DATA_INVALID;
        }
    }

    public static synchronized long generateKeyPair(String terminal, String module, byte[] pin, long keySize, String label, byte[] id) {
        Token token = login(terminal, pin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize((int) keySize);
            addKeyPair(token, generator.generateKeyPair(), label, id, "RSA");
            return OK;
        } catch (Exception e) {
            return DATA_INVALID;
        }
    }

    public static synchronized long generateGostR3410_2001KeyPair(String terminal, String module, byte[] pin, String label, byte[] id) {
        Token token = login(terminal, pin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", "BC");
            generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
            addKeyPair(token, generator.generateKeyPair(), label, id, "GOSTR3410");
            return OK;
        } catch (Exception e) {
            return DATA_INVALID;
        }
    }

    public static synchronized long listObjects(String terminal, String module, byte[] pin, List<Object> objects) {
        Token token = login(terminal, pin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        for (TokenObject object : token.objects) {
            objects.add(new Pkcs11ObjectAttribute(object.type, object.label, HexFormat.of().formatHex(object.id), object.keyType));
        }
        return OK;
    }

    public static synchronized long getX509Certificate(String terminal, String module, byte[] pin, String label, byte[] id, List<Object> certificate) {
        Token token = login(terminal, pin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        TokenObject object = find(token, "certificate", label, id);
        if (object == null) {
            return OBJECT_NOT_FOUND;
        }
        try {
            addBytes(certificate, ((X509Certificate) object.value).getEncoded());
            return OK;
        } catch (CertificateException e) {
            return DATA_INVALID;
        }
    }

    public static synchronized long getPublicKey(String terminal, String module, byte[] pin, String label, byte[] id,
            List<Object> modulus, List<Object> exponent) {
        Token token = login(terminal, pin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        TokenObject object = find(token, "public key", label, id);
        if (object == null || !(object.value instanceof RSAPublicKey)) {
            return OBJECT_NOT_FOUND;
        }
        RSAPublicKey key = (RSAPublicKey) object.value;
        addBytes(modulus, BigIntegers.asUnsignedByteArray(key.getModulus()));
        addBytes(exponent, BigIntegers.asUnsignedByteArray(key.getPublicExponent()));
        return OK;
    }

    /**
     * A PKCS#10 request signed with the private key: subject name/value pairs, attribute name/value
     * pairs, and extension triples of name, value in OpenSSL's form, and "1" for critical.
     */
    public static synchronized long createCSR(String terminal, String module, byte[] pin, byte[] privateKeyId, byte[] publicKeyId,
            String[] subject, String[] attributes, String[] extensions, List<Object> result) {
        Token token = login(terminal, pin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        TokenObject privateKey = find(token, "private key", null, privateKeyId);
        TokenObject publicKey = find(token, "public key", null, publicKeyId);
        if (privateKey == null || publicKey == null) {
            return OBJECT_NOT_FOUND;
        }
        try {
            X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
            for (int i = 0; i + 1 < subject.length; i += 2) {
                name.addRDN(BCStyle.INSTANCE.attrNameToOID(subject[i]), subject[i + 1]);
            }
            PKCS10CertificationRequestBuilder request = new JcaPKCS10CertificationRequestBuilder(name.build(), (PublicKey) publicKey.value);
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                ASN1ObjectIdentifier oid = attributes[i].equals("challengePassword")
                        ? PKCSObjectIdentifiers.pkcs_9_at_challengePassword : new ASN1ObjectIdentifier(attributes[i]);
                request.addAttribute(oid, new DERPrintableString(attributes[i + 1]));
            }
            ExtensionsGenerator requested = new ExtensionsGenerator();
            for (int i = 0; i + 2 < extensions.length; i += 3) {
                boolean critical = extensions[i + 2].equals("1");
                String[] values = extensions[i + 1].split(",");
                if (extensions[i].equals("keyUsage")) {
                    int bits = 0;
                    for (String usage : values) {
                        int bit = KEY_USAGES.indexOf(usage.trim());
                        if (bit < 0) {
                            return DATA_INVALID;
                        }
                        bits |= 0x80 >> bit;
                    }
                    requested.addExtension(Extension.keyUsage, critical, new KeyUsage(bits));
                } else if (extensions[i].equals("subjectAltName")) {
                    GeneralName[] names = new GeneralName[values.length];
                    for (int j = 0; j < values.length; j++) {
                        if (!values[j].trim().startsWith("DNS:")) {
                            return DATA_INVALID;
                        }
                        names[j] = new GeneralName(GeneralName.dNSName, values[j].trim().substring(4));
                    }
                    requested.addExtension(Extension.subjectAlternativeName, critical, new GeneralNames(names));
                } else if (extensions[i].equals("extendedKeyUsage")) {
                    KeyPurposeId[] purposes = new KeyPurposeId[values.length];
                    for (int j = 0; j < values.length; j++) {
                        purposes[j] = KeyPurposeId.getInstance(new ASN1ObjectIdentifier(values[j].trim()));
                    }
                    requested.addExtension(Extension.extendedKeyUsage, critical, new ExtendedKeyUsage(purposes));
                } else {
                    return DATA_INVALID;
                }
            }
            if (!requested.isEmpty()) {
                request.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, requested.generate());
            }
            addBytes(result, request.build(signer(privateKey)).getEncoded());
            return OK;
        } catch (Exception e) {
            return DATA_INVALID;
        }
    }

    /** CMS SignedData of data with the key, the certificate included; flag 64 leaves the data out. */
    public static synchronized long pkcs7Sign(String terminal, String module, byte[] pin, byte[] data, byte[] keyId, byte[] certificateId,
            byte[][] properties, long flags, List<Object> result) {
        Token token = login(terminal, pin);
        if (token == null) {
            return PIN_INCORRECT;
        }
        TokenObject key = find(token, "private key", null, keyId);
        TokenObject certificate = find(token, "certificate", null, certificateId);
        if (key == null || certificate == null) {
            return OBJECT_NOT_FOUND;
        }
        X509Certificate x509 = (X509Certificate) certificate.value;
        try {
            x509.checkValidity();
        } catch (CertificateException e) {
            return CERTIFICATE_EXPIRED;
        }
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer(key), x509));
            generator.addCertificate(new JcaX509CertificateHolder(x509));
            CMSSignedData signed = generator.generate(new CMSProcessableByteArray(data), (flags & DETACHED) == 0);
            addBytes(result, signed.getEncoded());
            return OK;
        } catch (Exception e) {
            return DATA_INVALID;
        }
    }

    /** Verifies each signature with its embedded certificate; data is null for attached content. */
    public static long pkcs7Verify(String module, byte[] signature, byte[] data) {
        try {
            CMSSignedData signed = data == null ? new CMSSignedData(signature)
                    : new CMSSignedData(new CMSProcessableByteArray(data), signature);
            if (signed.getSignerInfos().size() == 0) {
                return SIGNATURE_INVALID;
            }
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificate))) {
                    return SIGNATURE_INVALID;
                }
            }
            return OK;
        } catch (Exception e) {
            return SIGNATURE_INVALID;
        }
    }

    /**
     * Gives fixed manufacturer, version and model text and the reader name as the label, whatever
     * the card, where a real library reports the library's and the card's own details.
     */
    public static long getTokenInfo(String terminal, String module, String[] libManufacturer, String[] libVersion,
            String[] cardManufacturer, String[] cardModel, String[] cardLabel) {
        libManufacturer[0] = "Stand-in";
        libVersion[0] = "1.0";
        cardManufacturer[0] = "Stand-in";
        cardModel[0] = "In-memory token";
        cardLabel[0] = terminal;
        return OK;
    }
}
