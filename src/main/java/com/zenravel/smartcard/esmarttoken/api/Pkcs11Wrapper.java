package com.zenravel.smartcard.esmarttoken.api;

import com.zenravel.smartcard.esmarttoken.utils.TerminalUtils;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Each CardTerminal-based *Wrap method runs the same steps in order: pick a terminal, check it,
 * check the card, then call the native method with the terminal's name. A result of -1 means no
 * usable terminal, and -2 means no card or not the right card. Any other value is whatever the
 * native call returned.
 */
public class Pkcs11Wrapper {

    static {
        // Runs once when the class is initialized. Every native method below needs this library
        // bound first. If it cannot be found, class initialization fails with an
        // UnsatisfiedLinkError and no wrapper can be used.
        System.loadLibrary("EsmartToken_Javalib");
    }

    /* main functions */
    native long loadCert(String terminalName, String oldPin, byte[] certData, byte[] PKCS8EncodedKeySpec, byte[] webEntity);

    native long cleanCard(String terminalName, String oldPin, byte[] adminKey8);

    native long initCard(String terminalName, String oldPin, byte[] tokenName);

    native long listObjects(String terminalName, String oldPin, byte[] adminKey8, List objects);

    native long generateKeyPair(String terminalName, String oldPin, byte[] webEntityID, long keysize, String keyLabel, byte[] keyPairID);

    native long setPin(String terminalName, String oldPin, byte[] newPin, byte[] newPinLabel);

    native long setPuk(String terminalName, String oldPin, byte[] newPuk, byte[] newPukLabel);

    native long getX509Certificate(String terminalName, String userPIN, byte[] authenticationCode, String label, byte[] webEntityID, List certList);

    native long getPublicKey(String terminalName, String userPIN, byte[] accessID, String publicKeyID, byte[] publicKeyData, List certList, List item);

    native long loadX509Certificate(String terminalName, String userPIN, byte[] authenticationCode, String label, byte[] rawCertData, byte[] webEntityID);

    native long createCSR(String terminalName, String userPIN, byte[] cardName, byte[] keyId, byte[] rawCert, String[] subjectNameOrder, String[] rdnTags, String[] rdnItems, List result);

    native long pkcs7Sign(String terminalName, String userPIN, byte[] certId, byte[] pass, byte[] toSign,
                          byte[] accessID, byte[][] properties, long extraParam, List result);

    native long pkcs7Verify(String terminalName, byte[] signature, byte[] toVerify);

    native long getTokenInfo(String terminalName, String userPIN, String[] libmanuf, String[] libvers, String[] cardmanuf, String[] cardmodel, String[] cardlabel);

    native long generateGostR3410_2001KeyPair(String terminalName, String userPIN, byte[] pass, String publicKeyID, byte[] privateKeyID);

    /*** wrappers ***/
    public long loadCertWrap(CardTerminal terminal, String userPIN, byte[] certData, byte[] PKCS8EncodedKeySpec, byte[] webEntity)
    {
        // A null terminal means "use the first valid one". A CardException during the lookup and
        // finding no terminal are both reported as -1, so callers cannot tell them apart.
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        // This check applies both to a caller-supplied terminal and to one picked above; an
        // invalid one gives -1.
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            // The && keeps isRightCard from running when no card is present. A CardException from
            // either check is folded into -2, the same as a plain false.
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        // Only the terminal's name is passed to native code. The checks above reflect the card
        // state when they ran, not at the moment of this call.
        return loadCert(terminal.getName(), userPIN, certData, PKCS8EncodedKeySpec, webEntity);
    }

    /**
     * Same terminal and card checks and the same -1/-2 codes as loadCertWrap; adminKey8 is passed
     * through unchanged.
     */
    public long cleanCardWrap(CardTerminal terminal, String userPIN, byte[] adminKey8)
    {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return cleanCard(terminal.getName(), userPIN, adminKey8);
    }

    /**
     * Same checks and codes as loadCertWrap; tokenName is passed through as given.
     */
    public long initCardWrap(CardTerminal terminal, String userPIN, byte[] tokenName)
    {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return initCard(terminal.getName(), userPIN, tokenName);
    }

    /**
     * Same checks and codes as loadCertWrap; the objects list is handed to the native call as is.
     */
    public long listObjectsWrap(CardTerminal terminal, String userPIN, byte[] adminKey8, List objects)
    {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return listObjects(terminal.getName(), userPIN, adminKey8, objects);
    }

