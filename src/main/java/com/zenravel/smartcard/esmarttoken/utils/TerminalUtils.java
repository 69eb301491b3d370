/*
 * Static entry points for reader and card checks. Each method passes its arguments straight to one
 * CardReader method and returns that method's result or exception unchanged. The console and the
 * wrappers can therefore rely on this one class, while CardReader holds the loaded configuration
 * and does the PC/SC work.
 */
package com.zenravel.smartcard.esmarttoken.utils;

import java.io.IOException;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import unnamed.CardOperationException;
import unnamed.CardReader;

/**
 * Reader and card operations used by the console and the wrappers; the work is done by {@link CardReader}.
 */
public final class TerminalUtils {

    public static void loadConfig(String propertiesPath) throws IOException {
        CardReader.loadProperties(propertiesPath);
    }

    /**
     * Can return null rather than throw, for example when the card is out or the loaded
     * configuration allows none of the present readers.
     */
    public static CardTerminal getFirstValidTerminal() throws CardException {
        return CardReader.getFirstValidTerminal();
    }

    /**
     * Can return null, for a card with an unknown ATR or one whose serial answer does not fit its
     * type.
     */
    public static String getCardUID(CardTerminal terminal) throws CardException, CardOperationException {
        return CardReader.readCardId(terminal);
    }

    /**
     * Gives a CardType constant. The ATR hex matches in either case, and an ATR outside every
     * family gives CardType.UNKNOWN (0).
     */
    public static int getCardTypeByATR(String atr) {
        return CardReader.detectCardType(atr);
    }

    public static boolean isTerminalValid(CardTerminal terminal) {
        return CardReader.isTerminalAllowed(terminal);
    }

    public static boolean isCardPresent(CardTerminal terminal) throws CardException {
        return CardReader.hasCard(terminal);
    }

    public static boolean isRightCard(CardTerminal terminal) {
        return CardReader.isSupportedCard(terminal);
    }
}
