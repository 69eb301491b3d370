package unnamed;

import com.zenravel.smartcard.esmarttoken.utils.HexUtils;
import com.zenravel.smartcard.esmarttoken.utils.PcscUtils;
import com.zenravel.smartcard.esmarttoken.utils.TerminalUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.apache.log4j.Logger;

/**
 * Operacje na czytnikach kart i kartach.
 */
public class CardReader {

    private static final String TERMINAL_IDENTIFIER_CONDITION = "esmarttoken.terminal.";
    private static final String TYPE_G_GET_ID_COMMAND = "8006000008";
    private static final String TYPE_H_GET_ID_COMMAND = "80FE060000";
    private static final String TYPE_ALL_GET_ID_COMMAND = "8014000006";
    private static final int SW_SUCCEED = 0x90;
    private static final int SW_SUCCEED2 = 0x00;
    private static TerminalFactory terminalFactory;
    private static Properties readerProperties = new Properties();
    private static Logger logger = Logger.getLogger(CardReader.class);

    static {
        terminalFactory = TerminalFactory.getDefault();
    }

    /**
     * Wczytuje plik konfiguracyjny z dozwolonymi nazwami czytników.
     * 
     * @param propertiesPath Ścieżka do pliku z parametrami konfiguracyjnymi.
     * @throws IOException
     */
    public static void loadProperties(String propertiesPath) throws IOException {
        try (FileInputStream input = new FileInputStream(propertiesPath)) {
            readerProperties = new Properties();
            readerProperties.load(input);
        }
    }

    /**
     * Określa typ karty na podstawie jej ATR.
     * 
     * @param atr
     * @return CardType
     */
    public static int detectCardType(String atr) {
        String atrID = atr.substring(0, 4) + "XX" + atr.substring(6);

        if (atr.equalsIgnoreCase("3BBE1800004105100000000000000000009000") || atr.equalsIgnoreCase("3BBE1800004106100000000000000000009000")) {
            return CardType.TEST;
        } else if (atr.equalsIgnoreCase("3BBE9600004105200000000000000000009000")) {
            return CardType.TYPE_C;
        } else if (atr.equalsIgnoreCase("3BBE9600004306110000000000000000009000")) {
            return CardType.TYPE_F;
        } else if (atr.equalsIgnoreCase("3BBE9600004206210000000000000000009000")) {
            return CardType.TYPE_E;
        } else if (atr.equalsIgnoreCase("3BBE1800004206110000000000000000009000")) {
            return CardType.TYPE_D;
        } else if (atrID.equalsIgnoreCase("3B7EXX0000805C45534D415254474F53543130") 
                || atrID.equalsIgnoreCase("3B6EXX00805C45534D415254474F53543130") 
                || atrID.equalsIgnoreCase("3B7CXX000045534D415254474F53543130")) {
            return CardType.TYPE_G;
        } else if (atr.equalsIgnoreCase("3B9796008073F7C1808105")) { 
            return CardType.TYPE_H;
        }

        return CardType.UNKNOWN;
    }

    /**
     * Sprawdza, czy w terminalu jest karta i czy nazwa terminalu jest dozwolona.
     * 
     * @param terminal Konkretny terminal, czytnik kart.
     * @return true, jeśli karta jest obecna, a nazwa czytnika dozwolona.
     */    
    public static boolean isTerminalAllowed(CardTerminal terminal) {
        try {
            if (terminal != null && TerminalUtils.isCardPresent(terminal) && terminal.getName() != null) {
                return isTerminalNameAllowed(terminal.getName());
            } else {
                return false;
            }
        } catch (CardException e) {
            logger.error("ERROR: ", e);
        }
        return false;
    }