    /**
     * Same checks and codes as loadCertWrap; the old PIN is passed as a String while the new PIN
     * and its label are byte arrays.
     */
    public long setPinWrap(CardTerminal terminal, String oldPin, byte[] newPin, byte[] newPinLabel)
    {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return setPin(terminal.getName(), oldPin, newPin, newPinLabel);
    }

    /**
     * Same checks and codes as setPinWrap, for the PUK.
     */
    public long setPukWrap(CardTerminal terminal, String oldPin, byte[] newPuk, byte[] newPukLabel)
    {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return setPuk(terminal.getName(), oldPin, newPuk, newPukLabel);
    }

    /**
     * Same checks and codes as loadCertWrap. keysize is passed to native code as given; no range
     * check is made here.
     */
    public long generateKeyPairWrap(CardTerminal terminal,String oldPin, byte[] webEntityID, long keysize, String keyLabel, byte[] keyPairID)
    {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return generateKeyPair(terminal.getName(), oldPin, webEntityID, keysize, keyLabel, keyPairID);
    }

    /**
     * Same checks and codes as loadCertWrap; certList is handed to the native call as is.
     */
    public long getX509CertificateWrap(CardTerminal terminal, String userPIN, byte[] authenticationCode, String label, byte[] webEntityID, List certList) {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return getX509Certificate(terminal.getName(), userPIN, authenticationCode, label, webEntityID, certList);
    }

    /**
     * Same checks and codes as loadCertWrap; both lists and publicKeyData are handed to the native
     * call as is.
     */
    public long getPublicKeyWrap(CardTerminal terminal, String userPIN, byte[] accessID, String publicKeyID, byte[] publicKeyData, List certList, List item) {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return getPublicKey(terminal.getName(), userPIN, accessID, publicKeyID, publicKeyData, certList, item);
    }

    /**
     * Same checks and codes as loadCertWrap.
     */
    public long loadX509CertificateWrap(CardTerminal terminal, String userPIN, byte[] authenticationCode, String label, byte[] rawCertData, byte[] webEntityID) {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return loadX509Certificate(terminal.getName(), userPIN, authenticationCode, label, rawCertData, webEntityID);
    }

    /**
     * Same checks and codes as loadCertWrap; the three String arrays are passed unchanged, with no
     * length match enforced here.
     */
    public long createCSRWrap(CardTerminal terminal, String userPIN, byte[] cardName, byte[] keyId, byte[] rawCert, String[] subjectNameOrder, String[] rdnTags, String[] rdnItems, List result) {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return createCSR(terminal.getName(), userPIN, cardName, keyId, rawCert, subjectNameOrder, rdnTags, rdnItems, result);
    }

    /**
     * Same checks and codes as loadCertWrap; properties and extraParam are passed through
     * unchanged.
     */
    public long pkcs7SignWrap(CardTerminal terminal, String userPIN, byte[] certId, byte[] pass, byte[] toSign,
                              byte[] accessID, byte[][] properties, long extraParam, List result) {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return pkcs7Sign(terminal.getName(), userPIN, certId, pass, toSign, accessID, properties, extraParam, result);
    }

    /**
     * Unlike the other wrappers, this one takes a name instead of a CardTerminal and makes no
     * terminal or card checks, so it never produces -1 or -2 itself. The name, even null, goes to
     * the native call unchanged.
     */
    public long pkcs7VerifyWrap(String terminalName, byte[] signature, byte[] toVerify) {
        return pkcs7Verify(terminalName, signature, toVerify);
    }

    /**
     * Same checks and codes as loadCertWrap; the five String arrays are handed to the native call
     * as is.
     */
    public long getTokenInfoWrap(CardTerminal terminal, String userPIN, String[] libmanuf, String[] libvers, String[] cardmanuf, String[] cardmodel, String[] cardlabel)
    {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return getTokenInfo(terminal.getName(), userPIN, libmanuf, libvers, cardmanuf, cardmodel, cardlabel);
    }

    /**
     * Same checks and codes as loadCertWrap.
     */
    public long generateGostR3410_2001KeyPairWrap(CardTerminal terminal, String userPIN, byte[] pass, String publicKeyID, byte[] privateKeyID)
    {
        if(terminal == null) {
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        return generateGostR3410_2001KeyPair(terminal.getName(), userPIN, pass, publicKeyID, privateKeyID);
    }
}
