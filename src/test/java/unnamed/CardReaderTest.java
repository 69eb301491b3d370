/*
 * Tests CardReader's static checks against the reader and card described by the stubs.pcsc.*
 * system properties and a configuration loaded with loadProperties. Tests set the properties to
 * change the ATR or serial, or to remove the card, and some load a configuration that allows only
 * one reader name. After each test, the properties are cleared and ../conf/pkcs11.conf is
 * reloaded. This matters because the configuration is static and would otherwise carry over into
 * later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.smartcardio.CardTerminal;

import org.junit.After;
import org.junit.Test;

public class CardReaderTest {

    /**
     * 32 bytes: 8 significant bytes followed by 24 of 0xff. readCardId must keep only the first 8
     * for a GOST_PKCS12 card.
     */
    private static final String THIRTY_TWO_BYTES = "0102030405060708" + "ff".repeat(24);

    @After
    public void restore() throws Exception {
        System.clearProperty("stubs.pcsc.atr");
        System.clearProperty("stubs.pcsc.serial");
        System.clearProperty("stubs.pcsc.card");
        CardReader.loadProperties("../conf/pkcs11.conf");
    }

    private static CardTerminal terminal() {
        // Looks up the default reader by name on each call, so property changes made in a test
        // take effect.
        return CardReader.getTerminals().getTerminal("Stand-in Reader 0");
    }

    private static void allowOnly(String name) throws Exception {
        Path conf = Files.createTempFile("pkcs11", ".conf");
        // The unrelated key shows that only esmarttoken.terminal entries restrict readers.
        Files.writeString(conf, "other.key=x\nesmarttoken.terminal.1=" + name + "\n");
        CardReader.loadProperties(conf.toString());
    }

    @Test
    public void detectCardTypeByAtrFamily() {
        // One ATR per family. The lower-case ATR maps to the same type, so case does not matter.
        // The last two GOST ATRs differ only in their final byte (30 and 31), and the second gives
        // UNKNOWN, so the match covers the whole ATR.
        assertEquals(CardType.TEST, CardReader.detectCardType("3BBE1800004105100000000000000000009000"));
        assertEquals(CardType.TEST, CardReader.detectCardType("3bbe1800004106100000000000000000009000"));
        assertEquals(CardType.TYPE_C, CardReader.detectCardType("3BBE9600004105200000000000000000009000"));
        assertEquals(CardType.TYPE_D, CardReader.detectCardType("3BBE1800004206110000000000000000009000"));
        assertEquals(CardType.TYPE_E, CardReader.detectCardType("3BBE9600004206210000000000000000009000"));
        assertEquals(CardType.TYPE_F, CardReader.detectCardType("3BBE9600004306110000000000000000009000"));
        assertEquals(CardType.TYPE_G, CardReader.detectCardType("3B7E130000805C45534D415254474F53543130"));
        assertEquals(CardType.TYPE_G, CardReader.detectCardType("3b6e9600805c45534d415254474f53543130"));
        assertEquals(CardType.TYPE_G, CardReader.detectCardType("3B7C11000045534D415254474F53543130"));
        assertEquals(CardType.TYPE_H, CardReader.detectCardType("3B9796008073F7C1808105"));
        assertEquals(CardType.UNKNOWN, CardReader.detectCardType("3B7E130000805C45534D415254474F53543131"));
    }

    @Test
    public void terminalNamesAreRestrictedOnlyByTerminalEntries() throws Exception {
        // With the default configuration, any non-null name passes. Once one reader is listed,
        // names match it ignoring case, and others are refused.
        assertTrue(CardReader.isTerminalNameAllowed("Any Reader"));
        assertFalse(CardReader.isTerminalNameAllowed(null));
        allowOnly("Reader A");
        assertTrue(CardReader.isTerminalNameAllowed("reader a"));
        assertFalse(CardReader.isTerminalNameAllowed("Reader B"));
    }

    @Test
    public void controlCodeDependsOnTheSystem() {
        // controlCode reads os.name at each call. Linux gives 0x42000001 for code 1. Windows gives
        // 0x310000 | (3500 << 2) = 0x310000 | 0x36B0 = 0x3136B0. The finally block restores the
        // real name for later tests.
        String osName = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Linux");
            assertEquals(0x42000001, CardReader.controlCode(1));
            System.setProperty("os.name", "Windows 10");
            assertEquals(0x310000 | (3500 << 2), CardReader.controlCode(3500));
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    public void readCardIdSendsTheCommandOfTheCardType() throws Exception {
        // The default card answers with the default serial, and a GOST card with the serial set
        // here. A GOST_PKCS12 card gives null for the 6-byte default serial and the first 8 bytes
        // of a 32-byte one.
        assertEquals("a1b2c3d4e5f6", CardReader.readCardId(terminal()));
        System.setProperty("stubs.pcsc.atr", "3B7E130000805C45534D415254474F53543130");
        System.setProperty("stubs.pcsc.serial", "1122334455667788");
        assertEquals("1122334455667788", CardReader.readCardId(terminal()));
        System.setProperty("stubs.pcsc.atr", "3B9796008073F7C1808105");
        assertNull(CardReader.readCardId(terminal()));
        System.setProperty("stubs.pcsc.serial", THIRTY_TWO_BYTES);
        assertEquals("0102030405060708", CardReader.readCardId(terminal()));
    }

    @Test
    public void unknownOrMissingCardsAreRefused() throws Exception {
        // An unknown ATR leaves the card present but unsupported, and it has no id. With the card
        // removed, no reader is valid.
        assertTrue(CardReader.isSupportedCard(terminal()));
        System.setProperty("stubs.pcsc.atr", "3B8F8001804F0CA000000306030001000000006A");
        assertTrue(CardReader.hasCard(terminal()));
        assertFalse(CardReader.isSupportedCard(terminal()));
        assertNull(CardReader.readCardId(terminal()));
        System.setProperty("stubs.pcsc.card", "absent");
        assertFalse(CardReader.hasCard(terminal()));
        assertNull(CardReader.getFirstValidTerminal());
    }

    @Test
    public void aReaderNotInTheConfigurationIsNotValid() throws Exception {
        // A reader missing from the configuration is refused, even with a supported card in it.
        assertEquals("Stand-in Reader 0", CardReader.getFirstValidTerminal().getName());
        allowOnly("Reader A");
        assertFalse(CardReader.isTerminalAllowed(terminal()));
        assertNull(CardReader.getFirstValidTerminal());
    }
}
