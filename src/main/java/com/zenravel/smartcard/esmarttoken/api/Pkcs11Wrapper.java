/*
 * Bridges Java callers to a native token library. A static initializer loads the library,
 * package-private native methods declare the calls it provides, and public wrappers guard those
 * calls. Every wrapper except pkcs7VerifyWrap runs the same steps: use the first valid terminal
 * when none is given, confirm the terminal through TerminalUtils, confirm that a card is present
 * and accepted, then pass the terminal's name and the other arguments to the matching native
 * method and return its long result. A failure at the terminal stage returns -1 and a failure at
 * the card stage returns -2, and in both cases native code is never reached.
 */
package com.zenravel.smartcard.esmarttoken.api;

import com.zenravel.smartcard.esmarttoken.utils.TerminalUtils;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Has no fields, so one instance can serve any number of calls. The wrappers turn CardException
 * into return codes, so callers read every outcome from the long result.
 */
public class Pkcs11Wrapper {

    static {
        // Runs once when the class is initialized, so the native methods are bound before any
        // wrapper can call them. If the library is not on the library path, loadLibrary throws
        // UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("EsmartToken_Javalib");
    }

    /* main functions */
    native long loadCert(String terminalName, String moduleName, byte[] certData, byte[] password, byte[] pin);

    native long cleanCard(String terminalName, String moduleName, byte[] pin);

    native long initCard(String terminalName, String moduleName, byte[] pin);

    /**
     * Takes a raw List, so no element type is checked at compile time.
     */
    native long listObjects(String terminalName, String moduleName, byte[] pin, List objects);

    /**
     * The key size arrives as a long and is not checked for range anywhere in this class.
     */
    native long generateKeyPair(String terminalName, String moduleName, byte[] pin, long keysize, String keyLabel, byte[] keyPairID);

    native long setPin(String terminalName, String moduleName, byte[] oldPin, byte[] newPin);

    native long setPuk(String terminalName, String moduleName, byte[] oldPuk, byte[] newPuk);

    native long getX509Certificate(String terminalName, String moduleName, byte[] pin, String label, byte[] id, List certificate);

    native long getPublicKey(String terminalName, String moduleName, byte[] pin, String label, byte[] id, List modulus, List exponent);

    native long loadX509Certificate(String terminalName, String moduleName, byte[] pin, String label, byte[] id, byte[] certData);

    native long createCSR(String terminalName, String moduleName, byte[] pin, byte[] privateKeyId, byte[] publicKeyId, String[] subject, String[] attributes, String[] extensions, List result);

    native long pkcs7Sign(String terminalName, String moduleName, byte[] pin, byte[] data, byte[] keyId,
                          byte[] certificateId, byte[][] properties, long flags, List result);

    /**
     * Gets no terminal name, which matches a wrapper that skips all reader and card checks.
     */
    native long pkcs7Verify(String moduleName, byte[] signature, byte[] toVerify);

    /**
     * Five String arrays follow the module name. The wrapper passes the caller's own array
     * objects, so anything the native side writes into them is visible to the caller.
     */
    native long getTokenInfo(String terminalName, String moduleName, String[] libmanuf, String[] libvers, String[] cardmanuf, String[] cardmodel, String[] cardlabel);

    native long generateGostR3410_2001KeyPair(String terminalName, String moduleName, byte[] pin, String label, byte[] id);

    /*** wrappers ***/
    public long loadCertWrap(CardTerminal terminal, String moduleName, byte[] certData, byte[] password, byte[] pin)
    {
        // A null terminal selects the first valid one. The substitute lives only in this local
        // parameter, so the caller is not told which reader was used. For example, a null terminal
        // with no usable reader returns -1 and makes no native call.
        if(terminal == null) {
            // A CardException during the search gives the same -1 as finding nothing.
            try {
                terminal = TerminalUtils.getFirstValidTerminal();
                if(terminal == null)
                    return -1;
            } catch(CardException e) { return -1; }
        }
        // Applies to caller-supplied and auto-selected terminals alike, so a terminal found by the
        // search is checked a second time.
        if(!TerminalUtils.isTerminalValid(terminal))
            return -1;
        try {
            // The && short-circuits, so isRightCard is queried only when a card is present. An
            // empty reader, a card that is not accepted, or a CardException from either query all
            // return -2.
            if(!(TerminalUtils.isCardPresent(terminal) && TerminalUtils.isRightCard(terminal)))
                return -2;
        } catch(CardException e) { return -2; }

        // Only the terminal's name string crosses into native code. Every return value from this
        // point on comes from the native library, not from the checks above.
        return loadCert(terminal.getName(), moduleName, certData, password, pin);
    }

    /**
     * Same terminal and card checks and the same -1/-2 codes as loadCertWrap; the PIN is passed
     * through unchanged.
     */
    public long cleanCardWrap(CardTerminal terminal, String moduleName, byte[] pin)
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