    /**
     * Sprawdza nazwę czytnika z ograniczeniami zdefiniowanymi w konfiguracji (klucze z prefiksem esmarttoken.terminal.).
     * Jeśli takie klucze istnieją, nazwa musi być równa jednej z ich wartości.
     * 
     * @param name
     * @return true, jeśli nazwa nie jest null i spełnia ograniczenia
     */
    public static boolean isTerminalNameAllowed(String name) {
        if (!readerProperties.isEmpty()) {
            boolean thereAreConditions = false;
            boolean conditionSatisfied = false;
            for (String propertyName : readerProperties.stringPropertyNames()) {
                if (propertyName.startsWith(TERMINAL_IDENTIFIER_CONDITION)) {
                    thereAreConditions = true;
                    String terminalName = readerProperties.getProperty(propertyName);
                    if (terminalName.equalsIgnoreCase(name)) {
                        conditionSatisfied = true;
                        break;
                    }
                }
            }
            if (thereAreConditions && !conditionSatisfied) {
                return false;
            }
        }
        
        if (name != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sprawdza, czy w terminalu jest karta znanego typu (według ATR).
     * 
     * @param terminal Fizyczny czytnik kart
     * @return true, jeśli karta jest obecna i jej typ nie jest UNKNOWN
     */
    public static boolean isSupportedCard(CardTerminal terminal) {
        try {
            if (TerminalUtils.isCardPresent(terminal)) {
                Card card = terminal.connect("*");
                String atr = HexUtils.encodeHexString(card.getATR().getBytes());
                card.disconnect(true);
                int cardType = CardReader.detectCardType(atr);
                if (cardType == CardType.UNKNOWN) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } catch (CardException e) {
            logger.error("ERROR: ", e);
        }

        return false;
    }

    public static String readCardId(CardTerminal terminal) throws CardException, CardOperationException {
        if (isSupportedCard(terminal)) {
            Card card = terminal.connect("*");
            String atr = HexUtils.encodeHexString(card.getATR().getBytes());
            CardChannel cardChannel = card.getBasicChannel();
            if (CardReader.detectCardType(atr) == CardType.TYPE_G) {
                CommandAPDU command = new CommandAPDU(HexUtils.decodeHex(TYPE_G_GET_ID_COMMAND));
                ResponseAPDU response;
                try {
                    response = cardChannel.transmit(command);
                } finally {
                    card.disconnect(true);
                }
                if (response.getSW1() != SW_SUCCEED || response.getSW2() != SW_SUCCEED2) {
                    return null;
                }
                return HexUtils.encodeHexString(response.getData());
            } else if (CardReader.detectCardType(atr) == CardType.TYPE_H) {
                CommandAPDU command = new CommandAPDU(HexUtils.decodeHex(TYPE_H_GET_ID_COMMAND));
                ResponseAPDU response;
                try {
                    response = cardChannel.transmit(command);
                } finally {
                    card.disconnect(true);
                }
                if (response.getSW1() != SW_SUCCEED || response.getSW2() != SW_SUCCEED2) {
                    return null;
                }
                if (response.getData().length >= 32) {
                    return HexUtils.encodeHexString(response.getData()).substring(0, 16);
                } else {
                    return null;
                }
            } else {
                CommandAPDU command = new CommandAPDU(HexUtils.decodeHex(TYPE_ALL_GET_ID_COMMAND));
                ResponseAPDU response;
                try {
                    response = cardChannel.transmit(command);
                } finally {
                    card.disconnect(true);
                }
                if (response.getSW1() != SW_SUCCEED || response.getSW2() != SW_SUCCEED2) {
                    return null;
                }
                return HexUtils.encodeHexString(response.getData());
            }
        } else {
            return null;
        }
    }  

    /**
     * Zwraca pierwszy poprawny terminal czytnika kart.
     * 
     * @return terminal obiekt rzeczywistego czytnika kart lub null, jeśli żaden nie jest poprawny
     * @throws CardException jeśli lista terminali jest null'em lub pusta
     */
    public static CardTerminal getFirstValidTerminal() throws CardException {
        List terminals = null;
        if ((terminals = terminalFactory.terminals().list()) == null || terminals.isEmpty()) {
            throw new CardException("No reader found: " + terminals);
        } else {
            Iterator terminalsIterator = terminals.iterator();
            while(terminalsIterator.hasNext()) {
                CardTerminal terminal = (CardTerminal) terminalsIterator.next();
                if (TerminalUtils.isTerminalValid(terminal)) {
                    return terminal;
                }
            }
        }
        return null;
    }

    /**
     * Resetuje terminal czytnika kart i ponownie pobiera domyślną fabrykę terminali.
     * 
     * @param terminal Terminal do zresetowania; pomijany, jeśli jest null lub nie ma nazwy.
     */
    public static void resetTerminal(CardTerminal terminal) {
        if (terminal != null && terminal.getName() != null) {
            PcscUtils.resetTerminalWrap(terminal.getName());
        }
        terminalFactory = TerminalFactory.getDefault();
    }

    /**
     * Metoda zwraca listę dostępnych czytników kart
     * 
     * @return Lista terminali czytników kart
     */
    public static CardTerminals getTerminals() {
        return terminalFactory.terminals();
    }

    /**
     * Metoda sprawdza obecność karty na konkretnym terminalu.
     * 
     * @param terminal Konkretny terminal interfejsu czytnika kart
     * @return true or false dla obecności badź braku karty w danym czytniku
     * @throws CardException
     */
    public static boolean hasCard(CardTerminal terminal) throws CardException {
        if (!terminal.isCardPresent()) {
            try {
                Card card = terminal.connect("*");
                byte[] atr = card.getATR().getBytes();
                card.disconnect(true);
                if (atr.length > 0) return true;
            } catch (CardException ex) {
                return false;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Returns the reader control code for the given function number, depending on the OS.
     *
     * @param controlCode 
     * @return Control code in the Windows or PC/SC-lite form.
     */
    public static int controlCode(int controlCode) {
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
            return 0x310000 | (controlCode << 2);
        } else {
            return 0x42000000 + controlCode;
        }
    }
}
