package com.zenravel.smartcard.esmarttoken.utils;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.apache.log4j.Logger;

/**
 * PC/SC operations on a reader given by name.
 */
public final class PcscUtils {

    private static Logger logger = Logger.getLogger(PcscUtils.class);

    /**
     * Resets the card in the named reader: connects to it, then disconnects with a reset.
     * A failure is logged.
     *
     * @param terminalName Name of the card reader.
     */
    public static void resetTerminalWrap(String terminalName) {
        try {
            CardTerminal terminal = TerminalFactory.getDefault().terminals().getTerminal(terminalName);
            terminal.connect("*").disconnect(true);
        } catch (Exception e) {
            logger.error("Reset of terminal " + terminalName + " failed", e);
        }
    }
}