        return cleanCard(terminal.getName(), moduleName, pin);
    }

    /**
     * Same checks and codes as loadCertWrap; the PIN is passed through as given.
     */
    public long initCardWrap(CardTerminal terminal, String moduleName, byte[] pin)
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

        return initCard(terminal.getName(), moduleName, pin);
    }

    /**
     * Same guard steps and -1/-2 codes as loadCertWrap. The caller's raw List object itself is
     * forwarded, not a copy.
     */
    public long listObjectsWrap(CardTerminal terminal, String moduleName, byte[] pin, List objects)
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

        return listObjects(terminal.getName(), moduleName, pin, objects);
    }

    /**
     * Same checks and codes as loadCertWrap; the old PIN comes first, then the new one.
     */
    public long setPinWrap(CardTerminal terminal, String moduleName, byte[] oldPin, byte[] newPin)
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

        return setPin(terminal.getName(), moduleName, oldPin, newPin);
    }

    /**
     * Mirrors setPinWrap for the PUK, with the old value first and then the new one, behind the
     * same terminal and card guards.
     */
    public long setPukWrap(CardTerminal terminal, String moduleName, byte[] oldPuk, byte[] newPuk)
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

        return setPuk(terminal.getName(), moduleName, oldPuk, newPuk);
    }

    /**
     * Same guards and codes as loadCertWrap. The keysize, label and keyPairID reach the native
     * call without any check in Java.
     */
    public long generateKeyPairWrap(CardTerminal terminal,String moduleName, byte[] pin, long keysize, String keyLabel, byte[] keyPairID)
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

        return generateKeyPair(terminal.getName(), moduleName, pin, keysize, keyLabel, keyPairID);
    }

    /**
     * Same checks and codes as loadCertWrap; the certificate list is handed to the native call as is.
     */
    public long getX509CertificateWrap(CardTerminal terminal, String moduleName, byte[] pin, String label, byte[] id, List certificate) {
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

        return getX509Certificate(terminal.getName(), moduleName, pin, label, id, certificate);
    }

    /**
     * Same checks and codes as loadCertWrap; both lists and the id are handed to the native call
     * as is.
     */
    public long getPublicKeyWrap(CardTerminal terminal, String moduleName, byte[] pin, String label, byte[] id, List modulus, List exponent) {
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

        return getPublicKey(terminal.getName(), moduleName, pin, label, id, modulus, exponent);
    }

    /**
     * Same guards and codes as loadCertWrap. Unlike loadCertWrap, it takes a label and an id
     * instead of a password alongside the certificate bytes.
     */
    public long loadX509CertificateWrap(CardTerminal terminal, String moduleName, byte[] pin, String label, byte[] id, byte[] certData) {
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

        return loadX509Certificate(terminal.getName(), moduleName, pin, label, id, certData);
    }

    /**
     * Same guards and codes as loadCertWrap. The subject, attributes and extensions arrays and the
     * result list are forwarded without inspection, so empty or null arrays are left for the
     * native side to handle.
     */
    public long createCSRWrap(CardTerminal terminal, String moduleName, byte[] pin, byte[] privateKeyId, byte[] publicKeyId, String[] subject, String[] attributes, String[] extensions, List result) {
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

        return createCSR(terminal.getName(), moduleName, pin, privateKeyId, publicKeyId, subject, attributes, extensions, result);
    }

    /**
     * Same checks and codes as loadCertWrap; properties and flags are passed through
     * unchanged.
     */
    public long pkcs7SignWrap(CardTerminal terminal, String moduleName, byte[] pin, byte[] data, byte[] keyId,
                              byte[] certificateId, byte[][] properties, long flags, List result) {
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

        return pkcs7Sign(terminal.getName(), moduleName, pin, data, keyId, certificateId, properties, flags, result);
    }

    /**
     * Unlike the other wrappers, this one takes no CardTerminal and makes no terminal or card
     * checks, so it never produces -1 or -2 itself. The module name, even null, goes to the native
     * call unchanged.
     */
    public long pkcs7VerifyWrap(String moduleName, byte[] signature, byte[] toVerify) {
        return pkcs7Verify(moduleName, signature, toVerify);
    }

    /**
     * Same guards and codes as loadCertWrap. No PIN is taken here, yet a present and accepted card
     * is still required before the native call is made.
     */
    public long getTokenInfoWrap(CardTerminal terminal, String moduleName, String[] libmanuf, String[] libvers, String[] cardmanuf, String[] cardmodel, String[] cardlabel)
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

        return getTokenInfo(terminal.getName(), moduleName, libmanuf, libvers, cardmanuf, cardmodel, cardlabel);
    }

    /**
     * Same guards and codes as loadCertWrap. Unlike generateKeyPairWrap, it takes no key size,
     * only a label and an id.
     */
    public long generateGostR3410_2001KeyPairWrap(CardTerminal terminal, String moduleName, byte[] pin, String label, byte[] id)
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

        return generateGostR3410_2001KeyPair(terminal.getName(), moduleName, pin, label, id);
    }
}
